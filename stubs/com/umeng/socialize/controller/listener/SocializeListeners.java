/*
 * Stand-in for the outside share SDK, only as far as this app calls it: the callback for a share.
 */
package com.umeng.socialize.controller.listener;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;

public class SocializeListeners {

	private SocializeListeners() {
	}

	public interface SnsPostListener {

		/** A share is about to be posted. */
		void onStart();

		/**
		 * The share ended; the stand-in always reports 200.
		 */
		void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity);
	}
}
