/*
 * Inflates the same layout resource twice into a frame and flips between the two copies with a
 * horizontal slide. toLeft and toRight animate the displayed copy out and the other copy in. The
 * listener on the incoming animation swaps mWhichChild and resets mState when the slide ends, and
 * isTryMove blocks new slides while one is running. The width captured in onLayout sets the slide
 * distance. The page listener receives the copy about to be shown, so a caller can fill it as the
 * slide starts.
 */
package com.cyverio.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.cyverio.android.R;

public class ChangeTempletePager extends FrameLayout {
	
	/**
	 * Length of each slide in milliseconds, shared by the outgoing and incoming animations.
	 */
	private static final int DURATION = 300;
	private static final int STATE_DOING_LEFT = 1;
	private static final int STATE_NORMAL = 2;
	private static final int STATE_DOING_RIGHT = 3;
	/**
	 * A new slide can start only in STATE_NORMAL; the listeners switch to a doing state when an
	 * animation starts and return here when it ends.
	 */
	private int mState = STATE_NORMAL;
	/**
	 * Index of the displayed child, 0 or 1. After init it is 1, the copy added last, which draws
	 * on top in the frame.
	 */
	private int mWhichChild;
	private int mChildWidth,mChildHeight;
	private View mFristView,mSecoundView;
	private Context mContext;
	private OnPageChangeListener mOnPageChangeListener;
	
	/**
	 * Attached only to the incoming animation in toLeft, so the index flips once per slide, not
	 * once per view.
	 */
	Animation.AnimationListener mLeftAnimListener = new Animation.AnimationListener() {
		public void onAnimationStart(Animation a) {
			mState = STATE_DOING_LEFT;
		}

		public void onAnimationRepeat(Animation a) {
			// Nothing to do
		}

		public void onAnimationEnd(Animation a) {
			// Swaps 0 and 1, so the copy that slid in becomes the current one.
			mWhichChild = mWhichChild == 0 ? 1 : 0;
			mState = STATE_NORMAL;
		}
	};
	
	/**
	 * Same as mLeftAnimListener except for the state it records while the slide runs.
	 */
	Animation.AnimationListener mRightAnimListener = new Animation.AnimationListener() {
		public void onAnimationStart(Animation a) {
			mState = STATE_DOING_RIGHT;
		}

		public void onAnimationRepeat(Animation a) {
			// Nothing to do
		}

		public void onAnimationEnd(Animation a) {
			mWhichChild = mWhichChild == 0 ? 1 : 0;
			mState = STATE_NORMAL;
		}
	};
	
	public ChangeTempletePager(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		init(attrs);
	}
	
	private void init(AttributeSet attrs){
		TypedArray a = mContext.obtainStyledAttributes(attrs,R.styleable.ChangeTempletePager);
		int content = a.getResourceId(R.styleable.ChangeTempletePager_content, 0);
		// The content attribute must name a layout; without one the constructor throws.
		if (content == 0) {
            throw new IllegalArgumentException(a.getPositionDescription() +
                    ": The content attribute is required and must refer " +
                            "to a valid child.");
        }
		a.recycle();
		RelativeLayout.LayoutParams firstParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		// Inflated with no parent, so the params passed to addView govern the copy.
		mFristView = LayoutInflater.from(mContext).inflate(content, null);
		mFristView.setId(1);
		addView(mFristView, firstParams);
		RelativeLayout.LayoutParams secoundParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		mSecoundView = LayoutInflater.from(mContext).inflate(content, null);
		mSecoundView.setId(2);
		addView(mSecoundView, secoundParams);
		// With two children this is 1: the second copy starts as current and the first as next.
		mWhichChild = getChildCount() - 1;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onLayout(boolean isChanged, int left, int top, int right,
			int bottom) {
		super.onLayout(isChanged, left, top, right, bottom);
		// Sizes are captured at the first layout that reports a non-zero size and are kept after
		// that.
		if (mChildWidth == 0) {
			mChildWidth = getWidth();
		}
		if (mChildHeight == 0) {
			mChildHeight = getHeight();
		}
		// Both copies share the same origin and size and overlap; only the animations move them
		// apart.
		getCurrentView().layout(0, 0, mChildWidth, mChildHeight);
		getNextView().layout(0, 0, mChildWidth, mChildHeight);
	}
	
	public void toLeft(){
		if (isTryMove()) {
			// Moves the current copy from its place to one width right, e.g. 0 to 480 on a
			// 480-pixel pager; fill-after keeps it there after the end.
			TranslateAnimation slideOut = new TranslateAnimation(0.0F, mChildWidth, 0.0F, 0.0F);
			slideOut.setDuration(DURATION);
			slideOut.setFillAfter(true);
			getCurrentView().startAnimation(slideOut);
			// The incoming copy starts one width left (-480) and ends at 0, so both copies move
			// right together.
			TranslateAnimation slideIn = new TranslateAnimation(-mChildWidth, 0.0F, 0.0F, 0.0F);
			slideIn.setDuration(DURATION);
			slideIn.setFillAfter(true);
			slideIn.setAnimationListener(mLeftAnimListener);
			getNextView().startAnimation(slideIn);
			// Fires as the slide starts, with the incoming copy, not after the animation ends.
			if (mOnPageChangeListener != null) {
				mOnPageChangeListener.onPageScroll(getNextView());
			}
		}
	}
	
	/**
	 * True when no slide is running; toLeft and toRight do nothing otherwise.
	 */
	public boolean isTryMove(){
		return mState == STATE_NORMAL;
	}
	
	public void toRight(){
		if(isTryMove()){
			// Mirror of toLeft: the current copy leaves to the left and the other copy enters from
			// the right.
			TranslateAnimation slideOut = new TranslateAnimation(0.0F, -mChildWidth, 0.0F, 0.0F);
			slideOut.setDuration(DURATION);
			slideOut.setFillAfter(true);
			getCurrentView().startAnimation(slideOut);
			TranslateAnimation slideIn = new TranslateAnimation(mChildWidth, 0.0F, 0.0F, 0.0F);
			slideIn.setDuration(DURATION);
			slideIn.setFillAfter(true);
			slideIn.setAnimationListener(mRightAnimListener);
			getNextView().startAnimation(slideIn);
			if(mOnPageChangeListener != null){
				mOnPageChangeListener.onPageScroll(getNextView());
			}
		}
	}
	
	public View getCurrentView(){
		return getChildAt(getDisplayedChild());
	}
	
	private View getNextView() {
        // Wraps 1 to 0, so with two children the next view is the other copy.
        int which = getDisplayedChild() + 1;
        if (which >= getChildCount()) {
            which = 0;
        }
        return getChildAt(which);
    }

    private int getDisplayedChild() {
        return mWhichChild;
    }
    
	public interface OnPageChangeListener{
		void onPageScroll(View view);
	}
	
	/**
	 * Reports the current copy as soon as a listener is set, so the visible page can be filled
	 * right away.
	 */
	public void setOnPageChangeListerner(OnPageChangeListener listener){
		mOnPageChangeListener = listener;
		if (mOnPageChangeListener != null) {
			mOnPageChangeListener.onPageScroll(getCurrentView());
		}
	}

}
