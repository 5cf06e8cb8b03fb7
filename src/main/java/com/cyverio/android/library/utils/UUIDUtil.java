/*
 * Generates random type 4 UUID strings through java.util.UUID.
 */
package com.cyverio.android.library.utils;

import java.util.UUID;

/**
 * UUID 生成.
 */
public class UUIDUtil {

	/**
	 * A random UUID in its standard 36-character form.
	 */
	public static String generateUUID() {
		return UUID.randomUUID().toString();
	}

}
