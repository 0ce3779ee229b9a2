/*
 * Reads the app's manifest meta-data once in the constructor and answers the app ID, server URL
 * and tracking flag from it. Also hands out a per-install unique ID kept in private preferences
 * and a new tracking ID on every call.
 */
package jp.co.galterix.android;

import java.util.UUID;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * アプリの設定（マニフェストの meta-data）と端末のIDを保持します。
 *
 */
public class Settings implements Constants {
	
	private Context context = null;
	private Bundle metaData = null;
	
	/**
	 * マニフェストの meta-data を読み込みます。
	 * @param context
	 */
	public Settings(Context context){
		this.context = context.getApplicationContext();
		try {
			this.metaData = this.context.getPackageManager().getApplicationInfo(
					this.context.getPackageName(), PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
			// If the app's own package can't be found, this raises IllegalStateException, so
			// construction fails and metaData is never left unread.
			throw new IllegalStateException(e);
		}
	}
	public String getAppId(){
		// String.valueOf lets a numeric meta-data value come back as text; an absent key gives the
		// string "null".
		return String.valueOf(this.metaData.get(META_APP_ID));
	}
	public String getServerUrl(){
		return this.metaData.getString(META_SERVER_URL);
	}
	public boolean isTrackingEnabled(){
		// Tracking stays on unless the manifest sets the flag to false.
		return this.metaData.getBoolean(META_TRACKING_ENABLED, true);
	}
	/**
	 * 端末ごとのユニークIDを返します。初回に作成して端末に保存します。
	 * @return ユニークID
	 */
	public String getUniqueId(){
		SharedPreferences prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String uniqueId = prefs.getString(PREFS_UNIQUE_ID, null);
		if( uniqueId == null ){
			uniqueId = UUID.randomUUID().toString();
			// commit writes synchronously, so the ID is stored before it is returned and later
			// calls read the same value.
			prefs.edit().putString(PREFS_UNIQUE_ID, uniqueId).commit();
		}
		return uniqueId;
	}
	/**
	 * トラッキングIDを返します。開始のたびに新しいIDになります。
	 * @return トラッキングID
	 */
	public String getTrackingId(){
		return UUID.randomUUID().toString();
	}
	
}
