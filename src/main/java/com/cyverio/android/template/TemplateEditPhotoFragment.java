/*
 * Edits a photo element through a SuspensionLayout, which this fragment inflates as its whole view
 * and listens to. setCenter stores a position and context that are only applied when the show
 * animation starts. Codes from the layout are passed to the delegate unchanged, and a finished
 * hide is reported once, guarded by the inherited mIsAnimating flag.
 */
package com.cyverio.android.template;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyverio.android.R;
import com.cyverio.android.template.entity.TemplateContext;
import com.cyverio.android.template.widget.SuspensionLayout;

public class TemplateEditPhotoFragment extends TemplateEditFragment implements SuspensionLayout.OnSupensionCallback {

    private static final String TAG = TemplateEditPhotoFragment.class.getSimpleName();

    private SuspensionLayout mLayout;
    private TemplateContext mContext;
    private int mCenterX, mCenterY;

    @Override
    public void performHideAnimation() {
        if (!mIsAnimating) {
            mIsAnimating = true;
            mLayout.hide();
        }
    }

    @Override
    public void performShowAnimatoin() {
        mLayout.setLocation(mCenterX, mCenterY, mContext);
        mLayout.show();
    }
    
    /**
     * Only stores the values; they reach the layout on the next performShowAnimatoin, so call this
     * before showing.
     */
    public void setCenter(int centerX, int centerY, TemplateContext ctx) {
        mCenterX = centerX;
        mCenterY = centerY;
        mContext = ctx;
    }

    @Override
    public void onCallBack(int code) {
        if (mDelegate != null) {
            mDelegate.onTemplateEditFragmentResult(this, code);
        }
    }

    @Override
    public void onHideAnimationFinish() {
        // Reports only a hide started by performHideAnimation, then clears the flag so another
        // hide can begin.
        if (mIsAnimating) {
            if (mDelegate != null) {
                mDelegate.onTemplateEditFragmentHideAnimationFinish(this);
            }
            mIsAnimating = false;
        }
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, String from) {
        mLayout = (SuspensionLayout) inflater.inflate(R.layout.template_edit_photo, container, false);
        mLayout.setListener(this);
        return mLayout;
    }

}
