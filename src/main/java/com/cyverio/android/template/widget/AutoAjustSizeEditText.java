package com.cyverio.android.template.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

import com.cyverio.android.util.TextSizeResizer;

/**
 * EditText that shrinks its text until it fits its own size. The size given to setTextSize is the
 * largest it uses; the text is refitted when the text or the view size changes, and by
 * refitText() after anything else that changes the text's extent, such as the typeface.
 */
public class AutoAjustSizeEditText extends EditText {

    private TextSizeResizer mResizer;
    /**
     * The size last asked for through setTextSize, in pixels.
     */
    private float mMaxTextSize;
    /**
     * Set while refitText changes the size itself, so that change is not taken as a new maximum.
     */
    private boolean mIsRefitting;

    public AutoAjustSizeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaxTextSize = getTextSize();
        mResizer = new TextSizeResizer(this);
        mResizer.setMaxTextSize(mMaxTextSize);
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        if (!mIsRefitting) {
            mMaxTextSize = getTextSize();
            if (mResizer != null) {
                mResizer.setMaxTextSize(mMaxTextSize);
                refitText();
            }
        }
    }

    /**
     * Sets the largest size, up to the one from setTextSize, at which the whole text fits inside
     * the padding. Does nothing until the view has a size.
     */
    public void refitText() {
        if (mResizer == null || mIsRefitting) {
            return;
        }
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        float size = mResizer.refitText(getText().toString(), width, height);
        mIsRefitting = true;
        try {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            setLineSpacing(0, mResizer.getLineSpacing());
        } finally {
            mIsRefitting = false;
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        refitText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            refitText();
        }
    }
}
