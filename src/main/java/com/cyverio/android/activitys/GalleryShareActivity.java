/*
 * Slides a share panel up over the previous screen and reveals its six share items one after
 * another, each icon bouncing in with a three-step scale while its container fades in. The first
 * window focus starts the panel slide. When the slide ends, the first icon animates, and a Handler
 * chain of one message every 100 ms advances mCurrentItem and animates the next icon.
 * getAnimList's first step reads mCurrentItem to pick which container to reveal, so the index must
 * be set before each queue starts. Tapping an item shares the file through UMShareCommon and
 * closes with RESULT_OK; tapping the shadow or pressing back closes without a result.
 */
package com.cyverio.android.activitys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.cyverio.android.R;
import com.cyverio.android.base.BaseAnalyticActivity;
import com.cyverio.android.common.ShareFileCommon;
import com.cyverio.android.common.UMShareCommon;
import com.cyverio.android.library.utils.MeasureUtil;
import com.cyverio.android.model.AnimationQueueModel;
import com.cyverio.android.util.AnimationQueue;
import com.cyverio.android.util.AnimationUtil;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 分享到的第三方
 * 
 */
@SuppressLint("NewApi")
public class GalleryShareActivity extends BaseAnalyticActivity implements View.OnClickListener {

    private static final String  EXTRA_FILE_PATH     = "extra:filePath";
    /**
     * Milliseconds for the shadow fade-in and the panel slide.
     */
    private static final int     DURATION            = 300;
    private static final int     HANDLER_CODE_WHAT   = 1;
    /**
     * Gap in milliseconds between starting one icon and the next; after five gaps the last icon
     * starts 500 ms after the panel stops.
     */
    private static final long    DELAY_TIME          = 100;
    /**
     * Milliseconds for each of the three scale steps and for each container fade, so one icon's
     * bounce takes 600 ms.
     */
    private static final long    DELAY_DURATION      = 200;
    private View                 mBottomView;
    private View                 mShadowView;
    private ImageView            mWeixinImage;
    private View                 mWeixinView;
    private ImageView            mWeixinFriendImage;
    private View                 mWeixinFriendView;
    private ImageView            mQQImage;
    private View                 mQQView;
    private ImageView            mFacebookImage;
    private View                 mFacebookView;
    private ImageView            mSinaImage;
    private View                 mSinaView;
    private ImageView            mDoubanImage;
    private View                 mDoubanView;
    /**
     * Index of the item being revealed, 0 for the first; only the handler advances it, up to 5.
     */
    private int                  mCurrentItem;
    private String               filePath;
    /**
     * True until the first focus change, so the entry animation runs once.
     */
    private boolean              isFrist = true;

    @SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_CODE_WHAT:
                    // Advancing first means the queue below, and its start listener, see the index
                    // of the icon about to animate; e.g. the message after the first icon sets 1
                    // for mWeixinFriendImage.
                    mCurrentItem++;
                    AnimationQueue mAnimationQueue = new AnimationQueue();
                    // Past the sixth item the chain stops and no further message is sent.
                    if(mCurrentItem > 5){
                        return;
                    }
                    // Each icon gets a freshly built list, so no animation object is shared
                    // between views.
                    mAnimationQueue.setAnimList(getAnimList());
                    switch (mCurrentItem) {
                        case 1:
                            mAnimationQueue.start(mWeixinFriendImage);
                            mHandler.sendEmptyMessageDelayed(HANDLER_CODE_WHAT, DELAY_TIME);
                            break;
                        case 2:
                            mAnimationQueue.start(mQQImage);
                            mHandler.sendEmptyMessageDelayed(HANDLER_CODE_WHAT, DELAY_TIME);
                            break;
                        case 3:
                            mAnimationQueue.start(mSinaImage);
                            mHandler.sendEmptyMessageDelayed(HANDLER_CODE_WHAT, DELAY_TIME);
                            break;
                        case 4:
                            mAnimationQueue.start(mDoubanImage);
                            mHandler.sendEmptyMessageDelayed(HANDLER_CODE_WHAT, DELAY_TIME);
                            break;
                        case 5:
                            mAnimationQueue.start(mFacebookImage);
                            // The last item schedules nothing, which ends the chain.
                            break;
                    }
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState, String tag) {
        // A transparent window background lets the screen underneath show around the panel and the
        // shadow.
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        setContentView(R.layout.gallery_share);
    }

    @Override
    protected void findView() {
        mBottomView = findViewById(R.id.bottom_ll);
        mShadowView = findViewById(R.id.shadow_ll);
        // 242 of 255 leaves the panel background about 95% opaque.
        mBottomView.getBackground().setAlpha(242);
        mWeixinImage = findViewById(R.id.weixin_image);
        mWeixinFriendImage = findViewById(R.id.weixin_friend_image);
        mQQImage = findViewById(R.id.qq_image);
        mSinaImage = findViewById(R.id.sina_image);
        mDoubanImage = findViewById(R.id.douban_image);
        mFacebookImage = findViewById(R.id.faceback_image);
        MeasureUtil.measureView(mBottomView);
        mWeixinView = findViewById(R.id.share_weixin_rl);
        mWeixinView.setOnClickListener(this);
        mWeixinFriendView = findViewById(R.id.share_weixin_friend_rl);
        mWeixinFriendView.setOnClickListener(this);
        mQQView = findViewById(R.id.share_qq_rl);
        mQQView.setOnClickListener(this);
        mSinaView = findViewById(R.id.share_sina_rl);
        mSinaView.setOnClickListener(this);
        mDoubanView = findViewById(R.id.share_douban_rl);
        mDoubanView.setOnClickListener(this);
        mFacebookView = findViewById(R.id.facebook_rl);
        mFacebookView.setOnClickListener(this);
        mShadowView.setOnClickListener(this);
        // Containers start almost invisible and reach full opacity only when their icon's first
        // scale step starts.
        mWeixinView.setAlpha(0.01F);
        mWeixinFriendView.setAlpha(0.01F);
        mQQView.setAlpha(0.01F);
        mSinaView.setAlpha(0.01F);
        mDoubanView.setAlpha(0.01F);
        mFacebookView.setAlpha(0.01F);
        mShadowView.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending reveal message so the chain does not keep running after the screen is
        // gone.
        mHandler.removeMessages(HANDLER_CODE_WHAT);
    }
    
    @Override
    protected void initialize() {
        // The shadow fades in over 300 ms while the panel slide waits for window focus.
        AnimationUtil.showAlpha(mShadowView, DURATION);
        final Bundle b = getIntent().getExtras();
        if (b != null && b.containsKey(EXTRA_FILE_PATH)) {
            // A missing path closes the screen, since every share action needs it.
            filePath = b.getString(EXTRA_FILE_PATH);
        } else {
            finish();
        }
    }

    public static void startGalleryShareAct(Activity act, String filePath, int requestCode) {
        Bundle bundle = new Bundle();
        // The path is stored as a Serializable String; getString in initialize reads it back.
        bundle.putSerializable(EXTRA_FILE_PATH, filePath);
        Intent intent = new Intent(act, GalleryShareActivity.class);
        intent.putExtras(bundle);
        // The result comes back to the caller's onActivityResult under requestCode.
        act.startActivityForResult(intent, requestCode);
        // Zero transition resources turn off the default enter animation, leaving the shadow fade
        // and the panel slide as the only motion.
        act.overridePendingTransition(0, 0);
    }
    
    private void exit(boolean isShare){
        // Only a share sets RESULT_OK; otherwise the caller gets the platform default,
        // RESULT_CANCELED.
        if(isShare){
            setResult(RESULT_OK);
        }
        finish();
        // Applied right after finish, so closing plays share_exit_anim with no enter animation for
        // the screen beneath.
        overridePendingTransition(0, R.anim.share_exit_anim);
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(isFrist){
            // The panel height is only known after layout, so the slide is built here: it starts
            // one panel height below its place and moves to 0, e.g. a 300 px panel rises from +300
            // px.
            TranslateAnimation mBottomAnim = new TranslateAnimation(0, 0, mBottomView.getHeight(), 0);
            // Keeps the panel at its end position once the slide is over.
            mBottomAnim.setFillAfter(true);
            mBottomAnim.setAnimationListener(new Animation.AnimationListener() {
    
                @Override
                public void onAnimationStart(Animation animation) {
                    // The panel is made visible only as the slide starts.
                    mBottomView.setVisibility(View.VISIBLE);
                }
    
                @Override
                public void onAnimationRepeat(Animation animation) {}
    
                @Override
                public void onAnimationEnd(Animation animation) {
                    AnimationQueue mAnimationQueue = new AnimationQueue();
                    mAnimationQueue.setAnimList(getAnimList());
                    // The first icon runs with mCurrentItem still 0, so its start listener reveals
                    // mWeixinView; the delayed message then carries on from item 1.
                    mAnimationQueue.start(mWeixinImage);
                    mHandler.sendEmptyMessageDelayed(HANDLER_CODE_WHAT, DELAY_TIME);
                }
            });
            mBottomAnim.setDuration(DURATION);
            mBottomView.startAnimation(mBottomAnim);
            isFrist = false;
        }
    }

    private List<AnimationQueueModel> getAnimList() {
        List<AnimationQueueModel> list = new ArrayList<AnimationQueueModel>();
        AnimationQueueModel model1 = new AnimationQueueModel();
        // Three steps make the bounce: 0.7 to 1.2, 1.2 to 0.9, then 0.9 to 1.0, each 200 ms, all
        // scaled about the icon's centre (pivot 0.5 of its own size).
        ScaleAnimation anim1 = new ScaleAnimation(0.7F, 1.2F, 0.7F, 1.2F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        anim1.setDuration(DELAY_DURATION);
        // fillAfter holds each step's end scale, so the icon stays at that size once the step
        // finishes.
        anim1.setFillAfter(true);

        Animation.AnimationListener listener1 = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // Reads the shared index when the first step starts, so it relies on the handler
                // or onWindowFocusChanged having set mCurrentItem before calling start; 0 maps to
                // mWeixinView and 5 to mFacebookView.
                switch (mCurrentItem) {
                    case 0:
                        // Full alpha replaces the 0.01 set in findView so the container becomes
                        // visible; AnimationUtil.showAlpha then runs on it over 200 ms.
                        mWeixinView.setAlpha(1.0F);
                        AnimationUtil.showAlpha(mWeixinView, DELAY_DURATION);
                        break;
                    case 1:
                        mWeixinFriendView.setAlpha(1.0F);
                        AnimationUtil.showAlpha(mWeixinFriendView, DELAY_DURATION);
                        break;
                    case 2:
                        mQQView.setAlpha(1.0F);
                        AnimationUtil.showAlpha(mQQView, DELAY_DURATION);
                        break;
                    case 3:
                        mSinaView.setAlpha(1.0F);
                        AnimationUtil.showAlpha(mSinaView, DELAY_DURATION);
                        break;
                    case 4:
                        mDoubanView.setAlpha(1.0F);
                        AnimationUtil.showAlpha(mDoubanView, DELAY_DURATION);
                        break;
                    case 5:
                        mFacebookView.setAlpha(1.0F);
                        AnimationUtil.showAlpha(mFacebookView, DELAY_DURATION);
                        break;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {}
        };
        model1.mAnim = anim1;
        model1.listener = listener1;
        AnimationQueueModel model2 = new AnimationQueueModel();
        ScaleAnimation anim2 = new ScaleAnimation(1.2F, 0.9F, 1.2F, 0.9F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        anim2.setDuration(DELAY_DURATION);
        anim2.setFillAfter(true);
        // Only the first step carries a listener; the later steps just scale.
        model2.mAnim = anim2;
        AnimationQueueModel model3 = new AnimationQueueModel();
        ScaleAnimation anim3 = new ScaleAnimation(0.9F, 1F, 0.9F, 1F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        anim3.setDuration(DELAY_DURATION);
        anim3.setFillAfter(true);
        model3.mAnim = anim3;
        list.add(model1);
        list.add(model2);
        list.add(model3);
        return list;
    }
    

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Returns early so closing from the shadow never reports a share.
            case R.id.shadow_ll:
                exit(false);
                return;
            case R.id.share_weixin_rl:
                // Each share passes the path returned by ShareFileCommon.getShareFilePath rather
                // than filePath itself.
                UMShareCommon.getInstance(this).shareWeixin(ShareFileCommon.getInstance(this).getShareFilePath(filePath));
                break;
            case R.id.share_weixin_friend_rl:
                UMShareCommon.getInstance(this).shareWeixinCircle(ShareFileCommon.getInstance(this).getShareFilePath(filePath));
                break;
            case R.id.share_qq_rl:
                UMShareCommon.getInstance(this).shareQQ(ShareFileCommon.getInstance(this).getShareFilePath(filePath));
                break;
            case R.id.share_sina_rl:
                UMShareCommon.getInstance(this).shareWeibo(ShareFileCommon.getInstance(this).getShareFilePath(filePath));
                break;
            case R.id.share_douban_rl:
                UMShareCommon.getInstance(this).shareDouban(ShareFileCommon.getInstance(this).getShareFilePath(filePath));
                break;
            case R.id.facebook_rl:
                UMShareCommon.getInstance(this).shareFacebook(ShareFileCommon.getInstance(this).getShareFilePath(filePath));
                break;
        }
        // Reached after any share item, closing with RESULT_OK right after the share call.
        exit(true);
    }
    

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		switch (keyCode) {
		//返回箭头
		case KeyEvent.KEYCODE_BACK: {
			// Back closes through exit, so the custom exit animation plays and no result is set;
			// returning true marks the key as handled.
			exit(false);
			ret = true;
		}
			break;
		default:

			break;
		}
		// Keys other than back are reported as not handled.
		return ret;
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 将授权结果交给对应的SSO处理器
        UMSsoHandler ssoHandler = UMShareCommon.getInstance(this).getController().getConfig().getSsoHandler(requestCode);
        // When no handler is found for this request code, the result is not forwarded.
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }
}
