/*
 * Same setup order as BaseActivity, for activities that host support-library fragments.
 */
package com.cyverio.android.library.activitys;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * FragmentActivity base: onCreate runs the hook, then findView, then initialize, all in the same
 * call.
 */
public abstract class BaseFragmentActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The hook must set the content view because findView runs right after it. The tag passed
		// is the simple class name.
		onCreate(savedInstanceState, getClass().getSimpleName());
		findView();
		initialize();
	}

	/**
	 * Sets the content view; savedInstanceState is the one passed to onCreate.
	 */
	protected abstract void onCreate(Bundle savedInstanceState, String tag);

	protected abstract void findView();

	protected abstract void initialize();

	/**
	 * Click target for back buttons; view may be null.
	 */
	public void actionFinish(View view) {
		finish();
	}

}
