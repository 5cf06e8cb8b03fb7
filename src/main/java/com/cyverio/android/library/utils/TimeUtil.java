/*
 * Formats epoch milliseconds with a pattern given by the caller.
 */
package com.cyverio.android.library.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间格式化.
 */
public class TimeUtil {

	/**
	 * Formats milliseconds since the epoch with a SimpleDateFormat pattern in the default time
	 * zone, e.g. "yyyy-MM-dd".
	 */
	public static String convertTimeToString(String pattern, long timeMillis) {
		// A new SimpleDateFormat on each call, since instances are not thread-safe; an invalid
		// pattern throws IllegalArgumentException.
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
		return format.format(new Date(timeMillis));
	}

}
