/*
 * Builds a WebView set up for a Unity game object. JavaScript, DOM storage and the database are
 * on, while zoom, the horizontal scroll bar, over-scroll and long-press selection are off. Page
 * events go to the game object named by gameObject through UnityPlayer.UnitySendMessage: load
 * progress, moves to http, https and file URLs, and load errors. Other schemes, except
 * javascript:, are handed to the system as a view intent instead of loading in the page. A JS
 * interface named Unity lets page scripts reach the game.
 */
package jp.obririx.cxwv.unitywebview;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

import jp.obririx.unitywebview.WebViewPluginJSInterface;

// Javascriptを有効化
@SuppressLint("SetJavaScriptEnabled")
public class WebViewPluginWebView extends WebView {

    /**
     * gameObject is the Unity object name that every callback message targets. The anonymous
     * clients and the JS interface capture it.
     */
    public WebViewPluginWebView(Context context, String gameObject) {
        super(context);

        // WebViewのプログレスを検知するクライアント
        setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    WebViewPluginLog.print("読み込み進捗状況: " + progress + "%");
                    // progress arrives as 0 to 100 and is sent as its decimal string, e.g. "75".
                    UnityPlayer.UnitySendMessage(gameObject, "OnProgressChangedCall", String.valueOf(progress));
                }
            });

        // WebViewのURLリクエストを検知するクライアント
        setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    WebViewPluginLog.print("shouldOverrideUrlLoading");
                    boolean result = false;
                    // Web and file URLs return false, so the WebView loads them itself after
                    // telling Unity the new URL.
                    if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("file:")) {
                        WebViewPluginLog.print("次のページに遷移: " + url);
                        UnityPlayer.UnitySendMessage(gameObject, "OnUrlChangedCall", url);

                    } else if (!url.startsWith("javascript:")) {
                        // Any other scheme except javascript:, such as mailto:, is opened by
                        // whichever app handles an ACTION_VIEW intent. javascript: URLs fall
                        // through and return false.
                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            view.getContext().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // 開けるアプリがない場合は何もしない
                        }
                        // true is returned even when no app could open the URL, so the WebView
                        // does not load it either way.
                        result = true;
                    }
                    return result;
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // The error is sent as a JSON-style string built by concatenation. For
                    // example, code -2, description d and url u give {"code":-2,
                    // "description":"d", "url":"u"}.
                    String msg = "{";
                    msg += "\"code\":" + errorCode + ", ";
                    msg += "\"description\":\"" + description + "\", ";
                    msg += "\"url\":\"" + failingUrl + "\"";
                    msg += "}";
                    WebViewPluginLog.print("エラー発生: " + msg);
                    UnityPlayer.UnitySendMessage(gameObject, "OnReceivedErrorCall", msg);
                    // Loading is stopped once the error has been reported to Unity.
                    view.stopLoading();
                }
            });

        // Unty iOSのように、Webの中からJSを呼べるようにする
        addJavascriptInterface(new WebViewPluginJSInterface(gameObject), "Unity");

        // WebViewの設定
        setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        setVerticalScrollbarOverlay(true);
        setHorizontalScrollBarEnabled(false);
        setSoundEffectsEnabled(false);
        setDrawingCacheEnabled(false);
        setOverScrollMode(WebView.OVER_SCROLL_NEVER);

        // フォーカス関連
        setFocusable(true);
        setFocusableInTouchMode(true);
        // 長押しによるテキスト選択を無効化
        setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {
                    // Returning true consumes the long press, so the WebView never starts its
                    // default text selection.
                    return true;
                }
            });

        // キャッシュ、Javascript、DOM、DB
        final WebSettings settings = getSettings();
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDatabasePath(context.getCacheDir().getPath() + "Databases");

        // 文字エンコーディング
        settings.setDefaultTextEncodingName("UTF-8");
        // ズーム系
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);

        // AndroidのバージョンによってfromとuniversalのFileURLsを使えないようにする
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
    }
}
