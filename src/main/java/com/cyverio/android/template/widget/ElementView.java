/*
 * Draws one template element's bitmap with a scale and a rotation, and writes both back to the
 * element through save. The view's layout params become a square whose side is the original size's
 * diagonal times the scale, centered where the view was, so the rotated content keeps room.
 * onLayout then centers the scaled content rect inside that square, and onDraw rotates the canvas
 * about the view center before drawing into it. setOriginLayoutParams must be called first,
 * because it records the unscaled size the other steps use.
 */
package com.cyverio.android.template.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.cyverio.android.template.entity.TemplateElement;

public class ElementView extends View {

	protected TemplateElement mElement;
	protected float mRotationDegree;
	protected float mScale = 1.0f;
	protected int mOriginWidth;
	protected int mOriginHeight;
	protected Rect mRctContent;

	protected Bitmap mBitmap;

	private final static String TAG = ElementView.class.getSimpleName();

	public ElementView(TemplateElement element) {
		super(element.getContext().getContext());
		mElement = element;
		init();
	}

	private void init() {
		mRctContent = new Rect();
	}

	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		final int layoutWidth = getWidth();
		final int layoutHeight = getHeight();
		
		// With a 100 by 100 layout and scaled content of 60 by 80, the rect spans 20 to 80 across
		// and 10 to 90 down.
		int realWidth = (int)(mOriginWidth * mScale + 0.5f);
		int realHeight = (int)(mOriginHeight * mScale + 0.5f);

		mRctContent.left = (layoutWidth - realWidth) / 2;
		mRctContent.top = (layoutHeight - realHeight) / 2;
		mRctContent.right = mRctContent.left + realWidth;
		mRctContent.bottom = mRctContent.top + realHeight;
	}

	public void setScale(float scale) {
		
		mScale = scale;
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)getLayoutParams();
		scaleLayoutParams(params);
		
		requestLayout();
	}

	public void setRotationDegree(float rotationDegree) {
		mRotationDegree = rotationDegree;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		// Rotating before the bitmap is drawn turns the content rect about the view center, which
		// the square size leaves room for.
		canvas.rotate(mRotationDegree, getWidth() / 2, getHeight() / 2);
		super.onDraw(canvas);

		if (mBitmap != null) {
			canvas.drawBitmap(mBitmap, null, mRctContent, null);
		}
	}
	
	public void setOriginLayoutParams(ViewGroup.LayoutParams params) {
		mOriginWidth = params.width;
		mOriginHeight = params.height;
		scaleLayoutParams((ViewGroup.MarginLayoutParams)params);
		setLayoutParams(params);
	}

	protected void scaleLayoutParams(ViewGroup.MarginLayoutParams marginParams) {
		// For a 30 by 40 original at scale 2 the diagonal is 50, so the side becomes 100, and the
		// margins shift by half the size change so the center stays put.
		final float diagonalLength = (float)Math.sqrt(mOriginWidth * mOriginWidth + mOriginHeight * mOriginHeight);
		final int centerX = marginParams.leftMargin + marginParams.width / 2;
		final int centerY = marginParams.topMargin + marginParams.height / 2;
		final float edgeLength = diagonalLength * mScale;
		marginParams.width = (int)(edgeLength + 0.5f);
		marginParams.height = (int)(edgeLength + 0.5f);
		marginParams.leftMargin = centerX - marginParams.width / 2;
		marginParams.topMargin = centerY - marginParams.height / 2;
	}

	/**
	 * @return the mElement
	 */
	public TemplateElement getElement() {
		return mElement;
	}

	/**
	 * Stores the current rotation and scale on the element so they outlive this view.
	 */
	public void save() {
		mElement.setRotation(mRotationDegree);
		mElement.setScale(mScale);

	}
}
