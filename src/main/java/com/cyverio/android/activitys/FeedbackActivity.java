/*
 * Shows a web feedback form in a `ProgressWebView` that slides up from the bottom. `gotoFeedback`
 * opens it with the slide-in, and both the back key and `actionFinish` close it with the matching
 * slide-out.
 */
package com.cyverio.android.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.cyverio.android.R;
import com.cyverio.android.base.BaseAnalyticActivity;
import com.cyverio.android.widget.ProgressWebView;

/**
 * 反馈界面
 */
public class FeedbackActivity extends BaseAnalyticActivity {

    private ProgressWebView mProgressWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState, String tag) {
        setContentView(R.layout.feedback);

    }

    @Override
    protected void findView() {

        mProgressWebView = findViewById(R.id.webView);

    }

    @Override
    protected void initialize() {

        // Loads the fixed form page once the view has been found.
        mProgressWebView.loadUrl("http://www.mikecrm.com/f.php?t=sHRjZG");

    }

    public static void gotoFeedback(Activity act) {
        Intent mIntent = new Intent();
        mIntent.setClass(act, FeedbackActivity.class);
        act.startActivity(mIntent);
        act.overridePendingTransition(R.anim.push_bottom_in, 0);
    }

    @Override
    public void actionFinish(View view) {
        super.actionFinish(view);
        overridePendingTransition(0, R.anim.push_bottom_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is consumed, so that closing runs the slide-out animation; other keys
        // return false.
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                actionFinish(null);
                result = true;
                break;
            default:
                break;
        }
        return result;
    }

}
