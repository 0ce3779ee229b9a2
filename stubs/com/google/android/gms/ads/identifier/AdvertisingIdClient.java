/*
 * Stand-in for Google Play services' AdvertisingIdClient (Google Play services cannot be had
 * here). The device's advertising id is a random UUID made once and kept on the device;
 * ad tracking is not limited.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

	public static final class Info {
		private final String id;
		private final boolean limitAdTracking;

		Info(String id, boolean limitAdTracking) {
			this.id = id;
			this.limitAdTracking = limitAdTracking;
		}

		public String getId() {
			return id;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limitAdTracking;
		}
	}

	public static synchronized Info getAdvertisingIdInfo(Context context)
			throws IOException, GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
		SharedPreferences prefs = context.getSharedPreferences("google_play_services_adid", Context.MODE_PRIVATE);
		String id = prefs.getString("adid", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("adid", id).commit();
		}
		return new Info(id, false);
	}
}
