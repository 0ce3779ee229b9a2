/*
 * Holds process-wide SDK state in static fields: context, app id, environment, timeouts, udid,
 * user id, per-SDK login flags and user-agent parameter lists. init fills the context, app id,
 * environment and both parameter lists; until it runs, getUaParamsGET and getUaParamsPOST return
 * null and getUserId cannot read preferences. The user id is cached in memory and persisted
 * encrypted in the SDK shared preferences. Replacing it, or looking it up when none is cached,
 * clears every login flag.
 */
package jp.valdelix.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.valdelix.sdk.common.network.ValdelixConnectionUtils;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.Utils;

import org.apache.http.message.BasicNameValuePair;

public class ValdelixSettings
{
	// SDKバージョン
    private static final String sdkversion = "2.2.1";
    private static final String sdkname = ValdelixConstsForSDK.SDK_NAME;
    private static boolean _debug = false;
    private static Context _context = null;
    private static String countryCode = null;
    private static String categoryId = "";


    // ##### SDK共通の変数
    private static String appliId = "";
    /**
     * Stays SANDBOX until init or setEnvironment replaces it.
     */
    private static ValdelixConsts.Environment environment = ValdelixConsts.Environment.SANDBOX; //本番or用or開発用ディレクトリ用の値
    /**
     * Both timeouts are in milliseconds: 6 * 1000 gives 6000 ms, that is 6 seconds, for the
     * connection and for the socket.
     */
    private static int connectionTimeout = 6 * 1000;
    private static int socketTimeout = 6 * 1000;
    private static String udid = null;
    private static String userid = null;
    /**
     * An SdkType with no entry reads as not logged in through isLogin.
     */
    private static Map<ValdelixConstsForSDK.SdkType, Boolean> isLogin = new HashMap<ValdelixConstsForSDK.SdkType, Boolean>();
    private static boolean isInitialized = false;

    // ##### SDK共通のパラメータ
    private static List<BasicNameValuePair> uaParamsPOST = null;
    private static List<BasicNameValuePair> uaParamsGET = null;

    /**
     * Preference key for the stored user id, computed once when the class loads by passing the
     * literal through EncryptionUtils.encryptAES128.
     */
    private static String useridkey = EncryptionUtils.encryptAES128("userid0519", "userid");

    /**
     * Settingsクラスの初期化
     * @param _context     アプリのコンテキスト
     * @param _appliId     アプリID
     * @param _environment 開発環境
     */
    public static void init(Context _context, String _appliId, ValdelixConsts.Environment _environment) {
    	// The application context is kept rather than the caller's context; a null _context throws
    	// NullPointerException before any field changes.
    	setContext(_context.getApplicationContext());
    	setAppliId(_appliId);
    	setEnvironment(_environment);
        // Each init resets the category id to null, replacing the empty-string default.
        setCategoryId(null);

        // The GET and POST parameter lists are built only here, with false selecting POST and true
        // selecting GET, so both stay null until init runs.
        uaParamsPOST = ValdelixConnectionUtils.getUserAgentParameters(false);
        uaParamsGET = ValdelixConnectionUtils.getUserAgentParameters(true);
    }

    /**
     * SDKバージョンの文字列を取得する
     * @return SDKバージョン文字列
     */
    public static String getSDKVersion() {
        return sdkversion;
    }

    public static String getSDKRevision() {
        return "";
    }

    /**
     * SDK名を取得する
     * @return SDK名
     */
    public static String getSDKName() {
        return sdkname;
    }

    public static String getAppVersion() {
    	return Utils.getAppVersion();
    }

    public static void setDebug(boolean debug)
    {
        _debug = debug;
    }

    public static boolean isDebug()
    {
        return _debug;
    }

    public static Context getContext() {
    	return _context;
    }

    public static void setContext(Context context) {
    	_context = context;
    }

    public static void setCountryCode(String _countryCode)
    {
    	countryCode = _countryCode;
    }

    public static String getCountryCode()
    {
    	return countryCode;
    }

    public static void setCategoryId(String _categoryId) {
    	categoryId = _categoryId;
    }

    public static String getCategoryId() {
    	return categoryId;
    }

    public static void setAppliId(String _appliId) {
    	appliId = _appliId;
    }

    public static String getAppliId() {
    	return appliId;
    }

    public static void setEnvironment(ValdelixConsts.Environment _environment) {
    	environment = _environment;
    }

    public static ValdelixConsts.Environment getEnvironment() {
    	return environment;
    }

    public static int getConnectionTimeout() {
    	return connectionTimeout;
    }

    public static void setConnectionTimeout(int _msec) {
    	connectionTimeout = _msec;
    }

    public static int getSocketTimeout() {
    	return socketTimeout;
    }

    public static void setSocketTimeout(int _msec) {
    	socketTimeout = _msec;
    }

    public static String getUdid() {
    	return udid;
    }

    public static void setUdid(String _udid) {
    	udid = _udid;
    }

    public static String getUserId() {
    	// Every call that finds no cached id clears all login flags, even repeated calls while
    	// nothing is stored.
    	if (userid == null) {
    		clearIsLogin();
    		// Without a context the preferences cannot be read, so null is returned and nothing is
    		// cached.
    		if (getContext() == null) {
    			return null;
    		}

    		SharedPreferences sp = Utils.getSDKSharedPreferences(ValdelixConstsForSDK.SdkType.SDK_VALDELIX);
    		String encUserIdString = sp.getString(useridkey, null);
    		// If nothing is stored, userid stays null and the next call repeats the lookup.
    		if(encUserIdString != null)
    		{
    			userid = EncryptionUtils.decryptAES128("userid0519", encUserIdString);
    		}
    	}
    	return userid;
    }

    public static void setUserId(String _userid) {
    	// An empty string is normalised to null, so "" and null are treated as the same id.
    	if (TextUtils.isEmpty(_userid)) {
    		_userid = null;
    	}

    	// getUserId may first load the stored id from preferences. Login flags are cleared when no
    	// id was known or the new one differs: with "a" stored, setting "b" clears them, while
    	// setting "a" again keeps them.
    	if (getUserId() == null || !getUserId().equals(_userid)) {
        		clearIsLogin();
    	}
    	userid = _userid;

    	// The value is encrypted under the same key string that getUserId decrypts with, and
    	// commit writes it synchronously.
    	SharedPreferences sp = Utils.getSDKSharedPreferences(ValdelixConstsForSDK.SdkType.SDK_VALDELIX);
    	SharedPreferences.Editor editor = sp.edit();
    	editor.putString(useridkey, EncryptionUtils.encryptAES128("userid0519", userid));
		editor.commit();
    }

    public static List<BasicNameValuePair> getUaParamsPOST() {
    	return uaParamsPOST;
    }

    public static List<BasicNameValuePair> getUaParamsGET() {
    	return uaParamsGET;
    }

    public static boolean isLogin(ValdelixConstsForSDK.SdkType _sdkType) {
    	Boolean _isLogin = isLogin.get(_sdkType);
    	// A missing entry yields false instead of unboxing null.
    	return _isLogin == null ? false : _isLogin;
    }

    public static void setIsLogin(ValdelixConstsForSDK.SdkType _sdkType, boolean _isLogin) {
    	isLogin.put(_sdkType, _isLogin);
    }

    /**
     * Clears the flags for all SDK types at once, not only the one that changed.
     */
    public static void clearIsLogin() {
    	isLogin.clear();
    }

    /**
     * Only setIsInitialized changes this flag; init does not set it.
     */
    public static boolean isInitialized() {
        return isInitialized;
    }

    public static void setIsInitialized(boolean _isInitialized) {
        isInitialized = _isInitialized;
    }
}
