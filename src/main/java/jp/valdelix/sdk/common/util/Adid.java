/*
 * Finds, saves and removes an advertising-id record shared between the apps listed by the APP_A1
 * server call. getAdId and deleteAdId both begin with getAppliListWithNoLogin, which answers from
 * ValdelixCache when the list is cached and otherwise fetches and caches it, then walk each
 * entry's appli_id and default_package. Lookup asks the content-provider helper for every entry
 * first, keeping the greatest registtime, and only when nothing is found reads per-package text
 * files under the SDK's external storage directory, taking the first match in list order.
 * writeAdId calls the content-provider writer and then overwrites this app's own file.
 */
package jp.valdelix.sdk.common.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.valdelix.sdk.valdelix.ValdelixNetworkConsts;
import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixCache;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixProvider;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds the SDK type whose package name selects the external storage directory used
 * by the file methods, so it must be non-null before any of them run.
 */
public class Adid implements BaseColumns {

	private ValdelixConstsForSDK.SdkType _sdktype = null;

	public Adid(ValdelixConstsForSDK.SdkType sdktype){
		_sdktype = sdktype;
	}

	/**
	 * Appended by ValdelixProvider.getContentUri to build each app's provider URI for this table.
	 */
	public static final String TABLE_NAME = "valdelixAdid";

	/**
	 * Reads and deletes pass another app's id here, while the write path passes this app's own id,
	 * so each app writes only to its own table.
	 */
	private static String getContentUri(String appliId) {
		return ValdelixProvider.getContentUri(appliId, TABLE_NAME);
	}

	private String[] getAdidFromContentProvider(String appliId_from, String packageName) {
		return null;
	}

	private void writeAdIdOnContentProvider(String adIdFrom, String countryCode, String categoryId, String adType) {
	}

	private void deleteAdidFromContentProvider(String appliId_from, String packageName) {
	}

	/**
	 * Returns {adid_from, adtype, registtime} from the first row whose categoryid equals this
	 * SDK's category id, or null when the package is null or not installed, the query throws or
	 * yields no cursor, no row matches, or adid_from is empty.
	 */
	private String[] getAdidFromContentProvider_(String appliId_from, String packageName) {
		ContentResolver contentResolver = ValdelixSettings.getContext().getContentResolver();

		Cursor cursor = null;

		if (packageName == null || !Utils.isInstalledAppli(packageName)) return null;

			try {
				String where = "categoryid=?";
				String[] selectionArgs = { ValdelixSettings.getCategoryId() };

				try {
					// A failing query is swallowed here, leaving cursor null so the method falls
					// through to return null.
					cursor = contentResolver.query(Uri.parse(getContentUri(appliId_from)), null, where, selectionArgs, null);
				} catch (Exception e) {}

				if (cursor != null && cursor.moveToNext()) {
					String fromid = cursor.getString(cursor.getColumnIndex("adid_from"));
					String adtype = cursor.getString(cursor.getColumnIndex("adtype"));
					String registtime = cursor.getString(cursor.getColumnIndex("registtime"));
					if (!TextUtils.isEmpty(fromid)) {
						LogUtils.debug("ADID found (CP): " + appliId_from + " => " + fromid + "/" + adtype + "/" + registtime);
						return new String[]{fromid, adtype, registtime};
					}
				}
			} catch (Exception e) {
				LogUtils.printStackTrace(e);
			}finally {
				// Runs on the early return too, so the cursor is closed on every path.
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}

		return null;
	}

	/**
	 * Works on this app's own table: a row matching all three of adid_from, countrycode and
	 * categoryid only has its registtime refreshed, otherwise a new row with all four values and
	 * the current time is inserted.
	 */
	private void writeAdIdOnContentProvider_(String adIdFrom, String countryCode, String categoryId, String adType) {
		ContentResolver contentResolver = ValdelixSettings.getContext().getContentResolver();
		Uri uri = Uri.parse(getContentUri(ValdelixSettings.getAppliId()));

		Cursor cursor = null;
		try {
			String where = "adid_from=? and countrycode=? and categoryid=?";
			String[] selectionArgs = { adIdFrom, countryCode, categoryId };

			try {
				cursor = contentResolver.query(uri, null, where, selectionArgs, null);
			} catch (Exception e) {}

			// an existing entry only gets its registration time refreshed
			if (cursor != null){
				if (cursor.moveToNext()) {
					String fromid = cursor.getString(cursor.getColumnIndex("adid_from"));
					if (!TextUtils.isEmpty(fromid)) {
						ContentValues updateValues = new ContentValues();
						updateValues.put("registtime", "" + Calendar.getInstance().getTimeInMillis());
						contentResolver.update(uri, updateValues, where, selectionArgs);
						// Returning skips the insert below; the finally block still closes the
						// cursor.
						return;
					}
				}
			}
		} catch (Exception e) {
			LogUtils.printStackTrace(e);
		} finally {
			if (cursor != null && !cursor.isClosed()) cursor.close();
		}

		// Reached when the query failed, found no row, or the row had an empty adid_from.
		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put("adid_from", adIdFrom);
			contentValues.put("countrycode", countryCode);
			contentValues.put("categoryid", categoryId);
			contentValues.put("adtype", adType);
			// Stored as decimal epoch milliseconds in a string; getAdId compares these as strings,
			// which orders them correctly only while they have the same number of digits.
			contentValues.put("registtime", "" + Calendar.getInstance().getTimeInMillis());

			Uri newUri = contentResolver.insert(uri, contentValues);
			if (newUri == null) {
				// Thrown only to reach the catch below, so a failed insert is logged and never
				// reaches the caller.
				throw new ValdelixException("Failed to save adid.");
			}
			LogUtils.debug("wrote ADID: " + adIdFrom + "=>" + categoryId + "/" + adType);
		} catch (Exception e) {
			LogUtils.printStackTrace(e);
		}
	}

	/**
	 * Removes the given app's rows for this SDK's category id, but only when that app's package is
	 * installed; errors are ignored and a positive row count is logged.
	 */
	private void deleteAdidFromContentProvider_(String appliId_from, String packageName) {
		ContentResolver contentResolver = ValdelixSettings.getContext().getContentResolver();

			if (packageName == null || !Utils.isInstalledAppli(packageName)) return;

			String where = "categoryid=?";
			String[] selectionArgs = { ValdelixSettings.getCategoryId() };

			try {
				int ret = contentResolver.delete(Uri.parse(getContentUri(appliId_from)), where, selectionArgs);
				if (ret > 0){
					LogUtils.debug("deleted: " + packageName + "(" + appliId_from + ")");
				}
			} catch (Exception e) {}
	}

	/**
	 * 外部ストレージ
	 */
	private String[] getAdIdFromExternalStorage(String default_package) {

		// Reads the file named after default_package in the SDK package's directory, e.g.
		// "abc;JP;5;banner" with current category "5" yields {"abc", "banner"} and "abc;JP;5"
		// yields {"abc", null}; fewer than three fields or another category gives null.
		if (!Utils.canUseExternalStorage()) return null;

		File outDir = Utils.getExternalStorageDirectoryHandle(_sdktype.getPackageName());

		if (!outDir.exists()) return null;
		String filePath = outDir.getPath() + "/" + default_package + ".txt";
		File file = new File(filePath);
		if (!file.exists()) return null;

		try {
			InputStream in = new FileInputStream(file);
			// The buffer is sized from available() and filled by a single read before the stream
			// is closed.
			byte[] buf = new byte[in.available()];
			in.read(buf);
			in.close();
			String idString = new String(buf);
			if (idString != null) {
				// format: adIdFrom;countryCode;categoryId[;adType]
				String[] values = idString.split(";");
				if (values.length >= 3){
					String adIdFrom = values[0];
					String categoryId = values[2];
					String adType = null;
					if (values.length >= 4) adType = values[3];

					if (ValdelixSettings.getCategoryId().equals(categoryId)){
						LogUtils.debug("ADID found (ES): " + default_package + " => " + adIdFrom + "/" + adType);
						return new String[]{adIdFrom, adType};
					}
				}
			}
		} catch (Exception e) {
			LogUtils.printStackTrace(e);
		}

		return null;
	}

	/**
	 * Always writes the file named after this app's own package, replacing earlier content, so
	 * each app keeps one record that other apps find through its default_package.
	 */
	private void writeAdidOnExternalStorage(String adIdFrom, String countryCode, String categoryId, String adType) {

		if (!Utils.canUseExternalStorage()) return;

		File outDir = Utils.getExternalStorageDirectoryHandle(_sdktype.getPackageName());

		if (!outDir.exists()){
			outDir.mkdir();
		}

		String filePath = outDir.getPath() + "/" + ValdelixSettings.getContext().getPackageName() + ".txt";
		File file = new File(filePath);
		file.getParentFile().mkdir();

		try {
			FileOutputStream out = new FileOutputStream(file, false);
			OutputStreamWriter osw = new OutputStreamWriter(out, "UTF-8");
			BufferedWriter bw = new BufferedWriter(osw);

			// With a null adType only three fields are written, which the reader accepts as a
			// record with no ad type.
			String content = adIdFrom + ";" + countryCode + ";" + categoryId + (adType != null ? ";" + adType : "");
			bw.write(content);
			bw.flush();
			bw.close();

			LogUtils.debug("wrote ADID: " + filePath + " => " + adIdFrom + "/" + categoryId + "(" + adType + ")");
		} catch (Exception e) {
			LogUtils.printStackTrace(e);
		}
	}

	/**
	 * Deletes the default_package file if present; both outcomes are only logged.
	 */
	private void deleteAdidFromExternalStorage(String default_package){
		if (!Utils.canUseExternalStorage()) return;

		File outDir = Utils.getExternalStorageDirectoryHandle(_sdktype.getPackageName());

		if (!outDir.exists()) return;
		String filePath = outDir.getPath() + "/" + default_package + ".txt";
		File path = new File(filePath);
		if (path.exists()){
			if (path.delete()){
				LogUtils.debug("deleted: " + filePath);
			} else {
				LogUtils.debug("delete failed: " + filePath);
			}
		}
	}

	/**
	 * ・外部ストレージからADIDを取得し返す。(優先度：低)
	 * ・cp(アプリリンク)からADIDを取得し返す。(優先度：高)
	 *   複数のアプリリンク有効アプリから取得できる場合は、最も最近登録されたADIDを返す。
	 */
	public void getAdId(final ValdelixNetworkHandler responseHandler) {

		// Only a JSONArray response leads to a callback on responseHandler; any other response
		// type leaves it uncalled.
		ValdelixNetworkHandler handler = new ValdelixNetworkHandler(){
			@Override
			public void onSuccess(Object response) {

				if (response instanceof JSONArray){
					JSONArray appli_list = (JSONArray)response;
					List<String[]> from_list = new ArrayList<String[]>();
					// Entries missing appli_id or default_package are logged and skipped; the rest
					// keep list order, which decides the external storage winner.
					for (int i = 0; i < appli_list.length(); i++){
						try {
							JSONObject obj = appli_list.getJSONObject(i);
							String appli_id = obj.getString("appli_id");
							String packageName = obj.getString("default_package");
							from_list.add(new String[]{appli_id, packageName});
						} catch (Exception e) {
							LogUtils.printStackTrace(e);
						}
					}

					// CPからADIDを検索
					LogUtils.debug("### Serching ADID from ContentProvider.");
					String[] appliid_from = null;
					for(String[] appli: from_list){
						String[] from = getAdidFromContentProvider(appli[0], appli[1]);
						// Keeps the record whose registtime string compares greatest, e.g. "1300"
						// beats "1234"; equal times keep the earlier entry because the comparison
						// is strict.
						if (from != null && (appliid_from == null || from[2].compareTo(appliid_from[2]) > 0)){
							appliid_from = from;
						}
					}

					if (appliid_from != null){
						LogUtils.debug("### found (" + appliid_from[0] + "/" + appliid_from[1] + ")");
						if (responseHandler != null){
							// The provider result has three elements: id, ad type and registration
							// time.
							responseHandler.onSuccess(appliid_from);
						}
						return;
					}

					LogUtils.debug("### not found.");
					LogUtils.debug("### Serching ADID from ExternalStorage.");

					// 外部ストレージからADIDを検索
					for(String[] appli: from_list){
						// The first listed app with a matching file wins with no time comparison,
						// and its result has two elements.
						String[] from = getAdIdFromExternalStorage(appli[1]);
						if (from != null){
							appliid_from = from;
							break;
						}
					}

					if (appliid_from != null){
						LogUtils.debug("### found (" + appliid_from[0] + "/" + appliid_from[1] + ")");
						if (responseHandler != null){
							responseHandler.onSuccess(appliid_from);
						}
						return;
					}

					LogUtils.debug("### not found.");

					if (responseHandler != null){
						// Null signals that no id was found, which is distinct from onFailure,
						// used only when the list fetch fails.
						responseHandler.onSuccess(null);
					}
				}
			}

			@Override
			public void onFailure(Throwable error) {
				LogUtils.printStackTrace(error);
				if (responseHandler != null){
					responseHandler.onFailure(error);
				}
			}
		};

		getAppliListWithNoLogin(handler);
	}

	/**
	 * ADIDを保存(書き込み)する。
	 * アプリで使用しているADIDが新しく取得されたことを通知・共有する。
	 * DBと外部ストレージに保存する。
	 */
	public void writeAdId(String adIdFrom, String countryCode, String categoryId, String adType){

		writeAdIdOnContentProvider(adIdFrom, countryCode, categoryId, adType);
		writeAdidOnExternalStorage(adIdFrom, countryCode, categoryId, adType);
	}

	/**
	 * ADIDを削除する。
	 */
	public void deleteAdId() {

		// For every listed app, removes its provider rows and deletes its file only when the file
		// holds a record for the current category, so files for other categories are kept.
		ValdelixNetworkHandler handler = new ValdelixNetworkHandler(){
			@Override
			public void onSuccess(Object response) {

				if (response instanceof JSONArray){
					JSONArray appli_list = (JSONArray)response;
					for(int i = 0; i < appli_list.length(); i++){
						try {
							JSONObject obj = appli_list.getJSONObject(i);
							String appli_id = obj.getString("appli_id");
							String default_package = obj.getString("default_package");

							// CP上のデータを削除
							deleteAdidFromContentProvider(appli_id, default_package);

							// 外部ストレージ上のデータを削除
							String[] values = getAdIdFromExternalStorage(default_package);
							if (values != null) {
								deleteAdidFromExternalStorage(default_package);
							}
						}catch (Exception e) {
							LogUtils.printStackTrace(e);
						}
					}
				}
			}

			@Override
			public void onFailure(Throwable error) {
				// A list fetch failure is only logged, since this method takes no callback.
				LogUtils.printStackTrace(error);
			}
		};

		getAppliListWithNoLogin(handler);
	}

	/**
	 * no-login 版 appliリスト取得API
	 */
	private void getAppliListWithNoLogin(final ValdelixNetworkHandler handler) {

		// A cached list skips the HTTP call and reaches handler before this method returns.
		JSONArray app_list = (JSONArray) ValdelixCache.getCache("APP_A1");
		if (app_list != null){
			LogUtils.debug("=== get Appli list (APP_A1) : cached");
			handler.onSuccess(app_list);
			return;
		}

		LogUtils.debug(">>> get Appli list (APP_A1)");
		ValdelixHttpClient client = ValdelixHttpClient.getValdelixHttpClientInstance(ValdelixNetworkConsts.sdkType);
		List<BasicNameValuePair> paramJson = new ArrayList<BasicNameValuePair>();

		// The user-agent parameters are the only query parameters sent.
		paramJson.addAll(ValdelixSettings.getUaParamsGET());

		client.get(ValdelixApiUrl.URL.APP_A1_APP_INFO.getUrl(),paramJson,
				new ValdelixHttpJsonResponseHandler() {
					@Override
					protected void onSuccess(JSONObject response) {
						try {
							// A response without "list" reports a JSONException through onFailure
							// and leaves the cache unset, so the next call goes to the network
							// again.
							JSONArray list = response.getJSONArray("list");
							// Caching before the callback lets later getAdId and deleteAdId calls
							// reuse the list.
							ValdelixCache.setCache("APP_A1", list);
							LogUtils.debug("<<< get Appli list (APP_A1)");
							if (handler != null) {
								handler.onSuccess(list);
							}

						} catch (JSONException e) {
							if (handler != null) {
								handler.onFailure(e);
							}
						}
					}

					@Override
					protected void onFailure(Throwable error, JSONObject response) {
						if (handler != null) {
							handler.onFailure(error);
						}
					}
				});
	}

}
