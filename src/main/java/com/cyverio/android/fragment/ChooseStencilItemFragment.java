/*
 * Shows one stencil preview image read from the local file path given in the fragment arguments,
 * loaded through Universal Image Loader.
 */
package com.cyverio.android.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyverio.android.R;
import com.cyverio.android.base.BaseAnalyticFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class ChooseStencilItemFragment extends BaseAnalyticFragment {
	
	private ImageView mImage;
	private DisplayImageOptions mDisplayImageOptions;
	
	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, String pageTitle) {
		return inflater.inflate(R.layout.choose_templete_detail, container, false);
	}
	
	@Override
	protected void findView() {
		mImage = (ImageView) findViewById(R.id.image);
		// RGB_565 decodes at two bytes per pixel instead of four, and EXACTLY scales the decoded
		// image to the view's target size.
		mDisplayImageOptions = new DisplayImageOptions.Builder()
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.EXACTLY)
			.build();
	}

	@Override
	protected void initialize() {
		Bundle data = getArguments();
		if(data != null) {
			String filePath = data.getString("extra:filePath");
			ImageLoader.getInstance().displayImage("file://" + filePath, mImage, mDisplayImageOptions);
		}
	}

}
