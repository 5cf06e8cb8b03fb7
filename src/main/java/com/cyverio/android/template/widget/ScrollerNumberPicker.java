/*
 * Draws the items near a fractional scroll position, so the wheel can sit between items while it
 * moves, and turns touches into changes of that position. A drag feeds setPosition directly; on
 * release or cancel, snapTo animates the position to a whole index with a ValueAnimator whose
 * frames also go through setPosition. mPosition, mSelected and mSnapAnimator are shared by
 * drawing, touch and animation. A new touch, setData or setDefault first stops any running snap,
 * so only one source moves the wheel at a time.
 */
package com.cyverio.android.template.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel of text items. The selected item sits in the middle between two lines, with
 * neighbours above and below fading out. A drag scrolls the wheel, a release snaps it to the
 * nearest item (a fling carries it further) and a tap on a neighbour scrolls to it. The listener
 * hears selecting while the item in the middle changes during a drag and endSelect once the wheel
 * has come to rest after a touch; setData and setDefault do not notify it.
 */
public class ScrollerNumberPicker extends View {

    /**
     * Rows shown at once, the selected one in the middle.
     */
    private static final int SHOW_COUNT = 5;
    /**
     * Row height used before the view has a height, and the per-row height onMeasure asks for;
     * once laid out, each row is the content height divided by SHOW_COUNT.
     */
    private static final int ITEM_HEIGHT_DIP = 36;
    private static final int SELECTED_TEXT_SIZE_SP = 18;
    private static final int NORMAL_TEXT_SIZE_SP = 15;
    private static final int TEXT_PADDING_DIP = 8;
    private static final int SELECTED_TEXT_COLOR = 0xFF333333;
    private static final int NORMAL_TEXT_COLOR = 0xFF999999;
    private static final int LINE_COLOR = 0xFFDDDDDD;
    /**
     * How far a fling carries on after the release: velocity times this many seconds.
     */
    private static final float FLING_SECONDS = 0.15f;
    /**
     * Snap time in ms is 150 plus 60 per item of distance, capped at 500; see snapTo.
     */
    private static final int SNAP_DURATION_MIN = 150;
    private static final int SNAP_DURATION_MAX = 500;

    private final List<String> mData = new ArrayList<String>();

    /**
     * Scroll position in items: 2 means item 2 is exactly in the middle, 2.5 halfway to item 3.
     */
    private float mPosition;
    /**
     * Index nearest mPosition, clamped to the items, and 0 when there are none; drawing uses
     * mPosition, while the callbacks report this index.
     */
    private int mSelected;

    private OnSelectListener mOnSelectListener;

    private Paint mTextPaint;
    private Paint mLinePaint;
    private float mItemHeightDefault;
    private float mSelectedTextSize;
    private float mNormalTextSize;
    private float mTextPadding;

    private VelocityTracker mVelocityTracker;
    private ValueAnimator mSnapAnimator;
    /**
     * mLastY gives the per-event drag delta, and mDownY the start point that is checked against
     * the touch slop.
     */
    private float mLastY;
    private float mDownY;
    private boolean mIsDragging;
    private int mTouchSlop;
    private int mMaximumFlingVelocity;

    public ScrollerNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        mItemHeightDefault = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ITEM_HEIGHT_DIP,
                getResources().getDisplayMetrics());
        mSelectedTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, SELECTED_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        mNormalTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, NORMAL_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        mTextPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TEXT_PADDING_DIP,
                getResources().getDisplayMetrics());

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setColor(LINE_COLOR);
        mLinePaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));

        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMaximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /**
     * Replaces the items; the list is copied. The selection stays where it was, moved back to the
     * last item if the new list is shorter.
     */
    public void setData(List<String> data) {
        stopSnap();
        mData.clear();
        if (data != null) {
            mData.addAll(data);
        }
        // Reapplies the old index to the new list: with 10 items at index 7 and a new list of 4,
        // the selection becomes 3, and mPosition jumps to that whole index.
        setSelectedIndex(mSelected);
        // The measured width depends on the widest item, so a new list needs a new layout.
        requestLayout();
        invalidate();
    }

    /**
     * Puts the item at index in the middle without animation. An index outside the items is
     * ignored.
     */
    public void setDefault(int index) {
        if (index < 0 || index >= mData.size()) {
            return;
        }
        // Stopping the snap first keeps a running animation from moving the wheel away from this
        // index again.
        stopSnap();
        setSelectedIndex(index);
        invalidate();
    }

    public void setOnSelectListener(OnSelectListener listener) {
        mOnSelectListener = listener;
    }

    private void setSelectedIndex(int index) {
        mSelected = clampIndex(index);
        mPosition = mSelected;
    }

    private int clampIndex(int index) {
        // With an empty list the index becomes -1 here and then 0 below, so callers still get 0.
        if (index >= mData.size()) {
            index = mData.size() - 1;
        }
        return index < 0 ? 0 : index;
    }

    private float getItemHeight() {
        // Example: a view 200 px high with 10 px padding at the top and bottom leaves 180 px, so
        // each of the five rows is 36 px.
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        return height > 0 ? (float) height / SHOW_COUNT : mItemHeightDefault;
    }

    private String getText(int index) {
        return index >= 0 && index < mData.size() ? mData.get(index) : "";
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mTextPaint.setTextSize(mSelectedTextSize);
        float textWidth = 0;
        for (String text : mData) {
            textWidth = Math.max(textWidth, mTextPaint.measureText(text));
        }
        int desiredWidth = (int) (textWidth + mTextPadding * 2 + 0.5f) + getPaddingLeft() + getPaddingRight();
        // Height asks for five rows of the default height; resolveSize then lets an exact or
        // at-most spec override both wishes.
        int desiredHeight = (int) (mItemHeightDefault * SHOW_COUNT + 0.5f) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(desiredWidth, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(desiredHeight, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float itemHeight = getItemHeight();
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float centerX = (left + right) / 2;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float maxTextWidth = right - left - mTextPadding * 2;

        canvas.save();
        // Rows that scroll past the padding are cut off at its edge.
        canvas.clipRect(left, getPaddingTop(), right, getHeight() - getPaddingBottom());

        // half is 3, one more than the rows shown on each side, so a row scrolling in is drawn
        // too. Example: at mPosition 2.4, items 0 to 6 are drawn, limited by the list size.
        int half = SHOW_COUNT / 2 + 1;
        int first = Math.max(0, (int) Math.floor(mPosition) - half);
        int last = Math.min(mData.size() - 1, (int) Math.ceil(mPosition) + half);
        for (int i = first; i <= last; i++) {
            float distance = Math.abs(i - mPosition);
            // Size and colour blend from the selected style to the normal one over one item.
            float blend = Math.min(1f, distance);
            // Example: an item half an item from the middle (blend 0.5) gets the size midway
            // between the selected and normal sizes.
            float textSize = mSelectedTextSize + (mNormalTextSize - mSelectedTextSize) * blend;
            mTextPaint.setTextSize(textSize);
            String text = mData.get(i);
            float textWidth = mTextPaint.measureText(text);
            // When maxTextWidth is zero or negative in a very narrow view, nothing is shrunk.
            // Example: a 150 px text in a 100 px column is drawn at two thirds of its size.
            if (maxTextWidth > 0 && textWidth > maxTextWidth) {
                // Too long for the column: shrink this item to the width.
                mTextPaint.setTextSize(textSize * maxTextWidth / textWidth);
            }
            mTextPaint.setColor(blendColor(SELECTED_TEXT_COLOR, NORMAL_TEXT_COLOR, blend));
            // Items fade out towards the edges.
            float alpha = 1f - Math.min(1f, distance / half) * 0.8f;
            // Alpha falls from 255 in the middle to 51 at three items away: distance 1.5 gives 1 -
            // 0.5 * 0.8 = 0.6, so 153.
            mTextPaint.setAlpha((int) (255 * alpha));

            float itemCenterY = centerY + (i - mPosition) * itemHeight;
            Paint.FontMetrics fm = mTextPaint.getFontMetrics();
            // ascent is negative, so subtracting the mean of ascent and descent puts the glyphs'
            // vertical centre on the row centre.
            float baseline = itemCenterY - (fm.ascent + fm.descent) / 2;
            canvas.drawText(text, centerX, baseline, mTextPaint);
        }
        canvas.restore();

        // The lines are drawn after restore, outside the clip, half a row above and below the
        // centre, framing the middle row.
        float lineTop = centerY - itemHeight / 2;
        float lineBottom = centerY + itemHeight / 2;
        canvas.drawLine(left, lineTop, right, lineTop, mLinePaint);
        canvas.drawLine(left, lineBottom, right, lineBottom, mLinePaint);
    }

    /**
     * Mixes each ARGB channel linearly. Example: at fraction 0.5, red 0x33 and 0x99 give 51 + (153
     * - 51) * 0.5 = 102, or 0x66. The fraction is not clamped; onDraw keeps it between 0 and 1.
     */
    private static int blendColor(int from, int to, float fraction) {
        int a = (int) (((from >>> 24) & 0xff) + (((to >>> 24) & 0xff) - ((from >>> 24) & 0xff)) * fraction);
        int r = (int) (((from >> 16) & 0xff) + (((to >> 16) & 0xff) - ((from >> 16) & 0xff)) * fraction);
        int g = (int) (((from >> 8) & 0xff) + (((to >> 8) & 0xff) - ((from >> 8) & 0xff)) * fraction);
        int b = (int) ((from & 0xff) + ((to & 0xff) - (from & 0xff)) * fraction);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the gesture to other views, so a disabled or empty wheel takes no
        // touches.
        if (!isEnabled() || mData.isEmpty()) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);

        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Catching the wheel mid-snap stops it where it is, and the cancelled snap sends
                // no endSelect.
                stopSnap();
                mDownY = y;
                mLastY = y;
                mIsDragging = false;
                // Keeps a scrolling parent from taking the gesture.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mIsDragging && Math.abs(y - mDownY) > mTouchSlop) {
                    mIsDragging = true;
                }
                if (mIsDragging) {
                    // Dragging down brings earlier items into the middle.
                    setPosition(mPosition - (y - mLastY) / getItemHeight(), true);
                }
                // Updated even before the slop is passed, so the first drag step moves only by the
                // last event's delta, not by the whole slop.
                mLastY = y;
                break;
            case MotionEvent.ACTION_UP: {
                int target;
                if (mIsDragging) {
                    // Velocity in px per second, capped at the platform's maximum fling velocity
                    // and positive when the finger moves down.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaximumFlingVelocity);
                    float velocity = mVelocityTracker.getYVelocity();
                    // Example: at 4.2, with 1200 px/s downward and 36 px rows, the fling goes back
                    // 1200 * 0.15 / 36 = 5 items; round(-0.8) is -1, which clampIndex turns into
                    // 0.
                    target = Math.round(mPosition - velocity * FLING_SECONDS / getItemHeight());
                } else {
                    // A tap moves the tapped item into the middle.
                    float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
                    // Example: a tap 72 px below the centre with 36 px rows targets the item two
                    // after the current one.
                    target = Math.round(mPosition + (y - centerY) / getItemHeight());
                }
                snapTo(clampIndex(target));
                recycleVelocityTracker();
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                snapTo(clampIndex(Math.round(mPosition)));
                recycleVelocityTracker();
                break;
            default:
                break;
        }
        return true;
    }

    private void recycleVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        mIsDragging = false;
    }

    /**
     * Moves the wheel, kept between the first and the last item. With notify, a change of the
     * item nearest the middle is reported through selecting.
     */
    private void setPosition(float position, boolean notify) {
        // max is 0 for an empty list, so the position stays at 0.
        float max = Math.max(0, mData.size() - 1);
        mPosition = Math.max(0, Math.min(max, position));
        // Rounding picks the nearest item: 2.49 selects 2 and 2.5 selects 3.
        int selected = clampIndex(Math.round(mPosition));
        if (selected != mSelected) {
            mSelected = selected;
            if (notify && mOnSelectListener != null) {
                mOnSelectListener.selecting(mSelected, getText(mSelected));
            }
        }
        invalidate();
    }

    private void snapTo(final int index) {
        stopSnap();
        float distance = Math.abs(index - mPosition);
        // Already on the target: there is no animation, but the listener still hears endSelect.
        if (distance < 0.001f) {
            setPosition(index, true);
            notifyEndSelect();
            return;
        }
        // Example: 2 items away gives 150 + 120 = 270 ms; 6 items away would give 510 and is
        // capped at 500.
        int duration = (int) Math.min(SNAP_DURATION_MAX, SNAP_DURATION_MIN + distance * 60);
        mSnapAnimator = ValueAnimator.ofFloat(mPosition, index);
        mSnapAnimator.setDuration(duration);
        mSnapAnimator.setInterpolator(new DecelerateInterpolator());
        mSnapAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame goes through setPosition, so selecting fires as items pass the
                // middle.
                setPosition((Float) animation.getAnimatedValue(), true);
            }
        });
        mSnapAnimator.addListener(new AnimatorListenerAdapter() {
            // cancel() also ends the animator, so onAnimationEnd runs after onAnimationCancel;
            // this flag keeps a cancelled snap from jumping to its target or reporting endSelect.
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // stopSnap clears the field before cancelling, and a newer snap may already be
                // stored there, so only the animator that is still current clears it.
                if (mSnapAnimator == animation) {
                    mSnapAnimator = null;
                }
                if (!mCancelled) {
                    setPosition(index, true);
                    notifyEndSelect();
                }
            }
        });
        mSnapAnimator.start();
    }

    private void stopSnap() {
        if (mSnapAnimator != null) {
            ValueAnimator animator = mSnapAnimator;
            mSnapAnimator = null;
            animator.cancel();
        }
    }

    private void notifyEndSelect() {
        // An empty list reports nothing, so endSelect never carries the 0 that clampIndex gives
        // when there are no items.
        if (mOnSelectListener != null && !mData.isEmpty()) {
            mOnSelectListener.endSelect(mSelected, getText(mSelected));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Lands on the target at once rather than leaving the wheel between two items.
        if (mSnapAnimator != null) {
            // end() runs the end callback without a cancel, so the listener still hears endSelect
            // for the target.
            mSnapAnimator.end();
        }
        super.onDetachedFromWindow();
    }

    public interface OnSelectListener {
        /**
         * The wheel has stopped with the item at id in the middle.
         */
        void endSelect(int id, String text);

        /**
         * The item at id has moved into the middle while the wheel is still moving.
         */
        void selecting(int id, String text);
    }
}
