/*
 * Keeps an adapter-owned list of T for a RecyclerView and leaves view creation and binding to
 * subclasses. setDataSource refills the list and redraws, getItemCount reads its size, and the
 * two-argument onBindViewHolder sets up the item click before passing the holder, the item and its
 * position to the abstract three-argument overload.
 */
package com.cyverio.android.library.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a list of T. Subclasses implement onCreateViewHolder and the
 * three-argument onBindViewHolder; a click on an item view is passed to the ItemClickListener.
 */
public abstract class BaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

	/**
	 * Built from the constructor's context, for subclasses to inflate item layouts with.
	 */
	protected LayoutInflater mInflater;

	/**
	 * Owned by the adapter. setDataSource copies into it, so callers may keep changing the list
	 * they passed in, and subclasses may clear and refill this one without touching theirs.
	 */
	protected List<T> mDataSource = new ArrayList<T>();

	private ItemClickListener mItemClickListener;

	public BaseRecyclerAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Replaces the items with a copy of dataSource (null empties the list) and redraws.
	 */
	public void setDataSource(List<T> dataSource) {
		// The copy is taken before clear, so passing mDataSource itself keeps its items instead of
		// leaving the list empty.
		List<T> items = dataSource == null ? null : new ArrayList<T>(dataSource);
		mDataSource.clear();
		if (items != null) {
			mDataSource.addAll(items);
		}
		notifyDataSetChanged();
	}

	public void setOnItemClickListener(ItemClickListener listener) {
		mItemClickListener = listener;
	}

	@Override
	public int getItemCount() {
		return mDataSource.size();
	}

	@Override
	public void onBindViewHolder(VH holder, final int position) {
		// A new listener is set on every bind and reads mItemClickListener only when clicked, so a
		// listener set later still gets clicks on rows bound earlier.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mItemClickListener != null) {
					mItemClickListener.onItemClickListener(position);
				}
			}
		});
		onBindViewHolder(holder, mDataSource.get(position), position);
	}

	public abstract void onBindViewHolder(VH holder, T t, int position);

	public interface ItemClickListener {
		void onItemClickListener(int position);
	}

}
