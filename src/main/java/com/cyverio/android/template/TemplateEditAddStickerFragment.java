/*
 * Bottom panel that lets the user pick a sticker for the template being edited. On start it loads
 * the stickers of the current type from the database and wraps each as a TemplateOutlinkElement.
 * It shows them in a ViewPager whose pages are GridViews of eight cells. Preview bitmaps are
 * cached by their index in the whole list and recycled when the pager destroys a page, and
 * destroyed grids are kept for reuse by later pages. Tapping a cell stores the chosen element and
 * reports result 0 to the delegate, which reads it through getElement; the close button or any
 * touch on the root view slides the panel down before notifying the delegate.
 */
package com.cyverio.android.template;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.cyverio.android.R;
import com.cyverio.android.app.App;
import com.cyverio.android.model.StickerInfo;
import com.cyverio.android.template.entity.TemplateContext;
import com.cyverio.android.template.entity.TemplateOutlinkElement;
import com.cyverio.android.widget.ViewPagerChangeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TemplateEditAddStickerFragment extends TemplateEditBlurBackgroundFragment
        implements Animation.AnimationListener, ViewPager.OnPageChangeListener
{
    /**
     * Cells per page; both adapters turn a page and a cell position into a list index as page * 8
     * + position.
     */
    private static final int STICKER_NUM_IN_PAGE = 8;

    private static final String TAG = TemplateEditAddStickerFragment.class.getSimpleName();

    private static final int ANIMATION_DURATION = 250;

    /**
     * Declared again here, so it hides the inherited mIsAnimating; this fragment's hide guard and
     * end callback use only this copy.
     */
    private boolean mIsAnimating;

    private TemplateContext mContext;

    private TemplateOutlinkElement mElement;

    /**
     * Set through setStickerType before onStart, which uses it to query the database.
     */
    private int mStickerType;

    private List<TemplateOutlinkElement> mStickers;

    /**
     * Preview cache keyed by the sticker's index in mStickers. getView fills it lazily and
     * destroyItem empties it one page at a time.
     */
    private Map<Integer, Bitmap> mBitmaps;

    private ViewPager mViewPager;

    /**
     * Grids removed by destroyItem, waiting for instantiateItem to hand them to another page.
     */
    private Set<GridView> mResuseGridViews;

    private View mPannel;
    private ViewPagerChangeView mViewPagerChangeView;
    /**
     * The TemplateContext is kept so onStart can build elements from StickerInfo rows.
     */
    public TemplateEditAddStickerFragment(TemplateContext context)
    {
        super();
        mContext = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // These collections are created once here and only cleared on stop, so onStart can refill
        // them on every restart.
        mStickers = new ArrayList<TemplateOutlinkElement>();
        mBitmaps = new HashMap<Integer, Bitmap>();
        mResuseGridViews = new HashSet<GridView>();
    }

    /**
     * Recycles every cached preview before emptying the caches; the next onStart reloads the
     * stickers.
     */
    private void clearResources()
    {
        for (Map.Entry<Integer, Bitmap> entry : mBitmaps.entrySet())
        {
            Bitmap tmp = entry.getValue();
            if (tmp != null)
            {
                tmp.recycle();
            }
        }
        mBitmaps.clear();
        mStickers.clear();
        mResuseGridViews.clear();
    }

    public void setStickerType(int stickerType)
    {
        this.mStickerType = stickerType;
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Detaching the adapter makes the pager destroy its pages through destroyItem, which
        // recycles their previews, before the remaining state is cleared.
        mViewPager.setAdapter(null);
        clearResources();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // By this point super.onStart has already begun the show animation and the blurred
        // background; the list is rebuilt from the database on each start.
        List<StickerInfo> stickers = App.getDBDao().getStickers(this.mStickerType);
        for (StickerInfo stickerInfo : stickers)
        {
            TemplateOutlinkElement element = TemplateOutlinkElement.createElement(mContext, stickerInfo);
            mStickers.add(element);
        }
        AddStickerAdapter adapter = new AddStickerAdapter();
        mViewPager.setAdapter(adapter);
        // Gives the page indicator the page count; for example, 10 stickers make 2 pages.
        mViewPagerChangeView.setTotalSize(adapter.getCount());
    }

    public TemplateOutlinkElement getElement()
    {
        return mElement;
    }

    @Override
    public void performHideAnimation()
    {
        // Ignores repeat requests while a hide is running, so the delegate is told only once.
        if (!mIsAnimating)
        {
            mIsAnimating = true;
            // Slides the panel down from its place by its own height; fill-after keeps it there
            // when the animation ends.
            Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
            anim.setDuration(ANIMATION_DURATION);
            anim.setFillEnabled(true);
            anim.setFillAfter(true);
            anim.setAnimationListener(this);
            mPannel.startAnimation(anim);
        }
    }

    @Override
    public void performShowAnimatoin()
    {
        // Slides the panel up from one of its own heights below. It has no listener, so its end
        // never reaches the delegate.
        Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        anim.setDuration(ANIMATION_DURATION);
        anim.setFillEnabled(true);
        anim.setFillBefore(true);
        mPannel.startAnimation(anim);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Unlike the base class, this starts the hide on any touch event, not only ACTION_DOWN;
        // returning true consumes the event.
        performHideAnimation();
        return true;
    }

    @Override
    public void onAnimationStart(Animation animation)
    {
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        // Only the hide animation sets this flag, so the delegate hears of the end once per hide.
        if (mIsAnimating)
        {
            if (mDelegate != null)
            {
                mDelegate.onTemplateEditFragmentHideAnimationFinish(this);
            }
            mIsAnimating = false;
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
    }

    private class GridViewAdapter extends BaseAdapter
    {
        private int page;

        public GridViewAdapter(int page)
        {
            super();
            this.page = page;
        }

        public void setPage(int page)
        {
            this.page = page;
            // Refreshes the cells so that a reused grid shows its new page.
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            // Full pages show 8 cells, and the page that runs past the end of the list shows the
            // remainder. For example, with 10 stickers on page 1, 16 > 10, so the page shows 10 %
            // 8 = 2 cells.
            return (page + 1) * STICKER_NUM_IN_PAGE > mStickers.size() ? mStickers.size() % STICKER_NUM_IN_PAGE : STICKER_NUM_IN_PAGE;
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                convertView = getLayoutInflater(null).inflate(R.layout.template_edit_add_sticker_pannel_item, parent,
                        false);
            }
            ImageView view = (ImageView) convertView;
            Bitmap bitmap = null;
            // A cell with no sticker behind it gets a null image, which clears any earlier bitmap
            // in a recycled convertView.
            int index = page * STICKER_NUM_IN_PAGE + position;
            if (mStickers.size() > index)
            {
                bitmap = mBitmaps.get(index);
                // Each index's preview is decoded only once, until destroyItem or clearResources
                // recycles it.
                if (bitmap == null)
                {
                    bitmap = mStickers.get(index).getPreviewBitmap();
                    mBitmaps.put(index, bitmap);
                }
            }
            view.setImageBitmap(bitmap);
            return convertView;
        }
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, String tag)
    {
        View view = inflater.inflate(R.layout.template_edit_add_sticker, container, false);
        mPannel = view.findViewById(R.id.viewGroup_pannel);
        // Makes the panel background 90% opaque: (int)(255 * 0.9f) = 229.
        mPannel.getBackground().setAlpha((int) (255 * 0.9f));

        mViewPager = view.findViewById(R.id.viewPager);
        // Page changes reach onPageSelected, which moves the selection in mViewPagerChangeView.
        mViewPager.setOnPageChangeListener(this);
        View button = view.findViewById(R.id.button_close);
        button.getBackground().setAlpha((int) (255 * 0.9f));
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                performHideAnimation();
            }
        });
        mViewPagerChangeView =  view.findViewById(R.id.guide_change_rl);
        return view;
    }

    private class ItemClick implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            if (mDelegate != null)
            {
                // Maps the tapped cell through the pager's current page; for example, cell 3 on
                // page 1 is sticker 11.
                int index = mViewPager.getCurrentItem() * STICKER_NUM_IN_PAGE + position;
                if (mStickers.size() > index)
                {
                    // Stored so the delegate can read the chosen sticker through getElement during
                    // the callback.
                    mElement = mStickers.get(index);
                    mDelegate.onTemplateEditFragmentResult(TemplateEditAddStickerFragment.this, 0);
                }
            }
        }
    }

    private class AddStickerAdapter extends PagerAdapter
    {

        @Override
        public int getCount()
        {
            // This is the ceiling of size / 8: 10 stickers give 9 / 8 + 1 = 2 pages, 16 give 2 and
            // 17 give 3. An empty list still gives 1 page, because -1 / 8 is 0 in Java.
            return (mStickers.size() - 1) / STICKER_NUM_IN_PAGE + 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((View) object);
            // The grid keeps its GridViewAdapter, so instantiateItem can reuse it by changing only
            // the page.
            mResuseGridViews.add((GridView) object);
            for (int i = 0; i < STICKER_NUM_IN_PAGE; i++)
            {
                // Recycles the previews of the page's eight indexes and drops them from the cache,
                // so getView decodes them again if the page comes back.
                Integer index = position * STICKER_NUM_IN_PAGE + i;
                Bitmap bitmap = mBitmaps.get(index);
                if (bitmap != null)
                {
                    bitmap.recycle();
                    mBitmaps.remove(index);
                }
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            GridView view = null;
            // Inflates a new grid, with its own adapter and click listener, only when no destroyed
            // grid is waiting.
            if (mResuseGridViews.size() < 1)
            {
                view = (GridView) getLayoutInflater(null).inflate(R.layout.template_edit_add_sticker_pannel, container,
                        false);
                GridViewAdapter adapter = new GridViewAdapter(position);
                view.setAdapter(adapter);
                view.setOnItemClickListener(new ItemClick());
            }
            else
            {
                // reuse a grid destroyed earlier and point it at the new page
                view = mResuseGridViews.iterator().next();
                mResuseGridViews.remove(view);
                ((GridViewAdapter) view.getAdapter()).setPage(position);
            }
            container.addView(view);
            return view;
        }
    }

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the indicator in step with the visible page.
		mViewPagerChangeView.setSelect(position);
	}


}
