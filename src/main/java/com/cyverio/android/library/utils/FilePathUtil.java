/*
 * Builds paths under external storage, or under the app's files directory when that is not
 * mounted, and creates the directory on the way.
 */
package com.cyverio.android.library.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 文件路径生成.
 */
public class FilePathUtil {

	/**
	 * Builds "<base>/<relativeDir>" and creates the directory. The base is external storage when
	 * it is mounted, otherwise the app's files directory. Returns the directory (no trailing
	 * slash) when fileName is null, else "<directory>/<fileName>"; the file itself is not created.
	 */
	public static String makeFilePath(Context context, String relativeDir, String fileName) {
		File base;
		// Checked on every call, so the base can change if storage is mounted or unmounted between
		// calls.
		if (SDCardUtil.isSDCardAvaiable()) {
			base = Environment.getExternalStorageDirectory();
		} else {
			base = context.getFilesDir();
		}

		File dir = base;
		// A null or empty relativeDir uses the base directory itself.
		if (relativeDir != null && relativeDir.length() > 0) {
			dir = new File(base, relativeDir);
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}

		// File drops trailing separators, so relativeDir may end with "/".
		String dirPath = dir.getAbsolutePath();
		if (fileName == null) {
			return dirPath;
		}
		return dirPath + File.separator + fileName;
	}

}
