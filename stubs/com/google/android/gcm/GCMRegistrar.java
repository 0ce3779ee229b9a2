/*
 * Stand-in for the GCM client library's GCMRegistrar (com.google.android.gcm cannot be had
 * here). It checks the app's manifest, keeps the registration state on the device (the
 * registration id, the registered-on-server flag and its lifespan) and asks the push service
 * to unregister; the push service is a stand-in, so its answer is sent back to the app's
 * receiver at once.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

public final class GCMRegistrar {

	public static final long DEFAULT_ON_SERVER_LIFESPAN_MS = 7L * 24 * 60 * 60 * 1000;

	static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";

	private GCMRegistrar() {
	}

	// The push service stand-in is always there.
	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		try {
			context.getPackageManager().getPermissionInfo(permission, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
		Intent intent = new Intent(INTENT_FROM_GCM_MESSAGE).setPackage(context.getPackageName());
		if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
			throw new IllegalStateException("No receiver for action " + INTENT_FROM_GCM_MESSAGE);
		}
	}

	public static void unregister(Context context) {
		// The push service's answer to the unregister request.
		Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK).setPackage(context.getPackageName());
		intent.putExtra("unregistered", context.getPackageName());
		context.sendBroadcast(intent);
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString("regId", "");
	}

	public static boolean isRegistered(Context context) {
		return getRegistrationId(context).length() > 0;
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString("regId", regId).commit();
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		long expiration = System.currentTimeMillis() + getRegisterOnServerLifespan(context);
		prefs(context).edit().putBoolean("onServer", flag).putLong("onServerExpirationTime", expiration).commit();
	}

	public static boolean isRegisteredOnServer(Context context) {
		SharedPreferences prefs = prefs(context);
		return prefs.getBoolean("onServer", false)
				&& System.currentTimeMillis() <= prefs.getLong("onServerExpirationTime", 0);
	}

	public static long getRegisterOnServerLifespan(Context context) {
		return prefs(context).getLong("onServerLifeSpan", DEFAULT_ON_SERVER_LIFESPAN_MS);
	}

	public static void setRegisterOnServerLifespan(Context context, long lifespan) {
		prefs(context).edit().putLong("onServerLifeSpan", lifespan).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}
}
