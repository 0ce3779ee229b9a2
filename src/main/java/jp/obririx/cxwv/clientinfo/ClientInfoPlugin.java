/*
 * Collects device details (model, OS release, default time zone, language and connection type) and
 * joins them into a brace-wrapped key/value string in getInfo. getUserAgent reads the WebView
 * default user agent by building a short-lived WebView on the UI thread while the caller blocks on
 * a latch, handing the result back through the static userAgentString field. Network lookup and
 * user-agent lookup both need UnityPlayer.currentActivity to be set.
 */
package jp.obririx.cxwv.clientinfo;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

public class ClientInfoPlugin{

	private WebView mWebView;

	// ---------------------------------------------------------------
	//
	// モデル
	//
	// ---------------------------------------------------------------

	public String getModelName() {
		return Build.MODEL;
	}

	// ---------------------------------------------------------------
	//
	// OSバージョン
	//
	// ---------------------------------------------------------------

	@SuppressWarnings("deprecation")
	public String getOSVersion(){
		return Build.VERSION.RELEASE;
	}

	// ---------------------------------------------------------------
	//
	// タイムゾーン（string）
	//
	// ---------------------------------------------------------------

	public String getTimeZone() {
		TimeZone tz = TimeZone.getDefault();
		return tz.getID();
	}

	// ---------------------------------------------------------------
	//
	// 使用言語（string）
	//
	// ---------------------------------------------------------------

	@SuppressWarnings("deprecation")
	public String getLanguage() {
		Locale locale = Locale.getDefault();
		return locale.getLanguage();
	}

	// ---------------------------------------------------------------
	//
	// ネットワーク環境（string）
	//
	// ---------------------------------------------------------------

	public String getNetworkLineName() {
		ConnectivityManager cm = (ConnectivityManager)UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] networkInfos = cm.getAllNetworkInfo();
		// The first connected entry in array order wins: Wi-Fi gives "WiFi" and mobile gives "3G".
		// Other network types are skipped, and "disconnect" is returned when nothing matches.
		for (NetworkInfo ni : networkInfos) {
			if (ni.getType() ==ConnectivityManager.TYPE_WIFI) 		{
				if(ni.isConnected()){
					return "WiFi";
				}
			} else if (ni.getType() ==ConnectivityManager.TYPE_MOBILE){
				if(ni.isConnected()){
					return "3G";
				}
			}
		}
		return "disconnect";
	} 

	/**
	 * Written on the UI thread and read by the waiting caller, and cleared at the start of each
	 * getUserAgent call.
	 */
	static String userAgentString = "";
	
	public String getInfo() {

		String info,pre;
		pre = "{";
		info = "\"model\":";
		info = info + "\"" +getModelName() + "\"," ;

		info = info + "\"osversion\":";
		info = info + "\"" +getOSVersion() + "\"," ;

		info = info + "\"timezone\":";
		info = info + "\"" +getTimeZone() + "\",";

		// プッシュは常に"0"を送る
		info = info + "\"push\":";
		info = info + "\"0\"," ;

		info = info + "\"language\":";
		info = info + "\"" +getLanguage() + "\",";

		info = info + "\"network\":";
		info = info + "\"" + getNetworkLineName() + "\",";

		// Each earlier field ends with a comma but this last one does not, so the wrapped result
		// reads like {"model":"X",...,"device_type":"Android"}.
		info = info + "\"device_type\":";
		info = info + "\"Android\"";

		info = pre +  info + "}";
		return info;

	}
	
	// UIスレッドでWebViewからUser-Agentを取得し、取得を待ってから返す
	public String getUserAgent() {

		userAgentString = "";
		final CountDownLatch done = new CountDownLatch(1);
		final Activity activity = UnityPlayer.currentActivity;
		// The WebView is built inside this posted runnable, so the caller must not be on the UI
		// thread itself, or the await below would wait for a runnable that cannot run.
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mWebView = new WebView(activity);
				WebSettings webSettings = mWebView.getSettings();
				Log.v("Unity","WebSettings");
				userAgentString = webSettings.getUserAgentString();
				mWebView.destroy();
				done.countDown();
			}
		});
		
		try {
			done.await();
		} catch (InterruptedException e) {
			// After an interrupt, the method returns whatever userAgentString holds, which may
			// still be the cleared value.
			e.printStackTrace();
		}
		
		Log.v("Unity","userAgentString" + userAgentString);
		return userAgentString;
		
		
	}
}
