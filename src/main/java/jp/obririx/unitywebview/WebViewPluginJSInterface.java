/*
 * Bridges page JavaScript to Unity. The WebView exposes call, and each message is logged and
 * passed as a string to the CallFromJS method of the game object named at construction.
 */
package jp.obririx.unitywebview;

import android.webkit.JavascriptInterface;

import com.unity3d.player.UnityPlayer;

/* **************************************************************************
|  JavaScriptインターフェースクラス（ページからゲームを呼び出す）
* ************************************************************************** */
public class WebViewPluginJSInterface
{
	/// 呼び出し先のイベントゲームオブジェクト名
	protected String mGameObject;

	/**
	 * コンストラクタ
	 * @param gameObject 呼び出し先のイベントゲームオブジェクト名
	 */
	public WebViewPluginJSInterface( final String gameObject )
	{
		mGameObject = gameObject;
	}

	/**
	 * ページのJavaScriptから呼ばれる（Unity.call(message)）
	 * @param message ゲームへ渡す内容
	 */
	@JavascriptInterface
	public void call( String message )
	{
		WebViewPluginLog.print( "JavaScriptから呼び出し: " + message );
		// UnitySendMessage carries strings only, so the page has to encode any structured data
		// into message.
		UnityPlayer.UnitySendMessage( mGameObject, "CallFromJS", message );
	}
}
