/*
 * Shows the scanned gallery images in a grid and handles taps in one of two modes. In replace mode
 * a tap returns that image's path as the result and closes the screen. Otherwise taps toggle
 * selection, up to three photos. Selections are kept in a path-keyed map, in the order they were
 * made, and copied into the list shown by a horizontal strip. A bottom bar slides in when the
 * count goes from 0 to 1 and out when it goes from 1 to 0, while the grid's height is resized
 * frame by frame. The slide animators exist only after the first window focus, because the bar's
 * height is measured there.
 */
package com.cyverio.android.activitys;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.cyverio.android.R;
import com.cyverio.android.adapter.ChoosePhotoAdapter;
import com.cyverio.android.adapter.PhotoSelectedAdapter;
import com.cyverio.android.base.BaseAnalyticActivity;
import com.cyverio.android.common.AlbumsScanCommon;
import com.cyverio.android.library.adapter.BaseRecyclerAdapter;
import com.cyverio.android.library.utils.CollectionUtil;
import com.cyverio.android.library.utils.ToastUtil;
import com.cyverio.android.listener.OnChoosePhotoCallBack;
import com.cyverio.android.model.ImageBean;
import com.cyverio.android.widget.RingTextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lets the user pick photos from the scanned albums.
 */
@SuppressLint({ "NewApi", "ResourceAsColor" })
public class ChoosePhotoActivity extends BaseAnalyticActivity implements
        View.OnClickListener, OnChoosePhotoCallBack
{

    /** 主用于activity重启替换照片 **/
    public static final String EXTRA_REPLACE_PHOTO_PATH = "extra:replace_photo_path";

    // Bundle key for the mode int; replacePhoto and startClearTop set it, and getActState reads
    // it.
    private static final String EXTRA_START_ACT_STATE = "extra:actState";

    /** 照片状态：正常的替换 **/
    public static final int ACT_SATE_REPLACE = 1;
    /** 照片状态：正常的加到顶部 **/
    public static final int ACT_SATE_TOP = 2;

    /** 最多可选照片数 **/
    private static final int MAX_PHOTO_COUNT = 3;
    // Its layout height is changed on every animation frame so the grid stays above the sliding
    // bar.
    private GridView mGridView;

    /** content Data source List **/
    private List<ImageBean> mDataSource = new ArrayList<ImageBean>();

    private ChoosePhotoAdapter mAdapter;
    // True until the first window focus, when the views have been laid out and can be measured.
    private boolean isFrist = true;

    private View mBottomView;

    /** 已选照片总数 **/
    private int mSelectCount;
    /** 已选照片列表 **/
    private RecyclerView mRecyclerView;
    // Feeds the horizontal strip of selected photos; tapping an item there deselects it through
    // onCallBack.
    private PhotoSelectedAdapter mChoosePhotoAdapter;
    /** 已选照片总数View **/
    private RingTextView mTotalSelectTv;
    /** 动画时长 ：150 **/
    private static final int DURATION = 150;

    /** 底部状态：普通 **/
    private static final int STATE_NORMAL = 1;
    /** 底部状态：隐藏 **/
    private static final int STATE_HIDE = 2;

    /** 底部状态：默认（隐藏状态） **/
    private int mState = STATE_HIDE;
    /** 底部View Go Show Hide 动画 **/
    private ObjectAnimator mBottomShowAnim, mBottomHideAnim;
    /** 正常状态高度 **/
    private int mNormalHeight;
    /** 隐藏状态高度 **/
    private int mHideHeight;

    /** 动画进行过程中 **/
    private boolean isDoing = false;

    /** 底部布局高度 **/
    private int mBottomHeight;

    /** 动画监听器 **/
    ValueAnimator.AnimatorUpdateListener mAnimatorUpdateListener = new ValueAnimator.AnimatorUpdateListener()
    {

        // mState has already been flipped to the target state when this runs, so STATE_NORMAL
        // means the bar is sliding in and the grid is shrinking. Example: at 75 ms the proportion
        // is 75/150 = 0.5; with a 1000 px grid and a 200 px bar the height becomes 1000 - 200 ×
        // 0.5 = 900.
        public void onAnimationUpdate(ValueAnimator animation)
        {

            // The play time can pass DURATION on the last frame, so the ratio is capped at 1 to
            // avoid resizing too far.
            float mProportion = animation.getCurrentPlayTime() / (float) (DURATION) >= 1 ? 1
                    : animation.getCurrentPlayTime() / (float) (DURATION);

            ViewGroup.LayoutParams params = mGridView.getLayoutParams();
            switch (mState)
            {
            case STATE_NORMAL:
                // The starting grid height is captured only on the first frame of the first show,
                // and then reused for every later show.
                if (animation.getCurrentPlayTime() == 0
                        && mNormalHeight == 0)
                    mNormalHeight = mGridView.getHeight();
                params.height = (int) (mNormalHeight - mBottomHeight
                        * mProportion);
                mGridView.setLayoutParams(params);
                break;
            case STATE_HIDE:
                if (animation.getCurrentPlayTime() == 0
                        && mHideHeight == 0)
                    mHideHeight = mGridView.getHeight();

                // Hiding grows the grid back by the bar height, starting from the height captured
                // on the first hide frame.
                params.height = (int) (mHideHeight + mBottomHeight
                        * mProportion);
                mGridView.setLayoutParams(params);
                break;
            }
        }
    };
    /** 选中照片集合 **/
    private Map<String, ImageBean> mSelectDataSource = new LinkedHashMap<String, ImageBean>();

    /** 已选择照片列表 **/
    private List<ImageBean> mSelectList = new ArrayList<ImageBean>();

    // Full grid height measured once; onCallBack uses it to find cells that the bar would cover.
    private int mGridHeight;

    // Shared by both slide animators.
    Animator.AnimatorListener mAnimatorListener = new Animator.AnimatorListener()
    {

        @Override
        public void onAnimationStart(Animator animation)
        {
            mBottomView.setVisibility(View.VISIBLE);
            // While this is set, changeBottomState ignores requests, so two slides never overlap.
            isDoing = true;
        }

        @Override
        public void onAnimationRepeat(Animator animation)
        {
        }

        @Override
        public void onAnimationEnd(Animator animation)
        {
            if (mState == STATE_HIDE)
            {
                mBottomView.setVisibility(View.INVISIBLE);
            }
            isDoing = false;
            // A selection change ignored during the slide is caught up now: the bar shows
            // exactly while photos are selected.
            if ((mState == STATE_NORMAL) != (mSelectCount > 0))
            {
                changeBottomState();
            }
        }

        @Override
        public void onAnimationCancel(Animator animation)
        {
        }
    };
    /** Activity状态 **/
    private int mActState;

    @Override
    protected void onCreate(Bundle savedInstanceState, String tag)
    {
        setContentView(R.layout.choose_photo);
    }

    @Override
    protected void findView()
    {
        mTotalSelectTv = findViewById(R.id.total_selected_tv);
        mTotalSelectTv.setCircleColor(R.color.common_title_color);

        mGridView = findViewById(R.id.gridview);
        findViewById(R.id.complete_btn).setOnClickListener(this);
        findViewById(R.id.cancel_tv).setOnClickListener(this);
        mAdapter = new ChoosePhotoAdapter(this);
        mAdapter.setListener(this);
        mGridView.setAdapter(mAdapter);
        mRecyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(
                this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        mBottomView = findViewById(R.id.bottom_rl);
        // Alpha 229 out of 255 leaves the bar slightly see-through.
        mBottomView.getBackground().setAlpha(229);

        mRecyclerView.setLayoutManager(linearLayoutManager);

        mChoosePhotoAdapter = new PhotoSelectedAdapter(this);
        mChoosePhotoAdapter.setOnItemClickListener(new BaseRecyclerAdapter.ItemClickListener()
        {
            @Override
            public void onItemClickListener(int position)
            {

                // Uses the grid position stored on the bean; since that photo is selected, the
                // callback toggles it off.
                onCallBack(null, mSelectList.get(position).position);
            }
        });

        mRecyclerView.setAdapter(mChoosePhotoAdapter);

    }

    @Override
    protected void initialize()
    {
        // Each scan result replaces the whole grid source. The listener is registered before the
        // scan starts so it is in place when results arrive.
        AlbumsScanCommon.getInstance(this).setBbsAlbumsScreenOkResultListener(
                new AlbumsScanCommon.BbsAlbumsScreenOkResultListener()
                {
                    public void onScreenOnResult(List<ImageBean> mAllList)
                    {
                        // 清除
                        mDataSource.clear();

                        mDataSource.addAll(mAllList);
                        mAdapter.setDataSource(mDataSource);
                    }
                });
        AlbumsScanCommon.getInstance(this).startScanImages();

        // The launch intent decides the mode.
        getActState(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // A new intent resets the selection and replaces the mode.
        getActState(intent);
    }

    /**
     * 获取ActState.
     * 
     * @param intent
     */
    private void getActState(Intent intent)
    {
        Bundle extra = intent.getExtras();
        // Without the key, mActState keeps its previous value, which is 0 at first, so taps act as
        // multi-select. The loop walks a copy because each onCallBack rebuilds mSelectList.
        if (extra != null && extra.containsKey(EXTRA_START_ACT_STATE))
        {
            // 清除选择的列表: each selected photo is tapped off, which also resets its mark, the
            // count and the bar.
            for (ImageBean bean : new ArrayList<ImageBean>(mSelectList))
                onCallBack(null, bean.position);

            mActState = extra.getInt(EXTRA_START_ACT_STATE);
        }
    }

    /**
     * 启动Activity .
     * 
     * @param act
     * @param requestCode
     */
    public static void replacePhoto(Activity act, int requestCode)
    {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_START_ACT_STATE, ACT_SATE_REPLACE);

        Intent intent = new Intent(act, ChoosePhotoActivity.class);
        intent.putExtras(bundle);

        // The caller gets EXTRA_REPLACE_PHOTO_PATH back with RESULT_OK once a photo is tapped.
        act.startActivityForResult(intent, requestCode);
    }

    /**
     * 关闭其他Activity .
     * 
     * @param act
     */
    public static void startClearTop(Activity act)
    {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_START_ACT_STATE, ACT_SATE_TOP);

        Intent intent = new Intent(act, ChoosePhotoActivity.class);
        // CLEAR_TOP is set so activities above an existing instance of this screen are cleared.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(bundle);
        act.startActivity(intent);
    }

    /**
     * 改变底部View 状态 .
     */
    private void changeBottomState()
    {
        if (!isDoing)
        {
            // Flipping the state before starting the animator lets the update listener see the
            // target state. A call made during a slide is dropped here, and onAnimationEnd makes
            // up for it.
            mState = mState == STATE_HIDE ? STATE_NORMAL : STATE_HIDE;
            switch (mState)
            {
            case STATE_NORMAL:
                mBottomShowAnim.start();
                break;
            case STATE_HIDE:
                mBottomHideAnim.start();
                break;
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (isFrist)
        {

            // Views have real sizes only after layout, so the heights are read here and not in
            // findView.
            mBottomHeight = mBottomView.getHeight();
            // Moves the bar below its own height off the screen and removes it from view until the
            // first selection.
            ObjectAnimator.ofFloat(mBottomView,
                    "translationY", mBottomHeight).start();
            mBottomView.setVisibility(View.GONE);

            isFrist = false;

            mGridHeight = mGridView.getHeight();

            if (mBottomHideAnim == null)
            {
                // The hide animator moves the bar down by its height, and the show animator below
                // moves it back to 0. Each is built only once.
                mBottomHideAnim = ObjectAnimator.ofFloat(mBottomView,
                        "translationY", mBottomHeight);
                mBottomHideAnim.addListener(mAnimatorListener);
                mBottomHideAnim.addUpdateListener(mAnimatorUpdateListener);
                mBottomHideAnim.setDuration(DURATION);
            }

            if (mBottomShowAnim == null)
            {
                mBottomShowAnim = ObjectAnimator.ofFloat(mBottomView,
                        "translationY", 0);
                mBottomShowAnim.addListener(mAnimatorListener);
                mBottomShowAnim.addUpdateListener(mAnimatorUpdateListener);
                mBottomShowAnim.setDuration(DURATION);
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // Releases the scanner singleton's state along with this screen.
        AlbumsScanCommon.getInstance(this).clear();
        super.onDestroy();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.cancel_tv:

            actionFinish(v);

            break;
        case R.id.complete_btn:
            // With nothing selected, the button does nothing.
            if (!CollectionUtil.isEmpty(mSelectList))
            {
                // The map keeps insertion order, so the paths are passed in the order the photos
                // were selected.
                String[] photoPaths = new String[mSelectList.size()];

                for (int i = 0; i < mSelectList.size(); i++)
                    photoPaths[i] = mSelectList.get(i).imagePath;

                // 跳转页面
                ChooseTemplateActivity.startActivity(this, photoPaths);
            }

            break;
        }
    }

    @Override
    public void onCallBack(View convertView, final int position)
    {

        // position indexes mDataSource.
        ImageBean imageBean = mDataSource.get(position);

        if (mActState == ACT_SATE_REPLACE)
        {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_REPLACE_PHOTO_PATH, imageBean.imagePath);
            setResult(RESULT_OK, intent);
            finish();
        }
        else
        {

            // Scrolls only when the bar is hidden and the tapped cell's bottom edge lies below
            // where the bar will sit. Example: with a 1000 px grid and a 200 px bar, any cell
            // ending below 800 qualifies. After 120 ms the cell top is moved to 1000 − item height
            // − 200 − spacing.
            if (convertView != null && convertView.getTop() != 0
                    && mAdapter.getItemHeight() != 0
                    && convertView.getHeight() != 0
                    && convertView.getTop() + convertView.getHeight() > mGridHeight
                            - mBottomHeight && mState == STATE_HIDE)
            {
                mGridView.postDelayed(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        mGridView.smoothScrollToPositionFromTop(position,
                                mGridHeight - mAdapter.getItemHeight()
                                        - mBottomHeight
                                        - mGridView.getVerticalSpacing(),
                                DURATION);
                    }
                }, DURATION - 30);
            }
            // No more than MAX_PHOTO_COUNT (3) photos can be selected. Deselecting is still allowed
            // at the limit.
            if (mSelectCount >= (MAX_PHOTO_COUNT) && !imageBean.isSelect)
            {

                ToastUtil.show(this, R.string.choose_photo_limit_message);

            }
            else
            {
                imageBean.isSelect = !imageBean.isSelect;

                // Checked before the count changes: the first selection shows the bar and removing
                // the last one hides it.
                if ((imageBean.isSelect && mSelectCount == 0)
                        || !imageBean.isSelect && mSelectCount == 1)
                {
                    changeBottomState();
                }

                mSelectCount = imageBean.isSelect ? ++mSelectCount
                        : --mSelectCount;

                mTotalSelectTv.setText(String.valueOf(mSelectCount));

                // Remembered so the strip and getActState can toggle this photo off again by its
                // grid position.
                imageBean.position = position;

                // Keyed by path, so the same photo toggles its entry in and out and never appears
                // twice.
                if (!mSelectDataSource.containsKey(imageBean.imagePath))
                {
                    mSelectDataSource.put(imageBean.imagePath, imageBean);
                }
                else
                {
                    mSelectDataSource.remove(imageBean.imagePath);
                }

                // removeAll on the list itself empties it, and then it is refilled from the map in
                // selection order.
                mSelectList.removeAll(mSelectList);
                mSelectList.addAll(mSelectDataSource.values());

                // 设置数据源
                mChoosePhotoAdapter.setDataSource(mSelectList);

                // 更新数据
                if (imageBean != null)
                {
                    // Writes the toggled bean back and redraws the grid so its selection mark
                    // updates.
                    mDataSource.set(position, imageBean);
                    mAdapter.notifyDataSetChanged();
                }

            }

        }

    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Drops the adapter's image cache whenever the screen is no longer visible.
        mAdapter.clearImageCache();
    }

}
