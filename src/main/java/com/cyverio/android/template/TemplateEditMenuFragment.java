/*
 * Shows a menu of five add buttons plus back and save actions, and turns each click into a result
 * code for the inherited mDelegate. The hide animation shrinks all five buttons toward the sticker
 * button's x position and fades the top and bottom background views; the show animation plays this
 * in reverse with an overshoot. The inherited mIsAnimating flag is set when hiding starts, and
 * only the first animation end that finds it set notifies the delegate and clears it. onCreateView
 * must run before either animation, because it fills in every view field and mButtons.
 */
package com.cyverio.android.template;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cyverio.android.R;
import com.cyverio.android.library.utils.DisplayUtil;

public class TemplateEditMenuFragment extends TemplateEditFragment implements
        View.OnClickListener, Animation.AnimationListener {

    /**
     * Result codes passed to onTemplateEditFragmentResult; RESULT_NONE covers a click on any view
     * id not listed in onClick.
     */
    public static final int RESULT_NONE = 0;
    public static final int RESULT_ADD_TEXT = 1;
    public static final int RESULT_ADD_DATE = 2;
    public static final int RESULT_ADD_STICKER = 3;
    public static final int RESULT_ADD_PRICE = 4;
    public static final int RESULT_ADD_TAPE = 5;
    public static final int RESULT_SAVE = 6;

    private static final String TAG = TemplateEditMenuFragment.class
            .getSimpleName();

    private Button mAddTextButton, mAddDateButton, mAddStickerButton,
            mAddPriceButton, mAddTapeButton;
    private View mTopView, mBottomView;

    private static final int ANIMATION_DURATION = 250;
    /**
     * Horizontal start offsets in dp, one per entry of mButtons in the same order. The first
     * button starts 115 dp right of its place and the last 115 dp left of it, and the middle
     * (sticker) button starts at its own x, so the row opens outward from its centre.
     */
    private static final int[] SHOW_ANIMATION_OFFSET = {115, 65, 0, -65, -115};

    private Button[] mButtons;

    /**
     * Starts the view at outset dp sideways and 90 dp minus its top margin below its place, at
     * zero size, then grows and slides it back with an overshoot. Fill-before keeps it at that
     * start state until the animation runs. Example: 90 dp at density 2 is 180 px, so with a 20 px
     * top margin the button starts 160 px lower. The cast assumes the view sits in a LinearLayout.
     */
    private void expandAnimation(View view, int outset) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view
                .getLayoutParams();
        Animation translate = new TranslateAnimation(
                DisplayUtil.dip2px(getActivity(), outset), 0f,
                DisplayUtil.dip2px(getActivity(), 90f) - params.topMargin, 0f);
        Animation scale = new ScaleAnimation(0f, 1f, 0f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        AnimationSet animation = new AnimationSet(true);
        animation.addAnimation(scale);
        animation.addAnimation(translate);
        animation.setDuration(ANIMATION_DURATION);
        animation.setInterpolator(new OvershootInterpolator());
        animation.setFillEnabled(true);
        animation.setFillBefore(true);
        view.startAnimation(animation);
    }

    /**
     * Moves the view to the sticker button's left edge and to 90 dp below the top of its parent
     * while shrinking it to nothing. Example: getLeft 300 px and sticker left 200 px gives an x
     * delta of -100 px. Fill-after keeps the buttons hidden when done, and this fragment is the
     * listener, so onAnimationEnd fires once for each shrunk button.
     */
    private void shrinkAnimation(View view) {
        Animation translate = new TranslateAnimation(0f, -view.getLeft()
                + mAddStickerButton.getLeft(), 0f,
                DisplayUtil.dip2px(getActivity(), 90f) - view.getTop());
        Animation scale = new ScaleAnimation(1f, 0f, 1f, 0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        AnimationSet animation = new AnimationSet(true);
        animation.addAnimation(scale);
        animation.addAnimation(translate);
        animation.setDuration(ANIMATION_DURATION);
        animation.setFillEnabled(true);
        animation.setFillAfter(true);
        animation.setAnimationListener(this);
        view.startAnimation(animation);
    }


    @Override
    public void onClick(View v) {
        // Clicks are ignored while the fragment is detached or has no delegate.
        if (isAdded() && mDelegate != null) {
            int resultCode;
            switch (v.getId()) {
                case R.id.save_tv:
                    resultCode = RESULT_SAVE;
                    break;
                case R.id.back_tv:
                    // Back closes the host activity directly, with no result sent to the delegate.
                    getActivity().finish();
                    return;
                case R.id.button_addText:
                    resultCode = RESULT_ADD_TEXT;
                    break;
                case R.id.button_addDate:
                    resultCode = RESULT_ADD_DATE;
                    break;
                case R.id.button_addSticker:
                    resultCode = RESULT_ADD_STICKER;
                    break;
                case R.id.button_addPrice:
                    resultCode = RESULT_ADD_PRICE;
                    break;
                case R.id.button_addTape:
                    resultCode = RESULT_ADD_TAPE;
                    break;
                default:
                    resultCode = RESULT_NONE;
                    break;
            }
            mDelegate.onTemplateEditFragmentResult(this, resultCode);
        }
    }


    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Called once per shrinking button, five times per hide. Only the first call finds the
        // flag set, so the delegate hears about the finished hide once; the show animations have
        // no listener and never reach here.
        if (mIsAnimating) {
            if (mDelegate != null) {
                mDelegate.onTemplateEditFragmentHideAnimationFinish(this);
            }
            mIsAnimating = false;
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void performHideAnimation() {
        // Ignores repeated hide requests while a hide is already running.
        if (!mIsAnimating) {
            mIsAnimating = true;
            shrinkAnimation(mAddDateButton);
            shrinkAnimation(mAddPriceButton);
            shrinkAnimation(mAddStickerButton);
            shrinkAnimation(mAddTextButton);
            shrinkAnimation(mAddTapeButton);
            // The same fade instance drives both background views, so they fade in step;
            // fill-after keeps them transparent.
            Animation alpha1 = new AlphaAnimation(1.0f, 0.0f);
            alpha1.setDuration(ANIMATION_DURATION);
            alpha1.setFillEnabled(true);
            alpha1.setFillAfter(true);
            mTopView.startAnimation(alpha1);
            mBottomView.startAnimation(alpha1);
        }
    }

    @Override
    public void performShowAnimatoin() {
        // Relies on mButtons and SHOW_ANIMATION_OFFSET both holding five entries in matching
        // order.
        int length = mButtons.length;
        for (int i = 0; i < length; i++) {
            Button btn = mButtons[i];
            expandAnimation(btn, SHOW_ANIMATION_OFFSET[i]);
        }
        Animation alpha0 = new AlphaAnimation(0.0f, 1.0f);
        alpha0.setDuration(ANIMATION_DURATION);
        alpha0.setFillEnabled(true);
        alpha0.setFillBefore(true);
        mTopView.startAnimation(alpha0);
        mBottomView.startAnimation(alpha0);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState, String from) {
        View view = inflater.inflate(R.layout.template_edit_menu, container,
                false);
        mAddTextButton = view.findViewById(R.id.button_addText);
        mAddDateButton = view.findViewById(R.id.button_addDate);
        mAddStickerButton = view.findViewById(R.id.button_addSticker);
        mAddPriceButton = view.findViewById(R.id.button_addPrice);
        mAddTapeButton = view.findViewById(R.id.button_addTape);

        mAddDateButton.setOnClickListener(this);
        mAddPriceButton.setOnClickListener(this);
        mAddStickerButton.setOnClickListener(this);
        mAddTextButton.setOnClickListener(this);
        mAddTapeButton.setOnClickListener(this);
        // The order here must match SHOW_ANIMATION_OFFSET, because performShowAnimatoin pairs them
        // by index.
        mButtons = new Button[5];
        mButtons[0] = mAddTextButton;
        mButtons[1] = mAddDateButton;
        mButtons[2] = mAddStickerButton;
        mButtons[3] = mAddPriceButton;
        mButtons[4] = mAddTapeButton;

        mTopView = view.findViewById(R.id.view_bgTop);
        mBottomView = view.findViewById(R.id.view_bgBottom);
        view.findViewById(R.id.back_tv).setOnClickListener(this);
        view.findViewById(R.id.save_tv).setOnClickListener(this);

        return view;
    }
}
