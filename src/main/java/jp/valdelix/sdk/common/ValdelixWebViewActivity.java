/*
 * Shows an ad URL full-screen in a ValdelixAdViewCore and relays its lifecycle to the listener
 * registered in ValdelixCore under the intent's requestCode. onCreate reads requestCode, url and
 * sdktype from the intent, wraps an anonymous listener2 in a ValdelixListenerContainer, and hands
 * that same container to both the ad view and its ValdelixWebViewClient. Before loading, it copies
 * cookies for the environment host from ValdelixHttpClient into the WebView cookie store. A
 * shared-preference flag keyed by requestCode keeps OnOpened from firing twice for one request,
 * and each close or failure path clears it and finishes the activity.
 */
package jp.valdelix.sdk.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.widget.LinearLayout;

import jp.valdelix.sdk.common.adview.ValdelixAdViewCore;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

public class ValdelixWebViewActivity extends Activity{

	private ValdelixAdViewCore webView;

	private Intent resultIntent;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Saves WebView state so that a recreated activity can restore it in onCreate instead
			// of reloading.
			webView.saveState(outState);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
		if (webView != null) {
			webView.restoreState(savedInstanceState);
		}
	}

	@SuppressLint({ "SetJavaScriptEnabled", "InlinedApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		resultIntent = new Intent();
		// The result is set to OK up front with an empty intent, so any later finish() returns
		// RESULT_OK however the ad ended.
		setResult(RESULT_OK, resultIntent);

		/* 値の受け渡し */
		Intent intent = getIntent();
		// A missing extra gives requestCode 0, which then keys both the listener lookup and the
		// opened flag.
		final int requestCode = intent.getIntExtra("requestCode", 0);
		String url = intent.getStringExtra("url");
		String sdktype = intent.getStringExtra("sdktype");
		ValdelixConstsForSDK.SdkType _sdkType = Utils.getSdkType(sdktype);

		ValdelixWebViewListener2 wl = new ValdelixWebViewListener2(){
			@Override
			public void onOpened(ValdelixListenerContainer container) {
				// The listener is looked up when the callback runs rather than captured at
				// creation, so one already removed from ValdelixCore is skipped.
				ValdelixWebViewListener wv = ValdelixCore.getWebViewListener(requestCode);
				LogUtils.debug("### webview activity: opened");

                // オープン済みチェック
                String openedKey = EncryptionUtils.encryptAES128("opened0519", "opened" + requestCode);
                // Shared preferences outlive the activity, so a recreated activity for the same
                // requestCode does not send OnOpened again.
                boolean opened = Utils.getSharedPreferenceDataBool(openedKey);

                if (wv != null && !opened)
				{
					LogUtils.debug("### webview activity: call OnOpened()");
					wv.OnOpened();

	                // オープン済み登録
					Utils.setSharedPreferenceDataBool(openedKey,true);
				}
			}

			@Override
			public void onClosed(ValdelixListenerContainer container) {
				LogUtils.debug("### webview activity: closed");

				LogUtils.debug("### webview activity: call handleActivityResult (by finish())");

                // オープン済み削除
                String openedKey = EncryptionUtils.encryptAES128("opened0519", "opened" + requestCode);
                // Unlike the error paths, a normal close leaves the listener registered in
                // ValdelixCore.
                Utils.removeSharedPreferenceData(openedKey);

                finish();
			}

			@Override
			public void onClosedWithError(ValdelixListenerContainer container, int errorCode, String description) {
				ValdelixWebViewListener wv = ValdelixCore.getWebViewListener(requestCode);
				LogUtils.debug("### webview activity: closed by error");
				if (wv != null) {
					LogUtils.debug("### webview activity: call OnClosedWithError()");
					wv.OnClosedWithError(errorCode, description);
					// After an error report, the listener is removed from ValdelixCore under this
					// requestCode.
					ValdelixCore.deleteWebViewListener(requestCode);
				}

                // オープン済み削除
                String openedKey = EncryptionUtils.encryptAES128("opened0519", "opened" + requestCode);
                Utils.removeSharedPreferenceData(openedKey);

				finish();
			}

			// Left empty, but ValdelixListenerContainer.OnLoaded still marks this listener2-only
			// container opened, which keeps a later close from being reported as a cancel.
			@Override
			public void onLoaded(ValdelixListenerContainer container) {

			}

			// Nothing to do here, because OnClosed follows a cancel with onClosed, which finishes
			// the activity.
			@Override
			public void onCanceled(ValdelixListenerContainer container) {
			}

			@Override
			public void onFailedOpen(ValdelixListenerContainer container,
					int errorCode, String description, Throwable e) {
				ValdelixWebViewListener wv = ValdelixCore.getWebViewListener(requestCode);
				LogUtils.debug("### webview activity: open failed");
				if (wv != null) {
					LogUtils.debug("### webview activity: call OnFailedOpen()");
					wv.OnFailedOpen(e);
					ValdelixCore.deleteWebViewListener(requestCode);
				}

				// オープン済み削除
                String openedKey = EncryptionUtils.encryptAES128("opened0519", "opened" + requestCode);
                Utils.removeSharedPreferenceData(openedKey);

				finish();
			}
		};

		// Only listener2 is set, so container events reach this activity's handlers; model and
		// location are left null.
		ValdelixListenerContainer container = new ValdelixListenerContainer(String.valueOf(requestCode),null,null,wl);

		/* ValdelixAdViewCoreの設定＆インスタンス作成 */
		webView = new ValdelixAdViewCore(ValdelixWebViewActivity.this, _sdkType, container);
		webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

		/* Android 3.0（APIレベル11）以上はソフトウェアレイヤで描画 */
		if (11 <= android.os.Build.VERSION.SDK_INT){
	        webView.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
		}

		if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT <= 15) {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null); // Android 4.0系のみ指定
		}

        /* webview http only cookie syncro */
        CookieSyncManager cookieSyncManager = CookieSyncManager.getInstance();

        CookieManager cookieManager = CookieManager.getInstance();
        // Expired cookies are dropped and the store is synced before new ones are added.
        cookieManager.removeExpiredCookie();
        cookieSyncManager.sync();

        String host = ValdelixSettings.getEnvironment().getHost();
        String cookieData = ValdelixHttpClient.getCookieString(_sdkType, host);
		// セミコロンで分割してセット
		String[] cookies = cookieData.split(";");
		// Example: data "a=1;;b=2" splits into "a=1", "" and "b=2"; the empty piece is skipped by
		// the length check, and each other piece is set for the host with domain=host appended.
		for(int m=0; m<cookies.length; m++)
		{
			// 3文字以上のデータを対象とする。
			if(cookies[m].length() > 2)
			{
			   cookieManager.setCookie(host, cookies[m] + "; " + "domain="+host);
			   cookieSyncManager.sync();
			}
		}

		/* ValdeLixWebViewClientの設定＆受け渡し */
		ValdelixWebViewClient client = new ValdelixWebViewClient(this,container);
		client.setIsActivityView();
		webView.setWebViewClient(client);

        /* 各種設定 */
        WebSettings webSettings = webView.getSettings();
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        /* webViewにactivityでの値を渡されたURLを描画 */
		setContentView(webView);

		// On recreation the saved WebView state is restored instead of loading the URL again.
		if(savedInstanceState != null)
		{
			// バンドルの復帰
			webView.restoreState(savedInstanceState);
		}else{
			//savedInstanceStateがnullのときのみloadUrlする
			webView.loadUrl(url);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Releasing the back key asks the ad view to close instead of running the activity's
		// default back handling, since super.onKeyUp is not called; other keys are ignored.
		if(KeyEvent.KEYCODE_BACK == keyCode) {
			LogUtils.debug("### ValdelixWebViewActivity: backkey up");
			webView.close();
		}
		return false;
	}

}
