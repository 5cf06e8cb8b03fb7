/*
 * Sets up the application object. It publishes itself as a static singleton, copies bundled
 * template and resource zips out of the assets on a background thread, and starts the download
 * service. Static helpers then hand out the lazily opened database object and build storage paths
 * under the app folder. They all go through the singleton, so they work only after init has run
 * and before onDestory clears it.
 */
package com.cyverio.android.app;

import android.content.Intent;
import android.os.Environment;

import com.cyverio.android.constants.AppConfig;
import com.cyverio.android.db.Dao;
import com.cyverio.android.db.IDao;
import com.cyverio.android.download.DownloadService;
import com.cyverio.android.library.activitys.BaseApplication;
import com.cyverio.android.library.utils.FilePathUtil;
import com.cyverio.android.library.utils.SDCardUtil;
import com.cyverio.android.template.parser.TemplateOperator;

import java.io.File;
import java.io.IOException;

/**
 * 
 * 应用初始化类.
 * 
 * 
 */
public class App extends BaseApplication {

	public static final String APP_FOLDER = "Cyverio";
	/**
	 * 应用实例.
	 */
	private static App sInstance;
	/**
	 * 数据库操作.
	 */
	private IDao mDao;

	@Override
	protected void init() {
		// This must come first, because both steps below reach the context through getInstance(),
		// and so do the template path helpers used on the copy thread.
		sInstance = this;
		copyTemplateAssets();
		registerDownloadService();
	}

	private void registerDownloadService() {
		Intent intent = new Intent(getInstance(), DownloadService.class);
		getInstance().startService(intent);
	}


	/**
	 * 拷贝assets里的模板或者资源文件.
	 */
	private void copyTemplateAssets() {
		// Copying runs off the calling thread, so init returns before the files exist. An
		// IOException from listing either asset folder ends the whole run and skips any later
		// entries.
		new Thread() {
			@Override
			public void run() {
				try {
					String[] templateNames = getAssets().list("templates");
					for (String templateFile : templateNames) {
						// The name is cut at the first dot: "wedding.zip" gives "wedding", saved
						// as ".../Cyverio/templates/wedding.zip".
						String templateName = templateFile.split("\\.")[0];
						String destPath = App.getTemplateFilePath(templateName);
						// 复制模板资源zip并提取文件
						TemplateOperator.createAssetsTemplateZip(App.this, templateFile, templateName, destPath);
					}

					String[] resourcesNames = getAssets().list("resources");
					for (String resFile : resourcesNames) {
						String resourceName = resFile.split("\\.")[0];
						// Unlike templates, only the name without its extension is passed on, and
						// the destination comes from TemplateOperator rather than
						// getTemplateFilePath.
						String destPath = TemplateOperator.getResourceZipFilePath(App.this, resourceName);
						// 复制模板资源zip并提取文件
						TemplateOperator.createAssetsResourceZip(App.this, resourceName, destPath);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}.start();
	}

	public static App getInstance() {
		return sInstance;
	}

	@Override
	protected void onDestory() {
		// The database is closed only if getDBDao ever opened it. Clearing sInstance makes
		// getInstance() return null afterwards.
		if (mDao != null) {
			mDao.closeDb();
			mDao = null;
		}
		sInstance = null;
	}

	private IDao getDao() {
		// Opened on first use with the application context, then reused until onDestory.
		if (mDao == null) {
			mDao = new Dao(getApplicationContext());
		}
		return mDao;
	}

	public static IDao getDBDao() {
		return getInstance().getDao();
	}

	@Override
	protected String getCrashLogDir() {
		StringBuffer sb = new StringBuffer();
		// With no external storage the path falls back to a fixed sdcard root, giving
		// "/sdcard/<package>/log" instead of "<external>/<package>/log".
		if (getRootDir() != null) {
			sb.append(getRootDir());
			sb.append(File.separator);
		} else {
			sb.append(File.separator);
			sb.append("sdcard");
			sb.append(File.separator);
			sb.append(getPackageName());
			sb.append(File.separator);
		}
		sb.append("log");

		return sb.toString();
	}

	@Override
	public boolean isDebugModel() {
		return !AppConfig.PRODUCTION_MODEL;
	}

	@Override
	protected String getRootDir() {
		// Returns null when SDCardUtil reports no card, and getCrashLogDir checks for that case.
		if (SDCardUtil.isSDCardAvaiable()) {
			StringBuffer sb = new StringBuffer();
			sb.append(Environment.getExternalStorageDirectory().getPath());
			sb.append(File.separator);
			sb.append(getPackageName());
			return sb.toString();
		}
		return null;
	}

	public static String getGalleryDir() {
		return FilePathUtil.makeFilePath(getInstance(), APP_FOLDER + "/cyverio_gallery", null);
	}

	public static String getTemplateDir() {
		return FilePathUtil.makeFilePath(getInstance(), APP_FOLDER + "/templates", null);
	}

	/**
	 * 获取模板zip存放地址
	 */
	public static String getTemplateFilePath(String templateFile) {
		return getTemplateDir() + "/" + templateFile + ".zip";
	}

}
