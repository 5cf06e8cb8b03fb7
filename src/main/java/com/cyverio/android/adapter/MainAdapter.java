/*
 * Binds finished photos into rows that show the image loaded from its file path, the creation
 * date, and selection and delete markers. A single delete-mode flag, flipped by changeDeleteState
 * and read by isDelete, decides whether every row shows its delete button. The first three rows
 * also show a placeholder view.
 */
package com.cyverio.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyverio.android.R;
import com.cyverio.android.library.adapter.BaseAbsAdapter;
import com.cyverio.android.library.utils.TimeUtil;
import com.cyverio.android.model.CompletePhoto;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

@SuppressLint("InflateParams") 
public class MainAdapter extends BaseAbsAdapter<CompletePhoto>{
    
    
    private boolean isDelete = false;
    private DisplayImageOptions mDisplayImageOptions = new DisplayImageOptions.Builder()
                                                                .bitmapConfig(Bitmap.Config.RGB_565)
                                                                .imageScaleType(ImageScaleType.EXACTLY)
                                                                .cacheInMemory(false)
                                                                .build();
    public MainAdapter(Context context) {
        super(context);
    }
    
    
    /**
     * Only flips the flag. Rows show the new mode once they are bound again.
     */
    public void changeDeleteState() {
        isDelete = !isDelete;
    }
    
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView;
        ViewHolder holder;
        if(convertView == null){
            itemView = mInflater.inflate(R.layout.main_item, null);
            holder=new ViewHolder();
            holder.mImage = itemView.findViewById(R.id.image);
            holder.mPlaceholderView = itemView.findViewById(R.id.placeholder_view);
            holder.mDeletemarkImageButton = itemView.findViewById(R.id.delete_mark_image_button);
            holder.selectSplitImage = itemView.findViewById(R.id.main_select_spilt_image);
            holder.mTimeTv = itemView.findViewById(R.id.time_tv);
            itemView.setTag(holder);
        }else{
            itemView = convertView;
            holder = (ViewHolder) convertView.getTag();
        }
        CompletePhoto photo = mDataSource.get(position);
        // Memory caching is off in these options, so the loader does not keep these bitmaps in its
        // memory cache.
        ImageLoader.getInstance().displayImage("file://"+photo.filePath, holder.mImage,mDisplayImageOptions);
        // Positions 0, 1 and 2 show the placeholder. For example, position 2 shows it and position
        // 3 hides it.
        holder.mPlaceholderView.setVisibility(position <= 2 ? View.VISIBLE : View.GONE);
        holder.mDeletemarkImageButton.setVisibility(isDelete ? View.VISIBLE : View.GONE);
        // INVISIBLE keeps the marker's space in the layout, whereas GONE would let the row reflow.
        holder.selectSplitImage.setVisibility(photo.isSelected ? View.VISIBLE : View.INVISIBLE);
        // The delete button's drawable follows the photo's selection state, even though the button
        // is only visible in delete mode.
        holder.mDeletemarkImageButton.setBackgroundResource(photo.isSelected ? R.drawable.home_delete_selected_ic : R.drawable.home_delete_default_ic);
        // createTime is rendered as a year-month-day string such as "2020-01-31".
        holder.mTimeTv.setText(TimeUtil.convertTimeToString("yyyy-MM-dd", photo.createTime));
        return itemView;
    }

    
    public boolean isDelete(){
        return isDelete;
    }
    
    
    private class ViewHolder {
        
        private View mPlaceholderView;  
        private ImageView mImage;
        private ImageView selectSplitImage;
        private ImageButton mDeletemarkImageButton;
        private TextView mTimeTv;
    }
}
