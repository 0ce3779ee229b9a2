/*
 * Stand-in for the ad service SDK's entry point jp.appAdForce.android.AdManager (the ad
 * service's SDK cannot be had here). It only hands the app's tracking Settings on.
 */
package jp.appAdForce.android;

import android.content.Context;

import jp.co.galterix.android.Settings;

public class AdManager {
	private final Settings settings;

	public AdManager(Context context) {
		this.settings = new Settings(context);
	}

	public Settings getSettings() {
		return settings;
	}
}
