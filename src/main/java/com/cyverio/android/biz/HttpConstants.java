package com.cyverio.android.biz;

public class HttpConstants {

	/**
	 * Paths below are appended directly, so this has no trailing slash and paths start with "/".
	 * The system property cyverio.baseUrl, read at each request, points runs and tests at another
	 * server, such as the stand-in on this machine.
	 */
	public static String getBaseUrl() {
		return System.getProperty("cyverio.baseUrl", "http://api.templates.example");
	}
	
	public static final String URL_TEMPLATE_LIST = "/Api/Template/index2";
}
