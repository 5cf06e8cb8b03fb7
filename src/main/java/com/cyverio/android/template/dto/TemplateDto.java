/*
 * Carries one template between three forms: the server's JSON listing, a database row
 * (TemplateInfo with TemplateSubLayout children), and the in-memory form the app reads. The JSON
 * constructor fills layouts from a "templates" array, and the TemplateInfo constructor rebuilds
 * them from each sub-layout's stored JSON. createDbInfo and getTemplateSubLayout write the layouts
 * back in the same key layout that init reads, so a row can be saved and reloaded. Download state
 * and progress live only on this object and are never copied to or from the row.
 */
package com.cyverio.android.template.dto;

import android.content.Context;

import com.cyverio.android.app.App;
import com.cyverio.android.model.TemplateInfo;
import com.cyverio.android.model.TemplateSubLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 模板对象
 *
 */
public class TemplateDto {
	/**
	 * 从网络下载开始
	 */
	public static final int DOWNLOAD_STATE_START = 1;
	/**
	 * 从网络下载失败
	 */
	public static final int DOWNLOAD_STATE_FAILD = 2;
	/**
	 * 从网络下载成功
	 */
	public static final int DOWNLOAD_STATE_SUCC = 3;
	/**
	 * 从网络下载中
	 */
	public static final int DOWNLOAD_STATE_DOING = 4;
	/**
	 * 从网络下载暂停
	 */
	public static final int DOWNLOAD_STATE_PAUSE = 5;

	public int id; // 数据库id主键
	/**
	 * Copied to and from the row as is; the JSON constructor sets 2, and
	 * TemplateContext.getTemplateDto takes it from its caller.
	 */
	public int from;
	public String downloadURL;
	public String templateName;
	public String templateFile;
	/**
	 * Copied straight through; the JSON constructor leaves it 0, while
	 * TemplateContext.getTemplateDto sets 1.
	 */
	public int isLoaded;

	/**
	 * 从网络下载中状态
	 */
	public int downloadState = -1;

	/**
	 * 从网络下载中当前进度
	 */
	public float currentDownloadProgress = 0;

	/**
	 * Index i holds the layout for i + 1 photos. Entries may be null only from getTemplateDto,
	 * for a layout plist that the zip lacks.
	 */
	public TemplateLayoutDto[] layouts;

	/**
	 * One layout of a template: how many photos it holds, its two preview images, and one
	 * rectangle per photo slot.
	 */
	public static class TemplateLayoutDto {
		public static class TemplatePhotoLayoutDto {
			/**
			 * getTemplateDto fills these from the plist's XRatio, YRatio, widthRatio and
			 * heightRatio values, while init copies whatever numbers the JSON holds.
			 */
			public float x;
			public float y;
			public float width;
			public float height;
		}

		public int photoNumber;
		public String fakeImage;
		public String thumbImage;
		public TemplatePhotoLayoutDto[] photos;

		public TemplateLayoutDto() {
		}

		public TemplateLayoutDto(TemplateSubLayout subLayout)
				throws JSONException {
			// Throws JSONException on malformed text or on any key init requires.
			JSONObject jsonObject = new JSONObject(subLayout.jsonContent);
			init(jsonObject);
		}

		/**
		 * Every key is required: getString, getInt and getJSONArray throw JSONException when
		 * "fake", "thumb", "photoNumber" or "photos" is absent, and fields set before the failure
		 * keep their new values. photos gets exactly one entry per array element, in array order.
		 */
		public void init(JSONObject jsonObject) throws JSONException {
			fakeImage = jsonObject.getString("fake");
			thumbImage = jsonObject.getString("thumb");
			photoNumber = jsonObject.getInt("photoNumber");
			JSONArray photoInfo = jsonObject.getJSONArray("photos");
			photos = new TemplatePhotoLayoutDto[photoInfo.length()];
			for (int j = 0; j < photoInfo.length(); j++) {
				JSONObject templatePhotoLayoutInfo = photoInfo.getJSONObject(j);
				TemplatePhotoLayoutDto info = new TemplatePhotoLayoutDto();
				// JSON numbers come back as double and are narrowed to float.
				info.x = (float) templatePhotoLayoutInfo.getDouble("x");
				info.y = (float) templatePhotoLayoutInfo.getDouble("y");
				info.width = (float) templatePhotoLayoutInfo.getDouble("width");
				info.height = (float) templatePhotoLayoutInfo
						.getDouble("height");
				photos[j] = info;
			}

		}

		/**
		 * 生成数据库对象，准备保存数据库
		 */
		public TemplateSubLayout getTemplateSubLayout() {

			TemplateSubLayout templateSubLayout = new TemplateSubLayout();
			// photoNumber and thumb are also kept as plain columns, which the TemplateInfo
			// constructor falls back on when the stored JSON can't be parsed.
			templateSubLayout.photoNumber = photoNumber;
			templateSubLayout.previevImage = thumbImage;
			JSONObject jsonObject = new JSONObject();
			try {
				// Keys match the ones init reads so the JSON round-trips; org.json drops a key
				// whose value is null, so a layout with no fake image is stored without "fake".
				jsonObject.put("fake", fakeImage);
				jsonObject.put("thumb", thumbImage);
				jsonObject.put("photoNumber", photoNumber);
				// A layout without photos, such as the fallback built when parsing failed, is
				// stored with no "photos" key, so reading it back fails again and the fallback
				// repeats.
				if (photos != null) {
					JSONArray photoLayoutArray = new JSONArray();
					for (int i = 0; i < photos.length; i++) {
						TemplatePhotoLayoutDto dto = photos[i];
						JSONObject tempJsonObject = new JSONObject();
						tempJsonObject.put("x", dto.x);
						tempJsonObject.put("y", dto.y);
						tempJsonObject.put("width", dto.width);
						tempJsonObject.put("height", dto.height);
						photoLayoutArray.put(tempJsonObject);
					}
					jsonObject.put("photos", photoLayoutArray);
				}
			} catch (JSONException e) {
				// put only throws for non-finite numbers; whatever was added before the failure is
				// still stored below.
				e.printStackTrace();
			}

			templateSubLayout.jsonContent = jsonObject.toString();

			return templateSubLayout;
		}

	}

	public TemplateDto() {
	}

	/**
	 * json生成对象
	 * 
	 * @param templateInfoObj
	 * @throws JSONException
	 */
	public TemplateDto(Context context, JSONObject templateInfoObj)
			throws JSONException {
		// name and downloadUrl are required; templateFile is derived from the name through App,
		// not read from the JSON.
		templateName = templateInfoObj.getString("name");
		templateFile = App.getTemplateFilePath(templateName);// 模板文件
		downloadURL = templateInfoObj.getString("downloadUrl");
		from = 2;

		JSONArray templates = templateInfoObj.getJSONArray("templates");
		// With an empty "templates" array layouts stays null and createDbInfo stores no
		// sub-layouts.
		if (templates != null && templates.length() > 0) {
			layouts = new TemplateLayoutDto[templates.length()];
			for (int i = 0; i < layouts.length; i++) {
				layouts[i] = new TemplateLayoutDto();
				JSONObject layoutInfo = templates.getJSONObject(i);
				// Position decides the photo count: index 0 becomes the one-photo layout and index
				// 2 the three-photo layout. Writing the count into the JSON satisfies init, which
				// requires the key.
				layoutInfo.put("photoNumber", i + 1);
				layouts[i].init(layoutInfo);
			}
		}
	}

	/**
	 * 将数据库对象转换为Template对象 所有有关layout的都在这里创建
	 * 
	 * @param template
	 */
	public TemplateDto(TemplateInfo template) {
		from = template.from;
		id = template.autoId;
		templateFile = template.filePath;
		templateName = template.name;
		isLoaded = template.isLoaded;
		downloadURL = template.downloadUrl;
		// The array length always matches the row's sub-layouts. A layout whose stored JSON fails
		// to parse keeps only the row's photo number and thumb, so createDbInfo writes it back in
		// its place.
		layouts = new TemplateLayoutDto[template.subLayoutList.size()];
		for (int i = 0; i < template.subLayoutList.size(); i++) {
			try {
				layouts[i] = new TemplateLayoutDto(
						template.subLayoutList.get(i));
			} catch (JSONException e) {
				e.printStackTrace();
				layouts[i] = new TemplateLayoutDto();
				layouts[i].photoNumber = template.subLayoutList.get(i).photoNumber;
				layouts[i].thumbImage = template.subLayoutList.get(i).previevImage;
			}

		}

	}

	/**
	 * 生成数据库对象，准备保存数据库
	 */
	public TemplateInfo createDbInfo() {
		TemplateInfo dbTemplate = new TemplateInfo();
		dbTemplate.from = from;
		dbTemplate.filePath = templateFile;
		dbTemplate.isLoaded = 1;
		dbTemplate.name = templateName;
		dbTemplate.downloadUrl = downloadURL;
		dbTemplate.isLoaded = isLoaded;
		// Sub-layouts are added in array order, which is the order the TemplateInfo constructor
		// reads them back in.
		if (layouts != null) {
			List<TemplateSubLayout> subLayout = new ArrayList<TemplateSubLayout>();
			for (int i = 0; i < layouts.length; i++) {
				subLayout.add(layouts[i].getTemplateSubLayout());
			}
			dbTemplate.subLayoutList = subLayout;
		}
		return dbTemplate;
	}

}
