/*
 * Stand-in for the outside app-update SDK, only as far as this app calls it. It contacts no
 * server: an update check always finds that there is no update, so nothing is shown.
 */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

	private UmengUpdateAgent() {
	}

	/**
	 * Accepted and ignored, since no check goes over the network.
	 */
	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	/**
	 * Checks for an update and finds none, so there is no dialog and no download.
	 */
	public static void update(Context context) {
	}
}
