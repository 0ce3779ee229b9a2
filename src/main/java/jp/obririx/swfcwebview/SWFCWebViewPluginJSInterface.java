/*
 * Exposes a msg method to page JavaScript through Android's JavascriptInterface and forwards each
 * string to the Unity game object's SWFCSendMessageToApp method.
 */
package jp.obririx.swfcwebview;

import android.webkit.JavascriptInterface;

import com.unity3d.player.UnityPlayer;

import jp.obririx.unitywebview.WebViewPluginJSInterface;

public class SWFCWebViewPluginJSInterface extends WebViewPluginJSInterface {
	public SWFCWebViewPluginJSInterface(String gameObject){
		super(gameObject);
	}
	
	@JavascriptInterface
	public void msg(String s) {
        UnityPlayer.UnitySendMessage(mGameObject, "SWFCSendMessageToApp", s);
    }
}
