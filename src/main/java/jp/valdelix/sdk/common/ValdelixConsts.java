/*
 * Groups public enums for ad model, vertical position, server environment and banner flag, each
 * constant carrying its number or text. Environment.getURL reads the server address from the
 * manifest meta-data on every call, keyed by the constant's name in lower case.
 */
package jp.valdelix.sdk.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * アプリから利用する定数クラス
 */
public class ValdelixConsts {

	/**
	 * 広告モデル
	 */
	public enum AdModel {
		AREA_RECTANGLE(1, "rectangle"),
		AREA_SQUARE(2, "square"),
		LIST(3, "list"),
		PERMANENT(4, "permanent"),
		REWARDVIEW(5, "rewardview"),
		INTERSTITIAL(6, "interstitial"),
		RICH_DIALOG(7, "rich_dialog");

		private int value;
		private String adModelString;

		private AdModel(int _value, String _adModelString) {
			// getValue and getAdModel both return this number; adModelString holds the matching
			// text name.
			value = _value;
			adModelString = _adModelString;
		}

		public int getValue() {
			return value;
		}

		public int getAdModel() {
			return value;
		}

		public String getAdModelString() {
			return adModelString;
		}
	}

	/**
	 * 広告枠の縦位置
	 */
	public enum AdVerticalAlign {
		TOP(0),
		MIDDLE(1),
		BOTTOM(2);

		private int align;

		private AdVerticalAlign(int _align) {
			align = _align;
		}

		public int getAlign() {
			return align;
		}
	}

	/**
	 * 接続先環境
	 * サーバのアドレスはアプリのマニフェストの meta-data (jp.valdelix.sdk.server.環境名) で設定する
	 */
	public enum Environment {
		RELEASE(0),
		SANDBOX(1),
		DEVELOP(2),
		STAGING(3);

		private int valueCode;

		private Environment(int _valueCode) {
			valueCode = _valueCode;
		}

		public int getValueCode() {
			return valueCode;
		}

		/**
		 * 接続先サーバのURL(末尾の / なし)
		 */
		public String getURL() {
			Context context = ValdelixSettings.getContext();
			try {
				// Example: SANDBOX reads the key jp.valdelix.sdk.server.sandbox. An absent key
				// gives null, and so does a failed package lookup.
				return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
						.metaData.getString("jp.valdelix.sdk.server." + name().toLowerCase());
			} catch (PackageManager.NameNotFoundException e) {
				return null;
			}
		}

		/**
		 * 接続先サーバのホスト名
		 */
		public String getHost() {
			// Parses whatever getURL returned and keeps only the host, the form that
			// ValdelixHttpClient.getCookieString takes.
			return Uri.parse(getURL()).getHost();
		}
	}

	/**
	 * バナー表示フラグ
	 */
	public enum BannerDisplayFlg {
		/**
		 * The only constant, with value 0.
		 */
		BANNER_DISPLAY_OFF(0);

		private int value;

		private BannerDisplayFlg(int _value) {
			value = _value;
		}

		public int getValue() {
			return value;
		}
	}
}
