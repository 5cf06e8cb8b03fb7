/*
 * Fits a template of a given design size onto the current screen and holds the template zip entry
 * that its files are read from. The constructor computes a template width and height that keep the
 * design's aspect ratio and fit the display, plus the pixel scale from design to screen. computeX
 * and computeY turn 0-to-1 ratios into pixels of that area. loadTemplateZipFile must succeed
 * before createNewTemplate, getTemplateDto or getFile can find anything, since they read from the
 * loaded entry and its name; release drops the entry again.
 */
package com.cyverio.android.template.entity;

import android.content.Context;

import com.cyverio.android.library.utils.DisplayUtil;
import com.cyverio.android.library.utils.FileUtil;
import com.cyverio.android.template.dto.TemplateDto;
import com.cyverio.android.template.dto.TemplateDto.TemplateLayoutDto;
import com.cyverio.android.template.parser.XMLArray;
import com.cyverio.android.template.parser.XMLMap;
import com.cyverio.android.template.parser.XMLParser;
import com.cyverio.android.util.ZipContentFile;
import com.cyverio.android.util.ZipFileLoader;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.w3c.dom.Element;

public class TemplateContext {

	@SuppressWarnings("unused")
	private static final String TAG = TemplateContext.class.getSimpleName();

	private Context mContext;
	private ZipContentFile mFile;
	/**
	 * Design size as given by the caller; the fitted template size below keeps its aspect ratio.
	 */
	private int mDesireWidth;
	private int mDesireHeight;
	private int mTemplateWidth;
	private int mTemplateHeight;
	/**
	 * Template pixels per design pixel, derived from the heights.
	 */
	private float mPixelScale = 1.0f;
	private String mTemplateName;
	private String mTemplateFile;

	public TemplateContext(Context context, int desireWidth, int desireHeight) {
		init(context, desireWidth, desireHeight,
				DisplayUtil.getDisplayWidthPixels(context),
				DisplayUtil.getDisplayHeightPixels(context));
	}

	public ZipContentFile getFile(String name) {
		// Null before a zip is loaded or after release.
		return mFile == null ? null : mFile.getChild(name);
	}

	public ZipContentFile getRootFile() {
		return mFile;
	}

	/**
	 * On success the entry named by template becomes the root, and its name and the zip path are
	 * kept for later lookups. On failure the previous state is left as it was and false is
	 * returned.
	 */
	public boolean loadTemplateZipFile(String path, String template) {
		File templateFile = new File(path);
		if (templateFile.isFile()) {
			Map<String, ZipContentFile> files = ZipFileLoader.loadZipFile(path,
					mContext);
			ZipContentFile f = files.get(template);
			if (f != null) {
				mTemplateName = template;
				mTemplateFile = path;
				mFile = f;
				return true;
			}
		}
		return false;
	}
	
	public Template createNewTemplate(int photoNumber) {
		Template template = null;
		try {
			// Layouts are looked up as <name>_<photoNumber>.plist in the loaded entry. Any
			// exception while reading, parsing or building is printed, and null is returned.
			String templatePath = mTemplateName + "_" + photoNumber + ".plist";
			ZipContentFile newTemplateFile = getFile(templatePath);
			Element root = XMLParser.getXMLRootElement(newTemplateFile);
			XMLMap map = XMLParser.parseXMLMap(root);
			template = new Template(map, this);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return template;
	}

	public Context getContext() {
		return mContext;
	}

	public int getDesireHeight() {
		return mDesireHeight;
	}

	public int getDesireWidth() {
		return mDesireWidth;
	}

	private void init(Context c, int desireWidth, int desireHeight,
			int screenWidth, int screenHeight) {
		mContext = c;
		mDesireWidth = desireWidth;
		mDesireHeight = desireHeight;

		// Fits by aspect ratio, height over width. A 600x900 design gives 1.5, and a 1080x1920
		// screen gives about 1.78, which is taller. So the width fills the screen at 1080, the
		// height becomes 1620, and the pixel scale is 1620/900 = 1.8. A relatively wider screen
		// fills the height instead.
		float desireRate = (float) desireHeight / (float) desireWidth;
		float screenRate = (float) screenHeight / (float) screenWidth;

		if (screenRate >= desireRate) {
			mTemplateWidth = screenWidth;
			mTemplateHeight = (int) (mTemplateWidth * desireRate + 0.5f);
		} else {
			mTemplateHeight = screenHeight;
			mTemplateWidth = (int) (mTemplateHeight / desireRate + 0.5f);
		}

		mPixelScale = (float) mTemplateHeight / (float) desireHeight;
	}

	public int computeX(float desireX) {
		// Rounds half up for non-negative input: 0.5 of a 1080-wide template gives 540.
		return (int) (mTemplateWidth * desireX + 0.5f);
	}

	public int computeY(float desireY) {
		return (int) (mTemplateHeight * desireY + 0.5f);
	}

	public int getTemplateWidth() {
		return mTemplateWidth;
	}

	public int getTemplateHeight() {
		return mTemplateHeight;
	}

	public float getPixelScale() {
		return mPixelScale;
	}

	public TemplateDto getTemplateDto(int from,String downloadURL) {
		TemplateDto dto = new TemplateDto();
		dto.from =from;
		dto.templateName = mTemplateName;
		dto.templateFile = mTemplateFile; // 模板文件
		dto.isLoaded = 1;
		dto.downloadURL = downloadURL;
		dto.downloadState = TemplateDto.DOWNLOAD_STATE_SUCC;
		// There are always three slots, for one to three photos; a missing plist leaves its slot
		// null.
		TemplateLayoutDto[] layouts = new TemplateLayoutDto[3];
		for (int i = 0; i < layouts.length; i++) {
			ZipContentFile layoutFile = getFile(mTemplateName + "_" + (i + 1)
					+ ".plist");
			if (layoutFile != null) {
				TemplateLayoutDto dtoLayout = new TemplateLayoutDto();

				XMLMap rootMap = XMLParser.parseXMLMap(layoutFile);

				XMLArray photoInfos = rootMap.getArray("photoInfo");

				// The photo count comes from the number of photoInfo entries, not from the slot
				// index as in TemplateDto's JSON constructor.
				dtoLayout.photoNumber = photoInfos.size();
				dtoLayout.photos = new TemplateLayoutDto.TemplatePhotoLayoutDto[photoInfos
						.size()];
				for (int j = 0; j < photoInfos.size(); j++) {
					TemplateLayoutDto.TemplatePhotoLayoutDto templatePhotoLayoutDto = new TemplateLayoutDto.TemplatePhotoLayoutDto();

					XMLMap photoInfo = (XMLMap) photoInfos.get(j);
					templatePhotoLayoutDto.x = photoInfo.getFloat("XRatio");
					templatePhotoLayoutDto.y = photoInfo.getFloat("YRatio");
					templatePhotoLayoutDto.width = photoInfo
							.getFloat("widthRatio");
					templatePhotoLayoutDto.height = photoInfo
							.getFloat("heightRatio");

					dtoLayout.photos[j] = templatePhotoLayoutDto;
				}

				String thumbImageName = rootMap.getString("thumbImage");
				// Both images are copied out of the zip, and the layout keeps the local file path
				// rather than the name.
				dtoLayout.thumbImage = copyResourceImage(thumbImageName);
				String fakeImageName = rootMap.getString("fakeBgImage");
				dtoLayout.fakeImage = copyResourceImage(fakeImageName);

				layouts[i] = dtoLayout;
			}
		}
		dto.layouts = layouts;
		return dto;
	}

	private String copyResourceImage(String name) {
		// The zip is searched under the name from TemplateImage.getSuitableImageName, but the copy
		// is written under the original name. The copy goes into the app's private directory named
		// after the template, which getDir creates if needed.
		String realName = TemplateImage.getSuitableImageName(name);
		File resDir = mContext.getDir(mTemplateName, Context.MODE_PRIVATE);
		String resName = resDir.getAbsolutePath()
				+ "/" + name;
		// A name that resolves outside that directory is not written, though its path is still
		// returned. The path is also returned when the lookup yields null and the
		// NullPointerException is caught.
		if (!isInsideDir(resDir, new File(resName))) {
			return resName;
		}
		try {
			FileUtil.writeBytesToFile(getFile(realName).getData(), resName);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return resName;
	}

	private static boolean isInsideDir(File dir, File file) {
		try {
			// The trailing separator keeps a sibling such as <dir>x from matching as a prefix of
			// <dir>. An IOException counts as outside.
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public void release() {
		if (mFile != null)
			mFile.release();
		// Clearing mFile makes later getFile calls return null.
		mFile = null;
	}
}
