/*
 * Holds one user photo for a template slot: its file path, a decoded source bitmap, and an
 * optional derived bitmap that applies a GPU filter, a clip path, or both. The bitmaps are
 * transient, so serialization keeps only the path, clip path and filter index, and loadPhoto has
 * to be called again to rebuild the pixels. setFilterPhoto and setPath rebuild the derived bitmap
 * through makeShownPhoto, which recycles the previous one first. getShownBitmap hands out the
 * derived bitmap when one exists and the source otherwise.
 */
package com.cyverio.android.template.dto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Region;

import com.cyverio.android.R;
import com.cyverio.android.library.utils.ToastUtil;
import com.cyverio.android.template.TemplateEditFilterFragment;
import com.cyverio.android.template.entity.TemplateContext;
import com.cyverio.android.template.widget.SerializablePath;

import java.io.Serializable;

public class TemplatePhotoDto implements Serializable {

	private static final long serialVersionUID = 7662326997658685517L;
	private String mPhotoPath;
	/**
	 * Decoded from mPhotoPath and downsampled toward the template's desired width; null until
	 * loaded or after a failed decode.
	 */
	private transient Bitmap mPhoto;
	/**
	 * Null whenever neither a filter nor a clip applies.
	 */
	private transient Bitmap mShownPhoto;
	private SerializablePath mPath;
	/**
	 * 0 means no filter; makeShownPhoto only filters when it is above 0.
	 */
	private int mFilterIndex;

	public TemplatePhotoDto(String photoPath) {
		mPhotoPath = photoPath;
	}

	public Bitmap getShownBitmap() {
		if (mShownPhoto != null) {
			return mShownPhoto;
		}

		return mPhoto;
	}

	public void loadPhoto(Context context, TemplateContext templateContext) {
		// The previous source is recycled before decoding again, so bitmaps obtained from earlier
		// calls must not be used afterwards.
		if (mPhoto != null) {
			mPhoto.recycle();
		}

		mPhoto = loadBitmap(context, templateContext);
		makeShownPhoto(context, templateContext);
	}

	private Bitmap loadBitmap(Context context, TemplateContext templateContext) {
		Bitmap bitmap = null;
		try {
			// Decodes twice: first only the bounds, then the pixels, using the desired width as
			// the target for both sides. For a 4000x3000 file and desired width 1000 the ratios
			// are 4 and 3, so inSampleSize is 4. An image smaller than the target gives 0, which
			// is raised to 1. An OutOfMemoryError shows a toast and returns null.
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = true;
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(mPhotoPath, options);
			int baseSizeLength = templateContext.getDesireWidth();
			int sampleSizeWidth = options.outWidth / baseSizeLength;
			int sampleSizeHeight = options.outHeight / baseSizeLength;
			options.inSampleSize = Math.max(1, Math.max(sampleSizeWidth,
					sampleSizeHeight));
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(mPhotoPath, options);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			ToastUtil.show(context, R.string.oom);
		}
		return bitmap;
	}

	public void setPhotoPath(String photoPath, TemplateContext templateContext,
			Context context) {
		// A new photo discards the old filter, clip path and derived bitmap, so the new source is
		// shown as is. Without a template context nothing is decoded, and mPhoto stays null until
		// loadPhoto.
		mPhotoPath = photoPath;

		if (mPhoto != null) {
			mPhoto.recycle();
			mPhoto = null;
		}

		if (templateContext != null) {
			mPhoto = loadBitmap(context, templateContext);
		}
		mFilterIndex = 0;
		mPath = null;
		if (mShownPhoto != null) {
			mShownPhoto.recycle();
			mShownPhoto = null;
		}
	}

	public Bitmap getSourcePhoto() {
		return mPhoto;
	}

	public void setFilterPhoto(Context context, TemplateContext templateContext,
			int filterIndex) {
		// Rebuilds only when the index changes, so reapplying the current filter does no work.
		if (mFilterIndex != filterIndex) {
			mFilterIndex = filterIndex;
			makeShownPhoto(context, templateContext);
		}
	}

	public void recycle() {
		if (mPhoto != null) {
			mPhoto.recycle();
			mPhoto = null;
		}

		if (mShownPhoto != null) {
			mShownPhoto.recycle();
			mShownPhoto = null;
		}
	}

	public void setPath(Context context, SerializablePath path,
			TemplateContext templateContext) {
		// A null path leaves only the filter, if any. An empty path leaves no derived bitmap at
		// all, so the unfiltered source is shown.
		mPath = path;
		makeShownPhoto(context, templateContext);
	}

	public Path getPath() {
		return mPath;
	}

	private void makeShownPhoto(Context context,
			TemplateContext templateContext) {
		if (mShownPhoto != null) {
			mShownPhoto.recycle();
			mShownPhoto = null;
		}

		if (mPhoto != null) {
			try {
				// Three outcomes: a filter without a path gives a filtered copy; a non-empty path
				// gives a transparent ARGB bitmap of the source size with the photo, filtered or
				// not, drawn inside the clip; otherwise mShownPhoto stays null.
				if (mFilterIndex > 0 && mPath == null) {
					mShownPhoto = TemplateEditFilterFragment
							.createGPUImageBitmap(context, mPhoto, mFilterIndex);
				} else if (mPath != null && !mPath.isEmpty()) {
					mShownPhoto = Bitmap.createBitmap(mPhoto.getWidth(),
							mPhoto.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(mShownPhoto);

					canvas.save();
					canvas.clipRect(0, 0, mShownPhoto.getWidth(),
							mShownPhoto.getHeight());
					canvas.clipPath(makePath(templateContext), Region.Op.INTERSECT);

					if (mFilterIndex > 0) {
						Bitmap filteredBitmap = TemplateEditFilterFragment
								.createGPUImageBitmap(context, mPhoto,
										mFilterIndex);
						canvas.drawBitmap(filteredBitmap, 0, 0, null);
						// Its pixels are already on the canvas, so the temporary filtered copy is
						// freed at once.
						filteredBitmap.recycle();
					} else {
						canvas.drawBitmap(mPhoto, 0, 0, null);
					}
					canvas.restore();
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				ToastUtil.show(context, R.string.oom);
			}
		}
	}

	/**
	 * Maps the clip path from template-view coordinates to bitmap pixels, treating the photo as
	 * fitted whole into the template and centred. For a 2000x1000 photo in a 1000x1500 template
	 * the photo is relatively wider, so scale is 2, its shown height is 500 and top is 500. A path
	 * point at (0, 500), the shown top-left corner, ends near bitmap (0, 0).
	 */
	private Path makePath(TemplateContext templateContext) {
		Path p = new Path(mPath);
		// Closing the copy turns an open stroke into a closed region for clipPath, while mPath
		// itself is left unchanged.
		p.close();

		float imageRate = (float) mPhoto.getWidth() / (float) mPhoto.getHeight();
		float imageViewRate = (float) templateContext.getTemplateWidth()
				/ (float) templateContext.getTemplateHeight();
		float scale;
		int left = 0, top = 0;
		if (imageRate > imageViewRate) {
			scale = (float) mPhoto.getWidth()
					/ (float) templateContext.getTemplateWidth();
			float dstImageHeight = (float) mPhoto.getHeight() / scale;
			top = (int) ((templateContext.getTemplateHeight() - dstImageHeight) / 2 + 0.5f);
		} else {
			scale = (float) mPhoto.getHeight()
					/ (float) templateContext.getTemplateHeight();
			float dstImageWidth = (float) mPhoto.getWidth() / scale;
			left = (int) ((templateContext.getTemplateWidth() - dstImageWidth) / 2 + 0.5f);
		}

		Matrix matrix = new Matrix();
		matrix.setTranslate(-left, -top);
		matrix.postScale(scale, scale, 0.5f, 0.5f);
		p.transform(matrix);

		return p;
	}
}
