/*
 * Shows a full-screen splash image for three seconds, then opens the guide screen on first login
 * or the main screen otherwise, and finishes. During startup it also clears ShareFileCommon's
 * stored files and configures the analytics agent. onDestroy cancels a pending jump and frees the
 * bitmap.
 */
package com.cyverio.android.activitys;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.cyverio.android.R;
import com.cyverio.android.base.BaseAnalyticActivity;
import com.cyverio.android.common.ShareFileCommon;
import com.cyverio.android.constants.AppConfig;
import com.cyverio.android.db.DaoSharedPreferences;
import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;

public class SplashActivity extends BaseAnalyticActivity {

    private static final long DELAY_MILLIS = 3000;

    private ImageView mImageView;
    private Handler mHandler;
    private Bitmap mBitmap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState, String tag) {
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.splash);
    }

    @Override
    protected void findView() {
        mImageView = findViewById(R.id.imageView);
    }

    @Override
    protected void initialize() {
        try {
            // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888. Any failure while
            // decoding leaves mBitmap null, and the layout's own background stays.
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            opt.inPurgeable = true;
            opt.inInputShareable = true;
            InputStream is = getResources().openRawResource(R.drawable.splash);
            try {
                mBitmap = BitmapFactory.decodeStream(is, null, opt);
            } finally {
                is.close();
            }
        } catch (Exception e) {
        }

        if (mBitmap != null) {
            mImageView.setBackgroundDrawable(new BitmapDrawable(mBitmap));
        }

        mHandler = new Handler();
        // The jump runs after DELAY_MILLIS, which is 3000 ms, on the main thread.
        mHandler.postDelayed(runnable, DELAY_MILLIS);
        ShareFileCommon.getInstance(this).clear();
        // MobClick
        MobclickAgent.setDebugMode(AppConfig.PRODUCTION_MODEL);
        MobclickAgent.openActivityDurationTrack(true);
        MobclickAgent.updateOnlineConfig(this);
    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // The first-login flag chooses between the guide and the main screen; finish removes
            // the splash so back does not return to it.
            if (DaoSharedPreferences.getInstance().getIsFirstLogin()) {
                startIntent(GuideActivity.class);
            } else {
                startIntent(MainActivity.class);
            }

            finish();
        }
    };

    @Override
    protected void onDestroy() {
        if (mHandler != null) {
            // Removing the callback stops the jump if the screen is destroyed before the three
            // seconds pass.
            mHandler.removeCallbacks(runnable);
        }

        // The isRecycled check keeps the bitmap from being recycled twice.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }

        super.onDestroy();
    }

}
