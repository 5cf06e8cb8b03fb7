/*
 * Base for edit panels drawn over a blurred copy of the screen behind them. On start it snapshots
 * the activity's content view, scales it to half size, blurs it and shows it in the view with id
 * background. On stop it recycles that bitmap. Subclasses get this background only if their layout
 * contains that view.
 */
package com.cyverio.android.template;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyverio.android.R;
import com.cyverio.android.util.FastBlur;

public abstract class TemplateEditBlurBackgroundFragment extends TemplateEditFragment
{
    /**
     * Owned here: created in onStart, then recycled and cleared in onStop.
     */
    private Bitmap mBackground;

    protected ImageView mBackgroundView;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        mBackgroundView = view.findViewById(R.id.background);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (mBackground != null)
        {
            mBackground.recycle();
            mBackground = null;
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Skipped when the layout has no view with id background.
        if (mBackgroundView != null)
        {
            // snapshot the activity content, downscale it and blur it as the background
            View content = ((ViewGroup) getActivity().getWindow().getDecorView()).getChildAt(0);
            content.setDrawingCacheEnabled(true);
            content.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
            // Dropping the old cache first makes the snapshot reflect the current screen.
            content.destroyDrawingCache();
            content.buildDrawingCache(false);
            Bitmap recycleBitmap = content.getDrawingCache(false);
            if (recycleBitmap != null)
            {
                // Halves each side, so 1080×1920 becomes 540×960, a quarter of the pixels to blur.
                mBackground = Bitmap.createScaledBitmap(recycleBitmap, recycleBitmap.getWidth() / 2,
                        recycleBitmap.getHeight() / 2, false);
                FastBlur.doBlur(mBackground, 20, true);
            }
            // Turning the cache off destroys it, which recycles the snapshot the view owns.
            content.setDrawingCacheEnabled(false);
            // This is null when no snapshot was made, which leaves the view empty.
            mBackgroundView.setImageBitmap(mBackground);
        }
    }
}
