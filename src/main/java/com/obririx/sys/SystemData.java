/*
 * Holds app settings and launch data behind one shared activity reference. The launch scheme,
 * deep-link parameter, ADX app id and first-request URL are kept only in static memory. The user
 * id, token, sound, volumes, currencies, language, prologue and error URL are saved to the default
 * SharedPreferences through private typed helpers keyed by the SYSDATA_ constants. Because
 * m_activity is static, the constructor or initialize binds it for every instance, and terminate
 * clears it for all of them. While it is null, the helpers log, skip writes and return defaults
 * (0, 1.0f or "").
 */
package com.obririx.sys;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.UserHandle;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * All fields are static, so every instance reads and writes the same values, and constructing a
 * second instance rebinds the activity for the first.
 */
final public class SystemData
{
	/**
	 * URLスキームにより起動された場合のURLを格納するためのメンバ変数.
	 */
	private static String m_schemeParam = "";

	/**
	 * Deep Linkにより起動された場合のURLを格納するためのメンバ変数.
	 */
	private static String m_deepParam = "";

	/**
	 * ADXのアプリID
	 */
	private static String m_adxId = "";

	/**
	 * 初回通信URL
	 */
	private static String m_initializeUrl = "";

	/**
	 * コンストラクタ.
	 * @param activity アクティビティ
	 */
	public SystemData( Activity activity )
	{
		Logger.e("ACTIVITY : " + activity);

		// Binding is delegated to initialize so that a later call can rebind a new activity
		// without creating another instance.
		initialize(activity);
	}

	public void initialize( Activity activity )
	{
		// The preference helpers take their SharedPreferences from this reference, so it must be
		// set before any persisted value is read or written.
		m_activity = activity;
		m_metrics = new DisplayMetrics();

		Logger.e("ACTIVITY : " + m_activity);
	}

	public void terminate()
	{
		// Until initialize runs again, persisted setters do nothing and getters return their
		// defaults.
		m_activity = null;
		m_metrics = null;
	}


	/**
	 * schemeを取得します
	 */
	public String getScheme()
	{
		// The scheme lives only in memory: it starts as "" and is not restored after the process
		// restarts.
		return m_schemeParam;
	}

	/**
	 * schemeを設定します
	 * @param scheme
	 */
	public void setScheme( String scheme )
	{
		m_schemeParam = scheme;
	}


	/**
	 * ADXのアプリIDを取得します。
	 * @return	アプリID
	 */
	public String getAdxId()
	{
		return m_adxId;
	}

	/**
	 * ADXのアプリIDを設定します。
	 * @param id ADXのアプリID
	 */
	public void setAdxId( String id )
	{
		m_adxId = id;
	}


	/**
	 * 初回通信URLを取得します。
	 * @return	初回通信URL
	 */
	public String getInitializeUrl()
	{
		return m_initializeUrl;
	}

	/**
	 * 初回通信URLを設定します。
	 * @param url 初回通信URL
	 */
	public void setInitializeUrl( String url )
	{
		m_initializeUrl = url;
	}


	/**
	 * Deep Linkのパラメーターを取得します
	 */
	public String getDeepParam()
	{
		return m_deepParam;
	}

	/**
	 * Deep Linkのパラメーターを設定します
	 * @param deepparam
	 */
	public void setDeepParam( String deepparam )
	{
		m_deepParam = deepparam;
	}

	/**
	 * ユーザーIDを設定します。
	 * @param id ユーザーID
	 */
	public void setUserId( String id )
	{
		// Unlike the scheme and deep-link fields, this value is committed to preferences and
		// survives a restart.
		setStringValue( SYSDATA_UNIQUE_ID, id );
	}

	/**
	 * ユーザーIDを取得します。
	 * @return	ユーザーID
	 */
	public final String getUserId()
	{
		return getStringValue( SYSDATA_UNIQUE_ID );
	}

	/**
	 * ユーザートークンを設定します。
	 * @param token ユーザートークン
	 */
	public void setUserToken( String token )
	{
		// The token is logged as "****" by both setStringValue and getStringValue.
		setStringValue( SYSDATA_TOKEN, token );
	}

	/**
	 * ユーザートークンを取得します。
	 * @return	ユーザートークン
	 */
	public final String getUserToken()
	{
		return getStringValue( SYSDATA_TOKEN );
	}


	/**
	 * サウンド設定を設定します。
	 * @param sound_off 1:サウンド無効 0:サウンド有効(範囲外は0～1に丸める)
	 */
	public void setSoundOff( int sound_off )
	{
		// Out-of-range input is clamped before saving, for example -3 becomes 0 and 5 becomes 1,
		// so only 0 or 1 is stored.
		if( sound_off < 0 )
		{
			sound_off = 0;
		}
		else if( sound_off > 1 )
		{
			sound_off = 1;
		}

		setIntValue( SYSDATA_SOUND_OFF, sound_off );
	}

	/**
	 * サウンド設定を取得します。
	 * @return	サウンド設定
	 */
	public final boolean getSoundOff()
	{
		// A missing key or a null activity reads as 0, so sound counts as on (false) until
		// something stores 1.
		return ( getIntValue( SYSDATA_SOUND_OFF ) == 0 ) ? false : true;
	}


	/**
	 * BGM音量設定を設定します。
	 * @param volume BGM音量(0.0～1.0)
	 */
	public void setBgmVolume( float volume )
	{
		// Clamped so that, for example, 1.5f is saved as 1.0f and -0.2f as 0.0f.
		if( volume < 0.0f )
		{
			volume = 0.0f;
		}
		else if( volume > 1.0f )
		{
			volume = 1.0f;
		}

		setFloatValue( SYSDATA_BGM_VOLUME, volume );
	}

	/**
	 * BGM音量設定を取得します。
	 * @return	BGM音量(0.0~1.0)
	 */
	public final float getBgmVolume()
	{
		// Reads 1.0f (full volume) when nothing has been saved yet or when no activity is bound.
		return getFloatValue( SYSDATA_BGM_VOLUME );
	}


	/**
	 * SE音量設定を設定します。
	 * @param volume SE音量(0.0～1.0)
	 */
	public void setSeVolume( float volume )
	{
		if( volume < 0.0f )
		{
			volume = 0.0f;
		}
		else if( volume > 1.0f )
		{
			volume = 1.0f;
		}

		setFloatValue( SYSDATA_SE_VOLUME, volume );
	}

	/**
	 * SE音量設定を取得します。
	 * @return	SE音量(0.0~1.0)
	 */
	public final float getSeVolume()
	{
		return getFloatValue( SYSDATA_SE_VOLUME );
	}


	/**
	 * インフォメーションダイアログの表示設定をセットします。
	 */
	public void setInfoDialog( int info_dialog )
	{
		// Unlike the sound setting, this int is stored without range checks.
		setIntValue( SYSDATA_INFO_DIALOG, info_dialog );
	}

	/**
	 * インフォメーションダイアログの表示設定を取得します。
	 */
	public final int getInfoDialog()
	{
		return getIntValue( SYSDATA_INFO_DIALOG );
	}


	/**
	 * 通貨種別を設定します。
	 * @param currency 通貨種別
	 */
	public void setCurrency( String currency )
	{
		setStringValue( SYSDATA_CURRENCY, currency );
	}

	/**
	 * 通貨種別を取得します。
	 * @return	通貨種別
	 */
	public final String getCurrency()
	{
		return getStringValue( SYSDATA_CURRENCY );
	}


	/**
	 * 初期通貨種別を設定します。
	 * @param currency 通貨種別
	 */
	public void setInitialCurrency( String currency )
	{
		setStringValue( SYSDATA_INITIAL_CURRENCY, currency );
	}

	/**
	 * 初期通貨種別を取得します。
	 * @return	初期通貨種別
	 */
	public final String getInitialCurrency()
	{
		return getStringValue( SYSDATA_INITIAL_CURRENCY );
	}


	/**
	 * 端末のデフォルトLocaleの言語を言語設定として保存します。
	 */
	public void setLanguage()
	{
		// getLanguage() returns only the language code, such as "ja" for a Japan locale, and drops
		// the country. The saved value does not follow later locale changes unless this is called
		// again.
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		setStringValue( SYSDATA_LANGUAGE, language );
	}

	/**
	 * 言語設定を取得します。
	 * @return	言語設定
	 */
	public final String getLanguage()
	{
		return getStringValue( SYSDATA_LANGUAGE );
	}


	/**
	 * プロローグを設定します。
	 * @param prologue プロローグ
	 */
	public void setPrologue( int prologue )
	{
		setIntValue( SYSDATA_PROLOGUE, prologue );
	}


	/**
	 * プロローグを取得します。
	 * @return プロローグ
	 */
	public final int getPrologue()
	{
		return getIntValue( SYSDATA_PROLOGUE );
	}


	/**
	 * エラー時に呼び出されるAPIのURLをリセットします。
	 */
	public void resetErrorUrl()
	{
		// Stores an empty string rather than removing the key; a later read returns "" in both
		// cases.
		setStringValue( SYSDATA_ERROR_URL, "" );
	}


	/**
	 * シリアル番号を取得します。
	 * Android 4.2以降のみ取得出来ます。
	 */
	public long getSerial()
	{
		// Stays 0 on versions below API 17, where the user-serial call is not available.
		long serial = 0;

		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 )
		{
			// Requires a bound activity: m_activity is used here without the null check the
			// preference helpers use.
			UserManager um = (UserManager) m_activity.getSystemService(Context.USER_SERVICE);
			UserHandle uh = android.os.Process.myUserHandle();
			// Returns the serial number UserManager assigns to the profile this process runs
			// under.
			serial = um.getSerialNumberForUser(uh);
		}

		return serial;
	}


	/**
	 * ADXを停止します.
	 * @return	成功：0 	
	 */
	public final int stopAdx()
	{
		return 0;
	}


	/**
	 * FoXを停止します.
	 * @return	成功：0 	
	 */
	public final int stopFox()
	{
		return 0;
	}


	/**
	 * アプリを停止します.
	 * @return	成功：0 	
	 */
	public final int stopApp()
	{
		return 0;
	}


	/**
	 * 保存値を設定する
	 * @param key 設定する値のキー
	 * @param value 設定する値
	 */
	private void setIntValue( String key, int value )
	{
		// Without an activity there is no preferences store, so the write is dropped and only a
		// log line remains.
		if( m_activity == null )
		{
			Logger.e("Activity is Null.");
			return;
		}

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( m_activity );
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt( key, value );
		// commit() writes synchronously, so a get that follows immediately sees the new value.
		editor.commit();

		Logger.e("SET " + key + " -> " + value);
	}


	/**
	 * 保存値を取得する
	 * @param key 取り出す値のキー
	 * @return	キーに対する値
	 */
	private int getIntValue( String key )
	{
		// The same 0 is returned for a null activity and for a key that was never saved, so
		// callers cannot tell the two apart.
		int value = 0;

		if( m_activity == null )
		{
			Logger.e("Activity is Null.");
			return value;
		}

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( m_activity );
		// getInt throws ClassCastException if the key holds a value of another type.
		value = pref.getInt( key, 0 );

		Logger.e("GET " + key + " -> " + value);

		return value;
	}


	/**
	 * 保存値を設定する
	 * @param key 設定する値のキー
	 * @param value 設定する値
	 */
	private void setFloatValue( String key, float value )
	{
		if( m_activity == null )
		{
			Logger.e("Activity is Null.");
			return;
		}

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( m_activity );
		SharedPreferences.Editor editor = pref.edit();
		editor.putFloat( key, value );
		editor.commit();

		Logger.e("SET " + key + " -> " + value);
	}


	/**
	 * 保存値を取得する
	 * @param key 取り出す値のキー
	 * @return	キーに対する値
	 */
	private float getFloatValue( String key )
	{
		float value;

		if( m_activity == null )
		{
			Logger.e("Activity is Null.");
			// Defaults to 1.0f, not 0, which makes unset volumes read as maximum.
			value = 1.0f;
		}
		else
		{
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( m_activity );
			value = pref.getFloat( key, 1.0f );

			Logger.e("GET " + key + " -> " + value);
		}

		return value;
	}


	/**
	 * 保存値を設定する
	 * @param key 設定する値のキー
	 * @param value 設定する値
	 */
	private void setStringValue( String key, String value )
	{
		if( m_activity == null )
		{
			Logger.e("Activity is Null.");
			return;
		}

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( m_activity );
		SharedPreferences.Editor editor = pref.edit();
		editor.putString( key, value );
		editor.commit();

		// The token value is masked so that it never reaches the log.
		Logger.e("SET " + key + " -> " + ( key.equals( SYSDATA_TOKEN ) ? "****" : value ));
	}


	/**
	 * 保存値を取得する
	 * @param key 取り出す値のキー
	 * @return	キーに対する値
	 */
	private final String getStringValue( String key )
	{
		String value;

		if( m_activity == null )
		{
			Logger.e("Activity is Null.");
			value = "";
		}
		else
		{
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( m_activity );
			// A missing key yields "", matching the null-activity result above.
			value = pref.getString( key, "" );

			Logger.e("GET " + key + " -> " + ( key.equals( SYSDATA_TOKEN ) ? "****" : value ));
		}

		return value;
	}

	// データ保存用のキー
	private static final String SYSDATA_UNIQUE_ID			= "SYSDATA_UNIQUE_ID";
	/**
	 * These strings are the stored preference names; renaming one leaves the previously saved data
	 * under the old name, where it is no longer read.
	 */
	private static final String SYSDATA_TOKEN				= "SYSDATA_TOKEN";					// ユーザートークン
	private static final String SYSDATA_SOUND_OFF			= "SYSDATA_SOUND_OFF";				// サウンドOFF
	private static final String SYSDATA_BGM_VOLUME			= "SYSDATA_BGM_VOLUME";				// BGM音量
	private static final String SYSDATA_SE_VOLUME			= "SYSDATA_SE_VOLUME";				// SE音量
	private static final String SYSDATA_INFO_DIALOG			= "SYSDATA_INFO_DIALOG";			// インフォメーションダイアログ
	private static final String SYSDATA_CURRENCY			= "SYSDATA_CURRENCY";				// 通貨設定
	private static final String SYSDATA_INITIAL_CURRENCY	= "SYSDATA_INITIAL_CURRENCY";		// 初期通貨設定
	private static final String SYSDATA_LANGUAGE			= "SYSDATA_LANGUAGE";				// 言語設定
	private static final String SYSDATA_PROLOGUE			= "SYSDATA_PROLOGUE";				// プロローグ設定
	private static final String SYSDATA_ERROR_URL			= "SYSDATA_ERROR_URL";				// エラー時に呼び出されるAPIのURL


	/**
	 * アクティビティを保持するためのメンバ変数.
	 */
	static Activity m_activity = null;

	static DisplayMetrics m_metrics = null;

}
