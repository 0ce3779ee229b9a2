package jp.valdelix.sdk.valdelix;

import jp.valdelix.sdk.common.ValdelixConstsForSDK;

/**
 * SDK 共通機能 通信用定数クラス
 */
public class ValdelixNetworkConsts extends ValdelixConstsForSDK {

	/** SDK種類 - 共通 **/
	public static SdkType sdkType = SdkType.SDK_VALDELIX;
}
