/*
 * Coordinates SDK start-up as a callback chain: common core initialization first, then recommend,
 * reward and analysis initialization, each started only from the previous step's success. The
 * three core fields are created inside that chain and are read afterwards by resume. A failure at
 * any step goes straight to the caller's handler and stops the chain, so the later steps and the
 * initialized flag are never reached.
 */
package jp.valdelix.sdk.valdelix;

import android.content.Context;

import jp.valdelix.sdk.analysis.AnalysisNetworkCore;
import jp.valdelix.sdk.common.ValdelixConsts.Environment;
import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.recommend.RecommendNetworkCore;
import jp.valdelix.sdk.reward.RewardNetworkCore;

/**
 * アプライリンク SDK 共通のネットワーク通信コントローラークラス
 * (初期化・再開・ユーザID設定)
 */
public class ValdelixNetwork {

	/**
	 * These stay null until the common initialization succeeds, and each later successful
	 * initialize call replaces them.
	 */
	private static RecommendNetworkCore recommendCore;
	private static RewardNetworkCore rewardCore;
	private static AnalysisNetworkCore analysisCore;

	/**
	 * 失敗は呼び出し元のハンドラへそのまま返す、初期化の各段階のハンドラ
	 */
	private static abstract class InitStepHandler extends ValdelixNetworkHandler {
		/**
		 * May be null, in which case failures are only logged.
		 */
		private ValdelixNetworkHandler handler;

		InitStepHandler(ValdelixNetworkHandler _handler) {
			handler = _handler;
		}

		@Override
		public void onFailure(Throwable error) {
			LogUtils.printStackTrace(error);
			if (handler != null) {
				handler.onFailure(error);
			}
		}
	}

	/**
	 * SDK 初期化
	 * 共通の初期化の後、リコメンド・リワード・分析の初期化、初回起動データ送信、
	 * インストール済みアプリのキャッシュ作成を行い、結果を handler に一度だけ返す
	 *
	 * @param context アプリケーションの Context
	 * @param appliId アプライリンク ID
	 * @param environment 接続先環境
	 * @param handler 成功・失敗時に呼び出されるハンドラ
	 */
	public static void initialize(Context context, String appliId, Environment environment, final ValdelixNetworkHandler handler) {
		// The handlers are built last step first, so each one can refer to the next as a final
		// local variable.
		final ValdelixNetworkHandler analysisHandler = new InitStepHandler(handler) {
			@Override
			public void onSuccess(Object result) {
				// The flag is set before the follow-up jobs, so those jobs see the SDK as
				// initialized. The caller receives the stored UDID, not this step's result.
				ValdelixSettings.setIsInitialized(true);
				analysisCore.postFirstBootData();
				recommendCore.makeInstalledPackagesCache();
				rewardCore.makeInstalledPackagesCache();
				LogUtils.debug("########## ValdelixNetwork initialize finished. ##########");
				if (handler != null) {
					handler.onSuccess(ValdelixSettings.getUdid());
				}
			}
		};
		final ValdelixNetworkHandler rewardHandler = new InitStepHandler(handler) {
			@Override
			public void onSuccess(Object result) {
				analysisCore.initialize(analysisHandler);
			}
		};
		final ValdelixNetworkHandler recommendHandler = new InitStepHandler(handler) {
			@Override
			public void onSuccess(Object result) {
				rewardCore.initialize(rewardHandler);
			}
		};
		ValdelixCore.initialize(context, appliId, environment, new InitStepHandler(handler) {
			@Override
			public void onSuccess(Object udid) {
				// 各コアは設定値の初期化後に作る (SDK ごとの SharedPreferences を使うため)
				recommendCore = new RecommendNetworkCore();
				rewardCore = new RewardNetworkCore();
				analysisCore = new AnalysisNetworkCore();
				recommendCore.initialize(recommendHandler);
			}
		});
	}

	/**
	 * アプリ再開時に呼ぶ (DAU データを1日1回送信する)
	 */
	public static void resume() {
		// When the check fails, nothing is sent and there is no handler to notify.
		if (Utils.initCheck()) {
			analysisCore.postDAUData();
		}
	}

	/**
	 * ユーザIDを設定する (暗号化して保存し、次回のログインで送信する)
	 *
	 * @param userId ユーザID
	 */
	public static void setUserId(String userId) {
		ValdelixSettings.setUserId(userId);
	}
}
