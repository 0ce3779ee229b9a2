/*
 * Sends analytics events to the server as form-encoded HTTP POSTs and reports each outcome to an
 * optional caller handler, which may be null. First boot, daily activity, reach point and user ID
 * events go through postAnalysisData. That method waits for Udid.createUdid and then posts fields
 * read from the shared settings. Ad impressions and clicks build their own field lists and are
 * posted only after waitForLogin reports true. The first-boot and daily calls read an
 * AES-encrypted marker from the SDK's shared preferences and skip the request when it matches;
 * they write the marker only after a successful response, so a failed attempt is retried on the
 * next call.
 */
package jp.valdelix.sdk.analysis;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWorks;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Udid;
import jp.valdelix.sdk.common.util.Utils;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分析のネットワーク処理コアクラスです。
 */
public class AnalysisNetworkCore extends ValdelixCore {
	/**
	 * コンストラクタです。
	 */
	public AnalysisNetworkCore() {
		_work = new ValdelixWorks();
		// analysis専用処理
		_sdkType = AnalysisNetworkConsts.sdkType;
		// _sdkType is assigned on the line above because it selects the preference store. The
		// first-boot and daily markers therefore live in the analysis store, apart from other SDK
		// types.
		_work.setSharedPreferences(Utils.getSDKSharedPreferences(_sdkType));
	}

	/**
	 * 初期化処理を行います。
	 * @param handler ネットワークハンドラ実装
	 */
	public void initialize(final ValdelixNetworkHandler handler) {
		// No setup work happens here, so success is reported synchronously with true before this
		// method returns.
		LogUtils.debug("########## analysis initialize started. ##########");

		// いったん何もしない
		LogUtils.debug("########## analysis initialize finished. ##########");

		// ハンドラの処理
		// analysis系はhandler見なくて良いけど、同期処理で完了通知を出すので、一応。
		if (handler != null) {
			handler.onSuccess(true);
		}
	}

	/**
	 * 分析系共通のAPIを呼ぶ処理です。
	 * @param action_type action_type
	 * @param result_id result_id
	 * @param handler ネットワークハンドラ実装
	 */
	public void postAnalysisData(final AnalysisNetworkConsts.ActionType action_type, final String result_id, final ValdelixNetworkHandler handler) {
		// The request is built inside this handler so that it runs only after Udid.createUdid has
		// finished, and the udid field read below depends on that order. If udid creation fails,
		// the onFailure below forwards the error to the caller and nothing is posted.
		ValdelixNetworkHandler postAnalysisDataSubHandler = new ValdelixNetworkHandler() {

			// [分析] アプリ共通処理
			@Override
			public void onSuccess(Object result) {

				List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
				parameters.add(new BasicNameValuePair("udid", ValdelixSettings.getUdid()));
				parameters.add(new BasicNameValuePair("action_type", action_type.getCodeString()));
				// Optional fields are added only when non-empty, so null and "" are both left out
				// rather than sent blank. For example, with no result_id, no user ID and no
				// advertising ID, the body holds only udid, action_type and the UA fields.
				if(!TextUtils.isEmpty(result_id)) {
					parameters.add(new BasicNameValuePair("result_id", result_id));
				}
				if(!TextUtils.isEmpty(ValdelixSettings.getUserId())) {
					parameters.add(new BasicNameValuePair("user_id", ValdelixSettings.getUserId()));
				}
				if(!TextUtils.isEmpty(GoogleAdvertisingId.getAdId())) {
					parameters.add(new BasicNameValuePair("udid_src", GoogleAdvertisingId.getAdId()));
				}
				parameters.addAll(ValdelixSettings.getUaParamsPOST());

				// The client comes from the base class. Unlike showOwnAd and touchOwnAd, this path
				// does not wait for login.
				ValdelixHttpClient client = getHttpClient();
				client.post(ValdelixApiUrl.URL.ANALYSIS_AN1_REGIST.getUrl(), parameters, new ValdelixHttpJsonResponseHandler() {

					@Override
					protected void onSuccess(JSONObject responseJson) {

						try {
							// Success needs both a true status and error_code equal to
							// "100000000". A true status with any other code, or a false status,
							// is reported as VALDELIX_UNEXPECTED_ERROR. A missing key throws
							// JSONException and goes to the catch. On success the caller receives
							// null, not the response JSON.
							if (responseJson.getBoolean("status") && "100000000".equals(responseJson.getString("error_code"))) {

								// ハンドラ処理
								if (handler != null) {
									handler.onSuccess(null);
								}
							}
							else {
								if (handler != null) {
									handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
								}
							}
						}
						catch (JSONException e) {
							LogUtils.printStackTrace(e);
							if (handler != null) {
								handler.onFailure(e);
							}
						}
					}

					@Override
					protected void onFailure(Throwable error, JSONObject errorResponse) {
						// Transport or HTTP errors arrive here and are passed to the caller
						// unchanged.
						LogUtils.printStackTrace(error);
						// ハンドラ処理
						if (handler != null) {
							handler.onFailure(error);
						}
					}
				});
			}

			@Override
			public void onFailure(Throwable error) {
				// Reached when udid creation fails, before any request is made.
				LogUtils.printStackTrace(error);
				// ハンドラ処理
				if (handler != null) {
					handler.onFailure(error);
				}
			}
		};
		Udid.createUdid(postAnalysisDataSubHandler);
	}

	// 特殊処理メソッド
	// FirstBootかDAUを投げるべきかを判断して、投げるべき場合は投げる。

	/**
	 * 初回起動データを通信処理で送信します。
	 */
	public void postFirstBootData() {
		// FirstBoot処理済みかを調べて、未処理の場合はAPIから送信する
		try {
			// SharedPreferenceに持っている値を取得
			String enc_sendAlready = _work.getSharedPrefs(AnalysisNetworkConsts.ANALYSIS_SHPREF_KEY_FIRST_BOOT);
			// The marker counts as sent only when it decrypts to exactly "1". A missing value, any
			// other value, or a decryption exception caught below all fall through and post the
			// event.
			if ((enc_sendAlready != null) && ("1".equals(EncryptionUtils.decryptAES128(AnalysisNetworkConsts.ANALYSIS_SHPREF_ENC_KEY_FIRST_BOOT, enc_sendAlready)))) {
				// 既にAPIから送信済みの場合は、ここで処理終了
				return;
			}
		} catch (Exception e) {
			//例外はここに来ることはない想定だけど、一応書いておく
		}
		LogUtils.debug("Analysis FirstBoot: udid=" + ValdelixSettings.getUdid());
		// The handler stores the encrypted "1" marker only on success. Nothing is written on
		// failure, so every later call posts FIRST_BOOT again until one succeeds.
		postAnalysisData(AnalysisNetworkConsts.ActionType.FIRST_BOOT, null, new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object response) {
				// 成功した場合は、SharedPreferenceに値を記録する。
				_work.putSharedPrefs(AnalysisNetworkConsts.ANALYSIS_SHPREF_KEY_FIRST_BOOT,
									 EncryptionUtils.encryptAES128(AnalysisNetworkConsts.ANALYSIS_SHPREF_ENC_KEY_FIRST_BOOT, "1"));
			}
			@Override
			public void onFailure(Throwable error) {
				// エラーは無視。次回にまた投げるようにする。
			}
		});
	}

	/**
	 * DAUデータを通信処理で送信します。
	 */
	public void postDAUData() {
		// 日にちが切り替わってたらREGIST_DAUを送信する処理
		try {
			// Today is formatted as an eight-digit yyyyMMdd string from the device clock and
			// default time zone. The stored marker uses the same format.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			String todayDate = sdf.format(Calendar.getInstance().getTime());	// 今日の日付
			// SharedPreferenceに持っている値を取得
			String enc_sendDate = _work.getSharedPrefs(AnalysisNetworkConsts.ANALYSIS_SHPREF_KEY_REGIST_DATE);
			// A match with the stored decrypted date means the event was already sent today. Any
			// other stored day differs and triggers a send, including a later day after the clock
			// is set back.
			if ((enc_sendDate != null) && (todayDate.equals(EncryptionUtils.decryptAES128(AnalysisNetworkConsts.ANALYSIS_SHPREF_ENC_KEY_REGIST_DATE, enc_sendDate)))) {
				// 既に送信済みの場合は、ここで処理終了
				return;
			}
		} catch (Exception e) {
			//例外はここに来ることはない想定だけど、一応書いておく
		}
		LogUtils.debug("Analysis DAU: udid=" + ValdelixSettings.getUdid());
		postAnalysisData(AnalysisNetworkConsts.ActionType.REGIST_DAU, null, new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object response) {
				// 成功した場合は、SharedPreferenceに値を記録する。
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				// The date is computed again here, so the marker records the day the response
				// arrived, not the day the request started.
				String todayDate = sdf.format(Calendar.getInstance().getTime());	// 今日の日付
				_work.putSharedPrefs(AnalysisNetworkConsts.ANALYSIS_SHPREF_KEY_REGIST_DATE,
						 				 EncryptionUtils.encryptAES128(AnalysisNetworkConsts.ANALYSIS_SHPREF_ENC_KEY_REGIST_DATE, todayDate));
			}
			@Override
			public void onFailure(Throwable error) {
				// エラーは無視。次回にまた投げるようにする。
			}
		});
	}
	
	/**
	 * リーチ到達データを送信します。
	 * @param result_id result_id
	 * @param handler ネットワークハンドラ実装
	 */
	public void postReachPointData(String result_id, final ValdelixNetworkHandler handler) {
		// This is a thin wrapper; result_id is sent only when it is non-empty.
		postAnalysisData(AnalysisNetworkConsts.ActionType.REACH_POINT, result_id, handler);
	}

	/**
	 * ユーザID設定を行います。
	 * @param handler ネットワークハンドラ実装
	 */
	public void postUSERData(final ValdelixNetworkHandler handler) {
		// No result_id is sent. The user ID itself is added inside postAnalysisData, and only when
		// ValdelixSettings returns a non-empty one.
		postAnalysisData(AnalysisNetworkConsts.ActionType.SET_USERID, null, handler);
	}

	/**
	 * 自社広告の広告枠を表示したことを解析に送信する処理です。
	 * @param sdktype SDKタイプ
	 * @param system プラットホーム種別
	 * @param ad_type 広告タイプ
	 * @param impression_id インプレッションID
	 * @param ad_model アドモデル
	 * @param ad_location ad_location
	 * @param appli_id_to_list applinkID
	 * @param creative_id_list creative_id
	 * @param incentive_type_list インセンティブタイプをセットする
	 * @param install_flg_list インストール済みか判定する用の情報
	 * @param handler ネットワークハンドラ実装
	 */
	public void showOwnAd(final ValdelixConstsForSDK.SdkType sdktype, final String system, final int ad_type, String impression_id, final int ad_model, String ad_location, List<String> appli_id_to_list, List<String> creative_id_list, List<String> incentive_type_list, List<String> install_flg_list, final ValdelixNetworkHandler handler) {
		// The fields are built right away, before the login wait. Unlike postAnalysisData, no
		// udid, user_id or udid_src is added here.
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("system", system));
		parameters.add(new BasicNameValuePair("ad_type", String.valueOf(ad_type)));
		parameters.add(new BasicNameValuePair("impression_id", impression_id));
		parameters.add(new BasicNameValuePair("ad_model", String.valueOf(ad_model)));
		parameters.add(new BasicNameValuePair("ad_location", ad_location));
		// Each list element becomes one repeated "[]" key, added in list order. An empty list adds
		// no key at all.
		for(int i=0; i < appli_id_to_list.size(); i++) {
			parameters.add(new BasicNameValuePair("appli_id_to_list[]", appli_id_to_list.get(i)));
		}
		for(int i=0; i < appli_id_to_list.size(); i++) {
			parameters.add(new BasicNameValuePair("creative_id_list[]", creative_id_list.get(i)));
		}
		for(int i=0; i < incentive_type_list.size(); i++) {
			parameters.add(new BasicNameValuePair("incentive_type_list[]", incentive_type_list.get(i)));
		}
		// A flag becomes "1" only when the string is exactly "true", compared case-sensitively.
		// Any other value becomes "0". For example, ["true","TRUE"] sends install_flg_list[]=1 and
		// then install_flg_list[]=0.
		for(int i=0; i < install_flg_list.size(); i++) {
			String install_flg = "";
			if(install_flg_list.get(i).equals("true")) {
				install_flg = install_flg + "1";
			}
			else {
				install_flg = install_flg + "0";
			}
			parameters.add(new BasicNameValuePair("install_flg_list[]", install_flg));
		}

		parameters.addAll(ValdelixSettings.getUaParamsPOST());

		LogUtils.debug("-- showOwnAd call API --");
		LogUtils.debug("url   :" + ValdelixApiUrl.URL.ANALYSIS_AN2_LIST_REGIST.getUrl());
		LogUtils.debug("params:" + parameters.toString());

		// The list reference is captured in a final variable so the login handler below can post
		// it later.
		final List<BasicNameValuePair> params = parameters;
		final ValdelixHttpJsonResponseHandler jsonhandler = new ValdelixHttpJsonResponseHandler() {

			@Override
			protected void onSuccess(JSONObject responseJson) {

				try {
					// Only error_code decides the outcome here; status is not read. On success the
					// whole response JSON is passed to the caller, whereas the click and common
					// paths pass null.
					if ("100000000".equals(responseJson.getString("error_code"))){
						if (handler != null) {
							handler.onSuccess(responseJson);
						}
						LogUtils.debug(responseJson.toString(4));
					}
					else {
						if (handler != null) {
							handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
						}
						LogUtils.debug(responseJson.toString(4));
					}
				}
				catch (JSONException e) {
					LogUtils.printStackTrace(e);
					if (handler != null) {
						handler.onFailure(e);
					}
				}
			}

			// This handles transport or HTTP failures. The response body is logged before the
			// error is forwarded.
			@Override
			protected void onFailure(Throwable error, JSONObject errorResponse) {
				LogUtils.debug("########## Error : showOwnAd Error. ##########");
				LogUtils.debug(errorResponse.toString());
				LogUtils.printStackTrace(error);
				// ハンドラ処理
				if (handler != null) {
					handler.onFailure(error);
				}
			}
		};

		// ログイン待ち処理
		ValdelixNetworkHandler onLoginHandler = new ValdelixNetworkHandler() {

			@Override
			public void onSuccess(Object result) {
				// The login wait reports a Boolean. Only true posts the impression; false becomes
				// a "Login failed" exception for the caller, and no request is made.
				if ((Boolean) result) {
					// The client is fetched for the sdktype argument rather than this class's own
					// type, so the request goes through that SDK's client instance.
					ValdelixHttpClient client=ValdelixHttpClient.getValdelixHttpClientInstance(sdktype);
					client.post(ValdelixApiUrl.URL.ANALYSIS_AN2_LIST_REGIST.getUrl(), params, jsonhandler);
				}
				else {
					if (handler != null) {
						handler.onFailure(new ValdelixException("Login failed"));
					}
				}
			}

			@Override
			public void onFailure(Throwable error) {
				// ハンドラ処理
				if (handler != null) {
					handler.onFailure(error);
				}
			}
		};

		// ログイン処理の完了待ちを行う
		waitForLogin(onLoginHandler, sdktype);
	}

	/**
	 * 自社広告のクリック処理をした事を解析に送信する処理です。
	 * @param sdktype SDKタイプ
	 * @param system プラットホーム種別
	 * @param ad_type 広告タイプ
	 * @param impression_id インプレッションID
	 * @param ad_model アドモデル
	 * @param ad_location ad_location
	 * @param appli_id_to applinkID
	 * @param creative_id creative_id
	 * @param display_number 広告枠の表示順番号
	 * @param incentive_type インセンティブタイプ
	 * @param install_flg インストール済みか判定する用の情報
	 * @param handler ネットワークハンドラ実装
	 */
	public void touchOwnAd(final ValdelixConstsForSDK.SdkType sdktype, final String system, final int ad_type, String impression_id, final int ad_model, String ad_location, final int appli_id_to, String creative_id, final int display_number, String incentive_type, final int install_flg, final ValdelixNetworkHandler handler) {
		// Each click is one set of plain keys with no lists. The int arguments are sent as decimal
		// strings; install_flg arrives as an int and is not mapped from "true" the way showOwnAd
		// does.
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("system", system));
		parameters.add(new BasicNameValuePair("ad_type", String.valueOf(ad_type)));

		parameters.add(new BasicNameValuePair("impression_id", impression_id));
		parameters.add(new BasicNameValuePair("ad_model", String.valueOf(ad_model)));
		parameters.add(new BasicNameValuePair("ad_location", ad_location));
		parameters.add(new BasicNameValuePair("appli_id_to", String.valueOf(appli_id_to)));

		parameters.add(new BasicNameValuePair("creative_id", creative_id));
		parameters.add(new BasicNameValuePair("display_number", String.valueOf(display_number)));

		parameters.add(new BasicNameValuePair("incentive_type", incentive_type));
		parameters.add(new BasicNameValuePair("install_flg", String.valueOf(install_flg)));

		parameters.addAll(ValdelixSettings.getUaParamsPOST());

		LogUtils.debug("-- touchOwnAd call API --");
		LogUtils.debug("url   :" + ValdelixApiUrl.URL.ANALYSIS_AN3_CLICK_REGIST.getUrl());
		LogUtils.debug("params:" + parameters.toString());

		// The reference is kept final so the login handler can post it once login completes.
		final List<BasicNameValuePair> params = parameters;

		final ValdelixHttpJsonResponseHandler jsonhandler = new ValdelixHttpJsonResponseHandler() {

			@Override
			protected void onSuccess(JSONObject responseJson) {

				try {
					// As in showOwnAd, only error_code is checked. Here, though, the caller
					// receives null on success.
					if ("100000000".equals(responseJson.getString("error_code"))){
						if (handler != null) {
							handler.onSuccess(null);
						}
					}
					else {
						if (handler != null) {
							handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
						}
					}
				}
				catch (JSONException e) {
					LogUtils.printStackTrace(e);
					if (handler != null) {
						handler.onFailure(e);
					}
				}
			}

			@Override
			protected void onFailure(Throwable error, JSONObject errorResponse) {
				LogUtils.printStackTrace(error);
				// ハンドラ処理
				if (handler != null) {
					handler.onFailure(error);
				}
			}
		};

		// ログイン待ち処理
		ValdelixNetworkHandler onLoginHandler = new ValdelixNetworkHandler() {

			@Override
			public void onSuccess(Object result) {
				// This is the same login gate as for impressions: false is reported as "Login
				// failed" and nothing is posted.
				if ((Boolean) result) {
					ValdelixHttpClient client=ValdelixHttpClient.getValdelixHttpClientInstance(sdktype);
					client.post(ValdelixApiUrl.URL.ANALYSIS_AN3_CLICK_REGIST.getUrl(), params, jsonhandler);
				}
				else {
					if (handler != null) {
						handler.onFailure(new ValdelixException("Login failed"));
					}
				}
			}

			// A failing login wait is forwarded as is, without a request.
			@Override
			public void onFailure(Throwable error) {
				// ハンドラ処理
				if (handler != null) {
					handler.onFailure(error);
				}
			}
		};

		// ログイン処理の完了待ちを行う
		waitForLogin(onLoginHandler, sdktype);

	}
}
