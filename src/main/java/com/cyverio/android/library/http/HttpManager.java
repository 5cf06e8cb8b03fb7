/*
 * Runs HTTP GET and POST requests off the main thread and reports each outcome to an
 * OnHttpListener on the main thread. doGet, doPost and doUpload only build the URL or body and
 * call execute. execute takes a snapshot of the request code and headers and queues a task on the
 * shared pool. That task calls request to send and read, then parseResponse and convert, and
 * deliver posts the matching callback through the main-thread Handler. The Response returned to
 * the caller is the object the task later writes into.
 */
package com.cyverio.android.library.http;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * 
 * 网络请求.
 * 
 * Every request runs on a background thread and the method returns at once. When the request
 * ends, a 2xx body goes through parseResponse on that thread, and the listener is called on the
 * main thread: onResponse when isResponseOk, otherwise onFailure. Network errors and other
 * statuses go to onFailure without parseResponse.
 * 
 */
public class HttpManager {

	/**
	 * Timeouts in milliseconds: 15 s to connect, and 30 s of waiting on any single read of the
	 * response.
	 */
	private static final int CONNECT_TIMEOUT = 15 * 1000;

	private static final int READ_TIMEOUT = 30 * 1000;

	private static final String CHARSET = "UTF-8";

	private static final String CONTENT_TYPE = "Content-Type";

	private static final String FORM_TYPE = "application/x-www-form-urlencoded";

	/**
	 * Shared by all managers. Threads are daemons so a pending request never keeps the process
	 * alive.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
		// Numbers thread names in creation order; newThread is synchronized so two threads never
		// get the same number.
		private int mCount;

		@Override
		public synchronized Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "HttpManager-" + (++mCount));
			thread.setDaemon(true);
			return thread;
		}
	});

	private final OnHttpListener mOnHttpListener;

	/**
	 * Bound to the main looper at construction, so callbacks reach the main thread whichever
	 * thread created the manager.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Sent with every request, in the order added.
	 */
	private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();

	/**
	 * Passed back to the listener for every request made after it is set.
	 */
	private volatile int mRequestCode;

	public HttpManager(OnHttpListener listener) {
		mOnHttpListener = listener;
	}

	/**
	 * 设置请求header. A second value for the same name replaces the first.
	 */
	public synchronized void addHeader(String key, String value) {
		// Synchronized with the copy in execute, so a request never sees a half-updated map;
		// headers added after a call only reach later requests.
		mHeaders.put(key, value);
	}

	/**
	 * 设置请求码, returned to the listener for the requests made from now on.
	 */
	public void addRequestCode(int requestCode) {
		mRequestCode = requestCode;
	}

	/**
	 * POSTs params form-urlencoded in UTF-8.
	 */
	public Response doPost(String url, Class<?> cls, List<NameValuePair> params) {
		// Encoded on the calling thread, and the byte count becomes the Content-Length; a null
		// params list gives an empty body of length 0.
		final byte[] body = encodeParams(params).getBytes(charset());
		return execute(url, cls, new RequestBody() {
			@Override
			public String getContentType() {
				return FORM_TYPE + ";charset=" + CHARSET;
			}

			@Override
			public long getContentLength() {
				return body.length;
			}

			@Override
			public void writeTo(OutputStream out) throws IOException {
				out.write(body);
			}
		});
	}

	/**
	 * GETs url with params appended as a query string, read in pairs: name, then value.
	 */
	public Response doGet(String url, Class<?> cls, Object... params) {
		StringBuilder query = new StringBuilder();
		// i + 1 < params.length stops before an unpaired name, so ("a", 1, "b") gives the query
		// a=1.
		for (int i = 0; i + 1 < params.length; i += 2) {
			appendParam(query, String.valueOf(params[i]), String.valueOf(params[i + 1]));
		}
		// With no pairs the URL is used unchanged; the null body makes request use GET.
		return execute(url + (query.length() > 0 ? "?" + query : ""), cls, null);
	}

	/**
	 * POSTs the multipart entity under its own content type, which carries the boundary.
	 */
	public Response doUpload(String url, Class<?> cls, final MultipartEntity entity) {
		// The entity is asked for its type, length and bytes only when request needs them, on the
		// request thread.
		return execute(url, cls, new RequestBody() {
			@Override
			public String getContentType() {
				return entity.getContentType().getValue();
			}

			@Override
			public long getContentLength() {
				return entity.getContentLength();
			}

			@Override
			public void writeTo(OutputStream out) throws IOException {
				entity.writeTo(out);
			}
		});
	}

	/**
	 * 解析返回数据. Called on the request thread for a 2xx response, with data holding the body.
	 * This default accepts the body as it is; subclasses unwrap their envelope here, set
	 * isResponseOk, and on failure set error and responseCode.
	 */
	public Response parseResponse(Response response) {
		response.isResponseOk = true;
		return response;
	}

	private Response execute(final String url, final Class<?> cls, final RequestBody body) {
		final Response response = new Response();
		response.cls = cls;
		// Read once here, so a later addRequestCode does not change the code this request reports.
		final int requestCode = mRequestCode;
		final Map<String, String> headers;
		synchronized (this) {
			// Copied under the same lock as addHeader, so the background thread works on its own
			// map.
			headers = new LinkedHashMap<String, String>(mHeaders);
		}

		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				Object result = null;
				try {
					request(url, headers, body, response);
					// A non-2xx status has already set error in request, so parseResponse only
					// ever sees a 2xx body.
					if (response.error == null) {
						parseResponse(response);
						// result stays null unless parseResponse accepted the response, and
						// onFailure never receives it.
						if (response.isResponseOk) {
							result = convert(response);
						}
					}
				} catch (Exception e) {
					// Network errors, and anything thrown while parsing, end up in onFailure.
					response.isResponseOk = false;
					response.error = e.getMessage() != null ? e.getMessage() : e.toString();
				}
				// Called after success and after any caught exception, with the request code
				// captured before queuing.
				deliver(response, result, requestCode);
			}
		});
		return response;
	}

	private void request(String url, Map<String, String> headers, RequestBody body, Response response) throws IOException {
		// openConnection does not connect yet; timeouts, headers and method must all be set before
		// the body stream or the response code is asked for.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			for (Map.Entry<String, String> header : headers.entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}

			if (body != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				// Set after the custom headers, so it replaces any Content-Type added through
				// addHeader.
				conn.setRequestProperty(CONTENT_TYPE, body.getContentType());
				// Fixed-length mode streams the body instead of buffering it, and needs the exact
				// number of bytes that writeTo writes.
				conn.setFixedLengthStreamingMode(body.getContentLength());
				OutputStream out = conn.getOutputStream();
				try {
					body.writeTo(out);
					out.flush();
				} finally {
					out.close();
				}
			} else {
				conn.setRequestMethod("GET");
			}

			// Sends the request if not already sent and blocks until the status line arrives or a
			// timeout throws.
			int code = conn.getResponseCode();
			response.responseCode = code;
			if (code >= 200 && code < 300) {
				response.data = readBody(conn, conn.getInputStream());
			} else {
				// Example: a 404 with reason Not Found gives error "HTTP 404 Not Found"; the error
				// body is not read.
				String message = conn.getResponseMessage();
				response.error = "HTTP " + code + (message != null ? " " + message : "");
				response.isResponseOk = false;
			}
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Reads the body, un-gzipping or inflating it when the server says so. The Accept-Encoding
	 * header is set by the caller, so the connection leaves the decoding to us. The body is read
	 * as UTF-8.
	 */
	private static String readBody(HttpURLConnection conn, InputStream in) throws IOException {
		String encoding = conn.getContentEncoding();
		if (encoding != null) {
			// Lower-cased and matched with contains, so "GZIP" or "x-gzip" also select the gzip
			// stream.
			encoding = encoding.trim().toLowerCase();
			if (encoding.contains("gzip")) {
				in = new GZIPInputStream(in);
			} else if (encoding.contains("deflate")) {
				in = new InflaterInputStream(in);
			}
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8 * 1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			// Bytes are gathered first and decoded once, so a multi-byte character split across
			// two reads stays whole.
			return new String(out.toByteArray(), charset());
		} finally {
			// Closing the wrapping stream also closes the connection's stream beneath it.
			in.close();
		}
	}

	/**
	 * With no result class the data string is returned as it is; otherwise it is parsed by Gson.
	 */
	private static Object convert(Response response) {
		if (response.cls == null || response.cls == String.class) {
			return response.data;
		}
		// A new Gson on each call; a body that does not fit cls throws here, and execute turns
		// that into onFailure.
		return new Gson().fromJson(response.data, response.cls);
	}

	private void deliver(final Response response, final Object result, final int requestCode) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mOnHttpListener == null) {
					return;
				}
				if (response.isResponseOk) {
					mOnHttpListener.onResponse(result, response.responseCode, requestCode);
				} else {
					mOnHttpListener.onFailure(response.error, response.responseCode, requestCode);
				}
			}
		});
	}

	private static String encodeParams(List<NameValuePair> params) {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (NameValuePair pair : params) {
				appendParam(sb, pair.getName(), pair.getValue());
			}
		}
		return sb.toString();
	}

	private static void appendParam(StringBuilder sb, String name, String value) {
		if (sb.length() > 0) {
			sb.append('&');
		}
		// URLEncoder uses form encoding: a space becomes +, and & or = inside a name or value are
		// percent-escaped.
		sb.append(urlEncode(name)).append('=').append(urlEncode(value == null ? "" : value));
	}

	private static String urlEncode(String value) {
		try {
			return URLEncoder.encode(value, CHARSET);
		} catch (UnsupportedEncodingException e) {
			// UTF-8 must be supported by every Java platform, so this only wraps the checked
			// exception.
			throw new IllegalStateException(e);
		}
	}

	private static Charset charset() {
		return Charset.forName(CHARSET);
	}

	/**
	 * What a POST sends: its type, its length and its bytes.
	 */
	private interface RequestBody {
		String getContentType();

		long getContentLength();

		void writeTo(OutputStream out) throws IOException;
	}
}
