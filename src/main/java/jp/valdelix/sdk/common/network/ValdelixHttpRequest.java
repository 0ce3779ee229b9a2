/*
 * Performs one HTTP exchange on whatever thread runs it and reports the outcome to a
 * ValdelixHttpResponseHandler. run first sends the cookies the CookieManager holds for the host
 * root, and for POST it writes a UTF-8 form body. It then stores the response cookies back in the
 * manager and reads the whole body into memory. Finally it picks exactly one callback: failure for
 * I/O errors or status 300 and up, onSuccessBin for binary requests, or onSuccess with the body
 * decoded as UTF-8.
 */
package jp.valdelix.sdk.common.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.util.LogUtils;

/**
 * HTTP リクエスト 1件 (通信スレッドで実行する)
 */
public class ValdelixHttpRequest implements Runnable {

	/**
	 * HTTP メソッド
	 */
	public enum HttpMethod {
		GET,
		POST
	}

	/**
	 * Cookies read and written here are keyed by the host root, so every request built with the
	 * same manager shares them across all paths of a host.
	 */
	private CookieManager cookieManager;
	private HttpMethod method;
	private String url;
	private String body;
	private ValdelixHttpResponseHandler handler;
	private boolean isBinary;

	ValdelixHttpRequest(CookieManager _cookieManager, HttpMethod _method, String _url, String _body,
			ValdelixHttpResponseHandler _handler, boolean _isBinary) {
		cookieManager = _cookieManager;
		method = _method;
		url = _url;
		body = _body;
		handler = _handler;
		isBinary = _isBinary;
	}

	@Override
	public void run() {
		LogUtils.debug(">>> " + method + " " + url + (body != null ? " " + body : ""));
		int status;
		byte[] response;
		try {
			URL u = new URL(url);
			// The cookie key keeps only the scheme and authority, with a root path. For example, a
			// URL on host:8443 under /a/b is keyed as its scheme, host:8443 and /.
			URI cookieUri = URI.create(u.getProtocol() + "://" + u.getAuthority() + "/");
			HttpURLConnection conn = (HttpURLConnection) u.openConnection();
			conn.setConnectTimeout(ValdelixSettings.getConnectionTimeout());
			conn.setReadTimeout(ValdelixSettings.getSocketTimeout());
			conn.setRequestMethod(method.name());
			// The map returned by the manager holds request header names, such as Cookie, mapped
			// to values; each value is added as its own header.
			for (Map.Entry<String, List<String>> header : cookieManager.get(cookieUri, new HashMap<String, List<String>>()).entrySet()) {
				for (String value : header.getValue()) {
					conn.addRequestProperty(header.getKey(), value);
				}
			}
			if (method == HttpMethod.POST) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes(Charset.forName("UTF-8")));
				out.close();
			}
			// getResponseCode sends the request and waits for the reply, so the response headers
			// stored on the next line exist only after it.
			status = conn.getResponseCode();
			cookieManager.put(cookieUri, conn.getHeaderFields());
			// Status 400 and up is read from the error stream, which can be null when there is no
			// body, and then the result is an empty array. Status 3xx still uses the normal input
			// stream.
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			if (in != null) {
				byte[] b = new byte[4096];
				int n;
				while ((n = in.read(b)) > 0) {
					buf.write(b, 0, n);
				}
				in.close();
			}
			response = buf.toByteArray();
		} catch (SocketTimeoutException e) {
			LogUtils.printStackTrace(e);
			// This catch must come before IOException because SocketTimeoutException is a subclass
			// of it. Both connect and read timeouts land here and report the connect-timeout code,
			// with a null body.
			handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_CONNECT_TIMEOUT_ERROR), null);
			return;
		} catch (IOException e) {
			LogUtils.printStackTrace(e);
			handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NETWORK_ERROR), null);
			return;
		}
		LogUtils.debug("<<< " + status + " " + url);
		// Status 300 to 399 also counts as a failure. For example, 302 reports the contents-server
		// error with whatever body was read.
		if (status >= 300) {
			handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_CONTENTS_SERVER_ERROR),
					new String(response, Charset.forName("UTF-8")));
		} else if (isBinary) {
			handler.onSuccessBin(response);
		} else {
			handler.onSuccess(new String(response, Charset.forName("UTF-8")));
		}
	}
}
