/*
 * Adds a text label to an outlink element: font, colour, alignment, size and a text box placed
 * relative to the element. Layout comes either from the plist, where everything is given as ratios
 * and converted to pixels, or from JSON, which stores the final pixel values. Because of this, the
 * adjustments made for the plist are not repeated on restore. mText itself is not written to JSON;
 * subclasses produce it. The preview draws the parent image first and then the text, scaled down
 * by the sample size.
 */
package com.cyverio.android.template.entity;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;

import com.cyverio.android.template.parser.TemplateColorParser;
import com.cyverio.android.template.parser.XMLMap;
import com.cyverio.android.util.FontManager;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TemplateLayoutableTextElement extends TemplateOutlinkElement{

	private static final long serialVersionUID = -3455901235178399047L;
	protected int mTextAlignment;
	protected int mTextColor;
	protected int mTextHeight;
	protected int mTextSize;
	protected int mTextWidth;
	protected int mTextX;
	protected int mTextY;
	protected String mFontName;
	protected String mText;
	
	public TemplateLayoutableTextElement(XMLMap map, String namekey,TemplateContext loader) {
		super(map, namekey, loader);
	}

	public TemplateLayoutableTextElement(TemplateContext loader, String json, String name) throws JSONException {
		super(loader, json, name);
	}

	public TemplateLayoutableTextElement(String outName,
			TemplateContext loader) {
		super(null, outName, loader);
		
	}
	
	@Override
	protected void onParsedOutlinkMap(XMLMap outlinkMap,
			boolean loadImageFromContext) {
		super.onParsedOutlinkMap(outlinkMap, loadImageFromContext);
		mTextAlignment = outlinkMap.getInt("labelAlignment");
		String fontColor = outlinkMap.getString("fontColor");
		// An absent or empty colour leaves mTextColor at 0, which is fully transparent.
		if(fontColor!=null && fontColor.length()>0){
			mTextColor = TemplateColorParser.parseColor(fontColor);
		}
		mFontName = outlinkMap.getString("fontName");
		// Font size scales with the template width, like horizontal positions do.
		mTextSize = mContext.computeX(outlinkMap.getFloat("fontSize"));
		// Label box ratios are relative to the element's own pixel size and rounded to the nearest
		// pixel. The parent call must come first so that mWidth and mHeight are already set.
		mTextX = (int)(mWidth * outlinkMap.getFloat("labelXRatio")+0.5f);
		mTextY = (int)(mHeight * outlinkMap.getFloat("labelYRatio")+0.5f);
		mTextWidth = (int)(mWidth * outlinkMap.getFloat("labelWidthRatio")+0.5f);
		float labelHeightRatio = outlinkMap.getFloat("labelHeightRatio");
		if(labelHeightRatio>0.0f){
			mTextHeight = (int)(mHeight * labelHeightRatio+0.5f);
		}else{
			// Without a height ratio the box is centred vertically: a height of 100 with textY 20
			// leaves 60.
			mTextHeight = mHeight-mTextY*2;
		}		
		// A text-only sticker grows by one text size and moves up by half of it, while the text
		// moves down by the same half, so the label stays where it was on screen. For example,
		// size 30 turns height 100 into 130, shifts mY by -15 and shifts textY by +15.
		if(mImage==null){
			mHeight += mTextSize;
			mTextY += mTextSize/2;
			mY -= mTextSize/2;
		}
	}
	
	public String getFontName() {
		return mFontName;
	}

	public String getText() {
		return mText;
	}

	public int getTextAlignment() {
		return mTextAlignment;
	}

	public int getTextColor() {
		return mTextColor;
	}

	public int getTextHeight() {
		return mTextHeight;
	}

	public int getTextWidth() {
		return mTextWidth;
	}

	public int getTextX() {
		return mTextX;
	}

	public int getTextY() {
		return mTextY;
	}

	public int getTextSize() {
		return mTextSize;
	}

	@Override
	public void setText(String text) {
		mText = text;
	}

	public void setFontName(String fontName) {
		mFontName = fontName;
	}

	public void setTextColor(int color) {
		mTextColor = color;
	}

	@Override
	protected void onParsedOutlinkJson(JSONObject jsonObj) {
		super.onParsedOutlinkJson(jsonObj);
		mFontName = jsonObj.optString("fontName");
		mTextAlignment = jsonObj.optInt("textAlignment");
		mTextColor = jsonObj.optInt("textColor");
		mTextHeight = jsonObj.optInt("textHeight");
		mTextSize = jsonObj.optInt("textSize");
		mTextWidth = jsonObj.optInt("textWidth");
		mTextX = jsonObj.optInt("textX");
		mTextY = jsonObj.optInt("textY");
	}
	
	@Override
	protected void onCreateJson(JSONObject jsonObj) throws JSONException {
		super.onCreateJson(jsonObj);
		jsonObj.put("fontName", mFontName);
		jsonObj.put("textAlignment", mTextAlignment);
		jsonObj.put("textColor", mTextColor);
		jsonObj.put("textHeight", mTextHeight);
		jsonObj.put("textSize", mTextSize);
		jsonObj.put("textWidth", mTextWidth);
		jsonObj.put("textX", mTextX);
		jsonObj.put("textY", mTextY);
	}
	
	@Override
	protected void onDrawPreviewBitmap(Canvas canvas, int sampleSize) {
		super.onDrawPreviewBitmap(canvas, sampleSize);
		TextPaint tp = new TextPaint();
		// All metrics are divided by the sample size so the label matches the reduced preview
		// bitmap.
		tp.setTextSize(mTextSize/sampleSize);
		try {
			tp.setTypeface(FontManager.getTypeface(mContext.getContext(), mFontName));
		} catch (Exception e) {
			e.printStackTrace();
		}
		tp.setColor(mTextColor);
		Paint.FontMetricsInt fm = tp.getFontMetricsInt();
		// The baseline centres the line in the box: textY 10, height 40, top -24 and bottom 6 give
		// 10+20-15+24 = 39, which becomes 19 at sample size 2.
		canvas.drawText(
				mText, 
				mTextX/sampleSize, 
				(mTextY+mTextHeight/2-(fm.bottom-fm.top)/2-fm.top)/sampleSize, 
				tp
		);
	}
}
