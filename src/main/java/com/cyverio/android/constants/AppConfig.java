package com.cyverio.android.constants;

/**
 * 
 * 应用配置.
 * 
 * 
 */
public class AppConfig {

	/**
	 * 是否为生产环境. Analytics is reported only when true; App.isDebugModel is its inverse.
	 */
	public static boolean PRODUCTION_MODEL = false;

}
