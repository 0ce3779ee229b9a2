/*
 * Entry points a Unity script calls to drive a single WebView window over the current Unity
 * activity. Each method captures its arguments as finals and posts the work to the activity's UI
 * thread with runOnUiThread, so every call returns before the window is touched.
 * _WebViewPlugin_Init must come first: it creates mWebViewWindow, and every other method
 * dereferences that field inside its Runnable. Because the Runnables run on one UI thread in the
 * order they were posted, a call made right after Init still finds the window created.
 */
package jp.obririx.unitywebview;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/* **************************************************************************
|  WebViewのマネージャクラス
* ************************************************************************** */
public class WebViewPlugin
{
	/* **************************************************************************
	|  非公開変数
	* ************************************************************************** */
	/// ウィンドウ
	protected WebViewPluginWindow mWebViewWindow;

	/* **************************************************************************
	|  公開API定義: android用
	* ************************************************************************** */
	/**
	 * WebViewの初期化
	 * @param gameObject 呼び出し先のゲームオブジェクト
	 * @param isDebugBuild ログ出力を行うか
	 */
	public void _WebViewPlugin_Init( final String gameObject, boolean isDebugBuild )
	{
		// The activity is read once at call time, and the Runnable below uses that same instance.
		final Activity activity = UnityPlayer.currentActivity;

		// ログ出力オプション
		WebViewPluginLog.setDebugBuild( isDebugBuild );

		// UI と同じスレッドで以下の処理を実行
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// WebViewを初期化
				mWebViewWindow = new WebViewPluginWindow( activity, gameObject, new WebViewPluginWebView( activity, gameObject ) );
				// The window appears as soon as it is built, without waiting for a URL to load.
				mWebViewWindow.show();
			}	
		});
	}

	/**
	 * WebViewの解放
	 */
	public void _WebViewPlugin_Destroy()
	{
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				mWebViewWindow.dismiss();
			}	
		});
	}

	/**
	 * WebViewを表示
	 * @param url 表示URL
	 * @param postData Post用データ
	 */
	public void _WebViewPlugin_LoadUrl( final String url, final String postData )
	{
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Both strings go to the window's loadUrl unchanged; nothing here checks them for
				// null or empty.
				mWebViewWindow.loadUrl( url, postData );
			}
		});
	}

	/**
	 * WebViewの表示中止
	 */
	public void _WebViewPlugin_StopLoading()
	{
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				mWebViewWindow.stopLoading();
			}
		});
	}

	/**
	 * WebViewのサイズを指定
	 * @param width サイズ（物理ピクセル）
	 * @param height サイズ（物理ピクセル）
	 */
	public void _WebViewPlugin_SetSize( final int width, final int height )
	{
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Values are physical pixels and are passed on without any density conversion.
				mWebViewWindow.setSize( width, height );
			}
		});
	}

	/**
	 * WebViewの位置を指定
	 * @param x X座標
	 * @param y Y座標
	 */
	public void _WebViewPlugin_SetPosition( final int x, final int y )
	{
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Coordinates are passed through unchanged to the window.
				mWebViewWindow.setPosition( x, y );
			}
		});
	}

	/**
	 * WebViewの表示非表示変更
	 * 非表示とすると、自動的にタッチイベントが通過する仕組み
	 * @param visible 表示するか
	 */
	public void _WebViewPlugin_SetVisible( final boolean visible )
	{
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				mWebViewWindow.setVisible( visible );
			}
		});
	}

	/**
	 * 一時停止しているときにWebViewを非表示にする処理
	 * @param status 状態
	 */
	public void _WebViewPlugin_OnApplicationPause( final boolean status )
	{
		final Activity activity = UnityPlayer.currentActivity;

		// UI と同じスレッドで以下の処理を実行
		activity.runOnUiThread(new Runnable() {
			public void run() {

				// A true status means Unity is pausing, so the window is hidden; false means
				// resuming, so it is shown again.
				if( status == false ) {
					mWebViewWindow.show();
					// Printed only while WebViewPluginLog's debug flag is on.
					WebViewPluginLog.print("!!! 表示にしました");
				} else {
					mWebViewWindow.hide();
					WebViewPluginLog.print("!!! 非表示にしました");
				}
			}
		});
	}

	/**
	 * ブラウザーキャッシュの削除
	 */
	public void _WebViewPlugin_ClearCache()
	{
		final Activity activity = UnityPlayer.currentActivity;

		//UI と同じスレッドで以下の処理を実行
		activity.runOnUiThread( new Runnable()
		{
			public void run()
			{
				// Runs on the UI thread like the other calls, after any work already posted.
				mWebViewWindow.clearCache();
			}
		});
	}
}
