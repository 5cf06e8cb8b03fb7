/*
 * Imports template and resource zips. They are copied from assets when needed and opened in a
 * TemplateContext sized 720 by 1280. The zip tree is then walked to store each sticker, date,
 * price or tape plist as a StickerInfo row. Element images are copied into the app-private
 * elements directory, and the stored JSON points there. For templates, a TemplateInfo built from
 * the context's TemplateDto is then inserted or updated in the database. Every path releases its
 * TemplateContext after use.
 */
package com.cyverio.android.template.parser;

import android.content.Context;

import com.cyverio.android.app.App;
import com.cyverio.android.library.utils.AssetsUtil;
import com.cyverio.android.library.utils.FilePathUtil;
import com.cyverio.android.library.utils.FileUtil;
import com.cyverio.android.model.StickerInfo;
import com.cyverio.android.model.TemplateInfo;
import com.cyverio.android.template.dto.TemplateDto;
import com.cyverio.android.template.entity.TemplateContext;
import com.cyverio.android.template.entity.TemplateOutlinkElement;
import com.cyverio.android.util.ZipContentFile;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class TemplateOperator {
	public static void createAssetsTemplateZip(Context context, String assetsZipFile, String templateName, String dstFilePath) {
		File file = new File(dstFilePath);
		
		// Copying and importing are skipped only when the destination file exists and the database
		// already has the template.
		if (!file.isFile() || App.getDBDao().getTemplate(templateName) == null) {
			AssetsUtil.copyAssetsFile(context, "templates/" + assetsZipFile, dstFilePath);
			handleNewTemplateZipFile(context, 1, templateName, dstFilePath, null);
		}
	}
	
	/**
	 * fromType 2 updates the record by name, and fromType 1 updates it or inserts it. Any other
	 * value writes nothing to the database but still returns the info. Any exception is printed
	 * and makes the result null.
	 */
	public static TemplateInfo handleNewTemplateZipFile(Context context, int fromType,String templateName, String filepath, String downurl) {
		TemplateInfo dbInfo = null;
		TemplateContext templateContext = null;
		try {
			context = context.getApplicationContext();
			templateContext = createDefaultTemplateContext(context, filepath, templateName);
			TemplateDto templateDto = templateContext.getTemplateDto(fromType, downurl);
			// Outlink elements are stored before the template record is written, so a failure here
			// leaves no template row.
			saveOutlinkElement(context, templateContext);
			dbInfo = templateDto.createDbInfo();
			
			switch(fromType) {
			case 2:
				App.getDBDao().modifyTemplateByName(dbInfo);
				break;
			case 1:
				if (App.getDBDao().isTemplateExists(templateName)) {
					App.getDBDao().modifyTemplateByName(dbInfo);
				} else {
					App.getDBDao().addTemplate(dbInfo);
				}
				break;
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			dbInfo = null;
		} finally {
			// The finally block releases the context whether the import succeeded or failed.
			if (templateContext != null) {
				templateContext.release();
			}
		}
		return dbInfo;
	}
	
	public static String getResourceZipFilePath(Context context, String zipFileName) {
		return FilePathUtil.makeFilePath(context, "Cyverio/resources", zipFileName + ".zip");
	}
	
	public static void createAssetsResourceZip(Context context, String resource, String filepath) {
		AssetsUtil.copyAssetsFile(context, "resources/" + resource + ".zip", filepath);
		TemplateContext templateContext = createDefaultTemplateContext(context, filepath, resource);
		saveOutlinkElement(context, templateContext);
		templateContext.release();
	}
	
	private static void saveOutlinkElement(Context context, TemplateContext templateContext) {
		ZipContentFile root = templateContext.getRootFile();
		saveOutlinkElemnetFile(context, root, templateContext);
	}
	
	private static void saveOutlinkElemnetFile(Context context, ZipContentFile contentFile, TemplateContext templateContext) {
		if (contentFile.isDirectory()) {
			List<ZipContentFile> files = contentFile.getChildrenList();
			for(ZipContentFile tmp : files) {
				saveOutlinkElemnetFile(context, tmp, templateContext);
			}
		} else {
			String filename = contentFile.getName();
			// The name is the text before the first dot, so "sticker01.plist" becomes "sticker01".
			// A file whose name is already stored is skipped.
			String name = filename.split("\\.")[0];
			if (!App.getDBDao().isStickerExists(name) && filename.endsWith(".plist")) {
				// element type is derived from the file name prefix
				int elementType = TemplateOutlinkElement.TYPE_NONE;
				// Files with none of these prefixes are ignored. The types match each element
				// class's getType.
				if (filename.startsWith("sticker")) {
					elementType = TemplateOutlinkElement.TYPE_STICKER;
				} else if (filename.startsWith("date")) {
					elementType = TemplateOutlinkElement.TYPE_DATE;
				} else if (filename.startsWith("price")) {
					elementType = TemplateOutlinkElement.TYPE_PRICE;
				} else if (filename.startsWith("tape")) {
					elementType = TemplateOutlinkElement.TYPE_TAPE;
				}
				
				if (elementType != TemplateOutlinkElement.TYPE_NONE) {
					TemplateOutlinkElement tmp = TemplateOutlinkElement.createElement(templateContext, filename, elementType);
					if (tmp != null) {
						// The image is copied out of the zip, and the element's image path is
						// pointed at the copy before getJson runs, so the stored JSON refers to
						// the app directory.
						if (tmp.getImage() != null && tmp.getImage().getFileName() != null) {
							ZipContentFile imageFile = templateContext.getFile(tmp.getImage().getFileName());
							String destFile = copyElementImageToAppDir(context, imageFile);
							tmp.getImage().setFileName(destFile);
						}
						StickerInfo dbInfo = new StickerInfo();
						dbInfo.sticker_type = elementType;
						dbInfo.json_content = tmp.getJson();
						dbInfo.name = tmp.getName();
						App.getDBDao().addSticker(dbInfo);
						
						// The element is recycled once its row is stored, since only the JSON and
						// name are kept.
						tmp.recycle();
					}
				}
			}
		}
	}
	
	private static String copyElementImageToAppDir(Context context, ZipContentFile imageFile) {
		File elementsDir = context.getDir("elements", Context.MODE_PRIVATE);
		// The file keeps its name from the zip.
		String destFilePath = elementsDir + "/" + imageFile.getName();
		try {
			// The trailing separator makes the check reject a sibling such as elements2 as well as
			// names like "../x.png" that resolve outside the directory.
			String basePath = elementsDir.getCanonicalPath() + File.separator;
			if (!new File(destFilePath).getCanonicalPath().startsWith(basePath)) {
				throw new IllegalArgumentException("Invalid element image name: " + imageFile.getName());
			}
		} catch (IOException ex) {
			// A failed path resolution is also reported as IllegalArgumentException. Inside
			// handleNewTemplateZipFile this is caught and makes the result null.
			throw new IllegalArgumentException(ex);
		}
		FileUtil.writeBytesToFile(imageFile.getData(), destFilePath);
		return destFilePath;
	}
	
	public static TemplateContext createDefaultTemplateContext(Context appContext, String templateZipFile, String templateName) {
		// Templates are laid out against a fixed 720 by 1280 reference size.
		TemplateContext templateContext = new TemplateContext(appContext, 720, 1280);
		// When the zip path or the name is null, an empty context is returned without loading
		// anything.
		if (templateZipFile != null && templateName != null) {
			templateContext.loadTemplateZipFile(templateZipFile, templateName);
		}
		return templateContext;
	}
}
