package jp.valdelix.sdk.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import jp.valdelix.sdk.common.adview.ValdelixAdViewCore;
import jp.valdelix.sdk.common.adview.ValdelixAdViewInterstitial;
import jp.valdelix.sdk.common.adview.ValdelixAdViewOwn;
import jp.valdelix.sdk.common.adview.ValdelixAdViewScreen;
import jp.valdelix.sdk.common.adview.ValdelixAdViewUtils;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.Adid;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.recommend.RecommendNetwork;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is used to start intents, to run work on the UI thread and to host the progress
 * bar; the container receives the callbacks.
 */
public class ValdelixWebViewClient extends WebViewClient {

	/**************************************************
	 * コンストラクタ
	 **************************************************/
	public ValdelixWebViewClient(Activity activity,
			ValdelixListenerContainer container) {
		super();
		_activity = activity;
		_container = container;

	}

	/**************************************************
	 * Listener へコールバック
	 **************************************************/
	protected void callBackOnOpened(){
		// Each callBack helper checks the container for null, so a client built without a
		// container drops every event instead of failing.
		if (_container != null) {
			LogUtils.debug("### ValdelixWebViewClient: call OnOpened()");
			_container.OnOpened();
		}
	}
	protected void callBackOnFailedOpen(Throwable e){
		if (_container != null) {
			LogUtils.debug("### ValdelixWebViewClient: call OnFailedOpen()");
			_container.OnFailedOpen(e);
		}
	}
	protected void callBackOnClosed(){
		if (_container != null) {
			LogUtils.debug("### ValdelixWebViewClient: call OnClosed()");
			_container.OnClosed();
		}
	}
	protected void callBackOnClosedWithError(int errorCode, String description){
		if (_container != null) {
			LogUtils.debug("### ValdelixWebViewClient: call OnClosedWithError()");
			_container.OnClosedWithError(errorCode, description);
		}
	}

	protected void callBackOnLoaded(){
		if (_container != null) {
			LogUtils.debug("### ValdelixWebViewClient: call OnLoaded()");
			_container.OnLoaded();
		}
	}

	protected void callBackOnCanceled(){
		if (_container != null) {
			LogUtils.debug("### ValdelixWebViewClient: call OnLoaded()");
			_container.OnCanceled();
		}
	}

	/**************************************************
	 * URL ロード時に呼び出される
	 **************************************************/
	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, String url) {
		LogUtils.debug("### webview client: shouldOverrideUrlLoading: " + url);

		URI uri = null;
		try {
			// The URI constructor throws on malformed input; returning false lets the WebView load
			// the URL itself.
			uri = new URI(url);
		} catch (URISyntaxException e1) {
			LogUtils.printStackTrace(e1);
			return false;
		}
		String scheme = uri.getScheme();
		final String host = uri.getHost();
		final String query = uri.getQuery();
		String path = uri.getPath();
		if ((path != null) && path.startsWith("/")) {
			path = path.substring(1, path.length());
		}
		// getPort returns -1 when the URL names no port, so such a URL fails the port 80 check
		// below.
		final int port = uri.getPort();
		LogUtils.debug("### webview client: scheme: " + scheme);
		LogUtils.debug("### webview client: host: " + host);
		LogUtils.debug("### webview client: query: " + query);
		LogUtils.debug("### webview client: path: " + path);
		LogUtils.debug("### webview client: port: " + port);

		//check country_code
		if (ValdelixAdViewOwn.IsInitialize()
				&& url.indexOf(ValdelixApiUrl.URL.RECOMMEND_L2_APP_INDEX.getUrl()) >= 0) {

			// Only for the recommend index page while the own ad view is initialized: the text
			// after "country_code=" is taken from the last parameter containing that name, and a
			// value different from the stored setting clears stored data and the JSON cache and
			// starts rebuilding the native ad cache, whose result is ignored.
			if (query != null) {
				String[] params = query.split("&");
				String country_code = null;
				for (String param : params) {
					if (param.indexOf("country_code") >= 0) {
						country_code = param
								.substring(param.indexOf("country_code")
										+ "country_code=".length());
					}
				}
				// An empty value is treated the same as an absent one and changes nothing.
				if (country_code != null && country_code.length() >= 1) {
					if(!country_code.equals(ValdelixSettings.getCountryCode())) {
						//clear all data and cache file
						LogUtils.debug("### webview client: change country_code");
						ValdelixAdViewOwn.clearAllData();
						ValdelixAdViewOwn.removeJsonCache();

						RecommendNetwork.makeNativeAdDataCache(new ValdelixNetworkHandler() {

							@Override
							public void onSuccess(Object response) {
								//do nothing
							}

							@Override
							public void onFailure(Throwable error) {
								//do nothing
							}
						});
					}
				}
			};
			// Returning false lets the index page load normally whether or not the country
			// changed.
			return false;
		}


		// WebView上のボタンをpushしたとき URL が
		// valdelix://ext-app:80/ から始まるURLかをチェック
		if (!("valdelix".equals(scheme)
				&& "ext-app".equals(host)
				&& port == 80)) {
			// Any URL that is not exactly scheme valdelix, host ext-app and port 80 is left for
			// the WebView to load.
			return false;
		}


		// OnCanceled is fired first; an ValdelixAdViewCore then closes through its own close
		// method, while any other view only gets OnClosed sent to the listener.
		if (path.equals("close") || path.startsWith("close/")) {
			// close 指定時 WebView を閉じる
			LogUtils.debug("### webview client: ext-app/close により閉じられます");
			callBackOnCanceled();
			if (view instanceof ValdelixAdViewCore) {
				((ValdelixAdViewCore) view).close();
			}else{
				callBackOnClosed();
			}


		}else if(path.equals("send") && query != null){
			if (query != null) {
				String[] params = query.split("&");
				//get parameters
				if (params != null) {
					String _url = null;
					String _suburl = null;
					String ad_id_from = null;
					String ad_id_to = null;
					String is_sdk = null;
					String ad_type = null;
					String ad_model = null;
					String system = null;
					String impression_id = null;
					String ad_location = null;
					String appli_id_to = null;
					String creative_id = null;
					String display_number = null;
					String incentive_type = null;
					String install_flg = null;

					// Each parameter is matched by substring and its value is the text after
					// "name="; if a name appears twice, the later one wins.
					for (String param : params) {
						// The position limit keeps "suburl" from also matching "url": in
						// "suburl=x" the text "url" starts at index 3, so only "url=x" (index 0)
						// sets _url.
						if (param.indexOf("url") >= 0 && param.indexOf("url")<3) {
							_url = param.substring(param.indexOf("url")
									+ "url=".length());
						}
						if (param.indexOf("suburl") >= 0) {
							_suburl = param.substring(param.indexOf("suburl")
									+ "suburl=".length());
						}
						if (param.indexOf("ad_id_from") >= 0) {
							ad_id_from = param.substring(param.indexOf(
									"ad_id_from") + "ad_id_from=".length());
						}
						if (param.indexOf("ad_id_to") >= 0) {
							ad_id_to = param.substring(param.indexOf("ad_id_to")
									+ "ad_id_to=".length());
						}
						if (param.indexOf("is_sdk") >= 0) {
							is_sdk = param.substring(param.indexOf("is_sdk")
									+ "is_sdk=".length());
						}
						if (param.indexOf("ad_type") >= 0) {
							ad_type = param.substring(param.indexOf("ad_type")
									+ "ad_type=".length());
						}
						if (param.indexOf("ad_model") >= 0) {
							ad_model = param.substring(param.indexOf("ad_model")
									+ "ad_model=".length());
						}
						if (param.indexOf("system") >= 0) {
							system = param.substring(param.indexOf("system")
									+ "system=".length());
						}
						if (param.indexOf("impression_id") >= 0) {
							impression_id = param.substring(param.indexOf(
									"impression_id") + "impression_id=".length());
						}
						if (param.indexOf("ad_location") >= 0) {
							ad_location = param.substring(param.indexOf("ad_location")
									+ "ad_location=".length());
						}
						if (param.indexOf("appli_id_to") >= 0) {
							appli_id_to = param.substring(param.indexOf("appli_id_to")
									+ "appli_id_to=".length());
						}
						if (param.indexOf("creative_id") >= 0) {
							creative_id = param.substring(param.indexOf("creative_id")
									+ "creative_id=".length());
						}
						if (param.indexOf("display_number") >= 0) {
							display_number = param.substring(param.indexOf("display_number")
									+ "display_number=".length());
						}
						if (param.indexOf("incentive_type") >= 0) {
							incentive_type = param.substring(param.indexOf("incentive_type")
									+ "incentive_type=".length());
						}
						if (param.indexOf("install_flg") >= 0) {
							install_flg = param.substring(param.indexOf("install_flg")
									+ "install_flg=".length());
						}
					}

					//make URL and post
					_url += "?ad_id_from=" + ad_id_from;
					// A parameter absent from the query is appended as the literal text null,
					// since string concatenation turns a null reference into "null".
					_url += "&ad_id_to=" + ad_id_to;
					_url += "&is_sdk=" + is_sdk;
					_url += "&ad_type=" + ad_type;
					_url += "&ad_model=" + ad_model;
					// _url is reassigned above, so this effectively final copy is what the
					// anonymous handler captures and loads.
					String __url = _url;

					// These values form the POST body, while ad_id_from, ad_id_to, is_sdk, ad_type
					// and ad_model travel in the query of the URL that is loaded afterwards.
					List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
					parameters.add(new BasicNameValuePair("system", system));
					parameters.add(new BasicNameValuePair("ad_type", ad_type));
					parameters.add(new BasicNameValuePair("impression_id", impression_id));
					parameters.add(new BasicNameValuePair("ad_model", ad_model));
					parameters.add(new BasicNameValuePair("ad_location", ad_location));
					parameters.add(new BasicNameValuePair("appli_id_to", appli_id_to));
					parameters.add(new BasicNameValuePair("creative_id", creative_id));
					parameters.add(new BasicNameValuePair("display_number", display_number));
					parameters.add(new BasicNameValuePair("incentive_type", incentive_type));
					parameters.add(new BasicNameValuePair("install_flg", install_flg));


					// The WebView navigates to __url only after the POST answers: on success
					// whatever error_code came back, and on failure only when a JSON body came
					// with it.
					ValdelixHttpJsonResponseHandler jsonhandler = new ValdelixHttpJsonResponseHandler() {

						@Override
						protected void onSuccess(JSONObject responseJson) {
							try {
								// The code "100000000" is logged as success; any other code is
								// only logged as an error, and the load still happens.
								if (!"100000000".equals(responseJson.getString("error_code"))) {
									LogUtils.debug("########## Error 1 : AN-3 Error. ##########");
									LogUtils.debug(responseJson.toString(4));
								} else {
									LogUtils.debug("########## Success : AN-3 Success. ##########");
									LogUtils.debug(responseJson.toString(4));
								}
								view.loadUrl(__url);
							} catch (JSONException e) {
								LogUtils.debug("########## Error 2 : AN-3 Error. ##########");
								LogUtils.printStackTrace(e);
								view.loadUrl(__url);
							}
						}

						@Override
						protected void onFailure(Throwable error,
								JSONObject responseJson) {
							LogUtils.debug("########## Error 3 : AN-3 Error. ##########");
							if (responseJson != null) {
								LogUtils.debug(responseJson.toString());
								LogUtils.printStackTrace(error);
								view.loadUrl(__url);
							}

						}
					};

					// The POST goes to the suburl parameter, and the returned instance is tied to
					// the recommend SDK type.
					ValdelixHttpClient client = ValdelixHttpClient
							.getValdelixHttpClientInstance(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND);
					client.post(_suburl, parameters, jsonhandler);

					LogUtils.debug("### webview client: ext-app/send open URL : " + _url);
					// Returning true stops the WebView from trying to load the valdelix URL
					// itself; the real page loads later from the response handler.
					return true;
				}
			}

		} else {
			// contain open app
			if (query != null) {
				// Any other command path: the query may name an app to launch and ad ids to record
				// before the store fallback.
				String[] params = query.split("&");
				//get parameters
				if (params != null) {
					String default_package = null;
					String ad_id_from = null;
					String country_code = null;
					String category_id = null;
					String ad_type = null;
					String launch_class = null;
					boolean isAppInstalled = false;

					for (String param : params) {
						if (param.indexOf("default_package") >= 0) {
							default_package = param
									.substring(param.indexOf("default_package")
											+ "default_package=".length());

							// Installation is checked as each default_package parameter is seen,
							// so one installed match sets the flag even if a later value differs.
							if (Utils.isInstalledAppli(default_package)) {
								isAppInstalled = true;
							}
						}
						if (param.indexOf("ad_id_from") >= 0) {
							ad_id_from = param.substring(param.indexOf("ad_id_from")
									+ "ad_id_from=".length());
						}
						if (param.indexOf("country_code") >= 0) {
							country_code = param.substring(param
									.indexOf("country_code")
									+ "country_code=".length());
						}
						if (param.indexOf("category_id") >= 0) {
							category_id = param.substring(param.indexOf("category_id")
									+ "category_id=".length());
						}
						if (param.indexOf("ad_type") >= 0) {
							ad_type = param.substring(param.indexOf("ad_type")
									+ "ad_type=".length());
						}
						if (param.indexOf("launch_class") >= 0) {
							launch_class = param.substring(param.indexOf("launch_class")
									+ "launch_class=".length());
						}
					}

					//already installed default package, launch application
					if (!TextUtils.isEmpty(default_package)
							&& !TextUtils.isEmpty(launch_class)
							&& isAppInstalled){

						// The launch targets the named class in the package as a MAIN intent in a
						// new task, because it is started from the ad's activity.
						try {
							LogUtils.debug("### webview client: インストール済なので起動します : " + launch_class);
							Intent intent = new Intent(Intent.ACTION_MAIN);
							intent.setClassName(default_package, launch_class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							// 他アプリから起動できる (exported) Activity のみ起動する
							if (!_activity.getPackageManager().getActivityInfo(intent.getComponent(), 0).exported) {
								// The thrown exception is caught just below, so a non-exported
								// class is logged like a missing one.
								throw new ActivityNotFoundException(launch_class);
							}
							_activity.startActivity(intent);
							if (view instanceof ValdelixAdViewScreen) {
								((ValdelixAdViewScreen) view).close();
							} else if (view instanceof ValdelixAdViewCore) {
								((ValdelixAdViewCore) view).close();
							}
						} catch (final ActivityNotFoundException e) {
							LogUtils.printStackTrace(e);
						} catch (final Exception e) {
							LogUtils.printStackTrace(e);
						}
						// Returning here also skips the store fallback, even when the launch
						// failed and was only logged.
						return true;

					} else if (TextUtils.isEmpty(ad_id_from) || TextUtils.isEmpty(category_id)) {
						//nothing to do in this case
					} else {
						// Ad ids are written only when the app was not launched and both
						// ad_id_from and category_id are present; country_code and ad_type may be
						// null.
						Adid adid = new Adid(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND);
						adid.writeAdId(ad_id_from, country_code, category_id, ad_type);
					}
				}
			}
			//open on store
			try {
				LogUtils.debug("### webview client: ストアに移動します" + path);
				// path は getPath() でデコード済み
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
				_activity.startActivity(intent);
				// A ValdelixAdViewScreen is checked first so its own close is used before the
				// general ValdelixAdViewCore close.
				if (view instanceof ValdelixAdViewScreen) {
					((ValdelixAdViewScreen) view).close();
				} else if (view instanceof ValdelixAdViewCore) {
					((ValdelixAdViewCore) view).close();
				}
			} catch (final Exception e) {
				LogUtils.printStackTrace(e);
			}
		}
		return true;
	}

	/**************************************************
	 * onPageStarted
	 **************************************************/
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);

		// Load-complete is reset at each page start, and showing the view's own progress bar is
		// posted to the UI thread.
		if (view instanceof ValdelixAdViewCore) {
			final ValdelixAdViewCore webView = (ValdelixAdViewCore) view;
			webView.setLoadComplete(false);
			_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webView.setProgressBarVisible();
				}
			});
		}

		//initialize Progress bar
		if(isactivity){
			// Runs on every page start, but a bar is only created the first time, since
			// initprogressbar does nothing once pbar is set.
			initprogressbar();
		}

		LogUtils.debug("# onPageStarted: " + url);
	}

	/**************************************************
	 * onPageFinished
	 **************************************************/
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if(isactivity){
			setProgressBarInvisible();
		}
		// mIsFailure was set by onReceivedError during this load; the view closes without a
		// callback because OnFailedOpen has just reported it.
		if (mIsFailure) {
			LogUtils.debug("### webview client: onPageFinished: エラーページ処理をします: "
					+ url);
			callBackOnFailedOpen(new ValdelixException(mErrorDescription));

			//failed to show page, so we will close this adview
			LogUtils.debug("### onPageFinished: View を閉じます");
			if (view instanceof ValdelixAdViewCore) {
				((ValdelixAdViewCore) view).closeWithoutCallback();
			}

		} else {

			// Pages whose URL starts with "valdelix:" never report OnOpened; with a second-style
			// listener set, a canceled container also suppresses it.
			if(!url.startsWith("valdelix:")){
				if(_container != null && _container.getwebViewListener2() != null){
					if(!_container.isCanceled()){
						callBackOnOpened();
					}
				}else{
					callBackOnOpened();
				}
			}

			// View 表示
			if (view instanceof ValdelixAdViewCore) {
				final ValdelixAdViewCore webView = (ValdelixAdViewCore) view;

				// View state changes are posted to the UI thread, because they touch the view
				// hierarchy.
				_activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						webView.setLoadComplete(true);
						webView.setNowVisibility();
						webView.setProgressBarInvisible();

						// An interstitial always comes to the front; another full-screen view
						// comes forward only if the stack walk below finds no reason to stay
						// behind.
						if (webView instanceof ValdelixAdViewInterstitial) {
							webView.bringAdViewToFront();
						} else if (webView.isFullScreen()) {
							// E.g. with a stack of a focused full-screen view and this view, the
							// walk stops at the focused one and this view stays behind; a screen
							// view also stays behind an interstitial that is full screen.
							boolean isFirst = true;
							List<ValdelixAdViewCore> adViewList = ValdelixAdViewUtils.getAllAdViewStack();
							for (ValdelixAdViewCore adview : adViewList) {
								if (adview.isFullScreen()) {
									//すでにフォーカスを取得しているときはfirstになる。
									//webViewリストの先頭からたどって一番最初にみつけたフルスクリーン系のWebViewがフォーカス状態なので、それ以外はfocus取得を行わない。
									if (adview.isFocused()) {
										isFirst = false;
										break;
									}else if(webView instanceof ValdelixAdViewScreen && adview instanceof ValdelixAdViewInterstitial){
										isFirst = false;
										break;
									}
								}
							}
							if (isFirst) {
								webView.bringAdViewToFront();
							}
						}

						// OnLoaded is sent only to containers with a second-style listener, and
						// only when not canceled.
						if(_container != null && _container.getwebViewListener2() != null){
							if(!_container.isCanceled()){
								callBackOnLoaded();
							}
						}


					}
				});

			}
			LogUtils.debug("### webview client: onPageFinished: " + url);
		}
	}

	/**************************************************
	 * エラー発生時に呼び出される
	 **************************************************/
	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		// The error is only recorded here; onPageFinished reads it to decide between the failure
		// path and the normal path.
		mIsFailure = true;
		mErrorCode = errorCode;
		mErrorDescription = description;

		LogUtils.debug("### webview client: onReceivedError: " + description);
	}

	/**************************************************
	 * SSLError が発生した時
	 **************************************************/
	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler,
			SslError error) {
		// Canceling refuses the connection, so a page with a certificate error is never shown.
		handler.cancel(); // Do not load pages with invalid certificates
	}

	/*
	 * progressbar
	 */
	private int mErrorCode;
	/**
	 * Becomes the message of the ValdelixException passed to OnFailedOpen.
	 */
	private String mErrorDescription;
	private Activity _activity = null;
	private ValdelixListenerContainer _container = null;
	/**
	 * Set by setIsActivityView; gates creating and hiding the activity-level progress bar.
	 */
	private boolean isactivity = false;
	private boolean mIsFailure = false;
	/**
	 * Holds the first bar given or created; later bars are ignored.
	 */
	private ProgressBar pbar = null;

	/*
	 * for progress bar
	 */
	public void setProgressBar(ProgressBar pb) {
		// Only the first bar is kept, so initprogressbar can call this on each page start without
		// replacing the one already shown.
		if(pbar == null){
			pbar = pb;
		}
	}

	public void setProgressBarVisible() {
		setProgressBarVisibility(ProgressBar.VISIBLE);
	}

	public void setProgressBarInvisible() {
		setProgressBarVisibility(ProgressBar.INVISIBLE);
	}

	private void setProgressBarVisibility(int v) {
		if (pbar != null) {
			pbar.setVisibility(v);
		}
	}

	/**
	 * Must be called before page loads start for the activity-level progress bar to be created.
	 */
	public void setIsActivityView() {
		isactivity = true;
	}


	/*
	 *
	 * init progress bar
	 */
	public void initprogressbar(){
		// Builds the bar inside the activity's content view: a full-size RelativeLayout is added
		// there, and a wrap-content spinner is centered in it.
		ViewGroup p = null;
		
		android.view.ViewParent wrap = null;
		
		// With a bar already stored, nothing is added, so repeated page starts do not stack new
		// layouts.
		if(pbar == null){
			if(wrap == null){
				p = (ViewGroup) _activity.findViewById(android.R.id.content);
			}

			if(p != null){
				int MP  = ViewGroup.LayoutParams.MATCH_PARENT;
				int WC  = ViewGroup.LayoutParams.WRAP_CONTENT;

				// プログレスダイアログを生成
				RelativeLayout.LayoutParams param1= new RelativeLayout.LayoutParams(MP,MP);
				RelativeLayout layout2 = new RelativeLayout(_activity);
				p.addView(layout2,param1);

				final ProgressBar _pbar = new ProgressBar(_activity, null, android.R.attr.progressBarStyle);
				_pbar.setLayoutParams(new ViewGroup.LayoutParams(WC, WC));

				RelativeLayout.LayoutParams layoutParam= new RelativeLayout.LayoutParams(WC,WC);
				// -1 is RelativeLayout.TRUE, the value that turns the CENTER_IN_PARENT rule on.
				layoutParam.addRule(RelativeLayout.CENTER_IN_PARENT,-1);
				layout2.addView(_pbar,layoutParam);

				// Raises the spinner above its siblings within the new layout.
				_pbar.bringToFront();

				// Storing the bar lets onPageFinished hide it through setProgressBarInvisible.
				setProgressBar(_pbar);
				setProgressBarVisible();
			}
		}
	}
}
