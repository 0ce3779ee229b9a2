/*
 * Builds request strings. makeParamString URL-encodes each name and value as UTF-8, and makeURL
 * appends that string to a URL. getUserAgentParameters supplies a fixed list of device and SDK
 * fields.
 */
package jp.valdelix.sdk.common.network;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import jp.valdelix.sdk.common.ValdelixSettings;

import org.apache.http.message.BasicNameValuePair;

/**
 * 通信用のユーティリティ
 */
public class ValdelixConnectionUtils {

	/**
	 * URL にパラメータを付ける (パラメータの値は URL エンコードする)
	 * @param url URL
	 * @param isEncodeUrl URL 自体の空白をエンコードするか
	 * @param params パラメータ (null 可)
	 * @return パラメータ付きの URL
	 */
	public static StringBuilder makeURL(String url, boolean isEncodeUrl, List<BasicNameValuePair> params) {
		// Only spaces in the URL itself are encoded, and only when isEncodeUrl is set.
		StringBuilder sb = new StringBuilder(isEncodeUrl ? url.replace(" ", "%20") : url);
		String query = makeParamString(params);
		if (query.length() > 0) {
			// The separator depends on whether the URL already has a query. Example: /p?a=1 with
			// b="x y" gives /p?a=1&b=x+y, since URLEncoder writes a space as +. With no usable
			// parameters the URL comes back unchanged.
			sb.append(url.indexOf('?') >= 0 ? "&" : "?").append(query);
		}
		return sb;
	}

	/**
	 * パラメータを name=value&... の形にする (値が null のものは送らない)
	 */
	static String makeParamString(List<BasicNameValuePair> params) {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (BasicNameValuePair param : params) {
				// Pairs with a null value are left out, so an unset setting from
				// getUserAgentParameters is omitted rather than sent empty.
				if (param.getValue() == null) {
					continue;
				}
				try {
					// The & goes only between pairs, so the string never starts with one.
					sb.append(sb.length() > 0 ? "&" : "")
							.append(URLEncoder.encode(param.getName(), "UTF-8")).append("=")
							.append(URLEncoder.encode(param.getValue(), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					// UTF-8 は常にある
				}
			}
		}
		return sb.toString();
	}

	/**
	 * 全 API に付ける端末・SDK の情報 (GET / POST とも同じ内容)
	 * @param isGet GET 用か
	 */
	public static List<BasicNameValuePair> getUserAgentParameters(boolean isGet) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("sdk_name", ValdelixSettings.getSDKName()));
		params.add(new BasicNameValuePair("sdk_version", ValdelixSettings.getSDKVersion()));
		params.add(new BasicNameValuePair("appli_id", ValdelixSettings.getAppliId()));
		params.add(new BasicNameValuePair("app_version", ValdelixSettings.getAppVersion()));
		params.add(new BasicNameValuePair("os", "android"));
		// os_version and device come from the running device's Build fields.
		params.add(new BasicNameValuePair("os_version", Build.VERSION.RELEASE));
		params.add(new BasicNameValuePair("device", Build.MODEL));
		return params;
	}
}
