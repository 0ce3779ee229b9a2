/*
 * Builds a WebView that reports loading progress, page navigations and load errors to a Unity
 * GameObject through UnitySendMessage, and exposes a JavaScript bridge under the name "Unity". The
 * constructor sets a chrome client for progress and a view client that decides which URLs the view
 * loads itself and which go to other apps. It then applies scrolling, touch and WebSettings
 * options. The gameObject name is captured by both anonymous clients and the bridge object, so
 * every callback from this view goes to that same target.
 */
package jp.obririx.unitywebview;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

/* **************************************************************************
|  ウェブビュークラス
* ************************************************************************** */
// JavaScript有効化の警告を抑制
@SuppressLint("SetJavaScriptEnabled")
public class WebViewPluginWebView extends WebView
{
	/**
	 * ウェブビュー生成
	 * @param context
	 * @param gameObject 呼び出し先のイベントゲームオブジェクト名
	 */
	public WebViewPluginWebView( final Context context, final String gameObject )
	{
		// スーパークラスの初期化
		super( context );

		// WebChromeClientの設定
		WebChromeClient chromeClient = new WebChromeClient()
		{
			@Override
			public void onProgressChanged( WebView view, final int progress )
			{
				WebViewPluginLog.print( "読み込み進捗状況: " + progress + "%" );
				// Progress is sent as text, so a page at 75 percent reaches the Unity method
				// OnProgressChangedCall as "75".
				UnityPlayer.UnitySendMessage(gameObject, "OnProgressChangedCall", String.valueOf(progress));
			}
		};
		setWebChromeClient( chromeClient );

		// WebViewClientの設定
		WebViewClient client = new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading( WebView view, String url )
			{
				WebViewPluginLog.print( "shouldOverrideUrlLoading" );

				// Returning false lets the WebView load the URL itself, and returning true marks
				// it as handled here so the WebView does not load it.
				boolean isOverride = false;
				// http, https and file URLs stay in this view, and Unity is told the new URL while
				// the load still goes ahead, so Unity cannot cancel it from here; javascript: URLs
				// also fall through with false.
				if( url.startsWith( "http:" ) || url.startsWith( "https:" ) || url.startsWith( "file:" )) {
					// URLによるページ遷移があった時の処理
					WebViewPluginLog.print( "次のページに遷移: " + url );
					UnityPlayer.UnitySendMessage(gameObject, "OnUrlChangedCall", url);
				} else if( url.startsWith( "javascript:" )) {

					// javascriptの場合は何もしていない
				} else {

					// アプリケーションランチャーの起動
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					// Any other scheme, such as tel: or mailto:, is passed to an ACTION_VIEW
					// intent; if no app can open it, the exception is swallowed and the URL still
					// counts as handled, so the WebView never tries to load it.
					try {
						view.getContext().startActivity(intent);
					} catch( ActivityNotFoundException e ) {
						// 開けるアプリがない場合は何もしない
					}
					isOverride = true;
				}
				return isOverride;
			}

			@Override
			public void onReceivedError( WebView view, int errorCode, String description, String failingUrl )
			{
				// The error is sent as a JSON-style string, so code -2 gives {"code":-2,
				// "description":"...", "url":"..."} with the description and URL inserted as
				// received.
				String detail = "{\"code\":" + errorCode + ", \"description\":\"" + description + "\", \"url\":\"" + failingUrl + "\"}";
				WebViewPluginLog.print( "エラー発生: " + detail );
				UnityPlayer.UnitySendMessage(gameObject, "OnReceivedErrorCall", detail);
				// Loading stops after the error is reported, so the failed page does not go on
				// loading.
				view.stopLoading();
			}
		};
		setWebViewClient( client );

		// JavaScriptにオブジェクトをバインド
		addJavascriptInterface( new WebViewPluginJSInterface( gameObject ), "Unity" );

		setScrollBarStyle( SCROLLBARS_INSIDE_OVERLAY );
		setVerticalScrollbarOverlay( true );
		setHorizontalScrollBarEnabled( false );
		setSoundEffectsEnabled( false );
		setDrawingCacheEnabled( false );
		
		// Turns off the overscroll glow and bounce at the page edges.
		setOverScrollMode( OVER_SCROLL_NEVER );		
		
		setFocusable( true );
		setFocusableInTouchMode( true );

		// 背景を黒色に
		setBackgroundColor(Color.BLACK);

		// 長押しイベントを禁止
		setOnLongClickListener(new View.OnLongClickListener()
		{
			public boolean onLongClick(View v)
			{
				// Returning true consumes every long press, so text selection and context menus
				// never start.
				return true;
			}
		});

		WebSettings settings = getSettings();

		// キャシュの設定
		settings.setCacheMode( WebSettings.LOAD_DEFAULT );
		// JavaScript must be on for pages to call the "Unity" interface bound above.
		settings.setJavaScriptEnabled( true );
		settings.setDomStorageEnabled( true );
		settings.setDatabaseEnabled( true );
		// The cache path and "Databases" are joined with no separator, so a cache dir of
		// /data/x/cache gives /data/x/cacheDatabases.
		settings.setDatabasePath( context.getCacheDir().getPath() + "Databases" );
		settings.setUseWideViewPort(true);
		// Together with the wide viewport, pages are zoomed out to fit the view width on first
		// load.
		settings.setLoadWithOverviewMode(true);

		// デフォルトテキストエンコーディング
		settings.setDefaultTextEncodingName( "UTF-8" );
		settings.setLayoutAlgorithm( WebSettings.LayoutAlgorithm.NARROW_COLUMNS );

		// ズームを無効に
		settings.setBuiltInZoomControls( false );
		// Both the zoom gestures and the on-screen controls are off, so the page scale stays
		// fixed.
		settings.setSupportZoom( false );

		// fileのページから他のファイルや他のドメインへのアクセスを禁止（JellyBean以降）
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
			// These setters only exist from API 16, hence the version check around them.
			settings.setAllowFileAccessFromFileURLs( false );
			settings.setAllowUniversalAccessFromFileURLs( false );
		}
	}
}
