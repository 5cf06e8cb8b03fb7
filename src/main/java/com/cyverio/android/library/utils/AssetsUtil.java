/*
 * Reads files from the app's assets: one method copies an asset to disk through
 * FileUtil.writeStreamToFile, the other loads it into memory. Both open the asset themselves and
 * report failure as false or null.
 */
package com.cyverio.android.library.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * assets 文件读取.
 */
public class AssetsUtil {

	/**
	 * Copies an asset to dstFilePath, creating its parent directories and replacing any existing
	 * file. Returns false on failure.
	 */
	public static boolean copyAssetsFile(Context context, String assetsFile, String dstFilePath) {
		InputStream in = null;
		try {
			in = context.getAssets().open(assetsFile);
			return FileUtil.writeStreamToFile(dstFilePath, in);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// closeQuietly accepts null, which is the value here when open throws.
			FileUtil.closeQuietly(in);
		}
	}

	/**
	 * The whole asset as bytes, or null if it cannot be read.
	 */
	public static byte[] loadFile(Context context, String assetsFile) {
		InputStream in = null;
		try {
			in = context.getAssets().open(assetsFile);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			// Reads in 8 KB blocks until read returns -1, and the output grows as needed; an empty
			// asset gives a zero-length array.
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			FileUtil.closeQuietly(in);
		}
	}

}
