/*
 * Stand-in for Google Play's billing service (com.android.vending), which can't be had here.
 * It knows the products that the calls file or a test adds, and answers unpaid: nothing is
 * owned and the purchase screen (PurchaseActivity) ends cancelled, unless a test's own call
 * sets the purchase that the screen completes (signed by the test: the app checks it).
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub {
	private static final Map<String, String> products = new LinkedHashMap<String, String>();
	private static final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private static String[] nextPurchase;

	private final Context context;

	public InAppBillingService(Context context) {
		this.context = context;
	}

	public static void addProduct(String sku, String title, String price, long priceMicros, String currency) throws JSONException {
		products.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("title", title)
				.put("price", price).put("price_amount_micros", priceMicros).put("price_currency_code", currency).toString());
	}

	/** A test's own call: the next purchase screen completes with this signed purchase. */
	public static void setPurchase(String sku, String purchaseData, String signature) {
		nextPurchase = new String[] { sku, purchaseData, signature };
	}

	static synchronized String[] takePurchase(String sku) {
		String[] purchase = nextPurchase;
		nextPurchase = null;
		if (purchase == null || !purchase[0].equals(sku)) {
			return null;
		}
		owned.put(sku, purchase);
		return purchase;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (products.containsKey(sku)) {
				details.add(products.get(sku));
			}
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", !products.containsKey(sku) ? 4 : owned.containsKey(sku) ? 7 : 0);
		Intent screen = new Intent(context, PurchaseActivity.class).putExtra("sku", sku);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] purchase : owned.values()) {
			skus.add(purchase[0]);
			data.add(purchase[1]);
			signatures.add(purchase[2]);
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (String[] purchase : owned.values()) {
			try {
				if (new JSONObject(purchase[1]).optString("purchaseToken").equals(purchaseToken)) {
					owned.remove(purchase[0]);
					return 0;
				}
			} catch (JSONException e) {
				// not a purchase of this token
			}
		}
		return 8;
	}
}
