/*
 * Loads typefaces from the assets "fonts" folder through one shared instance. The constructor
 * records the file names found there once. getTypeface checks a cache of weak references by file
 * name and creates the typeface from "fonts/" plus the name when the cache has none or it was
 * collected. It returns null when creation fails. The static getTypeface goes through getInstance,
 * and a collected font is simply created again on its next request.
 */
package com.cyverio.android.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FontManager {
	
	private static final String TAG = FontManager.class.getSimpleName();
	
	private Context mContext;
	private List<String> mTypefaceList;
	private Map<String, WeakReference<Typeface>> mTypefaceMap;
	
	/**
	 * Created by the first getInstance call; the context passed to later calls is ignored.
	 */
	private static FontManager gManager = null;
	
	private FontManager(Context context) {
		mTypefaceList = new ArrayList<String>();
		mTypefaceMap = new HashMap<String, WeakReference<Typeface>>();
		// Holding the application context keeps the shared instance from holding on to the
		// caller's activity.
		mContext = context.getApplicationContext();
		AssetManager manager = mContext.getAssets();
		try {
			// 获取字体资源目录中的所有项目
			String[] fileList = manager.list("fonts");
			for(String fileName : fileList) {
				// 将其文件名添加至字体列表
				mTypefaceList.add(fileName);
			}			
		} catch (IOException e) {
			// If listing fails, the font list stays empty and getTypeface still works by file
			// name.
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取指定字体样式。
	 * 
	 * @param fileName			字体文件名
	 * @return				拥有指定字体的Typeface对象
	 */
	public Typeface getTypeface(String fileName) {
		Typeface typeface = null;
		
		try {
			// 从Map中获取指定字体
			WeakReference<Typeface> weakReference = mTypefaceMap.get(fileName);
			// Read once, so a collection after the check cannot turn a found font into null.
			typeface = null == weakReference ? null : weakReference.get();
			if(null == typeface) {
				// 若Map里无指定字体则从assets中获取
				AssetManager manager = mContext.getAssets();
				typeface = Typeface.createFromAsset(manager, "fonts/"+fileName);
				weakReference = new WeakReference<Typeface>(typeface);
				mTypefaceMap.put(fileName, weakReference);
			}
		} catch (RuntimeException e) {
			// A failed creation, such as for a missing file, puts nothing in the cache, so the
			// next call tries the assets again.
			Log.e(TAG, "未找到字体："+fileName);
			typeface = null;
		}
		
		return typeface;
	}
	
	/**
	 * 获取指定字体样式。
	 * 
	 * @param context		上下文
	 * @param fileName		字体文件名
	 * @return				拥有指定字体的Typeface对象
	 */
	public static Typeface getTypeface(Context context, String fileName) {
		return getInstance(context).getTypeface(fileName);
	}
	
	/**
	 * 获取全部字体列表。
	 * 
	 * @return				字体列表
	 */
	public List<String> getTypefaces() {
		// Returns the internal list itself, so changes made by a caller change it.
		return mTypefaceList;
	}
	
	/**
	 * 获取FontManager实例。
	 * 
	 * @param context		上下文
	 * @return				FontManager实例
	 */
	public static FontManager getInstance(Context context) {
		if(null == gManager) {
			gManager = new FontManager(context);
		}
		return gManager;
	}
}
