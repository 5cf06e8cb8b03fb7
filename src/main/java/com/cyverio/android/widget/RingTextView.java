/*
 * Draws a circle as wide as the view, filled or outlined, with short text roughly centered on it.
 * XML attributes set the color, outline mode and text size, and the setters change them later.
 */
package com.cyverio.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.cyverio.android.R;

/**
 * 一个带有颜色的环形数字View
 * 
 */
public class RingTextView extends View {
	private static final String DEFAULT_COLOR = "#fa4f31";
	/**
	 * One paint is used for both the circle and the text; onDraw sets its color and style on every
	 * draw.
	 */
	private final Paint paint;
	private boolean isStroke = false;
	private String mText = "0";
	private int mColor = Color.parseColor(DEFAULT_COLOR);
	private float mTextSize = 15;

	public RingTextView(Context context) {
		this(context, null);
	}

	public RingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.RingTextView);
		mColor = a.getColor(R.styleable.RingTextView_ringColor, Color.parseColor(DEFAULT_COLOR));
		isStroke = a.getBoolean(R.styleable.RingTextView_ringStroke, false);
		// getDimension returns pixels; the fallback of 15 is used as raw pixels.
		mTextSize = a.getDimension(R.styleable.RingTextView_ringTextSize,15);
		a.recycle();
		paint = new Paint();
		paint.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		// The center and radius both come from the width, and the height is never read.
		int center = width / 2;
		paint.setColor(mColor);
		if (!isStroke) {
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(center, center, center, paint);
			// Text is white on a filled circle; in outline mode it keeps the ring color.
			paint.setColor(Color.parseColor("#FFFFFF"));
		}else{
			paint.setStyle(Paint.Style.STROKE);
			int strokeWidth = dip2px(getContext(), 1);
			paint.setStrokeWidth(strokeWidth);
			// Pulling the radius in by the stroke width keeps the centered stroke inside the view
			// edge.
			canvas.drawCircle(center, center, center - strokeWidth, paint);
		}
		paint.setTextSize(mTextSize);
		// Rough centering: shifts left by size/3.5 per character, so size 35 with "12" starts 20
		// pixels left of center. The baseline sits size/3 below center.
		float txtStart = (float) (center - mTextSize / 3.5 * mText.length());
		canvas.drawText(mText,txtStart,
				(center + mTextSize / 3), paint);
		super.onDraw(canvas);
	}

	public void setStroke(boolean isStroke) {
		this.isStroke = isStroke;
	}
	
	public void setCircleColor(int colorId){
		// Takes a color resource id and looks up its value.
		mColor = getContext().getResources().getColor(colorId);
		invalidate();
	}
	
	public void setCircleColor(String color){
		// Null or empty input falls back to the default color; parseColor throws on a malformed
		// string.
		mColor = Color.parseColor(TextUtils.isEmpty(color) ? DEFAULT_COLOR : color);
		invalidate();
	}
	
	/**
	 * 设置显示文字
	 * @param str
	 */
	public void setText(String str){
		mText = str;
		// Uses postInvalidate, which also works when called from a thread other than the UI
		// thread.
		postInvalidate();
	}
	
	/**
	 * 设置文字大小
	 * @param size
	 */
	public void setTextSize(float size){
		mTextSize = size;
	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 1 dp at density 2.75 gives 3.
		return (int) (dpValue * scale + 0.5f);
	}

}
