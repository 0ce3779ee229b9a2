/*
 * Builds tracking request paths and hands them to a TrackingTask queue. start() reads the session
 * id and replaces any running task. track() needs a started session, links each page to the one
 * before it, and queues the path only while tracking is enabled. stop() clears the task and the
 * session.
 */
package jp.co.galterix.android.track;

import jp.co.galterix.android.Constants;
import jp.co.galterix.android.Settings;
import jp.co.galterix.android.StringUtil;

/**
 * トラッキングの送信処理を制御し、厄章ページの引き渡しパラメータを保持します。
 *
 */
public class TrackingController implements Constants {
	
	private String sessionId = null;
	private String appId = null;
	private String uniqueId = null;
	/**
	 * Sent as _pre_xtrack. It starts empty, and stop() does not reset it, so after a restart the
	 * first page links to the last page of the prior session.
	 */
	private String previousPage = null;
	private Settings settings = null;
	
	private TrackingTask task = null;
	
	/**
	 * 設定からアプリIDとユニークIDを読み込みます。
	 * @param settings
	 */
	public TrackingController(Settings settings ){
		this.settings = settings;
		this.previousPage = "";
		this.appId = settings.getAppId();
		this.uniqueId = settings.getUniqueId();
	}
	public String buildUrl(String xtid, String xtrack, String preXtrack ){
		return StringUtil.format(
				"/p/track?_app={0}&_xtid={1}&_xuniq={2}&_xtrack={3}&_pre_xtrack={4}", 
				new String[]{
						this.appId,
						xtid,
						this.uniqueId,
						xtrack,
						preXtrack
				}
			);
	}
	public void start(){
		this.sessionId = this.settings.getTrackingId();
		if(this.task != null ){
			this.task.stop();
		}
		this.task = new TrackingTask(settings.getServerUrl());
		this.task.execute();
	}
	public void track(String pageName){
		if( this.sessionId == null ){
			throw new IllegalStateException("tracking task is not started.");
		}
		String url = buildUrl(this.sessionId, pageName, this.previousPage );
		this.previousPage = pageName;
		if(this.settings.isTrackingEnabled()){
			this.task.enqueue(url);
		}
	}
	public void stop(){
		// Calling stop() before start() throws NullPointerException, because task is still null.
		this.task.stop();
		this.task = null;
		this.sessionId = null;
	}
	public String getSessionId() {
		return sessionId;
	}

}
