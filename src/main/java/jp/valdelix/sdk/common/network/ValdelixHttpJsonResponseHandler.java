/*
 * Turns the text callbacks of ValdelixHttpResponseHandler into JSON ones. Both the success path
 * and the failure path parse the body with JSONObject and pass the result to the abstract JSON
 * overloads that subclasses implement.
 */
package jp.valdelix.sdk.common.network;

import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON の HTTP レスポンスを受け取るハンドラ
 */
public abstract class ValdelixHttpJsonResponseHandler extends ValdelixHttpResponseHandler {

	/**
	 * 成功時
	 * @param response レスポンスの JSON
	 */
	protected abstract void onSuccess(JSONObject response);

	/**
	 * 失敗時
	 * @param error エラー
	 * @param response レスポンスの JSON (JSON でない場合は空)
	 */
	protected abstract void onFailure(Throwable error, JSONObject response);

	@Override
	protected void onSuccess(String responseBody) {
		JSONObject json;
		try {
			json = new JSONObject(responseBody);
		} catch (JSONException e) {
			// A body that is not JSON goes to the String overload of onFailure below. That
			// overload fails to parse it again, so subclasses get the parse error together with an
			// empty JSONObject.
			onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_JSON_PARSE_ERROR), responseBody);
			return;
		}
		onSuccess(json);
	}

	@Override
	protected void onFailure(Throwable e, String responseBody) {
		JSONObject json;
		try {
			// Whatever fails here falls back to an empty object, so subclasses get a non-null
			// JSONObject even for the null body that ValdelixHttpRequest passes after a network
			// error.
			json = new JSONObject(responseBody);
		} catch (Exception ex) {
			json = new JSONObject();
		}
		onFailure(e, json);
	}
}
