/*
 * Stand-in for the outside share SDK, only as far as this app calls it: the share configuration,
 * which in the stand-in has no single sign-on handlers.
 */
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {

	/**
	 * The handler for a login request code. No login is ever started, so there is none.
	 */
	public UMSsoHandler getSsoHandler(int requestCode) {
		return null;
	}
}
