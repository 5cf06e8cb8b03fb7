/*
 * Saves a Bitmap to a file by compressing it in the given format through a FileOutputStream.
 */
package com.cyverio.android.library.utils;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 图片保存.
 */
public class ImageUtil {

	/**
	 * Highest quality for lossy formats; PNG is lossless and ignores it.
	 */
	private static final int QUALITY = 100;

	/**
	 * Compresses the bitmap to filePath, creating parent directories. The bitmap is not recycled.
	 * Returns false on failure.
	 */
	public static boolean saveBitmap(String filePath, Bitmap bitmap, Bitmap.CompressFormat format) {
		if (filePath == null || bitmap == null || bitmap.isRecycled()) {
			return false;
		}
		OutputStream out = null;
		try {
			FileUtil.makeParentDirs(filePath);
			out = new FileOutputStream(filePath);
			boolean ok = bitmap.compress(format, QUALITY, out);
			out.flush();
			// compress reports whether encoding succeeded, and that result is returned rather than
			// a fixed true.
			return ok;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			FileUtil.closeQuietly(out);
		}
	}

}
