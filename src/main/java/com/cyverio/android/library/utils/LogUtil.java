/*
 * Writes error-level log lines tagged with the class name, using the tag LogUtil when the class is
 * null.
 */
package com.cyverio.android.library.utils;

import android.util.Log;

/**
 * 日志.
 */
public class LogUtil {

	/**
	 * Logs at error level, tagged with the class's simple name. A null message is logged as "null".
	 */
	public static void error(Class<?> cls, String message) {
		String tag = cls == null ? "LogUtil" : cls.getSimpleName();
		Log.e(tag, String.valueOf(message));
	}

}
