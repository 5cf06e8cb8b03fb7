/*
 * Activity base that fixes the setup order for subclasses and adds small helpers for opening
 * another activity by class and for finishing from a click.
 */
package com.cyverio.android.library.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Activity base: onCreate runs the hook, then findView, then initialize, all in the same call.
 */
public abstract class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Nothing touches the window before the hook, so subclasses may still request window
		// features there.
		onCreate(savedInstanceState, getClass().getSimpleName());
		// findView runs after the hook has set the content view, so lookups find the layout's
		// views. initialize runs last, with those views already found.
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
	 * Opens cls with an explicit intent and no extras; the current activity stays open under it.
	 */
	protected void startIntent(Class<?> cls) {
		Intent intent = new Intent(this, cls);
		startActivity(intent);
	}

	/**
	 * Click target for back buttons; view may be null.
	 */
	public void actionFinish(View view) {
		finish();
	}

	/**
	 * 退出应用.
	 */
	protected void requestExit() {
		// Finishes only this activity; any others on the back stack stay.
		finish();
	}

}
