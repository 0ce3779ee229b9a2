/*
 * Static helpers shared across the SDK, most reading the context held by ValdelixSettings. They
 * cover storage and package checks, app version and Android level checks, and initialisation
 * checks that report failures to a handler and optional listener. They also cover boolean
 * preferences kept under the SDK_VALDELIX preferences file, date and time strings, hex and SHA-256
 * encoding, and lookup of an SDK type by name.
 */
package jp.valdelix.sdk.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWebViewListener;
import jp.valdelix.sdk.common.adview.ValdelixAdViewOwn;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;

public class Utils {

	public static boolean canUseExternalStorage() {
		// Only MEDIA_MOUNTED counts; read-only or unmounted states return false.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * 指定したパッケージ名が、インストールしたアプリの中に存在するかを確認します。
	 * @param packageName
	 * @return TRUE:存在する/FALSE:存在しない
	 */
	public static boolean isInstalledAppli(String packageName) {
		boolean isInstalled = false;

		if (packageName != null) {
			try {
				// getPackageInfo throws when the package is absent. A null context also ends in
				// the catch, so both give false.
				ValdelixSettings.getContext()
						.getPackageManager()
						.getPackageInfo(packageName,
								PackageManager.GET_META_DATA);
				isInstalled = true;
			} catch (Exception e) {
			}
		}

		return isInstalled;
	}

	/**
	 * パッケージ名を指定して、ファイルシステム上の場所を取得します
	 * @param packageName
	 */
	public static File getExternalStorageDirectoryHandle(String packageName) {
			// Only builds the path; nothing is created or checked on disk.
			return new File(Environment.getExternalStorageDirectory(), packageName);
	}

	public static String getAppVersion() {
		return getAppVersion(ValdelixSettings.getContext());
	}

	public static String getAppVersion(Context context) {
		String appVer = "";
		// A null context gives "", as does a NameNotFoundException below.
		if (context == null) {
			return "";
		}

		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo;
		try {
			packageInfo = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_ACTIVITIES);
			// Uses versionCode, not versionName; versionCode 12 gives "12".
			appVer = String.valueOf(packageInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			LogUtils.printStackTrace(e);
		}
		return appVer;
	}

	public static boolean isSupportedAndroidVersion() {
		// API level 8 is the minimum; lower levels are reported as unsupported.
		if (Build.VERSION.SDK_INT >= 8) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isSDKInitialized() {
		return ValdelixSettings.isInitialized();
	}

	public static boolean isAdNativeInitialized() {
		return ValdelixAdViewOwn.IsInitialize();
	}

	/**
	 * SDKの初期化完了チェックを行います
	 * @return TRUE:完了 / FALSE:未完了
	 */
	public static boolean initCheckSDK(final ValdelixNetworkHandler handler) {
		boolean success = false;
		if (!Utils.isSupportedAndroidVersion()) {
			if (handler != null) {
				handler.onFailure(new ValdelixException(
						ValdelixErrors.ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
			}
		} else {
			// Tests for a stored UDID rather than ValdelixSettings.isInitialized, unlike
			// initCheck.
			if (ValdelixSettings.getUdid() == null) {
				// UDIDがない(=初期化完了前、初期化失敗)
				LogUtils.debug("##### initCheckSDK failed (no UDID).");
				if (handler != null) {
					handler.onFailure(new ValdelixException(
							ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
				}
			} else {
				success = true;
			}
		}
		return success;
	}

	/**
	 * SDKの初期化完了チェックを行います
	 * @return TRUE:完了 / FALSE:未完了
	 */
	public static boolean initCheck(final ValdelixNetworkHandler handler) {
		return initCheck(handler, (ValdelixWebViewListener)null);
	}

	public static boolean initCheck() {
		return initCheck((ValdelixNetworkHandler)null, (ValdelixWebViewListener)null);
	}

	public static boolean initCheck(final ValdelixWebViewListener webViewListener) {
		return initCheck(null, webViewListener);
	}

	public static boolean initCheck(final ValdelixListenerContainer listener) {
		return initCheck(null, listener);
	}

	public static boolean initCheck(final ValdelixNetworkHandler handler, final ValdelixWebViewListener webViewListener) {
		// The web view listener fills the fourth slot of the container; the other three are null.
		ValdelixListenerContainer adListener = new ValdelixListenerContainer(null, null, null, webViewListener);
		return initCheck(handler, adListener);
	}

	/**
	 * Both the handler and the listener are notified on failure. The listener receives the error
	 * code value, its message and a new exception.
	 */
	public static boolean initCheck(final ValdelixNetworkHandler handler, final ValdelixListenerContainer listener) {
		boolean success = false;
		if (!Utils.isSupportedAndroidVersion()) {
			if (handler != null) {
				handler.onFailure(new ValdelixException(
						ValdelixErrors.ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
			}
			if(listener != null){
				listener.OnFailedOpen(ValdelixErrors.ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED.getValue(), ValdelixErrors.ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED.getMessage(),
						new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED)
					);
			}

		} else {
			if (!Utils.isSDKInitialized()) {
				// 初期化失敗
				if (handler != null) {
					handler.onFailure(new ValdelixException(
							ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
				}
				if(listener != null){
					listener.OnFailedOpen(ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE.getValue(), ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE.getMessage(),
							new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE)
						);
				}
			} else {
				success = true;
			}
		}
		return success;
	}

	/**
	 * SDKごとの設定情報保持のSharedを取得します
	 * @return 指定SDKのSharedへのインスタンス
	 */
	public static SharedPreferences getSDKSharedPreferences(ValdelixConstsForSDK.SdkType sdkType){
		// The preferences file is named after the SDK type's type name and opened in private mode.
		// Without a context this gives null, and callers then skip the read or write.
		return ValdelixSettings.getContext() == null ? null :
			ValdelixSettings.getContext().getSharedPreferences(sdkType.getTypeName(), Context.MODE_PRIVATE);
	}

	/**
	 * SDK共通の設定情報保持のSharedへ登録を行います(bool)
	 * @param key キー
	 * @param data true / false
	 */
	public static void setSharedPreferenceDataBool(String key, boolean data) {
		SharedPreferences pref = getSDKSharedPreferences(ValdelixConstsForSDK.SdkType.SDK_VALDELIX);
		if (pref != null) {
			SharedPreferences.Editor e = pref.edit();
			if(e != null){
				e.putBoolean(key, data);
				// commit writes synchronously before returning.
				e.commit();
			}
		}
	}

	/**
	 * SDK共通の設定情報保持のSharedを参照します(bool)
	 * @param key キー
	 * @return 保持されていた場合はそのデータ
	 */
	public static boolean getSharedPreferenceDataBool(String key) {

		// SDK共通Shared参照
		SharedPreferences pref = getSDKSharedPreferences(ValdelixConstsForSDK.SdkType.SDK_VALDELIX);
		boolean bool = false;
		if (pref != null) {
			// A missing key or a missing context both read as false.
			bool = pref.getBoolean(key, false);
		}
		return bool;
	}

	/**
	 * SDKの設定情報をSDKを共通管理しているSharedから削除します
	 * @param key 登録名
	 */
	public static void removeSharedPreferenceData(String key) {
		SharedPreferences pref = getSDKSharedPreferences(ValdelixConstsForSDK.SdkType.SDK_VALDELIX);
		if (pref != null) {
			SharedPreferences.Editor e = pref.edit();
			if(e != null){
				e.remove(key);
				e.commit();
			}
		}
	}

	/**
	 * 日付文字列を取得します
	 * @return 日付けの文字列
	 */
	public static String getDateString(){
		// Pattern yyyy-MM-dd, in the default locale and time zone of the Calendar instance.
		SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd");
		Calendar calendar = Calendar.getInstance();
		return simpleFormat.format(calendar.getTime());
	}

	/**
	 * 時間文字列を取得します
	 * @return 時間の文字列
	 */
	public static String getTimeString(){
		return getTimeStringMills(false);
	}

	/**
	 * 時間文字列(ミリ秒か秒)を取得します
	 * @return ミリ秒か秒の文字列
	 */
	public static String getTimeStringMills(boolean mills){
		String sFormat = "HH:mm:ss";
		// true adds milliseconds, giving HH:mm:ss.SSS instead of HH:mm:ss.
		if(mills){
			sFormat = "HH:mm:ss.SSS";
		}
		SimpleDateFormat simpleFormat = new SimpleDateFormat(sFormat);
		Calendar calendar = Calendar.getInstance();
		return simpleFormat.format(calendar.getTime());
	}

	public static String toHexString(byte b) {
		String hex = "0123456789ABCDEF";
		// Masking undoes sign extension. For b = -1 (0xFF), i1 = 15 and i2 = 15, which gives "FF".
		// The output is uppercase, unlike bytesToHex.
		int i1 = b & 0xf;
		int i2 = b >> 4 & 0xf;
		char[] cs = { hex.charAt(i2), hex.charAt(i1) };
		return new String(cs);
	}

	private static final String ALGO_SHA256 = "SHA-256";
	/**
	 * The algorithm used by getHashSHA256 is taken from this constant.
	 */
	private static final String ALGO_USING = ALGO_SHA256;
	/**
	 * SHA-256で渡された文字列をHash変換
	 * @param str
	 */
	public static String getHashSHA256(String str) {
		String hash = null;

		// Any failure, including a null str or an unavailable algorithm, leaves hash null.
		try {
			MessageDigest md = MessageDigest.getInstance(ALGO_USING);
			md.update(str.getBytes(Charset.forName("UTF-8")));
			byte[] result = md.digest();

			// A SHA-256 digest is 32 bytes, so the result is 64 lowercase hex characters.
			hash = bytesToHex(result);
		} catch (Exception e) {
		}

		return hash;
	}

	private static String bytesToHex(byte[] bytes) {
		StringBuffer hexBuffer = new StringBuffer();

		for (int i = 0; i < bytes.length; i++) {
			// Masking turns a negative byte into 0 to 255; -1 becomes 255, which gives "ff".
			int v = bytes[i] & 0xFF;

			// Example: 0x0A gives v = 10, so "0" is added before "a", giving "0a" and keeping two
			// characters per byte.
			if (v < 0x10) {
				// byteごとに1単位を16進数表示にする
				// 1単位が16未満の場合は先頭に固定値0を追加する
				hexBuffer.append("0");
			}

			hexBuffer.append(Integer.toHexString(v));
		}

		return hexBuffer.toString();
	}

	/**
	 * SDK判定を行います
	 * @param sdkname SDK名
	 * @return SDKタイプ
	 */
	public static ValdelixConstsForSDK.SdkType getSdkType(String sdkname){
		// Linear search over all SdkType values by exact type name. No match returns SDK_UNKNOWN
		// rather than null.
		for(ValdelixConstsForSDK.SdkType sdk : ValdelixConstsForSDK.SdkType.values()){
			if(sdk.getTypeName().equals(sdkname)){
				return sdk;
			}
		}
		return ValdelixConstsForSDK.SdkType.SDK_UNKNOWN;
	}
}
