/*
 * Image view that can paint a translucent black layer over its image, switched on and off by
 * changeDraw. The layer covers the size the view had at its first layout.
 */
package com.cyverio.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ShadowImage extends ImageView{
	
	private Paint paint;
	/**
	 * Whether the overlay is on; only changeDraw changes it.
	 */
	private boolean isTouch = false;
	private RectF mRectF;

	public ShadowImage(Context context) {
		super(context);
		init();
	}
	
	public ShadowImage(Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}

	public ShadowImage(Context context, AttributeSet attrs, int defStyleAttr){
		super(context, attrs, defStyleAttr);
		init();
	}
	
	private void init(){
		paint = new Paint();
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Built once, so the overlay keeps its first size.
		if (mRectF == null) {
			mRectF = new RectF(0, 0, getWidth(), getHeight());
		}
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.TRANSPARENT);
		paint.setStyle(Paint.Style.FILL);
		// Translucent black covers the image while toggled on. Otherwise
		// nothing visible is drawn.
		if(isTouch){
			paint.setColor(Color.parseColor("#55000000"));
		}else{
			paint.setColor(Color.TRANSPARENT);
		}
		paint.setAntiAlias(true);
		// Drawn after super.onDraw, so the rect sits over the image.
		canvas.drawRect(mRectF, paint);
	}
	
	/**
	 * Flips the state on every call; a second call brings back the plain image.
	 */
	public void changeDraw(){
		isTouch = !isTouch;
		invalidate();
	}
	
}
