/*
 * An element whose look is described by its own plist, named mName plus ".plist", or restored from
 * a JSON string; the class also creates the date, price, sticker and tape kinds. Constructors call
 * the overridable hooks onParsedOutlinkMap or onParsedOutlinkJson, so subclass overrides run
 * before subclass constructor bodies and field initialisers. An initialiser on a field set in a
 * hook would therefore overwrite the parsed value. onCreateJson mirrors the JSON hook, with each
 * level writing its keys after its parent's. getPreviewBitmap renders a thumbnail through
 * onDrawPreviewBitmap.
 */
package com.cyverio.android.template.entity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.cyverio.android.library.utils.DisplayUtil;
import com.cyverio.android.model.StickerInfo;
import com.cyverio.android.template.parser.XMLMap;
import com.cyverio.android.template.parser.XMLParser;

import org.json.JSONException;
import org.json.JSONObject;

public class TemplateOutlinkElement extends TemplateElement{

	private static final long serialVersionUID = -7351293889698794900L;

	public static final int TYPE_NONE = 0;
	public static final int TYPE_STICKER = 1;
	public static final int TYPE_DATE = 2;
	public static final int TYPE_PRICE = 3;
	public static final int TYPE_TAPE = 4;
	
	protected String mName;

	/**
	 * Used by the JSON path: there is no XMLMap, so the position stays 0,0 with scale 1 and no
	 * rotation.
	 */
	private TemplateOutlinkElement(TemplateContext loader){
		super(loader);
	}
	
	public TemplateOutlinkElement(XMLMap map, String namekey,TemplateContext loader) {
		super(map, loader);
		mName = namekey;
		XMLMap outlinkMap = XMLParser.parseXMLMap(mContext.getFile(mName+".plist"));
		// A null map means the element was created by name rather than from a template, and its
		// image is then read through FileUtil instead of the context.
		onParsedOutlinkMap(outlinkMap, map!=null);
	}
	
	public TemplateOutlinkElement(TemplateContext loader, String json, String name) throws JSONException {
		this(loader);
		mName = name;
		JSONObject jsonObj = new JSONObject(json);
		onParsedOutlinkJson(jsonObj);
	}

	public String getName(){
		return mName;
	}
	
	public int getType(){
		return TYPE_NONE;
	}
	
	public String getJson(){
		JSONObject jsonObj = new JSONObject();
		try {
			onCreateJson(jsonObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj.toString();
	}
	
	protected void onParsedOutlinkJson(JSONObject jsonObj){
		mWidth = jsonObj.optInt("width");
		mHeight = jsonObj.optInt("height");
		String imageName = jsonObj.optString("image");
		if(imageName!=null && imageName.length()>0){
			// Images restored from JSON are read through FileUtil rather than the template
			// context.
			mImage = new TemplateImage(imageName,mContext,false);
		}
	}
	
	public void setImagePath(String path){
		if(mImage!=null){
			// Swaps the file and drops the cached bitmap; without an image nothing happens.
			mImage.setFileName(path);
		}
	}
	
	protected void onCreateJson(JSONObject jsonObj) throws JSONException {
		jsonObj.put("width",mWidth);
		jsonObj.put("height",mHeight);
		if(mImage!=null){
			jsonObj.put("image", mImage.getFileName());
		}
	}
	
	protected void onParsedOutlinkMap(XMLMap outlinkMap,
			boolean loadImageFromContext){
		String imageName = outlinkMap.getString("image");
		if(imageName!=null && imageName.length()>0){
			mImage = new TemplateImage(imageName,mContext,loadImageFromContext);
		}
		// Element size is given as ratios of the template and converted in the same way as
		// positions.
		float widthRatio = outlinkMap.getFloat("widthRatio");
		float heightRatio = outlinkMap.getFloat("heightRatio");
		mWidth = mContext.computeX(widthRatio);
		mHeight = mContext.computeY(heightRatio);
	}
	
	public static TemplateOutlinkElement createElement(TemplateContext loader,StickerInfo info){
		TemplateOutlinkElement te = null;
		try {
			// An unknown type or a JSON error leaves te null.
			switch(info.sticker_type){
			case TYPE_DATE:
				te = new TemplateDateElement(loader, info.json_content, info.name);
				break;
			case TYPE_PRICE:
				te = new TemplatePriceElement(loader, info.json_content, info.name);
				break;
			case TYPE_STICKER:
				te = new TemplateStickerElement(loader, info.json_content, info.name);
				break;
			case TYPE_TAPE:
				te = new TemplateTapeElement(loader, info.json_content, info.name);
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return te;
	}
	
	public static TemplateOutlinkElement createElement(TemplateContext loader,String nameWithSuffix,int type){
		TemplateOutlinkElement te = null;
		// strip the ".plist" suffix
		String name = nameWithSuffix.substring(0,nameWithSuffix.length()-6);
		// An unknown type returns null.
		switch(type){
		case TYPE_DATE:
			te = new TemplateDateElement(name, loader);
			break;
		case TYPE_PRICE:
			te =  new TemplatePriceElement(name, loader);
			break;
		case TYPE_STICKER:
			te = new TemplateStickerElement(name, loader);
			break;
		case TYPE_TAPE:
			te =  new TemplateTapeElement(name, loader);
			break;
		}
		return te;
	}
	
	public Bitmap getPreviewBitmap(){
		// Reduces the longer side to roughly 100dp by integer division. A 600x300 element with
		// 100dp = 200px gives scale 3 and a 200x100 preview; anything below 100dp keeps scale 1.
		int scale = Math.max(mWidth,mHeight)/DisplayUtil.dip2px(mContext.getContext(), 100.0f);
		scale = Math.max(1, scale);
		Bitmap b = Bitmap.createBitmap(mWidth/scale,mHeight/scale,Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(b);
		onDrawPreviewBitmap(canvas,scale);
		return b;
	}
	
	protected void onDrawPreviewBitmap(Canvas canvas,int sampleSize) {
		if(mImage!=null){
			// A fresh subsampled decode is drawn and then recycled, so the element's cached bitmap
			// is untouched.
			Bitmap bm = mImage.createBitmap(sampleSize);
			if(bm!=null){
				canvas.drawBitmap(bm, null, new Rect(0,0,mWidth/sampleSize,mHeight/sampleSize),null);
				bm.recycle();
			}
		}
	}
}
