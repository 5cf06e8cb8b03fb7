/*
 * Shows local images as selectable rows, marking the selected ones, and hands image clicks to a
 * callback with the row view and its position. The adapter is its own Universal Image Loader
 * listener. When a load completes, the bitmap is stored in a map of weak references keyed by its
 * file URI, and the ImageView leaves the in-loading set. Later binds of the same image take the
 * bitmap from that map instead of loading it again. clearImageCache and removeImageCache recycle
 * any bitmap still reachable before dropping its entry.
 */
package com.cyverio.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.cyverio.android.R;
import com.cyverio.android.library.adapter.BaseAbsAdapter;
import com.cyverio.android.listener.OnChoosePhotoCallBack;
import com.cyverio.android.model.ImageBean;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ChoosePhotoAdapter extends BaseAbsAdapter<ImageBean> implements ImageLoadingListener{

    
    private int mItemHeight;
    private Map<String,WeakReference<Bitmap>> mImageCache = new HashMap<String, WeakReference<Bitmap>>();
    /**
     * ImageViews with a display task started here that has not completed yet. getView uses this
     * set to cancel such a task when it shows a cached bitmap, so a late load cannot replace that
     * bitmap.
     */
    private Set<ImageView> mInLoadingImageView = new HashSet<ImageView>();
    private OnChoosePhotoCallBack mOnChoosePhotoCallBack;
    /**
     * RGB_565 takes 2 bytes per pixel instead of 4 for ARGB_8888. EXACTLY scales the decoded image
     * to the target view's size.
     */
    private DisplayImageOptions mDisplayImageOptions = new DisplayImageOptions.Builder()
    														  .bitmapConfig(Bitmap.Config.RGB_565)
    														  .imageScaleType(ImageScaleType.EXACTLY)
    														  .build();
    
    public ChoosePhotoAdapter(Context context) {
        super(context);
    }

    
    public int getItemHeight(){
        return mItemHeight; 
    }
    
    public void setListener(OnChoosePhotoCallBack listener) {
        mOnChoosePhotoCallBack = listener;
    }
    
    /**
     * Recycling frees the pixel memory, and Android cannot draw a recycled bitmap. Entries whose
     * bitmap was already collected are simply dropped by the final clear.
     */
    public void clearImageCache(){
        Set<Map.Entry<String, WeakReference<Bitmap>>> entrySet = mImageCache.entrySet();
        Iterator<Map.Entry<String, WeakReference<Bitmap>>> iterator = entrySet.iterator();
        while(iterator.hasNext()){
            Map.Entry<String, WeakReference<Bitmap>> entry = iterator.next();
            if(entry.getValue() != null) {
                Bitmap bitmap = entry.getValue().get();
                if(bitmap != null) {
                    bitmap.recycle(); 
                }
            }
        }
        mImageCache.clear();
    }
    
    public void removeImageCache(String key){
        WeakReference<Bitmap> weak = mImageCache.get(key);
        if(weak != null) {
            Bitmap bitmap = weak.get();
            if(bitmap != null){
                bitmap.recycle();
            }
            mImageCache.remove(key);
        }
    }
    
    /**
     * Returns null both when the key is absent and when its bitmap has been collected.
     */
    public Bitmap getCacheBitmap(String key){
        Bitmap result = null ;
        WeakReference<Bitmap> value = mImageCache.get(key);
        if(value != null) {
            result = value.get();
        }
        return result;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final  View itemView;
        final ViewHolder holder;
        // Only a freshly inflated row builds a holder. A recycled row reuses the one stored in its
        // tag.
        if(convertView == null){
            itemView = mInflater.inflate(R.layout.choose_photo_item, null);
            holder=new ViewHolder();
            holder.mImage = itemView.findViewById(R.id.image);
            holder.mMarkImage = itemView.findViewById(R.id.mark_image);
            holder.mSelectedImage = itemView.findViewById(R.id.selected_image);
            itemView.setTag(holder);
        }else{
            itemView = convertView;
            holder = (ViewHolder) convertView.getTag();
        }
        ImageBean imageBean = mDataSource.get(position);
        holder.mMarkImage.setVisibility(imageBean.isSelect ? View.VISIBLE : View.GONE);
        holder.mSelectedImage.setVisibility(imageBean.isSelect ? View.VISIBLE : View.GONE);
        // The prefix turns the path into a file URI for the loader and produces the same string
        // used as the cache key.
        String imageUrl = "file://"+imageBean.imagePath;
        Bitmap bitmap = getCacheBitmap(imageUrl);
        if(bitmap != null) {
            // A recycled ImageView may still have a load pending from its previous position.
            // Cancelling it keeps that load from overwriting the cached bitmap shown here.
            if(mInLoadingImageView.contains(holder.mImage)){
                mInLoadingImageView.remove(holder.mImage);
                ImageLoader.getInstance().cancelDisplayTask(holder.mImage);
            }
            holder.mImage.setImageBitmap(bitmap);
        }else{
            // On a miss the view is marked as loading and the loader works asynchronously, calling
            // back into this adapter.
            mInLoadingImageView.add(holder.mImage);
            ImageLoader.getInstance().displayImage(imageUrl, holder.mImage,mDisplayImageOptions, this);
        }
        // The listener is replaced on each bind so it captures this bind's position and row view.
        holder.mImage.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(mOnChoosePhotoCallBack != null) {
                    mOnChoosePhotoCallBack.onCallBack(itemView, position);
                }
            }
        });
        // Stores the row's measured height once layout happens. getItemHeight returns 0 until
        // then. A recycled row already has its listener.
        if (convertView == null) {
            itemView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mItemHeight = itemView.getHeight();
                }
            });
        }
        // 102 out of 255 is about 40% opacity for the selection overlay's background.
        holder.mSelectedImage.getBackground().setAlpha(102);
        return itemView;
    }

    
    @Override
    public void onLoadingStarted(String imageUri, View view) {
        // Clears whatever bitmap a recycled view still shows while the new image loads.
        ImageView image = (ImageView) view;
        image.setImageBitmap(null);
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        mImageCache.put(imageUri, new WeakReference<Bitmap>(loadedImage));
        mInLoadingImageView.remove(view);
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
    }
    
    
    
    private class ViewHolder {
        
        
        private ImageView mImage;
        private ImageView mMarkImage;
        private ImageView mSelectedImage;
    }
    

    
    
}
