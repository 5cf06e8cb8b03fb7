/*
 * Ordered list mirroring a plist array. It holds strings or nested XMLMap and XMLArray objects in
 * insertion order. Each typed getter returns null when the item at that index is of the other
 * kind, and throws for an index out of range.
 */
package com.cyverio.android.template.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * XMLArray存放String、XMLArray或XMLMap,对应plist文件中<array>节点
 *
 */
public class XMLArray extends XMLObject {

	private List<Object> mList;

	public XMLArray() {
		mList = new ArrayList<Object>();
	}

	public void add(XMLObject object) {
		mList.add(object);
	}

	public void add(String string) {
		mList.add(string);
	}

	public XMLObject get(int location) {
		Object object = mList.get(location);
		return object instanceof XMLObject ? (XMLObject) object : null;
	}

	public String getString(int location) {
		Object object = mList.get(location);
		return object instanceof String ? (String) object : null;
	}
	/**
	 * 对象个数
	 * @return
	 */
	public int size() {
		return mList.size();
	}
}
