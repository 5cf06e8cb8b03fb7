/*
 * Resizes the activity's content child to follow the soft keyboard in a fullscreen window.
 * assistActivity creates an instance that registers a global layout listener on that child. On
 * each layout pass the bottom of the visible frame is compared with the last value seen. When it
 * changes, the child's height is set from it or reset to the original layout height.
 */
package com.cyverio.android.template;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * In a fullscreen window adjustResize has no effect, so the soft keyboard covers the bottom of the
 * content instead of shrinking it (Android issue 5497). This watches the visible frame of the
 * window and sets the height of the content view's child to it, so the layout shrinks while the
 * keyboard shows and grows back when it hides.
 */
public class AndroidBug5497Workaround {

    /**
     * Call after setContentView. The listener stays for the life of the activity's views.
     */
    public static void assistActivity(Activity activity) {
        // The instance is not stored; the listener registered in the constructor keeps it alive as
        // long as the view tree does.
        new AndroidBug5497Workaround(activity);
    }

    private final View mChildOfContent;
    private final FrameLayout.LayoutParams mFrameLayoutParams;
    /**
     * The height the layout asked for, put back once the keyboard hides.
     */
    private final int mOriginalHeight;
    /**
     * Starts at 0, so the first layout pass always runs the resize logic.
     */
    private int mUsableHeightPrevious;

    private AndroidBug5497Workaround(Activity activity) {
        // This frame holds the layout passed to setContentView, and its first child is that
        // layout.
        FrameLayout content = activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        mFrameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
        mOriginalHeight = mFrameLayoutParams.height;
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        if (usableHeightNow != mUsableHeightPrevious) {
            // The root view's height is the whole window, used as the height with no keyboard.
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            int height;
            // Example: a root of 2000 and a visible bottom of 1200 differ by 800, which is more
            // than 500, so the keyboard counts as showing.
            if (heightDifference > usableHeightSansKeyboard / 4) {
                // More than a quarter of the window is covered: the keyboard is showing, so the
                // child ends where the visible frame ends.
                int[] location = new int[2];
                mChildOfContent.getLocationOnScreen(location);
                // Subtracting the child's top turns the screen coordinate into a height: a child
                // at y 80 with a visible bottom of 1200 gets 1120.
                height = Math.max(0, usableHeightNow - location[1]);
            } else {
                // keyboard hidden
                height = mOriginalHeight;
            }
            mUsableHeightPrevious = usableHeightNow;
            // requestLayout fires this listener again, but the usable height is unchanged then, so
            // that pass does nothing.
            if (mFrameLayoutParams.height != height) {
                mFrameLayoutParams.height = height;
                mChildOfContent.requestLayout();
            }
        }
    }

    /**
     * Bottom of the area that the keyboard leaves visible, in screen coordinates.
     */
    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        return r.bottom;
    }
}
