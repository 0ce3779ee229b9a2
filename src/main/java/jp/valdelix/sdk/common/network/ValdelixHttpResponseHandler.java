package jp.valdelix.sdk.common.network;

import java.nio.charset.Charset;

/**
 * HTTP レスポンスを受け取るハンドラ (テキスト・バイナリ)
 * コールバックは通信スレッドで呼ばれる
 */
public abstract class ValdelixHttpResponseHandler {

	/**
	 * 成功時 (テキスト)
	 * @param responseBody レスポンス本文
	 */
	protected abstract void onSuccess(String responseBody);

	/**
	 * 失敗時
	 * @param e エラー
	 * @param responseBody レスポンス本文 (無い場合は null)
	 */
	protected abstract void onFailure(Throwable e, String responseBody);

	/**
	 * 成功時 (バイナリで要求した場合)
	 * @param responseBody レスポンス本文
	 */
	protected void onSuccessBin(byte[] responseBody) {
		onSuccess(new String(responseBody, Charset.forName("UTF-8")));
	}
}
