package com.cyverio.android.library.http;

/**
 * 
 * 网络请求结果.
 * 
 * HttpManager fills data with the raw body and responseCode with the HTTP status, then hands the
 * object to parseResponse, which may replace data and must decide isResponseOk. The fields are
 * written on the request thread; the object returned by doPost, doGet and doUpload is filled in
 * later.
 * 
 */
public class Response {

	/** 返回的数据 */
	public String data;

	/** 要解析的类型, null 时直接返回 data */
	public Class<?> cls;

	/** 请求是否成功 */
	public boolean isResponseOk;

	/** 返回码 */
	public int responseCode = -1;

	/** 错误信息 */
	public String error;
}
