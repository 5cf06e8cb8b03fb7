/*
 * Extracts every entry of a zip archive into the cache and arranges the entries into nested maps
 * keyed by name, one level per path segment. placeZipUnit walks down the entry's path from level 0
 * and creates directory nodes for parents that have not been seen yet. The method returns null if
 * the archive cannot be opened. An IOException or IllegalArgumentException on any entry stops the
 * loop and returns the map built so far.
 */
package com.cyverio.android.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipFileLoader {
	
	public static Map<String, ZipContentFile> loadZipFile(String zipFilePath, Context ctx) {
		Map<String, ZipContentFile> map = null;
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(zipFilePath);
			Enumeration<? extends ZipEntry> entries = zipFile.entries();

			ZipEntry entry;
			map = new HashMap<String, ZipContentFile>();
			while (entries.hasMoreElements()) {
				entry = entries.nextElement();
				// A parent directory without its own entry before its children is added for them.
				placeZipUnit(new ZipContentFile(entry, zipFile, ctx), map, 0, ctx);
			}
		} catch (IOException e){
			e.printStackTrace();
		} catch (IllegalArgumentException e){
			e.printStackTrace();
		} finally {
			if (zipFile != null) {
				try {
					// Closing is safe here because each entry has already been written out in
					// full.
					zipFile.close();
				} catch (IOException e) {}
			}
		}
		return map;
	}

	private static void placeZipUnit(ZipContentFile zipUnit, Map<String, ZipContentFile> map, int level, Context ctx)
			throws IOException {
		// For "a/b.txt", level 0 finds or creates "a", and level 1 matches the path length of 2,
		// so the file goes into a's children.
		if (zipUnit.getPath().length == level + 1) {
			// A directory added earlier for its children keeps them.
			if (!zipUnit.isDirectory() || !map.containsKey(zipUnit.getName())) {
				map.put(zipUnit.getName(), zipUnit);
			}
		} else {
			ZipContentFile parent = map.get(zipUnit.getPath()[level]);
			if (parent == null) {
				// At level 0 this builds "a/". It is a directory entry, so the constructor never
				// reads from the null ZipFile.
				String dir = TextUtils.join("/", Arrays.copyOf(zipUnit.getPath(), level + 1)) + "/";
				parent = new ZipContentFile(new ZipEntry(dir), null, ctx);
				map.put(parent.getName(), parent);
			}
			placeZipUnit(zipUnit, parent.getChildren(), level + 1, ctx);
		}
	}
}
