/*
 * Keeps process-wide Google Play services availability and advertising id info in static fields.
 * checkIsGooglePlayServiceAvailable sets the availability flag and, when services report success,
 * fetches the id info on a new thread; isProcessingAdId tells whether that fetch is still running,
 * and getAdId and isLimitAdTrackingEnabled give null or false until it has stored a result.
 */
package jp.valdelix.sdk.common.util;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;

import jp.valdelix.sdk.common.ValdelixSettings;

public class GoogleAdvertisingId {

	/**
	 * Written by the background thread and read by other threads, hence volatile; stays null when
	 * the fetch throws.
	 */
	private static volatile AdvertisingIdClient.Info adIdInfo;

	public static String getAdId() {
		return adIdInfo == null ? null : adIdInfo.getId();
	}

	public static boolean isLimitAdTrackingEnabled() {
		// False unless services were found available and the info has already been fetched.
		return isGooglePlayServiceAvailable() && adIdInfo != null ? adIdInfo.isLimitAdTrackingEnabled() : false;
	}

	private static boolean isGooglePlayServiceAvailable = false;

	private static volatile boolean adIdProcessing = false;

	public static boolean isGooglePlayServiceAvailable(){
		return isGooglePlayServiceAvailable;
	}

	public static void checkIsGooglePlayServiceAvailable() {
		checkIsGooglePlayServiceAvailable(ValdelixSettings.getContext());
	}

	public static void checkIsGooglePlayServiceAvailable(final Context _context){

		// API level 8 and below count as having no services and skip the check.
		if (Build.VERSION.SDK_INT <= 8) {
			isGooglePlayServiceAvailable = false;
			adIdProcessing = false;
			return;
		}

		try {
			int ret = GooglePlayServicesUtil.isGooglePlayServicesAvailable(_context);
			// Zero is ConnectionResult.SUCCESS; any other status leaves the id unfetched.
			if (ret == 0){
				LogUtils.debug("***** check Google Play Service : OK");
				isGooglePlayServiceAvailable = true;

				// fetch the advertising id info in the background
				adIdProcessing = true;
				new Thread(){
					@Override
					public void run() {
						try {
							adIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(_context);
						} catch (IllegalStateException e) {
							LogUtils.printStackTrace(e);
						} catch (GooglePlayServicesRepairableException e) {
							LogUtils.printStackTrace(e);
						} catch (IOException e) {
							LogUtils.printStackTrace(e);
						} catch (GooglePlayServicesNotAvailableException e) {
							LogUtils.printStackTrace(e);
						}
						// Also cleared after each caught exception, so callers polling
						// isProcessingAdId stop waiting even when adIdInfo stays null.
						adIdProcessing = false;
						LogUtils.debug("***** check AdvertisingIdClient : " + adIdInfo);
					}
				}.start();
			}else{
				LogUtils.debug("***** check Google Play Service : ERR Status=" + ret + " ( see ConnectionResult )");
				isGooglePlayServiceAvailable = false;
				adIdProcessing = false;
			}
		} catch (Exception e) {
			LogUtils.debug("***** error to check Google Play Service : ");
			LogUtils.printStackTrace(e);
			isGooglePlayServiceAvailable = false;
			adIdProcessing = false;
		}
	}

	public static boolean isProcessingAdId(){
		return adIdProcessing;
	}
}
