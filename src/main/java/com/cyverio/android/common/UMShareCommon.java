/*
 * Wraps the social share controller for activities. getInstance looks an activity up in a static
 * map; on first use it creates an instance and makes sure the destroy callback is registered. The
 * platform methods all go through share, which passes the activity, platform and path to that
 * instance's controller. The map is shared by all activities and is guarded by the class lock both
 * in getInstance and in the destroy callback.
 */
package com.cyverio.android.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 第三方分享.
 * 
 * One instance, with its own share controller, per activity, so a listener an activity registers
 * on getController() hears only that activity's shares. The instance is dropped when its activity
 * is destroyed.
 * 
 */
public class UMShareCommon {

    /**
     * Keyed by the activity object itself, and each entry holds the activity strongly until the
     * destroy callback removes it.
     */
    private static final Map<Activity, UMShareCommon> sInstances = new HashMap<Activity, UMShareCommon>();

    /** The application the destroy callback is registered with. */
    private static Application sRegisteredApplication;

    private final Activity mActivity;

    private final UMSocialService mController;

    private UMShareCommon(Activity activity) {
        mActivity = activity;
        mController = new UMSocialService();
    }

    public static synchronized UMShareCommon getInstance(Activity activity) {
        // A repeat call for the same activity returns the same instance, so listeners already
        // registered on its controller stay in place.
        UMShareCommon instance = sInstances.get(activity);
        if (instance == null) {
            instance = new UMShareCommon(activity);
            sInstances.put(activity, instance);
            // Called only when a new instance was created; registerLifecycle itself skips an
            // application it has already registered with.
            registerLifecycle(activity);
        }
        return instance;
    }

    public UMSocialService getController() {
        return mController;
    }

    /** 微信好友 */
    public void shareWeixin(String path) {
        share(SHARE_MEDIA.WEIXIN, path);
    }

    /** 微信朋友圈 */
    public void shareWeixinCircle(String path) {
        share(SHARE_MEDIA.WEIXIN_CIRCLE, path);
    }

    public void shareQQ(String path) {
        share(SHARE_MEDIA.QQ, path);
    }

    /** 新浪微博 */
    public void shareWeibo(String path) {
        share(SHARE_MEDIA.SINA, path);
    }

    public void shareDouban(String path) {
        share(SHARE_MEDIA.DOUBAN, path);
    }

    public void shareFacebook(String path) {
        share(SHARE_MEDIA.FACEBOOK, path);
    }

    /**
     * Posts the picture through the controller, which reports to the listeners registered on it.
     * Without a picture nothing is posted.
     */
    private void share(SHARE_MEDIA platform, String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        mController.postShare(mActivity, platform, path);
    }

    /**
     * Installs, once per application, the callback that forgets an activity's instance when it is
     * destroyed.
     */
    private static void registerLifecycle(Activity activity) {
        Application application = activity.getApplication();
        // With a null application nothing is registered. Otherwise the comparison with the stored
        // application stops later activities from adding a second callback.
        if (application == null || application == sRegisteredApplication) {
            return;
        }
        sRegisteredApplication = application;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityDestroyed(Activity destroyed) {
                // Takes the same class lock as getInstance, so a removal cannot interleave with a
                // lookup and put.
                synchronized (UMShareCommon.class) {
                    sInstances.remove(destroyed);
                }
            }

            // The remaining lifecycle events are not needed and stay empty.
            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityResumed(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }
        });
    }
}
