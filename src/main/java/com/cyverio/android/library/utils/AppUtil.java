/*
 * Reads app and device facts: the manifest version name, the phone's device id and the default
 * display's height. The first two return a fallback instead of throwing.
 */
package com.cyverio.android.library.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

/**
 * 应用和设备信息.
 */
public class AppUtil {

	/**
	 * versionName from the manifest, or "" if the package cannot be read.
	 */
	public static String getVersionName(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			// A package without versionName also gives "", so callers never receive null from this
			// method.
			return name == null ? "" : name;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * The IMEI, or null when there is no phone or the permission is missing.
	 */
	public static String getPhoneIMEI(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm == null ? null : tm.getDeviceId();
		} catch (Exception e) {
			// SecurityException without READ_PHONE_STATE, and on newer systems always.
			return null;
		}
	}

	/**
	 * Height of the default display in pixels.
	 */
	public static int getScreenHeight(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		// Takes an Activity rather than a Context because the display comes from its window
		// manager.
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}

}
