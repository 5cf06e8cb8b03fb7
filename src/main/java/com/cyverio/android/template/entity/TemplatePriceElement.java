/*
 * Builds a price label whose shown text is a currency icon from TemplateBasicData.getPriceIcon
 * followed by a default text. The element is filled from an outlink XML map or from stored JSON,
 * and both paths end in createText so that mText matches the icon and default text. onCreateJson
 * writes the same three fields back under the names that onParsedOutlinkJson reads. createView
 * copies the text, font, bounds and optional image into a StringView.
 */
package com.cyverio.android.template.entity;

import com.cyverio.android.template.TemplateBasicData;
import com.cyverio.android.template.parser.XMLMap;
import com.cyverio.android.template.widget.ElementView;
import com.cyverio.android.template.widget.StringView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 价格元素
 *
 */
public class TemplatePriceElement extends TemplateLayoutableTextElement {
	private static final long serialVersionUID = -32876644612849634L;
	/** 最大价格位数 */
	private int mMaxPriceLength;
	/** 货币图标 */
	private int mIconIndex;
	/** 默认文本 */
	private String mDefaultText;

	public TemplatePriceElement(TemplateContext context, String json, String file) throws JSONException {
		super(context, json, file);
	}

	/**
	 * 解析XMLMap,创建实例
	 * @param map
	 * @param context
	 */
	public TemplatePriceElement(XMLMap map, TemplateContext context) {
		super(map, map.getString("priceName"), context);
	}

	public TemplatePriceElement(String outlinkFile, TemplateContext context) {
		super(outlinkFile, context);
	}

	/**
	 * 获得货币图标ID
	 * @return
	 */
	public int getIconIndex() {
		return mIconIndex;
	}

	/**
	 * 设置货币图标ID
	 * @param index
	 */
	public void setIconIndex(int index) {
		mIconIndex = index;
		createText();
	}

	/**
	 * 设置Default文本
	 * @param text
	 */
	public void setDefaultText(String text) {
		mDefaultText = text;
		createText();
	}

	/**
	 * 获得Default文本
	 */
	public String getDefaultText() {
		return mDefaultText;
	}
	
	/**
	 * Ignoring this keeps mText tied to the icon and default text. The shown setters that change
	 * the text are setIconIndex and setDefaultText, and both rebuild it.
	 */
	public void setText(String text) {
		//do nothing
	}

	/**
	 * 解析外链XMLMap,初始化PriceElement信息
	 * @param outlinkMap XMLMap
	 */
	protected void onParsedOutlinkMap(XMLMap outlinkMap, boolean loadImageFromContext) {
		super.onParsedOutlinkMap(outlinkMap, loadImageFromContext);
		// XMLMap.getInt returns 0 for a missing or non-numeric key, so an absent priceBit or
		// labelCurrency reads as 0.
		mMaxPriceLength = outlinkMap.getInt("priceBit");
		mIconIndex = outlinkMap.getInt("labelCurrency");
		mDefaultText = outlinkMap.getString("defaultText");
		
		// This widens a text box that is shorter than its font size by half the size. For example,
		// size 40 and height 30 give a height of 50, while a height of 45 with size 40 is left
		// unchanged.
		if (mTextHeight < mTextSize) {
			mTextHeight += mTextSize / 2;
		}
		createText();
	}

	private void createText() {
		mText = new StringBuilder().append(TemplateBasicData.getPriceIcon(mIconIndex)).append(mDefaultText).toString();
	}

	public ElementView createView() {
		StringView view = new StringView(this);
		view.setOriginLayoutParams(createLayoutParams());
		view.setFocusable(true);
		view.setRotationDegree(getRotation());
		view.setScale(getScale());
		view.setText(getText());
		view.setTextSize(getTextSize());
		view.setTextColor(getTextColor());
		view.setFontName(getFontName());
		view.setTextBounds(getTextX(), getTextY(), getTextWidth(), getTextHeight());
		TemplateImage image = getImage();
		// The image is optional here, so the view gets a bitmap only when one was loaded.
		if (image != null) {
			view.setBitmap(image.getBitmap());
		}
		return view;
	}

	public void editElement() {
		super.editElement();
		if (mDelegate != null) {
			mDelegate.editPrice(this);
		}
	}

	public int getType() {
		return TYPE_PRICE;
	}

	/**
	 * 生成JSON
	 * @param json JSONObject对象
	 * @throws JSONException
	 */
	protected void onCreateJson(JSONObject json) throws JSONException {
		super.onCreateJson(json);
		json.put("defaultText", mDefaultText);
		// These JSON names differ from the XML keys (priceBit, labelCurrency), and
		// onParsedOutlinkJson reads exactly these names, so the two methods must change together.
		json.put("maxPriceLength", mMaxPriceLength);
		json.put("iconIndex", mIconIndex);
	}

	/**
	 * 解析JSON,初始化PriceElement信息
	 * @param json JSONObject对象
	 */
	protected void onParsedOutlinkJson(JSONObject json) {
		super.onParsedOutlinkJson(json);
		// A missing key gives an empty string from optString and 0 from optInt, never an
		// exception.
		mDefaultText = json.optString("defaultText");
		mIconIndex = json.optInt("iconIndex");
		mMaxPriceLength = json.optInt("maxPriceLength");
		createText();
	}
}
