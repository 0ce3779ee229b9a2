package jp.valdelix.sdk.analysis;

import java.io.Serializable;
import java.util.List;

import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.Utils;

/**
 * 解析でのネットワーク通信コントローラークラス
 * インスタンスを取得するにはgetInstance()を呼ぶこと
 *
 */

public class AnalysisNetwork implements Serializable{

	/** Serial Version ID */
	private static final long serialVersionUID = 1L;

	/** オブジェクト */
	private static final AnalysisNetwork instance = new AnalysisNetwork();
	private static AnalysisNetworkCore coreInstance = new AnalysisNetworkCore();

	/**
	 * 自分のオブジェクトを返す
	 * @return 唯一のインスタンス
	 */
	public static AnalysisNetwork getInstance(){
		return instance;
	}

	/**
	 * コンストラクタ
	 */
	private AnalysisNetwork() {
		super();
	}

	/**
	 * 目標到達データ送信
	 * @param result_id (目標ID（スコアIDなど）)
	 * @param handler (ハンドラー)
	 */
	public static void postReachPointData(String result_id, ValdelixNetworkHandler handler) {
		coreInstance.postReachPointData(result_id, handler);
	}

	/**
	 * 自社広告表示データ送信
	 * @param sdktype (SDK種類)
	 * @param os_version (OSバージョン)
	 * @param ad_type (広告種類)
	 * @param impression_id (インプレッションID)
	 * @param ad_model (AD_MODEL_PULL:プル型,AD_MODEL_PUSH_MANUAL:手動プッシュ型,AD_MODEL_PUSH_AUTO:自動プッシュ型)
	 * @param ad_location (広告表示場所)
	 * @param appli_id_to_list (アプリIDリスト)
	 * @param creative_id_list (クリエイティブIDリスト)
	 * @param incentive_type_list (報酬タイプリスト)
	 * @param install_flg_list (インストールフラグリスト)
	 * @param handler (ハンドラー)
	 */
	public static void showOwnAd(
			ValdelixConstsForSDK.SdkType sdktype,
			String os_version,
			int ad_type,
			String impression_id,
			int ad_model,
			String ad_location,
			List<String> appli_id_to_list,
			List<String> creative_id_list,
			List<String> incentive_type_list,
			List<String> install_flg_list,
			ValdelixNetworkHandler handler) {
		if (Utils.isSupportedAndroidVersion() == false) {
			return;
		}
		if (Utils.initCheck(handler) == false) {
			return;
		}

		coreInstance.showOwnAd(
				sdktype,
				os_version,
				ad_type,
				impression_id,
				ad_model,
				ad_location,
				appli_id_to_list,
				creative_id_list,
				incentive_type_list,
				install_flg_list,
				handler);
	}

	/**
	 * 自社広告クリックデータを送信する
	 * @param sdktype (SDK種類)
	 * @param os_version (OSバージョン)
	 * @param ad_type (広告種類)
	 * @param impression_id (インプレッションID)
	 * @param ad_model (AD_MODEL_PULL:プル型,AD_MODEL_PUSH_MANUAL:手動プッシュ型,AD_MODEL_PUSH_AUTO:自動プッシュ型)
	 * @param ad_location (広告表示場所)
	 * @param appli_id_to (アプリID)
	 * @param creative_id (クリエイティブID)
	 * @param impression_number (表示順)
	 * @param incentive_type (報酬タイプ)
	 * @param install_flg (インストールフラグ)
	 * @param handler (ハンドラー)
	 */
	public static void touchOwnAd(
			ValdelixConstsForSDK.SdkType sdktype,
			String os_version,
			int ad_type,
			String impression_id,
			int ad_model,
			String ad_location,
			int appli_id_to,
			String creative_id,
			int impression_number,
			String incentive_type,
			int install_flg,
			ValdelixNetworkHandler handler) {
		if (Utils.isSupportedAndroidVersion() == false) {
			return;
		}
		if (Utils.initCheck(handler) == false) {
			return;
		}

		coreInstance.touchOwnAd(
				sdktype,
				os_version,
				ad_type,
				impression_id,
				ad_model,
				ad_location,
				appli_id_to,
				creative_id,
				impression_number,
				incentive_type,
				install_flg,
				handler);
	}

}
