package com.cyverio.android.library.http;

/**
 * 
 * 网络请求回调.
 * 
 * Both methods are called on the main thread, once per request.
 * 
 */
public interface OnHttpListener {

	/**
	 * @param data
	 *            the response's data string when the request had no result class, otherwise an
	 *            instance of that class parsed from it
	 * @param responseCode
	 *            the HTTP status, unless parseResponse changed it
	 * @param requestCode
	 *            the code set with HttpManager.addRequestCode before the request was made
	 */
	void onResponse(Object data, int responseCode, int requestCode);

	/**
	 * @param error
	 *            a readable message; for network errors the exception's message
	 * @param responseCode
	 *            the HTTP status or the code set by parseResponse; -1 when no response arrived
	 * @param requestCode
	 *            the code set with HttpManager.addRequestCode before the request was made
	 */
	void onFailure(String error, int responseCode, int requestCode);
}
