/*
 * Stand-in for the outside app-update SDK, only as far as this app calls it. It contacts no
 * server and does nothing: no update is offered, so nothing is shown.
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
	 * Does nothing: no check is made, so there is no dialog and no download.
	 */
	public static void update(Context context) {
	}
}
