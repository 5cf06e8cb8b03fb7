/*
 * Emptiness check for any Collection that also accepts null, so callers need not test for null
 * first.
 */
package com.cyverio.android.library.utils;

import java.util.Collection;

/**
 * 集合工具.
 */
public class CollectionUtil {

	/**
	 * True for null or empty.
	 */
	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

}
