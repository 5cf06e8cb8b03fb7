/*
 * Shows the stored finished photos in a swipeable pager, opened at a given index, with a title bar
 * reading "current / total" and a bottom bar offering share and delete. The index arrives in the
 * intent or the saved state under one key. initialize reads it, and refresh loads the photo list
 * from the database dao, builds a fragment-per-photo adapter and moves to that index. Once the
 * window first gains focus the bars' heights are known, so four slide animators are built then,
 * and changeState toggles both bars between shown and hidden. Sharing hides the bars first and
 * shows them again when the share screen returns; deleting removes the record and the file, then
 * reloads.
 */
package com.cyverio.android.activitys;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.cyverio.android.R;
import com.cyverio.android.app.App;
import com.cyverio.android.fragment.GalleryDetailFragment;
import com.cyverio.android.library.activitys.BaseFragmentActivity;
import com.cyverio.android.library.utils.CollectionUtil;
import com.cyverio.android.library.utils.DialogUtil;
import com.cyverio.android.model.CompletePhoto;
import com.cyverio.android.widget.gallery.view.HackyViewPager;

import java.io.File;
import java.util.List;

/**
 * 图片浏览Activity
 * 
 */
@SuppressLint("NewApi")
public class GalleryActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Request code passed to the share screen; onActivityResult matches it to bring the bars back.
     */
    private static final int        REQUEST_CODE_SHARE  = 1;
    private static final String     STATE_POSITION      = "state_position";
    private HackyViewPager          mPager;
    private int                     pagerPosition;
    private List<CompletePhoto>     mDataSource         = null;
    private static final int        SCROLL_STATE_NORMAL = 1;
    private static final int        SCROLL_STATE_RETURNING_HIDE = 2;
    /**
     * Starts as SCROLL_STATE_RETURNING_HIDE, which here means both bars are shown;
     * SCROLL_STATE_NORMAL means they are slid off screen. changeState is the only place that flips
     * it.
     */
    private int                     mState = SCROLL_STATE_RETURNING_HIDE;
    private View                    mBottomView;
    private View                    mTitleView;
    private int                     mBottomViewHeight;
    private int                     mTitleViewHeight;
    private static final int        DURATION            = 200;
    private ObjectAnimator          mTitleHideAnim;
    private ObjectAnimator          mBottomHideAnim;
    private ObjectAnimator          mTitleShowAnim;
    private ObjectAnimator          mBottomShowAnim;
    /**
     * True until the first onWindowFocusChanged, so measuring and building the animators happens
     * once.
     */
    private boolean                 isFrist = true;
    private TextView                mTitleTv;
    
    @Override
    protected void onCreate(Bundle savedInstanceState, String tag) {
        // A restored position replaces the intent's, which initialize reads.
        if (savedInstanceState != null) {
            getIntent().putExtra(STATE_POSITION, savedInstanceState.getInt(STATE_POSITION));
        }
        setContentView(R.layout.gallery);
    }

    @Override
    protected void findView() {
        mPager = findViewById(R.id.pager);
        mTitleView = findViewById(R.id.title_rl);
        mBottomView = findViewById(R.id.bottom_ll);
        // 204 of 255 makes both bar backgrounds about 80% opaque, so the photo shows faintly
        // through them.
        mTitleView.getBackground().setAlpha(204);
        mBottomView.getBackground().setAlpha(204);
        findViewById(R.id.share_tv).setOnClickListener(this);
        findViewById(R.id.delete_tv).setOnClickListener(this);
        mTitleTv = findViewById(R.id.title_tv);
    }
    
    @Override
    protected void initialize() {
        final Bundle bundle = getIntent().getExtras();
        // Without a position extra there is no page to open, so the screen closes.
        if (bundle == null || !bundle.containsKey(STATE_POSITION)) {
            finish();
        } else {
            pagerPosition = bundle.getInt(STATE_POSITION);
            refresh();
        }
    }

    private void refresh() { 
        // Reloaded from the database on every call, so after a delete the pager reflects the
        // shortened list.
        mDataSource = App.getDBDao().getCompletePhoto();
        // An empty list closes the screen, for example after the last photo is deleted.
        if(CollectionUtil.isEmpty(mDataSource)){
            finish();
        }else{
            // Clamps an index past the end to the last photo: with 3 photos, position 5 becomes 2;
            // after deleting index 2 of 3, the list has 2 and position 2 becomes 1.
            if (pagerPosition >= mDataSource.size()) {
                pagerPosition = mDataSource.size() - 1;
            }
            mPager.setAdapter(new ImagePagerAdapter(getSupportFragmentManager(), mDataSource));
            mPager.setOnPageChangeListener(this);
            mPager.setCurrentItem(pagerPosition);
            // Called directly because ViewPager reports a selection only when the index changes,
            // so opening at page 0 or keeping the same index after a reload would otherwise leave
            // the title unset or showing the old total.
            onPageSelected(pagerPosition);
        }
    }
    
    /**
     * Entry point for other screens; the index is stored under the same key initialize reads.
     */
    public static void startGallery(Activity act, int fragmentPosition) {
        Bundle bundle = new Bundle();
        bundle.putInt(STATE_POSITION, fragmentPosition);
        Intent intent = new Intent(act, GalleryActivity.class);
        intent.putExtras(bundle);
        act.startActivity(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the page on screen under the key onCreate copies back into the intent, so a
        // recreated activity reopens the same photo.
        outState.putInt(STATE_POSITION, mPager.getCurrentItem());
    }

    /**
     * Builds one GalleryDetailFragment per photo from its file path; as a state pager adapter it
     * may destroy fragments for off-screen pages and rebuild them through getItem.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {

        public List<CompletePhoto> fileList;

        public ImagePagerAdapter(FragmentManager fm, List<CompletePhoto> mDataSource) {
            super(fm);
            this.fileList = mDataSource;
        }

        @Override
        public int getCount() {
            // A null list counts as zero pages.
            return fileList == null ? 0 : fileList.size();
        }

        @Override
        public Fragment getItem(int position) {
            return GalleryDetailFragment.newInstance(fileList.get(position).filePath);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // View heights are zero before layout, so measuring waits for the first focus change, when
        // the bars have been laid out.
        if (isFrist) {
            mBottomViewHeight = mBottomView.getHeight();
            mTitleViewHeight = mTitleView.getHeight();
            if (mTitleHideAnim == null) {
                // The title hides by moving up its own height, e.g. a 120 px bar goes to
                // translationY -120, fully above the top; both show animators return their bar to
                // 0.
                mTitleHideAnim = ObjectAnimator.ofFloat(mTitleView, "translationY", -mTitleViewHeight);
                mTitleHideAnim.setDuration(DURATION);
            }
            if (mTitleShowAnim == null) {
                mTitleShowAnim = ObjectAnimator.ofFloat(mTitleView, "translationY", 0);
                mTitleShowAnim.setDuration(DURATION);
            }
            if (mBottomHideAnim == null) {
                // The bottom bar hides by moving down its own height, past the bottom edge.
                mBottomHideAnim = ObjectAnimator.ofFloat(mBottomView, "translationY", mBottomViewHeight);
                mBottomHideAnim.setDuration(DURATION);
            }
            if (mBottomShowAnim == null) {
                mBottomShowAnim = ObjectAnimator.ofFloat(mBottomView, "translationY", 0);
                mBottomShowAnim.setDuration(DURATION);
            }
            isFrist = false;
        }
    }

    /**
     * Flips mState and plays the matching pair: shown bars get the hide animators, hidden bars the
     * show animators. The animators are null until onWindowFocusChanged has built them.
     */
    public void changeState() {
        mState = (mState == SCROLL_STATE_RETURNING_HIDE ? SCROLL_STATE_NORMAL : SCROLL_STATE_RETURNING_HIDE);
        switch (mState) {
            case SCROLL_STATE_NORMAL:
                mTitleHideAnim.start();
                mBottomHideAnim.start();
                break;
            case SCROLL_STATE_RETURNING_HIDE:
                mTitleShowAnim.start();
                mBottomShowAnim.start();
                break;
            default:
                break;
        }
    }
    
    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {
        pagerPosition = position;
        // Uses the current list size, so the total updates after a delete.
        setTitle(pagerPosition, mDataSource.size());
    }
    
    private void setTitle(int mCurrentIndex, int mTotalPage) {
        // Shows a one-based index, e.g. position 0 of 3 photos reads "1 / 3".
        mTitleTv.setText(String.format("%s / %s", mCurrentIndex + 1, mTotalPage));
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.share_tv:
                if(SCROLL_STATE_RETURNING_HIDE == mState){
                    // 打开分享面板前隐藏标题栏和底部栏
                    changeState();
                }
                // pagerPosition is kept current by onPageSelected, so this is the photo on screen.
                CompletePhoto mCompletePhoto = mDataSource.get(pagerPosition);
                GalleryShareActivity.startGalleryShareAct(this, mCompletePhoto.filePath, REQUEST_CODE_SHARE);
                break;
            case R.id.delete_tv:
                DialogUtil.createDialog(GalleryActivity.this, R.string.delete_photo_message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The photo is looked up when the user confirms, not when the dialog
                        // opens, using the index at that moment.
                        CompletePhoto mCompletePhoto = mDataSource.get(pagerPosition);
                        App.getDBDao().deleteCompletePhoto(mCompletePhoto.autoId);
                        new File(mCompletePhoto.filePath).delete();
                        // refresh reloads, clamps the index and closes the screen if no photos
                        // remain.
                        refresh();
                    }
                }, null).show();
                break;
            default:break;
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode){
            case REQUEST_CODE_SHARE:
                // Runs for any result code from the share screen, so the bars return whether or
                // not something was shared.
                if(SCROLL_STATE_NORMAL == mState){
                    changeState();
                }
                break;
        }
    }
}
