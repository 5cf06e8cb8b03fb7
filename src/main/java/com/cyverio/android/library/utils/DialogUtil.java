/*
 * Builds a two-button confirmation AlertDialog from a string resource and optional listeners,
 * without showing it.
 */
package com.cyverio.android.library.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 对话框工具.
 */
public class DialogUtil {

	/**
	 * A confirmation dialog with the message and OK / Cancel buttons. Either listener may be null;
	 * the dialog is dismissed after a button in any case. The caller shows it.
	 */
	public static Dialog createDialog(Context context, int messageId, DialogInterface.OnClickListener okListener,
			DialogInterface.OnClickListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// messageId is a string resource id, which the builder resolves through the context.
		builder.setMessage(messageId);
		// The button labels are the platform's own ok and cancel strings, so they follow the
		// device language.
		builder.setPositiveButton(android.R.string.ok, okListener);
		builder.setNegativeButton(android.R.string.cancel, cancelListener);
		return builder.create();
	}

}
