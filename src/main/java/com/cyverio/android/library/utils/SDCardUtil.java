/*
 * Reports whether external storage is mounted read-write; a read-only mount counts as not
 * available.
 */
package com.cyverio.android.library.utils;

import android.os.Environment;

/**
 * SD卡状态.
 */
public class SDCardUtil {

	/**
	 * True when external storage is mounted read-write.
	 */
	public static boolean isSDCardAvaiable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

}
