/*
 * Stand-in for the outside share SDK, only as far as this app calls it. It describes one share
 * that the stand-in controller accepted: the platform and the picture's file path.
 */
package com.umeng.socialize.bean;

public class SocializeEntity {

	private final SHARE_MEDIA mShareMedia;

	private final String mFilePath;

	public SocializeEntity(SHARE_MEDIA shareMedia, String filePath) {
		mShareMedia = shareMedia;
		mFilePath = filePath;
	}

	public SHARE_MEDIA getShareMedia() {
		return mShareMedia;
	}

	public String getFilePath() {
		return mFilePath;
	}
}
