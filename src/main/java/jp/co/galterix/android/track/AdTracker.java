/*
 * Thin front that takes settings from the given manager and forwards start, page tracking and stop
 * to a TrackingController built from those settings.
 */
package jp.co.galterix.android.track;

import jp.appAdForce.android.AdManager;
import jp.co.galterix.android.Constants;
import jp.co.galterix.android.Settings;

public class AdTracker implements Constants {
	
	private AdManager adManager = null;
	private Settings settings = null;
	private TrackingController tracker = null;
	
	/**
	 * コンストラクタ
	 * @param adManager 設定の取得元
	 */
	public AdTracker( AdManager adManager ){
		this.adManager = adManager;
		this.settings = adManager.getSettings();
		this.tracker = new TrackingController(this.settings);
	}
	
	public void start(){
		this.tracker.start();
	}
	/**
	 * Must follow start(); before that the controller throws IllegalStateException.
	 */
	public void trackPage(String pageName){
		this.tracker.track(pageName);
	}
	public void stop(){
		this.tracker.stop();
	}
	
	
	
}
