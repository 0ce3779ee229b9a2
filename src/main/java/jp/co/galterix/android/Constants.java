package jp.co.galterix.android;

/**
 * ライブラリ共通の定数です。
 *
 */
public interface Constants {
	
	/** マニフェストの meta-data 名：アプリID */
	public static final String META_APP_ID = "GALTERIX_APP_ID";
	/** マニフェストの meta-data 名：トラッキングサーバーのURL */
	public static final String META_SERVER_URL = "GALTERIX_SERVER_URL";
	/** マニフェストの meta-data 名：トラッキングの有効／無効 */
	public static final String META_TRACKING_ENABLED = "GALTERIX_TRACKING_ENABLED";
	
	/** ユニークIDを保存するプリファレンス名 */
	public static final String PREFS_NAME = "galterix";
	/** ユニークIDのプリファレンスキー */
	public static final String PREFS_UNIQUE_ID = "unique_id";
	
}
