/*
 * Manages the login session for one SDK type against the server. startSession passes the shared
 * static loginLocker to ValdelixMutex.WaitFor with a check that reports readiness only when no
 * login is flagged as running, then runs checkLoginStatus to ask the server whether the stored
 * session is still valid. If it is not, startLogin posts a login request built by makeLoginParams.
 * The static onLoginOnProcess flag, shared by every instance and both SDK types, is set while a
 * login request is in flight and cleared in both response callbacks. Results reach the caller's
 * handler, and ValdelixSettings.setIsLogin records the outcome per SDK type.
 */
package jp.valdelix.sdk.common.network;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixMutex;
import jp.valdelix.sdk.common.ValdelixMutexCheckHandler;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ValdelixSession {	
	/**
	 * Passed as the first argument to EncryptionUtils.decryptAES128 in makeLoginParams when
	 * deriving the signing key for reward logins.
	 */
	private static final String lsk = "LSK_PLACEHOLDER";

	/**
	 * Selects which login URLs are used and whether a signature is added, and is the key under
	 * which login state is read and written in ValdelixSettings.
	 */
	private ValdelixConstsForSDK.SdkType _sdkType;

	private static class Locker {
		// locker for login
	}

	/**
	 * Static, so every session instance waits on the same object whatever its SDK type.
	 */
	private static Locker loginLocker = new Locker();
	/**
	 * True from just before a login POST is prepared until its response handler runs; read by the
	 * check() methods handed to ValdelixMutex.WaitFor.
	 */
	private static boolean onLoginOnProcess = false;

	/**
	 * 使用するSDKタイプを保持する.
	 * @param type 使用するSDKタイプ
	 * @see ValdelixConstsForSDK.SdkType
	 */
	public ValdelixSession(ValdelixConstsForSDK.SdkType type) {
		_sdkType = type;
	}

	/**
	 * Reports Boolean true to handler.onSuccess whether the session was already valid or a fresh
	 * login succeeded, and reports onFailure otherwise; handler may be null.
	 */
	public void startSession(final ValdelixNetworkHandler handler) {
		LogUtils.debug("########## startSession called. ##########");

		// Last step of the chain, used only when no valid session was found; it records the login
		// result in ValdelixSettings before passing it on.
		final ValdelixNetworkHandler loginHandler = new ValdelixNetworkHandler() {

			@Override
			public void onSuccess(Object object) {
				LogUtils.debug("########## session start successful. ##########");
				ValdelixSettings.setIsLogin(_sdkType, true);
				if (handler != null) {
					handler.onSuccess(object);
				}
			}

			@Override
			public void onFailure(Throwable error) {
				LogUtils.debug(error.getMessage());
				ValdelixSettings.setIsLogin(_sdkType, false);
				if (handler != null) {
					handler.onFailure(error);
				}
			}
		};

		// Receives the Boolean from checkLoginStatus; anything other than Boolean true, including
		// a non-Boolean object, starts a new login.
		final ValdelixNetworkHandler checkLoginHandler = new ValdelixNetworkHandler() {

			@Override
			public void onSuccess(Object object) {
				if (object instanceof Boolean && (Boolean) object) {
					// すでにログイン済み
					LogUtils.debug("########## session already started. ##########");
					ValdelixSettings.setIsLogin(_sdkType, true);

					if (handler != null) {
						handler.onSuccess(object);
					}
				} else {
					// ログイン済みでない
					LogUtils.debug("########## no session found. create new session ##########");
					ValdelixSettings.setIsLogin(_sdkType, false);
					startLogin(loginHandler);
				}
			}

			// A failed check is passed on as is, without attempting a login and without changing
			// the stored login flag.
			@Override
			public void onFailure(Throwable error) {
				LogUtils.printStackTrace(error);
				LogUtils.debug("########## session check failed. ##########");
				if (handler != null) {
					handler.onFailure(error);
				}
			}
		};

		// check() returns true only when no login request is in flight; onFinish ignores its
		// result argument and always runs the status check.
		ValdelixMutexCheckHandler loginProcessCheckHandler = new ValdelixMutexCheckHandler() {

			@Override
			public void onFinish(boolean result) {
				checkLoginStatus(checkLoginHandler);
			}
			
			@Override
			public boolean check() {
				return !IsLoginProcess();
			}
		};
		
		ValdelixMutex.WaitFor(loginLocker, loginProcessCheckHandler);
	}

	/**
	 * セッション開始済みか否かをチェックする.
	 * @param handler 結果はhandler.onSuccess(object)のObjectにブール値(true/false)がセットされる
	 */
	protected void checkLoginStatus(final ValdelixNetworkHandler handler) {
		ValdelixHttpClient client = ValdelixHttpClient
				.getValdelixHttpClientInstance(_sdkType);

		String url = null;

		// Guards run in order: missing udid, then missing user id for reward, then the locally
		// stored flag. A network request is made only after all three pass, so a locally
		// logged-out type answers false without contacting the server.
		String udid = ValdelixSettings.getUdid();
		if (udid == null) {
			// Fail
			handler.onFailure(new ValdelixException(
					ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
			return;
		}

		if (_sdkType == ValdelixConstsForSDK.SdkType.SDK_REWARD
				&& TextUtils.isEmpty(ValdelixSettings.getUserId())) {
			handler.onFailure(new ValdelixException(
					"userid required for reward login"));
			return;
		}

		if (!ValdelixSettings.isLogin(_sdkType)) {
			handler.onSuccess(false);
			return;
		}

		if (_sdkType == ValdelixConstsForSDK.SdkType.SDK_REWARD) {
			url = ValdelixApiUrl.URL.REWARD_RA3_LOGIN_CHECK.getUrl();

		} else if (_sdkType == ValdelixConstsForSDK.SdkType.SDK_RECOMMEND) {
			url = ValdelixApiUrl.URL.RECOMMEND_LA2_LOGIN_CHECK.getUrl();
		}

		// Reached for any SDK type other than reward or recommend.
		if (url == null) {
			handler.onFailure(new ValdelixException("SDK type mismatch"));
			return;
		}

		client.get(url, null, new ValdelixHttpJsonResponseHandler() {
			@Override
			protected void onSuccess(JSONObject json) {
				try {
					LogUtils.debug(json.toString(4));

					// Both fields must be true. getBoolean throws JSONException when either is
					// absent or not a boolean, and the catch turns that into onFailure rather than
					// false.
					if (json.getBoolean("status") == true && json.getBoolean("login_status") == true) {
						handler.onSuccess(true);
					} else {
						handler.onSuccess(false);
					}
				} catch (Exception e) {
					handler.onFailure(e);
				}
			}	
			@Override
			protected void onFailure(Throwable error, JSONObject json) {
				handler.onFailure(error);			
			}
		});
	}

	private static void SetLoginProcess(boolean b) {
		onLoginOnProcess = b;
	}

	private static boolean IsLoginProcess() {
		return onLoginOnProcess;
	}

	/**
	 * Sends a login request only once no other login is in flight. handler receives Boolean true
	 * on success, otherwise a ValdelixException or the underlying error.
	 */
	public void startLogin(final ValdelixNetworkHandler handler) {
		final ValdelixConstsForSDK.SdkType fSdkType = _sdkType;		
		final ValdelixHttpJsonResponseHandler responseHandler = new ValdelixHttpJsonResponseHandler() {			
			@Override
			protected void onSuccess(JSONObject json) {
				// Cleared before parsing, so a JSON error below cannot leave the flag set and hold
				// up later WaitFor callers.
				SetLoginProcess(false);
				
				try {
					// Success needs status true and the exact error_code "100000000". Any other
					// response is tested against the token-error code, then the kind field, and
					// otherwise ends as an unexpected error.
					if (json.getBoolean("status") == true
							&& "100000000".equals(json.getString("error_code"))) {
						ValdelixSettings.setIsLogin(_sdkType, true);
						LogUtils.debug("<<<<< login completed ("
								+ _sdkType.getTypeName() + ")");
						handler.onSuccess(true);
					} else if (ValdelixErrors.NetworkErrorCode.NETWORK_AUTH_LOGIN_TOKEN_ERROR.equals(json.getString("error_code"))) {
						LogUtils.debug("<<<<< login failed ("
								+ _sdkType.getTypeName() + ")");
						handler.onFailure(new ValdelixException(
								ValdelixErrors.ErrorCode.VALDELIX_AUTH_LOGIN_ERROR));
					} else if ("parameter_error".equals(json.getString("kind"))) {
						LogUtils.debug("<<<<< login failed ("
								+ _sdkType.getTypeName() + ")");
						handler.onFailure(new ValdelixException(
								ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
					} else {
						LogUtils.debug("<<<<< login failed ("
								+ _sdkType.getTypeName() + ")");
						handler.onFailure(new ValdelixException(
								ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
					}
				} catch (JSONException e) {
					LogUtils.printStackTrace(e);
					LogUtils.debug("<<<<< login failed ("
							+ _sdkType.getTypeName() + ")");
					handler.onFailure(e);
				}
			}
			@Override
			protected void onFailure(Throwable error, JSONObject json) {
				// Clears the flag on transport failure as well, for the same reason as in
				// onSuccess.
				SetLoginProcess(false);
				handler.onFailure(error);			
			}
		};
		
		ValdelixMutexCheckHandler loginProcessCheckHandler = new ValdelixMutexCheckHandler() {
			
			@Override
			public void onFinish(boolean result) {
				LogUtils.debug(">>>>> start login ("	+ _sdkType.getTypeName() + ")");
				// Set before the URL is chosen, so the mismatch branch must clear it again before
				// returning.
				SetLoginProcess(true);

				String url = null;

				if (fSdkType == ValdelixConstsForSDK.SdkType.SDK_REWARD) {
					url = ValdelixApiUrl.URL.REWARD_RA1_LOGIN.getUrl();
				} else if (fSdkType == ValdelixConstsForSDK.SdkType.SDK_RECOMMEND) {
					url = ValdelixApiUrl.URL.RECOMMEND_LA1_LOGIN.getUrl();
				} else {
					LogUtils.debug("<<<<< login failed ("
							+ _sdkType.getTypeName() + ")");
					ValdelixNetworkHandler.sendFailure(handler,
							"SDK type mismatch");
					SetLoginProcess(false);
					return;
				}
				
				String _udid = ValdelixSettings.getUdid();
				String _userid = ValdelixSettings.getUserId();
				// rturl is null here, so makeLoginParams adds no rturl parameter.
				List<BasicNameValuePair> parameters = makeLoginParams(
						_sdkType, _udid, _userid, null);
				ValdelixHttpClient client = ValdelixHttpClient
						.getValdelixHttpClientInstance(fSdkType);
				client.post(url, parameters, responseHandler);
			}
			
			@Override
			public boolean check() {
				return !IsLoginProcess();
			}
		};
		
		// Checked before waiting, so an uninitialized SDK fails at once without touching the lock
		// or the flag.
		if (ValdelixSettings.getUdid() == null) {
			handler.onFailure(new ValdelixException(
					ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
		} else {
			ValdelixMutex.WaitFor(loginLocker, loginProcessCheckHandler);
		}
	}

	/**
	 * Builds POST parameters: udid first, then user_id and rturl only when non-null, then a
	 * signature for reward logins, and finally the UA parameters from ValdelixSettings.
	 */
	public static List<BasicNameValuePair> makeLoginParams (ValdelixConstsForSDK.SdkType sdkType, String udid, String userid, String rturl) {
		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("udid", udid));
		if (userid != null) {
			parameters.add(new BasicNameValuePair("user_id", userid));
		}
		if (rturl != null) {
			parameters.add(new BasicNameValuePair("rturl", rturl));
		}
		if (sdkType == ValdelixConstsForSDK.SdkType.SDK_REWARD) {
			String kye = "577D575B68525BF20074D450A7B13ED6FD85D45E9C3E6ABCC2AADF5518E7E859C36C3B6C2DCB7E503CEAB66529B24AB50795F035DAC850019FA752D74129CCA98D760E4F8C4E1B37F80C282E38D2A02856DD68A57BA88A0B672723C5993CB37EF6284CFDFB8EEC06E80327416656384777BC8106DA47F79191FFB9DAA25A48DD6051E97D1E46F027987BB3B1151AB132";
			
			// The signed set is a separate list made of the UA parameters plus udid and user_id,
			// without rturl. It is used only to compute the signature and is never sent.
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(
					ValdelixSettings.getUaParamsPOST());

			params.add(new BasicNameValuePair("udid", udid));
			params.add(new BasicNameValuePair("user_id", userid));
			
			String key = EncryptionUtils.decryptAES128(lsk, kye);

			// 署名対象のパラメータを "name=value" の辞書順に並べる
			Collections.sort(params, new Comparator<BasicNameValuePair>() {

				// Whole "name=value" strings are compared, so pairs with equal names are ordered
				// by value. Example: "udid=abc" sorts before "user_id=1" because 'd' precedes 's'.
				@Override
				public int compare(BasicNameValuePair lh, BasicNameValuePair rh) {
					String l = lh.getName() + "=" + lh.getValue();
					String r = rh.getName() + "=" + rh.getValue();
					return l.compareTo(r);
				}
			});

			StringBuilder builder = new StringBuilder();

			// Every pair is followed by "&", so the key comes after a trailing ampersand: for
			// pairs a=1 and b=2 the hashed text is "a=1&b=2&" followed by the key.
			for (BasicNameValuePair param : params) {
				builder.append(param.getName());
				builder.append("=");
				builder.append(param.getValue());
				builder.append("&");
			}

			// rot13 is applied after decryption, and both steps shape the string appended to the
			// signed text.
			key = EncryptionUtils.rot13(key);
			
			builder.append(key);

			// The SHA-256 hash of the sorted pairs plus key is sent as signature, and the key
			// itself is never added to parameters.
			String signature = Utils.getHashSHA256(builder.toString());
			parameters.add(new BasicNameValuePair("signature", signature));
		}

		// UA parameters are appended for every SDK type, so for reward logins they are both signed
		// and sent.
		parameters.addAll(ValdelixSettings.getUaParamsPOST());
		return parameters;
	}
	
}
