/*
 * Subclasses supply init and onDestory for the start and end of the process, plus the debug flag
 * and the crash-log and root folders.
 */
package com.cyverio.android.library.activitys;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Application base: sets up the image loader, then calls init.
 */
public abstract class BaseApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// Every ImageLoader call throws until it is initialised, so this must come first.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		init();
	}

	@Override
	public void onTerminate() {
		// Android calls onTerminate only in emulated process environments, so on a device
		// onDestory may never run.
		onDestory();
		super.onTerminate();
	}

	/**
	 * 应用初始化.
	 */
	protected abstract void init();

	/**
	 * 应用退出时释放资源.
	 */
	protected abstract void onDestory();

	/**
	 * 崩溃日志目录.
	 */
	protected abstract String getCrashLogDir();

	public abstract boolean isDebugModel();

	/**
	 * 应用根目录, or null when there is none.
	 */
	protected abstract String getRootDir();

}
