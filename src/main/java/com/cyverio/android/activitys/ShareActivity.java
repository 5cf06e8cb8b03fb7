/*
 * Offers share targets for one image file whose path arrives through startShareAct. Each target
 * button passes the path, after ShareFileCommon.getShareFilePath maps it, to the matching
 * UMShareCommon share method. A post listener registered in initialize shows a toast when posting
 * starts. onActivityResult forwards results to the sign-on handler registered for the request code
 * so that platform logins can finish. The back-home and try-again buttons leave for the main or
 * the photo-choosing screen.
 */
package com.cyverio.android.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cyverio.android.R;
import com.cyverio.android.base.BaseAnalyticActivity;
import com.cyverio.android.common.ShareFileCommon;
import com.cyverio.android.common.UMShareCommon;
import com.cyverio.android.library.utils.ToastUtil;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.sso.UMSsoHandler;

public class ShareActivity extends BaseAnalyticActivity implements View.OnClickListener {

    /**
     * Intent extra key written by startShareAct and read by initialize.
     */
    private final static String EXTRA_FILE_PATH = "extra:filePath";

    private String filePath;

    @Override
    protected void onCreate(Bundle savedInstanceState, String tag) {
        setContentView(R.layout.share);
    }

    @Override
    protected void findView() {
        findViewById(R.id.share_circle_tv).setOnClickListener(this);
        findViewById(R.id.share_sina_tv).setOnClickListener(this);
        findViewById(R.id.weixin_friend_tv).setOnClickListener(this);
        findViewById(R.id.share_qq_tv).setOnClickListener(this);
        findViewById(R.id.douban_tv).setOnClickListener(this);
        findViewById(R.id.facebook_tv).setOnClickListener(this);
        findViewById(R.id.back_home_tv).setOnClickListener(this);
        findViewById(R.id.share_try_again_btn).setOnClickListener(this);
    }

    @Override
    protected void initialize() {
        // Registers the listener on the controller from UMShareCommon.getInstance each time this
        // screen initializes.
        UMShareCommon.getInstance(this).getController().registerListener(mSnsPostListener);
        Bundle extras = getIntent().getExtras();
        // Without the path extra there is nothing to share, so the screen closes.
        if (extras != null && extras.containsKey(EXTRA_FILE_PATH)) {
            filePath = extras.getString(EXTRA_FILE_PATH);
        } else {
            finish();
        }
    }

    /**
     * Entry point for this screen; it stores filePath under EXTRA_FILE_PATH, the only key that
     * initialize reads.
     */
    public static void startShareAct(Activity act, final String filePath) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_FILE_PATH, filePath);
        Intent intent = new Intent(act, ShareActivity.class);
        intent.putExtras(bundle);
        act.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_home_tv:
                startIntent(MainActivity.class);
                break;
            case R.id.share_circle_tv:
                UMShareCommon.getInstance(ShareActivity.this).shareWeixin(
                        ShareFileCommon.getInstance(ShareActivity.this).getShareFilePath(filePath));
                break;
            case R.id.weixin_friend_tv:
                UMShareCommon.getInstance(ShareActivity.this).shareWeixinCircle(
                        ShareFileCommon.getInstance(ShareActivity.this).getShareFilePath(filePath));
                break;
            case R.id.share_qq_tv:
                UMShareCommon.getInstance(ShareActivity.this).shareQQ(
                        ShareFileCommon.getInstance(ShareActivity.this).getShareFilePath(filePath));
                break;
            case R.id.share_sina_tv:
                UMShareCommon.getInstance(ShareActivity.this).shareWeibo(
                        ShareFileCommon.getInstance(ShareActivity.this).getShareFilePath(filePath));
                break;
            case R.id.douban_tv:
                UMShareCommon.getInstance(ShareActivity.this).shareDouban(
                        ShareFileCommon.getInstance(ShareActivity.this).getShareFilePath(filePath));
                break;
            case R.id.facebook_tv:
                UMShareCommon.getInstance(ShareActivity.this).shareFacebook(
                        ShareFileCommon.getInstance(ShareActivity.this).getShareFilePath(filePath));
                break;
            case R.id.share_try_again_btn:
                ChoosePhotoActivity.startClearTop(ShareActivity.this);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request codes that have a registered sign-on handler are forwarded; all other
        // results are ignored here.
        UMSsoHandler ssoHandler = UMShareCommon.getInstance(this).getController().getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    SocializeListeners.SnsPostListener mSnsPostListener = new SocializeListeners.SnsPostListener() {

        @Override
        public void onStart() {
            // Fires when a post begins, giving the user feedback while the platform call runs.
            ToastUtil.show(ShareActivity.this, R.string.share_doing);
        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
            switch (eCode) {
                default:
                    break;
            }
        }

    };
}
