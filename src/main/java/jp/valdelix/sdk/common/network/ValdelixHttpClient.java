/*
 * Keeps one client per SdkType, each with its own cookie store, so one SDK's login session is not
 * seen by another. get and post build the URL or form body with ValdelixConnectionUtils, then pass
 * it with the cookie manager and handler to a ValdelixHttpRequest that runs on a new thread per
 * call.
 */
package jp.valdelix.sdk.common.network;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;

import org.apache.http.message.BasicNameValuePair;

/**
 * SDK 種別ごとの HTTP クライアント
 * SDK ごとに Cookie (ログインセッション) を保持し、リクエストは別スレッドで実行する
 */
public class ValdelixHttpClient {

	private static Map<SdkType, ValdelixHttpClient> instances = new HashMap<SdkType, ValdelixHttpClient>();

	/**
	 * Accepts cookies from any server; the null store makes CookieManager use its default
	 * in-memory store, so cookies last only as long as the process.
	 */
	private CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

	/**
	 * SDK 種別ごとのインスタンスを取得する
	 */
	public static synchronized ValdelixHttpClient getValdelixHttpClientInstance(SdkType sdkType) {
		// Synchronized so two threads asking for the same type get the same instance.
		ValdelixHttpClient client = instances.get(sdkType);
		if (client == null) {
			client = new ValdelixHttpClient();
			instances.put(sdkType, client);
		}
		return client;
	}

	/**
	 * GET リクエスト
	 */
	public void get(String url, List<BasicNameValuePair> params, ValdelixHttpResponseHandler handler) {
		get(url, params, false, handler, false);
	}

	/**
	 * GET リクエスト
	 * @param isEncodeUrl URL 自体の空白をエンコードするか
	 * @param isBinary レスポンスをバイナリで受け取るか (onSuccessBin)
	 */
	public void get(String url, List<BasicNameValuePair> params, boolean isEncodeUrl, ValdelixHttpResponseHandler handler, boolean isBinary) {
		// Parameters go into the query string; isBinary is passed on to the request unchanged.
		String getUrl = ValdelixConnectionUtils.makeURL(url, isEncodeUrl, params).toString();
		new Thread(new ValdelixHttpRequest(cookieManager, ValdelixHttpRequest.HttpMethod.GET, getUrl, null, handler, isBinary)).start();
	}

	/**
	 * POST リクエスト (フォーム形式)
	 */
	public void post(String url, List<BasicNameValuePair> params, ValdelixHttpResponseHandler handler) {
		String body = ValdelixConnectionUtils.makeParamString(params);
		// Parameters travel form-encoded in the body, so the URL is used as given.
		new Thread(new ValdelixHttpRequest(cookieManager, ValdelixHttpRequest.HttpMethod.POST, url, body, handler, false)).start();
	}

	/**
	 * SDK 種別のクライアントが持つ、ホスト宛ての Cookie を "name=value;..." の形で返す
	 */
	public static String getCookieString(SdkType sdkType, String host) {
		StringBuilder sb = new StringBuilder();
		// Looks up cookies for the root path of the given host over http. Asking about a type that
		// has no client yet creates one and yields an empty string.
		for (HttpCookie cookie : getValdelixHttpClientInstance(sdkType).cookieManager.getCookieStore().get(URI.create("http://" + host + "/"))) {
			// Example: two plain cookies a=1 and b=2 give a=1;b=2; with a trailing semicolon.
			sb.append(cookie.toString()).append(";");
		}
		return sb.toString();
	}
}
