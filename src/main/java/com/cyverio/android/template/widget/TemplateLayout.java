/*
 * Frame layout that consumes every touch reaching it and notifies an OnTouchSpaceListener on each
 * ACTION_DOWN. setInterceptTouchEvent switches on interception of all events from its children.
 * While that switch is on, an ACTION_UP passing through interception is also handed directly to
 * the OnTouchListener kept by setOnTouchListener.
 */
package com.cyverio.android.template.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class TemplateLayout extends FrameLayout {
	
	@SuppressWarnings("unused")
	private static final String TAG = TemplateLayout.class.getSimpleName();
	
	private OnTouchSpaceListener mListener;
	private View.OnTouchListener mOnTouchListener;
	private boolean mInterceptTouchEvent;
	
	public TemplateLayout(Context context) {
		this(context, null);
	}

	public TemplateLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public TemplateLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		
	}
	
	public void setOnTouchSpaceListener(OnTouchSpaceListener listener) {
		mListener = listener;
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (mListener != null) {
				mListener.onTouchSpace(this);
			}
			// intentional fall-through
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		default:
			break;
		}
		// Always consumed, so the rest of the gesture keeps coming to this view.
		return true;
	}
	
	@Override
	public void setOnTouchListener(View.OnTouchListener l) {
		super.setOnTouchListener(l);
		// Kept so onInterceptTouchEvent can call it; super still registers it for normal dispatch.
		mOnTouchListener = l;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mInterceptTouchEvent && ev.getAction() == MotionEvent.ACTION_UP
				&& mOnTouchListener != null) {
			mOnTouchListener.onTouch(this, ev);
		}
		return mInterceptTouchEvent;
	}

	public void setInterceptTouchEvent(boolean intercept) {
		mInterceptTouchEvent = intercept;
	}
	
	public boolean isInterceptTouchEvent() {
		return mInterceptTouchEvent;
	}

	public interface OnTouchSpaceListener {
		void onTouchSpace(TemplateLayout layout);
	}
}
