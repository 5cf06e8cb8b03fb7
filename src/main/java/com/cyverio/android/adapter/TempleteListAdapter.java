/*
 * Lists template thumbnails for a given photo count, marks one selected position, and shows
 * download progress for templates whose isLoaded is 2. mHolderList runs parallel to the data: one
 * slot per position, holding the holder last bound there. This lets callers reach a row's progress
 * view directly through getViewHolder. setDataSource resets the slots before the base class takes
 * the list. changeDataSource swaps the data and adds slots without refreshing the view.
 */
package com.cyverio.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyverio.android.R;
import com.cyverio.android.library.adapter.BaseRecyclerAdapter;
import com.cyverio.android.template.dto.TemplateDto;
import com.cyverio.android.widget.DownloadProgressView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams") 
public class TempleteListAdapter extends BaseRecyclerAdapter<TemplateDto, TempleteListAdapter.ViewHolder>{
    
    private DisplayImageOptions mDisplayImageOptions;
    /**
     * Selects which layout's thumbnail is shown: layouts[mPhotoNumber - 1]. For example, 3 uses
     * layouts[2], so the value must lie between 1 and the layouts length.
     */
    private int mPhotoNumber;
    /**
     * Adapter position of the selected template, starting at 0.
     */
    private int select = 0;
    private List<ViewHolder> mHolderList = new ArrayList<ViewHolder>();
    
    public TempleteListAdapter(Context context, int photoNumber) {
        super(context);
        this.mPhotoNumber = photoNumber;
        mDisplayImageOptions = new DisplayImageOptions.Builder()
                                .bitmapConfig(Bitmap.Config.RGB_565)
                                .build();
    }
    
    /**
     * Matches on each holder's mIndex rather than its slot. A recycled holder can sit in several
     * slots, but its mIndex names the position it is bound to now. Returns the first match in list
     * order, or null if none.
     */
    public ViewHolder getViewHolder(int index) {
        ViewHolder result = null;
        for (ViewHolder viewHolder : mHolderList) {
            // positions that were never bound still hold null
            if(viewHolder != null && viewHolder.mIndex == index) {
                result = viewHolder;
                break;
            }
        }
        return result;
    }
    
    public List<ViewHolder> getHolders(){
        return mHolderList;
    }
    
    @Override
    public void setDataSource(List<TemplateDto> dataList) {
        // The slots are refilled with nulls before the base call, so the list has one slot per
        // item before any bind calls set(position) on it.
        mHolderList.clear();
        for (int i = 0, size = dataList.size(); i < size; i++) {
            mHolderList.add(null);
        }
        super.setDataSource(dataList);
    }

    /**
     * The view is not updated here. A longer list gets empty holder slots for its new positions.
     */
    public void changeDataSource(List<TemplateDto> dataList) {
        mDataSource.clear();
        if(dataList != null) {
            mDataSource.addAll(dataList);
        }
        // The slot list only grows. When the new list is shorter, its extra trailing slots stay as
        // they were.
        while (mHolderList.size() < mDataSource.size()) {
            mHolderList.add(null);
        }
    }
    
    public List<TemplateDto> getDataSource(){
        return mDataSource;
    }
    
    /**
     * A full rebind moves the selection marker to the new position and clears it everywhere else.
     */
    public void setSelect( int select) {
        this.select = select;
        notifyDataSetChanged();
    }
    public List<ViewHolder> getViewHolders() {
        return mHolderList;
    }
    
    @Override
    public void onBindViewHolder(final TempleteListAdapter.ViewHolder mViewHolder, TemplateDto t, final int position) {
        TemplateDto mTemplateDto = mDataSource.get(position);
        // The slot is filled first, so the holder is findable for this position even while the
        // rest of the bind runs.
        mHolderList.set(position, mViewHolder);
        String thumbImage = mTemplateDto.layouts[mPhotoNumber - 1].thumbImage;
        if(!thumbImage.startsWith("http://") && !thumbImage.startsWith("https://")){
            thumbImage = "file://" +thumbImage;
        }
        ImageLoader.getInstance().displayImage(thumbImage, mViewHolder.mImage, mDisplayImageOptions);
        mViewHolder.mSelectedImage.setVisibility(select == position ? View.VISIBLE : View.INVISIBLE);
        mViewHolder.mDownloadView.setVisibility(mTemplateDto.isLoaded == 2 ? View.VISIBLE : View.INVISIBLE);
        // A downloadState of -1 skips the switch and takes the paused, zero-progress branch below.
        if(mTemplateDto.isLoaded == 2 && mTemplateDto.downloadState != -1) {
            switch (mTemplateDto.downloadState) {
			case TemplateDto.DOWNLOAD_STATE_START:
				mViewHolder.mDownloadProgressView.setPause(false);
				break;
			case TemplateDto.DOWNLOAD_STATE_SUCC:
			    // A finished download hides the area that the line above just made visible.
			    mViewHolder.mDownloadView.setVisibility(View.INVISIBLE);
				break;
			case TemplateDto.DOWNLOAD_STATE_DOING:
				mViewHolder.mDownloadProgressView.setPause(false);
                // A zero progress is not pushed, so the view keeps whatever value it already
                // shows.
                if (mTemplateDto.currentDownloadProgress != 0) {
                    mViewHolder.mDownloadProgressView.setCurrentProgress(mTemplateDto.currentDownloadProgress);
                }
			    break;
            case TemplateDto.DOWNLOAD_STATE_PAUSE:
                mViewHolder.mDownloadProgressView.setPause(true);
                if (mTemplateDto.currentDownloadProgress != 0) {
                    mViewHolder.mDownloadProgressView.setCurrentProgress(mTemplateDto.currentDownloadProgress);
                }
                break;
			default:
				break;
			}
        } else if(mTemplateDto.isLoaded == 2) {
            mViewHolder.mDownloadProgressView.setPause(true);
            mViewHolder.mDownloadProgressView.setCurrentProgress(0);
        }
        // Set last. getViewHolder finds holders through this index.
        mViewHolder.mIndex = position;
    }

    @Override
    public TempleteListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View  convertView = mInflater.inflate(R.layout.choose_templete_item, null);
        ViewHolder mViewHolder = new ViewHolder(convertView);
        mViewHolder.mImage = convertView.findViewById(R.id.image);
        mViewHolder.mSelectedImage = convertView.findViewById(R.id.select_image);
        mViewHolder.mDownloadProgressView = convertView.findViewById(R.id.download_progress);
        mViewHolder.mDownloadView = convertView.findViewById(R.id.download_rl);
        return mViewHolder;
    }
    
    /**
     * Public, with public fields, so code holding a holder from getViewHolder can update its views
     * directly.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        
        public ViewHolder(View itemView) {
            super(itemView);
        }
        public int mIndex;
        public ImageView mImage;
        public ImageView mSelectedImage;
        public DownloadProgressView mDownloadProgressView;
        public View mDownloadView;
    }

    

}
