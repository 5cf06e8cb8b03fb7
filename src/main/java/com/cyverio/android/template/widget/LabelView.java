/*
 * Shows a text label that can be resized by dragging a handle at the top-right corner of its
 * content area, on top of the move, rotate and scale behaviour that StickerView supplies. A down
 * event inside the handle sets mIsChangingSize. Until the matching up or cancel,
 * dispatchTouchEvent sends every event straight to onTouchEvent. There each move turns the finger
 * position into a new width and height, clamps them, and applies them through
 * setOriginLayoutParams with the label's centre kept in place. The label size recorded there is
 * also the size at which the text view is laid out.
 */
package com.cyverio.android.template.widget;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cyverio.android.R;
import com.cyverio.android.library.utils.DisplayUtil;
import com.cyverio.android.template.entity.TemplateElement;
import com.cyverio.android.util.FontManager;
import com.cyverio.android.util.GeometryUtil;

public class LabelView extends StickerView {

    private static final String TAG = LabelView.class.getSimpleName();

    /**
     * Minimum label size in dp for a resize drag; init converts these to pixels once.
     */
    private static final int MIN_WIDTH_DIP = 60;
    private static final int MIN_HEIGHT_DIP = 30;

    private AutoAjustSizeTextView mTextView;
    /**
     * Hit area and drawing area of the resize handle, recomputed on every layout.
     */
    private Rect mRctChangeSize;
    private Bitmap mBmpChangeSize;
    /**
     * Set by a down event on the handle and cleared by up or cancel; while set, touch events skip
     * normal dispatch.
     */
    private boolean mIsChangingSize;
    private boolean mIsChangeSizeEnabled;
    private int mMinWidth;
    private int mMinHeight;
    /**
     * Label size last passed to setOriginLayoutParams; onLayoutContentView lays the text view out
     * at this size.
     */
    private int mLabelWidth;
    private int mLabelHeight;

    public LabelView(TemplateElement element) {
        super(element);
        init();
    }

    private void init() {
        mTextView = new AutoAjustSizeTextView(getContext());
        mRctChangeSize = new Rect();
        mBmpChangeSize = BitmapFactory.decodeResource(getResources(), R.drawable.tempalte_edit_transform);
        mMinWidth = DisplayUtil.dip2px(getContext(), MIN_WIDTH_DIP);
        mMinHeight = DisplayUtil.dip2px(getContext(), MIN_HEIGHT_DIP);
        setContentView(mTextView);
    }

    public void setText(String text) {
        mTextView.setText(text);
        contentViewInvalidate();
    }

    public float getTextSize() {
        return mTextView.getTextSize();
    }

    /**
     * If the typeface lookup throws, the exception is only printed and the previous typeface
     * stays.
     */
    public void setFontName(String fontName) {
        try {
            mTextView.setTypeface(FontManager.getTypeface(getContext(), fontName));
            mTextView.refitText();
            contentViewInvalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // During a resize drag, super.dispatchTouchEvent is skipped so the text view never sees
        // the gesture and the drag cannot be taken over part-way.
        if (mIsChangeSizeEnabled && mIsChangingSize) {
            return onTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);

    }

    public void setChangeSizeEnabled(boolean isEnabled) {
        mIsChangeSizeEnabled = isEnabled;
    }

    public boolean isChangeSizeEnabled() {
        return mIsChangeSizeEnabled;
    }

    public void setTextSize(int pixelSize) {
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixelSize);
        contentViewInvalidate();
    }

    public void setTextColor(int color) {
        mTextView.setTextColor(color);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        boolean r;

        if (mIsChangingSize) {

            r = true;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE: {//情况比较麻烦
                    //与中心点的距离
                    int centerX = getWidth() / 2;
                    int centerY = getHeight() / 2;
                    // The point is rebuilt at the same distance from the centre, with its angle
                    // from GeometryUtil.vectorDegree advanced by mRotationDegree (x from sin, y
                    // from cos). The size maths below then works on the turned point.
                    float distanceFromCenter = GeometryUtil.pointDistance(x, y, centerX, centerY);

                    x = x - centerX;
                    y = y - centerY;

                    double pointDegree = GeometryUtil.vectorDegree(x, y);

                    pointDegree += Math.toRadians(mRotationDegree);

                    double y2 = distanceFromCenter * Math.cos(pointDegree);
                    double x2 = distanceFromCenter * Math.sin(pointDegree);

                    x = (float) (x2 + centerX);
                    y = (float) (y2 + centerY);

                    // New size is the old content size plus how far the finger lies past the right
                    // edge and above the top edge, divided by mScale and rounded. Example: right
                    // 200, width 150, x 220, scale 1 gives 170; with scale 2 it gives 85.
                    int w = (int) ((x - mRctContent.right + mRctContent.width()) / mScale + 0.5f);
                    int h = (int) ((mRctContent.top - y + mRctContent.height()) / mScale + 0.5f);

                    // Width and height are clamped separately, to the dp minimum below and the
                    // template size above. The minimum is tested first, so it wins if the template
                    // is smaller.
                    if (w < mMinWidth) {
                        w = mMinWidth;
                    } else if (w > getElement().getContext().getTemplateWidth()) {
                        w = getElement().getContext().getTemplateWidth();
                    }

                    if (h < mMinHeight) {
                        h = mMinHeight;
                    } else if (h > getElement().getContext().getTemplateHeight()) {
                        h = getElement().getContext().getTemplateHeight();
                    }

                    // Keeps the label's centre fixed. Example: leftMargin 100 and width 200 give
                    // centre 200; a new width of 240 moves leftMargin to 80.
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
                    centerX = lp.leftMargin + lp.width / 2;
                    centerY = lp.topMargin + lp.height / 2;

                    lp.leftMargin = centerX - w / 2;
                    lp.topMargin = centerY - h / 2;
                    lp.width = w;
                    lp.height = h;

                    setOriginLayoutParams(lp);

                    // The element is updated on every move, so it already holds the new size
                    // before save is called.
                    mElement.setWidth(mOriginWidth);
                    mElement.setHeight(mOriginHeight);

                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mIsChangingSize = false;
                    break;
            }

        } else {

            // A resize can only start on a down event inside the handle while resizing is enabled;
            // every other event goes to StickerView.
            if (event.getAction() == MotionEvent.ACTION_DOWN && mIsChangeSizeEnabled
                    && isInRect(mRctChangeSize, x, y)) {

                mIsChangingSize = true;
                r = true;

            } else {
                r = super.onTouchEvent(event);
            }

        }
        return r;
    }

    public void setTextGravity(int textGravity) {
        mTextView.setGravity(textGravity);
    }

    @Override
    public void setOriginLayoutParams(ViewGroup.LayoutParams params) {
        // The label size is stored before the superclass call so the content invalidation that
        // follows sees the new size.
        mLabelWidth = params.width;
        mLabelHeight = params.height;
        super.setOriginLayoutParams(params);
        contentViewInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The handle is drawn only when resizing is enabled and the label is both editable and
        // selected, but it is hit-tested whenever resizing is enabled.
        if (mIsChangeSizeEnabled && isEditable() && isSelected()) {
            canvas.drawBitmap(mBmpChangeSize, null, mRctChangeSize, null);
        }

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // The handle is a square of side 2 * mButtonRadius centred on the content's top-right
        // corner. Example: right 300, top 40, radius 20 give (280, 20, 320, 60).
        mRctChangeSize.left = mRctContent.right - mButtonRadius;
        mRctChangeSize.top = mRctContent.top - mButtonRadius;
        mRctChangeSize.right = mRctContent.right + mButtonRadius;
        mRctChangeSize.bottom = mRctContent.top + mButtonRadius;
    }

    @Override
    protected void onLayoutContentView(View contentView) {
        // The text view is laid out at the recorded label size from the origin, not at
        // mRctContent.
        contentView.layout(0, 0, mLabelWidth, mLabelHeight);
    }

    @Override
    public void save() {
        // The element's size is rewritten from mOriginWidth and mOriginHeight after the superclass
        // has saved.
        super.save();
        mElement.setWidth(mOriginWidth);
        mElement.setHeight(mOriginHeight);
    }
}
