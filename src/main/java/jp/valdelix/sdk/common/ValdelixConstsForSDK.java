/*
 * Holds the SDK name and the SdkType enum, whose constants pair a short type name with a package
 * name.
 */
package jp.valdelix.sdk.common;

/**
 * SDK内部で利用する定数クラス
 */
public class ValdelixConstsForSDK {

	/** SDK名 */
	public static final String SDK_NAME = "ValdelixSDK";

	/**
	 * SDK種別
	 */
	public enum SdkType {
		/**
		 * SdkType is the key ValdelixHttpClient uses to keep one client and cookie store per SDK.
		 */
		SDK_VALDELIX("valdelix", "jp.valdelix.sdk"),
		SDK_RECOMMEND("recommend", "jp.valdelix.sdk.recommend"),
		SDK_REWARD("reward", "jp.valdelix.sdk.reward"),
		SDK_ANALYSIS("analysis", "jp.valdelix.sdk.analysis"),
		SDK_UNKNOWN("unknown", "jp.valdelix.sdk.unknown");

		private String typeName;
		private String packageName;

		private SdkType(String _typeName, String _packageName) {
			typeName = _typeName;
			packageName = _packageName;
		}

		public String getTypeName() {
			return typeName;
		}

		public String getPackageName() {
			return packageName;
		}
	}
}
