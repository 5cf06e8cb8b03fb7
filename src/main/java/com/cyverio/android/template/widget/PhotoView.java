/*
 * Draws one template photo slot. The photo is drawn through mMatrix into an offscreen bitmap,
 * masked there with DST_IN, and then copied to the screen; an optional front image and a selection
 * border are drawn on top. One finger pans the photo and a short tap reports a click. A second
 * finger switches to pinch mode, which scales and rotates about the view centre. mScale and
 * mRotationDegree track what mMatrix holds. save turns the matrix into an offset, scale and
 * rotation on the element, and setTransform rebuilds the matrix from those values. setLayoutParams
 * must be called with pixel sizes before setPhoto or drawing, because it creates the offscreen
 * buffer and both of those read the layout params.
 */
package com.cyverio.android.template.widget;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cyverio.android.library.utils.DisplayUtil;
import com.cyverio.android.template.entity.TemplatePhotoElement;
import com.cyverio.android.util.GeometryUtil;

public class PhotoView extends View {

    private static final String TAG = PhotoView.class.getSimpleName();

    /**
     * Gesture states: NONE (ignoring moves), CLICK (down and still within 4 px), MOVE (panning)
     * and DOUBLE (pinching).
     */
    private static final int TOUCH_STATUS_NONE = 0;

    private static final int TOUCH_STATUS_MOVE = 1;

    private static final int TOUCH_STATUS_CLICK = 2;

    private static final int TOUCH_STATUS_DOUBLE = 3;

    public interface PhotoViewDelegate {
        void onFocusOnPhoto(PhotoView photoView);

        void onTouchMoveOut(PhotoView photoView, MotionEvent event);

        void onClickPhoto(PhotoView photoView);
    }

    private PhotoViewDelegate mDelegate;
    private TemplatePhotoElement mElement;

    private Bitmap mPhoto;
    private Bitmap mFrontBitmap;
    private int mFrontX;
    private int mFrontY;

    private Matrix mMatrix;
    private Bitmap mMask;

    private Paint mPhotoPaint;
    private Paint mBorderPaint;

    /**
     * Offscreen canvas over mMaskCanvasBitmap; the photo and mask are combined here so the mask
     * only clips the photo.
     */
    private Canvas mMaskCanvas;
    private Rect mRect;
    private Paint mXfermodePaint;
    private Bitmap mMaskCanvasBitmap;

    private Path mPath;

    /**
     * Limits that setScale clamps every requested scale to.
     */
    private static final float MAX_SCALE = 10.0f;
    private static final float MIN_SCALE = 0.1f;

    /**
     * Scale and rotation currently applied on top of the centred photo. setScale and
     * setRotationDegree use them to compute relative changes to mMatrix.
     */
    private float mScale = 1.0f;
    private float mRotationDegree;

    private int mTouchStatus = TOUCH_STATUS_NONE;
    private float mTouchStartX;
    private float mTouchStartY;
    /**
     * Pointer positions from the previous event; pan and pinch use them to compute deltas.
     */
    private float mTouchX1;
    private float mTouchY1;
    private float mTouchX2;
    private float mTouchY2;

    private boolean mIsSelected;

    public PhotoView(TemplatePhotoElement element) {
        this(element, null);
    }

    public PhotoView(TemplatePhotoElement element, AttributeSet attrs) {
        super(element.getContext().getContext(), attrs);

        mElement = element;

        init();
    }

    private void init() {

        mMatrix = new Matrix();

        mBorderPaint = new Paint();
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setFilterBitmap(true);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(DisplayUtil.dip2px(getContext(), 2));
        mBorderPaint.setColor(Color.BLACK);

        mRect = new Rect();
        mXfermodePaint = new Paint();
        // DST_IN keeps the pixels already drawn (the photo) only where the mask is opaque, scaled
        // by the mask's alpha.
        mXfermodePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        mPhotoPaint = new Paint();
        mPhotoPaint.setAntiAlias(true);

        mPath = new Path();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Outline of the view's full bounds, used as the selection border.
        mPath.reset();
        mPath.moveTo(0, 0);
        mPath.lineTo(getWidth(), 0);
        mPath.lineTo(getWidth(), getHeight());
        mPath.lineTo(0, getHeight());
        mPath.lineTo(0, 0);
    }

    @Override
    public boolean isSelected() {
        return mIsSelected;
    }

    @Override
    public void setSelected(boolean selected) {
        // Keeps its own flag, so View's built-in selected state is never changed; it redraws only
        // on a real change.
        if (selected != mIsSelected) {
            mIsSelected = selected;
            invalidate();
        }
    }

    public void setPhoto(Bitmap photo, boolean reset) {

        // A null photo clears the slot: onDraw skips it and touches are no longer consumed.
        mPhoto = photo;

        if (photo != null) {

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();

            // Centres the photo. Example: a 300x400 slot and a 600x200 photo give a translation of
            // (-150, 100).
            int x = (int) ((params.width - photo.getWidth()) / 2f);
            int y = (int) ((params.height - photo.getHeight()) / 2f);
            //初始为居中
            mMatrix.setTranslate(x, y);

            // The matrix was just reset, so scale 1 makes the setScale delta below equal to the
            // fill scale.
            mScale = 1;
            mRotationDegree = 0;

            //重置
            float rate = (float) photo.getHeight() / photo.getWidth();
            float wantedRate = (float) mElement.getHeight() / mElement.getWidth();

            float scale;

            // Picks the scale that covers the element's size. Example: element 300x400 (ratio
            // 1.33), photo 600x200 (ratio 0.33): the photo is wider, so scale = 400 / 200 = 2,
            // which fills the height and lets the width overflow.
            if (rate > wantedRate) {//照片窄高 需要放大填充
                scale = (float) mElement.getWidth() / photo.getWidth();
            } else {
                scale = (float) mElement.getHeight() / photo.getHeight();
            }

            setScale(scale);

            // When not resetting, setTransform first sets the scale back to 1, so the element's
            // stored scale replaces the fill scale.
            if (reset) {

                // The scale as setScale clamped it, so the element keeps what is shown.
                mElement.setScale(mScale);
                mElement.setRotation(0);
                mElement.setOffset(0, 0);

            } else {
                //将偏移数据应用
                setTransform(mElement.getOffsetX(), mElement.getOffsetY(), mElement.getScale(), mElement.getRotation());
            }
        }

        invalidate();

    }

    public void setMask(Bitmap mask) {
        mMask = mask;
        invalidate();
    }

    /**
     * No invalidate here; the front image appears on the next redraw.
     */
    public void setFrontImage(Bitmap bitmap, int frontX, int frontY) {
        mFrontBitmap = bitmap;
        mFrontX = frontX;
        mFrontY = frontY;
    }

    //这个缩放的调整需要同时控制translateX Y
    public void setScale(float scale) {
        // Clamps to [0.1, 10] and post-scales by the ratio to the current scale. Example: current
        // 2, requested 3 gives a delta of 1.5.
        if (scale < MIN_SCALE) {
            scale = MIN_SCALE;
        } else if (scale > MAX_SCALE) {
            scale = MAX_SCALE;
        }

        float delta = scale / mScale;

        ViewGroup.LayoutParams params = getLayoutParams();

        // Scales about the centre of the layout params, the same point that rotation uses.
        mMatrix.postScale(delta, delta, params.width / 2f, params.height / 2f);

        mScale = scale;

        invalidate();
    }

    public void setRotationDegree(float degree) {

        ViewGroup.LayoutParams params = getLayoutParams();

        // Rotation is applied as a change from the current angle, about the same centre.
        float delta = degree - mRotationDegree;

        mMatrix.postRotate(delta, params.width / 2f, params.height / 2f);

        mRotationDegree = degree;

        invalidate();
    }

    public float getRotationDegree() {
        return mRotationDegree;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mPhoto != null) {

            // Each frame starts from a fully transparent buffer, so the previous frame's pixels do
            // not remain.
            mMaskCanvasBitmap.eraseColor(Color.argb(0, 255, 255, 255));

            mMaskCanvas.drawBitmap(mPhoto, mMatrix, mPhotoPaint);

            if (mMask != null) {
                // The mask is stretched over the whole view; without a mask the photo is shown
                // unclipped.
                mMaskCanvas.drawBitmap(mMask, null, mRect, mXfermodePaint);
            }

            canvas.drawBitmap(mMaskCanvasBitmap, null, mRect, null);
        }

        if (mFrontBitmap != null) {
            canvas.drawBitmap(mFrontBitmap, mFrontX, mFrontY, null);
        }

        if (mIsSelected) {
            canvas.drawPath(mPath, mBorderPaint);
        }
    }

    public void setDelegate(PhotoViewDelegate delegate) {
        mDelegate = delegate;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean r = false;

        // Without a photo, false is returned and the touch is left for other views.
        if (mPhoto != null) {

            float x1 = event.getX(0);
            float y1 = event.getY(0);

            if (mTouchStatus == TOUCH_STATUS_DOUBLE) {
                handleDoublFingerTouchEvent(event);
            } else {

                // getAction is compared without masking, so ACTION_POINTER_2_DOWN matches only
                // when the pointer at index 1 goes down.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mTouchStatus = TOUCH_STATUS_CLICK;
                        mTouchStartX = x1;
                        mTouchStartY = y1;

                        if (mDelegate != null) {
                            mDelegate.onFocusOnPhoto(this);
                        }

                        break;
                    case MotionEvent.ACTION_MOVE: {
                        switch (mTouchStatus) {
                            case TOUCH_STATUS_CLICK: {
                                float distance = GeometryUtil.pointDistance(x1, y1, mTouchStartX, mTouchStartY);

                                // Up to 4 px of travel still counts as a tap. Beyond that the
                                // state becomes MOVE and falls through to pan on this same event.
                                if (distance > 4) {
                                    mTouchStatus = TOUCH_STATUS_MOVE;
                                } else {
                                    break;
                                }
                            }
                            case TOUCH_STATUS_MOVE: {

                                // Once the finger leaves the view, the delegate is told and the
                                // pan stops (state NONE). The point used below is set back to the
                                // down position.
                                if (!isInViewOfSelf(x1, y1)) {
                                    x1 = mTouchStartX;
                                    y1 = mTouchStartY;

                                    if (mDelegate != null) {
                                        mDelegate.onTouchMoveOut(this, event);
                                    }

                                    mTouchStatus = TOUCH_STATUS_NONE;
                                }

                                // Pans by the change since the previous event; the previous point
                                // is stored at the end of onTouchEvent.
                                mMatrix.postTranslate(x1 - mTouchX1, y1 - mTouchY1);

                                invalidate();

                                break;
                            }

                        }

                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        // A click is reported only if the finger never passed the 4 px threshold.
                        if (mTouchStatus == TOUCH_STATUS_CLICK) {

                            if (mDelegate != null) {
                                mDelegate.onClickPhoto(this);
                            }
                        }

                        mTouchStatus = TOUCH_STATUS_NONE;
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                        mTouchStatus = TOUCH_STATUS_NONE;
                        break;
                    case MotionEvent.ACTION_POINTER_2_DOWN:
                        mTouchX2 = event.getX(1);
                        mTouchY2 = event.getY(1);
                        mTouchStatus = TOUCH_STATUS_DOUBLE;
                        break;
                }

            }

            // Updated after every handled event in every state, so pan and pinch always compare
            // against the last event.
            mTouchX1 = x1;
            mTouchY1 = y1;

            r = true;
        }

        return r;
    }

    public boolean isInViewOfParent(float x, float y) {
        return x >= getLeft() && x <= getLeft() + getWidth() && y >= getTop() && y <= getTop() + getHeight();
    }

    public boolean isInViewOfSelf(float x, float y) {
        return x >= 0 && x <= getWidth() && y >= 0 && y <= getHeight();
    }

    /**
     * Pinch handling. A pointer going up, an up or a cancel ends it. With at least two pointers,
     * each move rescales by the ratio of finger distances and rotates by the change in the angle
     * of the line between the fingers.
     */
    private void handleDoublFingerTouchEvent(MotionEvent event) {

        float x1 = event.getX(0);
        float y1 = event.getY(0);

        switch (event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            // After leaving pinch mode the state is NONE, so remaining moves do nothing until a
            // new down event.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_2_UP:
                mTouchStatus = TOUCH_STATUS_NONE;
                break;
            case MotionEvent.ACTION_UP: {
                mTouchStatus = TOUCH_STATUS_NONE;
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {

                    float x2 = event.getX(1);
                    float y2 = event.getY(1);

                    //缩放大小
                    float distanceNow = GeometryUtil.pointDistance(x1, y1, x2, y2);
                    float distancePrevious = GeometryUtil.pointDistance(mTouchX1, mTouchY1, mTouchX2, mTouchY2);

                    // Example: fingers 100 px apart before and 150 px apart now give a factor of
                    // 1.5 on the current scale, before setScale clamps it.
                    float scaleDelta = distanceNow / distancePrevious;

                    float newScale = scaleDelta * mScale;

                    setScale(newScale);

                    float degreePrevious = GeometryUtil.calculateDegree(mTouchX1, mTouchY1, mTouchX2, mTouchY2);
                    float degreeNew = GeometryUtil.calculateDegree(x1, y1, x2, y2);

                    float newRotationDegree = degreeNew - degreePrevious + mRotationDegree;

                    setRotationDegree(newRotationDegree);

                    // Only the second pointer is stored here; the first is stored by onTouchEvent
                    // after this returns.
                    mTouchX2 = x2;
                    mTouchY2 = y2;
                }
                break;
        }
    }

    public Bitmap getPhoto() {
        return mPhoto;
    }

    public TemplatePhotoElement getElement() {
        return mElement;
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);

        // Replaces the offscreen buffer with one sized to the new params. The width and height
        // must be positive pixel values, because Bitmap.createBitmap rejects zero or negative
        // sizes.
        if (mMaskCanvasBitmap != null) {
            mMaskCanvasBitmap.recycle();
        }

        mMaskCanvasBitmap = Bitmap.createBitmap(params.width, params.height, Bitmap.Config.ARGB_8888);
        mMaskCanvas = new Canvas(mMaskCanvasBitmap);

        mRect.top = 0;
        mRect.left = 0;
        mRect.right = params.width;
        mRect.bottom = params.height;
    }

    public void save() {

        if (mPhoto != null) {

            // The current scale and rotation are recorded, then undone about the shared centre so
            // the matrix holds only translation. Uniform scaling and rotation about one point
            // commute, so the order of undoing does not matter.
            mElement.setRotation(mRotationDegree);
            mElement.setScale(mScale);

            setScale(1);
            setRotationDegree(0);

            ViewGroup.LayoutParams params = getLayoutParams();

            float[] values = new float[9];
            mMatrix.getValues(values);

            // The offset is the translation minus the centring translation. Example: a 300-wide
            // slot, a 600-wide photo and a translation of -120 give offsetX 30.
            int offsetX = (int) (values[Matrix.MTRANS_X] - (params.width - mPhoto.getWidth()) / 2);
            int offsetY = (int) (values[Matrix.MTRANS_Y] - (params.height - mPhoto.getHeight()) / 2);

            mElement.setOffset(offsetX, offsetY);

            // Reapplies the recorded scale and rotation, so the display is unchanged after saving.
            setScale(mElement.getScale());
            setRotationDegree(mElement.getRotation());
        }
    }

    public void setTransform(int offsetX, int offsetY, float scale, float rotation) {

        // Scale is set back to 1 before the translation so that the offset is applied in unscaled
        // space. Rotation and scale are then reapplied about the centre, the reverse of what save
        // does.
        setScale(1);

        mMatrix.postTranslate(offsetX, offsetY);

        setRotationDegree(rotation);
        setScale(scale);

        invalidate();
    }
}
