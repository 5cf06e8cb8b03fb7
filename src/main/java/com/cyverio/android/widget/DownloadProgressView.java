/*
 * Draws a download indicator by layering, inside an offscreen layer, a mark bitmap revealed from
 * the bottom, a colored fill, a background image and an optional pause icon. setProgress or
 * setCurrentProgress store the fraction and invalidate. onLayout builds the rectangles once from
 * the view and bitmap sizes, and onDraw moves their tops on each frame. The fill paint uses
 * SRC_IN, so its color appears only where the layer already has pixels.
 */
package com.cyverio.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.cyverio.android.R;

@SuppressLint("DrawAllocation")
public class DownloadProgressView extends View{
	
	/**
	 * Divisor for setProgress; the default of 100 turns a progress of 40 into 0.4.
	 */
	private long mTotalProgress = 100;
	private long progress = 0;
	private Context mContext;
	private int height;
	private int width;
	/**
	 * 前景图片
	 */
	private Bitmap mMarkBitmap;
	/**
	 * 背景图片
	 */
	private Bitmap mBackgroundBitmap;
	/**
	 * 暂停的时候，图片
	 */
	private Bitmap mPauseBitmap;
	private Rect srcRect;
	private Rect mRectDst;
	private Rect mPauseRect;
	private Rect mPauseDest;
	/**
	 * Fraction of the mark bitmap to reveal, meant to lie between 0 and 1.
	 */
	private float mCurrentProgress;
	private Paint mProgressPaint;
	private Paint mPaint;
	/**
	 * Starts true, so the pause icon shows until setPause(false) is called.
	 */
	private boolean isPause = true;
	private PorterDuff.Mode mPorterDuffMode;
	private Xfermode mPorterDuffXfermode;
	private Rect mProgressRect;
	private Rect mBackgroundRect;
	
    public DownloadProgressView(Context context) {
		super(context);
		init(context);
	}



	public DownloadProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public void setTotalProgress(long totalProgress){
		mTotalProgress = totalProgress;
	}
	
	public void setProgress(long progress){
		this.progress = progress;
		// The float cast keeps the fraction: 40 of 100 gives 0.4, not integer 0. A zero total
		// gives infinity, or NaN for 0 of 0.
		mCurrentProgress = (float) progress / mTotalProgress;
		invalidate();
	}
	
	/**
	 * Sets the fraction directly and leaves the progress field as it was, though onDraw reads
	 * both.
	 */
	public void setCurrentProgress(float currentProgress){
		mCurrentProgress = currentProgress;
		invalidate();
	}
	
	public void setPause(boolean isPause){
		// Redraws only when the value actually changes.
		if (this.isPause != isPause) {
			this.isPause = isPause;
			invalidate();
		}
	}
	
	private void init(Context context){
		mContext = context;
		// SRC_IN keeps the source only where the destination has alpha, so the fill takes the
		// shape of what the layer already holds.
		mPorterDuffMode = PorterDuff.Mode.SRC_IN;
		mPorterDuffXfermode = new PorterDuffXfermode(mPorterDuffMode);
		mMarkBitmap = drawable2Bitmap(mContext.getResources()
				.getDrawable(R.drawable.download_progress_mark_bg));
		mBackgroundBitmap = drawable2Bitmap(mContext.getResources()
				.getDrawable(R.drawable.download_progress_bg));
		mPauseBitmap = drawable2Bitmap(mContext.getResources().getDrawable(
				R.drawable.download_progress_pause_ic));
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mProgressPaint = new Paint();
		mProgressPaint.setAntiAlias(true);
		mProgressPaint.setXfermode(mPorterDuffXfermode);
		mProgressPaint.setColor(Color.parseColor("#ffdd00"));
	}
	
	/**
	 * A BitmapDrawable hands back its own bitmap, and a nine-patch is rendered into a new bitmap
	 * at its intrinsic size. Any other drawable yields null.
	 */
	private Bitmap drawable2Bitmap(Drawable drawable){
		Bitmap bitmap = null;
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bd = (BitmapDrawable) drawable;
			bitmap = bd.getBitmap();
		} else if(drawable instanceof NinePatchDrawable){
			// Non-opaque drawables get ARGB_8888 to keep alpha; opaque ones get the smaller
			// RGB_565.
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight(), drawable.getOpacity() != PixelFormat.OPAQUE
                    ? Bitmap.Config.ARGB_8888
                    : Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawable.draw(canvas);
		}
		return bitmap;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		width = getWidth();
		height = getHeight();
		// Each rectangle is created once, so later size changes do not resize it.
		if (mPauseRect == null) {
			mPauseRect = new Rect(0, 0, mPauseBitmap.getWidth(), mPauseBitmap.getHeight());
		}
		if (mPauseDest == null) {
			// Centers the icon at its natural size: a 200x100 view with a 40x40 icon gives 80,30
			// to 120,70.
			mPauseDest = new Rect(width/2-mPauseBitmap.getWidth()/2, 
					height/2 - mPauseBitmap.getHeight()/2, 
					width/2-mPauseBitmap.getWidth()/2 + mPauseBitmap.getWidth(), 
					height/2 - mPauseBitmap.getHeight()/2+mPauseBitmap.getHeight());
		}
		if(srcRect == null){
			srcRect = new Rect(0, 0, mMarkBitmap.getWidth(), mMarkBitmap.getHeight());
		}
		if (mRectDst == null) {
			mRectDst = new Rect(0, 0, width, height);
		}
		if (mProgressRect == null) {
			mProgressRect = new Rect(0, 0, width, height);
		}
		if (mBackgroundRect == null) {
			mBackgroundRect = new Rect(0, 0, width, height);
		}
		
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.TRANSPARENT);
		// The offscreen layer makes SRC_IN blend only with this view's own drawing; restoreToCount
		// below merges it back.
		int saveCount = canvas.saveLayer(0, 0, width, height, mPaint, Canvas.ALL_SAVE_FLAG);
		// Trims the source from the top by the fraction: at 0.25 with a 200-pixel bitmap, top is
		// 150 and the bottom 50 rows are used.
		srcRect.top = mMarkBitmap.getHeight()-(int)(mMarkBitmap.getHeight() * mCurrentProgress);
		// Same trim on the view: at 0.25 of a 100-pixel height, top is 75, so the slice fills the
		// bottom quarter.
		mRectDst.top = getHeight()-(int)(getHeight() * mCurrentProgress);
		canvas.drawBitmap(mMarkBitmap, srcRect, mRectDst, mPaint);
		// Long division then cast: 40 of 100 gives 0, so the rect spans the full height and tints
		// the mark drawn above.
		mProgressRect.top = (int)(progress / mTotalProgress);
		canvas.drawRect(mProgressRect, mProgressPaint);
		// A null source rect draws the whole background bitmap, scaled to the view, over the mark
		// and fill.
		canvas.drawBitmap(mBackgroundBitmap, null, mBackgroundRect,mPaint);
		if(isPause){
			canvas.drawBitmap(mPauseBitmap, mPauseRect, mPauseDest, mPaint);
		}
		canvas.restoreToCount(saveCount);
	}
	

}
