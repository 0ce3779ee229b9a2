/*
 * Holds the analysis feature's network constants: an enum giving each API action its numeric code
 * as an int or as text, the SDK type tag, and preference keys in plain and encrypted form. The
 * encrypted keys are computed once, when the class is initialized, by passing each plain key and a
 * fixed second argument to EncryptionUtils.encryptAES128.
 */
package jp.valdelix.sdk.analysis;

import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.util.EncryptionUtils;

/**
 * 解析機能 通信用定数クラス
 */
public class AnalysisNetworkConsts extends ValdelixConstsForSDK {

	/**
	 * API種別
	 *
	 */
	public enum ActionType {
		/** 1 : 初回起動 **/
		FIRST_BOOT(1),
		/** 2 : DAU **/
		REGIST_DAU(2),
		/** 3 : 目標到達 **/
		REACH_POINT(3),
		/** 4 : 自社広告表示 **/
		REGIST_SHOW(4),
		/** 5 : 自社広告クリック **/
		REGIST_CLICK(5),
		/** 14 : ユーザーID設定 **/
		SET_USERID(14);

		/** コード */
		private int code;
		/**
		 * The codes skip values (14 follows 5), so callers must use getCode rather than ordinal();
		 * for SET_USERID, ordinal() is 5 but the code is 14.
		 */
		private ActionType(int _code) {
			code = _code;
		}
		public int getCode() {
			return code;
		}
		/**
		 * Returns the code as decimal text, so SET_USERID gives "14".
		 */
		public String getCodeString() {
			return String.valueOf(code);
		}
	};

	/** SDK種類 - 解析機能 **/
	public static SdkType sdkType = SdkType.SDK_ANALYSIS;

	/** Analysis固有のプリファレンス設定 **/
	public static final String ANALYSIS_SHPREF_KEY_REGIST_DATE = "AnRegistDate";			// 登録日時キー
	public static final String ANALYSIS_SHPREF_KEY_FIRST_BOOT = "AnFirstBoot";				// 初回起動データを送信したかどうか
	public static final String ANALYSIS_SHPREF_KEY_REGIST_SHOW = "AnRegistShow";			// 自社広告表示キー
	public static final String ANALYSIS_SHPREF_KEY_REGIST_CLICK = "AnRegistClick";			// 自社広告クリックキー

	/** ↑のプリファレンスキーを暗号化したもの */
	public static final String ANALYSIS_SHPREF_ENC_KEY_REGIST_DATE = EncryptionUtils.encryptAES128(ANALYSIS_SHPREF_KEY_REGIST_DATE, "REGISTDATE");
	/**
	 * These calls run during static initialization, so any exception from encryptAES128 makes
	 * loading this class fail.
	 */
	public static final String ANALYSIS_SHPREF_ENC_KEY_FIRST_BOOT = EncryptionUtils.encryptAES128(ANALYSIS_SHPREF_KEY_FIRST_BOOT, "FIRSTBOOT");
	public static final String ANALYSIS_SHPREF_ENC_KEY_REGIST_SHOW = EncryptionUtils.encryptAES128(ANALYSIS_SHPREF_KEY_REGIST_SHOW, "REGISTSHOW");
	public static final String ANALYSIS_SHPREF_ENC_KEY_REGIST_CLICK = EncryptionUtils.encryptAES128(ANALYSIS_SHPREF_KEY_REGIST_CLICK, "REGISTCLICK");

}
