/*
 * Holds an image either as a named file or as a solid colour, and decodes its bitmap on demand.
 * The bitmap and context are transient. getBitmap builds the bitmap and caches it on first use,
 * and setContext rebuilds it after deserialisation. createBitmap(int) returns a fresh, uncached
 * copy that its caller must recycle. File bytes come from the template context or through
 * FileUtil, depending on mLoadFromContext.
 */
package com.cyverio.android.template.entity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.cyverio.android.library.utils.FileUtil;

import java.io.Serializable;

public class TemplateImage implements Serializable{
	private static final long serialVersionUID = -5666408578372596762L;
	private int mColor;
	private String mFileName;
	private transient Bitmap mBitmap;
	private transient TemplateContext mContext;
	private static final String TAG = TemplateImage.class.getSimpleName();
	/**
	 * Chooses the byte source in createBitmap: the template context's files when true, FileUtil
	 * otherwise.
	 */
	private boolean mLoadFromContext;
	
	private TemplateImage(TemplateContext loader){
		mContext = loader;
	}
	
	public TemplateImage(int color,TemplateContext loader){
		this(loader);
		mColor = color;
	}
	
	public TemplateImage(String fileName,TemplateContext loader,boolean fromContext){
		this(loader);
		mFileName = getSuitableImageName(fileName);
		mLoadFromContext = fromContext;
		// Only context images are decoded at once; the others wait for getBitmap.
		if(fromContext){
			mBitmap = createBitmap(mFileName,1);
		}
	}
	
	public TemplateImage(String fileName,TemplateContext loader){
		this(fileName,loader,true);
	}

	public void setContext(TemplateContext context){
		mContext = context;
		getBitmap();
	}
	public static String getSuitableImageName(String fileName){
		String[] nameParts = fileName.split("\\.");
		if(nameParts.length==2&&!nameParts[0].endsWith("@1x")){
			fileName = nameParts[0]+"@1x."+nameParts[1];
		}else if(nameParts.length==1){
			fileName += "@1x.png";
		}
		return fileName;
	}
	
	/**
	 * Drops the cached bitmap so that the next getBitmap decodes the new file from the same
	 * source.
	 */
	public void setFileName(String fileName) {
		mFileName = fileName;
		if(mBitmap!=null){
			mBitmap.recycle();
			mBitmap=null;
		}
	}

	private Bitmap createBitmap(String fileName,int sampleSize){
		Bitmap bitmap = null;
		try{
			byte[] data = null;
			if(mLoadFromContext){
				data = mContext.getFile(fileName).getData();
			}else{
				data = FileUtil.readFile(fileName);
			}
			if(data==null){
				return null;
			}
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inScaled = true;
			if(sampleSize>0){
				opt.inSampleSize=sampleSize;
			}
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,opt);
			// A pixel scale of at most 1 shrinks the decode with rounding, e.g. 200x100 at 0.75
			// gives 150x75; larger scales return the decode unchanged.
			float scale = mContext.getPixelScale();
			if(bitmap!=null&&scale<=1.0f){
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(
						bitmap, 
						(int)(bitmap.getWidth()*scale+0.5f), 
						(int)(bitmap.getHeight()*scale+0.5f), 
						true);
				// createScaledBitmap can return the same object when the sizes match, so the
				// source is recycled only if a new bitmap was made.
				if(bitmap!=scaledBitmap){
					bitmap.recycle();
				}
				return scaledBitmap;
			}
		}catch(OutOfMemoryError ex){
			// retry with a larger sample size
			Log.e(TAG, "picture OOM: "+fileName);
			bitmap = createBitmap(fileName,sampleSize+1);
		}
		return bitmap;
	}
	
	private Bitmap createBitmap(int color,int sampleSize){
		Bitmap b = null;
		Bitmap.Config config = Bitmap.Config.ARGB_4444;
		try{
			// The colour fill covers the whole template, divided by the sample size; on
			// OutOfMemoryError the result stays null.
			b = Bitmap.createBitmap(mContext.getTemplateWidth()/sampleSize, mContext.getTemplateHeight()/sampleSize, config);
			b.eraseColor(color);
		}catch(OutOfMemoryError ex){
			ex.printStackTrace();
		}
		return b;
	}
	
	public Bitmap getBitmap(){
		if(mBitmap==null){
			if(mFileName!=null){
				mBitmap = createBitmap(mFileName,1);
			}else{
				mBitmap = createBitmap(mColor,1);
			}
		}
		return mBitmap;
	}
	public Bitmap createBitmap(int sampleSize) {
		Bitmap bitmap;
		if(mFileName!=null){
			bitmap = createBitmap(mFileName,sampleSize);
		}else{
			bitmap = createBitmap(mColor,sampleSize);
		}
		return bitmap;
	}
	
	public String getFileName() {
		return mFileName;
	}

	public void recycle() {
		if(mBitmap!=null){
			mBitmap.recycle();
		}
	}
}
