/*
 * Bridges Unity script calls to the Valdelix ad SDK. Each public method turns its string arguments
 * into SDK enums, calls the recommend or reward network, and answers by sending a string to a
 * named Unity game object and method. One shared instance, created lazily by getInstance, keeps
 * the activity, a verbose level and a parent view used by the ad area calls. Calls that open,
 * close or show ads are posted to the activity's UI thread. Status queries call the SDK directly
 * and reply from its handler callbacks, reporting failures as the SDK error code in decimal text.
 */
package jp.obririx.unity.valdelix.plugin;

import android.app.Activity;
import android.graphics.Rect;
import android.util.Log;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import jp.valdelix.sdk.valdelix.ValdelixNetwork;
import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixConsts.Environment;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.recommend.RecommendNetwork;
import jp.valdelix.sdk.reward.RewardNetwork;

public class UnityValdelixPlugin {

	
	/**
	 * Set by the first getInstance call; the constructor is public, so other instances can still
	 * be built directly.
	 */
	private static UnityValdelixPlugin instance = null;
	private Activity mainActivity = null;
	/**
	 * Log level: 0 or below silences all logs, 1 (the default) keeps only logE, and 2 or more also
	 * enables logD; it is also handed to each listener built for screen and area calls.
	 */
	private int verbose = 1;
	private ViewGroup parentView = null;
	
	public UnityValdelixPlugin(Activity	oActivity) {
		this.mainActivity	=	oActivity;
	}

	/**
	 * Creates the instance only on the first call; the activity passed on later calls is ignored,
	 * so every method keeps using the first one.
	 */
	public static UnityValdelixPlugin getInstance(Activity oActivity) {
		if (instance == null) {
			instance = new UnityValdelixPlugin(oActivity);
		}
		return instance;
	}
	
	/**
	 * Sends "success" to the named Unity method, or on failure the error code as decimal text; an
	 * unrecognized environment string does not stop initialization, which then uses SANDBOX.
	 */
	public void initialize(String app_id, String environment, final String gameObjectName, final String functionName) {
		ValdelixConsts.Environment env = ToEnvironment(environment);
		ValdelixNetwork.initialize(mainActivity, app_id, env, new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object res) {
				unitySendMessage(gameObjectName, functionName, "success");
			}
			@Override
			public void onFailure(Throwable t) {
				logE("Valdelix Initialize failed.");
				logE("### Exception = " + t.toString());
				
				// A Throwable that is not a ValdelixException carries no SDK code, so it is
				// reported with the generic unexpected-error value.
				int errorCode = ErrorCode.VALDELIX_UNEXPECTED_ERROR.getValue();
				if (t instanceof ValdelixException) {
					ValdelixException e = (ValdelixException)t;
					errorCode = e.getErrorCodeValue();
				}
				String mesg = Integer.toString(errorCode);
				unitySendMessage(gameObjectName, functionName, mesg);
			}
		});
	}
	
	public void resume() {
		logD("resume");
		ValdelixNetwork.resume();
	}
	
	public void setUserId(String user_id) {
		logD("setUserId: " + user_id);
		ValdelixNetwork.setUserId(user_id);
	}
	
	public void openRecommendList(final String adModelName, final String location, final String gameObjectName, final String functionName) {
		// The SDK screen call runs on the UI thread, and verbose is read there when the runnable
		// runs, not when this method is called.
		mainActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				final UnityValdelixPluginListener listener = new UnityValdelixPluginListener(gameObjectName, functionName, true, verbose);
				AdModel	adModel	=	ToAdModel(adModelName);
				RecommendNetwork.openAdScreen(mainActivity, adModel, location, listener);
			}
		});
	}
	
	/**
	 * Replies "on" for status 1 and "off" for 0; any other integer, or a result that is not an
	 * Integer (null included), replies "failed", and handler failures reply with the error code
	 * text instead.
	 */
	public void isEnableRecommendBanner(String adModelName, final String gameObjectName, final String functionName) {
		AdModel	adModel = ToAdModel(adModelName);
		RecommendNetwork.getAdStatus(adModel, new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object result) {
				String strResult = "failed";
				if (result instanceof Integer) {
					Integer adStatus		=	(Integer)result;
					switch	(adStatus) {
					case 0:
						strResult =	"off";
						break;
					case 1:
						strResult =	"on";
						break;
					default:
						logE("isEnableBannerAction result=default");
						break;
					}
				}
				unitySendMessage(gameObjectName, functionName, strResult);
			}
			@Override
			public void onFailure(Throwable t) {
				logE("Is Enable Recommend Banner failed.");
				logE("### Exception = " + t.toString());

				int errorCode = ErrorCode.VALDELIX_UNEXPECTED_ERROR.getValue();
				if (t instanceof ValdelixException) {
					ValdelixException e = (ValdelixException)t;
					errorCode = e.getErrorCodeValue();
				}
				String mesg = Integer.toString(errorCode);
				unitySendMessage(gameObjectName, functionName, mesg);
			}
		});
	}
	
	/**
	 * Replies "success=N" with the count, e.g. 3 gives "success=3", and "success=0" when the
	 * result is not an Integer; failures send only the bare error code, so the receiver can tell
	 * them apart by the prefix.
	 */
	public void getRecommendUnreadCount(String adModelName, String location, final String gameObjectName, final String functionName) {
		AdModel	adModel = ToAdModel(adModelName);
		RecommendNetwork.getUnreadCount(adModel, location, new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object result) {
				int count = 0;
				logD("onSuccess");
				if (result instanceof Integer) {
					Integer adStatus		=	(Integer)result;
					count		=	adStatus;
					unitySendMessage(gameObjectName, functionName, "success=" + Integer.toString(count));
				}
				else {
					logE("Unread Count is not Integer!");
					unitySendMessage(gameObjectName, functionName, "success=0");
				}
			}
			@Override
			public void onFailure(Throwable t) {
				logE("Unread Count get failed.");
				logE("### Exception = " + t.toString());

				int errorCode = ErrorCode.VALDELIX_UNEXPECTED_ERROR.getValue();
				if (t instanceof ValdelixException) {
					ValdelixException e = (ValdelixException)t;
					errorCode = e.getErrorCodeValue();
				}
				String mesg = Integer.toString(errorCode);
				unitySendMessage(gameObjectName, functionName, mesg);
			}
		});
	}
	
	/**
	 * The Rect fields left, top, right and bottom are filled from ml, mt, mr and mb in that order;
	 * an unrecognized valign falls back to MIDDLE and an unrecognized model to AREA_RECTANGLE.
	 */
	public void openRecommendAdArea(final String adModelName, final String location, final int ml, final int mt, final int mr, final int mb, final String valign, final String gameObjectName, final String functionName) {
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final UnityValdelixPluginListener listener = new UnityValdelixPluginListener(gameObjectName, functionName, true, verbose);
				Rect margin = new Rect(ml, mt, mr, mb);
				AdModel	adModel	=	ToAdModel(adModelName);
				AdVerticalAlign adVerticalAlign	=	ToAdVerticalAlign(valign);
				RecommendNetwork.openAdArea(mainActivity, parentView, margin, adModel, location, adVerticalAlign, listener);
			}
		});
	}
	
	/**
	 * Closes the area on the same parentView that openRecommendAdArea used, and runs on the UI
	 * thread like that call.
	 */
	public void closeRecommendAdArea() {
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RecommendNetwork.closeAdArea(mainActivity, parentView);
			}
		});
	}
	
	public void setRecommendAdAreaVisible(final int status) {
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Any positive status passes true and anything else passes false, e.g. 2 gives
				// true while 0 and -1 give false.
				boolean s = status>0;
				RecommendNetwork.setAdAreaVisible(mainActivity, parentView, s);
			}
		});
	}
	
	/**
	 * Unlike the recommend list, no ad model is passed; the reward SDK call receives only the
	 * location and the listener.
	 */
	public void openRewardList(final String location, final String gameObjectName, final String functionName) {
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final UnityValdelixPluginListener listener = new UnityValdelixPluginListener(gameObjectName, functionName, true, verbose);
				RewardNetwork.openAdScreen(mainActivity, location, listener);
			}
		});
		
	}
	
	/**
	 * Uses the same status mapping as isEnableRecommendBanner: 1 gives "on", 0 gives "off", and
	 * anything else gives "failed".
	 */
	public void isEnableRewardBanner(final String gameObjectName, final String functionName) {
		RewardNetwork.getAdStatus(new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object result) {
				String strResult = "failed";
				if (result instanceof Integer) {
					Integer adStatus		=	(Integer)result;
					switch	(adStatus) {
					case 0:
						strResult	=	"off";
						break;
					case 1:
						strResult	=	"on";
						break;
					default:
						logE("isEnableBannerAction result=default");
						break;
					}
				}
				unitySendMessage(gameObjectName, functionName, strResult);
			}
			@Override
			public void onFailure(Throwable t) {
				logE("Is Enable Reward Banner failed.");
				logE("### Exception = " + t.toString());

				int errorCode = ErrorCode.VALDELIX_UNEXPECTED_ERROR.getValue();
				if (t instanceof ValdelixException) {
					ValdelixException e = (ValdelixException)t;
					errorCode = e.getErrorCodeValue();
				}
				String mesg = Integer.toString(errorCode);
				unitySendMessage(gameObjectName, functionName, mesg);
			}
		});
	}
	
	/**
	 * The SDK result is expected as a String holding a number: "0" maps to "yes", "1" maps to
	 * "no", and other numbers or a non-String result map to "failed". Non-numeric text makes
	 * Integer.valueOf throw NumberFormatException inside onSuccess, so no reply is sent.
	 */
	public void getRewardInstallableFlag(final String gameObjectName, final String functionName) {
		RewardNetwork.getAllInstallFlg(new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object result) {
				String strResult = "failed";
				if (result instanceof String) {
					Integer res	=	Integer.valueOf((String)result);
					switch (res) {
					case 0:
						strResult = "yes";
						break;
					case 1:
						strResult = "no";
						break;
					default:
						logE("getRewardInstallableFlag result=failed");
						break;
					}
				}
				unitySendMessage(gameObjectName, functionName, strResult);
			}
			@Override
			public void onFailure(Throwable t) {
				logE("Get Reward Installbale Flag failed.");
				logE("### Exception = " + t.toString());

				int errorCode = ErrorCode.VALDELIX_UNEXPECTED_ERROR.getValue();
				if (t instanceof ValdelixException) {
					ValdelixException e = (ValdelixException)t;
					errorCode = e.getErrorCodeValue();
				}
				String mesg = Integer.toString(errorCode);
				unitySendMessage(gameObjectName, functionName, mesg);
			}
		});
	}
	
	/**
	 * Takes effect at once for logging and for listeners created afterwards; an existing listener
	 * keeps the int it was built with.
	 */
	public void setVerbose(int v) {
		logD("setVerbose: " + v);
		verbose = v;
	}
	
	/**
	 * Compares the caller's string with the decimal text of each environment's value code, not
	 * with the enum name; anything else, including null, logs an error and returns SANDBOX.
	 */
	private Environment ToEnvironment(String environmentName) {
		Environment env	=	Environment.SANDBOX;
		if (Integer.toString(Environment.RELEASE.getValueCode()).equals(environmentName)) {
			env	=	Environment.RELEASE;
		} else if (Integer.toString(Environment.SANDBOX.getValueCode()).equals(environmentName)) {
			env = Environment.SANDBOX;
		} else {
			logE("Environment '" + environmentName + "' not found.");
			logE("Please check function parameter.");
		}
		return env;
	}
	
	/**
	 * Names must match exactly, case included; unknown or null names log an error and fall back to
	 * AREA_RECTANGLE, so a typo still yields that model.
	 */
	private AdModel ToAdModel(String adModelName) {
		AdModel adModel	= AdModel.AREA_RECTANGLE;
		if ("RECTANGLE".equals(adModelName)) {
			adModel	=	AdModel.AREA_RECTANGLE;
		} else if ("SQUARE".equals(adModelName)) {
			adModel	= AdModel.AREA_SQUARE;
		} else if ("LIST".equals(adModelName)) {
			adModel	= AdModel.LIST;
		} else if ("PERMANENT".equals(adModelName)) {
			adModel	= AdModel.PERMANENT;
		} else if ("REWARDVIEW".equals(adModelName)) {
			adModel	= AdModel.REWARDVIEW;
		} else {
			logE("AdModel '" + adModelName + "' not found.");
			logE("Please check function parameter.");
		}
		return adModel;
	}
	
	/**
	 * Unknown or null names log an error and fall back to MIDDLE.
	 */
	private AdVerticalAlign ToAdVerticalAlign(String adVerticalAlignName) {
		AdVerticalAlign adVerticalAlign = AdVerticalAlign.MIDDLE;
		if ("TOP".equals(adVerticalAlignName)) {
			adVerticalAlign	=	AdVerticalAlign.TOP;
		} else if ("MIDDLE".equals(adVerticalAlignName)) {
			adVerticalAlign	= AdVerticalAlign.MIDDLE;
		} else if ("BOTTOM".equals(adVerticalAlignName)) {
			adVerticalAlign	= AdVerticalAlign.BOTTOM;
		} else {
			logE("AdVerticalAlign '" + adVerticalAlignName + "' not found.");
			logE("Please check function parameter.");
		}
		return adVerticalAlign;
	}
	
	/**
	 * Every reply to Unity in this class passes through here, logging the target and message at
	 * debug level before sending.
	 */
	private void unitySendMessage(String gameObjectName, String functionName, String mesg) {
		logD("UnityCampaignNetwork.unitySendMessage to " + gameObjectName + "::" + functionName + "('" + mesg + "')");
		UnityPlayer.UnitySendMessage(gameObjectName, functionName, mesg);
	}
	
	/**
	 * The activity's toString serves as the log tag for both levels.
	 */
	private void logD(String mesg) {
		if (verbose >= 2) {
			Log.d(mainActivity.toString(), mesg);
		}
	}
	
	private void logE(String mesg) {
		if (verbose >= 1) {
			Log.e(mainActivity.toString(), mesg);
		}
	}
}
