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
import com.cyverio.android.model.ImageBean;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

@SuppressLint("InflateParams") 
public class PhotoSelectedAdapter extends BaseRecyclerAdapter<ImageBean,RecyclerView.ViewHolder>{
    
    
    private DisplayImageOptions mDisplayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(false)
                                                                                        .imageScaleType(ImageScaleType.EXACTLY)
                                                                                        .bitmapConfig(Bitmap.Config.RGB_565)
                                                                                        .build();
    public PhotoSelectedAdapter(Context context) {
        super(context);
    }
    
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, ImageBean t, int position) {
        // The cast holds because onCreateViewHolder only creates this adapter's own ViewHolder
        // type.
        ViewHolder mViewHolder = (ViewHolder)viewHolder;
        // The bean is read from mDataSource at the position, not taken from the t argument. Memory
        // caching is off in the options.
        ImageLoader.getInstance().displayImage("file://"+mDataSource.get(position).imagePath, mViewHolder.mImage,mDisplayImageOptions);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View  convertView = mInflater.inflate(R.layout.choose_select_item, null);
        ViewHolder mViewHolder = new ViewHolder(convertView);
        // The image view is stored in the holder once, so binds do not need to look it up again.
        mViewHolder.mImage = convertView.findViewById(R.id.image);
        return mViewHolder;
    }
    
    private class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Set in onCreateViewHolder right after construction. It stays null until then.
         */
        private ImageView mImage;
    }
}
