/*
 * A photo slot on the template, sized from width and height ratios, with a mask image and an
 * optional front image placed over it, both loaded from the template context. It has no
 * ElementView; createPhotoView builds a PhotoView instead. setContext and recycle cascade to the
 * mask and the front image. The offset is only stored here, for callers to read.
 */
package com.cyverio.android.template.entity;

import com.cyverio.android.template.parser.XMLMap;
import com.cyverio.android.template.widget.ElementView;
import com.cyverio.android.template.widget.PhotoView;

public class TemplatePhotoElement extends TemplateElement{

	private static final long serialVersionUID = 798615161759206798L;
	private TemplateImage mMaskImage;
	private TemplateElement mFrontImage;
	private int mOffsetX;
	private int mOffsetY;
	
	public TemplatePhotoElement(XMLMap map,TemplateContext loader){
		super(map, loader);
		// Unlike the parent, this constructor needs a non-null map with a maskImage entry.
		float heightRatio = map.getFloat("heightRatio");
		float widthRatio = map.getFloat("widthRatio");
		mWidth = mContext.computeX(widthRatio);
		mHeight = mContext.computeY(heightRatio);
		mMaskImage = new TemplateImage(map.getString("maskImage"),mContext);
		String frontImageName = map.getString("frontImage");
		if(frontImageName!=null){
			// The front image is kept as a plain element so it carries its own position and size,
			// converted from ratios of the template.
			mFrontImage = new TemplateElement(mContext);
			mFrontImage.setImage(new TemplateImage(frontImageName,mContext));
			float frontWidth = map.getFloat("frontWidthRatio");
			float frontHeight = map.getFloat("frontHeightRatio");
			float frontX = map.getFloat("frontXRatio");
			float frontY = map.getFloat("frontYRatio");
			mFrontImage.setWidth( mContext.computeX(frontWidth) );
			mFrontImage.setHeight( mContext.computeY(frontHeight) );
			mFrontImage.setX( mContext.computeX(frontX) );
			mFrontImage.setY( mContext.computeY(frontY) );
		}
	}
	
	public TemplatePhotoElement(TemplateContext loader) {
		super(loader);
	}

	@Override
	public void setContext(TemplateContext context){
		super.setContext(context);
		if(mMaskImage!=null){
			mMaskImage.setContext(context);
		}
		if(mFrontImage!=null){
			mFrontImage.setContext(context);
		}
	}
	
	public TemplateImage getMaskImage(){
		return mMaskImage;
	}
	
	public TemplateElement getFrontImage(){
		return mFrontImage;
	}

	@Override
	public ElementView createView() {
		// Photo slots are not built through createView; callers use createPhotoView.
		return null;
	}

	public PhotoView createPhotoView() {
		PhotoView photoView = new PhotoView(this);
		photoView.setLayoutParams(createLayoutParams());
		// Requires a mask, which only the map constructor sets.
		photoView.setMask(getMaskImage().getBitmap());
		TemplateElement frontImage = getFrontImage();
		if(frontImage!=null){
			// Only the front image's position is passed here; its size is not used.
			photoView.setFrontImage(frontImage.getImage().getBitmap(), frontImage.getX(), frontImage.getY());
		}
		return photoView;
	}
	
	public void setOffset(int x,int y){
		mOffsetX = x;
		mOffsetY = y;
	}
	
	public int getOffsetX(){
		return mOffsetX;
	}
	
	public int getOffsetY(){
		return mOffsetY;
	}
	
	@Override
	public void recycle() {
		super.recycle();
		if(mFrontImage!=null){
			mFrontImage.recycle();
		}
		if(mMaskImage!=null){
			mMaskImage.recycle();
		}
	}
}
