/*
 * Reward-side constants: the SDK type used to look up this feature's SharedPreferences, and the
 * preference keys it keeps there, each prefixed Rw.
 */
package jp.valdelix.sdk.reward;

import jp.valdelix.sdk.common.ValdelixConstsForSDK;

/**
 * リワード機能 通信用定数クラス
 */
public class RewardNetworkConsts extends ValdelixConstsForSDK {

	/** SDK種類 - リワード機能 **/
	public static SdkType sdkType = SdkType.SDK_REWARD;

	/** Reward固有のプリファレンス設定 **/
	public static final String initializeFlgPrefKey = "RwInitializeFlg";	// 初期化完了フラグ
	public static final String campaignFlgPrefKey = "RwCampaignFlg";		// キャンペーンフラグ(R-1の応答)

}
