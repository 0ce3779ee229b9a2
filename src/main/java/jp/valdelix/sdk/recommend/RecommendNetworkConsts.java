/*
 * Recommend-side constants: the SDK type that selects this feature's SharedPreferences, and the
 * preference keys it stores there, each prefixed Rc.
 */
package jp.valdelix.sdk.recommend;

import jp.valdelix.sdk.common.ValdelixConstsForSDK;

/**
 * リコメンド機能 通信用定数クラス
 */
public class RecommendNetworkConsts extends ValdelixConstsForSDK {

	/** SDK種類 - リコメンド機能 **/
	public static SdkType sdkType = SdkType.SDK_RECOMMEND;

	/** Recommend固有のプリファレンス設定 **/
	public static final String initializeFlgPrefKey = "RcInitializeFlg";	// 初期化完了フラグ
	public static final String installFlgPrefKey = "RcInstallFlg";			// インストール登録(L-1)済みフラグ

}
