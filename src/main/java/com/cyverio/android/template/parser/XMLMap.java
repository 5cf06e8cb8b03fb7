/*
 * Key-value store mirroring a plist dict. Numbers are kept as strings and converted on read.
 * getInt and getFloat fall back to 0, and the other getters fall back to null, instead of
 * throwing. This lets callers read optional plist keys without checks.
 */
package com.cyverio.android.template.parser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * XMLMap存放String/XMLArray/XMLMap,对应plist文件中<dict>节点
 */
public class XMLMap extends XMLObject {
	private Map<String, Object> mMap;

	public XMLMap() {
		super();
		mMap = new HashMap<String, Object>();
	}

	public int getInt(String key) {
		Object object = mMap.get(key);
		int result = 0;
		try {
			// A missing key, a non-string value or text like "12.5" all end here as an exception
			// that is swallowed, so the result is 0.
			result = Integer.parseInt((String) object);
		} catch (Exception ex) {
			//do nothing.
		}
		return result;
	}

	public float getFloat(String key) {
		Object object = mMap.get(key);
		float result = 0;
		try {
			result = Float.parseFloat((String) object);
		} catch (Exception ex) {
			// do nothing
		}
		return result;
	}

	public String getString(String key) {
		Object object = mMap.get(key);
		// An empty string is treated as missing, so callers need only a null test.
		return object instanceof String && ((String)object).length() > 0 ? (String) object : null;
	}

	public XMLArray getArray(String key) {
		Object object = mMap.get(key);
		return object instanceof XMLArray ? (XMLArray) object : null;
	}

	public XMLMap getMap(String key) {
		Object object = mMap.get(key);
		return object instanceof XMLMap ? (XMLMap) object : null;
	}

	public XMLObject getObject(String key) {
		Object object = mMap.get(key);
		return object instanceof XMLObject ? (XMLObject) object : null;
	}
	
	public void put(String key, int value) {
		// Numbers are stored as their string form so that getInt and getFloat can parse them back.
		mMap.put(key, String.valueOf(value));
	}
	
	public void put(String key, float value) {
		mMap.put(key, String.valueOf(value));
	}
	
	public void put(String key, String value) {
		mMap.put(key, value);
	}
	
	public void put(String key, XMLObject value) {
		mMap.put(key, value);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		// The key order follows HashMap iteration, so the output order is not fixed.
		Set<String> keySet = mMap.keySet();
		Iterator<String> it = keySet.iterator();
		
		while(it.hasNext()) {
			String tmp = it.next();
			Object object = mMap.get(tmp);
			sb.append(tmp).append(":").append(object.toString());
			if (it.hasNext()) {
				sb.append(",");
			}
		}
		sb.append("}");
		return sb.toString();
	}
	
}
