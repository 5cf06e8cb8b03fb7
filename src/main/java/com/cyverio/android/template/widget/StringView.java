/*
 * Text sticker: on top of the StickerView drawing it draws one string, whose box and font size are
 * given in unscaled units. Each draw multiplies them by mScale, offsets them by mRctContent, and
 * centres the text vertically in its box.
 */
package com.cyverio.android.template.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;

import com.cyverio.android.template.entity.TemplateElement;
import com.cyverio.android.util.FontManager;

public class StringView extends StickerView {

    /**
     * Separate from StickerView's private paint, so text styling doesn't affect the border paint.
     */
    private TextPaint mPaint;

    private String mText;
    private int mTextX;
    private int mTextY;
    private int mTextWidth;
    private int mTextHeight;
    private int mTextSize;

    public StringView(TemplateElement element) {
        super(element);
        // init is private in both classes, so each constructor calls its own version and neither
        // overrides the other.
        init();
    }

    private void init() {
        mPaint = new TextPaint();//格式
    }

    public void setText(String text) {
        mText = text;
        invalidate();
    }

    public float getTextSize(){
        return mPaint.getTextSize();
    }

    /**
     * A failed font lookup is caught and printed, and the previous typeface stays in use.
     */
    public void setFontName(String name) {
        try {
            mPaint.setTypeface(FontManager.getTypeface(getContext(), name));
            invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setTextSize(int textSize) {
        // Kept unscaled; onDraw writes mTextSize·mScale into the paint, so getTextSize returns the
        // size last drawn.
        mTextSize = textSize;
        invalidate();
    }

    public void setTextColor(int color) {
        mPaint.setColor(color);//直接写入颜色
        invalidate();
    }

    public void setTextBounds(int l, int t, int width, int height) {
        mTextX = l;
        mTextY = t;
        mTextWidth = width;
        mTextHeight = height;
        invalidate();//刷新UI
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // For example, size 20 at scale 1.5 draws at 30.
        mPaint.setTextSize(mTextSize * mScale);
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        //drawText(text, x, y, paint)：x为文字左侧，y为文字基线
        canvas.drawText(mText, mTextX * mScale + mRctContent.left,//起点的X
                (mTextY + (mTextHeight / 2f)) * mScale - ((fm.bottom - fm.top) / 2f) - fm.top + mRctContent.top,
                /**特别说明 这段公式的含义：
                 *Paint绘制文字时，给定的y坐标是文字的基线位置。
                 *所以要根据字号大小，以及文字高度做一下位移，也就完成了居中
                 *首先，得到字体高度 (fm.bottom - fm.top)，除2，算出居中的位置
                 *然后，用文字区域的中线 mTextY + (mTextHeight / 2) 减去上面居中的位置，得到文字顶部的y坐标
                 *还要再减去 fm.top 才得到基线的位置
                 */
                mPaint);
    }
}
