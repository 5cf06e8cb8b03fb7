/*
 * A ViewPager that swallows the IllegalArgumentException its touch interception can throw during
 * multi-touch gestures on zoomable pages, and carries on.
 */
package com.cyverio.android.widget.gallery.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager for zoomable pages. A pinch on an image can make ViewPager's interception read a
 * pointer index that no longer exists and throw IllegalArgumentException ("pointerIndex out of
 * range"); that event is then simply not intercepted.
 */
public class HackyViewPager extends ViewPager {

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // Returning false leaves the event with the child page, so the pinch continues on the
            // image and the pager does not start a swipe from it.
            return false;
        }
    }
}
