package jp.valdelix.sdk.recommend;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewGroup;

import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixWebViewListener;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.Utils;

/**
 * リコメンドでのネットワーク通信コントローラークラス
 *
 */
public class RecommendNetwork {

	/** コアオブジェクト（SDK初期化後の Context で作る） */
	private static RecommendNetworkCore coreInstance = null;

	private static RecommendNetworkCore getCore() {
		if (coreInstance == null || coreInstance.getWork().getSharedPreferences() == null) {
			coreInstance = new RecommendNetworkCore();
		}
		return coreInstance;
	}

	/**
	 * 広告一覧画面を開く
	 * @param activity (アプリケーションの Activity)
	 * @param adModel (広告モデル)
	 * @param adLocation (広告表示場所)
	 * @param listener (WebView の開閉を通知するリスナ)
	 */
	public static void openAdScreen(Activity activity, AdModel adModel, String adLocation, ValdelixWebViewListener listener) {
		getCore().openAdScreen(activity, adModel, adLocation, null,
				new ValdelixListenerContainer(null, adModel, adLocation, listener));
	}

	/**
	 * 広告枠を開く
	 * @param activity (アプリケーションの Activity)
	 * @param parent (広告枠を設置する viewGroup)
	 * @param r (広告枠のマージン)
	 * @param adModel (広告モデル)
	 * @param adLocation (広告表示場所)
	 * @param vAlign (縦位置)
	 * @param listener (広告枠の開閉を通知するリスナ)
	 */
	public static void openAdArea(Activity activity, ViewGroup parent, Rect r, AdModel adModel, String adLocation,
			AdVerticalAlign vAlign, ValdelixWebViewListener listener) {
		getCore().openAdArea(activity, parent, r, adModel, adLocation, vAlign,
				new ValdelixListenerContainer(null, adModel, adLocation, listener));
	}

	/**
	 * 広告枠を閉じる
	 */
	public static void closeAdArea(Activity activity, ViewGroup parent) {
		getCore().closeAdArea(activity, parent);
	}

	/**
	 * 広告枠の表示・非表示設定
	 */
	public static void setAdAreaVisible(Activity activity, ViewGroup parent, boolean visibility) {
		getCore().setAdAreaVisible(activity, parent, visibility);
	}

	/**
	 * バナー広告の表示可否を取得する（結果は Integer 0:非表示 / 1:表示）
	 */
	public static void getAdStatus(AdModel adModel, ValdelixNetworkHandler handler) {
		getCore().getAdStatus(adModel, handler);
	}

	/**
	 * 未読数を取得する（結果は Integer）
	 */
	public static void getUnreadCount(AdModel adModel, String adLocation, ValdelixNetworkHandler handler) {
		getCore().getUnreadCount(adModel, adLocation, handler);
	}

	/**
	 * ネイティブ広告データ(L-14/L-15)のキャッシュを作る
	 * @param handler (未初期化の時に失敗を返すハンドラー)
	 */
	public static void makeNativeAdDataCache(ValdelixNetworkHandler handler) {
		if (Utils.initCheck(handler) == false) {
			return;
		}
		getCore().makeNativeAdDataCache();
	}

	/**
	 * 広告表示状態 (L-13 の応答)
	 */
	public static class AdDisplayStatus {
		/** バナー表示状態 */
		private int bannerDisplayStatus = 0;
		/** 未読数 */
		private int unreadCount = 0;

		public void setBannerDisplayStatus(int status) {
			bannerDisplayStatus = status;
		}

		public void setUnreadCount(int count) {
			unreadCount = count;
		}
	}
}
