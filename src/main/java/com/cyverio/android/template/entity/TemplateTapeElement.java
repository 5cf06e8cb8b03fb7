/*
 * Represents a tape image element. It can be created from a template XML map (its outlink name is
 * under tapeName), from an outlink file alone, or from stored JSON. createView builds a TapeView
 * with the element's layout, rotation and scale, and attaches the bitmap only when an image is
 * present.
 */
package com.cyverio.android.template.entity;

import com.cyverio.android.template.parser.XMLMap;
import com.cyverio.android.template.widget.ElementView;
import com.cyverio.android.template.widget.TapeView;

import org.json.JSONException;

/**
 * 胶带元素
 *
 */
public class TemplateTapeElement extends TemplateOutlinkElement {
	private static final long serialVersionUID = -8157200113132020962L;

	public TemplateTapeElement(TemplateContext context, String json, String file) throws JSONException {
		super(context, json, file);
	}
	
	/**
	 * 解析XMLMap,创建实例
	 * @param context
	 * @param map
	 */
	public TemplateTapeElement(XMLMap map, TemplateContext context) {
		super(map, map.getString("tapeName"), context);
	}
	
	public TemplateTapeElement(String outlinkFile, TemplateContext context) {
		// Passing a null map means all data comes from the outlink file.
		super(null, outlinkFile, context);
	}

	public ElementView createView() {
		TapeView view = new TapeView(this);
		view.setFocusable(true);
		view.setOriginLayoutParams(createLayoutParams());
		view.setRotationDegree(mRotation);
		view.setScale(mScale);
		// An element without a loaded image still gets a view, just with no image set.
		if (mImage != null) {
			view.setImage(mImage.getBitmap());
		}
		return view;
	}

	public int getType() {
		return TYPE_TAPE;
	}
}
