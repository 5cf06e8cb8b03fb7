/*
 * Passes every onSizeChanged call, with the new and old sizes, to a single optional listener;
 * setting another listener replaces the first, and null stops the reports.
 */
package com.cyverio.android.template.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that reports its size changes, for example when the soft keyboard resizes the
 * window.
 */
public class ResizeFrameLayout extends FrameLayout {

    private OnResizeListener mOnResizeListener;

    public ResizeFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnResizeListener(OnResizeListener listener) {
        mOnResizeListener = listener;
    }

    /**
     * The first layout reports too, with old sizes of 0.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A listener set after a size change does not hear about it; nothing is replayed.
        if (mOnResizeListener != null) {
            mOnResizeListener.onResize(w, h, oldw, oldh);
        }
    }

    public interface OnResizeListener {
        void onResize(int w, int h, int oldw, int oldh);
    }
}
