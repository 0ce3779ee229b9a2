/*
 * Sets up the WebView that Unity uses. It swaps the base JavaScript bridge for one named "dciapp"
 * and sets a custom user agent built from device build values. It also routes each navigation by
 * URL scheme, reports load errors to the Unity game object as a JSON string, and suppresses
 * long-press handling except on text fields.
 */
package jp.obririx.swfcwebview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;

import jp.obririx.unitywebview.WebViewPluginLog;
import jp.obririx.unitywebview.WebViewPluginWebView;

public class SWFCWebViewPluginWebView extends WebViewPluginWebView {
	/**
	 * Kept so that dciapp: navigations in shouldOverrideUrlLoading can reach the same bridge
	 * object that page scripts call.
	 */
	protected SWFCWebViewPluginJSInterface mJsInterface = null;
	protected String locale = null;
	
    public SWFCWebViewPluginWebView(Context context, final String gameObject) {
		super(context, gameObject);
		
        // Page scripts reach the bridge only under the "dciapp" name, because the inherited
        // "Unity" interface is removed before the new one is added.
        this.removeJavascriptInterface("Unity");
		this.mJsInterface = new SWFCWebViewPluginJSInterface(gameObject);
        this.addJavascriptInterface(this.mJsInterface, "dciapp");

        // UAを設定
        String userAgent = "SWFC-U/w/Android OS " + Build.VERSION.RELEASE + " / API-" + Build.VERSION.SDK_INT + " (" + Build.ID + "/" + Build.VERSION.INCREMENTAL + ")/" + Build.MANUFACTURER + " " + Build.MODEL;
        this.getSettings().setUserAgentString(userAgent);
        
		// set WebViewClient
        SWFCWebViewPluginWebView.this.setWebViewClient(new WebViewClient() {

               @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                WebViewPluginLog.print("shouldOverrideUrlLoading");

                // Returning false lets the WebView load the page itself. That happens for http,
                // https, file and javascript URLs; the web schemes first notify Unity through
                // OnUrlChangedCall. dciapp: URLs go to the bridge, and any other scheme is offered
                // to another app.
                if(url.startsWith("dciapp:")){
                	// dciapp:スキームはUnityへのメッセージとして渡す
                	SWFCWebViewPluginWebView.this.mJsInterface.msg(url);
                }else if(url.startsWith("http:") || url.startsWith("https:") || url.startsWith("file:")){
                	// Webへの遷移の場合
                	WebViewPluginLog.print("次のページに遷移: " + url);
                	// UnityにURLを通知
		            UnityPlayer.UnitySendMessage(gameObject, "OnUrlChangedCall", url);
		            return false;
                }else if(url.startsWith("javascript:")){
                	return false;
                }
                else{
                	// どこかに遷移
                	Intent webViewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	                try {
	                    view.getContext().startActivity(webViewIntent);
	                } catch (ActivityNotFoundException e) {
	                    // 開けるアプリがない場合は何もしない
	                }
                }

                // Returning true means the WebView itself loads nothing. That covers dciapp:
                // messages and URLs handed to another app, including the case where no app can
                // open them.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Plain concatenation is used here, so code -2 gives {"code":-2,
                // "description":"…", "url":"…"}. Unity receives this string through
                // OnReceivedErrorCall.
                String errorString = "{\"code\":" + errorCode + ", \"description\":\"" + description + "\", \"url\":\"" + failingUrl + "\"}";
                WebViewPluginLog.print("エラー発生: " + errorString);
                UnityPlayer.UnitySendMessage(gameObject, "OnReceivedErrorCall", errorString);
                view.stopLoading();
            }

        });

        SWFCWebViewPluginWebView.this.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
			    WebView webView = (WebView)view;
				WebView.HitTestResult hr = webView.getHitTestResult();
				// Only editable text lets the long press through, so that text fields keep their
				// native selection and paste behaviour. Everywhere else the event is consumed,
				// which blocks the default long-press handling.
				if(hr.getType() == WebView.HitTestResult.EDIT_TEXT_TYPE){
					return false;
				}
				return true;
			}
		});
	}

    @Override
    public void destroy() {

        super.destroy();

    	if (this.mJsInterface != null) {
    		this.mJsInterface = null;
    	}
    }
	
	protected String addLocale(String Url){
		String baseUrl = new String(Url);
		String addString = "sub_ln=" + Locale.getDefault().toString();
		if(baseUrl.indexOf("sub_ln") == -1){
			baseUrl += ((baseUrl.indexOf("?") < 0) ? "?" : "&") + addString;
		}
		return baseUrl;
	}
}
