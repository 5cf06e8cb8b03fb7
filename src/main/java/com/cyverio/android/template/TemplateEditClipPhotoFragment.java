/*
 * Full-screen panel for drawing a clip path over a template photo. setPhoto must be called before
 * onStart, which loads the photo's source bitmap and current path into the ClipImageView. Done
 * stores the drawn path, or null when the path is empty, and reports result 0 to the delegate,
 * which reads it through getPath. Cancel fades the panel out and clean clears the drawing. When
 * the fade-out ends, the delegate is notified.
 */
package com.cyverio.android.template;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.cyverio.android.R;
import com.cyverio.android.template.dto.TemplatePhotoDto;
import com.cyverio.android.template.widget.ClipImageView;
import com.cyverio.android.template.widget.SerializablePath;

public class TemplateEditClipPhotoFragment extends TemplateEditFragment implements View.OnClickListener, Animation.AnimationListener
{
    private static final int ANIMATION_DURATION = 250;

    private TemplatePhotoDto mPhoto;

    private SerializablePath mPath;

    private ClipImageView mImageView;

    /**
     * A separate flag that hides the inherited one; only the hide fade sets it.
     */
    private boolean mIsAnimating;

    @Override
    public void performHideAnimation()
    {
        if (!mIsAnimating)
        {
            mIsAnimating = true;
            // Fades the whole fragment view out; fill-after keeps it invisible after the last
            // frame.
            Animation anim = new AlphaAnimation(1, 0);
            anim.setDuration(ANIMATION_DURATION);
            anim.setFillEnabled(true);
            anim.setFillAfter(true);
            anim.setAnimationListener(this);
            getView().startAnimation(anim);
        }
    }

    @Override
    public void performShowAnimatoin()
    {
        // The fade-in has no listener, so onAnimationEnd reacts only to the hide.
        Animation anim = new AlphaAnimation(0, 1);
        anim.setDuration(ANIMATION_DURATION);
        anim.setFillEnabled(true);
        anim.setFillBefore(true);
        getView().startAnimation(anim);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, String tag)
    {
        View view = inflater.inflate(R.layout.template_edit_clip_photo, container, false);
        mImageView = view.findViewById(R.id.imageView);
        view.findViewById(R.id.button_cancel).setOnClickListener(this);
        view.findViewById(R.id.button_done).setOnClickListener(this);
        view.findViewById(R.id.button_clean).setOnClickListener(this);

        View mRootView = view.findViewById(R.id.root_view);
        // Sets the root background to 80% opacity: (int)(255 * 0.8f) = 204.
        mRootView.getBackground().setAlpha((int) (255 * 0.8f));
        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Reloaded on every start because onStop removes the bitmap from the view.
        mImageView.setImageBitmap(mPhoto.getSourcePhoto());
        mImageView.setPath(mPhoto.getPath());
        mImageView.resetPathWhenTouch();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        mImageView.setImageBitmap(null);
    }

    public void setPhoto(TemplatePhotoDto photo)
    {
        mPhoto = photo;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        // There is no break here, so cancel falls through and also clears the drawn path while the
        // panel fades out.
        case R.id.button_cancel:
            performHideAnimation();
        case R.id.button_clean:
            mImageView.clearPath();
            break;
        case R.id.button_done:
            if (mDelegate != null)
            {
                mPath = mImageView.getPath();
                // An empty path is reported as null, so callers can treat null as no clip.
                if (mPath.isEmpty())
                {
                    mPath = null;
                }
                mDelegate.onTemplateEditFragmentResult(this, 0);
            }
            break;

        default:
            break;
        }
    }

    public SerializablePath getPath()
    {
        return mPath;
    }

    @Override
    public void onAnimationStart(Animation animation)
    {

    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        // The guard means the delegate hears only of the hide animation ending, once per hide.
        if (mIsAnimating)
        {
            if (mDelegate != null)
            {
                mDelegate.onTemplateEditFragmentHideAnimationFinish(this);
            }
            mIsAnimating = false;
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {

    }
}
