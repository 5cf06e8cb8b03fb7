/*
 * Represents a free text box with font name, size, color, alignment and content. The context-only
 * constructor gives defaults scaled by the context's pixel scale. The XML constructor converts
 * width, height and font size ratios to pixels through the context. createView hands all of these
 * to a non-editable, resizable LabelView, and getTextGravity turns the alignment constant into
 * Android Gravity flags.
 */
package com.cyverio.android.template.entity;

import android.graphics.Color;
import android.view.Gravity;

import com.cyverio.android.template.parser.TemplateColorParser;
import com.cyverio.android.template.parser.XMLMap;
import com.cyverio.android.template.widget.ElementView;
import com.cyverio.android.template.widget.LabelView;

/**
 * 文本框元素
 *
 */
public class TemplateTextElement extends TemplateElement {
	private static final long serialVersionUID = -1169612079054873047L;
	/**
	 * 文本居左
	 */
	public static final int TEXT_ALIGNMENT_LEFT = 0;
	/**
	 * 文本居中
	 */
	public static final int TEXT_ALIGNMENT_CENTER = 1;
	/**
	 * 文本居右
	 */
	public static final int TEXT_ALIGNMENT_RIGHT = 2;

	/** 字体名称 */
	private String mFontName;
	/** 字体大小 */
	private int mTextSize;
	/** 文本内容 */
	private String mText;
	/** 字体颜色 */
	private int mTextColor;
	/** 对齐方式 */
	private int mTextAlignment;

	/**
	 * 初始化TextElment基本信息
	 * @param context
	 */
	public TemplateTextElement(TemplateContext context) {
		super(context);
		mFontName = "HanziPenSC-W3";
		mText = "";
		mTextColor = Color.BLACK;
		// Adding 0.5 before the int cast rounds to the nearest pixel. At scale 1.5 the size is 108
		// and the box is 750 by 450, and at scale 0.5 the size is 72*0.5+0.5 = 36.5, which becomes
		// 36.
		mTextSize = (int) (72.0f * context.getPixelScale() + 0.5f);
		mWidth = (int) (500.0f * context.getPixelScale() + 0.5f);
		mHeight = (int) (300.0f * context.getPixelScale() + 0.5f);
	}

	/**
	 * 解析XMLMap,创建实例
	 * @param map
	 * @param context
	 */
	public TemplateTextElement(XMLMap map, TemplateContext context) {
		super(map, context);
		// The ratios from the map are turned into pixels by the context. The font size also goes
		// through computeX, so it scales with the width.
		mWidth = mContext.computeX(map.getFloat("widthRatio"));
		mHeight = mContext.computeY(map.getFloat("heightRatio"));
		mRotation = map.getFloat("textRotation");
		
		String textColor = map.getString("fontColor");
		// XMLMap.getString already returns null for an empty value. When fontColor is absent,
		// mTextColor keeps its int field default of 0 in this constructor.
		if (textColor != null && textColor.length() > 0) {
			mTextColor = TemplateColorParser.parseColor(textColor);
		}

		mFontName = map.getString("fontName");
		mTextSize = mContext.computeX(map.getFloat("fontSize"));
		mTextAlignment = map.getInt("textAlignment");
		// The pattern matches a literal backslash followed by n, so escaped line breaks in the
		// plist become real newlines. textString must be present and non-empty, since getString
		// returns null otherwise.
		mText = map.getString("textString").replaceAll("\\\\n", "\n");
	}

	public String getFontName() {
		return mFontName;
	}

	public int getTextSize() {
		return mTextSize;
	}

	public int getTextColor() {
		return mTextColor;
	}

	public String getText() {
		return mText;
	}

	public int getTextAlignment() {
		return mTextAlignment;
	}

	public int getTextGravity() {
		// An alignment outside the three constants leaves no horizontal bits, so only vertical
		// centering applies. For example, TEXT_ALIGNMENT_CENTER yields CENTER_HORIZONTAL |
		// CENTER_VERTICAL.
		int gravity = 0;
		switch(mTextAlignment) {
		case TEXT_ALIGNMENT_LEFT:
			gravity = Gravity.LEFT;
			break;
		case TEXT_ALIGNMENT_CENTER:
			gravity = Gravity.CENTER_HORIZONTAL;
			break;
		case TEXT_ALIGNMENT_RIGHT:
			gravity = Gravity.RIGHT;
			break;
		}
		
		return gravity | Gravity.CENTER_VERTICAL;
	}

	public void setFontName(String fontName) {
		mFontName = fontName;
	}

	public void setFontSize(int fontSize) {
		mTextSize = fontSize;
	}

	public void setText(String text) {
		mText = text;
	}

	public void setTextAlignment(int textAlignment) {
		mTextAlignment = textAlignment;
	}
	
	public void setTextColor(int textColor) {
		mTextColor = textColor;
	}
	
	@Override
	public ElementView createView() {
		LabelView view = new LabelView(this);
		view.setOriginLayoutParams(createLayoutParams());
		view.setEditable(false);
		view.setChangeSizeEnabled(true);
		view.setRotationDegree(mRotation);
		view.setScale(mScale);
		view.setFocusable(true);
		view.setText(getText());
		view.setTextSize(getTextSize());
		view.setTextColor(getTextColor());
		view.setTextGravity(getTextGravity());
		view.setFontName(getFontName());
		return view;
	}

	/**
	 * The base handling runs first, and then the delegate, if one is set, is asked to edit this
	 * text.
	 */
	public void editElement() {
		super.editElement();
		if (mDelegate != null) {
			mDelegate.editText(this);
		}
	}
}
