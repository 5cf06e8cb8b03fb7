/*
 * Keeps the text of an EditText inside the view by handing the sizing to a TextSizeResizer. Every
 * setTextSize call reports the new size to it, and text changes and real size changes ask it to
 * refit. The constructor reports once more after creating the resizer, because setTextSize calls
 * made inside super() arrive before the resizer exists.
 */
package com.cyverio.android.template.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.cyverio.android.util.TextSizeResizer;

/**
 * EditText that shrinks its text until it fits its own size. The size given to setTextSize is the
 * largest it uses; the text is refitted when the text or the view size changes, and by
 * refitText() after anything else that changes the text's extent, such as the typeface.
 */
public class AutoAjustSizeEditText extends EditText {

    private TextSizeResizer mResizer;

    public AutoAjustSizeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mResizer = new TextSizeResizer(this);
        mResizer.onTextSizeSet();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // mResizer is still null for any call made during super(), before the field is assigned.
        if (mResizer != null) {
            mResizer.onTextSizeSet();
        }
    }

    /**
     * Sets the largest size, up to the one from setTextSize, at which the whole text fits inside
     * the padding. Does nothing until the view has a size.
     */
    public void refitText() {
        if (mResizer != null) {
            mResizer.refitTextView();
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
        // Layout passes that keep the same size skip the refit.
        if (w != oldw || h != oldh) {
            refitText();
        }
    }
}
