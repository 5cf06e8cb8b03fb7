/*
 * Represents an image-only sticker. It can be created from a template XML map (its outlink name is
 * under stickerName), from an outlink file alone, or from stored JSON. createView wraps the
 * element's image bitmap in a StickerView with the element's layout, rotation and scale.
 */
package com.cyverio.android.template.entity;

import com.cyverio.android.template.parser.XMLMap;
import com.cyverio.android.template.widget.ElementView;
import com.cyverio.android.template.widget.StickerView;

import org.json.JSONException;

/**
 * 贴图元素
 *
 */
public class TemplateStickerElement extends TemplateOutlinkElement {
	private static final long serialVersionUID = -2013850761969532872L;

	/**
	 * 解析XMLMap,创建实例
	 * @param map
	 * @param context
	 */
	public TemplateStickerElement(XMLMap map, TemplateContext context) {
		super(map, map.getString("stickerName"), context);
	}

	public TemplateStickerElement(String outlinkFile, TemplateContext context) {
		// Passing a null map means all data comes from the outlink file.
		super(null, outlinkFile, context);
	}

	public TemplateStickerElement(TemplateContext context, String json, String file) throws JSONException {
		super(context, json, file);
	}

	public int getType() {
		return TYPE_STICKER;
	}

	public ElementView createView() {
		StickerView view = new StickerView(this);
		view.setFocusable(true);
		// There is no null check here, unlike the tape element, so the element must already hold
		// an image when its view is created.
		view.setBitmap(getImage().getBitmap());
		view.setOriginLayoutParams(createLayoutParams());
		view.setRotationDegree(mRotation);
		view.setScale(mScale);
		return view;
	}
}
