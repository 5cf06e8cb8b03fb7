/*
 * Shows short toasts from a string or a string resource, posting to the main looper when called
 * from another thread.
 */
package com.cyverio.android.library.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Short toasts. Safe to call from any thread: off the main thread the toast is posted to it.
 */
public class ToastUtil {

	public static void show(Context context, int resId) {
		if (context == null) {
			return;
		}
		// The resource is resolved on the calling thread, before the String overload checks the
		// thread.
		show(context, context.getString(resId));
	}

	/**
	 * A null context or an empty message shows nothing.
	 */
	public static void show(Context context, final String message) {
		if (context == null || TextUtils.isEmpty(message)) {
			return;
		}
		// Looper.myLooper is null on threads without a looper, and those also take the posting
		// branch.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		} else {
			// The activity may be gone by the time this runs, so the application context is used.
			final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext()
					: context;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

}
