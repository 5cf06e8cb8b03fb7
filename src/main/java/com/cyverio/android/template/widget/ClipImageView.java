/*
 * Shows an image on which the user traces a dashed white outline by touch, collected into a
 * SerializablePath that callers can read back, replace or clear. Each touch event extends the path
 * by a straight segment, and resetPathWhenTouch makes the next touch start a fresh path.
 */
package com.cyverio.android.template.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.cyverio.android.library.utils.DisplayUtil;

public class ClipImageView extends ImageView {
	
	private final static String TAG = ClipImageView.class.getSimpleName();
	
	private Paint mPaint;
	private SerializablePath mPath;
	
	private boolean mResetPathWhenTouch;

	public ClipImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ClipImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ClipImageView(Context context) {
		super(context);
		init();
	}

	private void init() {
		
		mResetPathWhenTouch = false;

		// Uses a white 4 dp stroke, dashed 10 dp on and 10 dp off, converted to pixels for the
		// screen density.
		mPaint = new Paint();
		mPaint.setColor(Color.WHITE);
		mPaint.setStrokeWidth(DisplayUtil.dip2px(getContext(), 4));
		mPaint.setStyle(Paint.Style.STROKE);
		
		PathEffect effect = new DashPathEffect(new float[] { DisplayUtil.dip2px(getContext(), 10), DisplayUtil.dip2px(getContext(), 10) }, 0);
		mPaint.setPathEffect(effect);
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.ImageView#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawPath(mPath, mPaint);
		invalidate();
	}

	/**
	 * @return the mPath
	 */
	public SerializablePath getPath() {
		return mPath;
	}

	/**
	 * @param path the path to set
	 */
	public void setPath(Path path) {
		// The given path is copied into a fresh SerializablePath; null yields an empty path.
		mPath = new SerializablePath();
		if (path != null) {
			mPath.set(path);
		}
		invalidate();
	}
	
	/**
	 * Arms a one-shot reset: the next touch clears the path before adding its point.
	 */
	public void resetPathWhenTouch() {
		mResetPathWhenTouch = true;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		if (mResetPathWhenTouch) {
			mResetPathWhenTouch = false;
			mPath.reset();
		} 
		
		float x = event.getX();
		float y = event.getY();

		// Every event action adds a point, whether down, move or up; the first point of an empty
		// path starts it and later points draw lines to it.
		if (mPath.isEmpty()) {
			mPath.moveTo(x, y);
		} else {
			mPath.lineTo(x, y);
		}

		invalidate();
		return true;
	}
	
	public void clearPath() {
		mPath.reset();
		invalidate();
	}
}
