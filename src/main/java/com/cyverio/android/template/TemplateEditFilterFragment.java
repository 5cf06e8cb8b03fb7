/*
 * Shows a horizontal strip of filtered thumbnails of one photo and reports the tapped filter's
 * index to the delegate. Each instance builds its own filter list with getFilters, and the static
 * createGPUImageBitmap builds another to render the full-size photo for the same index. setBitmap
 * stores the photo and clears the previews, onStart renders them again on the main thread, and the
 * adapter draws one row per filter with the last tapped one framed. The hide animation blocks taps
 * through mIsAnimating and tells the delegate when it ends.
 */
package com.cyverio.android.template;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyverio.android.R;
import com.cyverio.android.model.GPUBean;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageColorInvertFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRGBFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;

/**
 * A strip of filter previews of the photo along the bottom. A tap reports the filter's index as
 * the result and leaves the panel open, so filters can be tried in turn; a touch outside the strip
 * or back closes it. Index 0 is the original photo. The index is what TemplatePhotoDto stores, so
 * the order of getFilters must not change.
 */
public class TemplateEditFilterFragment extends TemplateEditFragment implements Animation.AnimationListener
{
    /**
     * Length in milliseconds of both the slide-in and the slide-out.
     */
    private static final int ANIMATION_DURATION = 250;

    /**
     * Side of each square preview in dip, used for the rendered thumbnails and for the image
     * views.
     */
    private static final int PREVIEW_SIZE_DIP = 64;

    private Bitmap mBitmap;

    /**
     * Previews of mBitmap, indexed like mFilters; null until onStart builds them.
     */
    private Bitmap[] mPreviews;

    private List<GPUBean> mFilters;

    /**
     * The filter tapped last for the current bitmap, -1 for none; only for highlighting.
     */
    private int mSelectedIndex = -1;

    private View mPanel;

    private RecyclerView mRecyclerView;

    private FilterAdapter mAdapter;

    public TemplateEditFilterFragment()
    {
        // Each fragment gets its own filter objects rather than sharing them with other fragments
        // or with createGPUImageBitmap.
        mFilters = getFilters();
    }

    /**
     * The filters in index order, each with a new filter instance.
     */
    private static List<GPUBean> getFilters()
    {
        List<GPUBean> list = new ArrayList<GPUBean>();
        // A plain GPUImageFilter passes colours through unchanged.
        addFilter(list, "原图", new GPUImageFilter());
        addFilter(list, "黑白", new GPUImageGrayscaleFilter());
        addFilter(list, "怀旧", new GPUImageSepiaFilter());
        // Saturation 1.6 strengthens colours and 0.5 mutes them; 1 would leave them as they are.
        addFilter(list, "鲜艳", new GPUImageSaturationFilter(1.6f));
        addFilter(list, "淡雅", new GPUImageSaturationFilter(0.5f));
        addFilter(list, "对比", new GPUImageContrastFilter(1.5f));
        addFilter(list, "明亮", new GPUImageBrightnessFilter(0.15f));
        // RGB multipliers: red 1.1 and blue 0.8 warm the image, and the next entry swaps them to
        // cool it.
        addFilter(list, "暖色", new GPUImageRGBFilter(1.1f, 1.0f, 0.8f));
        addFilter(list, "冷色", new GPUImageRGBFilter(0.8f, 1.0f, 1.1f));
        // A group runs its filters in order: a half-strength sepia, then contrast 1.3.
        GPUImageFilterGroup film = new GPUImageFilterGroup();
        film.addFilter(new GPUImageSepiaFilter(0.5f));
        film.addFilter(new GPUImageContrastFilter(1.3f));
        addFilter(list, "胶片", film);
        addFilter(list, "反色", new GPUImageColorInvertFilter());
        return list;
    }

    private static void addFilter(List<GPUBean> list, String name, GPUImageFilter filter)
    {
        GPUBean bean = new GPUBean();
        bean.mFilterName = name;
        bean.gpuImageFilter = filter;
        list.add(bean);
    }

    /**
     * Returns a new bitmap of the source with the filter at filterIndex applied; the source is not
     * changed, and the caller owns (and may recycle) the result. Index 0, or an index with no
     * filter, gives an unfiltered copy.
     */
    public static Bitmap createGPUImageBitmap(Context context, Bitmap bitmap, int filterIndex)
    {
        // A fresh list on each call, so the filter used here is never one that a fragment's
        // previews use.
        List<GPUBean> filters = getFilters();
        // Example: with 11 filters, index 11 or -1 falls back to a copy, as does 0.
        if (filterIndex <= 0 || filterIndex >= filters.size())
        {
            Bitmap.Config config = bitmap.getConfig();
            // getConfig can return null for some bitmaps, so ARGB_8888 is used then; the copy is
            // mutable.
            return bitmap.copy(config != null ? config : Bitmap.Config.ARGB_8888, true);
        }
        GPUImage gpuImage = new GPUImage(context);
        gpuImage.setFilter(filters.get(filterIndex).gpuImageFilter);
        // GPUImage needs a context and renders at the source bitmap's own size.
        return gpuImage.getBitmapWithFilterApplied(bitmap);
    }

    /**
     * The unfiltered photo the previews are made from. Must be called before the fragment starts;
     * the fragment does not recycle it.
     */
    public void setBitmap(Bitmap bitmap)
    {
        // Passing the same bitmap again keeps the previews and the highlight.
        if (bitmap != mBitmap)
        {
            mBitmap = bitmap;
            // Cleared so the next onStart renders previews of the new photo; until then the rows
            // show no image.
            mPreviews = null;
            mSelectedIndex = -1;
        }
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, String tag)
    {
        View view = inflater.inflate(R.layout.template_edit_filter, container, false);
        mPanel = view.findViewById(R.id.linearLayout_filter);
        mRecyclerView = view.findViewById(R.id.recyclerView_filter);
        // A horizontal LinearLayoutManager, so the previews scroll sideways in one row.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new FilterAdapter();
        mRecyclerView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onStart()
    {
        // Rendered here synchronously, once per bitmap; a restart with the same bitmap reuses
        // them.
        if (mPreviews == null)
        {
            mPreviews = createPreviews();
            // Redraws rows that were already bound without images.
            mAdapter.notifyDataSetChanged();
        }
        super.onStart();
    }

    /**
     * A square centre crop of the photo, PREVIEW_SIZE_DIP wide, through every filter. All entries
     * are null when there is no photo.
     */
    private Bitmap[] createPreviews()
    {
        Bitmap[] previews = new Bitmap[mFilters.size()];
        // A recycled or zero-sized bitmap is treated like no photo, which leaves every preview
        // null.
        if (mBitmap == null || mBitmap.isRecycled() || mBitmap.getWidth() == 0 || mBitmap.getHeight() == 0)
        {
            return previews;
        }
        // applyDimension returns a float and the cast truncates: 64dp at density 1.33 is 85.12,
        // giving 85.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PREVIEW_SIZE_DIP,
                getResources().getDisplayMetrics());
        int side = Math.min(mBitmap.getWidth(), mBitmap.getHeight());
        // Example: a 4000x3000 photo gives side 3000 and a crop starting at x 500, y 0.
        Bitmap cropped = Bitmap.createBitmap(mBitmap, (mBitmap.getWidth() - side) / 2,
                (mBitmap.getHeight() - side) / 2, side, side);
        Bitmap thumbnail = Bitmap.createScaledBitmap(cropped, size, size, true);
        // createBitmap and createScaledBitmap may return their source unchanged, so the crop is
        // recycled only when it is a separate bitmap that the thumbnail does not reuse.
        if (cropped != mBitmap && cropped != thumbnail)
        {
            cropped.recycle();
        }
        // One GPUImage is reused, with its filter swapped before each render.
        GPUImage gpuImage = new GPUImage(getActivity());
        for (int i = 0; i < previews.length; i++)
        {
            if (i == 0)
            {
                // The thumbnail itself serves as the unfiltered preview, so it is not rendered
                // again.
                previews[i] = thumbnail;
            } else
            {
                gpuImage.setFilter(mFilters.get(i).gpuImageFilter);
                previews[i] = gpuImage.getBitmapWithFilterApplied(thumbnail);
            }
        }
        return previews;
    }

    private void onClickFilter(int index)
    {
        // Taps during the hide are dropped.
        if (mIsAnimating)
        {
            return;
        }
        // Set before the callback, and the whole list is redrawn so the old frame clears and the
        // new one appears.
        mSelectedIndex = index;
        mAdapter.notifyDataSetChanged();
        if (mDelegate != null)
        {
            mDelegate.onTemplateEditFragmentResult(this, index);
        }
    }

    @Override
    public void performHideAnimation()
    {
        // A hide that is already running is not restarted.
        if (!mIsAnimating)
        {
            mIsAnimating = true;
            // Slides the strip down from its place by its own height.
            Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
            anim.setDuration(ANIMATION_DURATION);
            anim.setFillEnabled(true);
            // Keeps the strip out of sight until the delegate removes the fragment.
            anim.setFillAfter(true);
            anim.setAnimationListener(this);
            mPanel.startAnimation(anim);
        }
    }

    @Override
    public void performShowAnimatoin()
    {
        // Starts one strip height below and slides up into place; fillBefore applies that start
        // position before the first frame.
        Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        anim.setDuration(ANIMATION_DURATION);
        anim.setFillEnabled(true);
        anim.setFillBefore(true);
        // This animation has no listener, so it never touches mIsAnimating or the delegate.
        mPanel.startAnimation(anim);
    }

    @Override
    public void onAnimationStart(Animation animation)
    {

    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        // Only the hide animation has this listener.
        if (mIsAnimating)
        {
            if (mDelegate != null)
            {
                mDelegate.onTemplateEditFragmentHideAnimationFinish(this);
            }
            // Cleared after the delegate call, so taps stay ignored while the delegate handles the
            // end of the hide.
            mIsAnimating = false;
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {

    }

    private class FilterAdapter extends RecyclerView.Adapter<FilterViewHolder>
    {
        @Override
        public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            Context context = parent.getContext();
            float density = context.getResources().getDisplayMetrics().density;
            // Sizes come from density with rounding: at density 3, padding is 12, border 6 and the
            // preview 192 + 12 = 204 px, the image plus its frame on both sides.
            int padding = (int) (4 * density + 0.5f);
            int border = (int) (2 * density + 0.5f);
            int previewSize = (int) (PREVIEW_SIZE_DIP * density + 0.5f) + border * 2;

            LinearLayout itemView = new LinearLayout(context);
            itemView.setOrientation(LinearLayout.VERTICAL);
            itemView.setGravity(Gravity.CENTER_HORIZONTAL);
            itemView.setPadding(padding, padding, padding, padding);
            // RecyclerView.LayoutParams, because the item view is placed directly in the
            // RecyclerView.
            itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The padding shows the background as a frame round the selected preview.
            imageView.setPadding(border, border, border, border);
            itemView.addView(imageView, new LinearLayout.LayoutParams(previewSize, previewSize));

            TextView textView = new TextView(context);
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            textView.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textParams.topMargin = padding;
            itemView.addView(textView, textParams);

            // The holder keeps both children, so binding needs no view lookups.
            return new FilterViewHolder(itemView, imageView, textView);
        }

        @Override
        public void onBindViewHolder(final FilterViewHolder holder, int position)
        {
            // mPreviews is null before onStart, and the row then shows only its name.
            holder.mImageView.setImageBitmap(mPreviews != null ? mPreviews[position] : null);
            holder.mImageView.setBackgroundColor(position == mSelectedIndex ? Color.WHITE : Color.TRANSPARENT);
            holder.mTextView.setText(mFilters.get(position).mFilterName);
            // A new listener on each bind; it reads the position when clicked rather than the one
            // it was bound with.
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    int index = holder.getAdapterPosition();
                    // NO_POSITION means the row is being removed or the data changed and has not
                    // been laid out again yet; such taps are ignored.
                    if (index != RecyclerView.NO_POSITION)
                    {
                        onClickFilter(index);
                    }
                }
            });
        }

        @Override
        public int getItemCount()
        {
            // Counts filters, not previews, so the strip shows every name even before any preview
            // is rendered.
            return mFilters.size();
        }
    }

    private static class FilterViewHolder extends RecyclerView.ViewHolder
    {
        private final ImageView mImageView;
        private final TextView mTextView;

        FilterViewHolder(View itemView, ImageView imageView, TextView textView)
        {
            super(itemView);
            mImageView = imageView;
            mTextView = textView;
        }
    }
}
