/*
 * Finds the largest text size at which a TextView's text fits its padded area, and applies it.
 * refitText lays the text out with a StaticLayout on a copy of the view's paint, starting at
 * maxTextSize. When the text is too tall it first tightens the line spacing in steps of 0.05, then
 * lowers the size by 1 px and resets the spacing. refitTextView measures the content area, calls
 * refitText and applies the size and spacing. onTextSizeSet makes the view's current size the new
 * maximum.
 */
package com.cyverio.android.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

public class TextSizeResizer {

    private TextPaint testPaint;

    private float minTextSize;
    private float maxTextSize;
    private Canvas mTestCanvas;
    private TextView textView;
    private float lineSpacing;
    private int topPadding;
    /**
     * Set while refitTextView changes the view's size, so that change is not taken as a new
     * maximum.
     */
    private boolean mIsRefitting;

    private static final float STEP = 1.f;
    private static float DEFAULT_MIN_TEXT_SIZE = 1.f;
    private static float DEFAULT_MAX_TEXT_SIZE = 1000.f;

    public TextSizeResizer(TextView textView) {
        super();
        this.textView = textView;
        this.testPaint = new TextPaint();
        // Measuring on a copy leaves the view's own paint untouched when sizes are tried.
        testPaint.set(textView.getPaint());
        this.maxTextSize = textView.getTextSize();
        this.mTestCanvas = new Canvas();
        lineSpacing = 1.f;
        // A starting size of 1 px or less would leave nothing to search, so 1000 px is used as the
        // upper bound.
        this.maxTextSize = (maxTextSize <= DEFAULT_MIN_TEXT_SIZE) ? DEFAULT_MAX_TEXT_SIZE : maxTextSize;
        this.minTextSize = DEFAULT_MIN_TEXT_SIZE;
    }

    public int getTopPadding() {
        return topPadding;
    }

    public void setMaxTextSize(float maxTextSize) {
        this.maxTextSize = maxTextSize;
    }

    public float refitText(String text, int textWidth, int textHeight) {
        lineSpacing = 1.f;
        float currSize = maxTextSize;
        topPadding = 0;
        // With no text or no area, the search is skipped and maxTextSize is returned unchanged.
        if (textWidth > 0 && textHeight >0 && text.length() > 0) {
            testPaint.setTypeface(textView.getTypeface());
            // If nothing fits, the loop ends at the first size not above minTextSize and returns
            // that size anyway.
            while ( currSize > minTextSize ) {
                int totalHeight = getTextHeight(text, textWidth, currSize, lineSpacing, testPaint);
                if (totalHeight > textHeight) {
                    Paint.FontMetricsInt fontMetricsInt = testPaint.getFontMetricsInt();
                    // getTextHeight has just set the paint to currSize, so these metrics belong to
                    // it. For example, with size 40 and a line height of 47, spacing goes 1.0,
                    // 0.95, 0.9 and 0.85; then 0.85 × 47 = 39.95 is below 40, so the size drops to
                    // 39.
                    if (lineSpacing * (fontMetricsInt.descent - fontMetricsInt.ascent) < currSize) {
                        currSize -= STEP;
                        lineSpacing = 1.f;
                    } else {
                        lineSpacing -=0.05f;
                    }
                } else {
                    break;
                }
            }
        }
        return currSize;
    }

    /**
     * Takes the view's text size as the largest to use, unless refitTextView set it, and refits.
     */
    public void onTextSizeSet() {
        if (!mIsRefitting) {
            setMaxTextSize(textView.getTextSize());
            refitTextView();
        }
    }

    /**
     * Gives the view the largest size, up to maxTextSize, at which its whole text fits inside the
     * padding. Does nothing until the view has a size.
     */
    public void refitTextView() {
        int width = textView.getWidth() - textView.getCompoundPaddingLeft() - textView.getCompoundPaddingRight();
        int height = textView.getHeight() - textView.getCompoundPaddingTop() - textView.getCompoundPaddingBottom();
        // Also stops re-entry when setTextSize below triggers onTextSizeSet again.
        if (mIsRefitting || width <= 0 || height <= 0) {
            return;
        }
        float size = refitText(textView.getText().toString(), width, height);
        mIsRefitting = true;
        try {
            // Pixel units match refitText, which measured with paint sizes in pixels.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            // Applies the spacing multiplier that refitText settled on, with no added extra.
            textView.setLineSpacing(0, lineSpacing);
        } finally {
            mIsRefitting = false;
        }
    }

    public float getLineSpacing() {
        return lineSpacing;
    }

    private int getTextHeight(String text, int textWidth,
                             float textSize, float lineSpacing, TextPaint textPaint) {
        textPaint.setTextSize(textSize);
        StaticLayout layout = new StaticLayout(text, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, lineSpacing, 0, true);
        layout.draw(mTestCanvas);
        // The paint's bottom metric is added as room below the layout, so text counts as fitting
        // only with that margin.
        return layout.getHeight() + textPaint.getFontMetricsInt().bottom;
    }
}
