/*
 * Defines the SDK's error vocabulary. The ErrorCode enum pairs each SDK-side failure with a
 * numeric code and an English message. NetworkErrorCode holds server-side result codes as strings.
 * ValdelixException takes both its code and its default message from ErrorCode, so these values
 * are what callers get from getErrorCodeValue and getMessage.
 */
package jp.valdelix.sdk.common;

/**
 * ValdelixSDKエラー処理のクラス<br>
 * 各エラーコードは下記のように定義
 * <ul>
 * <li>1000 : 予期しないエラー</li>
 * <li>1001 : パラメータエラー</li>
 * <li>1002 : ログイン失敗</li>
 * <li>1003 : サーバーレスポンス空で返ってきたエラー</li>
 * <li>1004 : ログイントークン取得できなかったエラー</li>
 * <li>1005 : ログイントークンリクエスト予期しないエラー</li>
 * <li>1006 : サーバーエラー</li>
 * <li>1007 : サーバー ステータスエラー</li>
 * <li>1008 : アプリのインストールエラー</li>
 * <li>1009 : アプリが見つからないエラー</li>
 * <li>1010 : SDKは初期化が行われていないエラー</li>
 * <li>1011 : リストが空のエラー</li>
 * <li>1012 : Android version 非対応エラー</li>
 * <li>1020 : ユーザの意志により広告トラッキングが制限されていることを表すエラー</li>
 * <li>1030 : GET AppliList時の異常終了</li>
 * <li>1031 : Template(Banner)取得時の異常終了</li>
 * <li>1032 : JSON Parseエラー</li>
 * <li>1033 : Udid生成失敗</li>
 * <li>1034 : InstalledリストPost時の異常終了</li>
 * <li>1035 : AD表示時の異常終了</li>
 * <li>1036 : セッション開始時に異常終了</li>
 * <li>1037 : カテゴリID取得時の異常終了</li>
 * <li>1038 : ADID取得失敗</li>
 * </ul>
 *
 * <ul>
 * <li>202400001 : APPILIIDが取得できない3</li>
 * <li>202403001 : ログイントークン未設定 %s1</li>
 * <li>999999999 : 予期しないエラー</li>
 * </ul>
 */
public class ValdelixErrors {
    /**
     * Codes jump between ranges, so ordinal() never equals getValue(). For example,
     * VALDELIX_AD_TRACKING_LIMITED has ordinal 13 but value 1020, so persist or compare the value,
     * not the ordinal.
     */
    static public enum ErrorCode
    {
        VALDELIX_UNEXPECTED_ERROR(1000, "Unexpexted error."),
        VALDELIX_PARAMETER_ERROR(1001, "Parameter error."),
        VALDELIX_AUTH_LOGIN_ERROR(1002, "Failed to log in."),
        VALDELIX_RESPONSE_EMPTY_ERROR(1003, "Response empty."),
        VALDELIX_LOGIN_TOKEN_GET_FAILED(1004, "Failed to get login token."),
        VALDELIX_LOGIN_TOKEN_REQUEST_ERROR(1005, "Login token request unexpected error."),
        VALDELIX_CONTENTS_SERVER_ERROR(1006, "Contents server error occurred."),
        VALDELIX_INVALID_CONTENTS_SERVER_STATUS(1007, "Contents server status is invalid."),
        VALDELIX_APPLICATION_INSTALL_ERROR(1008, "Application install error."),
        VALDELIX_APPLICATION_NOT_FOUND(1009, "Application not found."),
        VALDELIX_NEED_TO_INITIALIZE(1010, "Need to initialize."),
        VALDELIX_APPLI_LIST_EMPTY_ERROR(1011, "App list is empty."),
        VALDELIX_SDK_VERSION_NOT_SUPPORTED(1012, "This Android version is not supported."),
        VALDELIX_AD_TRACKING_LIMITED(1020, "Ad tracking is limited by user."),
        VALDELIX_APPLI_LIST_GET_FAILED(1030, "Applilist Get Failed."),
        VALDELIX_BANNER_GET_FAILED(1031, "Banner Get Failed."),
        VALDELIX_JSON_PARSE_ERROR(1032, "JSON Parse Error."),
        VALDELIX_UDID_CREATE_FAILED(1033, "failed to create udid."),
        VALDELIX_INSTALLED_LIST_CREATE_FAILED(1034, "Installed Applilist Create Failed."),
        VALDELIX_AD_DISP_FAILED(1035, "AD Disp Failed."),
        VALDELIX_SESSION_OPEN_FAILED(1036, "Session Open Failed."),
        VALDELIX_CATEGORY_ID_GET_FAILED(1037, "CategoryID Get Failed."),
        VALDELIX_ADID_GET_FAILED(1038, "ADID Get Failed."),
        VALDELIX_ADNATIVE_JSON_ERROR(1040, "AdNative get JSON Error."),
        VALDELIX_CONNECT_TIMEOUT_ERROR(1050, "Connect TimeOut Error."),
        VALDELIX_NETWORK_ERROR(1060, "Network error."),
        VALDELIX_NEED_TO_ADNATIVE_INITIALIZE(1070, "adNative Need to initialize."),
        VALDELIX_NO_AD_CONTENT(1204, "No Ad Content.");

        /**
         * These defaults are always overwritten, since every constant passes both a code and a
         * message to the constructor.
         */
        private int code = 0;
        private String message = "";

        private ErrorCode(int _code, String _message) {
            code = _code;
            message = _message;
        }

        /**
         * Returns the declared numeric code, such as 1032 for VALDELIX_JSON_PARSE_ERROR;
         * ValdelixException.getErrorCodeValue forwards this value.
         */
        public int getValue() {
            return code;
        }

        /**
         * This is the English text that the ErrorCode constructor of ValdelixException passes to
         * Exception as its message.
         */
        public String getMessage() {
            return message;
        }
    };

    /**
     * Server result codes are nine-digit String constants, kept apart from the int codes of
     * ErrorCode, so none of them is ever returned by getValue.
     */
    static public class NetworkErrorCode {
        final static public String NETWORK_UNEXPECTED_ERROR              = "999999999";    // 予期しないエラー
        final static public String NETWORK_APPLIID_NOT_EXSISTED          = "202400001";    // APPILIIDが取得できない3
        final static public String NETWORK_AUTH_LOGIN_TOKEN_ERROR        = "202403001";    // ログイントークン未設定 %s1
        /**
         * 100000000 is labelled as a server error with no defined meaning.
         */
        final static public String NETWORK_ERROR_NA                      = "100000000";    // 未定義のサーバーエラー
    }
}
