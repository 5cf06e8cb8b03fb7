/*
 * Shows the saved completed photos in a grid with two modes. A tap opens the gallery, while a long
 * press or the choose button enters a selection mode in which taps toggle each photo's isSelected
 * flag. The adapter's delete state is the switch read by changeHeaderState, by the animator
 * listener that sets the bottom buttons' visibility, and by the back key. refresh reloads the list
 * from the database. The delete dialog removes each selected row and its file and then refreshes.
 * The delete button starts pushed below its place once its height is known, and it slides in and
 * out with the show and hide animators.
 */
package com.cyverio.android.activitys;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyverio.android.R;
import com.cyverio.android.adapter.MainAdapter;
import com.cyverio.android.app.App;
import com.cyverio.android.base.BaseAnalyticActivity;
import com.cyverio.android.library.utils.AppUtil;
import com.cyverio.android.library.utils.CollectionUtil;
import com.cyverio.android.library.utils.DialogUtil;
import com.cyverio.android.library.utils.ToastUtil;
import com.cyverio.android.model.CompletePhoto;
import com.cyverio.android.util.FontManager;
import com.cyverio.android.widget.slidingmenu.SlidingMenu;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.util.List;

/**
 * 数据为保存的照片，click预览大图模式，长按多选操作模式
 */
@SuppressLint("NewApi")
public class MainActivity extends BaseAnalyticActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    /**
     * Length in milliseconds of each slide of the delete button.
     */
    private static final int DURATION = 150;

    private ImageView mEmtiyImage;
    private GridView mGridView;
    private Button mDeleteBtn;

    private MainAdapter mMainAdapter;
    private TextView mRightHandlerTv, mAboutTv, mTitleTv;

    /**
     * Height of the delete button, measured on the first window focus; it is also the distance the
     * button is pushed down to hide it.
     */
    private int mBottomHeight;
    /**
     * Guards the one-time measurement in onWindowFocusChanged, because focus can change many times
     * during the activity's life.
     */
    private boolean isFrist = true;
    private SlidingMenu menu;

    private TextView mVersionInfoTv;

    /**
     * The list handed to the adapter; selection flags live on its elements, and the delete dialog
     * reads them from here.
     */
    private List<CompletePhoto> mDataSource;
    private ImageButton mAddBtn;

    private ObjectAnimator mBottomHideAnim, mBottomShowAnim; // 底部按钮显示/隐藏动画

    @Override
    protected void onCreate(Bundle savedInstanceState, String tag) {
        setContentView(R.layout.main);

        // Lets the update check run on any network, not only Wi-Fi.
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        UmengUpdateAgent.update(this);
    }

    @Override
    @SuppressLint("NewApi")
    protected void findView() {
        // 空
        mEmtiyImage = findViewById(R.id.emtiy_prompt_image);

        mTitleTv = findViewById(R.id.title_tv);
        // 当前版本
        menu = getMenu();
        // getMenu builds a new menu on each call, so this is the only instance; the version label
        // and feedback entry below are found inside its layout.
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        mVersionInfoTv = menu.findViewById(R.id.version_info_tv);
        mVersionInfoTv.setText(String.format(getString(R.string.version_info), AppUtil.getVersionName(MainActivity.this)));
        // The custom font may not load, in which case null comes back and the menu labels keep
        // their default face.
        Typeface mMenuTypeface = FontManager.getTypeface(this, "HanziPenSC-W3");
        TextView mTocaoTv = menu.findViewById(R.id.tucao_tv);
        mTocaoTv.setOnClickListener(this);
        // 设置
        if (mMenuTypeface != null) {
            mVersionInfoTv.setTypeface(mMenuTypeface);
            mTocaoTv.setTypeface(mMenuTypeface);
        }

        // 删除操作
        mDeleteBtn = findViewById(R.id.delete_btn);
        mDeleteBtn.setOnClickListener(this);

        mGridView = findViewById(R.id.gridview);

        mAddBtn = findViewById(R.id.add_btn);
        mAddBtn.setOnClickListener(this);
        mAboutTv = findViewById(R.id.about_tv);
        mAboutTv.setOnClickListener(this);

        mRightHandlerTv = findViewById(R.id.choose_tv);
        mRightHandlerTv.setOnClickListener(this);

        // The adapter holds the selection-mode flag, and this activity handles both item clicks
        // and long clicks on the grid.
        mMainAdapter = new MainAdapter(this);
        mGridView.setAdapter(mMainAdapter);
        mGridView.setOnItemClickListener(this);
        mGridView.setOnItemLongClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads on every resume so that photos added or deleted on other screens show up here.
        refresh();
    }

    // 数据刷新
    private void refresh() {
        // Replaces mDataSource with a freshly loaded list, so any isSelected flags on the old
        // elements are dropped. The empty prompt is visible only when the new list is empty.
        mDataSource = App.getDBDao().getCompletePhoto();
        mMainAdapter.setDataSource(mDataSource);
        mEmtiyImage.setVisibility(CollectionUtil.isEmpty(mDataSource) ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void initialize() {
        // Sets the header for the starting mode; it uses mMainAdapter and the header views, so
        // findView must already have run.
        refresh();
        changeHeaderState();
    }

    /**
     * Builds a left-side menu with a dp_15 shadow, a dp_100 behind offset, 0.35 fade, and the menu
     * layout as its content.
     */
    public SlidingMenu getMenu() {
        SlidingMenu menu = new SlidingMenu(this);
        menu.setMode(SlidingMenu.LEFT);
        menu.setShadowWidthRes(R.dimen.dp_15);
        menu.setShadowDrawable(R.drawable.shadow);
        menu.setBehindOffsetRes(R.dimen.dp_100);
        menu.setFadeDegree(0.35f);
        menu.setMenu(R.layout.menu);
        return menu;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Views report zero height before layout, so the measurement waits for the first window
        // focus. The first animator, left at its default duration, moves the button down by its
        // own height so that it starts hidden.
        if (isFrist) {
            mBottomHeight = mDeleteBtn.getHeight();
            ObjectAnimator.ofFloat(mDeleteBtn, "translationY", mBottomHeight).start();

            // Both animators drive mDeleteBtn's translationY, one down by mBottomHeight and one
            // back to 0, and both share mAnimatorListener. onClick and onItemLongClick start them,
            // so they rely on this block having run.
            if (mBottomHideAnim == null) {
                mBottomHideAnim = ObjectAnimator.ofFloat(mDeleteBtn, "translationY", mBottomHeight);
                mBottomHideAnim.addListener(mAnimatorListener);
                mBottomHideAnim.setDuration(DURATION);
            }

            if (mBottomShowAnim == null) {
                mBottomShowAnim = ObjectAnimator.ofFloat(mDeleteBtn, "translationY", 0);
                mBottomShowAnim.addListener(mAnimatorListener);
                mBottomShowAnim.setDuration(DURATION);
            }

            isFrist = false;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // In selection mode this button acts as cancel, clearing selections and leaving the
            // mode; otherwise it enters the mode and slides the delete button up.
            case R.id.choose_tv:
                if (mMainAdapter.isDelete()) {
                    resetAdapterDataSource();
                    // 处理RightTv tv
                    changeHeaderState();
                } else {
                    // The mode must flip before changeHeaderState and before the animator starts,
                    // because both read isDelete to choose text and visibility.
                    mMainAdapter.changeDeleteState();
                    // 处理RightTv tv
                    changeHeaderState();
                    mBottomShowAnim.start();
                    mMainAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.about_tv:
                menu.toggle();
                break;
            case R.id.add_btn:
                startIntent(ChoosePhotoActivity.class);
                break;
            case R.id.delete_btn:
                // Confirmation dialog. Its positive action walks the current list, deletes the
                // database row of each selected photo by autoId along with its file, and then
                // reloads. Selection mode stays on afterwards.
                DialogUtil.createDialog(MainActivity.this, R.string.delete_photo_message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for (CompletePhoto photo : mDataSource) {
                            if (photo.isSelected) {
                                App.getDBDao().deleteCompletePhoto(photo.autoId);
                                new File(photo.filePath).delete();
                            }
                        }

                        refresh();
                    }
                }, null).show();
                break;
            case R.id.tucao_tv:
                FeedbackActivity.gotoFeedback(MainActivity.this);
                break;
            default:
                break;
        }
    }

    /** 处理RightTv tv */
    private void changeHeaderState() {
        // In selection mode the right label becomes cancel and the title asks the user to choose.
        // The about entry turns INVISIBLE, so it still keeps its space in the header.
        mRightHandlerTv.setText(mMainAdapter.isDelete() ? R.string.cancel : R.string.choose);
        mAboutTv.setVisibility(mMainAdapter.isDelete() ? View.INVISIBLE : View.VISIBLE);
        mTitleTv.setText(mMainAdapter.isDelete() ? R.string.choose_project : R.string.app_name);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In selection mode a tap flips the photo's flag and pushes the list back to the adapter
        // so the grid redraws; outside that mode it opens the gallery at the tapped position.
        CompletePhoto photo = (CompletePhoto) parent.getItemAtPosition(position);
        if (photo != null) {
            if (mMainAdapter.isDelete()) {
                photo.isSelected = !photo.isSelected;
                mDataSource.set(position, photo);
                mMainAdapter.setDataSource(mDataSource);
                changeHeaderState();
            } else {
                // 跳转大图模式
                GalleryActivity.startGallery(MainActivity.this, position);
            }
        }
    }

    /**
     * Sets the buttons' visibility around each slide. On start in selection mode, the delete
     * button shows and the add button hides. On start outside it, the add button shows. On end
     * outside selection mode, the delete button hides, so it stays visible for the whole slide
     * down.
     */
    Animator.AnimatorListener mAnimatorListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {
            if (mMainAdapter.isDelete()) {
                mDeleteBtn.setVisibility(View.VISIBLE);
                mAddBtn.setVisibility(View.INVISIBLE);
            } else {
                mAddBtn.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (!mMainAdapter.isDelete()) {
                mDeleteBtn.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is handled in order: first leave selection mode through the same path as
                // the cancel button, then close an open menu, and only then require a second press
                // to exit.
                if (mMainAdapter.isDelete()) {
                    mRightHandlerTv.performClick();
                    result = true;
                } else if (menu.isMenuShowing()) {
                    menu.toggle();
                    result = true;
                } else {
                    if (!isExit) {
                        ToastUtil.show(MainActivity.this, R.string.sys_exit);
                        isExit = true;

                        // The timer only clears isExit after 3000 ms, so a second back press must
                        // come within three seconds; its 1000 ms ticks do nothing.
                        new CountDownTimer(3000, 1000) {

                            @Override
                            public void onTick(long millisUntilFinished) {

                            }

                            @Override
                            public void onFinish() {
                                isExit = false;
                            }
                        }.start();
                    } else {
                        requestExit();
                    }
                    result = true;
                }
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    /**
     * True between the first back press and the timer's finish; a back press while it is true
     * calls requestExit.
     */
    private boolean isExit = false;

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Outside selection mode, a long press enters it with the pressed photo already selected
        // and slides the delete button up; inside it, the press cancels selection just as the
        // cancel button does. Returning true consumes the event, so no item click follows.
        CompletePhoto photo = (CompletePhoto) parent.getItemAtPosition(position);
        if (photo != null) {
            if (!mMainAdapter.isDelete()) {
                mMainAdapter.changeDeleteState();
                photo.isSelected = true;
                mDataSource.set(position, photo);
                mMainAdapter.setDataSource(mDataSource);

                mBottomShowAnim.start();
            } else {
                resetAdapterDataSource();
            }
        }

        // Runs even when the item is null, so the header always matches the current mode.
        changeHeaderState();

        return true;
    }

    /**
     * Clears every flag, flips the adapter's mode and slides the delete button down. Callers reach
     * this only in selection mode, so the flip turns the mode off before the animator starts, and
     * the listener then hides the button at the end.
     */
    private void resetAdapterDataSource() {
        // 清除选中状态
        int size = mDataSource.size();
        for (int i = 0; i < size; i++) {
            CompletePhoto model = mDataSource.get(i);
            model.isSelected = false;
            mDataSource.set(i, model);
        }
        mMainAdapter.changeDeleteState();
        mMainAdapter.setDataSource(mDataSource);
        mBottomHideAnim.start();
    }
}
