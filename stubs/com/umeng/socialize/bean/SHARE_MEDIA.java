/*
 * Stand-in for the outside share SDK, only as far as this app calls it: the share platforms the
 * app offers.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	/** WeChat chat */
	WEIXIN,
	/** WeChat Moments */
	WEIXIN_CIRCLE,
	QQ,
	/** Sina Weibo */
	SINA,
	DOUBAN,
	FACEBOOK
}
