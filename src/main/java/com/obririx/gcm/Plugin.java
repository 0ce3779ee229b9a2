/*
 * Holds the native state behind a Unity script and exposes it as static methods that Unity calls.
 * Each static entry point goes through getInstance, so the first call builds the singleton from
 * UnityPlayer.currentActivity and creates the Google helper. Registration is split: register
 * stores the sender id and starts RegistrationIntentService, which later stores the token in
 * m_tokenId, while the other registration queries go to GCMRegistrar. Results go back to Unity
 * through callBack, which sends a JSON string to the game object set by setGameObject.
 */
package com.obririx.gcm;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class Plugin {

	/**
	 * Null until RegistrationIntentService stores a token; it is set to empty when that service
	 * had no InstanceID.
	 */
	public static String m_tokenId;

	private static Plugin m_instance = null;
	private static String m_gameObject = "";
	private static Google m_google = null;

	public static String m_senderId = "";
	public static Activity m_activity = null;
	public static String m_packageName = "";

	/**
	 * Needs a live Unity activity: its package name is read right away, and the same activity
	 * serves all later registrar, service and alarm calls.
	 */
	private Plugin() {
		m_activity = UnityPlayer.currentActivity;
		m_google = new Google(UnityPlayer.currentActivity);

		m_packageName = m_activity.getPackageName();
	}

	public static Plugin getInstance() {
		if (m_instance == null) {
			m_instance = new Plugin();
		}
		return m_instance;
	}

	/**
	 * Runs the GCM library's device and manifest checks; every registrar-based method below calls
	 * it first.
	 */
	public void checkGcmState(Activity activity) {
		GCMRegistrar.checkDevice(activity);
		GCMRegistrar.checkManifest(activity);
	}

	public void setDebugMode(boolean enabled) {
		Logger.setDebugMode(enabled);
	}

	public void setDefaultTicker(String in_defaultTicker) {
		GCMIntentService.setDefaultTicker(in_defaultTicker);
	}

	public void setDefaultTitle(String in_defaultTitle) {
		GCMIntentService.setDefaultTitle(in_defaultTitle);
	}

	/**
	 * The sender id must be stored before the service starts, because RegistrationIntentService
	 * and GCMIntentService.getSenderIds both read it from this class.
	 */
	public void register(String senderId) {
		m_senderId = senderId;

		checkGcmState(m_activity);

		// Start IntentService to register this application with GCM.
		Intent intent = new Intent(m_activity, RegistrationIntentService.class);
		m_activity.startService(intent);
	}

	public void unregister() {
		checkGcmState(m_activity);
		GCMRegistrar.unregister(m_activity);
	}

	public boolean isRegistered() {
		checkGcmState(m_activity);
		return GCMRegistrar.isRegistered(m_activity);
	}

	/**
	 * Returns the token fetched by RegistrationIntentService, not GCMRegistrar's id, so it reads
	 * null until that service has finished.
	 */
	public String getRegistrationId() {
		checkGcmState(m_activity);
		return m_tokenId;
	}

	public void setRegisteredOnServer(boolean flag) {
		checkGcmState(m_activity);
		GCMRegistrar.setRegisteredOnServer(m_activity, flag);
	}

	public boolean isRegisteredOnServer() {
		checkGcmState(m_activity);
		return GCMRegistrar.isRegisteredOnServer(m_activity);
	}

	public void setRegisterOnServerLifespan(long in_registerOnServerLifespan) {
		checkGcmState(m_activity);
		GCMRegistrar.setRegisterOnServerLifespan(m_activity, in_registerOnServerLifespan);
	}

	public long getRegisterOnServerLifespan() {
		checkGcmState(m_activity);
		return GCMRegistrar.getRegisterOnServerLifespan(m_activity);
	}

	/**
	 * Schedules a one-shot local notification in_second seconds from now; reusing an id replaces
	 * the earlier one.
	 */
	public void localPushRegist(int in_id, int in_second, String in_ticker, String in_title, String in_message) {
		LocalNotifier.pushWait(m_activity, in_id, in_second, in_ticker, in_title, in_message);
	}

	public void localPushRemove(int in_id) {
		LocalNotifier.pushRemove(m_activity, in_id);
	}

	public void localPushRemoveAll() {
		LocalNotifier.pushRemoveAll(m_activity);
	}

	public void setGameObject(String gameObject) {
		m_gameObject = gameObject;
	}

	public String getSenderId() {
		checkGcmState(m_activity);
		return m_senderId;
	}

	public String getAdId() {
		return m_google.getAdId();
	}

	public boolean getAdState() {
		return m_google.getAdState();
	}

	// -----------------------------------------------------------------
	//	Static entry points called from Unity
	// -----------------------------------------------------------------
	public static void SetDebugMode(boolean enabled) {
		Plugin.getInstance().setDebugMode(enabled);
	}

	public static void SetDefaultTicker(String in_defaultTicker) {
		Plugin.getInstance().setDefaultTicker(in_defaultTicker);
	}

	public static void SetDefaultTitle(String in_defaultTitle) {
		Plugin.getInstance().setDefaultTitle(in_defaultTitle);
	}

	public static void Register(String senderId) {
		Plugin.getInstance().register(senderId);
	}

	public static void Unregister() {
		Plugin.getInstance().unregister();
	}

	public static boolean IsRegistered() {
		return Plugin.getInstance().isRegistered();
	}

	public static String GetRegistrationId() {
		return Plugin.getInstance().getRegistrationId();
	}

	public static void SetRegisteredOnServer(boolean flag) {
		Plugin.getInstance().setRegisteredOnServer(flag);
	}

	public static boolean IsRegisteredOnServer() {
		return Plugin.getInstance().isRegisteredOnServer();
	}

	public static void SetRegisterOnServerLifespan(long in_registerOnServerLifespan) {
		Plugin.getInstance().setRegisterOnServerLifespan(in_registerOnServerLifespan);
	}

	public static long GetRegisterOnServerLifespan() {
		return Plugin.getInstance().getRegisterOnServerLifespan();
	}

	public static void LocalPushRegist(int in_id, int in_second, String in_ticker, String in_title, String in_message) {
		Plugin.getInstance().localPushRegist(in_id, in_second, in_ticker, in_title, in_message);
	}

	public static void LocalPushRemove(int in_id) {
		Plugin.getInstance().localPushRemove(in_id);
	}

	public static void LocalPushRemoveAll() {
		Plugin.getInstance().localPushRemoveAll();
	}

	public static void SetGameObject(String gameObject) {
		Plugin.getInstance().setGameObject(gameObject);
	}

	public static String GetSenderId() {
		return Plugin.getInstance().getSenderId();
	}

	public static String GetAdId() {
		return Plugin.getInstance().getAdId();
	}

	public static boolean GetAdState() {
		return Plugin.getInstance().getAdState();
	}

	// -----------------------------------------------------------------
	//	Callbacks sent to the Unity game object
	// -----------------------------------------------------------------
	public static void callBack(String jsonCode) {

		// Messages are dropped when Unity has no current activity or no game object is set;
		// otherwise the object's CallBack method receives the JSON string.
		if (UnityPlayer.currentActivity != null && m_gameObject != null) {
			UnityPlayer.UnitySendMessage(m_gameObject, "CallBack", jsonCode);
		}

	}

	/**
	 * Builds a flat JSON object, e.g. callBack("Push", 0, "ok") sends function "Push", return 0
	 * and result "ok". A failed put is logged, and the keys already added are still sent.
	 */
	public static void callBack(String function, int returnCode, String result) {

		JSONObject jsonItem = new JSONObject();

		try {
			jsonItem.put("function", function);
			jsonItem.put("return", returnCode);
			jsonItem.put("result", result);
		} catch (Exception e) {
			Logger.e("JSON Error.");
		}

		callBack(jsonItem.toString());
	}

	/**
	 * Called by showNotification; the object sent carries function, return and the message as
	 * result.
	 */
	public static void callBackMessage(String function, int returnCode, String title, String message) {

		JSONObject jsonRoot = new JSONObject();
		JSONObject jsonMessage = new JSONObject();

		try {
			jsonMessage.put("title", title);
			jsonMessage.put("message", message);

			jsonRoot.put("function", function);
			jsonRoot.put("return", returnCode);
			jsonRoot.put("result", message);
		} catch (Exception e) {
			Logger.e("JSON Error.");
		}

		callBack(jsonRoot.toString());
	}
}
