/*
 * Stand-in for the outside share SDK, only as far as this app calls it. A share posts nothing
 * anywhere: the controller records it and reports it to the registered listeners as started and
 * then completed with code 200, on the calling thread.
 */
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UMSocialService {

	/** The code reported for every share. */
	private static final int CODE_SUCCESS = 200;

	private final SocializeConfig mConfig = new SocializeConfig();

	private final List<SocializeListeners.SnsPostListener> mListeners = new ArrayList<SocializeListeners.SnsPostListener>();

	private final List<SocializeEntity> mPostedEntities = new ArrayList<SocializeEntity>();

	public SocializeConfig getConfig() {
		return mConfig;
	}

	/**
	 * The listener is told about every later share through this controller. Registering the same
	 * listener twice has no further effect.
	 */
	public synchronized void registerListener(SocializeListeners.SnsPostListener listener) {
		if (listener != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	/**
	 * Records the share and reports onStart, then onComplete(platform, 200, entity), to each
	 * registered listener. Nothing leaves the device.
	 */
	public void postShare(Context context, SHARE_MEDIA platform, String filePath) {
		SocializeEntity entity = new SocializeEntity(platform, filePath);
		List<SocializeListeners.SnsPostListener> listeners;
		synchronized (this) {
			mPostedEntities.add(entity);
			listeners = new ArrayList<SocializeListeners.SnsPostListener>(mListeners);
		}
		for (SocializeListeners.SnsPostListener listener : listeners) {
			listener.onStart();
		}
		for (SocializeListeners.SnsPostListener listener : listeners) {
			listener.onComplete(platform, CODE_SUCCESS, entity);
		}
	}

	/**
	 * Every share this controller was asked for, oldest first.
	 */
	public synchronized List<SocializeEntity> getPostedEntities() {
		return Collections.unmodifiableList(new ArrayList<SocializeEntity>(mPostedEntities));
	}
}
