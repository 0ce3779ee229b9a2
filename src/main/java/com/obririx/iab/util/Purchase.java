/*
 * Parses one purchase's JSON into fields and keeps the signature beside them; IabHelper only
 * builds one after the signature has been verified.
 */
package com.obririx.iab.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 購入情報 (署名付きの購入データ).
 */
public class Purchase {
	String mOrderId;
	String mPackageName;
	String mSku;
	long mPurchaseTime;
	int mPurchaseState;
	String mDeveloperPayload;
	String mToken;
	String mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		// Malformed JSON throws JSONException. A missing key gives an empty string or 0 instead,
		// so an absent purchaseToken yields an empty token, which consumeAsync rejects.
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOrderId = o.optString("orderId");
		mPackageName = o.optString("packageName");
		// productId is stored as the sku, which is the key of Inventory's purchase map.
		mSku = o.optString("productId");
		mPurchaseTime = o.optLong("purchaseTime");
		mPurchaseState = o.optInt("purchaseState");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
		mSignature = signature;
	}

	public String getOrderId() { return mOrderId; }

	public String getPackageName() { return mPackageName; }

	public String getSku() { return mSku; }

	public long getPurchaseTime() { return mPurchaseTime; }

	public int getPurchaseState() { return mPurchaseState; }

	public String getDeveloperPayload() { return mDeveloperPayload; }

	public String getToken() { return mToken; }

	public String getSignature() { return mSignature; }
}
