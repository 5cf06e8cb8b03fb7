/*
 * Base for request classes. It builds request URLs, sends them through one lazily created
 * HttpManager, and unwraps the server's JSON envelope before results reach the listener set by
 * setListener. Each request broadcasts a show-loading signal, and each response or failure
 * broadcasts a dismiss signal. Static Gson helpers convert payloads, and a device id taken from
 * the Android ID, the IMEI or a random UUID is cached in a static field shared by all instances.
 */
package com.cyverio.android.biz;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.cyverio.android.R;
import com.cyverio.android.app.App;
import com.cyverio.android.library.http.HttpManager;
import com.cyverio.android.library.http.OnHttpListener;
import com.cyverio.android.library.http.Response;
import com.cyverio.android.library.utils.AppUtil;
import com.cyverio.android.library.utils.LogUtil;
import com.cyverio.android.library.utils.UUIDUtil;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 网络请求，json解析
 * 
 * 
 * 
 */
class HttpBiz {

	/**
	 * 接口成功返回值.
	 */
	private static final int SUC = 1;

	/**
	 * 标识设备编号.
	 */
	private static String mDeviceId = null;

	private HttpManager mHttpManager;

	/**
	 * 接口返回监听.
	 */
	private OnHttpListener mOnHttpListener;
	/**
	 * Subclasses set this false to pass absolute URLs to doPost and doGet; doUpload always uses
	 * HttpConstants.getBaseUrl().
	 */
	protected boolean isNeedAddUrl = true;

	public HttpBiz() {
	}

	public final Response doPost(String url, Class<?> cls, List<NameValuePair> params) {

		// A null list becomes an empty one, so the manager always receives a list.
		if (params == null) {
			params = new ArrayList<NameValuePair>();
		}

		StringBuilder fullUrl = new StringBuilder();
		if (isNeedAddUrl) {
			fullUrl.append(HttpConstants.getBaseUrl());
		}
		fullUrl.append(url);
		// A null cls marks a call whose reply may lack a status field, and parseResponse then
		// accepts that reply as it is.
		Response mResponse = getHttpManager().doPost(fullUrl.toString(), cls, params);
		showLoadingProgressDialog(App.getInstance());
		return mResponse;
	}

	protected Response doGet(String url, Class<?> cls, Object... params) {
		if (isNeedAddUrl) {
			url = HttpConstants.getBaseUrl() + url;
		}

		Response response = getHttpManager().doGet(url, cls, params);
		showLoadingProgressDialog(App.getInstance());
		return response;
	}

	/**
	 * 
	 * 请求实现方法，子类不覆盖此方法.
	 * 
	 * @param cmd
	 *            cmd参数
	 * @param cls
	 *            要解析的类型
	 * @param params
	 *            请求参数列表
	 * 
	 */
	protected final void doUpload(String cmd, Class<?> cls, MultipartEntity params) {

		if (params == null) {
			params = new MultipartEntity();
		}
		try {
			// If encoding fails, the error is logged and the upload is still sent without the
			// command part.
			params.addPart("command", new StringBody(cmd));
		} catch (UnsupportedEncodingException e) {
			LogUtil.error(getClass(), e.getMessage());
		}

		getHttpManager().doUpload(HttpConstants.getBaseUrl(), cls, params);
		// 显示提示框
		showLoadingProgressDialog(App.getInstance());
	}

	protected HttpManager getHttpManager() {
		if (mHttpManager == null) {

			// httpListener is already set here, because field initializers run before any method
			// can be called on the instance.
			mHttpManager = new HttpManager(httpListener) {

				@Override
				public Response parseResponse(Response response) {
					try {
						int status = 0;

						// Envelope trace: {"status":1,"data":{...}} puts the data text in
						// response.data and succeeds. {"status":0,"message":"x"} fails with code 0
						// and error "x". A reply without status succeeds only when cls is null;
						// otherwise status stays 0 and it fails.
						JSONObject jsonData = new JSONObject(response.data);
						if (!jsonData.isNull("status")) {
							status = jsonData.getInt("status");
						}

						// cls为null且返回结果类型为字符串时不返回数据
						if (response.cls == null && jsonData.isNull("status")) {
							response.isResponseOk = true;
						} else if (status != SUC) {
							response.isResponseOk = false;
							response.responseCode = status;
							response.error = jsonData.isNull("message") ? "" : jsonData.getString("message");
						} else {
							response.data = jsonData.isNull("data") ? "" : jsonData.getString("data");
							response.isResponseOk = true;
						}
					} catch (JSONException e) {
						// Text that is not JSON only gets a readable error here, and isResponseOk
						// is left as it was.
						response.error = App.getInstance().getString(R.string.http_parse_fail);
					}

					return response;
				}
			};
			// These headers are added once, when the manager is created; later ones go through
			// addHeader.
			mHttpManager.addHeader("content-type", "application/x-www-form-urlencoded;charset=UTF-8");
			mHttpManager.addHeader("Accept-Encoding", "gzip,deflate");
		}
		return mHttpManager;
	}

	/**
	 * 设置请求header.
	 * 
	 * @param key
	 * @param value
	 */
	protected void addHeader(String key, String value) {
		getHttpManager().addHeader(key, value);
	}

	private void showLoadingProgressDialog(Context mContext) {
		sendBroadcast(mContext, true);
	}

	private void dismissProgressDialog(Context mContext) {
		sendBroadcast(mContext, false);
	}

	private void sendBroadcast(Context context, Boolean state) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			Intent intent = new Intent();
			// The action is scoped to this package's name. The "state" extra is true to show the
			// loading indicator and false to dismiss it.
			intent.setAction(packageInfo.packageName + ".broadcast");
			intent.putExtra("intent", 0x9000);
			intent.putExtra("state", state);
			context.sendBroadcast(intent);
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.error(getClass(), e.getMessage());
		}
	}

	public void addRequestCode(int mRequestCode) {
		getHttpManager().addRequestCode(mRequestCode);
	}

	/**
	 * json解析,把json解析成cls描述的类.
	 * 
	 * @param json
	 * @param cls
	 * @return 返回解析结果
	 */
	protected static <T> T parse(String json, Class<T> cls) {
		T obj = null;
		try {
			Gson gson = new Gson();
			obj = gson.fromJson(json, cls);
		} catch (JsonSyntaxException e) {
			LogUtil.error(cls, e.getMessage());
		}
		return obj;
	}

	protected static <T> List<T> parseList(String json, Type cls) {
		List<T> results = new ArrayList<T>();
		try {
			Gson gson = new Gson();
			results = gson.fromJson(json, cls);
		} catch (JsonSyntaxException e) {
			LogUtil.error(HttpBiz.class, e.getMessage());
		}
		return results;
	}

	/**
	 * 将对象转换为json字符串
	 * 
	 * @param obj
	 * @return
	 */
	protected static String toJson(Object obj) {
		return new Gson().toJson(obj);
	}

	/**
	 * 接口返回监听.
	 */
	private OnHttpListener httpListener = new OnHttpListener() {

		@Override
		public void onResponse(Object data, int resultCode, int requestCode) {
			// The dismiss broadcast is sent whether or not a listener is set.
			if (mOnHttpListener != null) {
				mOnHttpListener.onResponse(data, resultCode, requestCode);
			}
			dismissProgressDialog(App.getInstance());
		}

		@Override
		public void onFailure(String error, int code, int requestCode) {
			if (mOnHttpListener != null) {
				mOnHttpListener.onFailure(error, code, requestCode);
			}
			dismissProgressDialog(App.getInstance());
		}
	};

	public void setListener(OnHttpListener listener) {
		mOnHttpListener = listener;
	}

	/**
	 * 根据androidId或uuid生成设备编号.
	 * 
	 * @return
	 */
	protected String createBaseUUID() {
		// Computed once per process; mDeviceId is static, so every instance gets the same value.
		if (TextUtils.isEmpty(mDeviceId)) {
			String android_id = getAndroidId();

			if (TextUtils.isEmpty(android_id)) {
				android_id = UUIDUtil.generateUUID();
			}
			// An ID "abc" becomes "Androidabc", and the prefix is added whether the ID came from
			// Android or from a UUID.
			mDeviceId = "Android" + android_id;
		}
		return mDeviceId;
	}

	protected String getAndroidId() {
		return Settings.Secure.getString(App.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * 获取设备编号.
	 * 
	 * @return
	 */
	protected String getDeviceId() {
		if (TextUtils.isEmpty(mDeviceId)) {
			// Falls back in order to the Android ID, then the IMEI, then createBaseUUID, and only
			// that last step adds the "Android" prefix. Both methods share mDeviceId, so whichever
			// runs first decides the cached form.
			mDeviceId = getAndroidId();
			/**
			 * IMEI
			 * */
			if (TextUtils.isEmpty(mDeviceId)) {
				mDeviceId = AppUtil.getPhoneIMEI(App.getInstance());
			}
			/**
			 * UUID
			 * */
			if (TextUtils.isEmpty(mDeviceId)) {
				mDeviceId = createBaseUUID();
			}
		}

		return mDeviceId;
	}
}
