/*
 * Shows one template element as a sticker: a content view is rendered to a cached bitmap and
 * stretched into mRctContent, and while selected a black border, a delete button (top-left) and a
 * control button (bottom-right) are drawn over it. Touch handling is a state machine held in
 * mTouchStatus. ACTION_DOWN classifies the touch with getTouchDownStatus; later moves drag the
 * view by shifting its layout margins, scale and rotate about the view centre through the control
 * button, or pinch with two fingers. ACTION_UP fires StickerViewDelegate callbacks. Every hit test
 * goes through isInRect, which first undoes mRotationDegree. onLayout recomputes the button and
 * touch rects from mRctContent, so they follow the content.
 */
package com.cyverio.android.template.widget;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cyverio.android.R;
import com.cyverio.android.library.utils.DisplayUtil;
import com.cyverio.android.template.entity.TemplateElement;
import com.cyverio.android.util.GeometryUtil;

public class StickerView extends ElementView {

    private static final String TAG = StickerView.class.getSimpleName();

    /**
     * Gesture states kept in mTouchStatus; any value other than NONE means a gesture is in
     * progress, and dispatchTouchEvent then stops filtering by position.
     */
    protected static final int TOUCH_STATUS_NONE = 0;
    protected static final int TOUCH_STATUS_DELETE = 1;
    protected static final int TOUCH_STATUS_CONTROL = 2;
    protected static final int TOUCH_STATUS_MOVE = 3;
    protected static final int TOUCH_STATUS_CLICK = 4;
    protected static final int TOUCH_STATUS_DOUBLE = 5;

    /**
     * A finger that stays within 4 px of its down point still counts as a click; beyond that the
     * click becomes a drag.
     */
    protected static final int MIN_SCAN_MOVE_PX = 4;

    /**
     * Range enforced by the setScale override, so both the control button and the pinch stop at
     * half and double size.
     */
    private static final float MIN_SCALE = 0.5f;
    private static final float MAX_SCALE = 2f;

    private static final float SQRT2 = (float) Math.sqrt(2);

    /**
     * In dp; init converts it to mButtonRadius in px, which is half the side of each square button
     * rect.
     */
    protected static final int BUTTON_RADIUS = 15;

    protected int mButtonRadius;

    private Bitmap mBmpDelete;
    private Bitmap mBmpControl;
    protected Rect mRctDelete;
    protected Rect mRctControl;
    /**
     * mRctContent grown by the button radius on every side, so touches on the corner buttons,
     * which stick out of the content, still pass dispatchTouchEvent.
     */
    protected Rect mRctTouch;

    private Paint mPaint;

    private boolean mIsSelected;
    private boolean mIsEditable;
    protected int mTouchStatus = TOUCH_STATUS_NONE;
    /**
     * Finger position at ACTION_DOWN, used both for the click threshold and as the reference point
     * for drag offsets.
     */
    protected float mTouchStartX;
    protected float mTouchStartY;

    private Point mCenterPoint;

    /**
     * Previous pointer positions: X1/Y1 are refreshed at the end of every handled event, and X2/Y2
     * on second-finger down and on each two-finger move. Together they form the pair the pinch
     * compares against.
     */
    protected float mTouchX1;
    protected float mTouchY1;
    protected float mTouchX2;
    protected float mTouchY2;

    private StickerViewDelegate mDelegate;

    private View mContentView;
    private Canvas mContentCanvas;
    /**
     * Null means the snapshot must be rebuilt on the next onDraw.
     */
    private Bitmap mContentBitmap;

    private Path mBorderPath;//border

    public StickerView(TemplateElement element) {
        super(element);
        init();
    }

    public void setDelegate(StickerViewDelegate delegate) {
        mDelegate = delegate;
    }

    private void init() {
        mBorderPath = new Path();
        mContentCanvas = new Canvas();

        mButtonRadius = DisplayUtil.dip2px(getContext(), BUTTON_RADIUS);
        mBmpDelete = BitmapFactory.decodeResource(getResources(), R.drawable.tempalte_edit_delete);
        mBmpControl = BitmapFactory.decodeResource(getResources(), R.drawable.tempalte_edit_control);
        mRctDelete = new Rect();
        mRctControl = new Rect();

        mRctTouch = new Rect();


        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        mPaint.setStyle(Paint.Style.STROKE);//空心画笔
        mPaint.setStrokeWidth(DisplayUtil.dip2px(getContext(), 1));//边框的宽度
        mPaint.setColor(Color.BLACK);//颜色
        mCenterPoint = new Point();
    }

    /**
     * Without layout params the content view defaults to the element's original size, so onMeasure
     * and onLayout can size it. The old snapshot is then dropped.
     */
    public void setContentView(View view) {
        mContentView = view;
        mContentView.setDrawingCacheEnabled(true);
        mContentView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        if (mContentView.getLayoutParams() == null) {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(mOriginWidth, mOriginHeight);
            mContentView.setLayoutParams(params);
        }
        contentViewInvalidate();
    }

    /**
     * Clearing the cached bitmap is what forces onDraw to re-render the content view; invalidate
     * alone would just redraw the stale snapshot.
     */
    protected void contentViewInvalidate() {
        if (mContentBitmap != null) {
            mContentBitmap.recycle();
            mContentBitmap = null;
        }
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        mCenterPoint.x = (left + right) / 2;//中点x
        mCenterPoint.y = (top + bottom) / 2;//中点y
        // Each button is a square of side 2·radius centred on a content corner. For example,
        // radius 30 px and content bottom-right at (200,150) give a control rect of
        // (170,120)-(230,180).
        mRctControl.top = mRctContent.bottom - mButtonRadius;
        mRctControl.left = mRctContent.right - mButtonRadius;
        mRctControl.right = mRctContent.right + mButtonRadius;
        mRctControl.bottom = mRctContent.bottom + mButtonRadius;
        mRctDelete.top = mRctContent.top - mButtonRadius;
        mRctDelete.left = mRctContent.left - mButtonRadius;
        mRctDelete.right = mRctContent.left + mButtonRadius;
        mRctDelete.bottom = mRctContent.top + mButtonRadius;
        mRctTouch.top = mRctContent.top - mButtonRadius;
        mRctTouch.left = mRctContent.left - mButtonRadius;
        mRctTouch.right = mRctContent.right + mButtonRadius;
        mRctTouch.bottom = mRctContent.bottom + mButtonRadius;
        if (mContentView != null) {
            onLayoutContentView(mContentView);
        }
    }

    /**
     * The content view is always laid out at its original size at the origin; the visible scaling
     * comes only from stretching its bitmap into mRctContent.
     */
    protected void onLayoutContentView(View contentView) {
        contentView.layout(0, 0, mOriginWidth, mOriginHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mContentView != null) {
            // The snapshot is taken only when the cache has been cleared; otherwise the same
            // bitmap is reused on every frame.
            if (mContentBitmap == null) {
                mContentView.destroyDrawingCache();//清除旧的缓存
                mContentView.draw(mContentCanvas);
                mContentView.buildDrawingCache(true);//画到cache中
                mContentBitmap = mContentView.getDrawingCache();//获取cache
            }
            // getDrawingCache can return null, so the drawing step is guarded separately from the
            // rebuild.
            if (mContentBitmap != null) {
                onDrawContentView(mContentBitmap, canvas);
            }
        }
        // Drawn after the content so the border and buttons sit on top of it.
        if (mIsSelected) {
            mBorderPath.reset();//重置边框路径
            mBorderPath.moveTo(mRctContent.left, mRctContent.top);
            mBorderPath.lineTo(mRctContent.right, mRctContent.top);
            mBorderPath.lineTo(mRctContent.right, mRctContent.bottom);
            mBorderPath.lineTo(mRctContent.left, mRctContent.bottom);
            mBorderPath.lineTo(mRctContent.left, mRctContent.top);
            canvas.drawPath(mBorderPath, mPaint);
            canvas.drawBitmap(mBmpControl, null, mRctControl, mPaint);
            canvas.drawBitmap(mBmpDelete, null, mRctDelete, mPaint);
        }
    }

    protected void onDrawContentView(Bitmap contentBitmap, Canvas canvas) {
        canvas.drawBitmap(contentBitmap, null, mRctContent, null);
    }

    @Override
    public void setSelected(boolean isSelected) {
        // Acts only on an actual change. bringToFront raises the sticker among its siblings, and
        // the parent is invalidated so the new stacking order is redrawn.
        if (isSelected != this.mIsSelected) {
            this.mIsSelected = isSelected;
            bringToFront();
            ((View) getParent()).invalidate();
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The content is measured at exactly its original size, while the sticker takes the spec
        // sizes whatever their mode.
        if (mContentView != null) {
            int childWidthSpec = MeasureSpec.makeMeasureSpec(mOriginWidth, MeasureSpec.EXACTLY);
            int childHeightSpec = MeasureSpec.makeMeasureSpec(mOriginHeight, MeasureSpec.EXACTLY);
            mContentView.measure(childWidthSpec, childHeightSpec);
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Outside a gesture, only events whose un-rotated point lies in mRctTouch are dispatched.
        // Returning false for the rest leaves them for views below. During a gesture every event
        // passes, so a drag that leaves the rect keeps working.
        return(mTouchStatus != TOUCH_STATUS_NONE || isInRect(mRctTouch, ev.getX(), ev.getY()))
        && super.dispatchTouchEvent(ev);
    }


    /**
     * Pinch gesture: compares the current finger pair with the previous pair to derive scale and
     * rotation deltas.
     */
    private void handleDoubleFingerTouchEvent(MotionEvent event) {
        float x1 = event.getX(0);
        float y1 = event.getY(0);
        switch (event.getAction()) {
            // The action is not masked: POINTER_UP matches the first pointer lifting and
            // POINTER_2_UP the second. Any lift ends double mode instead of falling back to a
            // drag.
            case MotionEvent.ACTION_POINTER_UP://有一个手指抬起，剩余一个手指
            case MotionEvent.ACTION_POINTER_2_UP://第二个手指抬起
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {//所有的手指全部抬起来
                mTouchStatus = TOUCH_STATUS_NONE;
            }
            break;
            case MotionEvent.ACTION_MOVE: {//当手指在屏幕移动的时候
                //双指模式
                if (event.getPointerCount() >= 2) {
                    float x2 = event.getX(1);
                    float y2 = event.getY(1);
                    // 缩放比例因子，取两指当前距离与上次距离之比
                    float nowDistance = GeometryUtil.pointDistance(x1, y1, x2, y2);
                    float oldDistance = GeometryUtil.pointDistance(mTouchX1, mTouchY1, mTouchX2, mTouchY2);
                    //知道两个点的距离和原始距离，就相当于知道了要缩放的scale
                    float scaleRate = nowDistance / oldDistance;
                    float nowScale = scaleRate * mScale;
                    setScale(nowScale);
                    // 旋转角度，取两指连线角度的变化
                    float originDegree = GeometryUtil.calculateDegree(
                            mTouchX1, mTouchY1, mTouchX2, mTouchY2);
                    float newDegree = GeometryUtil.calculateDegree(x1, y1, x2, y2);
                    mRotationDegree += (newDegree - originDegree);
                    // Only the second finger is stored here; the first finger's position is saved
                    // at the end of onTouchEvent, so each move is compared with the previous
                    // event.
                    mTouchX2 = x2;
                    mTouchY2 = y2;

                }
            }
            break;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x1 = event.getX(0);
        float y1 = event.getY(0);

        if (mTouchStatus == TOUCH_STATUS_DOUBLE) {
            handleDoubleFingerTouchEvent(event);
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {//当手指按下的时候触发
                    // Returning false on a NONE down means this view is not sent the rest of the
                    // gesture.
                    mTouchStatus = getTouchDownStatus(x1, y1);
                    if (mTouchStatus == TOUCH_STATUS_NONE) {
                        return false;
                    }
                    mTouchStartX = x1;
                    mTouchStartY = y1;
                }
                break;
                // A second finger starts a pinch only if it lands on the content while editable;
                // otherwise the current single-finger state continues.
                case MotionEvent.ACTION_POINTER_2_DOWN: {//当第二个手指按下
                    float x2 = event.getX(1);
                    float y2 = event.getY(1);
                    //在内容区进行两指操控
                    if (isInRect(mRctContent, x2, y2) && mIsEditable) {
                        mTouchStatus = TOUCH_STATUS_DOUBLE;
                        mTouchX2 = x2;
                        mTouchY2 = y2;
                    }
                }
                break;
                case MotionEvent.ACTION_UP: {//当手指抬起的时候
                    switch (mTouchStatus) {
                        // Delete fires only if the finger is still on the delete button when
                        // lifted. A click fires wherever the finger is lifted, and move and
                        // control gestures simply end.
                        case TOUCH_STATUS_DELETE: {
                            if (isInRect(mRctDelete, x1, y1)) {
                                if (mDelegate != null) {
                                    mDelegate.onClickDelete(this);
                                }
                            }
                        }
                        break;
                        case TOUCH_STATUS_CLICK: {
                            if (mDelegate != null) {
                                mDelegate.onClickSticker(this);
                            }
                        }
                        break;
                    }
                    mTouchStatus = TOUCH_STATUS_NONE;
                }
                break;
                case MotionEvent.ACTION_CANCEL: {
                    mTouchStatus = TOUCH_STATUS_NONE;
                }
                break;
                case MotionEvent.ACTION_MOVE: {//当手指在屏幕移动的时候
                    switch (mTouchStatus) {
                        // Past the threshold, a click turns into a move, or is abandoned if the
                        // sticker isn't editable. It then falls through so this same event already
                        // moves the view.
                        case TOUCH_STATUS_CLICK: {
                            //调整编辑状态下的移动
                            //根据勾股定理，计算绝对距离，如果距离小于 像素距离，则点击
                            float distance = GeometryUtil.pointDistance(x1, y1, mTouchStartX, mTouchStartY);
                            //如果距离按下点超过4个像素点，说明进行了移动
                            if (distance <= MIN_SCAN_MOVE_PX) {
                                break;
                            }
                            if (!mIsEditable) {
                                mTouchStatus = TOUCH_STATUS_NONE;
                                return false;
                            }
                            mTouchStatus = TOUCH_STATUS_MOVE;
                        }
                        case TOUCH_STATUS_MOVE: {
                            //减去按下时的位置，则获取到偏移距离
                            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
                            int top = (int) (params.topMargin + y1 - mTouchStartY + 0.5f);
                            int left = (int) (params.leftMargin + x1 - mTouchStartX + 0.5f);
                            params.leftMargin = left;
                            params.topMargin = top;
                            requestLayout();
                        }
                        break;
                        case TOUCH_STATUS_CONTROL: {
                            // Scale is the ratio of the finger's distance from the view centre to
                            // the content corner's distance; a corner 100 px away and a finger 120
                            // px away give ×1.2. The rotation passed is the angle from the centre
                            // to the finger minus the angle to the control rect's corner.
                            float oldLength = GeometryUtil.pointDistance(
                                    getWidth() / 2, getHeight() / 2, mRctContent.right, mRctContent.bottom);
                            float newLength = GeometryUtil.pointDistance(
                                    getWidth() / 2, getHeight() / 2, x1, y1);
                            float scaleRate = newLength / oldLength;
                            float scale = mScale * scaleRate;

                            float originDegree = GeometryUtil.calculateDegree(getWidth() / 2, getHeight() / 2,
                                    mRctControl.right, mRctControl.bottom);
                            float nowDegree = GeometryUtil.calculateDegree(getWidth() / 2, getHeight() / 2, x1, y1);
                            setScale(scale);
                            setRotationDegree(nowDegree - originDegree);
                            invalidate();
                        }
                        break;
                    }
                }
                break;

                default:
                    break;
            }
        }
        // Saved for every handled event so the next pinch move has a previous first-finger
        // position.
        mTouchX1 = x1;
        mTouchY1 = y1;
        return true;
    }

    @Override
    public void setScale(float scale) {
        // Clamps the value, e.g. 3 becomes 2 and 0.2 becomes 0.5.
        if (scale > MAX_SCALE) {
            scale = MAX_SCALE;
        } else if (scale < MIN_SCALE) {
            scale = MIN_SCALE;
        }
        super.setScale(scale);
    }

    @Override
    protected void scaleLayoutParams(ViewGroup.MarginLayoutParams params) {
        // Lays the sticker out as a square whose half-side is half the scaled diagonal plus r·√2,
        // the distance from a content corner to the far corner of its button. Example: 300×400
        // gives diagonal 500; at scale 1 with a radius of 15 px the side is 542.43 + 0.5 → 542.
        // The margins are then recomputed so the old centre is kept.
        float diagonaLength = (float) Math.sqrt(mOriginWidth * mOriginWidth + mOriginHeight * mOriginHeight);

        int originX = params.leftMargin + params.width / 2;
        int originY = params.topMargin + params.height / 2;
        float newLength = diagonaLength * mScale + mButtonRadius * 2 * SQRT2;
        params.width = (int) (newLength + 0.5f);
        params.height = (int) (newLength + 0.5f);
        params.leftMargin = originX - (params.width / 2);
        params.topMargin = originY - (params.height / 2);
    }

    /**
     * When editable, delete is tested first, then control, then content; a non-editable sticker
     * reacts only to the content. A hit on the content starts as CLICK, which may later become
     * MOVE.
     */
    private int getTouchDownStatus(float x, float y) {
        int touchStatus = TOUCH_STATUS_CLICK;
        if (mIsEditable) {
            if (isInRect(mRctDelete, x, y)) {
                touchStatus = TOUCH_STATUS_DELETE;
            } else if (isInRect(mRctControl, x, y)) {
                touchStatus = TOUCH_STATUS_CONTROL;
            } else if (!isInRect(mRctContent, x, y)) {
                touchStatus = TOUCH_STATUS_NONE;
            }
        } else if (!isInRect(mRctContent, x, y)) {
            touchStatus = TOUCH_STATUS_NONE;
        }
        return touchStatus;
    }

    // 将触摸点按当前旋转角度反向旋转后，再判断是否落在矩形内
    protected boolean isInRect(Rect rect, float x, float y) {
        // Converts the point to polar form about the view centre: l is the distance, and a is the
        // angle from straight up, with x = l·sin a and y = −l·cos a.
        int cx = getWidth() / 2;
        int cy = getHeight() / 2;
        float l = GeometryUtil.pointDistance(x, y, cx, cy);
        double a = Math.asin((x - cx) / l);
        // asin only yields −90°..90°, so points below the centre are mirrored into the lower half:
        // a becomes π − a on the right and −π − a on the left.
        if (y - cy > 0) {
            if (x - cx > 0) {
                a = Math.PI - a;
            } else {
                a = -Math.PI - a;
            }
        }
        // Worked example: centre (100,100) and point (100,150) give l 50 and a −π; a rotation of
        // 90° makes a −3π/2, which maps to (150,100). The results are rounded to the nearest
        // pixel.
        a -= Math.toRadians(mRotationDegree);
        int rotatedX = (int) ((float) (l * Math.sin(a) + cx) + 0.5f);
        int rotatedY = (int) ((float) (-l * Math.cos(a) + cy) + 0.5f);
        return rect.contains(rotatedX, rotatedY);
    }

    @Override
    public boolean isSelected() {
        return mIsSelected;
    }

    public boolean isEditable() {
        return mIsEditable;
    }

    public void setEditable(boolean isEditable) {
        mIsEditable = isEditable;
    }

    /**
     * Both callbacks are made from ACTION_UP in onTouchEvent, only when a delegate is set.
     */
    public interface StickerViewDelegate {
        void onClickDelete(StickerView stickerView);
        void onClickSticker(StickerView stickerView);
    }

    @Override
    public void save() {
        // Stores as the element position the top-left of an original-size box centred on the
        // layout square, removing the square's padding. Example: leftMargin 100 and width 542 give
        // centre 371; with origin width 300, x is 221.
        super.save();
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
        int cx = params.leftMargin + params.width / 2;
        int cy = params.topMargin + params.height / 2;
        mElement.setX(cx - mOriginWidth / 2);
        mElement.setY(cy - mOriginHeight / 2);
    }
}
