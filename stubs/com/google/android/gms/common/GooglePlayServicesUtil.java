/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (Google Play services cannot be
 * had here): the device has Google Play services, so the check answers SUCCESS (0).
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		return 0;
	}
}
