/*
 * Base class of XMLMap and XMLArray. It carries a string property map kept apart from the map or
 * list contents.
 */
package com.cyverio.android.template.parser;

import java.util.HashMap;
import java.util.Map;

public class XMLObject {
	Map<String, String> mProperties;

	public XMLObject() {
		mProperties = new HashMap<String, String>();
	}

	public String getProperty(String key) {
		return mProperties.get(key);
	}

	public void setProperty(String key, String property) {
		mProperties.put(key, property);
	}
}
