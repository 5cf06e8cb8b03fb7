/*
 * Stand-in for the outside analytics SDK, only as far as this app calls it. It sends nothing:
 * every call is accepted and ignored.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	private MobclickAgent() {
	}

	public static void onPageStart(String pageName) {
		// no reporting in the stand-in
	}

	public static void onPageEnd(String pageName) {
		// no reporting in the stand-in
	}

	public static void onResume(Context context) {
		// no reporting in the stand-in
	}

	public static void onPause(Context context) {
		// no reporting in the stand-in
	}

	public static void setDebugMode(boolean debug) {
		// there is no log to switch
	}

	public static void openActivityDurationTrack(boolean open) {
		// no reporting in the stand-in
	}

	/**
	 * There is no online configuration to fetch.
	 */
	public static void updateOnlineConfig(Context context) {
	}
}
