/*
 * Holds two maps keyed by sku, filled by IabHelper's queries; the getters return null, and
 * hasPurchase returns false, for a sku that isn't present.
 */
package com.obririx.iab.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 商品情報と所持している購入の一覧.
 */
public class Inventory {
	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }

	public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }

	public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }
}
