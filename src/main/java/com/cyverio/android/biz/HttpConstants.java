package com.cyverio.android.biz;

public class HttpConstants {

	/**
	 * Paths below are appended directly, so this has no trailing slash and paths start with "/".
	 */
	public static final String BASE_URL = "http://api.templates.example";
	
	public static final String URL_TEMPLATE_LIST = "/Api/Template/index2";
}
