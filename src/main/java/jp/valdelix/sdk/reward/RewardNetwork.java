package jp.valdelix.sdk.reward;

import android.app.Activity;

import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixWebViewListener;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;

/**
 * リワードでのネットワーク通信コントローラークラス
 *
 */
public class RewardNetwork {

	/** コアオブジェクト（SDK初期化後の Context で作る） */
	private static RewardNetworkCore coreInstance = null;

	private static RewardNetworkCore getCore() {
		if (coreInstance == null || coreInstance.getWork().getSharedPreferences() == null) {
			coreInstance = new RewardNetworkCore();
		}
		return coreInstance;
	}

	/**
	 * 報酬付リワード広告一覧画面を開く
	 * @param activity (アプリケーションの Activity)
	 * @param adLocation (広告表示場所)
	 * @param listener (WebView の開閉を通知するリスナ)
	 */
	public static void openAdScreen(Activity activity, String adLocation, ValdelixWebViewListener listener) {
		getCore().openAdScreen(activity, adLocation,
				new ValdelixListenerContainer(null, AdModel.REWARDVIEW, adLocation, listener));
	}

	/**
	 * バナー広告の表示可否を取得する（結果は Integer 0:非表示 / 1:表示）
	 */
	public static void getAdStatus(ValdelixNetworkHandler handler) {
		getCore().getAdStatus(AdModel.REWARDVIEW, handler);
	}

	/**
	 * 全install済みフラグを取得する（結果は String "0":未install有り / "1":全install済み）
	 */
	public static void getAllInstallFlg(ValdelixNetworkHandler handler) {
		getCore().getAllInstallFlg(handler);
	}

	/**
	 * バナー表示状態 (R-14 の応答)
	 */
	public static class RewordDisplayStatus {
		/** 全install済みフラグ */
		private int allInstallFlg = 0;
		/** バナー表示状態 */
		private int bannerStatus = 0;
		/** 有効期限(秒) */
		private int expireTime = 0;

		public void setAllInstallFlg(int flg) {
			allInstallFlg = flg;
		}

		public void setBannerStatus(int status) {
			bannerStatus = status;
		}

		public void setExpireTime(int expire) {
			expireTime = expire;
		}
	}
}
