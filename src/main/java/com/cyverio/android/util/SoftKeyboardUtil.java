/*
 * Shows or hides the soft keyboard for an EditText through the activity's InputMethodManager. show
 * focuses the field first because the input method serves the focused view. hide goes by the
 * field's window token, which is null until the view is attached.
 */
package com.cyverio.android.util;

import android.app.Activity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class SoftKeyboardUtil {
	public static void show(Activity activity, EditText editText){
		editText.requestFocus();
		editText.requestFocusFromTouch();
		InputMethodManager manager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		manager.showSoftInput(editText,InputMethodManager.SHOW_IMPLICIT);
	}
	
	public static void hide(Activity activity, EditText editText){
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0); //强制隐藏键盘
	}
}
