/*
 * Bridges Unity and the in-app billing code: onCreate records the activity as context, onIabInit
 * builds one IabMain on the UI thread, and each other static on* entry forwards to it or, before
 * it exists, only logs. Results return to Unity as JSON strings sent to the game object named in
 * onIabInit. Purchase results arrive via onActivityResult, which hands them to IabMain's helper
 * and, if accepted, repackages the signed purchase data for Unity.
 */
package com.obririx.iab;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import jp.valdelix.sdk.common.ValdelixCore;

import org.json.JSONObject;

public class Plugin extends UnityPlayerActivity {

	/**
	 * Set only in onCreate; onIabInit casts it to Activity, so onIabInit must run after this
	 * activity is created.
	 */
	public static Context m_context = null;
	/**
	 * Null until the UI-thread task from onIabInit runs, so calls made right after onIabInit can
	 * still find it null.
	 */
	private static IabMain m_iab	= null;

	private static String m_publicKey	= "";
	private static String m_gameObject	= "";

	// activity to activity communication.
	public static final int REQUEST_PURCHASE = 573004;		// constant for activity request.
	public static final int RESULT_OK        = -1;			// succese code.

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_context = this;
	}

	public static void onIabInit(String pkey ,String gname) {
		m_gameObject	= gname;
		m_publicKey		= pkey;

		((Activity)m_context).runOnUiThread(new Runnable() {
			// Raises the thread one step above default priority while IabMain is built, then sets
			// it to the default level, not to whatever it was before.
			@Override
			public void run() {
				// 一時的に優先順位を上げる
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT - 1);
				// create iab class.
				m_iab = new IabMain(m_context, REQUEST_PURCHASE, m_publicKey);
				// 優先順位を戻す
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);

			}
		});
	}

	public static void onDebugMode(boolean mode) {
		// Logger's debug flag starts false, so this message appears only if it was already on; the
		// flag is switched here only after IabMain exists.
		if(m_iab == null) {
			Logger.i("Iab not initialized.");
		}else {
			m_iab.onDebugMode(mode);
			Logger.setDebugMode(mode);
		}
	}

	public static void onGetCurrency(String code) {
		if(m_iab == null) {
			Logger.i("Iab not initialized.");
		}else {
			m_iab.onGetCurrency(code);
		}
	}

	public static String onGetPrice(String p_code) {
		String price = "";
		if(m_iab == null) {
			Logger.i("Iab not initialized.");
		}else {
			price = m_iab.getPrice(p_code);
		}
		return price;
	}

	public static void onSetItemList(String item_code) {
		if(m_iab == null) {
			Logger.i("Iab not initialized.");
		}else {
			m_iab.setItemList(item_code);
		}
	}

	public static void onGetList() {
		if(m_iab == null) {
			Logger.i("Iab not initialized.");
		}else {
			m_iab.onGetList();
		}
	}

	public static void onGetItem() {
		if(m_iab == null) {
			Logger.i("Iab not initialized.");
		}else {
			m_iab.onGetItem();
		}
	}

	public static void onSetPayload(String data) {
		if(m_iab == null) {
			Logger.i("Iab not initialized.");
		}else {
			m_iab.onSetPayload(data);
		}
	}

	public static void onBuyItem(String item_id) {
		if(m_iab == null) {
			Logger.i("Iab not initialized.");
		}else {
			m_iab.onBuyItem(item_id);
		}
	}

	public static void onPurchase(String product_id) {
		if(m_iab == null) {
			Logger.i("Iab not initialized.");
		}else {
			m_iab.onPurchase(product_id);
		}
	}

	public static void onConsume(String item_id) {
		if(m_iab == null) {
			Logger.i("Iab not initialized.");
		}else {
			m_iab.onConsume(item_id);
		}
	}

	@Override
	public void onDestroy() {
		// iab : finish IabUtill class.
		if(m_iab != null) m_iab.onFinish();
		super.onDestroy();
	}

	public static void onDialog(final String title,final String message) {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable(){
			@SuppressLint("InlinedApi")
			@Override
			public void run(){
				// ダイアログ・ビルダーを生成
				AlertDialog.Builder mDialog = new AlertDialog.Builder(activity);
				mDialog.setTitle(title);
				mDialog.setMessage(message);
				mDialog.setPositiveButton("OK",null);
				mDialog.show();
			}
		});
	}

	/**
	 * All results for Unity end here and are passed unchanged to the CallBack method of the game
	 * object stored by onIabInit.
	 */
	public static void callBack(String send) {
		Logger.e("callBack send  : " + send.toString());
		UnityPlayer.UnitySendMessage(m_gameObject, "CallBack", send);
	}

	/**
	 * For example ("GetList", 0, "x") sends an object with function GetList, return 0 and result
	 * x; if a put fails, the keys added so far are still sent.
	 */
	public static void callBack(String functionName,int returnStatus,String result) {
		JSONObject json_send_full = new JSONObject();
		try {
			json_send_full.put("function", functionName);
			json_send_full.put("return", returnStatus);
			json_send_full.put("result", result);
		} catch (Exception e) {
			Logger.e("JSON Error.");
		}
		callBack(json_send_full.toString());
	}

	/**
	 * The inner object is stored under result as a string, so Unity must parse it twice;
	 * onActivityResult fills productId with IabMain's item code.
	 */
	public static void callBackPurchase(String functionName,int returnStatus,String article_id,String price,String encode,String signature,String productId) {
		JSONObject json_send_full = new JSONObject();
		JSONObject json_send_result = new JSONObject();
		try {
			json_send_result.put("article_id", article_id);
			json_send_result.put("price", price);
			json_send_result.put("encode", encode);
			json_send_result.put("signature", signature);
			json_send_result.put("productId", productId);

			json_send_full.put("function", functionName);
			json_send_full.put("return", returnStatus);
			json_send_full.put("result", json_send_result.toString());
		} catch (Exception e) {
			Logger.e("JSON Error.");
		}
		callBack(json_send_full.toString());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ValdelixCore.handleActivityResult(requestCode, resultCode, data);	// the ad SDK's web view closed.
		// The OR lets a REQUEST_PURCHASE result through whatever its resultCode, cancellations
		// included; other request codes have no case below.
		if (resultCode == RESULT_OK || requestCode == REQUEST_PURCHASE) {
			switch (requestCode) {
			case REQUEST_PURCHASE:
				try {
					// Reset for each result so a true left from an earlier one cannot fire the
					// callback; it stays false when the helper is null.
					IabMain.handledOnActivityResult = false;
					if (IabMain.mHelper != null) {
						Logger.i("" + requestCode);
						Logger.i("" + resultCode);
						Logger.i("" + data);
						IabMain.handledOnActivityResult = IabMain.mHelper.handleActivityResult(requestCode, resultCode, data);
					}
					if (IabMain.handledOnActivityResult) {
						Logger.i("onActivityResult handled by IABUtil.");
						// purchase intent.
						String purchaseData = null;
						String signature = null;
						if (data != null) {
							purchaseData	= data.getStringExtra("INAPP_PURCHASE_DATA");
							signature		= data.getStringExtra("INAPP_DATA_SIGNATURE");
						}
						// If either extra is missing, Unity gets no callback; otherwise the
						// purchase JSON is Base64-encoded on one line (NO_WRAP).
						if (purchaseData == null || signature == null) {
							//データがヌル
							Logger.e("purcharse or signature is NULL");
						}else {

							// encoding the data to base 64.
							String encode = Base64.encodeToString(purchaseData.getBytes(), Base64.NO_WRAP);

							// parse articlecode and today's price from purchaseDate.
							Logger.i("purchaseData : " + purchaseData);
							Logger.i("encode\t   : " + encode);
							Logger.i("signature\t: " + signature);
							// Malformed JSON, a missing productId or a null m_iab throws into the
							// catch below, which also sends nothing to Unity.
							JSONObject json = new JSONObject(purchaseData);
							String productId		= json.getString("productId");
							String article_id		= m_iab.getArticleId(productId);	// get article_id code.
							String price			= m_iab.getPrice(productId);			// get today's price.
							String itemCode			= m_iab.getItemCode();

							callBackPurchase("BuyItem",IabMain.RESULT_OK,article_id,price,encode,signature,itemCode);	//unityに渡す

						}
					}
				}catch(Exception e) {
					Logger.e("REQUEST_PURCHASE EXCEPTION : " + e.toString());
				}
				break;	/* PURCHASE */
			}
		}
	}

}
