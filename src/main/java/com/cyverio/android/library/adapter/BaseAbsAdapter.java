/*
 * List adapter base. It keeps its own list of items, fills it through setDataSource, and answers
 * count, item and id from that list.
 */
package com.cyverio.android.library.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * BaseAdapter over a list of T. Subclasses only implement getView.
 */
public abstract class BaseAbsAdapter<T> extends BaseAdapter {

	protected LayoutInflater mInflater;

	/**
	 * Owned by the adapter; setDataSource copies into it.
	 */
	protected List<T> mDataSource = new ArrayList<T>();

	public BaseAbsAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Replaces the items with a copy of dataSource (null empties the list) and redraws. The items
	 * themselves are shared, so changes made to them show after notifyDataSetChanged.
	 */
	public void setDataSource(List<T> dataSource) {
		// The copy is taken before clearing. Passing mDataSource itself therefore keeps its items
		// instead of emptying the list.
		List<T> items = dataSource == null ? null : new ArrayList<T>(dataSource);
		mDataSource.clear();
		if (items != null) {
			mDataSource.addAll(items);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mDataSource.size();
	}

	@Override
	public T getItem(int position) {
		// position must be from 0 to getCount() - 1, or the list throws.
		return mDataSource.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id changes when items before it are added or removed.
		return position;
	}

}
