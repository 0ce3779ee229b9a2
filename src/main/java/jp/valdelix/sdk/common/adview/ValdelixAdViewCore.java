/*
 * Hosts an ad page in a WebView, either embedded in a caller's layout or opened in a separate
 * web-view activity. For the embedded path, openAdArea or openAdAreaNative switches to the UI
 * thread. It adds this view and a centred spinner layer to the parent, pushes the view on a
 * per-SDK stack, and waits for SDK initialization. It then builds the page address and loads it
 * through loadRequestURL. openActivity instead builds the login address at once and starts the
 * activity for a result keyed by a request code. The isClosed flag is rechecked at each
 * asynchronous step, so a close during loading stops further work. Every listener callback goes
 * through _container and is skipped when it is null.
 */
package jp.valdelix.sdk.common.adview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixMutex;
import jp.valdelix.sdk.common.ValdelixMutexCheckHandler;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWebViewActivity;
import jp.valdelix.sdk.common.ValdelixWebViewClient;
import jp.valdelix.sdk.common.ValdelixWorks;
import jp.valdelix.sdk.common.network.ValdelixConnectionUtils;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.network.ValdelixSession;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.recommend.RecommendNetworkCore;
import jp.valdelix.sdk.reward.RewardNetworkCore;

import org.apache.http.message.BasicNameValuePair;

/**
 * Visibility requests are deferred until setLoadComplete(true), and back-key release can close the
 * view when enabled.
 */
public class ValdelixAdViewCore extends WebView {
	/**
	 * Gate for the overridden setVisibility; while false, requests are only recorded in
	 * mNowVisible and the view stays as it is.
	 */
	private boolean loadComplete = false;
	/**
	 * Last requested visibility; setNowVisibility replays it once loading has completed.
	 */
	private int mNowVisible = View.VISIBLE;
	/**
	 * When true, releasing the back key reports a cancel and closes this view; when false, onKeyUp
	 * returns false.
	 */
	protected boolean _closeOnBackKey = false;
	protected boolean _isFullScreen = false;
	/**
	 * Requested orientation to restore on close; null means closeWithoutCallback leaves the
	 * orientation alone.
	 */
	protected Integer _orientation = null;
	/**
	 * Spinner created by openAdAreaMain or openAdAreaMainNative; null until setProgressBar is
	 * called, and the visibility helpers then do nothing.
	 */
	private ProgressBar pbar = null;
	protected ValdelixAdViewCore _thisInstance;
	/**
	 * Set by closeWithoutCallback and never cleared here; the open paths check it before each
	 * asynchronous step so late callbacks do no more work.
	 */
	private boolean isClosed     = false;
	
	protected ValdelixConstsForSDK.SdkType _sdkType;
	protected Activity _activity;
	protected ValdelixListenerContainer _container;
	
	public ValdelixAdViewCore(final Activity activity, final ValdelixConstsForSDK.SdkType sdkType, ValdelixListenerContainer container) {
		super(activity);
		_sdkType = sdkType;
		_activity = activity;
		_container = container;
		
		_thisInstance = this;
		
		// Calls the super method directly so the view is hidden regardless of loadComplete;
		// mNowVisible stays VISIBLE, so a later setNowVisibility shows the view once loading
		// completes.
		super.setVisibility(View.GONE);
	}

	
	
	
	
	
	
	//==========================================================================
	// Listener Callback
	//==========================================================================
	/** 
	 * Call "OnOpened" from AdView LifeCycle Listener.
	 * It is notice that WebView is loaded completely.
	 */
	protected void callBackOnOpened() {
        // Every callback helper follows this pattern: a null container means no listener, so the
        // event is dropped after the null check.
        if (_container != null) {
            LogUtils.debug("### ValdelixAdViewCore: call OnOpened()");
            _container.OnOpened();
        }
    }
	
	/** 
	 * Call "OnFailedOpen" from AdView LifeCycle Listener.
	 * It is notice that is faild that widget open.
	 */
    protected void callBackOnFailedOpen(Throwable e) {
        if (_container != null) {
            LogUtils.debug("### ValdelixAdViewCore: call OnFailedOpen()");
            _container.OnFailedOpen(e);
        }
    }
	
    /** 
     * Call "OnClosed" from AdView LifeCycle Listener.
     * It is notice that is closed widget.
     */
    protected void callBackOnClosed() {
    	if (_container != null) {
    		LogUtils.debug("### ValdelixAdViewCore: call OnClosed()");
			_container.OnClosed();
		}
    }
    
    /** 
     * Call "OnClosedWithError" from AdView LifeCycle Listener.
     * It is notice that is closed widget with error.
     */
    protected void callBackOnClosedWithError(int httpErrorCode, String description) {
    	if (_container != null) {
    		LogUtils.debug("### ValdelixAdViewCore: call OnClosedWithError()");
			_container.OnClosedWithError(httpErrorCode, description);
		}
	}
    
    /** 
     * Call "OnLoaded" from AdView LifeCycle Listener.
     * It is notice that is opended widget.
     */
    protected void callBackOnLoaded() {
    	if (_container != null) {
    		LogUtils.debug("### ValdelixAdViewCore: call OnLoaded()");
			_container.OnLoaded();
		}
    }

    /** 
     * Call "OnCanceled" from AdView LifeCycle Listener.
     * It is notice that is canceled widget.
     */
    protected void callBackOnCanceled() {
    	if (_container != null) {
    		LogUtils.debug("### ValdelixAdViewCore: call OnCanceled()");
			_container.OnCanceled();
		}
    }
    
    
    //==========================================================================
 	// Getter,Setter
 	//==========================================================================
    public ValdelixListenerContainer getValdelixListenerContainer() {
		return _container;
	}
    
    protected void setCloseOnBackKey(boolean flag) {
    	_closeOnBackKey = flag;
    }
    
    protected boolean getCloseOnBackKey() {
    	return _closeOnBackKey;
    }
    
    protected void setIsFullScreen(boolean flag) {
		_isFullScreen = flag;
	}
    
    public boolean isFullScreen() {
    	return _isFullScreen;
    }
    
    protected void saveOrientation(Integer orientation) {
    	_orientation = orientation;
    }
    
    
    

	//==========================================================================
	// Override Methods
	//==========================================================================
    //---------------------------------------
 	// Key Action
 	//---------------------------------------
	/**
	 * Called by the key has been released.
	 * - Close AdView on BackKey release.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			LogUtils.debug("### ValdelixAdViewCore: backkey up");
			
			// Check the Back Key Listener
			if (getCloseOnBackKey()) {
				// Closable
				LogUtils.debug("### ValdelixAdViewCore: closed by backkey up");
				// Cancel is reported before close(), so the listener receives OnCanceled and then
				// OnClosed.
				callBackOnCanceled();
				close();
				return true;
			}
			else {
				LogUtils.debug("### ValdelixAdViewCore: backkey up to parent");
			}
		}
	    // Returning false leaves every other key, and the back key when closing is disabled,
	    // unhandled by this view.
	    return false;
	}
	
	/**
	 * Called by the key has been pressed.
	 * - In order to make a call backKey does not call the parent layout.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Every key-down is consumed, so the parent never sees a press; only the release is acted
	    // on in onKeyUp.
	    return true;
	}

	/**
	 * Press the keys independent of, to enable the keyDown/Up
	 */
	@Override
	protected void onFocusChanged (boolean gainFocus, int direction, Rect previouslyFocusRect) {
		// On losing focus, the view makes itself focusable again and reclaims focus so key events
		// keep reaching onKeyDown and onKeyUp; requestFocusFromTouch is the fallback when
		// requestFocus returns false.
		if (!gainFocus) {
			setFocusable(true);
			setFocusableInTouchMode(true);
			if (!requestFocus()) {
		    	requestFocusFromTouch();
		    }
		}
	}

	/**
	 * Cancel the WebView Horizontal Scroll
	 */
	@Override
    protected int computeHorizontalScrollRange() {
        // A zero range leaves the WebView no horizontal extent to scroll.
        return 0;  
    }
	
	
	
	//---------------------------------------
 	// Visibility
 	//---------------------------------------
	/*
	 * To control the visibility of the internal WebView
	 */
	@Override
	public void setVisibility(final int visibility) {
		// Before loading completes, the request is only remembered; the view keeps the GONE state
		// set in the constructor.
		if (loadComplete) {
			super.setVisibility(visibility);
		}
		// Recorded even when applied, so setNowVisibility always replays the most recent request.
		mNowVisible = visibility;
	}
	public void setLoadComplete(boolean complete) {
		loadComplete = complete;
	}
	public void setNowVisibility() {
		// Goes through the override, so it only takes effect after setLoadComplete(true).
		this.setVisibility(mNowVisible);
	}
	
	public void setProgressBar(ProgressBar pb) {
		pbar = pb;
	}
	public void setProgressBarVisible() {
		this.setProgressBarVisibility(View.VISIBLE);
	}
	public void setProgressBarInvisible() {
		this.setProgressBarVisibility(View.INVISIBLE);
	}
	private void setProgressBarVisibility(final int v) {
		if (pbar != null) {
			pbar.setVisibility(v);
		}
	}
	
	
	
	
	
	
    //---------------------------------------
 	// Close
 	//---------------------------------------
    /**
     * Bring this AdView to Front.
     */
    public void bringAdViewToFront() {
    	// Only full-screen views are raised: the parent container first, then this view within it,
    	// and then focus is reclaimed for back-key handling.
    	if (this.isFullScreen()) {
			ViewGroup parent = (ViewGroup)this.getParent();
			parent.bringToFront();
			
			this.bringToFront();
			
			this.setFocusable(true);
			this.setFocusableInTouchMode(true);
			if (!this.requestFocus()) {
		    	this.requestFocusFromTouch();
		    }
		}
    }
	
    /**
     * Close this AdView with Listener call.
     */
    public void close() {
    	LogUtils.debug("### ValdelixAdViewCore: close called");
    	
    	// The view is torn down first, and only then is OnClosed delivered.
    	closeWithoutCallback();
    	
    	callBackOnClosed();
    }
    
    /**
     * Close this AdView without Listener call.
     */
	public void closeWithoutCallback() {
		// Set first so any pending network or mutex callback sees the view as closed and stops.
		isClosed = true;
		
		// Removed from the stack before the final bringAdViewToFront, so that call raises the next
		// view still stacked rather than this one.
		ValdelixAdViewUtils.adViewStackRemove(_sdkType, this);
		
		LogUtils.debug("### ValdelixAdViewCore: closeWithoutCallback called");
		
		// Orientation Rollback
		if (_orientation != null) {
			// Restores the orientation recorded by saveOrientation.
			_activity.setRequestedOrientation(_orientation);
		}
		
		// With UI Thread
		final ValdelixAdViewCore core = this;
		// View-tree removal is posted to the UI thread, because this method is also reached from
		// network and initialization handlers.
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				// Remove Self
				final ViewGroup p = (ViewGroup)core.getParent();
				// Removes the container this view was added to from its own parent, which also
				// takes out the spinner layer added beside it in openAdAreaMain.
				if (p != null) {
					final ViewGroup pp = (ViewGroup)p.getParent();
					if (pp != null) {
						pp.removeView(p);
					}
				}
			}
		});
		
		// Bring to Front Before AdView
    	ValdelixAdViewUtils.bringAdViewToFront();
	}
	
	//========================================================================
	//　WebView Open Process
	//========================================================================
	//---------------------------------------
 	// Open to AdArea
 	//---------------------------------------
	/*
	Open New WebView in the AdArea
		1. Login API
		2. Ad API
		3. WebView Open
	*/
	public void openWebView(final ValdelixConsts.AdModel adModel, final String adLocation, final ValdelixConsts.AdVerticalAlign vAlign) {
		// Builds the return URL and the login request once initialization has finished; the mutex
		// handler calls onSuccess directly, and the result argument is not read.
		ValdelixNetworkHandler appliListHandler = new ValdelixNetworkHandler() {
			public void onSuccess(Object result) {
				// Rechecked because the view may have been closed while waiting for
				// initialization.
				if (false == isClosed) {
					String url = null; List<BasicNameValuePair> params = null;
					ValdelixConsts.AdModel adModelh = adModel;
			        // Recommend and reward builds differ in their parameters, and reward views
			        // drop the ad model.
			        if (_sdkType == ValdelixConstsForSDK.SdkType.SDK_RECOMMEND) {
			        	params = makeRecommendUrl();
			        }
			        if (_sdkType == ValdelixConstsForSDK.SdkType.SDK_REWARD) {
			        	params = makeRewardUrl();
			        	adModelh = null;
				    }
			        
			        BasicNameValuePair pm;
			        
			        // Extracts the "url" entry and removes it so it is not repeated in the query.
			        // For example, [install_ad_id_list[]=a, is_sdk=1, url=U] gives url U and
			        // leaves [install_ad_id_list[]=a, is_sdk=1].
			        for (int i = 0; i < params.size(); i++) {
			        	pm = params.get(i);
			        	if (pm.getName().equals("url")) {
			        		url = pm.getValue();
			        		params.remove(i);
			        		break;
			        	}
			        }
			        // A list without a "url" entry fails the open with an unexpected-error
			        // exception and closes without OnClosed.
			        if (null == url) {
					    	LogUtils.debug( "ValdelixAdViewCore: unset url" );
					    	callBackOnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
					    	closeWithoutCallback();
					        return;
					    }
					    if (params == null)
					    	params = new ArrayList<BasicNameValuePair>();
					    // Optional parameters are appended only when supplied; an empty location
					    // is skipped, like a null one.
					    if (!TextUtils.isEmpty(adLocation)) {
					    	params.add(new BasicNameValuePair( "ad_location",       adLocation                    ));
					    }
					    if (adModelh != null) {
					    	params.add(new BasicNameValuePair( "ad_model",          adModelh.getAdModelString() ));
					    }
					    if (vAlign != null) {
					    	params.add(new BasicNameValuePair( "vertical_align",    String.valueOf(vAlign.getAlign())        ));
					    }
					    
					    // Checked again before building the request, because the close flag can
					    // change on another thread.
					    if (false == isClosed) {
					    	LogUtils.debug( "-- ValdelixAdViewCore call API --");
					    	LogUtils.debug("url      :"+url);
					    	LogUtils.debug("params   :"+params.toString());
					    	
					    	BasicNameValuePair nvp;
					    	// Joins the parameters as a query string, then drops the trailing
					    	// character. For example, U with [a=1, b=2] becomes "U?a=1&b=2&" and
					    	// then "U?a=1&b=2"; with no parameters, "U?" becomes "U". Values are
					    	// appended without escaping.
					    	StringBuilder rUrl = new StringBuilder(url);
					    	rUrl.append("?");
					    	Iterator<BasicNameValuePair> i = params.iterator();
					    	while (i.hasNext()) {
					    		nvp = i.next();
					    		rUrl.append(nvp.getName());
					    		rUrl.append("=");
					    		rUrl.append(nvp.getValue());
					    		rUrl.append("&");
					    	}
					    	rUrl.deleteCharAt(rUrl.length() - 1);
					    	LogUtils.debug("rturl    :"+rUrl);
					    	
					    	// Encode to UTF-8
					    	String rtUrl = "";
							try {
								// The whole URL is encoded as a single value so it can travel as
								// the rturl parameter; for example "?", "&" and "=" become "%3F",
								// "%26" and "%3D".
								rtUrl = URLEncoder.encode(rUrl.toString(), "utf-8");
							} catch (UnsupportedEncodingException e) {
								LogUtils.printStackTrace( e );
							}
							LogUtils.debug("rturl-enc:"+rtUrl);
					    	
					    	String loginUrl;
					        // The login endpoint depends on the SDK type; any other type fails the
					        // open and closes without OnClosed.
					        if (_sdkType == ValdelixConstsForSDK.SdkType.SDK_REWARD) {
					        	loginUrl = ValdelixApiUrl.URL.REWARD_RA1_LOGIN.getUrl();
					        }
					        else if (_sdkType == ValdelixConstsForSDK.SdkType.SDK_RECOMMEND) {
					        	loginUrl = ValdelixApiUrl.URL.RECOMMEND_LA1_LOGIN.getUrl();
					        }
					        else {
					        	LogUtils.debug("ValdelixAdViewCore: Unknown SDK");
					        	callBackOnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
					        	closeWithoutCallback();
					            return;
					        }
	
						    String _udid = ValdelixSettings.getUdid();
						    String _userid = ValdelixSettings.getUserId();
					        // The encoded return URL goes into the login parameter builder, and
					        // rturl is also appended explicitly.
					        List<BasicNameValuePair> parameters  = ValdelixSession.makeLoginParams( _sdkType, _udid, _userid, rtUrl );
						    parameters.add(new BasicNameValuePair( "rturl",           rtUrl ));
						    
						    final String fLoginUrl = loginUrl;
						    final List<BasicNameValuePair> fparameters = parameters;
						    // WebView setup and loading run on the UI thread, because this handler
						    // can be reached from a non-UI thread.
						    _activity.runOnUiThread(new Runnable() {
								public void run() {
						    		loadRequestURL(fLoginUrl, fparameters);
						    	}
					        });
					    }
					    else {
					    	LogUtils.debug("ValdelixAdViewCore: already closed");
					    }
		    	return;
			}
			else {
				LogUtils.debug("ValdelixAdViewCore: already closed");
			}
		}
	    public void onFailure(Throwable e) {
	    	callBackOnFailedOpen(e);
	    	closeWithoutCallback();
	    }
		};
		
		// SDK Initialize Mutex
		ValdelixMutexCheckHandler InitProcessCheckHandler = new ValdelixMutexCheckHandler() {
			// A true status means the initialization check passed; otherwise the open fails with a
			// needs-initialize error.
			public void onFinish(boolean status) {
				if (status) {
					if (isClosed) {
						LogUtils.debug("ValdelixAdViewCore: already closed");
					}
					else {
						// Calls the network handler synchronously, with no request in between; the
						// Boolean status is passed as its unused result.
						appliListHandler.onSuccess(status);
					}
		    	}
		    	else {
		    		// Error
		    		callBackOnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
		    		closeWithoutCallback();
		    	}
		    }
		    // Condition reported to the mutex: whether the SDK has been initialized.
		    public boolean check() {
		    	return Utils.isSDKInitialized();
		    }
		};

		// Login API Exec, Ad API Exec, WebView Open
		// Stack AdVied
	    ValdelixAdViewUtils.adViewStackPush(_sdkType, this);
		
	    // Wait SDK Initialize
	    ValdelixMutex.WaitFor(null, InitProcessCheckHandler);
	}
	
	/** 
	 * Load WebView from HTTP Connection.
	 */
	@SuppressLint({ "InlinedApi", "SetJavaScriptEnabled" })
	protected void loadRequestURL(final String url, final List<BasicNameValuePair> params) {
		// Each load installs a new client bound to the current activity and listener container.
		ValdelixWebViewClient client = new ValdelixWebViewClient(_activity, _container);
		this.setWebViewClient(client);
		// Zero is fully transparent, so the layout behind the ad shows through until the page
		// paints.
		this.setBackgroundColor(0);
		this.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		this.setVerticalScrollbarOverlay(true);
		this.setHorizontalScrollBarEnabled(false);
		
		// Software layering is used on API 11 and later; the following check covers a range
		// already included here.
		if ((Build.VERSION_CODES.HONEYCOMB <= android.os.Build.VERSION.SDK_INT)) {
		    this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
		    this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
		
		WebSettings webSettings = this.getSettings();
		// Storage, JavaScript and script-opened windows are enabled for the ad page.
		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			// The plugin setting exists from API 8 and is switched on only there.
			webSettings.setPluginState(WebSettings.PluginState.ON);
		}
		
		BasicNameValuePair ad_id_obj = null;
		// Looks for a combined install_ad_id_list entry, removes it, and re-adds its ids as
		// separate array-style parameters.
		if (params != null) {
			for (BasicNameValuePair pm : params){
				if(pm.getName() == "install_ad_id_list"){
					ad_id_obj = pm;
				}
			}
			
			params.remove(ad_id_obj);
		}
		
		// Splits on ';' and skips empty pieces. For example, "a;b;;c" yields three
		// install_ad_id_list[] entries: a, b and c.
		if(ad_id_obj != null){
			String install_ad_id_list = ad_id_obj.getValue();
			String[] ad_id_list = install_ad_id_list.split(";");
			for (String ad_id : ad_id_list) {
				if (ad_id != null && !ad_id.equals("") && params != null) {
					params.add(new BasicNameValuePair("install_ad_id_list[]", ad_id));
				}
			}
		}
		
		// The final address is assembled by the connection utility from the base URL and the
		// adjusted parameter list.
		StringBuilder sbUrl = ValdelixConnectionUtils.makeURL(url, false, params);

		LogUtils.debug("webview: " + new String(sbUrl));
		this.loadUrl(new String(sbUrl));
	}
	
	/**
	 * Full screen.
	 * Open AdView Area.
	 */
	public void openAdArea(final ViewGroup parent, final Rect r, final ValdelixConsts.AdModel adModel, final String adLocation, final ValdelixConsts.AdVerticalAlign vAlign) {
		// With UI Thread
		_activity.runOnUiThread(new Runnable() {
			// Layout work is posted to the UI thread, because views may only be added there.
			public void run() {
				openAdAreaMain(parent, r, adModel, adLocation, vAlign);
			}
		});
	}
	
	
	private void openAdAreaMain(final ViewGroup parent, final Rect r, final ValdelixConsts.AdModel adModel, final String adLocation, final ValdelixConsts.AdVerticalAlign vAlign) {
		Rect nr = r;
		// A null rect means zero margins, so the view fills the parent.
		if (r == null) {
			nr = new Rect(0, 0, 0, 0);
		}

		// Add AdView Full Screen
		int marginLeft = nr.left;
	    int marginTop = nr.top;
	    int marginRight = nr.right;
	    int marginBottom = nr.bottom;
		RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.MATCH_PARENT,
										RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParam.setMargins(marginLeft, marginTop, marginRight, marginBottom);
		// The RelativeLayout parameters are attached to whatever parent is passed in, and the
		// parent is raised among its siblings.
		parent.addView(this, layoutParam);
		parent.bringToFront();
		
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		if (!this.requestFocus()) {
	    	this.requestFocusFromTouch();
	    }
		
		// Add Progress Bar for Animation
		RelativeLayout layout2 = new RelativeLayout(_activity);
		parent.addView(layout2, layoutParam);
		
		ProgressBar pbar = new ProgressBar(_activity, null, android.R.attr.progressBarStyle);
		pbar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		RelativeLayout.LayoutParams layoutParam1 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParam1.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		layout2.addView(pbar, layoutParam1);
		pbar.bringToFront();
		
		// Stored so that later setProgressBarInvisible calls can hide this spinner.
		this.setProgressBar(pbar);
		this.setProgressBarVisible();
		
		// Open Popup AdWebView
		this.openWebView( adModel, adLocation, vAlign );
	}
	
	
	/**
	 * Joins the installed ids with ';' and splits them again, dropping null and empty ids. For
	 * example, ["a","","b"] gives "a;b;" and then install_ad_id_list[]=a and
	 * install_ad_id_list[]=b, followed by is_sdk=1 and the "url" entry.
	 */
	public static List<BasicNameValuePair> makeRecommendUrl(){
		String install_appli_list = "";
		List<String> installedAdidList = RecommendNetworkCore.getInstalledAdidList();  
		for (String ad_id : installedAdidList) {
			if(ad_id != null && !ad_id.equals("")){
				install_appli_list = install_appli_list + ad_id + ";";
			}
		}

		String url = ValdelixApiUrl.URL.RECOMMEND_L2_APP_INDEX.getUrl();
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

		// With no installed ids, only is_sdk and url are returned.
		if(!TextUtils.isEmpty(install_appli_list)){
			String[] appli_id_list = install_appli_list.split(";");
			for (String appli_id : appli_id_list) {
				if(appli_id != null && !appli_id.equals("")){
					params.add(new BasicNameValuePair("install_ad_id_list[]", appli_id));
				}
			}
		}
		params.add(new BasicNameValuePair( "is_sdk",  "1" ));
		params.add(new BasicNameValuePair("url", url));
		return params;
	}
	
	 /**
	  * Same join-and-split as makeRecommendUrl, but the ids go into appli_id_list[] entries and no
	  * is_sdk flag is added. For example, ["x","y"] gives appli_id_list[]=x, appli_id_list[]=y and
	  * then url.
	  */
	 public static List<BasicNameValuePair> makeRewardUrl(){
         String install_appli_list = "";
         List<String> installedList = RewardNetworkCore.getInstalledAppliIdList();
         for ( int i=0; i<installedList.size(); i++ ) {
        	 install_appli_list += installedList.get(i) + ";";
         }
         String url = ValdelixApiUrl.URL.REWARD_R3_APP_INDEX.getUrl();
         List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
         if(!TextUtils.isEmpty(install_appli_list)){
         String[] appli_id_list = install_appli_list.split(";");
         for(String appli_id :appli_id_list){
                 if(appli_id != null && !appli_id.equals("")){
                	 params.add(new BasicNameValuePair("appli_id_list[]", appli_id));
                 }
         }
         }
         params.add(new BasicNameValuePair("url", url));
         return params;
 }
	
	
	
	
	
	
	
	//---------------------------------------
 	// Open to Activity
 	//---------------------------------------
	/*
	Open New WebView to Activity
		1. Login API
		2. Ad API
		3. WebView Open
	*/
	@SuppressWarnings("unused")
	public void openActivity(final ViewGroup parent, final Rect r, final ValdelixConsts.AdModel adModel, final String adLocation, final ValdelixConsts.AdVerticalAlign vAlign) {
		// Call the Activity Open
		if ( !isClosed ) {
			// New Activity Create
			Intent intent = new Intent(_activity, ValdelixWebViewActivity.class);
		    // Set the Intent Action
			intent.setAction(Intent.ACTION_VIEW);
			// Reuses an existing instance of the web-view activity on top of the stack and clears
			// any activities above it.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			// This request code ties together the activity result, the stored-key name and the
			// listener registration below.
			int requestCode  = ValdelixWorks.getRequestCode();
			intent.putExtra("requestCode", requestCode);
			
			// Get the Open Key
			String openedKey = "opened" + requestCode;
			// The "opened" key for this request code is encrypted by EncryptionUtils, and any
			// preference stored under it is removed, so nothing from an earlier open with the same
			// code remains.
			openedKey = EncryptionUtils.encryptAES128("opened0519", openedKey);
			// Clean the Shared Preference
			Utils.removeSharedPreferenceData( openedKey );
			
			// Clean the WebView Listener
			ValdelixCore.deleteWebViewListener( requestCode );
			
			// Set the WebView Listener
			ValdelixCore.setWebViewListener( requestCode, _container );
			
			// Unlike the embedded path, nothing is pushed on the view stack here, there is no
			// initialization wait, and the work runs on the caller's thread.
			intent.putExtra("sdktype", _sdkType.getTypeName());
			
			String url = null; List<BasicNameValuePair> params = null;
			ValdelixConsts.AdModel adModelh = adModel;
	        // Same parameter building as openWebView: recommend or reward lists, with the ad model
	        // dropped for reward.
	        if (_sdkType == ValdelixConstsForSDK.SdkType.SDK_RECOMMEND) 
	        	params = makeRecommendUrl();
	        
	        if (_sdkType == ValdelixConstsForSDK.SdkType.SDK_REWARD) {
	        	params = makeRewardUrl();
	        	adModelh = null;
	        }
	        // Pulls the "url" entry out of the list, just as openWebView does.
	        BasicNameValuePair pm;
	        for (int i = 0; i < params.size(); i++) {
	        	pm = params.get(i);
	        	if (pm.getName().equals("url")) {
	        		url = pm.getValue();
	        		params.remove(i);
	        		break;
	        	}
	        }
	        if (null == url) {
		    	LogUtils.debug( "ValdelixAdViewCore: unset url" );
		    	callBackOnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
		    	closeWithoutCallback();
		        return;
		    }
		    	BasicNameValuePair nvp;
			    if (!TextUtils.isEmpty(adLocation)) {
			    	params.add(new BasicNameValuePair("ad_location", adLocation));
			    }
			    if (adModelh != null) {
			    	params.add(new BasicNameValuePair("ad_model", adModelh.getAdModelString()));
			    }
			    if (vAlign != null) {
			    	params.add(new BasicNameValuePair("vertical_align", String.valueOf(vAlign.getAlign())));
			    }
			    
			    if (isClosed) {
			    	LogUtils.debug( "ValdelixAdViewCore: already closed" );
				}
				else {
			    	LogUtils.debug( "-- ValdelixAdViewCore call API --" );
			    	LogUtils.debug("url      :"+url);
			    	LogUtils.debug("params   :"+params.toString());
			    	
					
			    	// Same id splitting as in loadRequestURL, done here before the return URL is
			    	// built so the split ids end up inside rturl.
			    	BasicNameValuePair ad_id_obj = null;
					for (BasicNameValuePair pm2 : params){
						if(pm2.getName() == "install_ad_id_list"){
							ad_id_obj = pm2;
						}
					}
					params.remove(ad_id_obj);
					
					if(ad_id_obj != null){
						String install_ad_id_list = ad_id_obj.getValue();
						String[] ad_id_list = install_ad_id_list.split(";");
						for (String ad_id : ad_id_list) {
							if (ad_id != null && !ad_id.equals("") && params != null) {
								params.add(new BasicNameValuePair("install_ad_id_list[]", ad_id));
							}
						}
					}
					
			    	// Same query assembly as openWebView. For example, U with [a=1] becomes
			    	// "U?a=1&" and then "U?a=1".
			    	StringBuilder rUrl = new StringBuilder(url);
			    	rUrl.append("?");
			    	Iterator<BasicNameValuePair> i = params.iterator();
			    	while (i.hasNext()) {
			    		nvp = i.next();
			    		rUrl.append(nvp.getName());
			    		rUrl.append("=");
			    		rUrl.append(nvp.getValue());
			    		rUrl.append("&");
			    	}
			    	rUrl.deleteCharAt(rUrl.length() - 1);
			    	LogUtils.debug("rturl    :"+rUrl);
			    	
			    	// Encode to UTF-8
			    	String rtUrl = "";
					try {
						rtUrl = URLEncoder.encode(rUrl.toString(), "utf-8");
					} catch (UnsupportedEncodingException e) {
						LogUtils.printStackTrace( e );
					}
					LogUtils.debug("rturl-enc:"+rtUrl);
			    	
			    	String loginUrl;
			        if (_sdkType == ValdelixConstsForSDK.SdkType.SDK_REWARD) {
			        	loginUrl = ValdelixApiUrl.URL.REWARD_RA1_LOGIN.getUrl();
			        }
			        else if (_sdkType == ValdelixConstsForSDK.SdkType.SDK_RECOMMEND) {
			        	loginUrl = ValdelixApiUrl.URL.RECOMMEND_LA1_LOGIN.getUrl();
			        }
			        else {
			        	LogUtils.debug("ValdelixAdViewCore: Unknown SDK");
			        	callBackOnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
			        	closeWithoutCallback();
			            return;
			        }

				    String _udid = ValdelixSettings.getUdid();
				    String _userid = ValdelixSettings.getUserId();
			        List<BasicNameValuePair> parameters  = ValdelixSession.makeLoginParams( _sdkType, _udid, _userid, rtUrl );
				    parameters.add(new BasicNameValuePair( "rturl", rtUrl ));
				    
				    // The full login URL is built here and handed to the activity in the "url"
				    // extra, rather than loaded into this view.
				    StringBuilder sbUrl = ValdelixConnectionUtils.makeURL(loginUrl, false, parameters);
		
					intent.putExtra("url", new String(sbUrl));
					LogUtils.debug("##### Start WebView Activity : " + new String(sbUrl));
					// Open Popup WebView, Capture Result
					_activity.startActivityForResult(intent, requestCode);
				}
		}
		else {
			LogUtils.debug("ValdelixAdViewCore: already closed");
		}
	}
	
	
	
	
	
	//---------------------------------------
 	// Open to AdArea With Native Option
 	//---------------------------------------
	/*
	Open New WebView to AdArea
		1. Session API
		2. WebView Open
	*/
	public void openAdAreaNative(final ViewGroup parent, final Rect r, final ValdelixConsts.AdModel adModel, final String adLocation, final ValdelixConsts.AdVerticalAlign vAlign, final String url ) {
		// With UI Thread
		_activity.runOnUiThread(new Runnable() {
			// Layout work is posted to the UI thread, because views may only be added there.
			public void run() {
				openAdAreaMainNative(parent, r, adModel, adLocation, vAlign, url );
			}
		});
	}
	
	/**
	 * Same layout as openAdAreaMain, but the page address comes from the caller and is loaded
	 * after a session start instead of through the login API.
	 */
	private void openAdAreaMainNative(final ViewGroup parent, final Rect r, final ValdelixConsts.AdModel adModel, final String adLocation, final ValdelixConsts.AdVerticalAlign vAlign, final String url ) {
		Rect nr = r;
		if (r == null) {
			nr = new Rect(0, 0, 0, 0);
		}

		// Add AdView Full Screen
		int marginLeft = nr.left;
	    int marginTop = nr.top;
	    int marginRight = nr.right;
	    int marginBottom = nr.bottom;
		RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.MATCH_PARENT,
										RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParam.setMargins(marginLeft, marginTop, marginRight, marginBottom);
		parent.addView(this, layoutParam);
		parent.bringToFront();
		
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		if (!this.requestFocus()) { 
	    	this.requestFocusFromTouch();
	    }
		
		// Add Progress Bar for Animation
		RelativeLayout layout2 = new RelativeLayout(_activity);
		parent.addView(layout2, layoutParam);
		
		ProgressBar pbar = new ProgressBar(_activity, null, android.R.attr.progressBarStyle);
		// These full-size parameters are replaced by layoutParam1 when the spinner is added to its
		// layer, so it ends up wrapped and centred.
		pbar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		RelativeLayout.LayoutParams layoutParam1 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParam1.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		layout2.addView(pbar, layoutParam1);
		pbar.bringToFront();
		
		this.setProgressBar(pbar);
		this.setProgressBarVisible();
		
		// Open Popup AdWebView
		this.openWebViewNative( adModel, adLocation, vAlign, url );
	}
	
	/**
	 * Starts a session once the SDK is initialized, then loads the caller's URL with the optional
	 * location, model and alignment parameters; there is no return URL and no login wrapping.
	 */
	public void openWebViewNative( final ValdelixConsts.AdModel adModel, final String adLocation, final ValdelixConsts.AdVerticalAlign vAlign, final String url ) {
		ValdelixNetworkHandler appliListHandler = new ValdelixNetworkHandler() {
			public void onSuccess(Object result) {
				if (isClosed) {
					LogUtils.debug("ValdelixAdViewCore: already closed");
				}
				else {
					List<BasicNameValuePair> params = null;
					ValdelixConsts.AdModel adModelh = adModel;
		        	// A null caller URL fails the open with an unexpected-error exception and
		        	// closes without OnClosed.
		        	if (url == null) {
				    	LogUtils.debug( "ValdelixAdViewCore: unset url" );
				    	callBackOnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
				    	closeWithoutCallback();
				    }
				    else {
				    	// The list is always null at this point, so a fresh list is created for
				    	// the optional parameters.
				    	if (params == null) {
				    		params = new ArrayList<BasicNameValuePair>();
				    	}
					    if (!TextUtils.isEmpty(adLocation)) {
					    	params.add(new BasicNameValuePair("ad_location", adLocation));
					    }
					    if (adModelh != null) {
					    	params.add(new BasicNameValuePair("ad_model", adModelh.getAdModelString()));
					    }
					    if (vAlign != null) {
					    	params.add(new BasicNameValuePair("vertical_align", String.valueOf(vAlign.getAlign())));
					    }
					    
					    // Checked again before loading, because the close flag can change on
					    // another thread.
					    if (isClosed) {
					    	LogUtils.debug("ValdelixAdViewCore: already closed");
						}
						else {
					    	final List<BasicNameValuePair> fParams = params;
					    	
					    	LogUtils.debug( "-- ValdelixAdViewCore call API --" );
					    	LogUtils.debug("url   :"+url);
					    	LogUtils.debug("params:"+fParams.toString());
					    	
					    	// With UI Thread
					    	_activity.runOnUiThread(new Runnable() {
								public void run() {
							    	// Loads the caller's URL with the optional parameters on the
							    	// UI thread.
							    	loadRequestURL(url, fParams);
							    }
					        });
						}
				    }
		    	}
		    }
		    public void onFailure(Throwable e) {
		    	callBackOnFailedOpen(e);
		    	closeWithoutCallback();
		    }
		};
		
		// Valdelix SDK Initialize Mutex
		ValdelixMutexCheckHandler InitProcessCheckHandler = new ValdelixMutexCheckHandler() {
			public void onFinish(boolean status) {
				if (status) {
					if (isClosed) {
						LogUtils.debug("ValdelixAdViewCore: already closed");
					}
					else {
						// Valdelix Server Start Session API
				    	ValdelixSession session = new ValdelixSession(_sdkType);
				    	// The session gets the handler above; its onSuccess loads the page, and
				    	// its onFailure reports the error and closes.
				    	session.startSession(appliListHandler);
					}
		    	}
		    	else {
		    		// Error
		    		callBackOnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
		    		closeWithoutCallback();
		    	}
		    }
		    public boolean check() {
		    	return Utils.isSDKInitialized();
		    }
		};

		// Stack AdVied
	    ValdelixAdViewUtils.adViewStackPush(_sdkType, this);
		
	    // Wait SDK Initialize
	    ValdelixMutex.WaitFor(null, InitProcessCheckHandler);
	}
}
