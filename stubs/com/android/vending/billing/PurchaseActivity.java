/*
 * Stand-in for Google Play's purchase screen. Unpaid, it ends cancelled (RESULT_CANCELED,
 * RESPONSE_CODE 1); it completes only the purchase that a test's own call has set.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] purchase = InAppBillingService.takePurchase(getIntent().getStringExtra("sku"));
		if (purchase == null) {
			setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		} else {
			setResult(RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
					.putExtra("INAPP_PURCHASE_DATA", purchase[1]).putExtra("INAPP_DATA_SIGNATURE", purchase[2]));
		}
		finish();
	}
}
