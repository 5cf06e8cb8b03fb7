/*
 * Converts dip to pixels and reads the display size from the context's resources.
 */
package com.cyverio.android.library.utils;

import android.content.Context;

/**
 * 屏幕尺寸与单位转换.
 */
public class DisplayUtil {

	/**
	 * dip to pixels, rounded: 10dp at density 1.5 gives 15.
	 */
	public static int dip2px(Context context, float dipValue) {
		float density = context.getResources().getDisplayMetrics().density;
		// The +0.5 turns truncation into rounding for positive values: 3dp at density 2.625 is
		// 7.875, giving 8 rather than 7.
		return (int) (dipValue * density + 0.5f);
	}

	public static int getDisplayWidthPixels(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getDisplayHeightPixels(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

}
