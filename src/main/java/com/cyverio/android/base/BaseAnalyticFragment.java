/*
 * Fragment base that splits view creation into three hooks and reports page views. onCreateView
 * stores the view returned by the tag-taking hook, then calls findView and initialize, so both can
 * look views up through this class's findViewById before the fragment has its own view. onResume
 * and onPause send matching page start and end calls under one name.
 */
package com.cyverio.android.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyverio.android.constants.AppConfig;
import com.umeng.analytics.MobclickAgent;

/**
 * 
 * fragment 基类.
 * 
 * 
 */
public abstract class BaseAnalyticFragment extends Fragment {

	/**
	 * The view returned by the hook. getView() is still null while onCreateView runs, so
	 * findViewById searches this one.
	 */
	private View mRootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The tag passed to the hook is the simple class name, the same key the page reports use.
		mRootView = onCreateView(inflater, container, savedInstanceState, getClass().getSimpleName());
		findView();
		initialize();
		return mRootView;
	}

	/**
	 * Inflates and returns the root view.
	 */
	protected abstract View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState,
			String tag);

	protected abstract void findView();

	protected abstract void initialize();

	/**
	 * Returns null when onCreateView has not run yet or when the hook returned no view.
	 */
	protected View findViewById(int id) {
		if (mRootView == null) {
			return null;
		}
		return mRootView.findViewById(id);
	}

	/**
	 * Page start and end are reported only in production, keyed by the fragment's simple class
	 * name.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (AppConfig.PRODUCTION_MODEL) {
			MobclickAgent.onPageStart(getClass().getSimpleName()); // 统计页面
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (AppConfig.PRODUCTION_MODEL) {
			MobclickAgent.onPageEnd(getClass().getSimpleName());
		}
	}

}
