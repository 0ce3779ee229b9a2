/*
 * Lists each API as an enum constant that holds a path relative to the server. getUrl joins that
 * path to the address of whichever environment ValdelixSettings returns at call time. Changing the
 * environment therefore changes every URL without touching the constants.
 */
package jp.valdelix.sdk.common;

/**
 * API の URL 定義クラス
 */
public class ValdelixApiUrl {

	/**
	 * API 種別ごとのパス
	 */
	public enum URL {
		// 共通
		APP_A1_APP_INFO("/app/info"),
		DESTINATION_D1_REGIST("/destination/regist"),

		// リコメンド
		RECOMMEND_LA1_LOGIN("/recommend/login"),
		RECOMMEND_LA2_LOGIN_CHECK("/recommend/login/check"),
		RECOMMEND_L1_APP_INSTALL("/recommend/app/install"),
		RECOMMEND_L2_APP_INDEX("/recommend/app/index"),
		RECOMMEND_L3_APP_GET_DETAIL("/recommend/app/get_detail"),
		RECOMMEND_L4_APP_GET_BANNER_STATUS("/recommend/app/get_banner_status"),
		RECOMMEND_L5_APP_CLICK_REGIST("/recommend/app/click_regist"),
		RECOMMEND_L6_APP_START_APP("/recommend/app/start_app"),
		RECOMMEND_L7_APP_ADID_INDEX("/recommend/app/adid_index"),
		RECOMMEND_L11_APP_READ_CHECKALLREAD("/recommend/app/read/check_all_read"),
		RECOMMEND_L12_APP_READ_REGUSTREAD("/recommend/app/read/regist_read"),
		RECOMMEND_L13_APP_GET_DISPLAYINFO("/recommend/app/get_display_info"),
		RECOMMEND_L14_APP_DATA_FOR_DISPLAY("/recommend/app/data_for_display"),
		RECOMMEND_L15_APP_GET_DISP_TEMPLATE("/recommend/app/get_disp_template"),

		// リワード
		REWARD_RA1_LOGIN("/reward/login"),
		REWARD_RA3_LOGIN_CHECK("/reward/login/check"),
		REWARD_R1_APP_INSTALL("/reward/app/install"),
		REWARD_R3_APP_INDEX("/reward/app/index"),
		REWARD_R7_APP_APPLIID_INDEX("/reward/app/appli_id_index"),
		REWARD_R8_APP_INSTALL_REPORT_REGIST("/reward/app/install_report/regist"),
		REWARD_R9_APP_INSTALLED_APPLIID_INDEX("/reward/app/installed_appli_id_index"),
		REWARD_R10_APP_BANNER_STATUS("/reward/app/banner_status"),
		REWARD_R11_APP_CHECK_ALL_INSTALLED("/reward/app/check_all_installed"),
		REWARD_R14_APP_GET_DISPLAYINFO("/reward/app/get_display_info"),

		// 分析
		ANALYSIS_AN1_REGIST("/analysis/regist"),
		ANALYSIS_AN2_LIST_REGIST("/analysis/list_regist"),
		ANALYSIS_AN3_CLICK_REGIST("/analysis/click_regist");

		/**
		 * Each path starts with a slash and is appended as is; no separator is added.
		 */
		private String path;

		private URL(String _path) {
			path = _path;
		}

		/**
		 * 接続先環境のサーバのアドレスに API のパスを付けた URL を返す
		 */
		public String getUrl() {
			// Built again on every call, reading the manifest through Environment.getURL. For a
			// server address S, RECOMMEND_L1_APP_INSTALL gives S followed by
			// /recommend/app/install.
			return ValdelixSettings.getEnvironment().getURL() + path;
		}
	}
}
