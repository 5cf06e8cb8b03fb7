/*
 * Stands for one zip entry extracted into the app's cache directory, and forms a tree through a
 * children map keyed by name that the loader fills. The constructor places the entry under the
 * cache directory and refuses paths that resolve outside it. It splits the path on "/" to get the
 * name and depth, then creates the directory or writes out the file. getData and getText read the
 * extracted file back, and release deletes the whole subtree.
 */
package com.cyverio.android.util;

import android.content.Context;

import com.cyverio.android.library.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipContentFile {
	
	private Context mContext;
	
	private String mName;
	private String mFilePath;
	private String[] mPath;
	boolean mIsDirectory;
	private Map<String, ZipContentFile> mChildren;
	
	public String getName() {
		return mName;
	}

	public byte[] getData() {
		// Every call reads the file from disk again.
		return FileUtil.readFile(mFilePath);
	}

	public Map<String, ZipContentFile> getChildren() {
		return mChildren;
	}


	public String[] getPath() {
		return mPath;
	}
	
	public boolean isDirectory() {
		return mIsDirectory;
	}
	
	public ZipContentFile getChild(String name) {
		return mChildren.get(name);
	}
	
	public String getText() {
		// Decodes the bytes with the platform's default charset.
		return new String(FileUtil.readFile(mFilePath));
	}

	public ZipContentFile(ZipEntry entry, ZipFile zipFile, Context context) throws IOException {
		mContext = context;
		
		mIsDirectory = entry.isDirectory();
		mChildren = new HashMap<String, ZipContentFile>();
		
		String path = entry.getName();
		File cacheDir = mContext.getCacheDir();
		mFilePath = cacheDir.getAbsolutePath() + "/" + path;
		// A name such as "../x" resolves outside the cache, so the entry is refused before
		// anything is written.
		if (!isInsideDirectory(cacheDir, new File(mFilePath))) {
			throw new IllegalArgumentException("Zip entry is outside the cache directory: " + path);
		}
		// For "a/b/c.txt" this gives {"a","b","c.txt"} and the name "c.txt"; a directory entry
		// "a/b/" gives {"a","b"} because split drops trailing empty strings.
		mPath = path.split("/");
		mName = mPath[mPath.length-1];

		if (mIsDirectory) {
			File file = new File(mFilePath);
			file.deleteOnExit();
			file.mkdirs();
		} else {
			// A failed read or write fails the entry, so no entry stands for a missing or partial
			// file.
			if (!FileUtil.writeStreamToFile(mFilePath, zipFile.getInputStream(entry))) {
				throw new IOException("Zip entry could not be extracted: " + path);
			}
		}
	}
	
	private static boolean isInsideDirectory(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String target = file.getCanonicalPath();
			// Adding the separator means a sibling folder whose name only begins with the cache
			// path, such as "cache2", does not count as inside.
			return target.equals(base) || target.startsWith(base + File.separator);
		} catch (IOException e) {
			// A path that cannot be resolved is treated as outside.
			return false;
		}
	}
	
	public List<ZipContentFile> getChildrenList(){
		// A file returns null rather than an empty list.
		if(mIsDirectory){
			List<ZipContentFile> list = new ArrayList<ZipContentFile>();
			Iterator<String> iterator = mChildren.keySet().iterator();
			while (iterator.hasNext()){
				list.add(mChildren.get(iterator.next()));
			}
			
			return list;
		}
		return null;
	}
	
	/**
	 * 释放解压时生成的缓存文件
	 * */
	public void release(){
		// Recursive: the children are deleted first, so a directory is empty when its turn comes.
		Iterator<String> iterator = mChildren.keySet().iterator();
		while(iterator.hasNext()){
			ZipContentFile zipUnit = mChildren.get(iterator.next());
			if(zipUnit != null){
				zipUnit.release();
			}
		}
		
		File file = new File(mFilePath);
		file.delete();
	}
}
