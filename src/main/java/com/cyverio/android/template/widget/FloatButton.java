/*
 * A button the user can drag within a FrameLayout by changing its left and bottom margins; on
 * release it snaps to the nearest parent edge with an overshoot animation. Small finger movement
 * still counts as a press and goes to the normal Button handling, so clicks keep working.
 */
package com.cyverio.android.template.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;

import com.cyverio.android.library.utils.DisplayUtil;

public class FloatButton extends Button {

	private float mStartX;
	private float mStartY;
	private float mTouchX;
	private float mTouchY;
	private int mMargin;
	private boolean mIsMoved;

	public FloatButton(Context context) {
		this(context, null);
	}

	public FloatButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mIsMoved = false;
		mMargin = DisplayUtil.dip2px(getContext(), 10);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		boolean consumeEvent = true;
		final float touchX = event.getRawX();
		final float touchY = event.getRawY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			mIsMoved = false;
			mStartX = touchX;
			mStartY = touchY;
			break;
		}

		case MotionEvent.ACTION_MOVE: {

			// Movement of more than 4 pixels in raw screen coordinates from the down point turns
			// the gesture into a drag for the rest of it.
			if (!mIsMoved && (Math.abs(touchX - mStartX) > 4 || Math.abs(touchY - mStartY) > 4)) {
				mIsMoved = true;
			}

			if (mIsMoved) {
				// Deltas are taken against the previous event's position, stored below; the bottom
				// margin shrinks when the finger moves down because y grows downward.
				float deltaX = touchX - mTouchX;
				float deltaY = touchY - mTouchY;
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
				params.leftMargin += Math.round(deltaX);
				params.bottomMargin -= Math.round(deltaY);
				requestLayout();
			}

			break;
		}
		case MotionEvent.ACTION_UP: {
			// A finished drag skips the Button handling, so releasing after a drag does not count
			// as a click; an unmoved release falls through to it.
			if (mIsMoved) {
				setPressed(false);
				floatToBorder();
				return consumeEvent;
			}
		}
		}
		
		mTouchX = touchX;
		mTouchY = touchY;

		consumeEvent = super.onTouchEvent(event);

		return consumeEvent;
	}

	private void floatToBorder() {
		final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
		ViewGroup parentView = (ViewGroup) getParent();
		// The left distance treats a zero leftMargin as horizontally centered in the parent: a
		// parent 1000 wide, a button 100 wide and a leftMargin of -400 give left 50 and right 850.
		int left = params.leftMargin + (parentView.getWidth() - getWidth()) / 2;
		int right = parentView.getWidth() - left - getWidth();
		int bottom = params.bottomMargin;
		int top = parentView.getHeight() - bottom - getHeight();

		int minMargin = min(left, right, bottom, top);

		int fromX = 0;
		int fromY = 0;

		// Each side that is closest, or already nearer than mMargin, is pulled to mMargin; right
		// overrides left and top overrides bottom when both match.
		if (minMargin == left || mMargin > left) {
			fromX = mMargin - left;
		}

		if (minMargin == right || mMargin > right) {
			fromX = right - mMargin;
		}

		if (minMargin == bottom || mMargin > bottom) {
			fromY = bottom - mMargin;
		}

		if (minMargin == top || mMargin > top) {
			fromY = mMargin - top;
		}

		// The margins jump to the final spot, and the animation starts at the old offset and
		// slides to zero; with mMargin 30 and left 50 the button moves 20 pixels left.
		params.leftMargin += fromX;
		params.bottomMargin -= fromY;
		requestLayout();
		TranslateAnimation animation = new TranslateAnimation(-fromX, 0, -fromY, 0);
		animation.setDuration(250);
		animation.setFillEnabled(true);
		animation.setFillBefore(true);
		animation.setInterpolator(new OvershootInterpolator());
		startAnimation(animation);
	}

	/**
	 * Returns the smallest argument and needs at least one.
	 */
	private int min(int... margins) {
		int min = margins[0];
		for (int i = 0; i < margins.length; i++) {
			if (min > margins[i]) {
				min = margins[i];
			}
		}

		return min;
	}
}
