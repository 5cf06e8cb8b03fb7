/*
 * Base model for a placed template item: pixel position, size, scale, rotation and an optional
 * image, which are turned into a view and FrameLayout params. The context and delegate are
 * transient, so after deserialisation setContext must be called before anything that needs the
 * context. setContext also hands the context to the image, which reloads its bitmap. recycle
 * releases the image's bitmap.
 */
package com.cyverio.android.template.entity;

import android.util.Log;
import android.widget.FrameLayout;

import com.cyverio.android.template.parser.XMLMap;
import com.cyverio.android.template.widget.ElementView;

import java.io.Serializable;

public class TemplateElement implements Serializable{
	private static final long serialVersionUID = -437126752851621547L;
	
	protected int mX;
	protected int mY;
	protected int mWidth;
	protected int mHeight;
	protected float mScale=1.0f;
	protected float mRotation;
	protected TemplateImage mImage;
	protected transient TemplateContext mContext;
	private static final String TAG = TemplateElement.class.getSimpleName();
	protected transient TemplateElementDelegate mDelegate;
	public TemplateElement(TemplateContext loader) {
		mContext = loader;
	}
	
	public void setContext(TemplateContext context){
		mContext = context;
		if(mImage!=null){
			mImage.setContext(mContext);
		}
	}
	
	public TemplateElement(XMLMap map,TemplateContext loader){
		this(loader);
		if(map!=null){
			// Positions arrive as ratios of the template and the context converts them to pixels.
			// A null map leaves the element at 0,0 with scale 1.
			float x=map.getFloat("XRatio");
			float y=map.getFloat("YRatio");
			mX=mContext.computeX(x);
			mY=mContext.computeY(y);
			float scale = map.getFloat("zoomScale");
			// A missing or non-positive zoomScale keeps the default 1.0 instead of collapsing the
			// element.
			if(scale>0){
				mScale = scale;
			}
			mRotation = map.getFloat("rotation");
		}
	}
	
	/**
	 * Callbacks that open an editor for the editable element kinds; each subclass's editElement
	 * picks its method.
	 */
	public interface TemplateElementDelegate{
		public void editText(TemplateTextElement te);
		public void editDate(TemplateDateElement de);
		public void editPrice(TemplatePriceElement de);
	}
	
	public void setDelegate(TemplateElementDelegate delegate){
		mDelegate = delegate;
	}
	public TemplateContext getContext() {
		return mContext;
	}
	/**
	 * Plain elements are not editable, so the default does nothing.
	 */
	public void editElement(){
		
	}
	
	public TemplateImage getImage() {
		return mImage;
	}

	public int getX() {
		return mX;
	}

	public int getY() {
		return mY;
	}

	public float getScale() {
		return mScale;
	}
	public float getRotation(){
		return mRotation;
	}
	
	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public void setImage(TemplateImage image) {
		mImage = image;
	}

	public void setX(int x) {
		this.mX = x;
	}

	public void setY(int y) {
		this.mY = y;
	}

	public void setWidth(int width) {
		this.mWidth = width;
	}

	public void setHeight(int height) {
		this.mHeight = height;
	}

	public void setScale(float scale) {
		mScale = scale;
	}
	
	public void setRotation(float rotation){
		mRotation = rotation;
	}
	
	/**
	 * A plain element has no text; text subclasses override this.
	 */
	public void setText(String text){}

	/**
	 * Expects an image to be set, since its bitmap is read unconditionally; unlike the text views,
	 * this view is not focusable.
	 */
	public ElementView createView(){
		ElementView imageView=new ElementView(this);
		imageView.setFocusable(false);
		imageView.setBitmap(getImage().getBitmap());
		imageView.setOriginLayoutParams(createLayoutParams());
		imageView.setRotationDegree(mRotation);
		imageView.setScale(mScale);
		return imageView;
	}

	public FrameLayout.LayoutParams createLayoutParams(){
		// Size comes from the element and position from the left and top margins, placing the
		// element inside a FrameLayout.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getWidth(), getHeight());
		params.leftMargin = getX();
		params.topMargin = getY();
		return params;
	}
	
	public void recycle(){
		Log.i(TAG, "recycle: "+toString());
		if(mImage!=null){
			mImage.recycle();
		}
	}
}
