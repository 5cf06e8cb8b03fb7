/*
 * Stand-in for the outside share SDK, only as far as this app calls it. The stand-in starts no
 * single sign-on, so a handler has no login result to process.
 */
package com.umeng.socialize.sso;

import android.content.Intent;

public class UMSsoHandler {

	/**
	 * Receives the result of a login activity; there is never one to handle.
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
