/*
 * Runs the recommend SDK's server traffic: it initializes the SDK, opens banner, screen and
 * interstitial ads once the server confirms content, caches which advertised apps are installed,
 * preloads native ad data and queries display status. Nearly every public method follows the same
 * path. It checks initialization, then waits on an inherited step (waitForLogin, getAdStatus,
 * getCategoryIdandCountryId) or on ValdelixMutex, sends an HTTP request, and passes the result or
 * error back through a ValdelixNetworkHandler or ValdelixListenerContainer. Shared state lives in
 * the SDK-specific SharedPreferences (via _work), in ValdelixCache entries and in the isClosed
 * flag. initialize is expected to finish before the other calls, which reject work while
 * Utils.initCheck fails.
 */
package jp.valdelix.sdk.recommend;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixCache;
import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixMutex;
import jp.valdelix.sdk.common.ValdelixMutexCheckHandler;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWorks;
import jp.valdelix.sdk.common.adview.ValdelixAdViewArea;
import jp.valdelix.sdk.common.adview.ValdelixAdViewInterstitial;
import jp.valdelix.sdk.common.adview.ValdelixAdViewOwn;
import jp.valdelix.sdk.common.adview.ValdelixAdViewScreen;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.Adid;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.StorageFileManager;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.recommend.RecommendNetwork.AdDisplayStatus;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends ValdelixCore, which supplies _work, _sdkType, getHttpClient, waitForLogin, getAdStatus,
 * getAppliList, isInstalledAppli and getCategoryIdandCountryId used throughout.
 */
public class RecommendNetworkCore extends ValdelixCore {
	
	/**
	 * ValdelixCache key for the list of installed ad ids; makeInstalledAppliList writes it and
	 * getInstalledAdidList reads it.
	 */
	private static final String L7_INSTALLED_ADID_CACHE_KEY = "packageInstalled_L7";
	/**
	 * _sdkType must be assigned before getSDKSharedPreferences is called with it, so every prefs
	 * read and write in this class uses the recommend SDK's own preference file.
	 */
	public RecommendNetworkCore() {
		_work = new ValdelixWorks();
		_sdkType = RecommendNetworkConsts.sdkType;
		_work.setSharedPreferences(Utils.getSDKSharedPreferences(_sdkType));
	}
	
	/**
	 * Returns the decrypted init flag, or null when Utils.initCheck fails or nothing has been
	 * stored yet. The key string passed to decryptAES128 must match the one used in encryptAES128
	 * inside initialize, or the stored flag can't be read back.
	 */
	public String getInitializeFlg() {
		String initializeFlag = null;
		if(Utils.initCheck()){
			String encInitializeFlg = _work.getSharedPrefs(RecommendNetworkConsts.initializeFlgPrefKey);
			if(encInitializeFlg != null){
				initializeFlag = EncryptionUtils.decryptAES128("RecommendInitializedFlg", encInitializeFlg);
			}
		
		}
		return initializeFlag;
	}
	
	/**
	 * Counts as initialized only when the flag decrypts to exactly "1"; null or any other text
	 * means not initialized.
	 */
	private boolean isInitialized() {
		String initializeFlg = getInitializeFlg();
		return (initializeFlg != null && initializeFlg.equals("1"));
	}
	/**
	 * The chain runs in this order: the category/country fetch, then (only if the install has
	 * never been posted) postInstallApplication, then the encrypted init flag is written. The
	 * handler then gets the udid. Any failure goes straight to handler.onFailure, and handler may
	 * be null.
	 */
	public void initialize(final ValdelixNetworkHandler handler) {
		

		// Only this success path writes the init flag. After a failed install post, isInitialized
		// stays false, so the next initialize call runs the whole chain again.
		final ValdelixNetworkHandler postInstallFinishHandler = new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object result) {
				
				_work.putSharedPrefs(RecommendNetworkConsts.initializeFlgPrefKey,
						EncryptionUtils.encryptAES128("RecommendInitializedFlg", "1"));
				
				LogUtils.debug("########## recommend initialize finished. ##########");
				
				if (handler != null) {
					handler.onSuccess(ValdelixSettings.getUdid());
				}				
			}
			
			@Override
			public void onFailure(Throwable e) {
				
				
				LogUtils.debug("### failed to postInstallApplication.");
				
				if (handler != null) {
					handler.onFailure(e);
				}
			}
		};
		
		final ValdelixNetworkHandler getCategoryIdFinishHandler = new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object result) {

				// Reads the boolean written after a successful install post and defaults to false
				// when it is absent. The else branch finishes without writing the init flag, so
				// isInitialized keeps whatever value it already had.
				boolean postInstalled = _work.getSharedPreferences().getBoolean(RecommendNetworkConsts.installFlgPrefKey, false);
				if(postInstalled != true){
	                postInstallApplication(postInstallFinishHandler);
	                
	            }
	            else{
	    			LogUtils.debug("########## recommend initialize finished. ##########");
	    			if (handler != null) {
	    				handler.onSuccess(ValdelixSettings.getUdid());
	    			}	   
	            }						
			}
			
			@Override
			public void onFailure(Throwable e) {


				LogUtils.debug("### failed to get category_id/country_id.");
				
				if (handler != null) {
					handler.onFailure(e);
				}
			}
		};

		LogUtils.debug("########## recommend initialize started. ##########");		
	
		// Both the flag and a non-null udid are required to skip the network. A stored flag with a
		// null udid still goes through the category/country fetch.
		if (isInitialized() && (ValdelixSettings.getUdid() != null)) {
			LogUtils.debug("########## recommend already initialized. ##########");
			if (handler != null) {
				handler.onSuccess(ValdelixSettings.getUdid());
			}
		}
		
		else {

			getCategoryIdandCountryId(getCategoryIdFinishHandler);		
		}
	}

	
	/**
	 * Asks Adid for the advertising id asynchronously and posts it with postInstallRegist. Only
	 * after the server accepts does it clear the stored ad id and set the install flag.
	 */
	private void postInstallApplication(final ValdelixNetworkHandler handler) {

		ValdelixNetworkHandler postInstallHandler = new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object result) {

				// Deleting the stored ad id and setting installFlgPrefKey to true happen only on
				// success. A failed post leaves both untouched, so the next initialize posts
				// again.
				Adid adid = new Adid(_sdkType);
				adid.deleteAdId();
				LogUtils.debug("post install regist.");			
				_work.putSharedPrefs(RecommendNetworkConsts.installFlgPrefKey, true);
		
                if (handler != null) {
        			handler.onSuccess(true);
        		}
	            
			}
			
			@Override
			public void onFailure(Throwable e) {
				if (handler != null) {
					handler.onFailure(e);
				}					
			}
		};
		
		ValdelixNetworkHandler adidGetHandler = new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object result) {
				// The Adid result is read as a String[] holding the id at index 0 and a second
				// value at index 1. A null result sends both as null rather than failing.
				String ad_id = null;
				String ad_id_from = null;
				if (result != null) {
					String[] adidinfo = (String[])result;
					ad_id = adidinfo[0]; 
					ad_id_from = adidinfo[1];
				}
				postInstallRegist(ad_id, ad_id_from, postInstallHandler);
			}
			@Override
			public void onFailure(Throwable e) {
				if (handler != null) {
					handler.onFailure(e);
				}
			}
		};
		Adid adid = new Adid(_sdkType);
		adid.getAdId(adidGetHandler);
	}
	
	/**
	 * Builds a POST from the category id, the two Adid values, the udid and the UA POST params. It
	 * reports success only for a fully matching response. A missing "status" or "error_code" key
	 * raises JSONException, which is passed to the handler.
	 */
	private void postInstallRegist(String ad_id, String ad_id_from, final ValdelixNetworkHandler handler) {
		

		List<BasicNameValuePair> paramslist = new ArrayList<BasicNameValuePair>();
		
		paramslist.add(new BasicNameValuePair("category_id",ValdelixSettings.getCategoryId()));
		paramslist.add(new BasicNameValuePair("ad_id_from",ad_id));
		paramslist.add(new BasicNameValuePair("ad_type",ad_id_from));
		paramslist.add(new BasicNameValuePair("udid",ValdelixSettings.getUdid()));		
		paramslist.addAll(ValdelixSettings.getUaParamsPOST());
		
		ValdelixHttpClient client = getHttpClient();
		client.post(ValdelixApiUrl.URL.RECOMMEND_L1_APP_INSTALL.getUrl(), paramslist,
				new ValdelixHttpJsonResponseHandler() {

					@Override
					protected void onSuccess(JSONObject responseJson) {
						try {

							
							// Both conditions must hold. For example, status true with any
							// error_code string other than "100000000" is reported as
							// VALDELIX_UNEXPECTED_ERROR.
							if (responseJson.getBoolean("status") == true && "100000000".equals(responseJson.getString("error_code"))) {
								if (handler != null) {
									
									handler.onSuccess(true);
								}
							}
							else {
								if (handler != null) {
									handler.onFailure(new ValdelixException(
											ErrorCode.VALDELIX_UNEXPECTED_ERROR));
								}
							}
						} catch (JSONException e) {
							if (handler != null) {
								handler.onFailure(e);
							}
						}
						
					}

					@Override
					protected void onFailure(Throwable error, JSONObject json) {
						if (handler != null) {
							handler.onFailure(error);
						}
					}

				});
	}
	/**
	 * Delegates to openAdAreaOnScreen with a null parent and rect and alpha 0, so the screen ad
	 * comes with no caller-supplied placement.
	 */
	public void openAdScreen(final Activity activity, AdModel model, String adLocation, AdVerticalAlign valign,
			final ValdelixListenerContainer container) {
		openAdAreaOnScreen(activity,null,null,model,adLocation,valign,0,container);
	}
	/**
	 * First asks getAdStatus whether the given model has content, and only then creates a
	 * ValdelixAdViewArea. A status other than Integer 1 is reported as VALDELIX_NO_AD_CONTENT
	 * through OnClosedWithError, not OnFailedOpen.
	 */
	public void openAdArea(final Activity activity, final ViewGroup parent, final Rect r,
			AdModel model, final String adLocation, final AdVerticalAlign vAlign,
			final ValdelixListenerContainer container){
		
		if (Utils.initCheck(container)) {

			if (activity == null) {

				// A null activity is reported with the error code, message and exception together,
				// and no status request is made.
				container.OnFailedOpen(ErrorCode.VALDELIX_PARAMETER_ERROR.getValue(),
		    			ErrorCode.VALDELIX_PARAMETER_ERROR.getMessage(), new ValdelixException(
		    					ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));

				return;
			}
			
			ValdelixNetworkHandler getstatHandler = new ValdelixNetworkHandler() {
				@Override
				public void onSuccess(Object result) {
					boolean isStatus = false;
					// Only an Integer equal to 1 counts as available. A Boolean true, a null or an
					// Integer 2 all fall into the no-content branch.
					if(result instanceof Integer){
						Integer isStatus_i = (Integer)result;
						isStatus = (isStatus_i.intValue()==1?true:false);
					}
					if(isStatus){
						
						// The view is built and opened on the activity's UI thread, because
						// Android view work must run there no matter which thread delivered the
						// status callback.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ValdelixAdViewArea ava = new ValdelixAdViewArea(activity, _sdkType, container);
								ava.open(parent,r, model, adLocation, vAlign);
							}
						});
					}
					else{
						if(container!=null){
							container.OnClosedWithError(ErrorCode.VALDELIX_NO_AD_CONTENT.getValue(),
								ErrorCode.VALDELIX_NO_AD_CONTENT.getMessage());
						}
					}
				}
				@Override
				public void onFailure(Throwable e) {
					if(container!=null)container.OnFailedOpen(e);
				}
			};
			this.getAdStatus(model, getstatHandler);
			
		}
	}
	
	/**
	 * Opening needs two server checks: getAdStatus for INTERSTITIAL must return 1, and then
	 * drawInterstitialFlag must report a non-empty list. If either fails, the container gets
	 * VALDELIX_NO_AD_CONTENT through OnClosedWithError.
	 */
	public void openInterstitial(final Activity activity, final String adLocation,
    		final int alpha, final ValdelixListenerContainer container) {

		if (Utils.initCheck(container)) {
			
			if (activity == null) {

				if (container != null) {
					container.OnFailedOpen(new ValdelixException(
							ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
				}
				return;
			}
			
			ValdelixNetworkHandler drawHandler = new ValdelixNetworkHandler() {
				@Override
				public void onSuccess(Object result) {
					boolean isStatus = false;
					// drawInterstitialFlag delivers a Boolean (true when the server list has
					// entries). Any non-Boolean result is treated as false.
					if(result instanceof Boolean){
						Boolean isStatus_b = (Boolean)result;
						isStatus = isStatus_b.booleanValue();
					}
					if(isStatus){
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ValdelixAdViewInterstitial avi = new ValdelixAdViewInterstitial(activity, _sdkType, container);
								avi.open(alpha, adLocation);

							}
						});
					}
					else{
						if(container!=null){
							container.OnClosedWithError(ErrorCode.VALDELIX_NO_AD_CONTENT.getValue(),
								ErrorCode.VALDELIX_NO_AD_CONTENT.getMessage());
						}
					}
				}
				@Override
				public void onFailure(Throwable e) {
					if(container!=null)container.OnFailedOpen(e);
				}
			};
			
			// Runs first. Only on status 1 does it start the second request, so drawHandler is
			// never reached when getAdStatus reports no content.
			ValdelixNetworkHandler getstatHandler = new ValdelixNetworkHandler() {
				@Override
				public void onSuccess(Object result) {
					boolean isStatus = false;
					if(result instanceof Integer){
						Integer isStatus_i = (Integer)result;
						isStatus = (isStatus_i.intValue()==1?true:false);
					}
					if(isStatus){
						drawInterstitialFlag(adLocation, drawHandler);
					}
					else{
						if(container!=null){
							container.OnClosedWithError(ErrorCode.VALDELIX_NO_AD_CONTENT.getValue(),
								ErrorCode.VALDELIX_NO_AD_CONTENT.getMessage());
						}
					}
				}
				@Override
				public void onFailure(Throwable e) {
					if(container!=null)container.OnFailedOpen(e);
				}
			};
			this.getAdStatus(AdModel.INTERSTITIAL, getstatHandler);
			
		}
	}
	
	/**
	 * Same status gate as openAdArea, but it opens a ValdelixAdViewScreen via openActivity. Here
	 * the no-content case is reported through OnFailedOpen with code, message and exception.
	 */
	public void openAdAreaOnScreen(final Activity activity, final ViewGroup parent, final Rect r,
			AdModel model, final String adLocation, final AdVerticalAlign vAlign, final int alpha,
			final ValdelixListenerContainer container){
		
		if (Utils.initCheck(container)) {
			
			if (activity == null) {

				if (container != null) {
					container.OnFailedOpen(new ValdelixException(
							ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
				}
				return;
			}
			
			
			ValdelixNetworkHandler getstatHandler = new ValdelixNetworkHandler() {
				@Override
				public void onSuccess(Object result) {
					boolean isStatus = false;
					if(result instanceof Integer){
						Integer isStatus_i = (Integer)result;
						isStatus = (isStatus_i.intValue()==1?true:false);
					}
					if(isStatus){
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ValdelixAdViewScreen avs = new ValdelixAdViewScreen(activity, _sdkType, container);
								avs.openActivity(parent,r, model, adLocation, vAlign);
							}
						});
					}
					else{
						if(container!=null){
							container.OnFailedOpen(ErrorCode.VALDELIX_NO_AD_CONTENT.getValue(),
								ErrorCode.VALDELIX_NO_AD_CONTENT.getMessage(),
								new ValdelixException(ErrorCode.VALDELIX_NO_AD_CONTENT));
						}
					}
				}
				@Override
				public void onFailure(Throwable e) {
					if(container!=null)container.OnFailedOpen(e);
				}
			};
			this.getAdStatus(model, getstatHandler);			
		}
	}
	
	
	/**
	 * After waitForLogin, sends a GET to the L2 index URL and reports true or false for whether
	 * the response "list" array is non-empty. A response without "list" produces a JSONException
	 * through onFailure. The login result object is not inspected, so any onSuccess from
	 * waitForLogin goes ahead with the request.
	 */
	public void drawInterstitialFlag(final String adLocation,
			final ValdelixNetworkHandler handler) {
		
		final ValdelixHttpJsonResponseHandler interstitialFlagJsonHandler = new ValdelixHttpJsonResponseHandler() {

			@Override
			protected void onSuccess(JSONObject responseJson) {
				try {
					JSONArray list = responseJson.getJSONArray("list");
					handler.onSuccess((list.length() > 0));
				} catch (JSONException e) {
					handler.onFailure(e);
				}
			}

			@Override
			protected void onFailure(Throwable error, JSONObject json) {
				handler.onFailure(error);
			}
		};

		final ValdelixNetworkHandler onLoginHandler = new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object result) {
			    String append_url = ValdelixApiUrl.URL.RECOMMEND_L2_APP_INDEX.getUrl();
	            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
	            params.add(new BasicNameValuePair("is_sdk","1"));
	            params.add(new BasicNameValuePair("test_flg","1"));
	            params.add(new BasicNameValuePair("ad_location",adLocation));
	            params.add(new BasicNameValuePair("ad_model",AdModel.INTERSTITIAL.getAdModelString()));
	            // Installed ids come from the cache and form an empty list when nothing is cached.
	            // Each non-empty id becomes its own repeated install_ad_id_list[] parameter; for
	            // example, ["12", "", "34"] adds two parameters.
	            List<String> installedAdidList = getInstalledAdidList();
	            Iterator<String> i = installedAdidList.iterator();
	            while(i.hasNext()){
	            	String ad_id = i.next();
	            	if(ad_id!=null && !ad_id.equals("") && params!=null){
	            		params.add(new BasicNameValuePair("install_ad_id_list[]",ad_id));
	            	}
	            }
	            
				ValdelixHttpClient client = getHttpClient();
				client.get(append_url, params, interstitialFlagJsonHandler);
			}

			@Override
			public void onFailure(Throwable e) {
				if (handler != null)
					handler.onFailure(e);
			}
		};
		waitForLogin(onLoginHandler);
	}
		
	/**
	 * Evaluates to 259200 (60*60*24*3) and is the keep time for every installed-id cache write in
	 * this class.
	 */
	private static final int DEFAULT_INSTALLED_CACHE_KEEP_SECOND = 60*60*24*3;
	/**
	 * Fetches the app list and rebuilds the installed-id cache from it. On failure the error is
	 * only logged and any existing cache entry is left as it was.
	 */
	public void makeInstalledPackagesCache() {
		
		final ValdelixNetworkHandler appliListHandler;
		appliListHandler = new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object result) {
				JSONArray list = (JSONArray)result;
				RecommendNetworkCore.this.makeInstalledAppliList(list);
			}
			
			@Override
			public void onFailure(Throwable e) {
				LogUtils.printStackTrace(e);
			}
		};
		getAppliList(appliListHandler);
	}
	/**
	 * Pairs each listed ad_id with its default_package, checks whether that package is installed
	 * and caches the ids that pass. A null list stores an empty list, so readers see no installed
	 * ids instead of an old value.
	 */
	@SuppressWarnings("unchecked")
	private void makeInstalledAppliList(JSONArray list){
		Map<String,String> packageMap = new HashMap<String, String>();
		Map<String,String> adidMap = new HashMap<String, String>();
		if (list != null) {
			for (int i = 0; i < list.length(); i++) {
				// An element missing "default_package" or "ad_id" throws here, is logged and
				// skipped, and the loop goes on with the next element.
				try {
					JSONObject json = list.getJSONObject(i);
					Object default_package = json.get("default_package");
					String ad_id = json.getString("ad_id");
					if(default_package != null && default_package != JSONObject.NULL && ad_id != null && ad_id != JSONObject.NULL){
						// Keying on ad_id plus "_" plus package drops exact duplicates. Two
						// entries {ad_id "5", default_package "com.a"} collapse into the key
						// "5_com.a", so "5" can be added at most once for that package.
						String mapkey = ad_id + "_" + (String)default_package;
						packageMap.put(mapkey,(String)default_package);
						adidMap.put(mapkey, ad_id);
					}		
				}catch(JSONException e) {
					LogUtils.printStackTrace(e);
				}
			}
			List<String> installedAdidList = new ArrayList<String>();
			for(String key : packageMap.keySet()){
				if(isInstalledAppli(packageMap.get(key))){
					installedAdidList.add(adidMap.get(key));
				}
			}
			ValdelixCache.setCache(L7_INSTALLED_ADID_CACHE_KEY, installedAdidList,DEFAULT_INSTALLED_CACHE_KEEP_SECOND);
		}
		else{
			ValdelixCache.setCache(L7_INSTALLED_ADID_CACHE_KEY, new ArrayList<String>(),DEFAULT_INSTALLED_CACHE_KEEP_SECOND);
		}
	}
	/**
	 * Never returns null: a missing or expired cache entry yields a fresh empty list, so callers
	 * such as drawInterstitialFlag can iterate without checks.
	 */
	@SuppressWarnings("unchecked")
	public static List<String> getInstalledAdidList(){
		List<String> retval = (List<String>)ValdelixCache.getCache(L7_INSTALLED_ADID_CACHE_KEY);
		if(retval==null)retval = new ArrayList<String>();
		return retval;
	}
	
	/**
	 * Waits for login, then sends a GET to the L11 read-check URL with ad_model, ad_location and
	 * the UA GET params. It reports the integer "unread_count". A false login result becomes a
	 * "Login failed" exception.
	 */
	public void getUnreadCount(AdModel adModel, String adLocation,
			final ValdelixNetworkHandler handler) {
		if (Utils.initCheck(handler)) {
			final ValdelixHttpJsonResponseHandler checkListHandler;
			checkListHandler = new ValdelixHttpJsonResponseHandler() {

				@Override
				protected void onSuccess(JSONObject responseJson) {
					try {
						int count = responseJson.getInt("unread_count");
						handler.onSuccess(count);
					} catch (JSONException e) {
						if (handler != null) {
							handler.onFailure(e);
						}
					}
				}

				@Override
				protected void onFailure(Throwable error, JSONObject json) {
					if (handler != null) {
						handler.onFailure(error);
					}
				}
			};

			ValdelixNetworkHandler onLoginHandler = new ValdelixNetworkHandler() {
				@Override
				public void onSuccess(Object result) {
					// waitForLogin's result is unboxed as a Boolean, and only true sends the
					// request.
					boolean isLogin = (Boolean)result;
					if(isLogin){
						ValdelixHttpClient client = getHttpClient();
						List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
						parameters.add(new BasicNameValuePair("ad_model",adModel.getAdModelString()));
						parameters.add(new BasicNameValuePair("ad_location",adLocation));
						parameters.addAll(ValdelixSettings.getUaParamsGET());
						client.get(ValdelixApiUrl.URL.RECOMMEND_L11_APP_READ_CHECKALLREAD.getUrl(),parameters,checkListHandler);
					}else{
						if (handler != null) {
							handler.onFailure(new ValdelixException("Login failed"));
						}
					}
				}

				@Override
				public void onFailure(Throwable e) {
					if (handler != null){
						handler.onFailure(e);
					}						
				}
			};
			waitForLogin(onLoginHandler);
		}
	}
	
	/**
	 * Serves the L14 display data from ValdelixCache when a cached object with a "list" key
	 * exists. Otherwise it logs in and fetches it. Either way the JSON goes through
	 * AdjsonparseL14, which reports through _handler.
	 */
	public void getAdDataList_L14(final ValdelixNetworkHandler handler) {
		if (Utils.initCheck(handler)) {

			// Wraps the caller's handler so the parser can call back without null checks, because
			// the caller's handler may be null.
			final ValdelixNetworkHandler _handler;
			_handler = new ValdelixNetworkHandler(){

				@Override
				public void onSuccess(Object result) {
					if (handler != null) handler.onSuccess(result);
				}

				@Override
				public void onFailure(Throwable e) {
					if (handler != null) handler.onFailure(e);
				}
				
			};
			
			JSONObject json = (JSONObject)ValdelixCache.getCache(ValdelixAdViewOwn.L14_ADDATA_DISPLAY_FOR_KEY);
    		LogUtils.debug("########## L-14 chache json : "+json);
			// A cached object without "list" is not trusted and causes a network fetch instead.
			if(json!=null && json.has("list")){
				LogUtils.debug("=== get Appli list (L14_ADDATA_DISPLAY_FOR_KEY)"+" : "+"cached");
				ValdelixAdViewOwn.AdjsonparseL14(json, _handler);
				return;
			}

			final ValdelixHttpJsonResponseHandler checkListHandler = new ValdelixHttpJsonResponseHandler() {
				@Override
				protected void onSuccess(JSONObject responseJson) {
					ValdelixAdViewOwn.AdjsonparseL14(responseJson, _handler);
				}

				@Override
				protected void onFailure(Throwable error, JSONObject json) {
					if (handler != null) handler.onFailure(error);
				}
			};

			ValdelixNetworkHandler onLoginHandler = new ValdelixNetworkHandler() {
				@Override
				public void onSuccess(Object result) {
					boolean isLogin = (Boolean)result;
					if(isLogin){
						ValdelixHttpClient client = getHttpClient();
						List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();

						parameters.addAll(ValdelixSettings.getUaParamsGET());
						client.get(ValdelixApiUrl.URL.RECOMMEND_L14_APP_DATA_FOR_DISPLAY.getUrl(),parameters,checkListHandler);
					}else{
						if (handler != null) {
							handler.onFailure(new ValdelixException("Login failed"));
						}
					}
				}

				@Override
				public void onFailure(Throwable e) {
					if (handler != null){
						handler.onFailure(e);
					}						
				}
			};
			waitForLogin(onLoginHandler);
		}
	}
	/**
	 * Same cache-then-fetch flow as getAdDataList_L14, using the L15 template cache key, the L15
	 * template URL and AdjsonparseL15.
	 */
	public void getAdDataTemplate_L15(final ValdelixNetworkHandler handler) {
		if (Utils.initCheck(handler)) {

			final ValdelixNetworkHandler _handler;
			_handler = new ValdelixNetworkHandler(){

				@Override
				public void onSuccess(Object result) {
					if (handler != null) handler.onSuccess(result);
				}

				@Override
				public void onFailure(Throwable e) {
					if (handler != null) handler.onFailure(e);
				}
				
			};
			
			
			// Like the L14 path, a cache hit needs the "list" key. Otherwise login and a fresh GET
			// follow.
			JSONObject json = (JSONObject)ValdelixCache.getCache(ValdelixAdViewOwn.L15_ADDATA_TEMPLATE_FOR_KEY);
    		LogUtils.debug("########## L-15 chache json : "+json);
			if(json!=null && json.has("list")){
				LogUtils.debug("=== get Appli list (L15_ADDATA_TEMPLATE_FOR_KEY)"+" : "+"cached");
				ValdelixAdViewOwn.AdjsonparseL15(json, _handler);
				return;
			}
			
			
			ValdelixNetworkHandler onLoginHandler = new ValdelixNetworkHandler() {
				@Override
				public void onFailure(Throwable e) {
					if (handler != null){
						handler.onFailure(e);
					}
				}

				@Override
				public void onSuccess(Object result) {
					boolean isLogin = (Boolean)result;
					if(isLogin){
						ValdelixHttpClient client = getHttpClient();
						List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
						parameters.addAll(ValdelixSettings.getUaParamsGET());
						client.get(ValdelixApiUrl.URL.RECOMMEND_L15_APP_GET_DISP_TEMPLATE.getUrl(), parameters, new ValdelixHttpJsonResponseHandler(){
							@Override
							protected void onSuccess(JSONObject responseJson) {
								ValdelixAdViewOwn.AdjsonparseL15(responseJson, _handler);
							}
							@Override
							protected void onFailure(Throwable error, JSONObject json) {
								if (handler != null) handler.onFailure(error);
							}
						});
					}else{
						if (handler != null) {
							handler.onFailure(new ValdelixException("Login failed"));
						}
					}
				}
			};
			waitForLogin(onLoginHandler);
		}
	}
	/**
	 * Order matters: storage is initialized, then the L15 templates are loaded, then the template
	 * files are fetched, then the L14 data is loaded, and only then are the lottery data loaded
	 * and ValdelixAdViewOwn marked initialized. A failure at any step is only logged, which stops
	 * the chain before setInitialized.
	 */
	public void makeNativeAdDataCache(){
		StorageFileManager.Initialize();
		final ValdelixNetworkHandler appliTemplateHandler = new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object result) {
				LogUtils.debug("########## L-14 L-15 Success ##########");
				ValdelixAdViewOwn.loadLotteryData();
				ValdelixAdViewOwn.setInitialized();
			}
			
			@Override
			public void onFailure(Throwable e) {
				LogUtils.printStackTrace(e);
			}
		};			
		final ValdelixNetworkHandler appliDataHandler = new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object result) {
				ValdelixAdViewOwn.getTemplateFiles();
				getAdDataList_L14(appliTemplateHandler);
			}
			
			@Override
			public void onFailure(Throwable e) {
				LogUtils.printStackTrace(e);
			}
		};
		getAdDataTemplate_L15(appliDataHandler);
    
	}
	
	/**
	 * Checks run in order and each returns on its own error: SDK not initialized, null model or
	 * location, then limited ad tracking. Only after all three pass does it wait for login and
	 * send a GET to the L13 display-info URL.
	 */
	public void getAdDisplayStatus(AdModel model, final String adLocation, final ValdelixNetworkHandler handler){
		if (!Utils.initCheck()) {
			if (handler != null) {
				handler.onFailure(new ValdelixException(
						ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
			}
			return ;
		}
		if(model==null || adLocation==null){
			if (handler != null) {
				handler.onFailure(new ValdelixException(
						ErrorCode.VALDELIX_PARAMETER_ERROR));
			}
			return ;	
		}
		
		if (GoogleAdvertisingId.isLimitAdTrackingEnabled()) {
			if (handler != null) {
				handler.onFailure(new ValdelixException(
						ErrorCode.VALDELIX_AD_TRACKING_LIMITED));
			}
			return;
		}
		
		final ValdelixHttpJsonResponseHandler checkListHandler = new ValdelixHttpJsonResponseHandler() {
			@Override
			protected void onSuccess(JSONObject responseJson) {
				// Fields are set only for keys present in the response. A missing
				// "banner_display_status" or "unread_count" leaves that field at the
				// AdDisplayStatus default.
				AdDisplayStatus status = new AdDisplayStatus();
				try {
					if(responseJson!=null){
						if(responseJson.has("banner_display_status")){
							status.setBannerDisplayStatus(responseJson.getInt("banner_display_status"));
						}
						if(responseJson.has("unread_count")){
							status.setUnreadCount(responseJson.getInt("unread_count"));
						}
							
						LogUtils.debug(responseJson.toString());
						if (handler != null) handler.onSuccess(status);
					}
					else{
						// A null response body is reported as VALDELIX_UNEXPECTED_ERROR rather
						// than as a success with an empty status.
						handler.onFailure(new ValdelixException(
								ErrorCode.VALDELIX_UNEXPECTED_ERROR));
					}
				} catch (JSONException e) {
					LogUtils.printStackTrace(e);
					handler.onFailure(e);
				}

				
			}

			@Override
			protected void onFailure(Throwable error, JSONObject json) {
				if (handler != null) handler.onFailure(error);
			}
		};

		ValdelixNetworkHandler onLoginHandler = new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object result) {
				boolean isLogin = (Boolean)result;
				if(isLogin){
					ValdelixHttpClient client = getHttpClient();

					List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();

					parameters.add(new BasicNameValuePair("ad_location",adLocation));
					parameters.add(new BasicNameValuePair("ad_model",model.getAdModelString()));
					
					parameters.addAll(ValdelixSettings.getUaParamsGET());
					client.get(ValdelixApiUrl.URL.RECOMMEND_L13_APP_GET_DISPLAYINFO.getUrl(),parameters,checkListHandler);
				}else{
					if (handler != null) {
						handler.onFailure(new ValdelixException("Login failed"));
					}
				}
			}

			@Override
			public void onFailure(Throwable e) {
				if (handler != null){
					handler.onFailure(e);
				}						
			}
		};
		waitForLogin(onLoginHandler);
	}
	
	// Set by closeAdAreaNative so that a pending native area open is abandoned.
	private boolean isClosed = false;
	/**
	 * Waits through ValdelixMutex until Utils.isAdNativeInitialized returns true. It then checks
	 * limited ad tracking, asks ValdelixAdViewOwn for the interstitial URL and opens a native
	 * interstitial with it on the UI thread.
	 */
	public void openInterstitialNative(final Activity activity, final String adLocation,
    		final int alpha, final ValdelixListenerContainer container) {

		if (Utils.initCheck(container)) {
			
			if (activity == null) {

				if (container != null) {
					container.OnFailedOpen(new ValdelixException(
							ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
				}
				return;
			}
			
			final ValdelixNetworkHandler geturlHandler = new ValdelixNetworkHandler() {
				@SuppressWarnings("unchecked")
				@Override
				public void onSuccess(Object result) {
					if (result!=null){
						String url = (String)result;
						// A URL of length 0 or 1 (for example "" or "x") is treated as
						// VALDELIX_NO_AD_CONTENT. A null result is reported as
						// VALDELIX_PARAMETER_ERROR instead.
						if(url!=null && url.length()>1){
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ValdelixAdViewInterstitial avi;
									avi = new ValdelixAdViewInterstitial(activity, _sdkType, container);
									avi.openNative(alpha, adLocation, url);
								}
							});
						}
						else
							container.OnFailedOpen(new ValdelixException(
									ErrorCode.VALDELIX_NO_AD_CONTENT));							
					}
					else {
						container.OnFailedOpen(new ValdelixException(
								ErrorCode.VALDELIX_PARAMETER_ERROR));
						LogUtils.debug("########## openInterstitialNative parameter error ##########");
					}
				}
				@Override
				public void onFailure(Throwable e) {
					if(container!=null)container.OnFailedOpen(e);
				}
			};

		
			// check() is the condition passed to ValdelixMutex.WaitFor. An onFinish status of true
			// goes on to fetch the URL, and false is reported as VALDELIX_NEED_TO_INITIALIZE.
			final ValdelixMutexCheckHandler InitProcessCheckHandler;
			InitProcessCheckHandler = new ValdelixMutexCheckHandler(){
				@Override
				public void onFinish(boolean status) {
					if (status) {
						if (GoogleAdvertisingId.isLimitAdTrackingEnabled()) {
							if (geturlHandler != null) {
								geturlHandler.onFailure(new ValdelixException(
										ErrorCode.VALDELIX_AD_TRACKING_LIMITED));
							}
							return;
						}
						ValdelixAdViewOwn.getopenInterstitialURL(adLocation, geturlHandler,AdVerticalAlign.TOP);
					}else{
						if (geturlHandler != null) {
							geturlHandler.onFailure(new ValdelixException(
									ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
						}
					}
				}
			
				@Override
				public boolean check() {
					return Utils.isAdNativeInitialized();
				}
			};	
			ValdelixMutex.WaitFor(null, InitProcessCheckHandler);
		
		}
	}
	/**
	 * Same native-init wait as openInterstitialNative, but for an area ad. isClosed is checked
	 * before the URL request, when the URL arrives and again on the UI thread just before the view
	 * is built. A close at any of these stages abandons the open and reports
	 * VALDELIX_NO_AD_CONTENT.
	 */
	public void openAdAreaNative(final Activity activity, final ViewGroup parent, final Rect r,
			AdModel adModel, final String adLocation, final AdVerticalAlign vAlign,
			final ValdelixListenerContainer container){
		
		if (Utils.initCheck(container)) {

			if (activity == null) {

				container.OnFailedOpen(ErrorCode.VALDELIX_PARAMETER_ERROR.getValue(),
		    			ErrorCode.VALDELIX_PARAMETER_ERROR.getMessage(), new ValdelixException(
		    					ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));

				return;
			}
			
			final ValdelixNetworkHandler geturlHandler = new ValdelixNetworkHandler() {
				@SuppressWarnings("unchecked")
				@Override
				public void onSuccess(Object result) {
					if (result!=null){
						String url = (String)result;
						// A closed flag here skips posting to the UI thread and reports no
						// content, the same way a too-short URL is reported.
						if(url!=null && url.length()>1 && isClosed==false){
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Checked again because closeAdAreaNative may run between
									// posting this Runnable and the Runnable's execution.
									if(isClosed==false){
										ValdelixAdViewArea ava;
										ava = new ValdelixAdViewArea(activity, _sdkType, container);
										
										ava.openNative(parent,r, adModel, adLocation, vAlign, url);
									}
									else{
										container.OnFailedOpen(new ValdelixException(
												ErrorCode.VALDELIX_NO_AD_CONTENT));
									}
								}
							});
						}
						else
							container.OnFailedOpen(new ValdelixException(
									ErrorCode.VALDELIX_NO_AD_CONTENT));							
					}
					else {
						container.OnFailedOpen(new ValdelixException(
								ErrorCode.VALDELIX_PARAMETER_ERROR));
						LogUtils.debug("########## openAdAreaNative parameter error ##########");
					}
				}
				@Override
				public void onFailure(Throwable e) {
					if(container!=null)container.OnFailedOpen(e);
				}
			};
			
			final ValdelixMutexCheckHandler InitProcessCheckHandler;
			InitProcessCheckHandler = new ValdelixMutexCheckHandler(){
				@Override
				public void onFinish(boolean status) {
					if (status) {
						if (GoogleAdvertisingId.isLimitAdTrackingEnabled()) {
							if (geturlHandler != null) {
								geturlHandler.onFailure(new ValdelixException(
										ErrorCode.VALDELIX_AD_TRACKING_LIMITED));
							}
							return;
						}
						if(isClosed){
							container.OnFailedOpen(new ValdelixException(
									ErrorCode.VALDELIX_NO_AD_CONTENT));							
							return;
						}
						// The URL request uses the model's getAdModel value, not the string form
						// used by the HTTP requests above.
						ValdelixAdViewOwn.getOpenAdAreaUrl(adModel.getAdModel(), adLocation, vAlign, geturlHandler);
					}else{
						if (geturlHandler != null) {
							geturlHandler.onFailure(new ValdelixException(
									ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
						}
					}
				}
			
				@Override
				public boolean check() {
					return Utils.isAdNativeInitialized();
				}
			};			
			// Reset just before the wait starts, so that a close from an earlier open does not
			// cancel this one. Because the flag is a single field, a later close cancels every
			// native area open still pending on this instance.
			isClosed = false;
			ValdelixMutex.WaitFor(null, InitProcessCheckHandler);
			
		}
	}
	
	/**
	 * Only raises the shared flag that pending openAdAreaNative calls check. It does not act on an
	 * area that ValdelixAdViewArea has already opened.
	 */
	public void closeAdAreaNative(Activity activity, ViewGroup parent){
		isClosed = true;
		
	}
}
