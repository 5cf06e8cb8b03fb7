/*
 * First-run guide screen. The onCreate hook inflates the guide layout and findView makes this
 * activity the start button's click listener. The click handler then clears the first-login flag,
 * opens MainActivity and closes the guide.
 */
package com.cyverio.android.activitys;

import android.os.Bundle;
import android.view.View;

import com.cyverio.android.R;
import com.cyverio.android.base.BaseAnalyticActivity;
import com.cyverio.android.db.DaoSharedPreferences;

/**
 * Shown by the splash on the first run only. The start button ends the first run and opens the
 * main screen.
 */
public class GuideActivity extends BaseAnalyticActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState, String tag) {
        setContentView(R.layout.guide);
    }

    @Override
    protected void findView() {
        findViewById(R.id.guide_start_btn).setOnClickListener(this);
    }

    /**
     * Nothing to prepare, because the screen has no state beyond its one button.
     */
    @Override
    protected void initialize() {

    }

    @Override
    public void onClick(View v) {
        // Only the start button registers this listener, so any other id falls to the default
        // branch and does nothing.
        switch (v.getId()) {
            case R.id.guide_start_btn:
                // Remembered, so the splash goes straight to the main screen from now on.
                DaoSharedPreferences.getInstance().setIsFirstLogin(false);
                startIntent(MainActivity.class);
                // finish keeps the guide out of the back stack.
                finish();
                break;
            default:
                break;
        }
    }

}
