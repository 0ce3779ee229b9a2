/*
 * Subclasses the web view plugin window only to replace onBackPressed with an empty body, so
 * pressing back never runs the superclass handling.
 */
package jp.obririx.swfcwebview;

import android.content.Context;

import jp.obririx.unitywebview.WebViewPluginWindow;

public class SWFCWebViewPluginWindow extends WebViewPluginWindow {
    public SWFCWebViewPluginWindow(final Context context, final String gameObject, final SWFCWebViewPluginWebView webView) {
        super(context, gameObject, webView);
    }

    @Override
    public void onBackPressed() {
        // do nothing.
    }
}
