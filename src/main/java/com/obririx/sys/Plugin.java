/*
 * Bridges a Unity game to Android system services: every static capitalised entry point fetches
 * the lazily created singleton and forwards to an instance method. The instance methods either
 * delegate stored settings to SystemData, read platform values (locale, OS version, package
 * version, model, display metrics, memory statistics), or work with the clipboard. The first
 * getInstance call builds the instance from UnityPlayer.currentActivity, so the activity must
 * exist by then. Clipboard reads and the app memory string run on the UI thread and return the
 * value cached by an earlier call. Results go back to Unity through callBack, which needs
 * SetGameObject to have named the receiving object first.
 */
package com.obririx.sys;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.util.DisplayMetrics;

import com.unity3d.player.UnityPlayer;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

//システム関連処理
public class Plugin {
    //遅延シングルトン
    private static Plugin m_instance = null;

	/**
	 * Created once in the constructor; every settings getter and setter delegates to this object,
	 * so using them needs getInstance to have run.
	 */
	private static SystemData m_system = null;
	/**
	 * Name of the Unity GameObject that callBack messages go to; it stays empty until
	 * SetGameObject is called.
	 */
	private static String m_gameObject = "";
	/**
	 * Filled once in the constructor from the default display, so the density and pixel getters
	 * keep returning the values from that moment.
	 */
	private static DisplayMetrics m_metrics = null;
	/**
	 * Cache of the app's own memory as "privateDirtyMB(pssMB)", rewritten on the UI thread; "0(0)"
	 * is what callers get before the first measurement completes.
	 */
	public static String m_memory = "0(0)";
	/**
	 * Last clipboard text read on the UI thread; onGetClipboard returns this instead of waiting
	 * for a fresh read.
	 */
	String m_message = "";

	//シングルトン用のコンストラクタ
	private Plugin() {
		//システムデータと画面情報の初期化
		m_system = new SystemData( UnityPlayer.currentActivity );
		m_metrics = new DisplayMetrics();
		UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getMetrics( m_metrics );
	}

	public static Plugin getInstance()
	{
		// The instance is built only on the first call, and the constructor reads currentActivity,
		// so the first call must come while an activity is available.
		if( m_instance == null )
		{
			m_instance = new Plugin();
		}

		return m_instance;
	}

	public String getScheme() {

		return m_system.getScheme();

	}

	public void setScheme( String scheme ) {

		m_system.setScheme( scheme );

	}

	public String getAdxId() {

		return m_system.getAdxId();

	}

	public void setAdxId( String adxId ) {

		m_system.setAdxId( adxId );

	}

	public String getInitializeUrl() {

		return m_system.getInitializeUrl();

	}

	public void setInitializeUrl( String url ) {

		m_system.setInitializeUrl( url );

	}

	/**
	 * Forwards the flag to Logger; this plugin keeps no state for it.
	 */
	public void setDebugMode( boolean mode ) {
		Logger.onDebugMode( mode );
	}

	public void onSetClipboard( String message ) {
		// The clipboard write is posted to the UI thread, so this returns before the text is
		// actually on the clipboard.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setClip( message );
			}
		});
	}
	/**
	 * Each call posts a fresh read and returns at once, so the first call returns "" and later
	 * calls return text read by an earlier call.
	 */
	public String onGetClipboard() {
		//取得はUIスレッドで非同期に行われるため、直前までに取得済みの値を返す
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getClip( );
			}
		});
		return m_message;
	}

	/**
	 * Puts one plain-text item on the primary clip, labelled "text_data", replacing whatever the
	 * clipboard held.
	 */
	private void setClip( String text ) {

		ClipboardManager clip = (ClipboardManager)UnityPlayer.currentActivity.getSystemService(UnityPlayer.currentActivity.CLIPBOARD_SERVICE);
			ClipData.Item item = new ClipData.Item( text );
        	String[] mimeType = new String[1];
        	mimeType[0] = ClipDescription.MIMETYPE_TEXT_PLAIN;
			ClipData cd = new ClipData( new ClipDescription( "text_data", mimeType), item);
			clip.setPrimaryClip( cd );

	}

	/**
	 * Runs on the UI thread through onGetClipboard; its return value is discarded there, so its
	 * only effect that callers see is the update of m_message.
	 */
	private String getClip( ) {

		ClipboardManager clip = (ClipboardManager)UnityPlayer.currentActivity.getSystemService(UnityPlayer.currentActivity.CLIPBOARD_SERVICE);
		ClipData cd = null;
		if( clip != null ){
			cd = clip.getPrimaryClip();
		}
		String text = "";

		// When there is no primary clip, m_message is left unchanged and the previous text keeps
		// being returned.
		if( cd != null ){
			ClipData.Item item = cd.getItemAt(0);
			// An item with no text, such as one holding only an intent or URI, sets m_message to
			// "" rather than keeping the old value.
			if( item != null && item.getText() != null ){
				text = item.getText().toString();
			}

			m_message = text;
		}


		return text;
	}

	/**
	 * Used memory is total minus available, in megabytes; below API level 16 the MemoryInfo fields
	 * are not read and 0 is returned.
	 */
	public int onGetSystemUsedMemory( ) {
		int memory = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			ActivityManager.MemoryInfo info= new ActivityManager.MemoryInfo();

	        ActivityManager am= (ActivityManager)UnityPlayer.currentActivity.getSystemService(UnityPlayer.currentActivity.ACTIVITY_SERVICE);
	        am.getMemoryInfo(info);


			Logger.i( "total[MB] = " + info.totalMem / 1048576L );
			Logger.i( "avail[MB] = " + info.availMem / 1048576L );

			// Each term is divided to whole megabytes first, then subtracted. Example: total
			// 3221225472 bytes gives 3072, available 1073741824 gives 1024, so 2048 is returned.
			memory = (int)(info.totalMem / 1048576L) - (int)( info.availMem / 1048576L );
		}

		return memory;
	}

	/**
	 * システムの空きメモリを取得します.
	 * @memo API level 16以上で対応
	 * @return 空きメモリ (Mbyte)
	 */
	public int onGetSystemFreeMemory() {
		int memory = 0;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
	        ActivityManager am = (ActivityManager)UnityPlayer.currentActivity.getSystemService(UnityPlayer.currentActivity.ACTIVITY_SERVICE);
	        am.getMemoryInfo(info);

			Logger.i( "total[MB] = " + info.totalMem / 1048576L );
			Logger.i( "avail[MB] = " + info.availMem / 1048576L );

			// Bytes are truncated to whole megabytes: 1610612735 bytes gives 1535, not 1536.
			memory = (int) (info.availMem / 1048576L);
		}

		return memory;
	}

	/**
	 * システムの総メモリを取得します.
	 * @memo API level 16以上で対応
	 * @return 総メモリ (Mbyte)
	 */
	public int onGetSystemTotalMemory() {
		int memory = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
	        ActivityManager am = (ActivityManager)UnityPlayer.currentActivity.getSystemService(UnityPlayer.currentActivity.ACTIVITY_SERVICE);
	        am.getMemoryInfo(info);

			Logger.i( "total[MB] = " + info.totalMem / 1048576L );
			Logger.i( "avail[MB] = " + info.availMem / 1048576L );

			memory = (int)(info.totalMem / 1048576L);
		}
		return memory;
	}

	/**
	 * アプリケーションの private dirty memory を取得する.
	 * @return アプリケーション private dirty memory (Mbyte)
	 */
	public int onGetAppUsedMemory() {
		// Queries every running process that getRunningAppProcesses reports. The result is the
		// value of the last pid, in ascending order, whose process name resolves as an installed
		// package; 0 if none does.
		int memory = 0;

		ActivityManager am = (ActivityManager)UnityPlayer.currentActivity.getSystemService(UnityPlayer.currentActivity.ACTIVITY_SERVICE);
		PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
		List<ActivityManager.RunningAppProcessInfo> rapis = am.getRunningAppProcesses();
		// A TreeMap keys the processes by pid, so they are visited in ascending pid order and a
		// repeated pid keeps only its last process name.
		Map<Integer, String> pidMap = new TreeMap<Integer, String>();
		for (ActivityManager.RunningAppProcessInfo rapi : rapis) {
			pidMap.put(rapi.pid, rapi.processName);
		}
		Collection<Integer> keys = pidMap.keySet();
		for (int key : keys) {
			int pids[] = new int[1];
			pids[0] = key;
			Debug.MemoryInfo[] memoryInfos = am.getProcessMemoryInfo(pids);
			for (Debug.MemoryInfo memoryInfo : memoryInfos) {
				try {
					// getApplicationInfo throws when the process name is not a package name, for
					// example a ":remote" process, so such processes are skipped and logged
					// instead of setting the result.
					pm.getApplicationInfo(pidMap.get(pids[0]), 0); // 一応実行確認
					// The private dirty total is in kilobytes; dividing by 1024 truncates, so
					// 51200 gives 50 and 1535 gives 1.
					memory = memoryInfo.getTotalPrivateDirty() / 1024;
				} catch (Exception e) {
					Logger.e( "Error" );
				}
			}
		}

		return memory;
	}

	/**
	 * アプリケーションの all dirty memory (Pss) を取得する.
	 * @return アプリケーション all dirty memory (Pss) (Mbyte)
	 */
	public int onGetAppUsedAllMemory() {
		int memory = 0;

		ActivityManager am = (ActivityManager)UnityPlayer.currentActivity.getSystemService(UnityPlayer.currentActivity.ACTIVITY_SERVICE);
		PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
		List<ActivityManager.RunningAppProcessInfo> rapis = am.getRunningAppProcesses();
		Map<Integer, String> pidMap = new TreeMap<Integer, String>();
		for (ActivityManager.RunningAppProcessInfo rapi : rapis) {
			pidMap.put(rapi.pid, rapi.processName);
		}
		Collection<Integer> keys = pidMap.keySet();
		for (int key : keys) {
			int pids[] = new int[1];
			pids[0] = key;
			Debug.MemoryInfo[] memoryInfos = am.getProcessMemoryInfo(pids);
			for (Debug.MemoryInfo memoryInfo : memoryInfos) {
				try {
					pm.getApplicationInfo(pidMap.get(pids[0]), 0); // 一応実行確認
					// Same pid walk as onGetAppUsedMemory, but the value kept is total PSS, again
					// from kilobytes truncated to megabytes.
					memory = memoryInfo.getTotalPss() / 1024;
				} catch (Exception e) {
					Logger.e( "Error" );
				}
			}
		}

		return memory;
	}

	/**
	 * アプリケーションの shared dirty memory を取得する.
	 * @return アプリケーション shared dirty memory (Mbyte)
	 */
	public int onGetAppUsedSharedMemory() {
		int memory = 0;

		ActivityManager am = (ActivityManager)UnityPlayer.currentActivity.getSystemService(UnityPlayer.currentActivity.ACTIVITY_SERVICE);
		PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
		List<ActivityManager.RunningAppProcessInfo> rapis = am.getRunningAppProcesses();
		Map<Integer, String> pidMap = new TreeMap<Integer, String>();
		for (ActivityManager.RunningAppProcessInfo rapi : rapis) {
			pidMap.put(rapi.pid, rapi.processName);
		}
		Collection<Integer> keys = pidMap.keySet();
		for (int key : keys) {
			int pids[] = new int[1];
			pids[0] = key;
			Debug.MemoryInfo[] memoryInfos = am.getProcessMemoryInfo(pids);
			for (Debug.MemoryInfo memoryInfo : memoryInfos) {
				try {
					pm.getApplicationInfo(pidMap.get(pids[0]), 0); // 一応実行確認
					// Same pid walk again, keeping shared dirty kilobytes truncated to megabytes.
					memory = memoryInfo.getTotalSharedDirty() / 1024;
				} catch (Exception e) {
					Logger.e( "Error" );
				}
			}
		}

		return memory;
	}

	/**
	 * Measures only this process, through myPid, unlike the three methods above that walk every
	 * reported process.
	 */
	public String onGetAppMemoryString() {

		//計測はUIスレッドで非同期に行われるため、直前までに計測済みの値を返す
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				 ActivityManager am = (ActivityManager)UnityPlayer.currentActivity.getSystemService(UnityPlayer.currentActivity.ACTIVITY_SERVICE);
				int pids[] = new int[1];
				pids[0] = android.os.Process.myPid();
				Debug.MemoryInfo[] memoryInfos = am.getProcessMemoryInfo(pids);
				for (Debug.MemoryInfo memoryInfo : memoryInfos) {

					// Formats private dirty and PSS in megabytes, e.g. 51200 KB and 81920 KB give
					// "50(80)".
					m_memory = memoryInfo.getTotalPrivateDirty()/1024 + "("+memoryInfo.getTotalPss()/1024+")";
				}

			}
		});

		// Returns the cached string at once, before the posted measurement has run, so each call
		// reports the result of the previous one.
		return m_memory;
	}

	public void setId( String id ) {

		m_system.setUserId( id );

	}

	public String getId() {

		return m_system.getUserId();

	}

	public void setToken( String token ) {

		m_system.setUserToken( token );

	}

	public String getToken() {

		return m_system.getUserToken();

	}

	/**
	 * A new GetDeviceHash is created on each call and given the current activity and a fixed
	 * string tag.
	 */
	public String getDeviceHash() {
		GetDeviceHash devhash = new GetDeviceHash();
		return devhash.get( UnityPlayer.currentActivity, "SWFC" );
	}

	public boolean getSoundOff(){

		return m_system.getSoundOff();
	}

	/**
	 * The flag is stored as an int, 1 for true and 0 for false, while getSoundOff receives a
	 * boolean straight from SystemData.
	 */
	public void setSoundOff( boolean state ){
		int value = 0;
		if ( state )
			value = 1;
		m_system.setSoundOff( value );
	}

	public float getBgmVolume() {
		return m_system.getBgmVolume();
	}

	public void setBgmVolume( float volume ) {
		m_system.setBgmVolume( volume );
	}

	public float getSeVolume() {
		return m_system.getSeVolume();
	}

	public void setSeVolume( float volume ) {
		m_system.setSeVolume( volume );
	}

	public boolean getInfoDialog(){
		int value = m_system.getInfoDialog();
		boolean state = false;
		// Only the stored value 1 reads as true; 0, 2 or any other value gives false.
		if ( value == 1 ){
			state = true;
		}
		return state;
	}

	public void setInfoDialog( boolean state ){
		int value = 0;
		if ( state )
			value = 1;
		m_system.setInfoDialog( value );
	}

	public String getCurrency() {

		return m_system.getCurrency();

	}

	public void setCurrency( String currency ) {

		m_system.setCurrency( currency );

	}

	public String getInitialCurrency() {

		return m_system.getInitialCurrency();

	}

	public void setInitialCurrency( String currency ) {

		m_system.setInitialCurrency( currency );

	}

	public String getLocale() {

		return Locale.getDefault().toString();

	}

	/**
	 * Reads the device default locale, not the value that setLanguage stores in SystemData.
	 */
	public String getLanguage() {

		return Locale.getDefault().getLanguage();

	}

	public void setLanguage( String lang ) {

		//引数 lang は使用しない
		m_system.setLanguage();

	}

	public String getOsVersion() {

		return android.os.Build.VERSION.RELEASE;

	}

	public int getOsVersionNum() {

		return android.os.Build.VERSION.SDK_INT;

	}

	public String getVersionName() {

		// Returned unchanged when this package's info cannot be found.
		String versionName = "1.0";
		PackageManager packageManager = UnityPlayer.currentActivity.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo( UnityPlayer.currentActivity.getPackageName(),
		                                                            PackageManager.GET_ACTIVITIES );
			versionName = packageInfo.versionName;
		} catch ( PackageManager.NameNotFoundException e ) {
			//パッケージが見つからなかったとき。
			Logger.e( e.toString() );
		}
		return versionName;

	}

	public String getDeviceName() {

		return Build.MODEL;

	}

	public String getDeepParam() {

		return m_system.getDeepParam();

	}

	public void setDeepParam( String param ) {

		m_system.setDeepParam( param );

	}

	public long getSerial() {

		return m_system.getSerial();

	}

	/**
	 * Values come from the metrics captured at construction; a later rotation or display change is
	 * not reflected.
	 */
	public float getDensity() {
		return m_metrics.density;
	}

	public int getDensityDpi() {
		return m_metrics.densityDpi;
	}

	public int getHeightPixels() {
		return m_metrics.heightPixels;
	}

	public int getWidthPixels() {
		return m_metrics.widthPixels;
	}

	public float getScaledDensity() {
		return m_metrics.scaledDensity;
	}

	public float getXdpi() {
		return m_metrics.xdpi;
	}

	public float getYdpi() {
		return m_metrics.ydpi;
	}

	/**
	 * Returns the same SDK_INT value as getOsVersionNum.
	 */
	public int getBuildVersion() {
		return android.os.Build.VERSION.SDK_INT;
	}

	/**
	 * Looks up two package names independently; either one being installed makes the result true,
	 * and two failed lookups leave it false.
	 */
	public boolean getRootDevice() {
		boolean isrooted = false;

		//superuserがあるかどうかをチェック
		try {
			UnityPlayer.currentActivity.getPackageManager().getApplicationInfo("com.noshufou.android.su", 0);
			isrooted = true;
		} catch (PackageManager.NameNotFoundException e) {}

		try {
			UnityPlayer.currentActivity.getPackageManager().getApplicationInfo("eu.chainfire.supersu", 0);
			isrooted = true;
		} catch (PackageManager.NameNotFoundException e) {}

		return isrooted;
	}

	public static String GetScheme() {
		return getInstance().getScheme();
	}

	public static void SetScheme( String scheme ) {
		getInstance().setScheme( scheme );
	}

	public static String GetAdxId() {
		return getInstance().getAdxId();
	}

	public static void SetAdxId( String adxId ) {
		getInstance().setAdxId( adxId );
	}

	public static String GetInitializeUrl() {
		return getInstance().getInitializeUrl();
	}

	public static void SetInitializeUrl( String url ) {
		getInstance().setInitializeUrl( url );
	}

	public static void SetDebugMode( boolean mode ) {
		getInstance().setDebugMode( mode );
	}

	/**
	 * Must be called before any callBack; otherwise messages go to an empty object name.
	 */
	public static void SetGameObject( String gameObject ) {
		m_gameObject = gameObject;
	}

	public static void ClipboardCopy( String text ) {
		getInstance().onSetClipboard( text );
	}

	public static String GetClipboard( ) {
		return getInstance().onGetClipboard();
	}
	public static int GetSystemUsedMemory( ) {
		return getInstance().onGetSystemUsedMemory();
	}
	/**
	 * システムの空きメモリを取得します.
	 * @memo API level 16以上で対応
	 * @return 空きメモリ (Mbyte)
	 */
	public static int GetSystemFreeMemory() {
		return getInstance().onGetSystemFreeMemory();
	}
	/**
	 * システムの総メモリを取得します.
	 * @memo API level 16以上で対応
	 * @return 総メモリ (Mbyte)
	 */
	public static int GetSystemTotalMemory() {
		return getInstance().onGetSystemTotalMemory();
	}
	/**
	 * アプリケーションの private dirty memory を取得する.
	 * @return アプリケーション private dirty memory (Mbyte)
	 */
	public static int GetAppUsedMemory() {
		return getInstance().onGetAppUsedMemory();
	}
	/**
	 * アプリケーションの all dirty memory (Pss) を取得する.
	 * @return アプリケーション all dirty memory (Pss) (Mbyte)
	 */
	public static int GetAppUsedAllMemory() {
		return getInstance().onGetAppUsedAllMemory();
	}

	/**
	 * アプリケーションの shared dirty memory を取得する.
	 * @return アプリケーション shared dirty memory (Mbyte)
	 */
	public static int GetAppUsedSharedMemory() {
		return getInstance().onGetAppUsedSharedMemory();
	}

	public static String GetAppMemoryString() {
		return getInstance().onGetAppMemoryString();
	}

	public static void SetId( String id ) {
		getInstance().setId( id );
	}

	public static String GetId() {
		return getInstance().getId();
	}

	public static void SetToken( String token ) {
		getInstance().setToken( token );
	}

	public static String GetToken() {
		return getInstance().getToken();
	}

	public static String GetDeviceHash() {
		return getInstance().getDeviceHash();
	}

	public static boolean GetSoundOff() {
		return getInstance().getSoundOff();
	}

	public static void SetSoundOff( boolean state ) {
		getInstance().setSoundOff( state );
	}

	public static float GetBgmVolume() { return getInstance().getBgmVolume(); }

	public static void SetBgmVolume( float volume ) { getInstance().setBgmVolume( volume ); }

	public static float GetSeVolume() { return getInstance().getSeVolume(); }

	public static void SetSeVolume( float volume ) { getInstance().setSeVolume( volume ); }

	public static boolean GetInfoDialog() {
		return getInstance().getInfoDialog();
	}

	public static void SetInfoDialog( boolean state ){
		getInstance().setInfoDialog( state );
	}

	public static String GetCurrency() {
		return getInstance().getCurrency();
	}

	public static void SetCurrency( String currency ) {
		getInstance().setCurrency( currency );
	}

	public static String GetInitialCurrency() {
		return getInstance().getInitialCurrency();
	}

	public static void SetInitialCurrency( String currency ) {
		getInstance().setInitialCurrency( currency );
	}

	public static String GetLocale() {
		return getInstance().getLocale();
	}

	public static String GetLanguage() {
		return getInstance().getLanguage();
	}

	public static void SetLanguage( String lang ) {
		getInstance().setLanguage( lang );
	}

	public static String GetOsVersion() {
		return getInstance().getOsVersion();
	}

	public static int GetOsVersionNum() {
		return getInstance().getOsVersionNum();
	}

	public static String GetVersionName() {
		return getInstance().getVersionName();
	}

	public static String GetDeviceName() {
		return getInstance().getDeviceName();
	}

	public static String GetDeepParam() {
		return getInstance().getDeepParam();
	}

	public static void SetDeepParam( String param ) {
		getInstance().setDeepParam( param );
	}

	public static long GetSerial() {
		return getInstance().getSerial();
	}

	public static float GetDensity() {
		return getInstance().getDensity();
	}

	public static int GetDensityDpi() {
		return getInstance().getDensityDpi();
	}

	public static int GetHeightPixels() {
		return getInstance().getHeightPixels();
	}

	public static int GetWidthPixels() {
		return getInstance().getWidthPixels();
	}

	public static float GetScaledDensity() {
		return getInstance().getScaledDensity();
	}

	public static float GetXdpi() {
		return getInstance().getXdpi();
	}

	public static float GetYdpi() {
		return getInstance().getYdpi();
	}

	public static int GetBuildVersion() {
		return getInstance().getBuildVersion();
	}

	public static boolean GetRootDevice() {
		return getInstance().getRootDevice();
	}

	/**
	 * Any failure, such as a null URL or no activity able to handle the intent, is caught and
	 * logged, so the caller is never told that nothing opened.
	 */
	public static void ShowWebView( String url ) {
		try {
			final Uri uri = Uri.parse( url );
			Intent intent = new Intent( Intent.ACTION_VIEW, uri );
			// setFlags replaces all existing flags on the intent with only
			// FLAG_ACTIVITY_CLEAR_TOP.
			intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
			UnityPlayer.currentActivity.startActivity( intent );

		} catch ( Exception e ) {
			Logger.e( e.toString() );
		}
	}

	public static void callBack( String jsonCode ) {
		// Every message calls the "CallBack" method on the object named in m_gameObject, with the
		// JSON text as its argument.
		UnityPlayer.UnitySendMessage( m_gameObject, "CallBack", jsonCode );
	}

	public static void callBack( String funcName, int returnCode, String resultCode ) {
		// Builds an object such as {"function":"Load","return":0,"result":"OK"} from the three
		// arguments.
		JSONObject jsonItem = new JSONObject();
		try {
			jsonItem.put( "function", funcName );
			jsonItem.put( "return", returnCode );
			jsonItem.put( "result", resultCode );
		} catch ( Exception e ) {
			// When a put fails, the message is still sent, carrying whatever keys were added
			// before the failure.
			Logger.e( "JSON Error." );
		}
		callBack( jsonItem.toString() );
	}

}
