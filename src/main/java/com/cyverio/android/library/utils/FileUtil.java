/*
 * Reads whole files into memory and writes bytes or streams to files, creating parent directories
 * first. Every method catches IOException, prints it and returns null or false. makeParentDirs and
 * closeQuietly are package-private helpers that ImageUtil and AssetsUtil also use.
 */
package com.cyverio.android.library.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件读写.
 */
public class FileUtil {

	private static final int BUFFER_SIZE = 8192;

	/**
	 * The whole file as bytes, or null if the path is null, missing, a directory or unreadable.
	 */
	public static byte[] readFile(String filePath) {
		if (filePath == null) {
			return null;
		}
		File file = new File(filePath);
		if (!file.isFile()) {
			return null;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			// The buffer is sized to the file length up front, so it does not have to grow while
			// reading; an empty file gives a zero-length array.
			ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());
			byte[] buffer = new byte[BUFFER_SIZE];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			closeQuietly(in);
		}
	}

	/**
	 * Writes the stream to filePath, creating parent directories and replacing any existing file.
	 * The stream is read to the end and closed. Returns false on failure.
	 */
	public static boolean writeStreamToFile(String filePath, InputStream in) {
		if (filePath == null || in == null) {
			// The stream is closed even when the arguments are bad, so the caller never has to
			// close it, whatever the outcome.
			closeQuietly(in);
			return false;
		}
		OutputStream out = null;
		try {
			makeParentDirs(filePath);
			// FileOutputStream truncates an existing file when it opens it.
			out = new FileOutputStream(filePath);
			byte[] buffer = new byte[BUFFER_SIZE];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.flush();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			closeQuietly(out);
			closeQuietly(in);
		}
	}

	/**
	 * Writes data to filePath, creating parent directories and replacing any existing file.
	 * Returns false on failure or when data is null.
	 */
	public static boolean writeBytesToFile(byte[] data, String filePath) {
		if (data == null || filePath == null) {
			return false;
		}
		OutputStream out = null;
		try {
			makeParentDirs(filePath);
			out = new FileOutputStream(filePath);
			out.write(data);
			out.flush();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			closeQuietly(out);
		}
	}

	static void makeParentDirs(String filePath) {
		File parent = new File(filePath).getParentFile();
		// A bare file name has no parent, so nothing is created for it; mkdirs also creates any
		// missing ancestors.
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
	}

	static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				// Close errors are dropped so that an exception from close in a finally block
				// never replaces the real outcome.
				closeable.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

}
