/*
 * Lets Unity drive an Android web view window, one instance per plugin object. Every public method
 * takes Unity's current activity and posts a runnable to its UI thread, where the work on the
 * shared window happens. Init must be called first: it sets the log flag, then builds the window
 * around a new WebViewPluginWebView for the given game object and shows it. No other method checks
 * the field for null, so each one relies on Init's runnable having already run.
 */
package jp.obririx.cxwv.unitywebview;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public class WebViewPlugin {

    /**
     * Assigned only inside Init's UI-thread runnable, and read only inside the other methods'
     * UI-thread runnables.
     */
    protected WebViewPluginWindow mWebViewWindow;

    /**
     * The log flag is set at once on the calling thread, so it is already in place before the
     * window's constructor runs on the UI thread.
     */
    public void _WebViewPlugin_Init(final String gameObject, final boolean isDebugBuild) {
        final Activity activity = UnityPlayer.currentActivity;
        // ログを設定
        WebViewPluginLog.setDebugBuild(isDebugBuild);

        // The window and web view are Android views, so they must be created and shown on the
        // activity's UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebViewWindow = new WebViewPluginWindow(activity,
                        gameObject, new WebViewPluginWebView(activity, gameObject));
                mWebViewWindow.show();
            }
        });
    }

    /**
     * Only dismisses the window; the field still refers to it afterwards.
     */
    public void _WebViewPlugin_Destroy() {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebViewWindow.dismiss();
            }
        });
    }

    /**
     * Passes url and postData through unchanged; what postData does is up to the window's loadUrl.
     */
    public void _WebViewPlugin_LoadUrl(final String url, final String postData) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebViewWindow.loadUrl(url, postData);
            }
        });
    }

    public void _WebViewPlugin_StopLoading() {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebViewWindow.stopLoading();
            }
        });
    }

    public void _WebViewPlugin_SetSize(final int width, final int height) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebViewWindow.setSize(width, height);
            }
        });
    }

    public void _WebViewPlugin_SetPosition(final int x, final int y) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebViewWindow.setPosition(x, y);
            }
        });
    }

    public void _WebViewPlugin_SetVisible(final boolean visible) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebViewWindow.setVisible(visible);
            }
        });
    }

    /**
     * A status of true means the application is pausing, so the window is hidden. A status of
     * false shows it again. Each branch also writes a log line.
     */
    public void _WebViewPlugin_OnApplicationPause(final boolean status) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!status) {
                    mWebViewWindow.show();
                    WebViewPluginLog.print("!!! 表示にしました");
                } else {
                    mWebViewWindow.hide();
                    WebViewPluginLog.print("!!! 非表示にしました");
                }
            }
        });
     }

    public void _WebViewPlugin_ClearCache() {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebViewWindow.clearCache();
            }
        });
    }
}
