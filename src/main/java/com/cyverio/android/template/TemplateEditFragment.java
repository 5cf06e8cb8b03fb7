/*
 * Base for the template edit panels. It makes the root view focusable and routes its touches to
 * onTouch, where a press starts the subclass's hide animation, and onStart plays the show
 * animation. Subclasses report a choice through onTemplateEditFragmentResult and the end of hiding
 * through onTemplateEditFragmentHideAnimationFinish, both on the delegate set by
 * setFragmentDelegate.
 */
package com.cyverio.android.template;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;

import com.cyverio.android.base.BaseAnalyticFragment;

public abstract class TemplateEditFragment extends BaseAnalyticFragment implements View.OnTouchListener
{
    protected TemplateEditFragmentDelegate mDelegate;

    /**
     * Set by subclasses while a hide animation runs.
     */
    protected boolean mIsAnimating;

    public void setFragmentDelegate(TemplateEditFragmentDelegate delegate)
    {
        this.mDelegate = delegate;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        // Every touch on the root view goes to onTouch and is consumed there.
        view.setOnTouchListener(this);
    }

    /**
     * Returns false to leave back handling to the host; subclasses return true when they handle
     * it.
     */
    public boolean onBackPressed()
    {
        return false;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // This runs in every subclass's super.onStart, so the show animation starts before the
        // subclass's own start work.
        performShowAnimatoin();
    }

    public abstract void performHideAnimation();

    public abstract void performShowAnimatoin();

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            performHideAnimation();
        }
        return true;
    }

    @Override
    protected void initialize()
    {

    }

    @Override
    protected void findView()
    {

    }

    public interface TemplateEditFragmentDelegate
    {
        void onTemplateEditFragmentResult(TemplateEditFragment fragment, int resultCode);

        void onTemplateEditFragmentHideAnimationFinish(TemplateEditFragment fragment);
    }
}
