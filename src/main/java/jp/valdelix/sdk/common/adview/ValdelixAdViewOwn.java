package jp.valdelix.sdk.common.adview;

import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import jp.valdelix.sdk.analysis.AnalysisNetwork;
import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixCache;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixConsts.Environment;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWorks;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.StorageFileManager;
import jp.valdelix.sdk.common.util.StorageFileManager.StorageManagerHandler;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.recommend.RecommendNetworkConsts;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton whose constructor is private, but every field and method that does real work is
 * static, so the instance returned by getInstance holds no state of its own.
 */
public class ValdelixAdViewOwn {

	// ValdelixAdViewOwnのparse処理が初期化されているかを確認
	private static boolean initialize = false;

	// ValdelixAdViewOwnのparse処理(L-14)が初期化されているかを確認
	private static boolean initialize_L14 = false;

	// ValdelixAdViewOwnのparse処理(L-15)が初期化されているかを確認
	private static boolean initialize_L15 = false;

	/**
	 * Cache key under which AdjsonparseL14 stores the raw L14 JSON; removeJsonCache deletes it.
	 */
	public static final String L14_ADDATA_DISPLAY_FOR_KEY = "responseaddata_L14";
	public static final String L15_ADDATA_TEMPLATE_FOR_KEY = "templatedata_L15";
	/**
	 * Shared-preferences key for the per-ad display counts and per-location frequency counters
	 * that saveLotteryData writes, loadLotteryData reads and clearLotteryData deletes.
	 */
	public static final String LOTTERY_AD_DATA_FOR_KEY = "lotteryaddatakey";
	/**
	 * Expiry term passed to ValdelixCache.setCache for both cached JSON payloads, in whatever unit
	 * setCache expects.
	 */
	private static final int _cacheExpireTerm = 259200;

	// ------------- mylink L-14の解析 ----------------
	private static List<OwnParseList> OwnList = new ArrayList<OwnParseList>();
	/**
	 * Ad model settings from ad_model_setting_list; getAdType scans them to map a model and
	 * location to an ad type.
	 */
	private static List<OwnParseAdModel> OwnAdModel = new ArrayList<OwnParseAdModel>();
	/**
	 * Banner display status per ad model; getBannerDisplayStatus reads it, and both URL builders
	 * stop when it gives 0.
	 */
	private static List<OwnParseBannerDisplayStatus> OwnBanner = new ArrayList<OwnParseBannerDisplayStatus>();
	/**
	 * Interstitial specs, linked to OwnList entries through ad_id_to; LotteryDownloadAdData sorts
	 * them by ascending priority.
	 */
	private static List<OwnParseSpec> OwnSpec = new ArrayList<OwnParseSpec>();
	/**
	 * Location specs whose frequency_cnt is changed by each checkPublication call and saved by
	 * saveLotteryData.
	 */
	private static List<OwnParseLocationSpec> OwnLocationSpec = new ArrayList<OwnParseLocationSpec>();

	/**
	 * Latest type-2 draw from getLotteryAdData; sendAdAreaDisplayData reads it, so the report
	 * covers only the most recent draw.
	 */
	private static List<OwnParseList> ad_type_2_list = new ArrayList<OwnParseList>();
	private static List<OwnParseList> ad_type_3_list = new ArrayList<OwnParseList>();
	private static List<OwnParseList> ad_type_5_list = new ArrayList<OwnParseList>();
	/**
	 * Parallel to ad_type_5_list: index i holds the spec for the ad at index i, or null when no
	 * spec names that ad.
	 */
	private static List<OwnParseSpec> ad_type_5_spec = new ArrayList<OwnParseSpec>();

	// ------------- mylink L-15の解析 ----------------
	private static List<OwnParseUrl> OwnUrl = new ArrayList<OwnParseUrl>();
	/**
	 * Created on first use by generateImpressionId and not reset anywhere in this class, so all
	 * tracking URLs and display reports share one id until the process ends.
	 */
	private static String impression_id = null;
	/**
	 * Top-level "ad_id" of the L14 JSON, sent as ad_id_from in tracking URLs; empty until a
	 * payload supplies it.
	 */
	private static String ad_id = "";

	/**
	* debug framework
	*
	*/
	private static final boolean _debug_log_out_L14_banner = false;
	private static final boolean _debug_log_out_L14_admodel = false;
	private static final boolean _debug_log_out_L14_list = false;
	private static final boolean _debug_log_out_L14_spec = false;
	private static final boolean _debug_log_out_L14_locationspec = false;
	private static final boolean _debug_log_out_L15 = false;
	/**
	* debug framework
	*
	*/

	private final static ValdelixAdViewOwn instance = new ValdelixAdViewOwn();

	/**
	 * Returns the one instance built when the class loads.
	 */
	public static ValdelixAdViewOwn getInstance() {
		return instance;
	}

	private ValdelixAdViewOwn() {
	}

	/**
	 * 自社広告のパース処理を初期化済みにします。
	 * 
	 */
	public static void setInitialized() {
		// Only sets the flag; loadLotteryData returns early while it is set, and clearAllData
		// clears it.
		initialize = true;
	}

	/**
	 * 自社広告のパース処理を初期化されているかを返します。
	 * 
	 * @return true : 初期化されている<br> false : 初期化されていない
	 */
	public static boolean IsInitialize() {
		// loadLotteryData checks this flag and skips restoring counts when it is true.
		return initialize;
	}

	/**
	 * Parseしたデータを消去します。
	 * 
	 */
	public static void clearAllData() {

		// Empties the parsed lists; the per-type draw lists, impression_id and ad_id keep their
		// values.
		OwnList.clear();
		OwnAdModel.clear();
		OwnSpec.clear();
		OwnBanner.clear();
		OwnUrl.clear();
		OwnLocationSpec.clear();

		// cache dir flush
		ValdelixAdViewOwn.deleteAllAdFile();

		// flush flag
		initialize = false;
		// Clearing these two flags lets the next AdjsonparseL14 or AdjsonparseL15 call parse again
		// instead of returning early.
		initialize_L14 = false;
		initialize_L15 = false;
	}

	/**
	 * JSONデータのキャッシュを消去します。
	 * 
	 */
	public static void removeJsonCache() {
    	
        // Drops only the cached JSON; the parsed lists in memory stay as they are.
        ValdelixCache.removeCache(L14_ADDATA_DISPLAY_FOR_KEY);
        ValdelixCache.removeCache(L15_ADDATA_TEMPLATE_FOR_KEY);

	}

	/**
	 * キャッシュフォルダ内のファイルをすべて削除します。
	 * 
	 */
	public static void deleteAllAdFile() {

		// deletefolder removes everything under the cache directory, including downloaded
		// templates and the res/ banners, but leaves the directory itself.
		String path = StorageFileManager.getCacheDir();
		deletefolder(path);

	}

	/**
	 * ダウンロードしたリソースフォルダ内のファイルをすべて削除します。
	 * 
	 */
	public static void deleteAllResource() {

		// Only the res/ subfolder, where LotteryDownloadAdData and getopenInterstitialURL save
		// banner images.
		String path = StorageFileManager.getCacheDir() + "res/";
		deletefolder(path);

	}

	/**
	 * 自社広告のJSONをParseします。
	 * 
	 * @param jsonObject
	 * @param handler
	 */
	public static void AdjsonparseL14(JSONObject jsonObject,
			ValdelixNetworkHandler handler) {
		
		
		// The null check comes before the parsed flag is set, so a null payload does not block a
		// later valid one; handler must not be null.
		if (jsonObject == null) {
			LogUtils.debug("########## Error : parase L-14 jsonObject is null. ##########");
			handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
			return;
		}

		// Once parsed, later calls return without calling the handler at all, neither onSuccess
		// nor onFailure.
		if (initialize_L14) {
			LogUtils.debug("########## parase L-14 jsonObject is parsed. ##########");
			return;
		}
		// Set before parsing starts; on a JSONException the catch calls clearAllData, which resets
		// the flag so a later call can parse again.
		initialize_L14 = true;

		// save data.
		ValdelixCache.setCache(L14_ADDATA_DISPLAY_FOR_KEY, jsonObject, _cacheExpireTerm);

		try {

			LogUtils.debug("########## parase L-14 jsonObject start. ##########");

			// Optional key; when it is missing, ad_id keeps its previous value.
			if (jsonObject.has("ad_id")) {
				ad_id = jsonObject.getString("ad_id");
			}

			// L-14のJSONをParse
			JSONArray listjsonArray = jsonObject.getJSONArray("list");
			// org.json getJSONArray throws JSONException when the key is missing, so a missing
			// "list" reaches the catch block below.
			if (listjsonArray != null) {

				LogUtils.debug("--------------------- list jsonObject ---------------------");

				// list
				for (int i = 0; i < listjsonArray.length(); i++) {

					OwnParseList owndata = new OwnParseList();
					// Entries whose parsejson returns false are dropped and the others keep their
					// order; items are appended, and only clearAllData empties the list, so the
					// parsed flag is what stops a second payload from adding duplicates.
					if (owndata.parsejson(listjsonArray.getJSONObject(i))) {
						OwnList.add(owndata);
					}
				}
			} else {
				LogUtils.debug("########## Error : parase L-14 jsonObject no list error. ##########");
				handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
				return;
			}

			JSONArray admodeljsonArray = jsonObject.getJSONArray("ad_model_setting_list");
			if (admodeljsonArray != null) {

				LogUtils.debug("--------------------- admodel jsonObject ---------------------");

				// ad model data
				for (int i = 0; i < admodeljsonArray.length(); i++) {

					OwnParseAdModel ownmodel = new OwnParseAdModel();
					if (ownmodel.parsejson(admodeljsonArray.getJSONObject(i))) {
						OwnAdModel.add(ownmodel);
					}
				}
			} else {
				LogUtils.debug("########## Error : parase L-14 jsonObject no ad_model_setting_list error. ##########");
				handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
				return;
			}

			// interstitial_spec_list is an object that holds two arrays: ad_display_spec for
			// per-ad limits and ad_location_display_spec for per-location frequency.
			JSONObject specjsonObject = jsonObject.getJSONObject("interstitial_spec_list");
			if (specjsonObject != null) {

				LogUtils.debug("--------------------- spec jsonObject ---------------------");

				JSONArray specjsonArray = specjsonObject.getJSONArray("ad_display_spec");
				if (specjsonArray != null) {

					// spec
					for (int i = 0; i < specjsonArray.length(); i++) {

						OwnParseSpec ownspec = new OwnParseSpec();
						if (ownspec.parsejson(specjsonArray.getJSONObject(i))) {
							OwnSpec.add(ownspec);
						}
					}

					LogUtils.debug("--------------------- location spec jsonObject ---------------------");

					// Reuses the variable for the second array inside the same object.
					specjsonArray = specjsonObject.getJSONArray("ad_location_display_spec");
					if (specjsonArray != null) {

						// location spec
						for (int i = 0; i < specjsonArray.length(); i++) {

							OwnParseLocationSpec ownspec = new OwnParseLocationSpec();
							if (ownspec.parsejson(specjsonArray.getJSONObject(i))) {
								OwnLocationSpec.add(ownspec);
							}
						}
					} else {
						LogUtils.debug("########## Error : parase L-14 jsonObject no ad_location_display_spec error. ##########");
						handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
						return;
					}
				} else {
					LogUtils.debug("########## Error : parase L-14 jsonObject no interstitial_spec_list error. ##########");
					handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
					return;
				}
			} else {
				LogUtils.debug("########## Error : parase L-14 jsonObject no interstitial_spec_list error. ##########");
				handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
				return;
			}

			// Each parsed entry maps one ad_model to a status that getBannerDisplayStatus reads.
			JSONArray bannerjsonArray = jsonObject.getJSONArray("banner_display_status_list");
			if (bannerjsonArray != null) {

				LogUtils.debug("--------------------- banner jsonObject ---------------------");

				// banner data
				for (int i = 0; i < bannerjsonArray.length(); i++) {

					OwnParseBannerDisplayStatus ownbanner = new OwnParseBannerDisplayStatus();
					if (ownbanner.parsejson(bannerjsonArray.getJSONObject(i))) {
						OwnBanner.add(ownbanner);
					}
				}
			} else {
				LogUtils.debug("########## Error : parase L-14 jsonObject no banner_display_status_list error. ##########");
				handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
				return;
			}

    		LogUtils.debug("########## parase L-14 jsonObject end. ##########");
    		
    		// Runs after all four lists are filled, because it sorts OwnSpec and reads OwnList;
    		// the banner downloads are requested before the caller's onSuccess.
    		LotteryDownloadAdData();
			handler.onSuccess(jsonObject);

		} catch (JSONException e) {
    		LogUtils.debug("########## Error : parase L-14 jsonObject error. ##########");
			LogUtils.printStackTrace(e);
			// Throws away the partly filled lists, deletes the cache directory and resets all
			// three flags, so a retry starts from empty.
			clearAllData();
			handler.onFailure(e);
			return;
		}

	}

	/**
	 * テンプレートの設定のJSONをParseします。
	 * 
	 * @param jsonObject
	 * @param handler
	 */
	public static void AdjsonparseL15(JSONObject jsonObject, ValdelixNetworkHandler handler) {
		
		LogUtils.debug("########## parase L-15 jsonObject start. ##########");
    	
		if (jsonObject == null) {
    		LogUtils.debug("########## Error : parase L-15 jsonObject is null. ##########");
    		handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
    		return;
		}

		// Same guard as for L14: a repeated call returns with no callback.
		if (initialize_L15) {
			LogUtils.debug("########## parase L-15 jsonObject is parsed. ##########");	
			return;
		}
		initialize_L15 = true;

		// save data.
		ValdelixCache.setCache(L15_ADDATA_TEMPLATE_FOR_KEY, jsonObject, _cacheExpireTerm);

		try {			
			
			// toString(4) can itself throw JSONException, which is handled by the same catch.
			LogUtils.debug("########## L-15 json : " + jsonObject.toString(4));

			// Throws JSONException when "list" is missing; there is no null branch here.
			JSONArray listjsonArray = jsonObject.getJSONArray("list");
			for (int i = 0; i < listjsonArray.length(); i++) {

				OwnParseUrl ownurl = new OwnParseUrl();
				if (ownurl.parsejson(listjsonArray.getJSONObject(i))) {
					OwnUrl.add(ownurl);
				}
			}
			
			LogUtils.debug("########## parase L-15 jsonObject end. ##########");
			handler.onSuccess(jsonObject);
			
		} catch (JSONException e) {
    		// OwnUrl is not cleared on failure, so entries added before the failing element stay
    		// in the list when the flag is reset below.
    		LogUtils.debug("########## Error : parase L-15 jsonObject error. ##########");
			LogUtils.printStackTrace(e);
			handler.onFailure(e);
			
			// 次回もう一度Parse処理を試みる
			initialize_L15 = false;
		}

	}

	/**
	 * テンプレートファイルをダウンロードします。
	 */
	public static void getTemplateFiles() {

		// Nothing to fetch until AdjsonparseL15 has filled OwnUrl.
		if (OwnUrl.size() <= 0) {
    		LogUtils.debug("########## no parase L-15 data. ##########");
			return;
		}

		// Calls getTemplateFile for every entry; that method skips entries that are already
		// downloading or downloaded.
		for (int i = 0; i < OwnUrl.size(); i++) {

			OwnParseUrl opu = OwnUrl.get(i);
			getTemplateFile(opu);
		}
	}

	/**
	 * テンプレートファイルをダウンロード対象に設定します。
	 * 
	 * @param opu
	 */
	public static void getTemplateFile(final OwnParseUrl opu) {

		// Initialize has to run before getInstance; a null instance means storage is unavailable,
		// and the entry keeps NOT_DOWNLOAD so a later call can try again.
		StorageFileManager.Initialize();

		if (StorageFileManager.getInstance() == null) {
    		LogUtils.debug("########## StorageFileManager not Initialize. ##########");
			return;
		}

		// The status works as a guard, so only entries in NOT_DOWNLOAD start a download.
		if (opu.GetDownloadStatus() != OwnParseUrl.DlStatus.NOT_DOWNLOAD) {
    		LogUtils.debug("########## getTemplateFile Status" + opu.GetDownloadStatus().GetStatus() + " . ##########");
			return;
		}

		// Marked before getFile so that a second call made while this download is pending returns
		// at the status check.
		opu.SetDownloadStatus(OwnParseUrl.DlStatus.NOW_DOWNLOAD);

		StorageFileManager.getFile(opu.getUrl(), opu.getPath(), new StorageManagerHandler() {

			@Override
			public void onFinished(String url, String local) {
				LogUtils.debug("getFile OK URL : " + url);
				LogUtils.debug("getFile OK LOCAL : " + local);
				// Later calls to getTemplateFile skip this entry from now on.
				opu.SetDownloadStatus(OwnParseUrl.DlStatus.DOWNLOADED);
			}

			@Override
			public void onFailed(String url, Exception e) {
				LogUtils.debug("getFile Failed : " + url);
				// Going back to NOT_DOWNLOAD lets the next getTemplateFiles call try the download
				// again.
				opu.SetDownloadStatus(OwnParseUrl.DlStatus.NOT_DOWNLOAD);
			}
		});
	}

	/**
	 * テンプレートファイルの書き換え処理をします。<br>
	 * SettingJSON : [[SDK_APPS]]<br>
	 * SettingJSON(RESOURCE) : [[SDK_PATH]]<br>
	 * SettingJSON(ENDPOINT) : [[BASE_URL]]<br>
	 * SettingJSON(ENVIRONMENT) : [[VALDELIX_ENV]]<br>
	 * SettingJSON(SIZE) : [[VARTICAL_ALIGN]]<br>
	 * 
	 * @param filename
	 * @param apps
	 * @param vAlign
	 */
	public static void ReplaceTemplateFile(String filename, String apps, AdVerticalAlign vAlign) {

		// Reads the downloaded template and writes a filled-in copy named "_" plus filename,
		// keeping the original so it can be filled again with other values; when the file is
		// missing or the path does not end in "html", nothing is written.
		String path = StorageFileManager.getCacheDirPath() + "/" + filename;
		File file = new File(path);
		if (file != null && file.exists() && path.endsWith("html")) {
			try {
				FileInputStream fis = new FileInputStream(file);
				BufferedReader in = new BufferedReader(new InputStreamReader(fis));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = in.readLine()) != null) {
					// Lines are joined again with CRLF whatever their original endings, and
					// InputStreamReader is built without a charset, so the platform default is
					// used.
					sb.append(line).append("\r\n");
				}
				in.close();
				fis.close();

				String replace = sb.toString();
				// replaceAll reads its replacement as a pattern replacement string; only apps goes
				// through Matcher.quoteReplacement, because app JSON can hold backslashes and
				// dollar signs that would otherwise be read as escapes or group references.
				replace = replace.replaceAll("\\[\\[SDK_PATH\\]\\]", "file://"	+ StorageFileManager.getCacheDirPath());
				replace = replace.replaceAll("\\[\\[BASE_URL\\]\\]", ValdelixSettings.getEnvironment().getURL());
				// When apps is null, the [[SDK_APPS]] placeholder stays in the output unchanged.
				if (apps != null) {

					replace = replace.replaceAll("\\[\\[SDK_APPS\\]\\]", Matcher.quoteReplacement(apps));
				}
		
				// A null alignment writes 1 in place of an AdVerticalAlign value.
				if (vAlign != null) {
					replace = replace.replaceAll("\\[\\[VARTICAL_ALIGN\\]\\]", String.valueOf(vAlign.getAlign()));
				} else {
					replace = replace.replaceAll("\\[\\[VARTICAL_ALIGN\\]\\]", String.valueOf(1));
				}

				// Starts as "sandbox" and is overwritten only when the environment is RELEASE,
				// DEVELOP or STAGING.
				String env = "sandbox";
				if (ValdelixSettings.getEnvironment() == Environment.RELEASE) {
					env = "release";
				}
				if (ValdelixSettings.getEnvironment() == Environment.DEVELOP) {
					env = "develop";
				}
				if (ValdelixSettings.getEnvironment() == Environment.STAGING) {
					env = "staging";
				}
				replace = replace.replaceAll("\\[\\[APPLILINK_ENV\\]\\]", env);
				replace = replace.replaceAll("\\[\\[COUNTRY_CODE\\]\\]", "JP");

				try {
					path = StorageFileManager.getCacheDirPath() + "/_" + filename;
					File _file = new File(path);
					// Any old copy is deleted before the new one is written.
					if (_file.exists()) {
						_file.delete();
					}
					FileOutputStream fos = new FileOutputStream(path);
					OutputStreamWriter out = new OutputStreamWriter(fos);
					out.write(replace);
					out.flush();
					out.close();

					// In debug mode the media scanner is told about the written file; the
					// completion listener does nothing.
					if (StorageFileManager.IsDebug()) {
						MediaScannerConnection.scanFile(ValdelixSettings.getContext(), 
								new String[] { path }, null,
								new OnScanCompletedListener() {

									public void onScanCompleted(String path, Uri uri) {
									}
								});
					}

    				LogUtils.debug("Template size : " + replace.length());
    				LogUtils.debug("Template Replace ok : " + path);


				} catch (FileNotFoundException e) {
    				LogUtils.debug("########## Replace Write Error : File Not Found. ##########");
					LogUtils.printStackTrace(e);
				} catch (IOException e) {
    				LogUtils.debug("########## Replace Write Error : File IO Error. ##########");
					LogUtils.printStackTrace(e);
				}

			} catch (FileNotFoundException e) {
    			LogUtils.debug("########## Replace Error : File Not Found. ##########");
				LogUtils.printStackTrace(e);
			} catch (IOException e) {
    			LogUtils.debug("########## Replace Error : File IO Error. ##########");
				LogUtils.printStackTrace(e);
			}
		}
	}

	/**
	 * 期限が切れた広告情報・テンプレート情報を消去します。
	 */
	public static void RemoveExpiredData() {

		// Drops all parsed data, cache files and flags through clearAllData.
		clearAllData();
	}

	/**
	 * バナーのダウンロード処理をします。
	 */
	public static void LotteryDownloadAdData() {

		// L-14のspecをpriorityの小さい順にsort
		if (OwnSpec.size() > 1) {
			// Sorts by ascending priority using OwnParseSpecComparator; Collections.sort is
			// stable, so specs with equal priority keep their order.
			Collections.sort(OwnSpec, new OwnParseSpecComparator());
		}

		// ダウンロード設定、多い場合は4個まで
		int cnt = 0;
		// dl_list holds URLs and dl_name holds the matching file names at the same index.
		List<String> dl_list = new ArrayList<String>();
		List<String> dl_name = new ArrayList<String>();

		for (int i = 0; i < OwnList.size(); i++) {
			// checkPublication(false) leaves out ads outside their date window and apps already
			// installed; disp affects only whether the interstitial banner is queued.
			boolean disp = OwnList.get(i).checkPublication(false);
			String banner = OwnList.get(i).getBannerURL();
			String i_banner = OwnList.get(i).getInterstitialBannerURL();
			String banner_file = OwnList.get(i).getBannerName();
			String i_banner_file = OwnList.get(i).getInterstitialBannerName();

			// cnt is checked once per ad, before both adds, so with cnt at 3 an ad with both
			// banners brings it to 5.
			if (cnt < 4) {

				// A null URL counts as already handled, so nothing is queued for it.
				int flg = (banner == null) ? 1 : 0;
				int i_flg = (i_banner == null) ? 1 : 0;

				// ダウンロード済みの場合はスキップ
				for (int j = 0; j < dl_list.size(); j++) {
					if (dl_list.get(j).equals(banner)) {
						flg = 1;
					}
					if (dl_list.get(j).equals(i_banner) && (banner == null || !banner.endsWith(i_banner))) {
						i_flg = 1;
					}

					if (!disp  || cnt > 4) {
						i_flg = 1;
					}
				}

				// 通常のバナーリストの設定
				if (flg == 0) {
					dl_list.add(banner);
					dl_name.add(banner_file);
					cnt++;
				}

				// インタースティシャルの設定
				if (i_flg == 0) {
					dl_list.add(i_banner);
					dl_name.add(i_banner_file);
					cnt++;
				}
			}
		}

		// 4つまでのバナーリストをダウンロード
		for (int i = 0; i < dl_list.size(); i++) {

			// Saved under res/ plus the file name, the same local path that getJSONData gives
			// templates as banner_url; success needs no action here.
			StorageFileManager.getFile(dl_list.get(i), "res/" + dl_name.get(i), 
					new StorageManagerHandler() {

				@Override
				public void onFinished(String url, String local) {
				}

				@Override
				public void onFailed(String url, Exception e) {
					LogUtils.debug("getFile Failed : " + url);
					LogUtils.printStackTrace(e);
				}
			});
		}
	}

	/**
	 * トラッキングのURLを作成します。
	 * 
	 * @param parse_status
	 * @param ad_model
	 * @param ad_location
	 * @param index
	 * @param isAdArea
	 * 
	 * @return トラッキング URL
	 */
	public static String CreateTargetURL(OwnParseList parse_status,
			int ad_model, String ad_location, int index, boolean isAdArea) {

		// Stays empty when UTF-8 encoding throws, so callers can get "" as the tracking URL.
		String ret = "";

		// インプレッションIDの作成
		generateImpressionId();

		try {

			// Chooses the main endpoint by install state: an installed package gets the L6
			// start-app URL (both isAdArea branches give the same one), otherwise the L5
			// click-register URL.
			boolean install = Utils.isInstalledAppli(parse_status.default_package);
			String target = "";
			String param = "";

			if (install) {

				if (isAdArea) {
					// AdAreaアフィリエイトの場合
					target += ValdelixApiUrl.URL.RECOMMEND_L6_APP_START_APP.getUrl();
				} else {

					// アフィリエイトの場合
					target += ValdelixApiUrl.URL.RECOMMEND_L6_APP_START_APP.getUrl();
				}

			} else {

				// アフィリエイトの場合
				target += ValdelixApiUrl.URL.RECOMMEND_L5_APP_CLICK_REGIST.getUrl();
			}

			// サブURLの作成
			String sub = ValdelixApiUrl.URL.ANALYSIS_AN3_CLICK_REGIST.getUrl();

			// Every parameter starts with "&"; after URLEncoder.encode, "&is_sdk=1" becomes
			// "%26is_sdk%3D1" and is appended straight after the encoded suburl, so the parameters
			// travel inside the suburl value.
			param += "&ad_id_from=" + ad_id;
			param += "&ad_id_to=" + parse_status.ad_id;
			param += "&is_sdk=1";
			param += "&ad_type=" + parse_status.ad_type;
			param += "&ad_model=" + ad_model;
			param += "&system=ad";
			param += "&impression_id=" + impression_id;
			param += "&ad_location=" + ad_location;
			param += "&appli_id_to=" + parse_status.appli_id;
			// creative_id is banner_name, the last path segment of banner_url, and reads "null"
			// when there is no banner URL.
			param += "&creative_id=" + parse_status.banner_name;
			param += "&display_number=" + index;
			param += "&incentive_type=" + parse_status.incentive_type;

			if (install) {

				param += "&install_flg=1";
			} else {

				param += "&install_flg=0";
			}

			String url = URLEncoder.encode(target, "UTF-8");
			String suburl = URLEncoder.encode(sub, "UTF-8");
			String urlparam = URLEncoder.encode(param, "UTF-8");
			// The fixed valdelix scheme prefix followed by encoded parts; the result contains no
			// quote characters, which getJSONData relies on.
			ret = "valdelix://ext-app:80/send?url=" + url + "&suburl=" + suburl + urlparam;

			LogUtils.debug("Create Link URL : " + ret);
			LogUtils.debug("Create Link MAIN : " + target);
			LogUtils.debug("Create Link SUB : " + sub);
			LogUtils.debug("Create Link PARAM : " + param);

		} catch (UnsupportedEncodingException e) {
			LogUtils.debug("########## Error : URL Encord Error. ##########");
			LogUtils.printStackTrace(e);
		}

		return ret;
	}

	/**
	 * インプレッションIDを作成します。
	 * 
	 */
	public static void generateImpressionId() {
		// Creates the id once; later calls keep the existing value.
		if (impression_id == null) {
			impression_id = UUID.randomUUID().toString();
		}
	}

	/**
	 * バナー表示可否を返します。
	 * 
	 * @param ad_model
	 *            広告モード番号
	 * 
	 * @return ステータス<br>
	 *         0 : 無効<br>
	 *         1 : 有効
	 */
	public static int getBannerDisplayStatus(int ad_model) {

		// Stays 0 when no entry matches; the loop does not break, so the last entry with this
		// ad_model wins, and callers treat any nonzero value as "show".
		int status = 0;

		// バナーステータス取得
		for (int i = 0; i < OwnBanner.size(); i++) {

			if (OwnBanner.get(i).getAdMode() == ad_model) {

				// getAdMode has already matched, so getAdStatus returns that entry's status and
				// not -1.
				status = OwnBanner.get(i).getAdStatus(ad_model);
			}
		}

		return status;
	}

	/**
	 * 広告の種類を返します。
	 * 
	 * @param ad_model
	 *            広告モード
	 * @param ad_location
	 *            表示位置
	 * 
	 * @return 広告種別
	 */
	public static int getAdType(int ad_model, String ad_location) {

		// Defaults to 3 when no setting matches; getAdtype returns -1 on a mismatch, and the last
		// matching entry wins because the loop does not break.
		int ad_type = 3;

		// 広告の種類取得
		for (int i = 0; i < OwnAdModel.size(); i++) {

			int ret = OwnAdModel.get(i).getAdtype(ad_model, ad_location);
			if (ret != -1) {
				ad_type = ret;
			}
		}
		return ad_type;
	}

	/**
	 * 広告の種類毎のターゲットリストを返します。
	 * 
	 * @param ad_type
	 *            広告種別
	 * 
	 * @return ターゲットリスト
	 */
	public static List<OwnParseList> getLotteryAdData(int ad_type) {

		List<OwnParseList> plist = new ArrayList<OwnParseList>();
		List<OwnParseList> lotterylist = new ArrayList<OwnParseList>();

		// 実装されていない広告種類の場合
		if ((ad_type == 2 || ad_type == 3 || ad_type == 5 || ad_type == 1 || ad_type == 4) == false) {

			LogUtils.debug("########## Error : Not Match ad_type ");
			return null;
		}

		// 広告データの数量を確認
		for (int i = 0; i < OwnList.size(); i++) {

			// Only ads inside their date window whose app is not installed are candidates.
			if (OwnList.get(i).checkPublication(false)) {

				if (OwnList.get(i).getAdType() == ad_type) {
					lotterylist.add(OwnList.get(i));
				}
			}
		}

		// ターゲットアプリの数量を確認
		if (lotterylist.size() <= 0 || 
				(ad_type == 3 && lotterylist.size() < 4)) {

			// Type 3 needs at least four candidates; every other type needs at least one.
			LogUtils.debug("########## Error : Not Match ad_type list num : ad_type = " + ad_type);
			LogUtils.debug("########## Error : Not Match ad_type list num : num = " + lotterylist.size());
			return null;
		}

		// ターゲットアプリリストの作成
		int cnt = 0;
		Random rnd = new Random();
		if (ad_type == 3) {

			// ad_type_3_list is cleared and refilled in step with plist, so sendAdAreaDisplayData
			// reports exactly this draw.
			ad_type_3_list.clear();
			do {

				// Every candidate already has this type, so the type check always passes and each
				// draw attempt counts.
				int idx = rnd.nextInt(lotterylist.size());
				if (lotterylist.get(idx).getAdType() == ad_type) {

					boolean hit = false;
					for (int i = 0; i < plist.size(); i++) {
						// Ads whose id is already in plist are skipped; up to 1000 draws are made
						// to collect four distinct ids.
						if (plist.get(i).getAdId() == lotterylist.get(idx).getAdId()) {
							hit = true;
						}
					}
					if (!hit) {
						plist.add(lotterylist.get(idx));
						ad_type_3_list.add(lotterylist.get(idx));
					}
					if (plist.size() >= 4) {
						break;
					}
				}
			} while (++cnt < 1000);

			// Fallback when 1000 draws never reach four distinct ids, for example four candidates
			// where two share an ad id: it takes the first four candidates in list order and
			// resets cnt so the final check passes.
			if (cnt >= 1000) {

				cnt = 0;
				plist.clear();
				ad_type_3_list.clear();
				for (int i = 0; i < lotterylist.size(); i++) {
					if (i < 4) {
						plist.add(lotterylist.get(i));
						ad_type_3_list.add(lotterylist.get(i));
					}
				}
			}

		} else if (ad_type == 2) {

			// One random pick; since every candidate matches, the first draw is taken and the loop
			// ends.
			ad_type_2_list.clear();
			do {

				int idx = rnd.nextInt(lotterylist.size());
				if (lotterylist.get(idx).getAdType() == ad_type) {
					plist.add(lotterylist.get(idx));
					ad_type_2_list.add(lotterylist.get(idx));
					break;
				}
			} while (++cnt < 1000);

		}

		// Returns null when the draw ran out or plist holds fewer than 4 ads for type 3, or fewer
		// than 1 for other types.
		if (cnt >= 1000 || plist.size() < (ad_type == 3 ? 4 : 1)) {
			LogUtils.debug("########## Error : Lottery Count Over ");
			return null;
		}

		return plist;
	}


	/**
	 * テンプレートファイル名を返します。
	 * 
	 * @param ad_type
	 *            広告種別
	 * 
	 * @return テンプレートファイル名
	 */
	public static String getTemplateFileName(int ad_type) {

		// Picks the first OwnUrl entry whose file exists in the cache directory, ends in "html"
		// and whose name contains the type's digits; for type 3 any name with a "3" in it matches.
		// Returns "" when none does.
		String name = "";
		for (int i = 0; i < OwnUrl.size(); i++) {
			// Once a name longer than one character is found, the remaining entries are passed
			// over.
			if (name.length() <= 1) {

				String path = OwnUrl.get(i).getFileName();
				File file = new File(StorageFileManager.getCacheDirPath() + "/" + path);
				if (path != null && file != null && file.exists()
						&& path.endsWith("html") && path.matches(".*" + String.valueOf(ad_type) + ".*")) {
					name = path;
				}
				LogUtils.debug("template file : "	+ StorageFileManager.getCacheDirPath() + "/" + path);

			}
		}

		if (name.length() <= 1) {
			LogUtils.debug("########## Error : Not Open Templeate File "
					+ " ad_type = " + ad_type);
		}

		return name;
	}

	/**
	 * アドエリアアフィリエイトのURLを返します。
	 * 
	 * @param ad_model
	 * @param ad_location
	 * @param vAlign
	 * @param handler
	 */
	public static void getOpenAdAreaUrl(final int ad_model,
			final String ad_location, final AdVerticalAlign vAlign,
			final ValdelixNetworkHandler handler) {

		// Every "no ad" outcome calls onSuccess with an empty string, not onFailure, so callers
		// must treat "" as "nothing to show".
		String url = "";

		// インプレッションIDの作成
		generateImpressionId();

		// A model with no entry in OwnBanner also gives 0 and stops here.
		int status = getBannerDisplayStatus(ad_model);

		// バナーを表示しない設定の場合
		if (status == 0) {

			LogUtils.debug("########## Error : Not Match BannerDisplay Status. ad_model = " + ad_model);
			handler.onSuccess(url);
			return;
		}

		final int ad_type = getAdType(ad_model, ad_location);

		// 受信していない広告種の場合
		if (ad_type == 0) {

			LogUtils.debug("########## Error : Not Match ad_type. ad_model = " + ad_model);
			handler.onSuccess(url);
			return;
		}

		// ターゲットリストの作成
		final List<OwnParseList> plist = getLotteryAdData(ad_type);
		// Null covers unsupported types and too few published candidates.
		if (plist == null) {

			LogUtils.debug("########## Error : Not Match ad_type to list. ad_model = " + ad_model);
			handler.onSuccess(url);
			return;
		}


		// Empty when no template matches; ReplaceTemplateFile then gets a path that does not end
		// in "html" and writes nothing.
		String filename = getTemplateFileName(ad_type);
		// Builds a JSON array from each drawn ad's getJSONData, with display numbers starting at
		// 1; each call also builds a tracking URL.
		String _apps = "[";
		for (int i = 0; i < plist.size(); i++) {
			if (i >= 1) {
				_apps += ",";
			}

			_apps += plist.get(i).getJSONData(ad_model, ad_location, i + 1, true);
		}
		_apps += "]";

		// テンプレートファイルの書き換え処理
		ReplaceTemplateFile(filename, _apps, vAlign);

		// URL作成
		url = "file://" + StorageFileManager.getCacheDirPath() + "/_" + filename;
		
		// The caller gets the URL before the display report and the save below run.
		handler.onSuccess(url);

		// 広告表示完了
		sendAdAreaDisplayData(ad_type, ad_model, ad_location);

		// 広告結果の保存
		saveLotteryData();

		return;
	}

	/**
	 * アドエリアアフィリエイトの表示を通知します。
	 * 
	 * @param ad_type
	 * @param ad_model
	 * @param ad_location
	 */
	public static void sendAdAreaDisplayData(final int ad_type,
			final int ad_model, String ad_location) {
		
		// Four parallel lists with one element per reported ad, in the same order, passed to
		// AnalysisNetwork.showOwnAd.
		List<String> appli_id_to_list = new ArrayList<String>();
		List<String> creative_id_list = new ArrayList<String>();
		List<String> incentive_type_list = new ArrayList<String>();
		List<String> install_flg_list = new ArrayList<String>();
		String url = "";
		String system = "ad";

		if (ad_type == 2 || ad_type == 3) {

			// No-op callbacks; the outcome of showOwnAd is ignored.
			final ValdelixNetworkHandler handler = new ValdelixNetworkHandler() {

				public void onSuccess(Object result) {
				}

				public void onFailure(Throwable e) {
				}
			};
			List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
			// The L12 post carries the ad type plus one ad_id_list[] value per reported ad.
			parameters.add(new BasicNameValuePair("ad_type", String.valueOf(ad_type)));

			// L-12用
			ValdelixHttpJsonResponseHandler jsonhandler = new ValdelixHttpJsonResponseHandler() {

				@Override
				protected void onSuccess(JSONObject responseJson) {
					try {
						// Only this fixed error_code string is logged as success; any other value
						// goes to the error log.
						if ("100000000".equals(responseJson.getString("error_code"))) {
				    		LogUtils.debug("########## Success : L-12 Success. ##########");
		        			LogUtils.debug(responseJson.toString(4));
						} else { // 汎用エラー
							LogUtils.debug("########## Error 1 : L-12 Error. ##########");
		        			LogUtils.debug(responseJson.toString(4));
						}
					} catch (JSONException e) {
			    		LogUtils.debug("########## Error 2 : L-12 Error. ##########");
						LogUtils.printStackTrace(e);
					}
				}

				@Override
				protected void onFailure(Throwable e, JSONObject responseJson) {
		    		LogUtils.debug("########## Error 3 : L-12 Error. ##########");
        			LogUtils.debug(responseJson.toString());
        			LogUtils.printStackTrace(e);
				}
			};

			if (ad_type == 2) {

				for (int i = 0; i < ad_type_2_list.size(); i++) {
					// The app-id list is filled with the ad id, and the creative list below with
					// the URL-encoded target_url.
					appli_id_to_list.add(String.valueOf(ad_type_2_list.get(i).ad_id));
					try {
						url = URLEncoder.encode(ad_type_2_list.get(i).target_url, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					creative_id_list.add(url);
					incentive_type_list.add(ad_type_2_list.get(i).incentive_type);
					// The install state is sent as the text "true" or "false".
					install_flg_list.add(String.valueOf(ad_type_2_list.get(i).checkInstall()));

					parameters.add(new BasicNameValuePair("ad_id_list[]", String.valueOf(ad_type_2_list.get(i).ad_id)));
				}
			} else if (ad_type == 3) {

				for (int i = 0; i < ad_type_3_list.size(); i++) {		
					appli_id_to_list.add(String.valueOf(ad_type_3_list.get(i).ad_id));
					try {
						url = URLEncoder.encode(ad_type_3_list.get(i).target_url, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					creative_id_list.add(url);
					incentive_type_list.add(ad_type_3_list.get(i).incentive_type);
					install_flg_list.add(String.valueOf(ad_type_3_list.get(i).checkInstall()));

					parameters.add(new BasicNameValuePair("ad_id_list[]", String.valueOf(ad_type_3_list.get(i).ad_id)));
				}
			}

			ValdelixHttpClient client = ValdelixHttpClient.getValdelixHttpClientInstance(SdkType.SDK_RECOMMEND);
			// Sends the L12 post and the AnalysisNetwork report together; types other than 2 and 3
			// send neither.
			client.post(ValdelixApiUrl.URL.RECOMMEND_L12_APP_READ_REGUSTREAD.getUrl(), parameters, jsonhandler);
			AnalysisNetwork.showOwnAd(SdkType.SDK_RECOMMEND, system, ad_type, impression_id, ad_model, ad_location, appli_id_to_list, creative_id_list, incentive_type_list, install_flg_list, handler);

		} else {
			LogUtils.debug("-- sendAdAreaDisplayData -- ad_type error : No macth type = " + ad_type);
			return;
		}
	}

	/**
	 * インタースティシャルアフィリエイトの有無を返します。
	 * 
	 * @param ad_location
	 * 
	 * @return true : ターゲットあり<br> false : ターゲット無し
	 */
	public static boolean LotteryInterstitial(String ad_location) {

		boolean ret = false;
		// Calls checkPublication on every matching location spec, and each call moves that spec's
		// frequency counter forward; the last match's result is returned, and false when nothing
		// matches.
		for (int i = 0; i < OwnLocationSpec.size(); i++) {

			if (OwnLocationSpec.get(i).checkMatchedLocation(ad_location)) {

				ret = OwnLocationSpec.get(i).checkPublication();
			}
		}
		return ret;
	}

	/**
	 * インタースティシャルアフィリエイトのターゲットデータを返します。
	 * 
	 * @param ad_location
	 * @return 該当する表示位置の設定、無ければnull
	 */
	public static OwnParseLocationSpec getLotteryInterstitialData(String ad_location) {

		// Returns the first matching spec, whereas LotteryInterstitial uses the last.
		OwnParseLocationSpec ret = null;
		for (int i = 0; i < OwnLocationSpec.size(); i++) {

			if (OwnLocationSpec.get(i).checkMatchedLocation(ad_location)) {

				ret = OwnLocationSpec.get(i);
				break;
			}
		}
		return ret;
	}

	/**
	 * インタースティシャルアフィリエイトのURLを返します。
	 * @param ad_location
	 * @param handler
	 * @param vAlign
	 */
	public static void getopenInterstitialURL(final String ad_location,
			final ValdelixNetworkHandler handler, final AdVerticalAlign vAlign) {

		String url = "";
		// Interstitials always use ad model 5.
		int ad_model = 5;
		int status = getBannerDisplayStatus(ad_model);

		// バナーを表示しない設定の場合
		if (status == 0) {
			
			LogUtils.debug("########## Error : Not Match ad_type. ad_model = " + ad_model);
			handler.onSuccess(url);
			return;
		}

		// インタースティシャルを表示しない設定の場合
		if (!LotteryInterstitial(ad_location)) {
			LogUtils.debug("########## Error : Lottery ad_location None = " + ad_location);
			handler.onSuccess(url);

			// 広告表示
			saveLotteryData();
			return;
		}

		// ターゲットリストの作成
		int total = 0;
		Random rnd = null;
		// These shared lists are refilled on each call, and the download callbacks below read them
		// by index.
		ad_type_5_list.clear();
		ad_type_5_spec.clear();
		List<OwnParseList> plist = new ArrayList<OwnParseList>();

		// 対象リストの作成
		for (int i = 0; i < OwnList.size(); i++) {

			if (OwnList.get(i).getAdType() != 5) {
				continue;
			}
			// checkPublication(true) checks only the date window; install state is handled
			// separately below.
			if (OwnList.get(i).checkPublication(true)) {

				boolean ignore = false;

				for (int j = 0; j < OwnSpec.size(); j++) {

					// Specs link to ads through ad_id_to; the priority set here is overwritten by
					// the running total further down.
					if (OwnList.get(i).getAdId() == OwnSpec.get(j).ad_id_to) {

						// プライオリティのセット
						OwnList.get(i).setPriority(OwnSpec.get(j).priority);

						// 掲載設定の確認
						if (!OwnSpec.get(j).checkPublication(OwnList.get(i).getDisplayCnt())) {

							// 掲載しない設定だった場合でもインストール済みのアプリは表示される
							if (OwnSpec.get(j).getDisplayFlg() != 0) {
								ignore = true;
							}
						}
					}
				}

				// インタースティシャル非表示アプリを確認
				if (!OwnList.get(i).checkInstall() || (OwnList.get(i).checkInstall() && ignore)) {

					// Apps that are not installed are always included; an installed app is
					// included only when ignore was set, meaning its limit was reached and its
					// display flag is nonzero.
					plist.add(OwnList.get(i));
					ad_type_5_list.add(OwnList.get(i));

					// 仕様の取得
					OwnParseSpec spec = null;
					// Keeps the last spec naming this ad, or null, so ad_type_5_spec stays
					// index-aligned with ad_type_5_list.
					for (int j = 0; j < OwnSpec.size(); j++) {
						if (OwnList.get(i).getAdId() == OwnSpec.get(j).ad_id_to) {
							spec = OwnSpec.get(j);
						}
					}
					ad_type_5_spec.add(spec);
				}
			}
		}

		// ターゲットアプリの総数量を確認
		if (plist.size() <= 0) {

			// An empty candidate list goes to onFailure with a parameter error, unlike the other
			// "no ad" paths, which call onSuccess("").
			LogUtils.debug("########## Error : No Match list. ");
			handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR));
			return;
		}

		// 表示するターゲットの作成 (priorityの累積値をセット)
		for (int i = 0; i < ad_type_5_list.size(); i++) {
			// Stores the running total as each ad's priority; priorities 3, none, 5 become 3, 3, 8
			// with a total of 8.
			if (ad_type_5_spec.get(i) != null) {
				total += ad_type_5_spec.get(i).priority;
			}
			ad_type_5_list.get(i).setPriority(total);
		}
		rnd = new Random();
		// num falls in [0, total), or is 0 when every priority is 0.
		int num = (total > 0) ? rnd.nextInt(total) : 0;
		int max = 0;
		int min = 0;
		int index = 0;
		// Ad i covers the range [max minus its priority, max] with both ends included, or [0, max]
		// when it has no spec, and the last range that holds num wins; with 3, none, 5 the ranges
		// are [0,3], [0,3] and [3,8], so num 2 picks index 1 and num 3 picks index 2.
		for (int i = 0; i < ad_type_5_list.size(); i++) {
			max = ad_type_5_list.get(i).getPriority();

			min = 0;
			if (ad_type_5_spec.get(i) != null) {
				min = max - ad_type_5_spec.get(i).priority;
			}
			
			// 範囲内ならば
			if (min <= num && max >= num) {
				index = i;
			} 
		}

		// 違反値の補正
		if (index >= ad_type_5_list.size()) {
			index = ad_type_5_list.size() - 1;
		}
		if (index >= plist.size()) {
			index = plist.size() - 1;
		}

		// 広告表示完了
		for (int i = 0; i < OwnList.size(); i++) {			
			if (OwnList.get(i).getAdId() == ad_type_5_list.get(index).getAdId()) {	
				OwnList.get(i).UpdateDisplayCnt();
			}
		}

		LogUtils.debug("Create Native URL:" + url);

		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		// The L12 post names only the chosen ad and is sent only after both banner downloads
		// succeed.
		parameters.add(new BasicNameValuePair("ad_type", String.valueOf(ad_type_5_list.get(index).ad_type)));
		parameters.add(new BasicNameValuePair("ad_id_list[]", String.valueOf(ad_type_5_list.get(index).ad_id)));

		// L-12用
		ValdelixHttpJsonResponseHandler jsonhandler = new ValdelixHttpJsonResponseHandler() {

			@Override
			protected void onSuccess(JSONObject responseJson) {
				try {
					if ("100000000".equals(responseJson.getString("error_code"))) {
						LogUtils.debug("########## Success : L-12 Success. ##########");
	        			LogUtils.debug(responseJson.toString(4));
					} else { // 汎用エラー
						LogUtils.debug("########## Error 1 : L-12 Error. ##########");
	        			LogUtils.debug(responseJson.toString(4));
					}
				} catch (JSONException e) {
	    			LogUtils.debug("########## Error 2 : L-12 Error. ##########");
					LogUtils.printStackTrace(e);
				}
			}

			@Override
			protected void onFailure(Throwable e, JSONObject responseJson) {
	    		LogUtils.debug("########## Error 3 : L-12 Error. ##########");
				LogUtils.debug(responseJson.toString());
				LogUtils.printStackTrace(e);
			}
		};

		// Copied into final locals so the anonymous handlers below can capture them.
		final List<BasicNameValuePair> params = parameters;
		final int	_index = index;

		// The template gets a one-element array for the chosen ad, with display number 1; this
		// also builds its tracking URL.
		final String apps = "[" + plist.get(_index).getJSONData(5, ad_location, 1, true) + "]";

		// インタースティシャルバナーのダウンロードの完了
		final StorageManagerHandler interstitialhandler = new StorageManagerHandler() {

			// Runs once both banners are in res/: fills the type-5 template, returns its file URL,
			// then sends the L12 post and the impression report and saves counts.
			@Override
			public void onFinished(String url, String local) {
				LogUtils.debug("getFile OK URL : " + url);
				LogUtils.debug("getFile OK LOCAL : " + local);

				// テンプレートファイルの書き換え処理
				String filename = getTemplateFileName(5);
				ReplaceTemplateFile(filename, apps, vAlign);

				String site = "file://" + StorageFileManager.getCacheDirPath() + "/_" + filename;
				handler.onSuccess(site);

				// 広告表示完了通知
				ValdelixHttpClient client = ValdelixHttpClient.getValdelixHttpClientInstance(SdkType.SDK_RECOMMEND);
				client.post(ValdelixApiUrl.URL.RECOMMEND_L12_APP_READ_REGUSTREAD.getUrl(), params, jsonhandler);

				// IMP通知
				sendInterstitialDisplayData(ad_location, ad_type_5_list.get(_index), ad_type_5_spec.get(_index));

				//　広告結果の保存
				saveLotteryData();
				return;
			}

			@Override
			public void onFailed(String url, Exception e) {
				LogUtils.debug("getFile Failed : " + url);
				// A failed interstitial banner download is reported as onSuccess(""), which means
				// "no ad"; the display count has already been raised.
				handler.onSuccess("");
			}
		};

		// バナーダウンロードの完了
		final StorageManagerHandler bannerhandler = new StorageManagerHandler() {

			// The banner download runs first, and only its success starts the interstitial banner
			// download.
			@Override
			public void onFinished(String url, String local) {
				LogUtils.debug("getFile OK URL : " + url);
				LogUtils.debug("getFile OK LOCAL : " + local);

				// インタースティシャルバナーの取得
				checkDownloadData(ad_type_5_list.get(_index).getInterstitialBannerURL(), 
						"res/" + ad_type_5_list.get(_index).getInterstitialBannerName(), interstitialhandler);
			}

			@Override
			public void onFailed(String url, Exception e) {
				LogUtils.debug("getFile Failed : " + url);
				// Same empty-string result when the regular banner download fails.
				handler.onSuccess("");
			}
		};

		// バナーの取得
		checkDownloadData(ad_type_5_list.get(_index).getBannerURL(), 
				"res/" + ad_type_5_list.get(_index).getBannerName(), bannerhandler);

	}

	/**
	 * インタースティシャルアフィリエイトの表示をトラッキングします。
	 * 
	 * @param ad_location
	 * @param param
	 * @param spec
	 */
	public static void sendInterstitialDisplayData(String ad_location,
			OwnParseList param, OwnParseSpec spec) {

		// Skips the report when the shared type-5 lists are empty or when the chosen ad had no
		// spec.
		if (ad_type_5_list.size() <= 0
				|| ad_type_5_spec.size() <= 0) {

			LogUtils.debug("-- sendInterstitialDisplayData -- ad_type_5 error : List = " + ad_type_5_list.size()
					+ "spec = " + ad_type_5_spec.size());
			return;
		}

		if (param == null || spec == null) {

			LogUtils.debug("-- sendInterstitialDisplayData -- ad_type_5 error");
			return;
		}

		String system = "ad";
		int ad_type = 5;
		// For interstitials, the ad model equals the ad type, 5.
		int ad_model = ad_type;
		
		List<String> appli_id_to_list = new ArrayList<String>();
		// The app-id list carries the spec's ad_id_to, which equals the chosen ad's id.
		appli_id_to_list.add(String.valueOf(spec.ad_id_to));

		List<String> creative_id_list = new ArrayList<String>();
		String url = "";
		try {
			// If encoding throws, an empty creative id is sent.
			url = URLEncoder.encode(param.target_url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		creative_id_list.add(url);

		List<String> incentive_type_list = new ArrayList<String>();
		incentive_type_list.add(param.incentive_type);

		List<String> install_flg_list = new ArrayList<String>();
		install_flg_list.add(String.valueOf(param.checkInstall()));

		ValdelixNetworkHandler handler = new ValdelixNetworkHandler() {

			public void onSuccess(Object result) {
			}

			public void onFailure(Throwable e) {
			}
		};
		// Reports one ad with all four lists holding a single element; the no-op handler ignores
		// the outcome.
		AnalysisNetwork.showOwnAd(SdkType.SDK_RECOMMEND, system, ad_type, impression_id, ad_model, ad_location, appli_id_to_list, creative_id_list, incentive_type_list, install_flg_list, handler);

		return;
	}

	/**
	 * ステレージファイルからのダウンロード処理をします。
	 * @param url
	 * @param name
	 * @param handler
	 */
	public static void checkDownloadData(String url, String name, StorageManagerHandler handler) {

		// When storage is unavailable, the failure goes through handler.onFailed, so chained
		// handlers still reach their failure path.
		StorageFileManager.Initialize();

		if (StorageFileManager.getInstance() == null) {
    		LogUtils.debug("########## StorageFileManager not Initialize. ##########");
			handler.onFailed(url, new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
			return;
		}

		StorageFileManager.getFile(url, name, handler);
	}

	/**
	 * 自社広告データの保存をします。
	 */
	public static void saveLotteryData() {
    	

    	// Builds the JSON by hand: one element per OwnList entry with its display count, one per
    	// location spec with its frequency counter, plus today's date string, which
    	// loadLotteryData compares against.
    	String cache_string = "{\"ad_display_data\":[";
    	for (int i = 0; i < OwnList.size(); i++) {
    		if (i > 0) {
    			cache_string += ",";
    		}
    		cache_string += "{";
    		cache_string += "\"ad_id\":" + OwnList.get(i).ad_id + ",";
    		cache_string += "\"appli_id\":\"" + OwnList.get(i).appli_id + "\",";
    		cache_string += "\"diplay_cnt\":" + OwnList.get(i).diplay_cnt;
    		cache_string += "}";
    	}
    	
		cache_string += "],";
    	cache_string += "\"ad_location_data\":[";
    	for (int i = 0; i < OwnLocationSpec.size(); i++) {
    		if (i > 0) {
    			cache_string += ",";
    		}
    		cache_string += "{";
    		cache_string += "\"ad_location\":" + OwnLocationSpec.get(i).ad_location + ",";
    		cache_string += "\"ad_type\":" + OwnLocationSpec.get(i).ad_type + ",";
    		cache_string += "\"frequency_cnt\":" + OwnLocationSpec.get(i).frequency_cnt;
    		cache_string += "}";
    	}
		cache_string += "],";
		cache_string += "\"date\":\"" + Utils.getDateString() + "\"";
		cache_string += "}";
		
    	LogUtils.debug("########## Save Lottery Data : " + cache_string);

    	ValdelixWorks _work = new ValdelixWorks();
    	_work.setSharedPreferences(Utils.getSDKSharedPreferences(RecommendNetworkConsts.sdkType));
    	// Overwrites any earlier saved value under the same key.
    	_work.putSharedPrefs(LOTTERY_AD_DATA_FOR_KEY, cache_string);
	}

	/**
	 * 自社広告データの読み込みをします。
	 */
	public static void loadLotteryData() {
    	
    	ValdelixWorks _work = new ValdelixWorks();
    	_work.setSharedPreferences(Utils.getSDKSharedPreferences(RecommendNetworkConsts.sdkType));
    	String cache_string = _work.getSharedPrefs(LOTTERY_AD_DATA_FOR_KEY);
    	// Nothing saved yet, so nothing to restore.
    	if (cache_string == null || cache_string.length() <= 1) {
    		return;
    	}
    	// Returns once setInitialized has been called, leaving the in-memory counts as they are.
    	if (IsInitialize()) {
    		return;
    	}
    	
    	LogUtils.debug("########## Load Lottery Data : " + cache_string);
		JSONObject jsoncache = null;
		try {
			jsoncache = new JSONObject(cache_string);
		} catch (JSONException e) {
			LogUtils.printStackTrace(e);
		}
		if (jsoncache == null) {
    		LogUtils.debug("########## Clear Lottery Data : null ");
			return;
		}

		try {

			// Saved data from another day is deleted, so display counts start again from the
			// current values.
			if (!jsoncache.has("date")
					|| !jsoncache.getString("date").equals(Utils.getDateString())) {
	    		LogUtils.debug("########## Clear Lottery Data : " + jsoncache.toString(4));
				clearLotteryData();
				return;
			}
    		LogUtils.debug("########## Load Lottery Data : " + jsoncache.toString(4));
			
			JSONArray _array = jsoncache.getJSONArray("ad_display_data");
	    	for (int i = 0; i < _array.length(); i++) {

	    		int _ad_id = _array.getJSONObject(i).getInt("ad_id");
	    		String _appli_id = _array.getJSONObject(i).getString("appli_id");
	    		int _diplay_cnt = _array.getJSONObject(i).getInt("diplay_cnt");

		    	for (int j = 0; j < OwnList.size(); j++) {
		    		// Restores a count only for entries that are already parsed and match on both
		    		// ad_id and appli_id, so this must run after AdjsonparseL14.
		    		if (OwnList.get(j).ad_id == _ad_id
		    				&& _appli_id.equals(String.valueOf(OwnList.get(j).appli_id))) {
		    			OwnList.get(j).diplay_cnt = _diplay_cnt;
		    		}
		    	}
	    	}
	    	
	    	// Saved data without location entries still restores the display counts above.
	    	if (!jsoncache.has("ad_location_data")) {
	    		return;
	    	}
	    	
	    	_array = jsoncache.getJSONArray("ad_location_data");
	    	if (_array != null) {
		    	for (int i = 0; i < _array.length(); i++) {
	
		    		int _ad_type = _array.getJSONObject(i).getInt("ad_type");
		    		String _ad_location = _array.getJSONObject(i).getString("ad_location");
		    		int _frequency_cnt = _array.getJSONObject(i).getInt("frequency_cnt");
	
			    	for (int j = 0; j < OwnLocationSpec.size(); j++) {
			    		if (OwnLocationSpec.get(j).ad_type == _ad_type
			    				&& _ad_location.equals(OwnLocationSpec.get(j).ad_location)) {
			    			// Matched on both ad_type and location text.
			    			OwnLocationSpec.get(j).frequency_cnt = _frequency_cnt;
			    		}
			    	}
		    	}
	    	}
			
		} catch (JSONException e) {
			LogUtils.printStackTrace(e);
		}
	}

	/**
	 * 自社広告データの削除をします。
	 */
	public static void clearLotteryData() {
    	
    	ValdelixWorks _work = new ValdelixWorks();
    	_work.setSharedPreferences(Utils.getSDKSharedPreferences(RecommendNetworkConsts.sdkType));
    	_work.delSharedPrefs(LOTTERY_AD_DATA_FOR_KEY);
	}

	/**
	 * ファイルの存在を確認します。
	 * 
	 * @param filepath
	 * 
	 * @return true : 存在する false : 存在しない
	 */
	public static boolean exists(String filepath) {

		// Logs the path when the file is missing.
		File file = new File(filepath);
		if (file.exists()) {
			return true;
		}
		LogUtils.debug("########## file not exist. ##########");
		LogUtils.debug(filepath);
		return false;
	}

	/**
	 * Zipファイルを保存します。
	 * 
	 * @param filename
	 * @param filepath
	 * 
	 * @return true : 成功 false : 失敗
	 */
	@SuppressWarnings("resource")
	public static boolean extract(String filename, String filepath) {

		// Writes the bytes of the first entry to filepath and returns true, and returns true
		// without writing anything when the archive has no entries; entry names are only logged.
		if (!exists(filename)) {
			return false;
		}

		ZipInputStream in = null;
		try {
			in = new ZipInputStream(new FileInputStream(filename));
			LogUtils.debug("########## extract ZIP file start. ##########");
			LogUtils.debug("Master ZIP File : " + filename);
			while (true) {
				ZipEntry zipEntry = in.getNextEntry();
				if (zipEntry == null) {
					
					LogUtils.debug("########## extract ZIP file end. ##########");
					in.close();
					in = null;
					return true;
				}

				File newfile = new File(zipEntry.getName());
				LogUtils.debug("ZIP Entry File : " + newfile.getPath());
				
				// Creates the parent folders of the output path before opening it.
				File file = new File(filepath);
				File dir = file.getParentFile();
				if (!dir.exists()) {
					dir.mkdirs();
				}

				BufferedOutputStream out = new BufferedOutputStream(
						new FileOutputStream(filepath));

				int len;
				byte[] buffer = new byte[1024];
				CRC32 crc = new CRC32();
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					crc.update(buffer, 0, len);
				}

				// 整合性チェック
				long entryCrc = zipEntry.getCrc();
				// ZipEntry.getCrc returns -1 when the CRC is unknown; a mismatch is only logged
				// and the method still returns true.
				if (entryCrc == -1) {
					LogUtils.debug("CRC CHECK OK : expected -1");
				} else {
					if (crc.getValue() == entryCrc) {
						LogUtils.debug("CRC CHECK OK");
					} else {
						LogUtils.debug("CRC CHECK FAILED");
					}
				}

				// The stream is closed after the first entry, so later entries are not read.
				in.closeEntry();
				in.close();

				out.close();
				in = null;
				return true;
			}

		} catch (FileNotFoundException e) {
			LogUtils.debug("########## failed ZIP file extract. ##########");

			LogUtils.printStackTrace(e);
			if (in != null) {
				try {
					in.close();
				} catch (IOException e2) {
					LogUtils.debug("########## failed ZIP file extract. ##########");
					LogUtils.printStackTrace(e2);
				}
			}
			return false;
		} catch (IOException e) {
			LogUtils.debug("########## failed ZIP file extract. ##########");
			LogUtils.printStackTrace(e);
			if (in != null) {
				try {
					in.close();
				} catch (IOException e2) {
					LogUtils.debug("########## failed ZIP file extract. ##########");
					LogUtils.printStackTrace(e2);
				}
			}
			return false;
		}
	}

	/**
	 * フォルダ内のファイルをすべて削除します。
	 * 
	 * @param path
	 * @return true : 削除した false : フォルダが存在しない
	 */
	public static boolean deletefolder(String path) {
		
		// listFiles returns null when the path is missing or is not a directory, which gives
		// false; otherwise contents are removed depth-first, subfolders after their contents, and
		// the top folder stays. Delete results are not checked.
		File objFolderPath = new File(path);

		// 対象ファイル・フォルダの一覧を取得する
		File[] objFiles = objFolderPath.listFiles();

		if (objFiles != null) {

			int	i = 0;

			// 削除
			for(i = 0; i < objFiles.length; i++) {

				// サブフォルダが存在
				if(objFiles[i].isDirectory()) {
					
					// 再帰呼び出し
					deletefolder(objFiles[i].getPath());
					// サブフォルダ削除
					objFiles[i].delete();
				}
				// File
				else if(objFiles[i].isFile()) {
				// ファイル削除
				objFiles[i].delete();
				}
				
				LogUtils.debug("delfile : " + objFiles[i].getPath());

			}
		} else {

			LogUtils.debug("########## error: not exist folder. ##########");
			LogUtils.debug("folder path : " + path);
			return false;
		}
		return true;
	}

	/**
	 * Zipファイルから特定のファイルを展開します。
	 * 
	 * @param filepath
	 * @param filename
	 * @param outpath
	 * @return true : 展開した false : 失敗または該当ファイル無し
	 */
	@SuppressWarnings("resource")
	public static boolean extractFile(String filepath, String filename, String outpath) {

		// Scans the entries for one whose last path component equals filename, so "a/b/c.html"
		// matches "c.html"; the first match is written to outpath and gives true, and no match
		// gives false.
		if (!exists(filepath)) {
			return false;
		}

		ZipInputStream in = null;
		try {
			in = new ZipInputStream(new FileInputStream(filepath));
			LogUtils.debug("########## extract ZIP file start. ##########");
			LogUtils.debug("Master ZIP File : " + filepath);
			while (true) {
				ZipEntry zipEntry = in.getNextEntry();
				if (zipEntry == null) {

					LogUtils.debug("########## extract ZIP file end. ##########");
					in.close();
					in = null;
					return false;
				}

				File newfile = new File(zipEntry.getName());
				String name = newfile.getName();
				if (!name.equals(filename)) {
					// closeEntry skips the rest of the unmatched entry before moving on.
					in.closeEntry();
					continue;
				}

				File file = new File(outpath);
				File dir = file.getParentFile();
				if (!dir.exists()) {
					dir.mkdirs();
				}

				BufferedOutputStream out = new BufferedOutputStream(
						new FileOutputStream(outpath));

				int len;
				byte[] buffer = new byte[1024];
				CRC32 crc = new CRC32();
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					crc.update(buffer, 0, len);
				}

				// 整合性チェック
				long entryCrc = zipEntry.getCrc();
				// An unknown CRC (-1) or a mismatch is only logged; a matching entry still returns
				// true.
				if (entryCrc == -1) {
					LogUtils.debug("CRC CHECK OK : expected -1");
				} else {
					if (crc.getValue() == entryCrc) {
						LogUtils.debug("CRC CHECK OK");
					} else {
						LogUtils.debug("CRC CHECK FAILED");
					}
				}

				in.closeEntry();
				in.close();

				out.close();
				in = null;
				return true;
			}

		} catch (FileNotFoundException e) {
			LogUtils.debug("########## failed ZIP file extract. ##########");

			LogUtils.printStackTrace(e);
			if (in != null) {
				try {
					in.close();
				} catch (IOException e2) {
					LogUtils.debug("########## failed ZIP file extract. ##########");
					LogUtils.printStackTrace(e2);
				}
			}
			return false;
		} catch (IOException e) {
			LogUtils.debug("########## failed ZIP file extract. ##########");
			LogUtils.printStackTrace(e);
			if (in != null) {
				try {
					in.close();
				} catch (IOException e2) {
					LogUtils.debug("########## failed ZIP file extract. ##########");
					LogUtils.printStackTrace(e2);
				}
			}
			return false;
		}
	}

	/**
	 * Android 本体からZipファイルのCRCチェックします。
	 * 
	 * @param file
	 * @param name
	 * @return true : 一致 false : 不一致
	 * @throws Exception
	 */
	public static boolean CRCCheck(File file, String name) throws Exception {
		
		// Reads the named entry through ZipFile, computes its CRC32 and compares it with the
		// stored value; an unknown CRC counts as a match, and exceptions reach the caller after
		// the finally block closes the file.
		ZipFile zf = new ZipFile(file);
		try {
			
			ZipEntry entry = zf.getEntry(name);
			InputStream is = zf.getInputStream(entry);

			byte[] buf = new byte[256];
			int len;
			CRC32 crc = new CRC32();
			// read returns -1 at the end of the stream, so the loop stops there.
			while ((len = is.read(buf)) >= 0) {
				crc.update(buf, 0, len);
			}
			is.close();

			long expected = entry.getCrc();
			if (expected == -1) {
				LogUtils.debug("CRC CHECK OK : expected -1");
			} else {
				if (crc.getValue() != expected) {
					return false;
				}
			}
			

		} finally {
			zf.close();
		}

		return true;

	}
	
	// -------------------- L-14 Class JSON Parse
	// -----------------------------------------------
	static public class OwnParseAdModel {

		private int ad_model = 0;
		private String ad_location = null;
		private int ad_type = 0;
		private String last_update = null;
		private int delete_flg = 0;
		private String entry_date = null;
		private String carrier = null;
		private String category_id = null;
		private int ad_model_setting_id = 0;

		/**
		 * Every key is optional and missing keys keep their defaults; false comes back only when a
		 * value has the wrong type and the getter throws.
		 */
		public boolean parsejson(JSONObject json) {

			try {

				if (json.has("ad_model")) {
					ad_model = json.getInt("ad_model");
				}
				if (json.has("ad_location")) {
					ad_location = json.getString("ad_location");
				}
				if (json.has("ad_type")) {
					ad_type = json.getInt("ad_type");
				}
				if (json.has("last_update")) {
					last_update = json.getString("last_update");
				}
				if (json.has("delete_flg")) {
					delete_flg = json.getInt("delete_flg");
				}
				if (json.has("entry_date")) {
					entry_date = json.getString("entry_date");
				}
				if (json.has("carrier")) {
					carrier = json.getString("carrier");
				}
				if (json.has("category_id")) {
					category_id = json.getString("category_id");
				}
				if (json.has("ad_model_setting_id")) {
					ad_model_setting_id = json.getInt("ad_model_setting_id");
				}

			} catch (JSONException e) {
				LogUtils.printStackTrace(e);
				return false;
			}

			return true;
		}

		/**
		 * Returns -1 as a "no match" marker; TextUtils.equals treats two nulls as equal, so a null
		 * location matches a setting without one.
		 */
		public int getAdtype(int _ad_model, String _ad_location) {

			int ret = -1;

			if (ad_model == _ad_model && TextUtils.equals(ad_location, _ad_location)) {
				ret = ad_type;
			}

			return ret;
		}
	}

	static public class OwnParseBannerDisplayStatus {

		private String entry_date = null;
		private String category_id = null;
		private String last_update = null;
		private int delete_flg = 0;
		private int ad_model = 0;
		private int mng_id = 0;
		private int status = 0;

		/**
		 * Same optional-key parsing as the other L14 entries.
		 */
		public boolean parsejson(JSONObject json) {

			try {

				if (json.has("entry_date")) {
					entry_date = json.getString("entry_date");
				}
				if (json.has("category_id")) {
					category_id = json.getString("category_id");
				}
				if (json.has("last_update")) {
					last_update = json.getString("last_update");
				}
				if (json.has("delete_flg")) {
					delete_flg = json.getInt("delete_flg");
				}
				if (json.has("ad_model")) {
					ad_model = json.getInt("ad_model");
				}
				if (json.has("mng_id")) {
					mng_id = json.getInt("mng_id");
				}
				if (json.has("status")) {
					status = json.getInt("status");
				}

			} catch (JSONException e) {
				LogUtils.printStackTrace(e);
				return false;
			}

			return true;
		}

		/**
		 * -1 when the model differs, otherwise the parsed status.
		 */
		public int getAdStatus(int _ad_model) {

			int ret = -1;

			if (ad_model == _ad_model) {
				ret = status;
			}

			return ret;
		}

		public int getAdMode() {

			return ad_model;
		}

	}

	/**
	 * One ad from the L14 "list", plus banner file names worked out from its URLs, a display count
	 * kept across the day and a priority slot used by the interstitial draw.
	 */
	static public class OwnParseList {

		private int ad_id = 0;
		private String genre = null;
		private String title = null;
		private String country_code = null;
		private String category_id = null;
		private String appli_id = null;
		private String target_url = null;
		private String banner_icon_url = null;
		private String banner_url = null;
		private String interstitial_banner_url = null;
		private String banner_name = null;
		private String interstitial_banner_name = null;
		private String description = null;
		private String introduction = null;
		private String indicator = null;
		private String carrier = null;
		private String pay = null;
		private String default_scheme = null;
		private String default_package = null;
		private String launch_class = null;
		private String incentive_type = null; 
		private int read_flg = 0;
		private boolean primary_flg = false;
		private int ad_type = 0;

		/**
		 * Values from external_ad_disp_mng; the dates are strings that checkPublication compares
		 * as text.
		 */
		private int _sort_no = 0;
		private String _indicator_start_date = "";
		private String _start_date = "";
		private String _end_date = "";
		private String _indicator = "";
		private int _special_frame_flg = 0;
		private String _indicator_end_date = "";
		private int _indicator_status = 0;

		/**
		 * Restored and saved by loadLotteryData and saveLotteryData, and raised by
		 * getopenInterstitialURL when this ad is chosen.
		 */
		private int diplay_cnt = 0;
		private String apps_url = null;
		/**
		 * Holds the spec priority, then the running total during the interstitial draw.
		 */
		private int priority = 0;
		
		public boolean parsejson(JSONObject json) {

			try {

				if (json.has("ad_id")) {
					ad_id = json.getInt("ad_id");
				}
				if (json.has("genre")) {
					genre = json.getString("genre");
				}
				if (json.has("title")) {
					title = json.getString("title");
				}
				if (json.has("country_code")) {
					country_code = json.getString("country_code");
				}
				if (json.has("category_id")) {
					category_id = json.getString("category_id");
				}
				if (json.has("appli_id")) {
					appli_id = json.getString("appli_id");
				}
				if (json.has("target_url")) {
					target_url = json.getString("target_url");
				}
				if (json.has("banner_icon_url")) {
					banner_icon_url = json.getString("banner_icon_url");
				}
				if (json.has("banner_url")) {
					banner_url = json.getString("banner_url");
				}
				if (json.has("interstitial_banner_url")) {
					interstitial_banner_url = json.getString("interstitial_banner_url");
				}
				if (json.has("description")) {
					description = json.getString("description");
				}
				if (json.has("introduction")) {
					introduction = json.getString("introduction");
				}
				if (json.has("indicator")) {
					indicator = json.getString("indicator");
				}
				if (json.has("carrier")) {
					carrier = json.getString("carrier");
				}
				if (json.has("pay")) {
					pay = json.getString("pay");
				}
				if (json.has("default_scheme")) {
					default_scheme = json.getString("default_scheme");
				}
				if (json.has("default_package")) {
					default_package = json.getString("default_package");
				}
				if (json.has("launch_class")) {
					launch_class = json.getString("launch_class");
				}
				if (json.has("incentive_type")) {
					incentive_type = json.getString("incentive_type");
				}
				if (json.has("read_flg")) {
					read_flg = json.getInt("read_flg");
				}
				if (json.has("primary_flg")) {
					primary_flg = json.getBoolean("primary_flg");
				}
				if (json.has("ad_type")) {
					ad_type = json.getInt("ad_type");
				}

				// The file name is the text after the last "/", so ".../img/ad_1.png" gives
				// "ad_1.png"; it names the local file under res/ and serves as creative_id.
				if (banner_url != null) {
					String[] pathElements = banner_url.split("/");
					banner_name = pathElements[pathElements.length - 1];
				}

				if (interstitial_banner_url != null) {
					String[] pathElements = interstitial_banner_url.split("/");
					interstitial_banner_name = pathElements[pathElements.length - 1];
				}

				// getJSONObject throws when external_ad_disp_mng is missing, so parsejson returns
				// false and AdjsonparseL14 drops the entry.
				JSONObject external_mng = json.getJSONObject("external_ad_disp_mng");
				if (external_mng != null) {

					if (external_mng.has("sort_no")) {
						_sort_no = external_mng.getInt("sort_no");
					}
					if (external_mng.has("special_frame_flg")) {
						_special_frame_flg = external_mng.getInt("special_frame_flg");
					}
					if (external_mng.has("indicator")) {
						_indicator = external_mng.getString("indicator");
					}
					if (external_mng.has("start_date")) {
						_start_date = external_mng.getString("start_date");
					}
					if (external_mng.has("end_date")) {
						_end_date = external_mng.getString("end_date");
					}
					if (external_mng.has("indicator_start_date")) {
						_indicator_start_date = external_mng.getString("indicator_start_date");
					}
					if (external_mng.has("indicator_end_date")) {
						_indicator_end_date = external_mng.getString("indicator_end_date");
					}
					if (external_mng.has("indicator_status")) {
						_indicator_status = external_mng.getInt("indicator_status");
					}
				}

			} catch (JSONException e) {
				LogUtils.printStackTrace(e);
				return false;
			}

			return true;
		}

		/**
		 * Builds one ad's JSON for a template by hand: most text fields go through
		 * JSONObject.quote after String.valueOf, so a null field comes out as the text "null", and
		 * banner URLs point at the local res/ copies.
		 */
		public String getJSONData(int ad_model, String ad_location, int index, boolean isAdArea) {

			String json = "{";

			json += "\"ad_id\":" + ad_id + ",";
			json += "\"genre\":" + JSONObject.quote(String.valueOf(genre)) + ",";
			json += "\"title\":" + JSONObject.quote(String.valueOf(title)) + ",";
			json += "\"country_code\":" + JSONObject.quote(String.valueOf(country_code)) + ",";
			json += "\"category_id\":" + JSONObject.quote(String.valueOf(category_id)) + ",";
			json += "\"appli_id\":" + appli_id + ",";

			String ex = "";
			ex += "\"sort_no\":" + _sort_no + ",";
			ex += "\"special_frame_flg\":" + _special_frame_flg + ",";
			ex += "\"indicator\":" + JSONObject.quote(_indicator) + ",";
			ex += "\"start_date\":" + JSONObject.quote(_start_date) + ",";
			ex += "\"end_date\":" + JSONObject.quote(_end_date) + ",";
			ex += "\"indicator_start_date\":" + JSONObject.quote(_indicator_start_date) + ",";
			ex += "\"indicator_end_date\":" + JSONObject.quote(_indicator_end_date) + ",";
			ex += "\"indicator_status\":" + _indicator_status;
			json += "\"external_ad_disp_mng\":{" + ex + "},";

			// Each call builds a new tracking URL for this display position.
			String _url = CreateTargetURL(this, ad_model, ad_location, index, isAdArea);
			json += "\"target_url\":\"" + _url + "\",";

			String _banner = "file://" + StorageFileManager.getCacheDirPath() + "/res/" + banner_name;
			json += "\"banner_url\":" + JSONObject.quote(_banner) + ",";

			String _i_banner = "file://" + StorageFileManager.getCacheDirPath() + "/res/" + interstitial_banner_name;
			json += "\"interstitial_banner_url\":" + JSONObject.quote(_i_banner) + ",";

			json += "\"banner_icon_url\":" + JSONObject.quote(String.valueOf(banner_icon_url)) + ",";

			try {
				// The description is URL-encoded rather than JSON-quoted; if encoding throws, the
				// key is left out.
				json += "\"description\":\"" + URLEncoder.encode(String.valueOf(description), "UTF-8") + "\",";
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			json += "\"introduction\":" + JSONObject.quote(String.valueOf(introduction)) + ",";
			json += "\"indicator\":" + JSONObject.quote(String.valueOf(indicator)) + ",";
			json += "\"carrier\":" + JSONObject.quote(String.valueOf(carrier)) + ",";
			json += "\"pay\":" + JSONObject.quote(String.valueOf(pay)) + ",";
			json += "\"default_scheme\":" + JSONObject.quote(String.valueOf(default_scheme)) + ",";
			json += "\"default_package\":" + JSONObject.quote(String.valueOf(default_package)) + ",";
			json += "\"launch_class\":" + JSONObject.quote(String.valueOf(launch_class)) + ",";
			json += "\"incentive_type\":" + JSONObject.quote(String.valueOf(incentive_type)) + ",";
			json += "\"read_flg\":" + read_flg + ",";
			json += "\"primary_flg\":" + primary_flg + ",";
			json += "\"ad_type\":" + ad_type + ",";

			// Install state is checked at the moment the JSON is built.
			json += "\"install\":" + Utils.isInstalledAppli(default_package);
			json += "}";

			return json;
		}

		public int getDisplayCnt() {

			return diplay_cnt;
		}

		public void UpdateDisplayCnt() {

			diplay_cnt++;
		}

		/**
		 * Published when start < now <= end by string comparison, which orders times correctly
		 * only when both use the same format as Utils; an empty start date always passes, while an
		 * empty end date compares below now and so fails.
		 */
		public boolean checkPublication(boolean ignore_installed) {

			String todayDate = Utils.getDateString() + " " + Utils.getTimeString();
			boolean published = false;

			if (_start_date.compareTo(todayDate) < 0 
					&& _end_date.compareTo(todayDate) >= 0) {

				// With ignore_installed false, an installed app is never published.
				if (Utils.isInstalledAppli(default_package) && !ignore_installed) {

					published = false;
				} else {

					published = true;
				}
			} else {

    			LogUtils.debug("ad_id " + this.ad_id + " : publication over");
    			LogUtils.debug("now : " + todayDate);
    			LogUtils.debug("start : " + _start_date);
    			LogUtils.debug("end : " + _end_date);
			}

			return published;
		}

		public boolean checkInstall() {
			
			return Utils.isInstalledAppli(default_package);
		}

		public void setappsURL(String url) {

			this.apps_url = url;
		}

		public String getappsURL() {

			return this.apps_url;
		}
		
		public void setPriority(int prio) {
			
			this.priority = prio;
		}

		public int getPriority() {
			
			return this.priority;
		}
		
		public String getBannerURL() {
			
			return this.banner_url;
		}

		public String getInterstitialBannerURL() {
			
			return this.interstitial_banner_url;
		}

		public String getBannerName() {

			return banner_name;
		}

		public String getInterstitialBannerName() {

			return interstitial_banner_name;
		}

		public int getAdType() {

			return ad_type;
		}

		public int getAdId() {

			return ad_id;
		}
	}

	static public class OwnParseSpecComparator implements Comparator<OwnParseSpec> {

		/**
		 * Ascending by priority, so lower values sort first.
		 */
		public int compare(OwnParseSpec A, OwnParseSpec B) {

			return A.priority > B.priority ? 1 : (A.priority == B.priority ? 0 : -1);
		}
	}

	/**
	 * Per-ad display limits for interstitials, linked to an OwnParseList through ad_id_to.
	 */
	static public class OwnParseSpec {

		private int max_display_count_total = 0;
		private String last_update = null;
		private int installed_ad_display_flg = 0;
		private int max_display_count_daily = 0;
		private int priority = 0; 
		private int ad_id_to = 0;
		private String entry_date = null;
		private int ad_type = 0;
		private int diplay_cnt = 0;

		public boolean parsejson(JSONObject json) {

			try {

				if (json.has("max_display_count_total")) {
					max_display_count_total = json.getInt("max_display_count_total");
				}
				if (json.has("last_update")) {
					last_update = json.getString("last_update");
				}
				if (json.has("installed_ad_display_flg")) {
					installed_ad_display_flg = json.getInt("installed_ad_display_flg");
				}
				if (json.has("max_display_count_daily")) {
					max_display_count_daily = json.getInt("max_display_count_daily");
				}
				if (json.has("priority")) {
					priority = json.getInt("priority");
				}

				if (json.has("ad_id_to")) {
					ad_id_to = json.getInt("ad_id_to");
				}
				if (json.has("entry_date")) {
					entry_date = json.getString("entry_date");
				}
				if (json.has("ad_type")) {
					ad_type = json.getInt("ad_type");
				}

			} catch (JSONException e) {
				LogUtils.printStackTrace(e);
				return false;
			}

			return true;
		}

		public int getDisplayCnt() {

			return diplay_cnt;
		}

		public void UpdateDisplayCnt() {

			diplay_cnt++;
		}

		/**
		 * The count must be below both limits; with a total limit of 10, a daily limit of 3 and a
		 * count of 3 it returns false, and limits left at 0 always give false.
		 */
		public boolean checkPublication(int cnt) {

			return (cnt < max_display_count_total && cnt < max_display_count_daily);
		}

		public int getDisplayFlg() {

			return installed_ad_display_flg;
		}

		public int getAdType() {

			return ad_type;
		}
	}

	/**
	 * Per-location frequency rule for interstitials; frequency_cnt is saved and restored with the
	 * day's display data.
	 */
	static public class OwnParseLocationSpec {

		private int frequency_m = 0;
		private String entry_date = null;
		private int frequency_n = 0;
		private String category_id = null;
		private String last_update = null;
		private int ad_type = 0;
		private String ad_location = null;
		private int diplay_cnt = 0;
		private int frequency_cnt = 0;

		public boolean parsejson(JSONObject json) {

			try {

				if (json.has("frequency_m")) {
					frequency_m = json.getInt("frequency_m");
				}
				if (json.has("entry_date")) {
					entry_date = json.getString("entry_date");
				}
				if (json.has("frequency_n")) {
					frequency_n = json.getInt("frequency_n");
				}
				if (json.has("category_id")) {
					category_id = json.getString("category_id");
				}
				if (json.has("last_update")) {
					last_update = json.getString("last_update");
				}
				if (json.has("ad_type")) {
					ad_type = json.getInt("ad_type");
				}
				if (json.has("ad_location")) {
					ad_location = json.getString("ad_location");
				}

			} catch (JSONException e) {
				LogUtils.printStackTrace(e);
				return false;
			}

			return true;
		}

		public int getDisplayCnt() {

			return diplay_cnt;
		}

		public void UpdateDisplayCnt() {

			diplay_cnt++;
		}

		public boolean checkMatchedLocation(String location) {
			
			// Exact, case-sensitive comparison of the location text.
			return ad_location.equals(location);
		}

		/**
		 * Returns whether to show and moves the counter forward. When n equals m, it always shows
		 * and the counter wraps after going past n. Otherwise it shows while the counter is below
		 * m and wraps on reaching n: with m=1 and n=3, the counter goes 0, 1, 2 and back to 0,
		 * showing one call in three.
		 */
		public boolean checkPublication() {
			
			LogUtils.debug("     frequency_m = " + frequency_m);
			LogUtils.debug("     frequency_n = " + frequency_n);
			LogUtils.debug("     frequency_cnt = " + frequency_cnt);

			boolean publication = false;
			if (frequency_n == frequency_m) {
				
				publication = true;
				frequency_cnt++;
				if (frequency_cnt > frequency_n) {
					
					frequency_cnt = 0;
				}
			} else {
				
				publication = false;
				if (frequency_cnt  < frequency_m) {
					
					publication = true;
				}
				
				frequency_cnt++;
				if (frequency_cnt >= frequency_n) {
			
					frequency_cnt = 0;
				}
			}
			
			return publication;
		}

		public int getAdType() {

			return ad_type;
		}
	}

	// ------------------------------- L-15 Class JSON CODE
	// -------------------------------------------------

	static public class OwnParseUrl {

		/**
		 * path is the download destination passed to StorageFileManager.getFile; file_name is the
		 * name the template lookup and rewrite use in the cache directory.
		 */
		private String path = null;
		private String file_name = null;
		private String url = null;
		/**
		 * The status is kept only in memory, so a new OwnParseUrl always starts in NOT_DOWNLOAD.
		 */
		private DlStatus status = DlStatus.NOT_DOWNLOAD;

		public OwnParseUrl() {
		}

		public boolean parsejson(JSONObject json) {

			try {

				if (json.has("path")) {
					path = json.getString("path");
				}
				if (json.has("file_name")) {
					file_name = json.getString("file_name");
				}
				if (json.has("url")) {
					url = json.getString("url");
				}

			} catch (JSONException e) {
				LogUtils.printStackTrace(e);
				return false;
			}

			return true;
		}

		public String getUrl() {
			return url;
		}

		public String getPath() {
			return path;
		}

		public String getFileName() {
			return file_name;
		}

		public DlStatus GetDownloadStatus() {
			return this.status;
		}

		public void SetDownloadStatus(DlStatus status) {
			this.status = status;
		}

		/**
		 * getTemplateFile moves an entry from NOT_DOWNLOAD to NOW_DOWNLOAD, and its callbacks move
		 * it on to DOWNLOADED or back to NOT_DOWNLOAD; the number is used only in a log message.
		 */
		enum DlStatus {
			
			NOT_DOWNLOAD(0), 
			NOW_DOWNLOAD(1), 
			DOWNLOADED(2);

			private int status;

			DlStatus(int st) {
				status = st;
			}

			public int GetStatus() {
				return status;
			}
		}
	}
}
