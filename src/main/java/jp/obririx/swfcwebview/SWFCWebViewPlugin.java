/*
 * Hooks the Unity plugin entry point so that initialising builds this app's own window and web
 * view instead of the base ones. Debug logging is set on the calling thread before the view work
 * is handed to the UI thread.
 */
package jp.obririx.swfcwebview;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import jp.obririx.unitywebview.WebViewPlugin;
import jp.obririx.unitywebview.WebViewPluginLog;

public class SWFCWebViewPlugin extends WebViewPlugin {

    public SWFCWebViewPlugin() {
        super();
    }

    @Override
    public void _WebViewPlugin_Init(final String gameObject, final boolean isDebugBuild) {
        final Activity activity = UnityPlayer.currentActivity;

        WebViewPluginLog.setDebugBuild(isDebugBuild);

        // Views must be created on the UI thread. Because of this, mWebViewWindow is assigned only
        // when this Runnable runs, after the method has returned.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                mWebViewWindow = new SWFCWebViewPluginWindow(activity,
                        gameObject,
                        new SWFCWebViewPluginWebView(activity, gameObject)
                );
                mWebViewWindow.show();
            }
        });
    }

}
