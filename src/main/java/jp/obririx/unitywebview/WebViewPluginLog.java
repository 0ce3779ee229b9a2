/*
 * Static debug logging shared across the WebView plugin: print writes to the Android debug log
 * under one fixed tag only while a process-wide flag is on. The flag starts true, so messages
 * printed before _WebViewPlugin_Init calls setDebugBuild are always output.
 */
package jp.obririx.unitywebview;

import android.util.Log;

/* **************************************************************************
|  ログ出力クラス
* ************************************************************************** */
public class WebViewPluginLog
{
	/* **************************************************************************
	|  非公開設定定義
	* ************************************************************************** */
	/// ログのタグ
	protected static final String TAG = "UnityWebViewPlugin";

	/// デバッグモードのON/OFF
	protected static boolean mIsDebugBuild = true;

	/* **************************************************************************
	|  公開API定義
	* ************************************************************************** */
	/**
	 * ログ出力
	 * @param log 出力内容
	 */
	public static void print( String log )
	{
		// Checked on every call, so flipping the flag takes effect at once.
		if( mIsDebugBuild ) {
			Log.d( TAG, log );
		}
	}

	/**
	 * デバッグモード設定
	 * @param isDebugBuild デバッグモードが有効か
	 */
	public static void setDebugBuild( boolean isDebugBuild )
	{
		// Static field, so one setting applies to every caller in the process and the last call
		// wins.
		mIsDebugBuild = isDebugBuild;
	}
}
