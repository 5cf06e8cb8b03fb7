/*
 * Measures a view that has not been laid out, so its measured size can be read early.
 */
package com.cyverio.android.library.utils;

import android.view.View;
import android.view.ViewGroup;

/**
 * 视图测量.
 */
public class MeasureUtil {

	/**
	 * Measures a view before layout, so getMeasuredWidth/Height are usable. The width follows its
	 * layout params with no parent limit; the height is exact when fixed, else unbounded.
	 */
	public static void measureView(View view) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// With a parent spec of size 0 and no padding, a fixed width such as 100 becomes EXACTLY
		// 100, while MATCH_PARENT and WRAP_CONTENT both become unbounded.
		int widthSpec = ViewGroup.getChildMeasureSpec(0, 0, params.width);
		int heightSpec;
		if (params.height > 0) {
			heightSpec = View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY);
		} else {
			heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		}
		view.measure(widthSpec, heightSpec);
	}

}
