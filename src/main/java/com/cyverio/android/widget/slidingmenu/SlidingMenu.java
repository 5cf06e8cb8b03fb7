/*
 * Holds two full-size frames, the menu (mBehind) and the content (mAbove), both placed at the left
 * edge. Opening slides only the content, by translation, and the menu never moves. mOpenFraction,
 * from 0 to 1, drives everything: setOpenFraction shifts the content by the menu width times the
 * fraction, drawChild derives the fade and the shadow from it, and onLayout reapplies it after a
 * resize. toggle sets mIsMenuShowing at once and starts a ValueAnimator that feeds
 * setOpenFraction. Interception takes only a down on the content strip while the menu shows, and
 * onTouchEvent closes the menu on the matching up.
 */
package com.cyverio.android.widget.slidingmenu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

/**
 * A menu that lies behind the activity's content. toggle() slides the content to the right until
 * only the behind offset of it is still showing, which reveals the menu on the left, and slides it
 * back. While the menu shows, a tap on the visible strip of content closes it. The menu is dimmed
 * by the fade degree while the content covers it, and the content casts the shadow drawable onto
 * the menu along its left edge.
 */
public class SlidingMenu extends ViewGroup {

    /**
     * The menu is on the left of the content; the only side supported.
     */
    public static final int LEFT = 0;

    /**
     * attachToActivity: the menu slides with the activity's content view only, the window decor
     * stays put.
     */
    public static final int SLIDING_CONTENT = 1;

    /**
     * This is the time in milliseconds for a full slide from 0 to 1; a shorter slide gets a
     * proportional share.
     */
    private static final int ANIMATION_DURATION = 250;

    /**
     * The menu frame is measured to the view's width minus the behind offset, laid out at the
     * left, and drawn first so it lies underneath.
     */
    private final FrameLayout mBehind;
    /**
     * The content frame is always full width; only its translation changes.
     */
    private final FrameLayout mAbove;
    private Drawable mShadowDrawable;
    private int mShadowWidth;
    /**
     * These pixels also fix the menu width, which is the view's width minus this value.
     */
    private int mBehindOffset;
    private float mFadeDegree;
    /**
     * The paint is black, and drawChild sets its alpha on every frame.
     */
    private final Paint mFadePaint = new Paint();

    /**
     * How far the menu is open: 0 closed, 1 fully open.
     */
    private float mOpenFraction;
    /**
     * This is the state toggle aims for, so it can be true while the content is still sliding
     * open.
     */
    private boolean mIsMenuShowing;
    /**
     * The running slide is kept so that a new toggle can cancel it and continue from the current
     * fraction.
     */
    private ValueAnimator mAnimator;

    /**
     * This is true from an intercepted down until its up or cancel, and while it is true the
     * gesture goes to the close-on-tap branch of onTouchEvent.
     */
    private boolean mIsClosingByTap;

    public SlidingMenu(Context context) {
        super(context);
        mBehind = new FrameLayout(context);
        mAbove = new FrameLayout(context);
        // The order of addView sets the drawing order: the menu is drawn first and the content
        // over it.
        addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The menu stays hidden until the first open, and setOpenFraction hides it again whenever
        // the fraction returns to 0.
        mBehind.setVisibility(View.INVISIBLE);
        mFadePaint.setColor(Color.BLACK);
    }

    /**
     * Only LEFT is supported.
     */
    public void setMode(int mode) {
        if (mode != LEFT) {
            throw new IllegalArgumentException("Only LEFT is supported: " + mode);
        }
    }

    public void setShadowWidthRes(int resId) {
        mShadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    @SuppressWarnings("deprecation")
    public void setShadowDrawable(int resId) {
        mShadowDrawable = getResources().getDrawable(resId);
        invalidate();
    }

    /**
     * The width of content that stays visible beside the open menu.
     */
    public void setBehindOffsetRes(int resId) {
        mBehindOffset = getResources().getDimensionPixelSize(resId);
        // A layout is requested because the offset changes the menu's measured width.
        requestLayout();
    }

    /**
     * How dark the menu is while covered: 0 not at all, 1 black. It brightens as the menu opens.
     */
    public void setFadeDegree(float fadeDegree) {
        // Out-of-range values are clamped, so 1.5 becomes 1 and -0.2 becomes 0.
        mFadeDegree = Math.max(0f, Math.min(1f, fadeDegree));
        invalidate();
    }

    /**
     * Inflates the layout as the menu, replacing any earlier one.
     */
    public void setMenu(int layoutResId) {
        mBehind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, mBehind, true);
    }

    /**
     * Replaces the content above the menu.
     */
    public void setContent(View content) {
        mAbove.removeAllViews();
        // A view can have only one parent, and addView throws for a view that still has one, so
        // the content is detached first.
        if (content.getParent() != null) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        mAbove.addView(content, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Moves the activity's content view into this menu and puts the menu where the content was.
     * Call after setContentView; findViewById on the activity still finds the content's views.
     * slideStyle is SLIDING_CONTENT, the only style supported.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        if (getParent() != null) {
            throw new IllegalStateException("This SlidingMenu is already attached");
        }
        ViewGroup contentParent = activity.findViewById(android.R.id.content);
        // The first child of the content frame is the view set with setContentView; without one,
        // the menu is attached with empty content.
        View content = contentParent.getChildAt(0);
        if (content != null) {
            contentParent.removeView(content);
            setContent(content);
        }
        // The menu takes the place and full size of the old content, so the content's views stay
        // in the activity's hierarchy.
        contentParent.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public boolean isMenuShowing() {
        return mIsMenuShowing;
    }

    /**
     * Opens the menu if it is closed, otherwise closes it, animated.
     */
    public void toggle() {
        if (mIsMenuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    private void showMenu() {
        mIsMenuShowing = true;
        mBehind.setVisibility(View.VISIBLE);
        animateTo(1f);
    }

    private void showContent() {
        mIsMenuShowing = false;
        animateTo(0f);
    }

    private void animateTo(float target) {
        if (mAnimator != null) {
            // Cancelling first stops two animators from driving setOpenFraction at once, and the
            // new slide starts from wherever the old one stopped.
            mAnimator.cancel();
        }
        final ValueAnimator animator = ValueAnimator.ofFloat(mOpenFraction, target);
        // The duration scales with the distance, so a slide from 0.4 to 1 lasts 250 * 0.6 = 150
        // ms, and no distance gives 0 ms.
        animator.setDuration((long) (ANIMATION_DURATION * Math.abs(target - mOpenFraction)));
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOpenFraction((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The field is cleared only if no newer animation has replaced this one.
                if (mAnimator == animator) {
                    mAnimator = null;
                }
            }
        });
        mAnimator = animator;
        animator.start();
    }

    private void setOpenFraction(float fraction) {
        mOpenFraction = fraction;
        // With a width of 1080 and an offset of 200 the menu is 880 wide, so a fraction of 0.5
        // moves the content 440 px to the right.
        mAbove.setTranslationX(getMenuWidth() * fraction);
        // A closed menu takes no touches that the content lets through.
        mBehind.setVisibility(fraction > 0f ? View.VISIBLE : View.INVISIBLE);
        // The redraw lets drawChild update the fade and the shadow for the new fraction.
        invalidate();
    }

    private int getMenuWidth() {
        // The width is never negative, even before the first layout when getWidth is 0.
        return Math.max(0, getWidth() - mBehindOffset);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This takes the size the parent offers, and 0 when the spec is UNSPECIFIED.
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        // This is the same formula as getMenuWidth but uses the new width, because getWidth still
        // holds the old one during measure.
        int menuWidth = Math.max(0, width - mBehindOffset);
        mBehind.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        mAbove.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        // The menu keeps its measured width, so it does not reach under the offset strip on the
        // right.
        mBehind.layout(0, 0, mBehind.getMeasuredWidth(), height);
        mAbove.layout(0, 0, width, height);
        // Keeps an open menu open across a size change, such as a rotation.
        mAbove.setTranslationX(getMenuWidth() * mOpenFraction);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // The child is drawn first, so the fade or the shadow lands on top of it.
        boolean result = super.drawChild(canvas, child, drawingTime);
        // The alpha falls as the menu opens: at a fade degree of 0.6 and a fraction of 0.25 it is
        // 255 * 0.6 * 0.75 = 114, and a fully open menu is not dimmed.
        if (child == mBehind && mFadeDegree > 0 && mOpenFraction < 1f && mBehind.getVisibility() == View.VISIBLE) {
            // dim the uncovered part of the menu
            mFadePaint.setAlpha((int) (255 * mFadeDegree * (1f - mOpenFraction)));
            // The rectangle ends at the content's current left edge, because the content frame is
            // drawn over everything to its right.
            canvas.drawRect(0, 0, mAbove.getLeft() + mAbove.getTranslationX(), getHeight(), mFadePaint);
        } else if (child == mAbove && mShadowDrawable != null && mShadowWidth > 0 && mOpenFraction > 0f) {
            // The shadow fills the mShadowWidth strip just left of the content's edge, over the
            // menu, and is drawn after the content frame.
            int contentLeft = (int) (mAbove.getLeft() + mAbove.getTranslationX());
            mShadowDrawable.setBounds(contentLeft - mShadowWidth, 0, contentLeft, getHeight());
            mShadowDrawable.draw(canvas);
        }
        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While the menu shows, touches on the visible strip of content close it instead of
        // reaching the content.
        if (mIsMenuShowing && ev.getActionMasked() == MotionEvent.ACTION_DOWN && isOnContent(ev.getX())) {
            // Returning true sends this down and the rest of its gesture to onTouchEvent, and the
            // content receives a cancel.
            mIsClosingByTap = true;
            return true;
        }
        // In all other cases every touch, drags included, reaches the content and the menu; the
        // menu opens only through toggle.
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mIsClosingByTap) {
            // Events that do not belong to an intercepted tap get the default handling.
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                mIsClosingByTap = false;
                // The position is checked again so that a drag ending over the menu does not close
                // it, and nothing happens if toggle has closed it meanwhile.
                if (mIsMenuShowing && isOnContent(event.getX())) {
                    showContent();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mIsClosingByTap = false;
                break;
            default:
                break;
        }
        // Every event of the tap is consumed, so the rest of the gesture keeps arriving here.
        return true;
    }

    private boolean isOnContent(float x) {
        // The content's left edge moves with the translation: fully open on a 1080 px view with an
        // offset of 200, touches at x 880 or more count as content.
        return x >= mAbove.getLeft() + mAbove.getTranslationX();
    }
}
