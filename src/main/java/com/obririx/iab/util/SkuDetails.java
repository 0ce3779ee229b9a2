/*
 * Parses one product's store JSON into sku, title, display price, price in micro-units and
 * currency code; missing keys give empty strings or 0.
 */
package com.obririx.iab.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ストアの商品情報.
 */
public class SkuDetails {
	String mSku;
	String mTitle;
	String mPrice;
	long mPriceMicros;
	String mCurrency;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.optString("productId");
		mTitle = o.optString("title");
		mPrice = o.optString("price");
		// Example: 1200000 micros makes getPriceNum return 1.2.
		mPriceMicros = o.optLong("price_amount_micros");
		mCurrency = o.optString("price_currency_code");
	}

	public String getSku() { return mSku; }

	public String getTitle() { return mTitle; }

	public String getPrice() { return mPrice; }

	// 価格の数値 (price_amount_micros は100万分の1単位)
	public double getPriceNum() { return mPriceMicros / 1000000.0; }

	public String getCurrency() { return mCurrency; }
}
