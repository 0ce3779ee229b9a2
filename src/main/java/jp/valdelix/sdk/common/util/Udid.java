/*
 * Produces and stores the device identifier (UDID) the SDK uses, and reports it through a
 * ValdelixNetworkHandler. When Google Play services are available, createUdid waits until the
 * advertising ID is ready and adopts it, clearing caches and login state when it differs from the
 * stored value. Otherwise createUdid serialises callers with the onUdidOnProcess flag. It then
 * looks for a stored UDID, fetches the APP_A1 appli list, and either copies a UDID from an
 * installed app or generates a random one. ValdelixSettings holds the result and is the shared
 * state across these paths.
 */
package jp.valdelix.sdk.common.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.valdelix.sdk.valdelix.ValdelixNetworkConsts;
import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixCache;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixMutex;
import jp.valdelix.sdk.common.ValdelixMutexCheckHandler;
import jp.valdelix.sdk.common.ValdelixProvider;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * UDID発行・管理クラス
 */
public class Udid implements BaseColumns{
	/**
	 * Combined with an appliId by ValdelixProvider to form the content URI, so each appli gets its
	 * own UDID location.
	 */
	public static final String TABLE_NAME = "valdelixUdid";
	// UDIDの保存用Authorityの取得
	private static String getContentUri(String appliId) {
		return ValdelixProvider.getContentUri(appliId, TABLE_NAME);
	}

	private static class Locker {
	};

	/**
	 * Lock object passed to ValdelixMutex.WaitFor in the non-Play branch; the Play branch passes
	 * null instead.
	 */
	private static Locker udidLocker = new Locker();

	/**
	 * ContentProviderからのUDID取得(無効化されており、常にnullを返す)
	 */
	public static String getUdidfromContentProvider(String appliId)
			throws ValdelixException {
		// Because this returns null, the non-Play branch of createUdid always falls through to the
		// appli list, and getUdidByJSONArray never finds a UDID to copy.
		return null;
	}

	/**
	 * ContentProviderへのUDID保存(無効化されており、何もしない)
	 */
	private static void setUdidonContentProvider(String appliId, String udid)
			throws ValdelixException {
	}

	/**
	 * ContentProviderのUDID削除(無効化されており、何もしない)
	 */
	public static void deleteUdid(String appliId) {
	}

	/**
	 * Reads only the first row's "udid" column and decrypts it with a key built from a fixed
	 * prefix plus appliId. It returns null with no context and "" when the cursor is null or
	 * empty. An empty stored value throws.
	 */
	public static String getUdidfromContentProvider_(String appliId)
			throws ValdelixException {
		String result = null;

		String udid;
		if (ValdelixSettings.getContext() != null) {
			ContentResolver cr = ValdelixSettings.getContext()
					.getContentResolver();
			Cursor c = null;

			result = "";
			try {
				c = cr.query(Uri.parse(getContentUri(appliId)), null, null,
						null, null);

				if (c != null) {
					if (c.moveToNext()) {

						// 1件目のレコードと仮定し、UDIDを取得する
						udid = c.getString(c.getColumnIndex("udid"));
						
						// UDIDのチェック
						if (udid == null || udid.equals("")) {
							throw new ValdelixException("Udid not found.");
						} else {
							// 暗号化されていたUDIDを復号 (AES 128)
							String key = "valdelixUdid" + appliId;
							udid = EncryptionUtils.decryptAES128(key, udid);

							result = udid;
						}
					}
				}
			} catch (Exception e) {
				// This also catches the "Udid not found." exception thrown above, so callers get a
				// new ValdelixException carrying only the message.
				throw new ValdelixException(e.getMessage());
			} finally {
				// Runs on both the success and throw paths, so the cursor is closed either way.
				if (c != null && !c.isClosed()) {
					c.close();
				}
			}
		}

		return result;
	}

	/**
	 * Encrypts with the same key the reader uses, so values round-trip. Unlike the reader, it does
	 * not check for a null context. A null insert result becomes a ValdelixException.
	 */
	private static void setUdidonContentProvider_(String appliId, String udid)
			throws ValdelixException {
		ContentResolver cr = ValdelixSettings.getContext()
				.getContentResolver();
		ContentValues values = new ContentValues();

		try {
			// UDIDを暗号化 (AES 128)
			String key = "valdelixUdid" + appliId;
			udid = EncryptionUtils.encryptAES128(key, udid);
			values.put("udid", udid);

			Uri newUri = cr.insert(Uri.parse(getContentUri(appliId)), values);
			if (newUri == null) {
				throw new ValdelixException("Failed to save udid.");
			} else {
				LogUtils.debug("success: newUri=" + newUri.toString());
			}
		} catch (Exception e) {
			throw new ValdelixException(e.getMessage());
		}
	}

	/**
	 * UDIDを保存するContentProviderの削除を行います
	 */
	public static void deleteUdid_(String appliId) {
		// Any failure while deleting, including a bad URI, is swallowed, and the method returns
		// normally.
		ContentResolver cr = ValdelixSettings.getContext().getContentResolver();
		try {
			Uri delUri = Uri.parse(getContentUri(appliId));
			cr.delete(delUri, null, null);
		} catch (Exception e){
		}
	}

	/**
	 * UDIDの生成を行います
	 * @return 生成したUDID
	 */
	private static String generateUdid() {
		// Random type-4 UUID in its 36-character hyphenated form.
		return UUID.randomUUID().toString();
	}

	/**
	 * UDIDが生成中かどうかを設定する
	 * @param flg TRUE:生成中／FALSE:生成していない
	 */
	private static void SetUdidProcess(boolean flg) {
		onUdidOnProcess = flg;
	}

	/**
	 * UDIDが生成中かどうかを確認します
	 * @return TRUE:生成中／FALSE:生成していない
	 */
	public static boolean IsUdidProcessing() {
		return onUdidOnProcess;
	}

	/**
	 * True while the non-Play creation flow runs. Its check() waits on this, so a second
	 * createUdid call does not start until the first clears it.
	 */
	private static boolean onUdidOnProcess = false;

	/**
	 * UDID作成処理
	 */
	public static void createUdid(final ValdelixNetworkHandler handler) {
		// Without a context, neither branch runs and the handler gets NEED_TO_INITIALIZE at once.
		if (ValdelixSettings.getContext() == null) {
			if (handler != null) {
				handler.onFailure(new ValdelixException(
						ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
			}
		} else {
			// The Play branch uses the advertising ID itself as the UDID; the other branch uses
			// the provider and the appli list.
			if (GoogleAdvertisingId.isGooglePlayServiceAvailable()) {
				/////////////////////////////////////
				// Google Play開発者サービスが利用可能な場合
				/////////////////////////////////////
				ValdelixMutexCheckHandler adidProcessCheckHandler = new ValdelixMutexCheckHandler() {
					@Override
					public void onFinish(boolean result) {
						// Runs once check() reports the advertising ID is no longer being fetched.
						// An empty ID ends with UNEXPECTED_ERROR.
						String udid = GoogleAdvertisingId.getAdId();
						if (!TextUtils.isEmpty(udid)) {
							LogUtils.debug("### get udid from adid. udid=" + udid);

							String oldUdid = ValdelixSettings.getUdid();
							// Example: on first run getUdid() is null, so "NULL" is compared with
							// the ad ID. They differ, so the caches are cleared and login is reset
							// before the new ID is stored.
							if(oldUdid == null) {
								oldUdid = "NULL";
							}
							if(!udid.equals(oldUdid)) {
								// 前回までのUDIDと異なる場合
								LogUtils.debug("##### udid was changed: " + oldUdid + " => " + udid);
								// キャッシュを全て削除する
								ValdelixCache.removeAllCache();
								// 非ログイン状態にする
								ValdelixSettings.clearIsLogin();
							}

							// Stored even when unchanged. A provider save failure is only logged,
							// and onSuccess still follows.
							ValdelixSettings.setUdid(udid);
							try {
								// 取得したUDIDをContentProviderに保存
								setUdidonContentProvider(
										ValdelixSettings.getAppliId(), udid);
							} catch (ValdelixException e) {
								LogUtils.printStackTrace(e);
							}
							if (handler != null) {
								handler.onSuccess(udid);
							}
						} else {
							if (handler != null) {
								handler.onFailure(new ValdelixException(
										ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
							}
						}
					}

					@Override
					public boolean check() {
						// Ready once GoogleAdvertisingId is no longer processing an ad ID request.
						return !GoogleAdvertisingId.isProcessingAdId();
					}
				};

				ValdelixMutex.WaitFor(null, adidProcessCheckHandler);

			} else {
				/////////////////////////////////////
				// Google Play開発者サービスが利用できない場合(UDID発行済みの他アプリから移行)
				/////////////////////////////////////
				/**
				 * 未ログインUDID処理完了後のハンドラ
				 */
				final ValdelixNetworkHandler checkUdidHandler = new ValdelixNetworkHandler() {
					@Override
					public void onSuccess(Object res) {
						// Any result other than a JSONArray is reported as UNEXPECTED_ERROR.
						if (res instanceof JSONArray) {
							JSONArray done_appli_info = (JSONArray) res;
							try {
								String udid = getUdidByJSONArray(done_appli_info);
								if (udid != null && !udid.equals("")) {
									//** UDID取得成功の場合  **//
									ValdelixSettings.setUdid(udid);
									SetUdidProcess(false);
									if (handler != null) {
										handler.onSuccess(udid);
									}
								} else {
									//** UDID取得失敗の場合  **//
									SetUdidProcess(false);
									if (handler != null) {
										handler.onFailure(new ValdelixException(
												ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
									}
								}
							} catch (ValdelixException e) {
								SetUdidProcess(false);
								LogUtils.printStackTrace(e);
								if (handler != null) {
									handler.onFailure(e);
								}
							}
						} else {
							SetUdidProcess(false);
							if (handler != null) {
								handler.onFailure(new ValdelixException(
										ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
							}
						}
					}

					@Override
					public void onFailure(Throwable e) {
						// Every appli-list failure, including a JSON parse error, reaches the
						// caller as APPLI_LIST_EMPTY_ERROR; the original error is dropped.
						SetUdidProcess(false);
						if (handler != null) {
							handler.onFailure(new ValdelixException(
									ValdelixErrors.ErrorCode.VALDELIX_APPLI_LIST_EMPTY_ERROR));
						}
					}
				};

				///////////////////////////////
				// UDID作成処理
				///////////////////////////////
				ValdelixMutexCheckHandler UdidProcessCheckHandler = new ValdelixMutexCheckHandler() {
					@Override
					public void onFinish(boolean result) {

						// Set before the lookup. Each exit below, and each callback path in
						// checkUdidHandler, clears it, so waiting callers can proceed.
						SetUdidProcess(true);

						////////////////////////
						//　自動UDID作成処理
						////////////////////////
						// UDIDの保持を確認
						String udid;
						try {
							udid = getUdidfromContentProvider(ValdelixSettings.getAppliId());
						} catch (ValdelixException e) {
							// 予期せぬエラーが発生したので異常終了
							LogUtils.debug("### failed to create udid.");
							LogUtils.printStackTrace(e);
							SetUdidProcess(false);
							if (handler != null) {
								handler.onFailure(e);
							}
							return;
						}

						if (udid != null && !udid.equals("")) {
							// udid作成済み、もしくは他アプリから移行成功してたら正常完了(コールバック)
							LogUtils.debug("### get udid successful. udid="
									+ udid);
							ValdelixSettings.setUdid(udid);

							SetUdidProcess(false);
							if (handler != null) {
								handler.onSuccess(udid);
							}
						} else {
							// 未ログインAppli情報の取得
							getAppliListWithNoLogin(checkUdidHandler);
						}
					}

					@Override
					public boolean check() {
						// Lets this flow start only when no other creation is in progress.
						return !IsUdidProcessing();
					}
				};

				// Passes udidLocker as the lock, unlike the Play branch.
				ValdelixMutex.WaitFor(udidLocker, UdidProcessCheckHandler);
			}
		}
	}

	/**
	 * 未ログインのAppli情報を取得
	 */
	private static void getAppliListWithNoLogin(
			final ValdelixNetworkHandler handler) {

		// On a cache hit the handler is called synchronously and no request is made.
		final JSONArray done_appli_info_cache = (JSONArray) ValdelixCache
				.getCache("APP_A1");
		if (done_appli_info_cache != null) {
			// キャッシュが有効の場合
			LogUtils.debug("=== get Appli list (APP_A1) : cached");
			handler.onSuccess(done_appli_info_cache);
			return;
		} else {
			LogUtils.debug(">>> get Appli list (APP_A1)");
		}

		ValdelixHttpClient client = ValdelixHttpClient
				.getValdelixHttpClientInstance(ValdelixNetworkConsts.sdkType);

		List<BasicNameValuePair> get_param = new ArrayList<BasicNameValuePair>();
		get_param.addAll(ValdelixSettings.getUaParamsGET());
		ValdelixHttpJsonResponseHandler jsonHttpHandler = new ValdelixHttpJsonResponseHandler() {

			@Override
			protected void onSuccess(JSONObject json) {
				try {
					JSONArray done_appli_info = json.getJSONArray("list");
					// Caches only after "list" parses. A missing or non-array "list" throws
					// JSONException, which goes to onFailure without caching.
					ValdelixCache.setCache("APP_A1",
							done_appli_info);
					LogUtils.debug("<<< get Appli list (APP_A1)");
					if (handler != null) {
						handler.onSuccess(done_appli_info);
					}
				} catch (JSONException e) {
					if (handler != null) {
						handler.onFailure(e);
					}
				}
			}

			@Override
			protected void onFailure(Throwable error, JSONObject json) {
				if (handler != null) {
					handler.onFailure(error);
				}
			}
		};
		// The response is handled by jsonHttpHandler above, which forwards to the given handler.
		client.get(ValdelixApiUrl.URL.APP_A1_APP_INFO.getUrl(), get_param,
				jsonHttpHandler);
	}

	/**
	 * UDID取得バルク処理
	 */
	private static String getUdidByJSONArray(JSONArray json)
			throws ValdelixException {
		// A null array gives null, which checkUdidHandler turns into UNEXPECTED_ERROR.
		if (json != null) {
			String udid = null;
			// 全アプリの数だけループ
			for (int i = 0; i < json.length(); i++) {
				String packageName;
				String appliId;

				try {
					packageName = null;
					appliId = null;
					JSONObject child = json.getJSONObject(i);
					packageName = child.optString("default_package", null);
					appliId = child.optString("appli_id", null);

					// Skips entries whose package is not installed or whose appli_id is missing or
					// empty.
					if (Utils.isInstalledAppli(packageName)
							&& !TextUtils.isEmpty(appliId)) {
						if (appliId != null) {
							udid = getUdidfromContentProvider(appliId);
							if (!TextUtils.isEmpty(udid)) {
								// udid取得したのでループ終了
								break;
							}
						}
					}

				} catch (ValdelixException e) {
					// A ValdelixException propagates as is. Any other exception, such as a
					// non-object element, ends the whole scan with null, and no UUID is generated.
					throw e;
				} catch (Exception e) {
					LogUtils.printStackTrace(e);
					return null;
				}
			}

			if (udid != null && !udid.equals("")) {
				LogUtils.debug("### copy udid successful. udid=" + udid);
			} else {
				// Example: three entries and no stored UDID among them gives a fresh UUID, which
				// is then saved under this app's appliId.
				udid = generateUdid();
				LogUtils.debug("### generate udid successful. udid=" + udid);
			}

			if (udid != null && !udid.equals("")) {
				try {
					// 取得したUDIDをContentProviderに保存
					setUdidonContentProvider(ValdelixSettings.getAppliId(),
							udid);
				} catch (ValdelixException e) {
					throw e;
				}
			}
			return udid;
		} else {
			return null;
		}
	}

}
