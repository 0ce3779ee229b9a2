/*
 * Connects to the Google Play in-app billing service, queries owned purchases and product details,
 * runs the purchase screen and consumes purchases, and reports each outcome to a listener as an
 * IabResult. startSetup must end with a successful isBillingSupported check before the other
 * calls, because they use the bound mService. Purchase, inventory and consume share the
 * mAsyncInProgress flag, so only one of them can run at a time and starting a second one throws.
 * Inventory and consume run on their own threads and post results to the main thread through
 * mHandler; after dispose, results not yet posted are dropped. A Purchase is only built after
 * verifyPurchase accepts its signed data against the key given to the constructor.
 */
package com.obririx.iab.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Google Play アプリ内課金 (API version 3) のヘルパー.
 * 課金サービスに接続し、商品情報と購入の照会、購入フロー、消費を行う。
 * 購入データの署名はゲームから渡された公開鍵で検証する。
 */
public class IabHelper {
	/**
	 * Codes 0 and 3 come from the billing service; the negative codes from -1001 down are produced
	 * here for local failures and go in the same IabResult response field.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;

	static final String ITEM_TYPE_INAPP = "inapp";
	static final String TAG = "IabHelper";

	boolean mDebugLog = false;
	/**
	 * True only after isBillingSupported returned OK; dispose clears it.
	 */
	boolean mSetupDone = false;
	/**
	 * Set by dispose; the connection callback and the worker threads check it before they report.
	 */
	boolean mDisposed = false;
	boolean mAsyncInProgress = false;

	Context mContext;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	String mSignatureBase64;
	/**
	 * Request code and listener of the purchase screen now showing; handleActivityResult ignores a
	 * result whose code differs, or any result when no listener is set.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;
	/**
	 * Bound to the main looper so results from the worker threads in queryInventoryAsync and
	 * consumeAsync reach listeners on the UI thread.
	 */
	final Handler mHandler = new Handler(Looper.getMainLooper());

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		// Keeps the application context, so the helper does not hold on to an Activity that passed
		// itself in.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	// 課金サービスに接続し、課金 v3 の対応を確かめる
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// The version check runs in the connection callback, so the listener is called either
		// below on a failed bind or later from onServiceConnected, and not from the callback if
		// dispose ran first.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				if (mDisposed) return;
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					// Asks about API version 3 for in-app items; a RemoteException becomes
					// IABHELPER_REMOTE_EXCEPTION so the listener still hears back.
					response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// Any code other than OK, including -1001, leaves setup undone and checkIabState
				// false.
				mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
				logDebug("Setup finished: " + response);
				listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "Billing v3 not supported."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Dropping the service makes checkIabState false until a new connection repeats
				// the check.
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// If binding fails outright, the listener gets BILLING_UNAVAILABLE at once.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public boolean checkIabState() {
		return mSetupDone && mService != null && !mDisposed;
	}

	public void dispose() {
		mSetupDone = false;
		// Unbinds only when startSetup created a connection; mDisposed then stays true, so
		// checkIabState is false from here on.
		if (mServiceConn != null && mContext != null) {
			mContext.unbindService(mServiceConn);
		}
		mDisposed = true;
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		// Throws IllegalStateException if another operation is running, and expects setup to have
		// set mService. Each early exit below clears the flag before it calls the listener; on
		// success the flag stays set until handleActivityResult or flagEndAsync clears it.
		flagStartAsync("launchPurchaseFlow");
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			// A non-OK code ends the flow with that code and a null purchase, and no screen is
			// shown.
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				flagEndAsync();
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Stored before the screen starts so handleActivityResult can match the result that
			// comes back under this request code.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (SendIntentException e) {
			flagEndAsync();
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			flagEndAsync();
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	// 購入画面の結果を処理する。署名を検証できない購入は失敗とする
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false for results meant for other screens so the caller can pass them on;
		// otherwise the flag is cleared and the listener is called once.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		flagEndAsync();
		IabResult result;
		Purchase purchase = null;
		if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
		} else if (resultCode == Activity.RESULT_OK && data.getIntExtra("RESPONSE_CODE", 0) == BILLING_RESPONSE_RESULT_OK) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			// The signature is checked before the JSON is parsed, so no Purchase is made from
			// unverified data.
			if (!verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
			} else {
				try {
					purchase = new Purchase(purchaseData, dataSignature);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		} else if (resultCode == Activity.RESULT_OK) {
			// The screen finished but the service reported an error, and that code is passed
			// through.
			result = new IabResult(data.getIntExtra("RESPONSE_CODE", 0), "Problem purchasing item.");
		} else if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else {
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		}
		mPurchaseListener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(true, null, listener);
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		// Throws if another operation is running. The worker clears the flag before it posts the
		// result, so the listener may start the next operation.
		flagStartAsync("refresh inventory");
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				int response;
				try {
					response = queryPurchases(inv);
					// Product details are only fetched when the purchase query returned OK, so the
					// listener sees the first failure code.
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
						response = querySkuDetails(inv, moreSkus);
					}
				} catch (RemoteException e) {
					// Service and JSON failures become codes so they still reach the listener;
					// when the code is not OK, the Inventory may hold a partial set.
					response = IABHELPER_REMOTE_EXCEPTION;
				} catch (JSONException e) {
					response = IABHELPER_BAD_RESPONSE;
				}
				flagEndAsync();
				final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
				if (!mDisposed) {
					mHandler.post(new Runnable() {
						public void run() {
							listener.onQueryInventoryFinished(result, inv);
						}
					});
				}
			}
		}).start();
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		flagStartAsync("consume");
		new Thread(new Runnable() {
			public void run() {
				int response;
				try {
					// An empty token, which Purchase produces when purchaseToken is absent, is
					// rejected without calling the service.
					response = purchase.getToken().length() == 0 ? IABHELPER_MISSING_TOKEN
							: mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				flagEndAsync();
				// The message names the sku whether or not the consume worked; only the code
				// decides success.
				final IabResult result = new IabResult(response, "Consume of sku " + purchase.getSku());
				if (!mDisposed) {
					mHandler.post(new Runnable() {
						public void run() {
							listener.onConsumeFinished(purchase, result);
						}
					});
				}
			}
		}).start();
	}

	public boolean isAsyncInProgress() {
		return mAsyncInProgress;
	}

	/**
	 * Public so callers can clear the flag themselves; the worker threads call it too.
	 */
	public void flagEndAsync() {
		mAsyncInProgress = false;
	}

	void flagStartAsync(String operation) {
		// One flag guards purchase, inventory and consume together, so calling consumeAsync while
		// an inventory query runs throws here.
		if (mAsyncInProgress) {
			throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation is in progress.");
		}
		mAsyncInProgress = true;
	}

	// 所持している購入を照会する (署名を検証できない購入があれば失敗)
	int queryPurchases(Inventory inv) throws RemoteException, JSONException {
		// Pages through owned items, passing each page's continuation token to the next call; a
		// null or empty token stops the loop. Example: page one returns two items and token t,
		// page two returns one item and no token, so inv holds three entries unless two share a
		// sku, because the map is keyed by sku.
		String continueToken = null;
		do {
			Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = ownedItems.getInt("RESPONSE_CODE");
			// A non-OK page returns at once; purchases from earlier pages stay in inv.
			if (response != BILLING_RESPONSE_RESULT_OK) return response;
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			for (int i = 0; i < purchaseDataList.size(); i++) {
				// Data and signature lists are paired by index; one failed signature fails the
				// whole query.
				if (!verifyPurchase(mSignatureBase64, purchaseDataList.get(i), signatureList.get(i))) {
					logDebug("Purchase signature verification FAILED.");
					return IABHELPER_VERIFICATION_FAILED;
				}
				Purchase purchase = new Purchase(purchaseDataList.get(i), signatureList.get(i));
				inv.mPurchaseMap.put(purchase.getSku(), purchase);
			}
			continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
		} while (continueToken != null && continueToken.length() > 0);
		return BILLING_RESPONSE_RESULT_OK;
	}

	int querySkuDetails(Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
		// Starts from the owned skus and adds moreSkus without duplicates. Example: owned {a} and
		// moreSkus [a, b] give [a, b]. With nothing to ask about, OK is returned without calling
		// the service.
		ArrayList<String> skuList = new ArrayList<String>(inv.mPurchaseMap.keySet());
		if (moreSkus != null) {
			for (String sku : moreSkus) {
				if (!skuList.contains(sku)) skuList.add(sku);
			}
		}
		if (skuList.isEmpty()) return BILLING_RESPONSE_RESULT_OK;
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		Bundle skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
		// A reply without DETAILS_LIST keeps its non-OK code, but an OK code without the list
		// counts as a bad response.
		if (!skuDetails.containsKey("DETAILS_LIST")) {
			int response = skuDetails.getInt("RESPONSE_CODE");
			return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
		}
		for (String thisResponse : skuDetails.getStringArrayList("DETAILS_LIST")) {
			SkuDetails d = new SkuDetails(thisResponse);
			inv.mSkuMap.put(d.getSku(), d);
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	// 購入データの署名を公開鍵 (Base64 の X.509) で検証する
	static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		// Null data, a null signature, or a null or empty key all count as not verified.
		if (signedData == null || signature == null || base64PublicKey == null || base64PublicKey.length() == 0) return false;
		try {
			// Decodes the key as an X.509 RSA public key and checks a SHA1withRSA signature over
			// signedData's bytes in the platform default charset; any exception, such as a
			// malformed key or signature, is logged and gives false.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Signature verification error: " + e);
			return false;
		}
	}

	void logDebug(String msg) {
		if (mDebugLog) Log.d(TAG, msg);
	}
}
