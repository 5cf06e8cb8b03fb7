/*
 * Shows four image buttons as a cross around a point over a template and reports taps and the end
 * of hiding through OnSupensionCallback. setLocation clamps the point, lays one button out on each
 * side of it, and snaps all four onto the point with zero-length translations. show then springs
 * them outward while scaling them up. hide pulls them back in while scaling them down, then makes
 * the layout invisible. Call setLocation before show, because show only animates translations back
 * to zero from wherever setLocation or hide left them.
 */
package com.cyverio.android.template.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.cyverio.android.R;
import com.cyverio.android.library.utils.DisplayUtil;
import com.cyverio.android.template.entity.TemplateContext;

@SuppressLint("NewApi")
public class SuspensionLayout extends FrameLayout implements View.OnClickListener{

	/**
	 * Length in ms of every translation and scale animation in show and hide; setLocation uses
	 * zero instead.
	 */
	private static final int DURATION = 250;
	
	private ImageButton mCropBtn;
	
	private ImageButton mEditBtn;
	private ImageButton mRotationBtn;
	private ImageButton mReplaceBtn;
	
	private Context mContext;
	/**
	 * Gap in px between the anchor point and the nearest edge of each button, set from 30dip in
	 * init.
	 */
	private int spacing;
	
	/**
	 * Half the side of each square button in px (25dip), so each button is 2 * mButtonRadius wide
	 * and high.
	 */
	private int mButtonRadius;
	
	/**
	 * Receives button ids on click and the end of hide; it may be null, and every use checks for
	 * that.
	 */
	private OnSupensionCallback mListener;
	
	public SuspensionLayout(Context context) {
        super(context);
        init(context);
    }

    public SuspensionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SuspensionLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
	
    
    public void setListener(OnSupensionCallback listener) {
    	mListener = listener;
    }
    
	/**
	 * Builds the four buttons once per instance. Each button's id is one of the
	 * OnSupensionCallback handler constants, so onClick can forward v.getId() unchanged. All four
	 * share this view as their click listener. The layout starts INVISIBLE and transparent, and
	 * each button sits at the frame's top-left corner until setLocation gives it margins.
	 */
	private void init(Context context) {
    	this.mContext = context;
    	mButtonRadius = DisplayUtil.dip2px(getContext(), 25f);
    	mCropBtn = new ImageButton(mContext);
    	mCropBtn.setId(OnSupensionCallback.HANDLER_CROP);
    	mEditBtn = new ImageButton(mContext);
    	mEditBtn.setId(OnSupensionCallback.HANDLER_FILTER);
    	mRotationBtn = new ImageButton(mContext);
    	mRotationBtn.setId(OnSupensionCallback.HANDLER_ROTATION);
    	mReplaceBtn = new ImageButton(mContext);
    	mReplaceBtn.setId(OnSupensionCallback.HANDLER_REPLACE);
    	
    	mCropBtn.setBackgroundResource(R.drawable.template_edit_photo_clip);
    	mEditBtn.setBackgroundResource(R.drawable.template_edit_photo_filter);
    	mRotationBtn.setBackgroundResource(R.drawable.template_edit_photo_rotation);
    	mReplaceBtn.setBackgroundResource(R.drawable.template_edit_photo_replace);
    	
    	mCropBtn.setOnClickListener(this);
    	mEditBtn.setOnClickListener(this);
    	mRotationBtn.setOnClickListener(this);
    	mReplaceBtn.setOnClickListener(this);
    	
    	spacing = DisplayUtil.dip2px(mContext, 30f);//spacing 30dip
    	
    	setBackgroundColor(Color.TRANSPARENT);
    	
    	setVisibility(View.INVISIBLE);
    	int width = mButtonRadius*2;
	    LayoutParams paramsCrop = new LayoutParams(width, width);
	    LayoutParams paramEdit = new LayoutParams(width, width);
	    LayoutParams paramRotation = new LayoutParams(width, width);
	    LayoutParams paramReplace = new LayoutParams(width, width);
    	
	    addView(mCropBtn, paramsCrop);
        addView(mEditBtn, paramEdit);
        addView(mRotationBtn, paramRotation);
        addView(mReplaceBtn, paramReplace);
    }
	
	/**
	 * Lays out the buttons around the point (x, y): crop below, edit above, rotation right and
	 * replace left. With r = mButtonRadius, x is clamped to [spacing + 2r, templateWidth - spacing
	 * - 2r] and y to [spacing + 2r, templateHeight - spacing - 2r]; inside that range the outer
	 * edges of the buttons stay within the template. Example: r = 50 and spacing = 60 px on a 720
	 * px wide template give limits 160 and 560, so x = 100 becomes 160 and the replace button's
	 * left margin is 160 - 60 - 100 = 0. If the upper limit falls below the lower one, Math.min
	 * makes the upper limit win.
	 */
	public void setLocation(int x, int y, TemplateContext context) {
		int leftLimit = spacing + mButtonRadius*2;
		int rightLimit = context.getTemplateWidth() - spacing - mButtonRadius*2;
		int topLimit = context.getTemplateHeight() - spacing - mButtonRadius*2;
		
		x = Math.min(rightLimit, Math.max(leftLimit, x));
		y = Math.min(topLimit, Math.max(leftLimit, y));
		ViewGroup.MarginLayoutParams mCropLayoutParams = (MarginLayoutParams) mCropBtn.getLayoutParams();
		mCropLayoutParams.leftMargin = x - mButtonRadius;
        // The top edge sits spacing below y, so the crop button's center is at y + spacing + r.
        mCropLayoutParams.topMargin = spacing + y;
        mCropBtn.setLayoutParams(mCropLayoutParams);
        
        MarginLayoutParams mEditMargin = (MarginLayoutParams) mEditBtn.getLayoutParams();
        mEditMargin.leftMargin = x - mButtonRadius;
        // The bottom edge ends spacing above y.
        mEditMargin.topMargin = y - spacing - mButtonRadius*2;
        mEditBtn.setLayoutParams(mEditMargin);
        
        MarginLayoutParams mRotationMargin = (MarginLayoutParams) mRotationBtn.getLayoutParams();
        // The left edge starts spacing right of x, and the top margin y - r centers the button
        // vertically on y.
        mRotationMargin.leftMargin = spacing + x;
        mRotationMargin.topMargin = y - mButtonRadius;
        mRotationBtn.setLayoutParams(mRotationMargin);
        
        MarginLayoutParams mReplaceMargin = (MarginLayoutParams) mReplaceBtn.getLayoutParams();
        // The right edge ends spacing left of x.
        mReplaceMargin.leftMargin = x - spacing -  mButtonRadius*2;
        mReplaceMargin.topMargin = y - mButtonRadius;
        mReplaceBtn.setLayoutParams(mReplaceMargin);
        
        
        // Zero-duration animators move each button spacing + r toward the point, so every center
        // lands on (x, y) and the buttons stack there until show animates them out. For crop, the
        // center at y + spacing + r shifted by -(spacing + r) ends at y.
        ObjectAnimator mCropAnim = ObjectAnimator.ofFloat(mCropBtn, "translationY", -spacing - mButtonRadius);
        mCropAnim.setDuration(0);
        mCropAnim.start();
        ObjectAnimator mReplaceAnim = ObjectAnimator.ofFloat(mReplaceBtn, "translationX", spacing + mButtonRadius);
        mReplaceAnim.setDuration(0);
        mReplaceAnim.start();
        
        ObjectAnimator mRotationAnim = ObjectAnimator.ofFloat(mRotationBtn, "translationX", -spacing - mButtonRadius);
        mRotationAnim.setDuration(0);
        mRotationAnim.start();
        
        ObjectAnimator mEditAnim = ObjectAnimator.ofFloat(mEditBtn, "translationY", spacing + mButtonRadius);
        mEditAnim.setDuration(0);
        mEditAnim.start();
	}
	
	/**
	 * Turns true as soon as show runs. It stays true for the whole hide animation, because the
	 * layout only becomes INVISIBLE when the edit button's translation ends.
	 */
	public boolean isShowing() {
		return getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Makes the layout visible and animates every translation to 0 over DURATION with an
	 * overshoot, so the buttons spring from the stacked point out to their laid-out places. If
	 * they are already at translation 0, only the scale-up is seen.
	 */
	public void show() {
		setVisibility(View.VISIBLE);
		
		// One overshoot interpolator is shared by the four translations and the scale sets started
		// in the listener.
		TimeInterpolator interpolator = new OvershootInterpolator();
		ObjectAnimator mCropAnim = ObjectAnimator.ofFloat(mCropBtn, "translationY", 0);
        mCropAnim.setDuration(DURATION);
        mCropAnim.setInterpolator(interpolator);
        mCropAnim.start();
        ObjectAnimator mReplaceAnim = ObjectAnimator.ofFloat(mReplaceBtn, "translationX", 0);
        mReplaceAnim.setDuration(DURATION);
        mReplaceAnim.setInterpolator(interpolator);
        mReplaceAnim.start();
        
        ObjectAnimator mRotationAnim = ObjectAnimator.ofFloat(mRotationBtn, "translationX", 0);
        mRotationAnim.setDuration(DURATION);
        mRotationAnim.setInterpolator(interpolator);
        mRotationAnim.start();
        
        ObjectAnimator mEditAnim = ObjectAnimator.ofFloat(mEditBtn, "translationY", 0);
        mEditAnim.setDuration(DURATION);
        mEditAnim.setInterpolator(interpolator);
        // The scale-up of all four buttons starts from this animation's start callback, so scaling
        // from 0 to 1 runs alongside the translations rather than after them.
        mEditAnim.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				AnimatorSet animatorSet = new AnimatorSet();
				ObjectAnimator scaleX = ObjectAnimator.ofFloat(mEditBtn, "scaleX", 0.0f, 1.0f);
				ObjectAnimator scaleY = ObjectAnimator.ofFloat(mEditBtn, "scaleY", 0.0f, 1.0f);
				animatorSet.setDuration(DURATION);
				animatorSet.play(scaleX).with(scaleY);
				animatorSet.setInterpolator(interpolator);
				animatorSet.start();
				
				AnimatorSet replaceAnimatorSet = new AnimatorSet();
				ObjectAnimator replaceScaleX = ObjectAnimator.ofFloat(mReplaceBtn, "scaleX", 0f, 1.0f);
				ObjectAnimator replaceScaleY = ObjectAnimator.ofFloat(mReplaceBtn, "scaleY", 0f, 1.0f);
				replaceAnimatorSet.setDuration(DURATION);
				replaceAnimatorSet.play(replaceScaleX).with(replaceScaleY);
				replaceAnimatorSet.setInterpolator(interpolator);
				replaceAnimatorSet.start();
				
				AnimatorSet cropAnimatorSet = new AnimatorSet();
				ObjectAnimator cropScaleX = ObjectAnimator.ofFloat(mCropBtn, "scaleX", 0f, 1.0f);
				ObjectAnimator cropScaleY = ObjectAnimator.ofFloat(mCropBtn, "scaleY", 0f, 1.0f);
				cropAnimatorSet.setDuration(DURATION);
				cropAnimatorSet.play(cropScaleX).with(cropScaleY);
				cropAnimatorSet.setInterpolator(interpolator);
				cropAnimatorSet.start();
				
				AnimatorSet mRotationAnimatorSet = new AnimatorSet();
				ObjectAnimator mRotationScaleX = ObjectAnimator.ofFloat(mRotationBtn, "scaleX", 0f, 1.0f);
				ObjectAnimator mRotationScaleY = ObjectAnimator.ofFloat(mRotationBtn, "scaleY", 0f, 1.0f);
				mRotationAnimatorSet.setDuration(DURATION);
				mRotationAnimatorSet.play(mRotationScaleX).with(mRotationScaleY);
				mRotationAnimatorSet.setInterpolator(interpolator);
				mRotationAnimatorSet.start();
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				
			}
		});
        mEditAnim.start();
        
	}
	
	/**
	 * Reverses show with the default interpolator: each button slides spacing + r back onto the
	 * point, and the edit animation's start callback scales all four from 1 to 0. The layout
	 * becomes INVISIBLE and the listener is told only when the edit translation ends. The other
	 * animations use the same DURATION but are not awaited.
	 */
	public void hide() {
		ObjectAnimator mCropAnim = ObjectAnimator.ofFloat(mCropBtn, "translationY", -spacing - mButtonRadius);
        mCropAnim.setDuration(DURATION);
        mCropAnim.start();
        ObjectAnimator mReplaceAnim = ObjectAnimator.ofFloat(mReplaceBtn, "translationX", spacing + mButtonRadius);
        mReplaceAnim.setDuration(DURATION);
        mReplaceAnim.start();
        
        ObjectAnimator mRotationAnim = ObjectAnimator.ofFloat(mRotationBtn, "translationX", -spacing - mButtonRadius);
        mRotationAnim.setDuration(DURATION);
        mRotationAnim.start();
        
        ObjectAnimator mEditAnim = ObjectAnimator.ofFloat(mEditBtn, "translationY", spacing + mButtonRadius);
        mEditAnim.setDuration(DURATION);
        mEditAnim.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				AnimatorSet animatorSet = new AnimatorSet();
				ObjectAnimator scaleX = ObjectAnimator.ofFloat(mEditBtn, "scaleX", 1.0f, 0f);
				ObjectAnimator scaleY = ObjectAnimator.ofFloat(mEditBtn, "scaleY", 1.0f, 0f);
				animatorSet.setDuration(DURATION);
				animatorSet.play(scaleX).with(scaleY);
				animatorSet.start();

				AnimatorSet replaceAnimatorSet = new AnimatorSet();
				ObjectAnimator replaceScaleX = ObjectAnimator.ofFloat(mReplaceBtn, "scaleX", 1.0f, 0.0f);
				ObjectAnimator replaceScaleY = ObjectAnimator.ofFloat(mReplaceBtn, "scaleY", 1.0f, 0.0f);
				replaceAnimatorSet.setDuration(DURATION);
				replaceAnimatorSet.play(replaceScaleX).with(replaceScaleY);
				replaceAnimatorSet.start();
				
				AnimatorSet cropAnimatorSet = new AnimatorSet();
				ObjectAnimator cropScaleX = ObjectAnimator.ofFloat(mCropBtn, "scaleX", 1.0f, 0.0f);
				ObjectAnimator cropScaleY = ObjectAnimator.ofFloat(mCropBtn, "scaleY", 1.0f, 0.0f);
				cropAnimatorSet.setDuration(DURATION);
				cropAnimatorSet.play(cropScaleX).with(cropScaleY);
				cropAnimatorSet.start();
				
				AnimatorSet mRotationAnimatorSet = new AnimatorSet();
				ObjectAnimator mRotationScaleX = ObjectAnimator.ofFloat(mRotationBtn, "scaleX", 1.0f, 0f);
				ObjectAnimator mRotationScaleY = ObjectAnimator.ofFloat(mRotationBtn, "scaleY", 1.0f, 0f);
				mRotationAnimatorSet.setDuration(DURATION);
				mRotationAnimatorSet.play(mRotationScaleX).with(mRotationScaleY);
				mRotationAnimatorSet.start();
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				setVisibility(View.INVISIBLE);
				if (mListener != null) 
					mListener.onHideAnimationFinish();
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				
			}
		});
        mEditAnim.start();
        
	}
	
	@Override
	public void onClick(View v) {
		// The id is the HANDLER_* constant assigned to that button in init.
		if (mListener != null) mListener.onCallBack(v.getId());
	}
    
	
	/**
	 * Host contract: onCallBack gets the tapped button's handler id (1 to 4), and
	 * onHideAnimationFinish fires once the hide animation's edit translation ends.
	 */
	public interface OnSupensionCallback {
		
		public static final int HANDLER_FILTER = 1;
		public static final int HANDLER_CROP= 2;
		public static final int HANDLER_ROTATION = 3;
		public static final int HANDLER_REPLACE = 4;
		
		public void onCallBack(int handlerId);
		
		public void onHideAnimationFinish();
	}
	
}
