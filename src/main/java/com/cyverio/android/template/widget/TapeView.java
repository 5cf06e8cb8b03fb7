/*
 * Sticker view whose tiled image can be stretched sideways by a long press and drag, keeping its
 * height and center fixed. A press on the content area outside the control and delete areas arms a
 * long press. A move event arriving 500 ms or more after the press switches the view into tape
 * status, unless the finger had already moved past MIN_SCAN_MOVE_PX. In tape status,
 * dispatchTouchEvent sends every event straight to onTouchEvent, and each event recomputes the
 * width from how far the finger has moved from the center. The new size goes through
 * setOriginLayoutParams, which also records the size used to lay out the image.
 */
package com.cyverio.android.template.widget;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyverio.android.library.utils.DisplayUtil;
import com.cyverio.android.template.entity.TemplateElement;
import com.cyverio.android.util.GeometryUtil;

public class TapeView extends StickerView {
	@SuppressWarnings("unused")
	private static final String TAG = TapeView.class.getSimpleName();
	/**
	 * Lower bound for the stretched width, converted to px as mMinWidth in init.
	 */
	private static final int MIN_WIDTH_DIP = 30;
	/**
	 * Minimum press duration in ms before a move event switches into tape status.
	 */
	private static final int LONG_PRESS_TIME = 500;
	
	private ImageView mImageView;
	private int mMinWidth;
	private int mTapeWidth;
	private int mTapeHeight;
	private long mTimeTouchDown;
	private boolean mIsLongPressing;
	private float mStartDistance;
	private int mStartWidth;
	/**
	 * True while a stretch is active; ACTION_UP or ACTION_CANCEL clears it.
	 */
	private boolean mIsInTapeStatus;
	
	public TapeView(TemplateElement element) {
		super(element);
		init();
	}

	private void init() {
		mImageView = new ImageView(mElement.getContext().getContext());
		mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		setContentView(mImageView);
		mMinWidth = DisplayUtil.dip2px(getContext(), MIN_WIDTH_DIP);
	}
	
	public void setImage(Bitmap bitmap) {
		BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
		// Tiles the bitmap along x, so a wider tape repeats the image across its length.
		drawable.setTileModeX(Shader.TileMode.REPEAT);
		mImageView.setImageDrawable(drawable);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// During a stretch, children are skipped and the event goes straight to onTouchEvent.
		if (mIsInTapeStatus) {
			return onTouchEvent(event);
		} else {
			return super.dispatchTouchEvent(event);
		}
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isSelected()) {
			float x = event.getX();
			float y = event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mIsInTapeStatus) {
					mIsInTapeStatus = false;
					return true;
				} else {
					mIsInTapeStatus = false;
				}
				break;
			case MotionEvent.ACTION_DOWN:
				// Arms a long press and records the start time, projected distance and content
				// width that the stretch is measured against.
				if (isInRect(mRctTouch, x, y)
						&& !isInRect(mRctControl, x, y) 
						&& !isInRect(mRctDelete, x, y)) {
					mIsLongPressing = true;
					mTimeTouchDown = System.currentTimeMillis();
					mStartDistance = computeDistance(x, y);
					mStartWidth = mRctContent.width();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// the touch started on the content area
				if (mIsLongPressing && mTouchStatus == TOUCH_STATUS_CLICK) {
					// The long press is only decided here on a move event, so a press released
					// with no move never enters tape status.
					int spend = (int) (System.currentTimeMillis() - mTimeTouchDown);
					float offset = GeometryUtil.pointDistance(x, y, mTouchStartX, mTouchStartY);
					if (offset > MIN_SCAN_MOVE_PX && spend < LONG_PRESS_TIME) {
						mIsLongPressing = false;
					} else if (spend >= LONG_PRESS_TIME) {
						mIsLongPressing = false;
						mIsInTapeStatus = true;
					}
				}
				break;
			}
			if (mIsInTapeStatus) {
				float distance = computeDistance(x, y);
				// offset is positive when the finger moves farther out on the side it started
				// from: start 40 and now 60 gives 20, and start -40 and now -60 also gives 20.
				float offset = mStartDistance > 0 ? distance - mStartDistance : mStartDistance - distance;
				if (mStartDistance != 0) {
					// Doubled because the width grows on both sides of the fixed center, then
					// divided by mScale and rounded: startWidth 200, offset 20 and mScale 1 give
					// 240. A zero start distance leaves the size unchanged, but the event is still
					// consumed.
					int width = (int) ((2 * offset + mStartWidth) / mScale + 0.5f);
					if (width < mMinWidth) {
						width = mMinWidth;
					}
					ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
					int centerX = lp.leftMargin + lp.width / 2;
					int centerY = lp.topMargin + lp.height / 2;
					lp.leftMargin = centerX - width / 2;
					lp.topMargin = centerY - mOriginHeight / 2;
					lp.width = width;
					lp.height = mOriginHeight;
					setOriginLayoutParams(lp);
					mElement.setWidth(mOriginWidth);
					mElement.setHeight(mOriginHeight);
				}
				return true;
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Returns the touch point's distance from the view center times the sine of its vector angle
	 * plus the view's rotation, a signed value whose sign shows which side of the center the touch
	 * is on.
	 */
	private float computeDistance(float x, float y) {
		int center_x = getWidth() / 2;
		int center_y = getHeight() / 2;
		float distance = GeometryUtil.pointDistance(x, y, center_x, center_y);
		double degree = GeometryUtil.vectorDegree(x - center_x, y - center_y);
		degree += Math.toRadians(mRotationDegree);
		return (float) (distance * Math.sin(degree));
	}
	
	@Override
	public void setOriginLayoutParams(ViewGroup.LayoutParams originLayoutParams) {
		// Stored before calling super so onLayoutContentView lays the image out at the new size.
		mTapeWidth = originLayoutParams.width;
		mTapeHeight = originLayoutParams.height;
		super.setOriginLayoutParams(originLayoutParams);
		contentViewInvalidate();
	}
	
	@Override
	protected void onLayoutContentView(View contentView) {
		contentView.layout(0, 0, mTapeWidth, mTapeHeight);
	}

}
