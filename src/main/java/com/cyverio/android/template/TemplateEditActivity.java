/*
 * Runs a photo template editor: it loads a template and the caller's photos on a worker thread,
 * then builds layered views for the background, front backgrounds, photo slots and stickers. The
 * user selects and edits stickers, drags photos between slots, and works in one editing fragment
 * at a time, shown in a frame laid over the template. Worker threads report back through a Handler
 * that holds the activity weakly, and that Handler dismisses the shared progress dialog after each
 * message except the save request. A fragment result only records a pending action in mNowAction,
 * which runs once that fragment's hide animation has finished. Saving renders the layout's drawing
 * cache to JPEG files, records the private copy in the database and passes it to the share screen.
 */
package com.cyverio.android.template;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cyverio.android.R;
import com.cyverio.android.activitys.ChoosePhotoActivity;
import com.cyverio.android.activitys.ShareActivity;
import com.cyverio.android.app.App;
import com.cyverio.android.base.BaseAnalyticFragmentActivity;
import com.cyverio.android.library.utils.DisplayUtil;
import com.cyverio.android.library.utils.ImageUtil;
import com.cyverio.android.library.utils.ToastUtil;
import com.cyverio.android.template.dto.TemplatePhotoDto;
import com.cyverio.android.template.entity.Template;
import com.cyverio.android.template.entity.TemplateContext;
import com.cyverio.android.template.entity.TemplateDateElement;
import com.cyverio.android.template.entity.TemplateElement;
import com.cyverio.android.template.entity.TemplateOutlinkElement;
import com.cyverio.android.template.entity.TemplatePhotoElement;
import com.cyverio.android.template.entity.TemplatePriceElement;
import com.cyverio.android.template.entity.TemplateTextElement;
import com.cyverio.android.template.parser.TemplateOperator;
import com.cyverio.android.template.widget.ElementView;
import com.cyverio.android.template.widget.LabelView;
import com.cyverio.android.template.widget.PhotoView;
import com.cyverio.android.template.widget.ResizeFrameLayout;
import com.cyverio.android.template.widget.StickerView;
import com.cyverio.android.template.widget.SuspensionLayout;
import com.cyverio.android.template.widget.StringView;
import com.cyverio.android.template.widget.TemplateLayout;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Implements the sticker, photo, layout, element, fragment and resize callback interfaces, so
 * every editing event lands in this one activity, which owns all editor state.
 */
@SuppressLint("ClickableViewAccessibility")
public class TemplateEditActivity extends BaseAnalyticFragmentActivity
		implements StickerView.StickerViewDelegate, TemplateLayout.OnTouchSpaceListener,
		PhotoView.PhotoViewDelegate, View.OnTouchListener, TemplateElement.TemplateElementDelegate,
		TemplateEditFragment.TemplateEditFragmentDelegate, ResizeFrameLayout.OnResizeListener {
	private static final String TAG = TemplateEditActivity.class
			.getSimpleName();

	/**
	 * Set as the result when the template cannot be loaded, just before the activity finishes.
	 */
	public static final int RESULT_TEMPLATE_ERROR = -100;

	/**
	 * Passed to ChoosePhotoActivity.replacePhoto; onActivityResult matches on it to load the
	 * chosen replacement.
	 */
	private static final int REQUEST_CODE_REPLACE_PHOTO = 1;

	/**
	 * Pending-action values. onTemplateEditFragmentResult sets one, and
	 * onTemplateEditFragmentHideAnimationFinish runs it and then resets it to NOW_ACTION_NONE.
	 */
	private static final int NOW_ACTION_NONE = 0;
	private static final int NOW_ACTION_ADD_TEXT = 1;
	private static final int NOW_ACTION_ADD_STICKER = 2;
	private static final int NOW_ACTION_ADD_DATE = 3;
	private static final int NOW_ACTION_ADD_PRICE = 4;
	private static final int NOW_ACTION_ADD_TAPE = 5;
	private static final int NOW_ACTION_FILTER_PHOTO = 6;
	private static final int NOW_ACTION_CLIP_PHOTO = 7;

	/**
	 * Intent extra keys carry the class name as a prefix, so they cannot clash with extras from
	 * other components.
	 */
	private static final String INTENT_TEMPALTE_NAME = TemplateEditActivity.class
			.getName() + "_TEMPLATE_NAME";

	private static final String INTENT_TEMPALTE_PATH = TemplateEditActivity.class
			.getName() + "_TEMPLATE_PATH";

	private static final String INTENT_PHOTOS = TemplateEditActivity.class
			.getName() + "_PHOTOS";

	private ResizeFrameLayout mContentView;
	private TemplateLayout mTemplateLayout;
	private ImageView mBackgroundView;
	private Button mFloatButton;
	private FrameLayout mPhotoLayout;
	private FrameLayout mStickerLayout;
	private FrameLayout mFragmentLayout;

	/**
	 * Kept in the same order as the sticker layer's children, so it can clear or set the selection
	 * on every sticker.
	 */
	private List<StickerView> mStickerViews;
	/**
	 * Index i pairs with mPhotos[i]; swapping, filtering and replacing all rely on the two staying
	 * aligned.
	 */
	private List<PhotoView> mPhotoViews;
	private ProgressDialog mDialog;
	/**
	 * Bitmap lifted out of mCurrentPhotoView while a drag is in progress. It is put back, or the
	 * slots are swapped, when the finger is released.
	 */
	private Bitmap mDraggingPhoto;
	private ImageView mDraggingPhotoImageView;
	private PhotoView mCurrentPhotoView;
	/**
	 * Index of the one slot that stays editable when a template is restored. setTemplate resets it
	 * to -1 after it is used.
	 */
	private int mRestPhotoIndex = -1;

	/**
	 * Sticker whose editor is open. Text, date and price results are written back to this view.
	 */
	private StickerView mSelectedStickerView;

	/**
	 * Fragment currently in R.id.frameLayout, or null. showFragment and hideFragment keep this to
	 * at most one.
	 */
	private TemplateEditFragment mCurrentFragment;
	private TemplateEditMenuFragment mMenuFragment;
	private TemplateEditTextFragment mTextFragment;
	private TemplateEditPhotoFragment mPhotoFragment;
	private TemplateEditFilterFragment mFilterFragment;
	private TemplateEditDateFragment mDateFragment;
	private TemplateEditClipPhotoFragment mClipPhotoFragment;
	private TemplateEditPriceFragment mPriceFragment;
	private TemplateEditAddStickerFragment mAddStickerFragment;

	private Template mTemplate;
	/**
	 * Guards mTemplateContext and the photo bitmaps between loader threads and setTemplate on the
	 * main thread.
	 */
	private Object mPhotoContextLock = new Object();
	private TemplateContext mTemplateContext;
	private TemplatePhotoDto[] mPhotos;
	/**
	 * Slot index of the most recently clicked photo. It is saved in the instance state and used by
	 * replace and clip.
	 */
	private int mChangingPhotoIndex;
	private boolean mIsRestore;
	private TemplateEditHandler mHandler;

	private int mNowAction;
	private String mTemplateFile;
	private String mTemplateName;

	private boolean mIsDraggingPhoto;

	/**
	 * photosPath must not be null, because onCreate reads its length without a check. Each path
	 * becomes one TemplatePhotoDto.
	 */
	public static void startActivityForResult(Activity activity,
			int requestCode, String templatePath, String templateName,
			String[] photosPath) {
		Intent intent = new Intent(activity, TemplateEditActivity.class);
		intent.putExtra(INTENT_TEMPALTE_NAME, templateName);
		intent.putExtra(INTENT_PHOTOS, photosPath);
		intent.putExtra(INTENT_TEMPALTE_PATH, templatePath);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState, String tag) {
		mRestPhotoIndex = -1;
		setContentView(R.layout.tempalte_edit);

		Intent intent = getIntent();
		mTemplateFile = intent.getStringExtra(INTENT_TEMPALTE_PATH);
		mTemplateName = intent.getStringExtra(INTENT_TEMPALTE_NAME);

		// On restore, the photo DTOs and the slot index come from the bundle instead of the
		// intent. The array is read as Object[] and each element is cast separately, so the cast
		// works whatever the component type of the returned array is.
		mIsRestore = savedInstanceState != null;
		if (mIsRestore) {
			Object[] photos = (Object[]) savedInstanceState
					.getSerializable("photos");
			mPhotos = new TemplatePhotoDto[photos.length];
			for (int i = 0; i < mPhotos.length; i++) {
				mPhotos[i] = ((TemplatePhotoDto) photos[i]);
			}
			mChangingPhotoIndex = savedInstanceState.getInt("photoIndex");
		} else {
			String[] photos = intent.getStringArrayExtra(INTENT_PHOTOS);
			mPhotos = new TemplatePhotoDto[photos.length];
			for (int i = 0; i < mPhotos.length; i++) {
				mPhotos[i] = new TemplatePhotoDto(photos[i]);
			}
		}

		// Not cancelable, so the user cannot touch the editor before the Handler dismisses the
		// dialog after loading.
		mDialog = new ProgressDialog(this);
		mDialog.setMessage(getResources().getString(R.string.loading));
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.show();

		// Template and photos load on a worker thread. Photo loading holds mPhotoContextLock so
		// setTemplate and photo replacement never see a half-loaded photo set. The finally block
		// always posts a result, null on any exception, so mHandler must already be assigned by
		// then: it is created here, before the thread starts.
		mHandler = new TemplateEditHandler(this);
		new Thread() {
			@Override
			public void run() {
				Template template = null;
				try {
					synchronized (mPhotoContextLock) {
						mTemplateContext = TemplateOperator
								.createDefaultTemplateContext(
										TemplateEditActivity.this,
										mTemplateFile, mTemplateName);

						for (int i = 0; i < mPhotos.length; i++) {
							mPhotos[i].loadPhoto(TemplateEditActivity.this,
									mTemplateContext);
						}
					}
					// A restored template is deserialized and attached to the newly built context
					// with setContext. A fresh start asks the context for a template with one slot
					// per supplied photo.
					if (savedInstanceState != null) {
						template = (Template) savedInstanceState
								.getSerializable("template");
						template.setContext(mTemplateContext);
					} else {
						template = mTemplateContext
								.createNewTemplate(mPhotos.length);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Released in both the success and the failure paths, before the result is
					// posted.
					if (mTemplateContext != null) {
						mTemplateContext.release();
					}
					mHandler.setTemplate(template);
				}
			}
		}.start();
	}

	@Override
	protected void findView() {
		mContentView = findViewById(R.id.contentView);
		mContentView.setOnResizeListener(this);
		mTemplateLayout = findViewById(R.id.templateLayout);
		mFloatButton = findViewById(R.id.button_float);
		mFragmentLayout = findViewById(R.id.frameLayout);
	}

	@Override
	protected void initialize() {
		AndroidBug5497Workaround.assistActivity(this);
		mStickerViews = new ArrayList<StickerView>();
		mPhotoViews = new ArrayList<PhotoView>();
		// One ImageView is reused as the drag preview; it is added to the layout when a drag
		// starts and removed when the drag ends.
		mDraggingPhotoImageView = new ImageView(this);
		mTemplateLayout.setOnTouchSpaceListener(this);
		// onTouch receives the layout's touch events, but consumes them only while a photo is
		// being dragged.
		mTemplateLayout.setOnTouchListener(this);

	}

	/**
	 * Runs on the main thread through WHAT_SET_PHOTO once a replacement has loaded. The size check
	 * skips indexes that have no photo view yet.
	 */
	private void setPhoto(int index) {
		if (mPhotoViews.size() > index) {
			photoViewShowsPhoto(index, true);
		}
	}

	/**
	 * Static, and holds the activity only through a WeakReference, so queued messages do not keep
	 * a finished activity alive. Messages are dropped once the activity has been collected.
	 */
	private static class TemplateEditHandler extends Handler {
		public static final int WHAT_SET_TEMPLATE = 0;
		public static final int WHAT_SET_PHOTO = 1;
		public static final int WHAT_SAVE_TEMPLATE = 2;
		public static final int WHAT_SHARE_TEMPLATE = 3;
		public static final int WHAT_OOM = 4;

		private WeakReference<TemplateEditActivity> mWeakActivity;

		public TemplateEditHandler(TemplateEditActivity activity) {
			mWeakActivity = new WeakReference<TemplateEditActivity>(activity);
		}

		public void setTemplate(Template template) {
			obtainMessage(WHAT_SET_TEMPLATE, template).sendToTarget();
		}

		public void saveTemplateBitmap() {
			obtainMessage(WHAT_SAVE_TEMPLATE).sendToTarget();
		}

		public void outOfMemory() {
			obtainMessage(WHAT_OOM).sendToTarget();
		}

		public void shareTemplateBitmap(String path) {
			obtainMessage(WHAT_SHARE_TEMPLATE, path).sendToTarget();
		}

		public void setPhoto(int index) {
			obtainMessage(WHAT_SET_PHOTO, index, 0).sendToTarget();
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			TemplateEditActivity activity = mWeakActivity.get();
			if (activity != null) {
				switch (msg.what) {
				case WHAT_SET_TEMPLATE: {
					activity.setTemplate((Template) msg.obj);
					break;
				}
				case WHAT_SET_PHOTO: {
					activity.setPhoto(msg.arg1);
					break;
				}
				case WHAT_SAVE_TEMPLATE: {
					// the dialog stays visible while the bitmap is being saved
					activity.saveTemplateBitmap();
					return;
				}
				case WHAT_SHARE_TEMPLATE: {
					activity.shareTemplateBitmap((String) msg.obj);
					break;
				}
				case WHAT_OOM: {
					ToastUtil.show(activity, R.string.oom);
					break;
				}
				}
				// Every message except the save request dismisses the progress dialog. For a save,
				// the later share or out-of-memory message dismisses it.
				activity.dismissDialog();
			}
		}
	}

	private void dismissDialog() {
		mDialog.dismiss();
	}

	/**
	 * Builds the layers in drawing order: background, front backgrounds, photo layer, then sticker
	 * layer, so later layers draw on top. The template layout and the fragment frame both get the
	 * template's size and are centred vertically. For example, a display height of 1920 and a
	 * template height of 1200 give topMargin (1920 - 1200) / 2 = 360.
	 */
	private void setTemplate(Template template) {
		if (template != null) {
			mTemplate = template;

			mTemplateLayout.removeAllViews();
			mStickerViews.clear();

			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mTemplateLayout
					.getLayoutParams();
			params.width = template.getWidth();
			params.height = template.getHeight();
			params.topMargin = (DisplayUtil.getDisplayHeightPixels(this) - params.height) / 2;
			mTemplateLayout.requestLayout();

			params = (ViewGroup.MarginLayoutParams) mFragmentLayout
					.getLayoutParams();
			params.width = template.getWidth();
			params.height = template.getHeight();
			params.topMargin = (DisplayUtil.getDisplayHeightPixels(this) - params.height) / 2;
			mFragmentLayout.requestLayout();

			mBackgroundView = new ImageView(this);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			mBackgroundView.setLayoutParams(layoutParams);
			mBackgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
			mBackgroundView
					.setImageDrawable(template.getBackgroundDrawable());
			mTemplateLayout.addView(mBackgroundView);

			List<TemplateOutlinkElement> frontBgs = template
					.getFrontBackgrounds();
			int i;
			for (i = 0; i < frontBgs.size(); i++) {
				TemplateElement frontBg = frontBgs.get(i);
				mTemplateLayout.addView(frontBg.createView());
			}

			// Holds the lock while photo bitmaps are read into views, so a replacement thread
			// cannot change them halfway through.
			synchronized (mPhotoContextLock) {
				mPhotoLayout = new FrameLayout(this);
				FrameLayout.LayoutParams photoLayoutParams = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				mPhotoLayout.setLayoutParams(photoLayoutParams);
				mTemplateLayout.addView(mPhotoLayout);
				List<TemplatePhotoElement> photos = template.getPhotos();
				for (i = 0; i < photos.size(); i++) {
					TemplatePhotoElement photo = photos.get(i);
					PhotoView photoView = photo.createPhotoView();
					photoView.setDelegate(this);
					mPhotoLayout.addView(photoView);
					mPhotoViews.add(photoView);
					// Only slots that have a supplied photo receive one; any extra template slots
					// stay empty. On a fresh start every photo is editable. On restore, only the
					// slot at mRestPhotoIndex is editable.
					if (i < mPhotos.length) {
						photoViewShowsPhoto(i, !mIsRestore || i == mRestPhotoIndex);
					}
				}
				mRestPhotoIndex = -1;
			}
			mStickerLayout = new FrameLayout(this);
			FrameLayout.LayoutParams stickerLayoutParams = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			mStickerLayout.setLayoutParams(stickerLayoutParams);
			mTemplateLayout.addView(mStickerLayout);
			List<TemplateElement> stickers = template.getStickers();
			for (i = 0; i < stickers.size(); i++) {
				TemplateElement sticker = stickers.get(i);
				sticker.setDelegate(this);
				StickerView stickerView = (StickerView) sticker.createView();
				mStickerLayout.addView(stickerView);
				mStickerViews.add(stickerView);
				stickerView.setDelegate(this);
			}
			// The float button, which opens the menu, appears only once a template has loaded.
			mFloatButton.setVisibility(View.VISIBLE);
		} else {
			// A null template means loading threw an exception. The caller receives
			// RESULT_TEMPLATE_ERROR.
			ToastUtil.show(this, R.string.template_load_error);
			setResult(RESULT_TEMPLATE_ERROR);
			finish();
		}

	}

	@Override
	public void actionFinish(View v) {

	}

	/**
	 * Asks for confirmation first; the sticker is removed only when the positive button is
	 * pressed.
	 */
	@Override
	public void onClickDelete(final StickerView view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("是否删除？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				removeSticker(view);
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	/**
	 * Removes the sticker from the layer, the view list and the template model, then recycles its
	 * element. The element must not be used after this call.
	 */
	private void removeSticker(final StickerView view) {
		mStickerLayout.removeView(view);
		mStickerViews.remove(view);
		mTemplate.getStickers().remove(view.getElement());
		view.getElement().recycle();
	}

	/**
	 * The first tap selects this sticker alone and moves it to the top. The sticker is also moved
	 * to the end of the model's list, so the saved order matches the drawing order. A tap on a
	 * sticker that is already selected starts editing its element, but only when no fragment is
	 * open.
	 */
	@Override
	public void onClickSticker(StickerView view) {
		if (!view.isSelected()) {
			for (StickerView sv : mStickerViews) {
				boolean isSelected = sv == view;
				sv.setSelected(isSelected);
				sv.setEditable(isSelected);
			}
			view.bringToFront();
			mTemplate.getStickers().remove(view.getElement());
			mTemplate.getStickers().add(view.getElement());
			mTemplateLayout.invalidate();
		} else {
			if (mCurrentFragment == null) {
				mSelectedStickerView = view;
				view.getElement().editElement();
			}
		}

	}

	/**
	 * Clears the sticker selection, then shows the menu fragment. The fragment is created on first
	 * use and reused after that.
	 */
	public void onClickFloatButton(View view) {
		clearSelect();
		if (mMenuFragment == null) {
			mMenuFragment = new TemplateEditMenuFragment();
			mMenuFragment.setFragmentDelegate(this);
		}
		showFragment(mMenuFragment);
	}

	/**
	 * Removes any current fragment and adds the new one in a single transaction. The float button
	 * stays hidden while a fragment is shown.
	 */
	private void showFragment(TemplateEditFragment fragment) {
		android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if (mCurrentFragment != null) {
			ft.remove(mCurrentFragment);
		}
		ft.add(R.id.frameLayout, fragment);
		ft.commit();
		mCurrentFragment = fragment;
		mFloatButton.setVisibility(View.GONE);
	}

	private void hideFragment() {
		if (mCurrentFragment != null) {
			android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(mCurrentFragment);
			// onSaveInstanceState calls this after onStop, when a plain commit throws; the removal
			// still runs before the fragments are saved.
			ft.commitAllowingStateLoss();
			mCurrentFragment = null;
			mFloatButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The open fragment handles back first. If it does not consume the press, its hide animation
	 * starts, and onTemplateEditFragmentHideAnimationFinish removes it later.
	 */
	@Override
	public void onBackPressed() {
		if (mCurrentFragment != null) {
			if (!mCurrentFragment.onBackPressed()) {
				mCurrentFragment.performHideAnimation();
			}
		} else {
			finish();
		}
	}

	/**
	 * Recycles the photos and the template immediately, so mTemplate is null from this point on,
	 * and clears the image loader's memory cache.
	 */
	@Override
	public void finish() {
		super.finish();
		recycle();
		ImageLoader.getInstance().clearMemoryCache();
		System.gc();
	}

	@Override
	public void onTouchSpace(TemplateLayout view) {
		clearSelect();
	}

	private void clearSelect() {
		for (StickerView view : mStickerViews) {
			view.setSelected(false);
			view.setEditable(false);
		}
	}

	/**
	 * Tapping a photo clears any sticker selection and calls save on that photo view.
	 */
	@Override
	public void onFocusOnPhoto(PhotoView view) {
		clearSelect();
		view.save();
	}

	/**
	 * Starts a drag when the finger leaves a photo view. The layout then intercepts touches, so
	 * onTouch receives them in layout coordinates.
	 */
	@Override
	public void onTouchMoveOut(PhotoView view, MotionEvent event) {
		mDraggingPhoto = view.getPhoto();
		mCurrentPhotoView = view;
		mTemplateLayout.setInterceptTouchEvent(true);
		initDraggingPhoto(event);
	}

	/**
	 * The event is relative to the photo view, so the view's left and top are added to convert it
	 * to layout coordinates; the + 0.5f rounds. The preview is a 100 dp square centred on the
	 * finger. For example, x 40 in a view whose left is 200 gives 240; with a 300 px preview,
	 * leftMargin is 240 - 150 = 90.
	 */
	private void initDraggingPhoto(MotionEvent event) {
		mIsDraggingPhoto = true;

		// The source slot shows empty and highlighted for the whole drag.
		mCurrentPhotoView.setPhoto(null, false);
		mCurrentPhotoView.setSelected(true);
		final int size = DisplayUtil.dip2px(this, 100);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size,
				size);
		modifyLayoutParams(params,
				(int) (event.getX() + mCurrentPhotoView.getLeft() + 0.5f),
				(int) (event.getY() + mCurrentPhotoView.getTop() + 0.5f));
		mDraggingPhotoImageView.setLayoutParams(params);
		mDraggingPhotoImageView.setImageBitmap(mDraggingPhoto);
		mTemplateLayout.addView(mDraggingPhotoImageView);
	}

	/**
	 * Undoes initDraggingPhoto: stops interception, clears all slot highlights and removes the
	 * preview.
	 */
	private void exitDragginPhoto() {
		mIsDraggingPhoto = false;
		mTemplateLayout.setInterceptTouchEvent(false);
		for (PhotoView photoView : mPhotoViews) {
			photoView.setSelected(false);
		}
		mTemplateLayout.removeView(mDraggingPhotoImageView);
	}

	/**
	 * getTouchedPhotoView never returns null, because it falls back to mCurrentPhotoView.
	 * Releasing over the source slot therefore puts its bitmap back, and releasing over another
	 * slot swaps the two DTOs and redraws both from mPhotos. ACTION_MOVE refreshes the highlight
	 * and moves the preview to follow the finger. ACTION_CANCEL restores the source slot.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (mIsDraggingPhoto) {
			float x = event.getX();
			float y = event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP: {
				PhotoView view = getTouchedPhotoView(x, y);
				if (view == mCurrentPhotoView) {
					mCurrentPhotoView.setPhoto(mDraggingPhoto, false);
				} else {
					int from = mPhotoViews.indexOf(mCurrentPhotoView);
					int to = mPhotoViews.indexOf(view);
					swap(mPhotos, from, to);
					photoViewShowsPhoto(from, true);
					photoViewShowsPhoto(to, true);
				}
				view.setSelected(false);
				exitDragginPhoto();
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				getTouchedPhotoView(x, y);
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mDraggingPhotoImageView
						.getLayoutParams();
				modifyLayoutParams(params, (int) (x + 0.5f), (int) (y + 0.5f));
				mDraggingPhotoImageView.requestLayout();
				break;
			}
			case MotionEvent.ACTION_CANCEL: {
				mCurrentPhotoView.setPhoto(mDraggingPhoto, false);
				exitDragginPhoto();
				break;
			}
			}

			// While dragging, every event is consumed; otherwise the layout handles touches
			// normally.
			return true;
		} else {
			return false;
		}
	}

	private <T> void swap(T[] array, int x, int y) {
		T temp = array[x];
		array[x] = array[y];
		array[y] = temp;
	}

	/**
	 * The first view that contains the point is highlighted and returned. Views before it were
	 * cleared inside the first loop, and the second loop clears the views after it. When no slot
	 * contains the point, the source view is highlighted and returned.
	 */
	private PhotoView getTouchedPhotoView(float x, float y) {
		PhotoView result = null;
		int i;
		for (i = 0; i < mPhotoViews.size(); i++) {
			PhotoView view = mPhotoViews.get(i);
			boolean isInView = view.isInViewOfParent(x, y);
			view.setSelected(isInView);
			if (isInView) {
				result = view;
				break;
			}
		}
		// The i++ skips the view that was hit. When nothing was hit, i already equals the list
		// size and this loop does not run.
		for (i++; i < mPhotoViews.size(); i++) {
			mPhotoViews.get(i).setSelected(false);
		}
		if (result == null) {
			result = mCurrentPhotoView;
			mCurrentPhotoView.setSelected(true);
		}
		return result;
	}

	/**
	 * Sets the margins so the view is centred on (x, y). For example, width 300 and x 240 give
	 * leftMargin 90.
	 */
	private void modifyLayoutParams(FrameLayout.LayoutParams params, int x,
			int y) {
		params.leftMargin = x - params.width / 2;
		params.topMargin = y - params.height / 2;
	}

	/**
	 * Calls save on every sticker and photo view before the template is serialized. The keys
	 * written here are the ones onCreate reads on restore.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (mCurrentFragment != null) {
			hideFragment();
		}
		super.onSaveInstanceState(outState);
		for (StickerView sticker : mStickerViews) {
			sticker.save();
		}
		for (PhotoView photo : mPhotoViews) {
			photo.save();
		}
		outState.putSerializable("template", mTemplate);
		outState.putInt("photoIndex", mChangingPhotoIndex);
		outState.putSerializable("photos", mPhotos);
	}

	/**
	 * The text, price and date editors are each created on first use. The element is handed to the
	 * fragment before the fragment is shown.
	 */
	@Override
	public void editText(TemplateTextElement element) {
		if (mTextFragment == null) {
			mTextFragment = new TemplateEditTextFragment();
			mTextFragment.setFragmentDelegate(this);
		}
		mTextFragment.setElement(element);
		showFragment(mTextFragment);
	}

	@Override
	public void editPrice(TemplatePriceElement element) {
		if (mPriceFragment == null) {
			mPriceFragment = new TemplateEditPriceFragment();
			mPriceFragment.setFragmentDelegate(this);
		}
		mPriceFragment.setElement(element);
		showFragment(mPriceFragment);
	}

	@Override
	public void editDate(TemplateDateElement element) {
		if (mDateFragment == null) {
			mDateFragment = new TemplateEditDateFragment();
			mDateFragment.setFragmentDelegate(this);
		}
		mDateFragment.setElement(element);
		showFragment(mDateFragment);
	}

	/**
	 * Chooses the branch by the identity of the fragment. A text result with empty text deletes
	 * the sticker. Date and price results update the text and leave their fragment open. Photo
	 * actions other than rotation record an action and hide the fragment; rotation adds 15 degrees
	 * and keeps it open. Every menu result hides the menu. For the filter fragment, actionId is
	 * passed straight to setFilterPhoto.
	 */
	@Override
	public void onTemplateEditFragmentResult(TemplateEditFragment fragment,
			int actionId) {
		if (fragment == mTextFragment) {
			TemplateTextElement element = mTextFragment.getElement();
			LabelView labelView = (LabelView) mSelectedStickerView;
			if (TextUtils.isEmpty(element.getText())) {
				removeSticker(labelView);
			} else {
				labelView.setTextColor(element.getTextColor());
				labelView.setFontName(element.getFontName());
				labelView.setText(element.getText());
			}
			fragment.performHideAnimation();
		} else if (fragment == mDateFragment) {
			TemplateDateElement element = mDateFragment.getElement();
			StringView stringView = (StringView) mSelectedStickerView;
			stringView.setText(element.getText());
		} else if (fragment == mPriceFragment) {
			TemplatePriceElement element = mPriceFragment.getElement();
			StringView stringView = (StringView) mSelectedStickerView;
			stringView.setText(element.getText());
		} else if (fragment == mPhotoFragment) {
			switch (actionId) {
			case SuspensionLayout.OnSupensionCallback.HANDLER_CROP: {
				mNowAction = NOW_ACTION_CLIP_PHOTO;
				fragment.performHideAnimation();
				break;
			}
			case SuspensionLayout.OnSupensionCallback.HANDLER_REPLACE: {
				// Opens the photo chooser; onActivityResult handles the path it returns.
				ChoosePhotoActivity.replacePhoto(this, REQUEST_CODE_REPLACE_PHOTO);
				fragment.performHideAnimation();
				break;
			}
			case SuspensionLayout.OnSupensionCallback.HANDLER_FILTER: {
				mNowAction = NOW_ACTION_FILTER_PHOTO;
				fragment.performHideAnimation();
				break;
			}
			case SuspensionLayout.OnSupensionCallback.HANDLER_ROTATION: {
				mCurrentPhotoView.setRotationDegree(mCurrentPhotoView.getRotationDegree() + 15);
				break;
			}
			}

		} else if (fragment == mMenuFragment) {
			switch (actionId) {
			case TemplateEditMenuFragment.RESULT_ADD_TEXT: {
				mNowAction = NOW_ACTION_ADD_TEXT;
				break;
			}
			case TemplateEditMenuFragment.RESULT_ADD_PRICE: {
				mNowAction = NOW_ACTION_ADD_PRICE;
				break;
			}
			case TemplateEditMenuFragment.RESULT_ADD_DATE: {
				mNowAction = NOW_ACTION_ADD_DATE;
				break;
			}
			case TemplateEditMenuFragment.RESULT_ADD_STICKER: {
				mNowAction = NOW_ACTION_ADD_STICKER;
				break;
			}
			case TemplateEditMenuFragment.RESULT_ADD_TAPE: {
				mNowAction = NOW_ACTION_ADD_TAPE;
				break;
			}
			case TemplateEditMenuFragment.RESULT_SAVE: {
				// Clears the sticker selection before the save request is queued.
				clearSelect();
				mHandler.saveTemplateBitmap();
				break;
			}
			}
			fragment.performHideAnimation();
		} else if (fragment == mAddStickerFragment) {
			TemplateOutlinkElement element = mAddStickerFragment.getElement();
			StickerView stickerView = addSticker(element);
			// Selects the new sticker straight away, which also brings it to the front.
			onClickSticker(stickerView);
			fragment.performHideAnimation();
		} else if (fragment == mFilterFragment) {
			int index = mPhotoViews.indexOf(mCurrentPhotoView);
			mPhotos[index].setFilterPhoto(this, mTemplateContext, actionId);
			photoViewShowsPhoto(index, false);
		} else if (fragment == mClipPhotoFragment) {
			mPhotos[mChangingPhotoIndex].setPath(this, mClipPhotoFragment.getPath(), mTemplateContext);
			photoViewShowsPhoto(mChangingPhotoIndex, false);
			fragment.performHideAnimation();
		}
	}

	/**
	 * Drops all fragment references, so later edits create new fragments. The drawing cache is
	 * built here on the main thread, and file writing happens on a worker thread. If the bitmap is
	 * wider than half the context's template width, it is scaled to half width and half height;
	 * for example, 1080x1620 becomes 540x810.
	 */
	private void saveTemplateBitmap() {
		mDialog.show();
		mMenuFragment = null;
		mTextFragment = null;
		mPhotoFragment = null;
		mFilterFragment = null;
		mDateFragment = null;
		mClipPhotoFragment = null;
		mPriceFragment = null;
		mAddStickerFragment = null;
		System.gc();
		mTemplateLayout.setDrawingCacheEnabled(true);
		mTemplateLayout.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		mTemplateLayout.destroyDrawingCache();
		mTemplateLayout.buildDrawingCache();
		final Bitmap drawingCache = mTemplateLayout.getDrawingCache();
		new Thread() {
			@Override
			public void run() {
				Bitmap bitmap = drawingCache;
				if (bitmap == null) {
					// retry once after a pause when the cache could not be built, on the main
					// thread, which the view belongs to
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					FutureTask<Bitmap> retry = new FutureTask<Bitmap>(new Callable<Bitmap>() {
						@Override
						public Bitmap call() {
							mTemplateLayout.destroyDrawingCache();
							mTemplateLayout.buildDrawingCache();
							return mTemplateLayout.getDrawingCache();
						}
					});
					runOnUiThread(retry);
					try {
						bitmap = retry.get();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if(bitmap != null){
					if (bitmap.getWidth() > mTemplateContext.getTemplateWidth() / 2) {
						try{
							Bitmap temp = Bitmap.createScaledBitmap(bitmap,
									mTemplateContext.getTemplateWidth() / 2,
									mTemplateContext.getTemplateHeight() / 2, true);
							// createScaledBitmap can return its input unchanged, so the source is
							// recycled only when a new bitmap was created. If scaling runs out of
							// memory, the full-size bitmap is kept.
							if(temp != bitmap){
								bitmap.recycle();
								bitmap = temp;
							}
						}catch(OutOfMemoryError e){
							e.printStackTrace();
						}
					}
				}

				// A null bitmap after the retry goes to outOfMemory, which shows a toast and
				// dismisses the dialog.
				if (bitmap == null) {
					mHandler.outOfMemory();
				} else {
					// The same file name is used for both copies: one saved to the app gallery
					// directory, and one written at quality 100 to the private "Gallery"
					// directory. Only the private copy is recorded in the database and shared.
					String fileName = "cyverio"
							+ System.currentTimeMillis() + ".jpg";
					String galleryFilePath = App.getGalleryDir() + "/" + fileName;
					ImageUtil.saveBitmap(galleryFilePath, bitmap,
							Bitmap.CompressFormat.JPEG);
					String path = getDir("Gallery", MODE_PRIVATE)
							.getAbsolutePath() + "/" + fileName;
					OutputStream out = null;
					try {
						out = new FileOutputStream(path);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
						App.getDBDao().addCompletePhoto(path);
						mHandler.shareTemplateBitmap(path);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} finally {
						if (out != null) {
							try {
								out.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						// Runs on the main thread, which owns the view, once writing has finished.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mTemplateLayout.destroyDrawingCache();
							}
						});
					}
				}
			}
		}.start();

	}

	/**
	 * Hands the saved file to the share screen and finishes, which recycles the editor's bitmaps.
	 */
	private void shareTemplateBitmap(String path) {
		ShareActivity.startShareAct(this, path);
		finish();
	}

	/**
	 * Shows the DTO's current bitmap in the view with the same index. index must be valid in both
	 * mPhotos and mPhotoViews.
	 */
	private void photoViewShowsPhoto(int index, boolean isEditable) {
		mPhotoViews.get(index).setPhoto(mPhotos[index].getShownBitmap(),
				isEditable);
	}

	/**
	 * The replacement loads on a worker thread under the photo lock. The WHAT_SET_PHOTO message
	 * then displays it on the main thread and dismisses the dialog. The slot comes from
	 * mChangingPhotoIndex, which onClickPhoto sets and the saved state keeps.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_REPLACE_PHOTO: {
				final String photoPath = data
						.getStringExtra("extra:replace_photo_path");
				if (photoPath != null) {
					mDialog.show();
					new Thread() {
						@Override
						public void run() {
							synchronized (mPhotoContextLock) {
								mPhotos[mChangingPhotoIndex].setPhotoPath(photoPath,
										mTemplateContext, TemplateEditActivity.this);
							}
							mHandler.setPhoto(mChangingPhotoIndex);
						}
					}.start();
				}
				break;
			}
			}
		}
	}

	/**
	 * Removes the fragment that just hid, then runs the pending action. mNowAction is reset at the
	 * end, so a later hide, for example after back, does nothing extra.
	 */
	@Override
	public void onTemplateEditFragmentHideAnimationFinish(
			TemplateEditFragment fragment) {
		hideFragment();
		switch (mNowAction) {
		case NOW_ACTION_ADD_TEXT: {
			TemplateTextElement element = new TemplateTextElement(
					mTemplateContext);
			// The first onClickSticker selects the new label. The second finds it selected, and
			// hideFragment has just cleared mCurrentFragment, so it opens the text editor.
			LabelView label = (LabelView) addSticker(element);
			onClickSticker(label);
			onClickSticker(label);
			break;
		}
		case NOW_ACTION_ADD_STICKER: {
			// Called only for its lazy creation; the field is used directly after this.
			getAddStickerFragment();
			mAddStickerFragment
					.setStickerType(TemplateOutlinkElement.TYPE_STICKER);
			showFragment(mAddStickerFragment);
			break;
		}
		case NOW_ACTION_ADD_PRICE: {
			getAddStickerFragment();
			mAddStickerFragment
					.setStickerType(TemplateOutlinkElement.TYPE_PRICE);
			showFragment(mAddStickerFragment);
			break;
		}
		case NOW_ACTION_ADD_DATE: {
			getAddStickerFragment();
			mAddStickerFragment
					.setStickerType(TemplateOutlinkElement.TYPE_DATE);
			showFragment(mAddStickerFragment);
			break;
		}
		case NOW_ACTION_ADD_TAPE: {
			getAddStickerFragment();
			mAddStickerFragment
					.setStickerType(TemplateOutlinkElement.TYPE_TAPE);
			showFragment(mAddStickerFragment);
			break;
		}
		case NOW_ACTION_FILTER_PHOTO: {
			if (mFilterFragment == null) {
				mFilterFragment = new TemplateEditFilterFragment();
				mFilterFragment.setFragmentDelegate(this);
			}
			// The slot comes from mCurrentPhotoView, which onClickPhoto set. The filter fragment
			// receives that slot's source bitmap.
			int index = mPhotoViews.indexOf(mCurrentPhotoView);
			mFilterFragment.setBitmap(mPhotos[index].getSourcePhoto());
			showFragment(mFilterFragment);
			break;
		}
		case NOW_ACTION_CLIP_PHOTO: {
			if(mClipPhotoFragment == null){
				mClipPhotoFragment = new TemplateEditClipPhotoFragment();
				mClipPhotoFragment.setFragmentDelegate(this);
			}
			// The clip fragment receives the whole DTO of the clicked slot; its result comes back
			// as a path in onTemplateEditFragmentResult.
			mClipPhotoFragment.setPhoto(mPhotos[mChangingPhotoIndex]);
			showFragment(mClipPhotoFragment);
			break;
		}
		}
		mNowAction = NOW_ACTION_NONE;
	}

	/**
	 * The fragment is created once, with the template context, and reused for every sticker type;
	 * setStickerType chooses what it offers.
	 */
	private TemplateEditAddStickerFragment getAddStickerFragment() {
		if (mAddStickerFragment == null) {
			mAddStickerFragment = new TemplateEditAddStickerFragment(
					mTemplateContext);
			mAddStickerFragment.setFragmentDelegate(this);
		}
		return mAddStickerFragment;
	}

	/**
	 * Centres the new view, adds it to the view list and the model, sets both delegates, then adds
	 * it last to the sticker layer so it draws on top.
	 */
	private StickerView addSticker(TemplateElement element) {
		StickerView view = (StickerView) element.createView();
		makeElementViewInCenter(view);
		mStickerViews.add(view);
		mTemplate.getStickers().add(element);
		element.setDelegate(this);
		view.setDelegate(this);
		mStickerLayout.addView(view);
		return view;
	}

	/**
	 * Centres the view in template coordinates and expects FrameLayout params with a fixed size.
	 * For example, template width 1080 and view width 400 give leftMargin 340.
	 */
	private void makeElementViewInCenter(ElementView view) {
		FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) view
				.getLayoutParams();
		params.leftMargin = (mTemplateContext.getTemplateWidth() - params.width) / 2;
		params.topMargin = (mTemplateContext.getTemplateHeight() - params.height) / 2;
	}

	/**
	 * Works out how far the shrunken content area, for example when the keyboard is up, cuts into
	 * the template frame. For example, display 1920 and h 1100 give 820; the template's top margin
	 * of 360 leaves 460. The value is clamped to 0 when the frame is not reached. Only the text
	 * and price fragments use it.
	 */
	@Override
	public void onResize(int w, int h, int oldw, int oldh) {
		if (mCurrentFragment != null) {
			int displayHeight = DisplayUtil
					.getDisplayHeightPixels(TemplateEditActivity.this);
			int bottomHeight = displayHeight - h;
			int marginTop = (displayHeight - mTemplate.getHeight()) / 2;
			bottomHeight = bottomHeight - marginTop;
			if (bottomHeight < 0) {
				bottomHeight = 0;
			}
			if (mCurrentFragment == mTextFragment) {
				mTextFragment.setMarginBottomOfButtons(bottomHeight);
			} else if (mCurrentFragment == mPriceFragment) {
				mPriceFragment.setMarginBottomOfButtons(bottomHeight);
			}
		}
	}

	/**
	 * Passes the centre of the photo view, in template coordinates, to the photo fragment. For
	 * example, leftMargin 100 and width 400 give x 300.
	 */
	@Override
	public void onClickPhoto(PhotoView view) {
		mCurrentPhotoView = view;
		mChangingPhotoIndex = mPhotoViews.indexOf(view);
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		int x = params.leftMargin + params.width / 2;
		int y = params.topMargin + params.height / 2;
		if (mPhotoFragment == null) {
			mPhotoFragment = new TemplateEditPhotoFragment();
			mPhotoFragment.setFragmentDelegate(this);
		}
		mPhotoFragment.setCenter(x, y, mTemplateContext);
		showFragment(mPhotoFragment);
	}

	@Override
	protected void onDestroy() {
		// On a configuration change the saved state reaches the new editor unparcelled, holding
		// this editor's template and photos, so they are left to it.
		if (!isChangingConfigurations()) {
			recycle();
		}
		super.onDestroy();
		System.gc();
	}

	/**
	 * Entries are set to null, and mTemplate too, so a second call after finish skips what was
	 * already recycled.
	 */
	private void recycle() {
		if (mPhotos != null) {
			for (int i = 0; i < mPhotos.length; i++) {
				if (mPhotos[i] != null) {
					mPhotos[i].recycle();
					mPhotos[i] = null;
				}
			}
		}
		if (mTemplate != null) {
			mTemplate.recycle();
			mTemplate = null;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// swallow touches while a fragment is added but its view is not created yet
		if(mCurrentFragment != null && mCurrentFragment.getView() == null){
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}
}
