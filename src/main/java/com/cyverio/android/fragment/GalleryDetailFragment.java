/*
 * newInstance stores the path under "url" and onCreate reads it back. findView and initialize set
 * up the zoomable PhotoViewAttacher and the decode options, and onActivityCreated starts the load.
 * Tapping the photo calls changeState on the hosting GalleryActivity.
 */
package com.cyverio.android.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.cyverio.android.R;
import com.cyverio.android.activitys.GalleryActivity;
import com.cyverio.android.base.BaseAnalyticFragment;
import com.cyverio.android.library.utils.ToastUtil;
import uk.co.senab.photoview.PhotoViewAttacher;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * This fragment shows a local image with a progress bar. The image path is
 * passed via arguments and loaded in
 * {@link #onActivityCreated(android.os.Bundle)}; the PhotoViewAttacher is
 * updated once loading completes.
 */
public class GalleryDetailFragment extends BaseAnalyticFragment {

	private String mImageUrl;

	private ImageView mImageView;
	private ProgressBar progressBar;

	private PhotoViewAttacher mAttacher;
	private DisplayImageOptions mDisplayImageOptions;

	public static GalleryDetailFragment newInstance(String imageUrl) {
		final GalleryDetailFragment f = new GalleryDetailFragment();

		final Bundle args = new Bundle();
		args.putString("url", imageUrl);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImageUrl = getArguments() != null ? getArguments().getString("url")
				: null;
	}
	
	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, String pageTitle) {
		return inflater.inflate(R.layout.gallery_detail, container, false);
	}

	@Override
	protected void findView() {
		mImageView = (ImageView) findViewById(R.id.image);
		progressBar = (ProgressBar) findViewById(R.id.loading);
	}

	@Override
	protected void initialize() {
		// Attaches zoom handling to the view found in findView, so findView must run before
		// initialize.
		mAttacher = new PhotoViewAttacher(mImageView);
		mAttacher
				.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

					// The cast assumes the host activity is a GalleryActivity; any other host
					// throws ClassCastException on tap.
					@Override
					public void onPhotoTap(View view, float x, float y) {
						((GalleryActivity) getActivity()).changeState();
					}
				});
		
		//DIsplayOptions
		mDisplayImageOptions = new DisplayImageOptions.Builder()
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.EXACTLY)
			.build();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Uses the view, options and attacher created in findView and initialize, so it must run
		// after both.
		ImageLoader.getInstance().displayImage("file://" + mImageUrl,  mImageView, mDisplayImageOptions, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				String message = null;
				// Maps each failure type to a user-facing message for I/O, decoding, network,
				// memory or unknown errors; a type not listed leaves message null when it is
				// passed to ToastUtil.show.
				switch (failReason.getType()) {
				case IO_ERROR:
					message = "下载错误";
					break;
				case DECODING_ERROR:
					message = "图片加载失败";
					break;
				case NETWORK_DENIED:
					message = "网络有问题，无法下载";
					break;
				case OUT_OF_MEMORY:
					message = "图片太大无法显示";
					break;
				case UNKNOWN:
					message = "未知的错误";
					break;
				}

				ToastUtil.show(getActivity(), message);

				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				progressBar.setVisibility(View.GONE);
				// Makes the attacher re-read the new drawable's size, so zoom and pan bounds match
				// the loaded bitmap.
				mAttacher.update();
			}
		});
	}

}
