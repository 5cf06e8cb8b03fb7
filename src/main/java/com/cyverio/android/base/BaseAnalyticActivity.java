/*
 * Reports page views and sessions to the analytics agent for each activity that extends it, but
 * only when AppConfig marks a production build. Each page is keyed by the runtime class's simple
 * name, so start and end events pair up.
 */
package com.cyverio.android.base;

import com.cyverio.android.constants.AppConfig;
import com.cyverio.android.library.activitys.BaseActivity;
import com.umeng.analytics.MobclickAgent;

/**
 * 
 * activity 基类.
 * 
 * 
 */
public abstract class BaseAnalyticActivity extends BaseActivity {

	@Override
	protected void onResume() {
		super.onResume();
		statisticsOnResume(getClass());
	}

	@Override
	protected void onPause() {
		super.onPause();
		statisticsOnPause(getClass());
	}

	protected void statisticsOnResume(Class<?> clazz) {
		if (AppConfig.PRODUCTION_MODEL) {
			MobclickAgent.onPageStart(clazz.getSimpleName()); // 统计页面
			MobclickAgent.onResume(this); // 所有的Activity需要被统计都放在这
		}
	}

	protected void statisticsOnPause(Class<?> clazz) {
		if (AppConfig.PRODUCTION_MODEL) {
			MobclickAgent.onPageEnd(clazz.getSimpleName()); // 统计页面
			MobclickAgent.onPause(this);
		}
	}

}
