/*
 * Runs the reward-ad side of the SDK. Initialization posts an install record, then reports UDIDs
 * read from other installed apps that the server lists, and only then stores an encrypted flag in
 * this SDK type's shared preferences. The ad-opening methods check that flag, ask the server for
 * the ad status, and build a full-screen or in-area view on the UI thread when the status is 1.
 * The other server calls first go through waitForLogin, then fetch the all-installed flag, the app
 * list (kept in ValdelixCache), or the banner display status. Every call reports back through a
 * ValdelixNetworkHandler, so each step starts from inside the previous step's callback.
 */
package jp.valdelix.sdk.reward;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixCache;
import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWorks;
import jp.valdelix.sdk.common.adview.ValdelixAdViewArea;
import jp.valdelix.sdk.common.adview.ValdelixAdViewScreen;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Udid;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.reward.RewardNetwork.RewordDisplayStatus;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields _work and _sdkType come from ValdelixCore and are set up in the constructor; the HTTP
 * clients come from getHttpClient and sessions from waitForLogin.
 */
public class RewardNetworkCore extends ValdelixCore {
	/**
	 * The cache key is written by makeInstalledAppliList and read by the static
	 * getInstalledAppliIdList, so both sides depend on this one constant.
	 */
	private static final String R9_INSTALLED_APPLIID_CACHE_KEY = "packageInstalled_R9";

	/**
	 * Every preference read and write below goes through _work, which is tied to the shared
	 * preferences for this SDK type. Because setSharedPreferences runs here, flags written by one
	 * instance can be read by the next.
	 */
	public RewardNetworkCore(){
		_work = new ValdelixWorks();
		_sdkType = RewardNetworkConsts.sdkType;
    	_work.setSharedPreferences(Utils.getSDKSharedPreferences(_sdkType));
	}

	/**
	 * Returns null when Utils.initCheck() fails or nothing is stored; otherwise returns the
	 * decrypted value. The label passed to decryptAES128 must match the one used when the flag is
	 * encrypted in initialize.
	 */
	public String getInitializeFlg() {
		String result = null;
		if(Utils.initCheck()) {
			String enc = _work.getSharedPrefs(RewardNetworkConsts.initializeFlgPrefKey);
			if(enc!=null)
				result = EncryptionUtils.decryptAES128("RewardInitializedFlg",enc);
		}
		return result;
	}

	/**
	 * Only the exact decrypted string "1" counts as initialized. The null check comes first, so a
	 * missing or undecryptable flag gives false instead of throwing.
	 */
	private boolean isInitialized() {
		String status = getInitializeFlg();
		return (status!=null && status.equals("1"));
	}

	// ● ＜初期化＞
	public void initialize(final ValdelixNetworkHandler handler) {

		// ● Initialize完了POST(app/install) => Initialize完了
		ValdelixNetworkHandler installHandler = new ValdelixNetworkHandler() {
			// This is the last step of the chain: install post, then UDID check, then here.
			@Override
			public void onSuccess(Object obj) {
				// Storing the encrypted "1" is what makes isInitialized true, so every ad-opening
				// call fails with VALDELIX_NEED_TO_INITIALIZE until this line has run. The caller
				// receives the current UDID, not the response object.
				_work.putSharedPrefs(RewardNetworkConsts.initializeFlgPrefKey,EncryptionUtils.encryptAES128("RewardInitializedFlg","1"));
				LogUtils.debug("########## reward initialize finished. ##########");
				if(handler != null)
					handler.onSuccess(ValdelixSettings.getUdid());
			}

			@Override
			public void onFailure(Throwable error) {
				// Removing the flag keeps isInitialized false after a failed UDID check, so the
				// next initialize call runs the server steps again.
				_work.delSharedPrefs(RewardNetworkConsts.initializeFlgPrefKey);
				LogUtils.debug("### failed to post application install.");
				if(handler != null)
					handler.onFailure(error);
			}
		};

		// ● UdidApplicationInstallのチェック => Initialize完了POST(app/install)
		ValdelixNetworkHandler udidCheckHandler = new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object obj) {
				// The UDID check starts only after the install post has succeeded. installHandler
				// is passed on so that its callbacks finish the chain.
				checkUdidApplicationInstall(installHandler);
			}

			@Override
			public void onFailure(Throwable error) {
				// A failed install post clears the flag in the same way and never reaches the UDID
				// check.
				_work.delSharedPrefs(RewardNetworkConsts.initializeFlgPrefKey);
				LogUtils.debug("### failed to post application install.");
				if(handler != null)
					handler.onFailure(error);
			}
		};

		// ● Initialize開始
		LogUtils.debug("########## reward initialize started. ##########");
		// The shortcut needs both the stored flag and a known UDID. If either is missing the chain
		// reruns, and postApplicationInstall skips its POST when a campaign flag is already
		// stored.
		if(isInitialized()==true && ValdelixSettings.getUdid()!=null) {
			LogUtils.debug("########## reward already initialized. ##########");
			if(handler != null)
				handler.onSuccess(ValdelixSettings.getUdid());
		} else {
			// ● UdidApplicationInstallのチェック
			postApplicationInstall(udidCheckHandler);
		}
	}

	// ● ＜報酬付リワード連動広告全画面表示＞
	public void openAdScreen(final Activity activity, final String adLocation, final ValdelixListenerContainer container) {
		// Delegates with no parent and no rect, the REWARDVIEW model, no vertical alignment and
		// alpha 0.
		openAdAreaOnScreen(activity,null,null,ValdelixConsts.AdModel.REWARDVIEW,adLocation,null,0,container);
	}

	// ● ＜報酬付リワード連動広告表示＞
	public void openAdAreaOnScreen(final Activity activity, final ViewGroup parent, final Rect r,
				final AdModel adModel, final String adLocation, final AdVerticalAlign vAlign, final int alpha, final ValdelixListenerContainer container) {
		// When initCheck returns false, nothing more happens here and no callback on the container
		// is made from this method.
		if(Utils.initCheck(container)) {
			// ● Initialize完了チェック
			if(isInitialized()==false) {
				if(container!=null)
					container.OnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
				return;
			}

			// ● ステータス取得完了 => 広告新規開始
			final ValdelixNetworkHandler getstatHandler = new ValdelixNetworkHandler() {
				@Override
				public void onSuccess(Object obj) {
					// Only an Integer equal to 1 opens the view. Any other value, including a
					// non-Integer, is reported as VALDELIX_NO_AD_CONTENT through
					// OnClosedWithError, not OnFailedOpen.
					if(obj instanceof Integer && ((Integer) obj)==1) {
						// Building the view is posted through runOnUiThread, so it happens on the
						// activity's UI thread whichever thread delivered the status.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
					        	ValdelixAdViewScreen avs = new ValdelixAdViewScreen(activity,_sdkType, container);
					        	avs.openActivity(parent,r,adModel,adLocation,vAlign);
							}
						});
					} else {
						if(container!=null)
							container.OnClosedWithError(ErrorCode.VALDELIX_NO_AD_CONTENT.getValue(),ErrorCode.VALDELIX_NO_AD_CONTENT.getMessage());
					}
				}

				@Override
				public void onFailure(Throwable error) {
					if(container!=null)
						container.OnFailedOpen(error);
				}
			};

			// ● ＜広告ステータス取得＞
			getAdStatus(adModel,getstatHandler);
		}
	}

	// ● ＜報酬付リワード連動広告表示＞
	public void openAdArea(final Activity activity, final ViewGroup parent, final Rect r, final String adLocation, final ValdelixListenerContainer container) {
		// Delegates to the private overload with the REWARDVIEW model, no alignment and alpha 100.
		openAdArea(activity,parent,r,ValdelixConsts.AdModel.REWARDVIEW,adLocation,null,100,container);
	}

	// ● ＜報酬付リワード連動広告表示＞
	private void openAdArea(final Activity activity, final ViewGroup parent, final Rect r, final AdModel adModel, final String adLocation, final AdVerticalAlign vAlign, final int alpha, final ValdelixListenerContainer container) {
		// Uses the two-argument initCheck with a null first argument, unlike openAdAreaOnScreen.
		if(Utils.initCheck(null,container)) {
			// ● Initialize完了チェック
			if(isInitialized()==false) {
				if(container!=null)
					container.OnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
				return;
			}

			// ● ステータス取得完了 => 広告新規開始
			final ValdelixNetworkHandler getstatHandler = new ValdelixNetworkHandler() {
				@Override
				public void onSuccess(Object obj) {
					if(obj instanceof Integer && ((Integer) obj)==1) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
					        	// The area variant builds a ValdelixAdViewArea and calls open. The
					        	// screen path calls openActivity instead.
					        	ValdelixAdViewArea ava = new ValdelixAdViewArea(activity, _sdkType, container);
					        	ava.open(parent,r,adModel,adLocation,vAlign);
							}
						});
					} else {
						if(container!=null)
							container.OnClosedWithError(ErrorCode.VALDELIX_NO_AD_CONTENT.getValue(),ErrorCode.VALDELIX_NO_AD_CONTENT.getMessage());
					}
				}

				@Override
				public void onFailure(Throwable error) {
					if(container!=null)
						container.OnFailedOpen(error);
				}
			};

			// ● ＜広告ステータス取得＞
			getAdStatus(adModel,getstatHandler);
		}
	}

	// ====================================================================================
	// 通信関連
	// ====================================================================================
	protected void postApplicationInstall(final ValdelixNetworkHandler handler) {
		// Each network method here begins with this same supported-version gate and fails with
		// VALDELIX_SDK_VERSION_NOT_SUPPORTED.
		if(Utils.isSupportedAndroidVersion()==false) {
			if(handler != null) {
				handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
			}
		} else {
			// A stored campaign flag means the install post has already succeeded once, so the
			// request is skipped and success is reported with null.
			String enc = _work.getSharedPrefs(RewardNetworkConsts.campaignFlgPrefKey);
			String data = null;
			if(enc!=null)
				data = EncryptionUtils.decryptAES128("RewardCampaignFlg",enc);

			if(data!=null) {
				LogUtils.debug("### post application already finished.");
				handler.onSuccess(null);
			} else {
				// Application Install API 呼び出し
				ValdelixHttpClient client = getHttpClient();
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("appli_id", ValdelixSettings.getAppliId()));
				params.add(new BasicNameValuePair("udid", ValdelixSettings.getUdid()));
				// The user-agent POST parameters from ValdelixSettings are appended after appli_id
				// and udid.
				params.addAll(ValdelixSettings.getUaParamsPOST());

				client.post(ValdelixApiUrl.URL.REWARD_R1_APP_INSTALL.getUrl(), params, new ValdelixHttpJsonResponseHandler() {

					@Override
					protected void onSuccess(JSONObject response) {
						try {
							LogUtils.debug("### post application install successful. response=" + response.toString(4));

							// The checks run in order. First, status true together with the exact
							// success error_code. Next, the two specific error_code values. Then
							// the "kind" field. Finally, a generic unexpected error. getBoolean
							// and getString throw when a key is missing, and that exception is
							// forwarded to the handler.
							boolean status = response.getBoolean("status");
							if (status && "100000000".equals(response.getString("error_code"))) {
								// campaign_flg is stored encrypted under its own label.
								// getCampaignFlg reads it back, and it also short-circuits later
								// install posts.
								String data = response.getString("campaign_flg");
								_work.putSharedPrefs(RewardNetworkConsts.campaignFlgPrefKey,EncryptionUtils.encryptAES128("RewardCampaignFlg",data));
								handler.onSuccess(null);
							} else if("202400001".equals(response.getString("error_code"))) {
								handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_APPLICATION_NOT_FOUND));
							} else if("999999999".equals(response.getString("error_code"))){
								// Application Install 失敗
								handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_APPLICATION_INSTALL_ERROR));
						    } else if ("authorization".equals(response.getString("kind"))) {
						    	handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_AUTH_LOGIN_ERROR));
						    } else if ("parameter_error".equals(response.getString("kind"))) {
						    	handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR));
						    } else {
						    	handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
						    }
						} catch (JSONException e) {
							LogUtils.printStackTrace(e);
							handler.onFailure(e);
						}
					}

					@Override
					protected void onFailure(Throwable error, JSONObject response) {
						handler.onFailure(error);
					}
				});
			}
		}
	}

	/**
	 * なりすましUDIDVerify.
	 *
	 * @param handler Handler
	 */
	protected void checkUdidApplicationInstall(final ValdelixNetworkHandler handler) {
		if(Utils.isSupportedAndroidVersion()==false) {
			if(handler != null) {
				handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
			}
		} else {
			ValdelixHttpClient client = getHttpClient();
			// GET request for the index of apps, carrying only the user-agent GET parameters.
			client.get(ValdelixApiUrl.URL.REWARD_R7_APP_APPLIID_INDEX.getUrl(),
				ValdelixSettings.getUaParamsGET(),
		    	new ValdelixHttpJsonResponseHandler() {
		    		@Override
		    		protected void onSuccess(JSONObject response) {
		    			try {
		    				LogUtils.debug("### get appli_id index successful.");
		    				boolean status = response.getBoolean("status");
		    				if (status && "100000000".equals(response.getString("error_code"))) {
		    					final JSONArray list = response.optJSONArray("list");
		    					final List<String> appliList = new java.util.ArrayList<String>();;
		    					// The try sits inside the loop, so a malformed item or a failed
		    					// lookup skips only that entry.
		    					for (int i = 0; i < list.length(); i++) {
		    						try {
		                    			JSONObject item = list.getJSONObject(i);
		                    			JSONObject info = item.getJSONObject("appli_info");
		                    			String default_package = info.getString("default_package");
		                    			// An entry is kept only if the package is installed, is
		                    			// not this app's own package, and its content provider
		                    			// returns a non-empty UDID that differs from ours. The
		                    			// example entry "12:abc" stores appli_id 12 and UDID abc.
		                    			if (Utils.isInstalledAppli(default_package)==true) {
		                    				if(!ValdelixSettings.getContext().getPackageName().equals(default_package)){
		                    					String appli_id = info.getString("appli_id");
		                    					String udid = Udid.getUdidfromContentProvider(appli_id);
		            							if(udid!=null && !udid.isEmpty() && !ValdelixSettings.getUdid().equals(udid)){
		            								appliList.add(appli_id + ":" + udid);
		            							}
		                    				}
		                    			}

		    						} catch (Exception e) {
		    							LogUtils.printStackTrace(e);
		    						}
		    					}
		    					// The collected list goes to the overload, which posts the entries
		    					// one by one and reports success when none are left.
		    					checkUdidApplicationInstall(appliList, handler);
		                	} else {
		                		handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
		    				}
		    			} catch (JSONException e) {
		                	LogUtils.printStackTrace(e);
		                	handler.onFailure(e);
		            	}
		    		}
		    		@Override
		    		protected void onFailure(Throwable error, JSONObject errorResponse) {
		    			handler.onFailure(error);
		    		}
		    	}
			);
		}
	}

	/**
	 * なりすましUDIDVerify.<br/>
	 *
	 * @param installAppliList インストール済みAppliリスト
	 * @param handler Handler
	 */
	protected void checkUdidApplicationInstall(final List<String> installAppliList, final ValdelixNetworkHandler handler) {
		// Consumes the list in place, one head entry per call, and recurses from the POST's
		// success callback, so the requests are strictly sequential. The first failure stops the
		// chain. For ["12:abc","34:def"], it posts 12/abc, then 34/def, then calls
		// onSuccess(true).
		if(Utils.isSupportedAndroidVersion()==false) {
			if(handler != null) {
				handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
			}
		} else {
			if( installAppliList.size()!=0 ) {
				// The head entry is removed before the request, so the recursion ends when the
				// list is empty.
				String[] appli_info = installAppliList.get(0).split(":");
				installAppliList.remove(0);

				String appli_id = appli_info[0];
				String old_udid = appli_info[1];
				// Skips the POST when the stored UDID equals ours, then moves straight on to the
				// next entry.
				if (ValdelixSettings.getUdid().equals(old_udid)==false) {
					List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("appli_id", appli_id));
					params.add(new BasicNameValuePair("old_udid", old_udid));
					params.add(new BasicNameValuePair("udid", ValdelixSettings.getUdid()));
					LogUtils.debug(params.toString());
					ValdelixHttpClient client = getHttpClient();
					// Uses the same install endpoint as postApplicationInstall, with old_udid
					// added. The response body is not inspected, so any success callback advances
					// to the next entry.
					client.post(ValdelixApiUrl.URL.REWARD_R1_APP_INSTALL.getUrl(), params, new ValdelixHttpJsonResponseHandler() {
						@Override
						protected void onSuccess(JSONObject response) {
							checkUdidApplicationInstall(installAppliList, handler);
						}
						@Override
						protected void onFailure(Throwable error, JSONObject errorResponse) {
							LogUtils.printStackTrace(error);
							handler.onFailure(error);
						}
					});
				} else {
					// なりすまし不審はない
					checkUdidApplicationInstall(installAppliList, handler);
				}
			} else {
				// The empty list is the base case; the handler receives Boolean true.
				handler.onSuccess(true);
			}
		}
	}

	/**
	 * 全install済みフラグ取得.
	 */
	public void getAllInstallFlg(final ValdelixNetworkHandler handler) {
		if(Utils.isSupportedAndroidVersion()==false) {
			if(handler != null) {
				handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
			}
		} else {
			// ============================================
			// 8). All Installed な全Appli 取得 => 9. getAllInstallFlgMain
			// ============================================
			ValdelixNetworkHandler appListHandler = new ValdelixNetworkHandler() {
				// Receives the whole success JSONObject from getAllInstallFlgMain and passes only
				// its all_install_flg string to the caller.
				@Override public void onSuccess(Object obj) {
					if(obj instanceof JSONObject) {
						try {
							String all_install_flg = ((JSONObject)obj).getString("all_install_flg");
							handler.onSuccess(all_install_flg);
						} catch (JSONException e) {
							LogUtils.printStackTrace(e);
							handler.onFailure(e);
						}
					}
				}
				@Override public void onFailure(Throwable error) {
					LogUtils.printStackTrace(error);
					handler.onFailure(error);
				}
			};

			// ============================================
			// 7). Login
			// ============================================
			ValdelixNetworkHandler sessionHandler = new ValdelixNetworkHandler() {
				@Override public void onSuccess(Object obj) {
					// After the session is ready, the flag request is made; on failure the login
					// error goes straight to the caller.
					getAllInstallFlgMain(appListHandler);
				}
				@Override public void onFailure(Throwable error) {
					LogUtils.printStackTrace(error);
					handler.onFailure(error);
				}
			};

			// ============================================
			// 6). セッション確認 => なかったらLogin後に直接 8. → 9. の処理遷移
			// ============================================
			waitForLogin(sessionHandler);
		}
	}
	/**
	 * Missing status, error_code or kind are read with opt methods, giving false or "". A sparse
	 * response therefore falls to the error branches instead of throwing; only toString(4) can
	 * raise the JSONException.
	 */
	private void getAllInstallFlgMain(final ValdelixNetworkHandler handler) {
		ValdelixHttpJsonResponseHandler responseHandler = new ValdelixHttpJsonResponseHandler() {
            @Override
            protected void onSuccess(JSONObject response) {
            	try {
		        	LogUtils.debug(response.toString(4));
		        	boolean status = response.optBoolean("status");
		        	String errorCode = response.optString("error_code","");
		        	String kind = response.optString("kind","");
		        	if(status && "100000000".equals(errorCode)) {
		        		// ============================================
		        		// 9). All Installed フラグin Successful => done.
		        		// ============================================
		        		handler.onSuccess(response);
		        	} else {
		        		if( "parameter_error".equals(kind) ) {
		        			handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR));
		    			} else {
		    				handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
		    			}
		        	}
            	} catch (JSONException e) {
            		LogUtils.printStackTrace(e);
                    handler.onFailure(e);
            	}
            }
			@Override
			protected void onFailure(Throwable error, JSONObject errorResponse) {
				LogUtils.printStackTrace(error);
                handler.onFailure(error);
			}
		};

		// Create request list.
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// The only request parameter sent is format=json.
		params.add(new BasicNameValuePair("format", "json"));

        ValdelixHttpClient client = getHttpClient();
        client.get(ValdelixApiUrl.URL.REWARD_R11_APP_CHECK_ALL_INSTALLED.getUrl(), params, responseHandler);
    }

	// ====================================================================================
	//
	// バナー表示用
	//
	// ====================================================================================
	protected void postAppliInstallReport(final List<String> appliIdList, final ValdelixNetworkHandler handler) {
		// Sends at most 10 IDs per POST as repeated appli_id_list[] entries and posts the rest
		// recursively after each success. For 23 IDs it posts 10, then 10, then 3, then calls
		// onSuccess(true). An empty list posts no IDs and then succeeds.
		if(Utils.isSupportedAndroidVersion()==false) {
			if(handler != null) {
				handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
			}
		} else {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

			List<String> retryList = new ArrayList<String>();

			for(int i=0; i<appliIdList.size(); i++){
				if(i<10){
					params.add(new BasicNameValuePair("appli_id_list[]", appliIdList.get(i)));
				}else{
					retryList.add(appliIdList.get(i));
				}
			}

			LogUtils.debug(params.toString());

			ValdelixHttpClient client = getHttpClient();
			client.post(ValdelixApiUrl.URL.REWARD_R8_APP_INSTALL_REPORT_REGIST.getUrl(), params,
					new ValdelixHttpJsonResponseHandler() {
						@Override
						protected void onSuccess(JSONObject response) {
							try {
								boolean status = response.getBoolean("status");
								if (status && "100000000".equals(response.getString("error_code"))) {
									// The next batch starts only after the server has accepted the
									// current one, so batches never overlap.
									if(retryList.size()>0){
										postAppliInstallReport(retryList,handler);
									}else{
										handler.onSuccess(true);
									}
								} else {
									handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
								}
							} catch (JSONException e) {
								LogUtils.printStackTrace(e);
								handler.onFailure(e);
							}
						}

						@Override
						protected void onFailure( Throwable error, JSONObject errorResponse) {
							LogUtils.printStackTrace(error);
							handler.onFailure(error);
						}
					});
		}
	}

	// =================================================================================
	// R9. Get All Installed な全てのAppli ID取得
	// =================================================================================
	public void getAppliList_R9(final ValdelixNetworkHandler handler) {

		// ============================================
		// 7). 対象Appli一覧取得
		// ============================================
		ValdelixNetworkHandler sessionHandler = new ValdelixNetworkHandler() {
			// The tag combines the SDK type name with "_R9", so each SDK type caches its own list.
			final String cacheTag = _sdkType.getTypeName() + "_R9";
			@Override public void onSuccess(Object obj) {
				// A cache hit returns the stored JSONArray without a request. The cache value is
				// cast, so the tag must only ever hold a JSONArray.
				JSONArray list = (JSONArray)ValdelixCache.getCache(cacheTag);
				if(list!=null) {
					LogUtils.debug("=== get Appli list (" + cacheTag + ") : cached");
					handler.onSuccess(list);
				} else {
					String apiKey = ValdelixApiUrl.URL.REWARD_R9_APP_INSTALLED_APPLIID_INDEX.getUrl();
					LogUtils.debug(">>> get Appli list (" + cacheTag + ")");
	                ValdelixHttpClient client = getHttpClient();
	                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
	                params.addAll(ValdelixSettings.getUaParamsGET());
	                client.get(apiKey, params, new ValdelixHttpJsonResponseHandler() {
						@Override
						protected void onSuccess(JSONObject response) {
							JSONArray list;
							try {
								list = response.getJSONArray("list");
						        LogUtils.debug("<<< get Appli list (" + cacheTag + ")");
								// Only a response that has a "list" array gets cached. A missing
								// key fails before setCache, so a later call tries the network
								// again.
								ValdelixCache.setCache(cacheTag,list);
								handler.onSuccess(list);
							} catch (JSONException e) {
								LogUtils.printStackTrace(e);
								LogUtils.debug("<<< get Appli list (" + cacheTag + ") : failed");
								handler.onFailure(e);
							}
						}
						@Override
						protected void onFailure( Throwable error, JSONObject errorResponse) {
							LogUtils.printStackTrace(error);
							LogUtils.debug("<<< get Appli list (" + cacheTag + ") : failed");
							handler.onFailure(error);
						}
	                });
				}
			}
			@Override public void onFailure(Throwable error) {
				LogUtils.printStackTrace(error);
				LogUtils.debug("<<< get Appli list (" + cacheTag + ") : failed");
				handler.onFailure(error);
			}
		};
		// The cache lookup and the fetch run only after waitForLogin reports success.
		waitForLogin(sessionHandler);
	}

	/**
	 * Fetches the app list and builds the installed-ID cache from it. Failures are ignored, which
	 * leaves any earlier cache entry in place.
	 */
	public void makeInstalledPackagesCache() {
		ValdelixNetworkHandler appliListHandler = new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object obj) {
				makeInstalledAppliList((JSONArray)obj);
			}
			@Override
			public void onFailure(Throwable error) {}
		};
		getAppliList_R9(appliListHandler);
	}

	// Installedなパッケージを格納
	private void makeInstalledAppliList(JSONArray list) {
		Map<String,String> packages = new HashMap<String,String>();
		if(list!=null) {
			List<String> installedAppliList = new ArrayList<String>();
			// Each item is parsed separately, and a JSONException drops only that item.
			for(int i=0; i<list.length(); i++) {
            	try {
					JSONObject obj = list.getJSONObject(i);
					JSONObject itemListObj = obj.getJSONObject("appli_info");
					String appliIdItem = itemListObj.getString("appli_id");
					String defaultPackageItem = itemListObj.getString("default_package");
					if(Utils.isInstalledAppli(defaultPackageItem)) {
						installedAppliList.add(appliIdItem);
					}
            	} catch (JSONException e) {
            		LogUtils.printStackTrace(e);
            	}
			}

			// 3 * 24 * 60 * 60 = 259200, which is three days counted in seconds. The list is
			// cached before the report is sent, so the cache does not depend on the report
			// succeeding.
			ValdelixCache.setCache(R9_INSTALLED_APPLIID_CACHE_KEY,installedAppliList,3 * 24 * 60 * 60);
			// The install report is sent only when at least one app is installed. Its success
			// result is discarded and failures are only logged.
			if(installedAppliList.size()>0) {
				ValdelixNetworkHandler handler = new ValdelixNetworkHandler() {
					@Override
					public void onSuccess(Object obj) {}
					@Override
					public void onFailure(Throwable error) {
						LogUtils.printStackTrace(error);
					}
				};
				postAppliInstallReport(installedAppliList,handler);
			}
		} else {
			// A null list still caches an empty list, so readers see no installed apps rather than
			// a missing entry.
			ValdelixCache.setCache(R9_INSTALLED_APPLIID_CACHE_KEY,new ArrayList<String>(),3 * 24 * 60 * 60);
		}
	}

	/**
	 * Static, so callers need no instance. A missing or dropped cache entry gives a fresh empty
	 * list, so callers never receive null.
	 */
	public static List<String> getInstalledAppliIdList() {
		List<String> packageList = (List<String>) ValdelixCache.getCache(R9_INSTALLED_APPLIID_CACHE_KEY);
		if(packageList==null)
			packageList = new ArrayList<String>();
		return packageList;
	}

	// =================================================================================
	// バナー表示状態を取得（表示条件1）
	// =================================================================================
	public void getRewordDisplayStatus(final ValdelixNetworkHandler handler) {
		// The gates run in order, initialization first and then the ad-tracking limit. Either one
		// fails through the handler before any request is made.
		if(!Utils.initCheck()) {
			if(handler!=null)
				handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
			return;
		}

		if(GoogleAdvertisingId.isLimitAdTrackingEnabled()) {
			if(handler!=null)
				handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_AD_TRACKING_LIMITED));
			return;
		}

		// ============================================
		// 8). 条件チェック結果取得
		// ============================================
		final ValdelixHttpJsonResponseHandler checkListHandler = new ValdelixHttpJsonResponseHandler() {
			@Override
			protected void onSuccess(JSONObject response) {
				// Fields are set only for keys that exist, so absent values keep whatever defaults
				// RewordDisplayStatus starts with. getInt throws if a present value is not an
				// integer.
				RewordDisplayStatus _status = new RewordDisplayStatus();
				try {
					if(response != null){

						if( response.has("all_install_flg") )
							_status.setAllInstallFlg(response.getInt("all_install_flg"));

						if( response.has("info") ){
							JSONObject info = response.getJSONObject("info");
							// status and expire are read from the nested info object, while
							// all_install_flg is read from the top level.
							if(info!=null && info.has("status"))
								_status.setBannerStatus(info.getInt("status"));
							if(info!=null && info.has("expire"))
								_status.setExpireTime(info.getInt("expire"));
						}

						LogUtils.debug(response.toString());

						if(handler!=null)
							handler.onSuccess(_status);
					} else {
						handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
					}
				} catch (JSONException e) {
					LogUtils.printStackTrace(e);
					handler.onFailure(e);
				}
			}

			@Override
			protected void onFailure(Throwable error, JSONObject errorResponse) {
				if(handler!=null)
					handler.onFailure(error);
			}
		};

		// ============================================
		// 7). セッション接続
		// ============================================
		ValdelixNetworkHandler onLoginHandler = new ValdelixNetworkHandler() {
			@Override public void onSuccess(Object obj) {
				// The login callback must deliver a Boolean. False ends with a "Login failed"
				// exception and no request.
				boolean result = (Boolean) obj;
				if(result) {
					ValdelixHttpClient client = getHttpClient();
					List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					params.addAll(ValdelixSettings.getUaParamsGET());
					// The display-info GET sends only the user-agent parameters, and its response
					// is parsed by checkListHandler.
					client.get(ValdelixApiUrl.URL.REWARD_R14_APP_GET_DISPLAYINFO.getUrl(), params, checkListHandler);
				} else {
					if(handler!=null)
						handler.onFailure(new ValdelixException("Login failed"));
				}
			}
			@Override
			public void onFailure(Throwable error) {
				if(handler!=null)
					handler.onFailure(error);
			}
		};

		// ============================================
		// 6). セッション確認 => なかったらLogin後に直接 8. → 9. の処理遷移
		// ============================================
		waitForLogin(onLoginHandler);
	}

	/**
	 * Returns the campaign flag that postApplicationInstall stored, or null if it was never
	 * stored. Unlike getInitializeFlg, it does not call Utils.initCheck first.
	 */
	public String getCampaignFlg() {
		String enc = _work.getSharedPrefs(RewardNetworkConsts.campaignFlgPrefKey);
		String data = null;
		if(enc!=null)
			data = EncryptionUtils.decryptAES128("RewardCampaignFlg",enc);
		return data;
	}
}
