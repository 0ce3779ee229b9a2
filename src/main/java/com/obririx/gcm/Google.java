/*
 * Fetches the device's advertising id and limit-ad-tracking flag for Plugin. The values sit in
 * static fields, so all instances share them and the activity set by initialize; terminate clears
 * that activity. getAdId starts a background lookup when no id is stored and returns the stored
 * value at once, so a new id shows up only on a call made after the thread finishes.
 */
package com.obririx.gcm;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public final class Google {

	static Activity m_activity = null;
	static DisplayMetrics m_metrics = null;

	// Ad ID
	private static String m_adId = "";
	private static boolean m_adState = false;

	public Google(Activity activity) {

		Logger.e("ACTIVITY : " + activity);

		initialize(activity);
	}

	public void initialize(Activity activity) {

		m_activity = activity;

		m_metrics = new DisplayMetrics();

		Logger.e("ACTIVITY : " + m_activity);

	}

	public void terminate() {

		m_activity = null;

		m_metrics = null;
	}

	private void AdInit() {

		if (m_activity == null){
			Logger.e("Activity is Null.");
		}else{

			Thread adIdThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {

						AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(m_activity);

						m_adId = adInfo.getId();
						// True means the user has limited ad tracking.
						m_adState = adInfo.isLimitAdTrackingEnabled();

						Logger.e("AdId    : " + m_adId);
						Logger.e("AdState : " + m_adState);

					} catch (Exception e) {
						Logger.e("AdInit Error : " + e.toString());
					}
				}
			});

			adIdThread.start();
		}

	}

	public String getAdId() {

		if (m_adId == "")
			AdInit();

		return m_adId;
	}

	public boolean getAdState() {
		return m_adState;
	}

}
