/*
 * Runs SDK startup and the server calls behind ad display, and keeps a static registry of WebView
 * listener containers keyed by request code. initialize clears WebView cookies on the main thread
 * and starts UDID creation. When that finishes it calls setDestination to register the device if a
 * country code is known, and reports to the caller's handler. handleActivityResult consumes the
 * registry entry stored by setWebViewListener. Instance methods read _sdkType and _work, which
 * this class never assigns, so they must be set before use. getAdStatus answers from _work's
 * per-model cache or goes through waitForLogin, which waits on ValdelixMutex for initialization
 * and opens a ValdelixSession, and then through getAdInfo.
 */
package jp.valdelix.sdk.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.valdelix.sdk.common.ValdelixApiUrl.URL;
import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.BannerDisplayFlg;
import jp.valdelix.sdk.common.ValdelixConsts.Environment;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.adview.ValdelixAdViewArea;
import jp.valdelix.sdk.common.adview.ValdelixAdViewCore;
import jp.valdelix.sdk.common.adview.ValdelixAdViewUtils;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.network.ValdelixSession;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Udid;
import jp.valdelix.sdk.common.util.Utils;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * アプライリンクのコアとなるクラスです。
 */
public class ValdelixCore {
    
    /** 各機能のワーク情報 */
    protected ValdelixWorks _work;
    /***
     * 各機能のワーク情報を取得します。
     * 
     * @return ワーク情報
     */
    public ValdelixWorks getWork() {
        // Returns the same object that getAdStatus and the clear methods read and write banner
        // status and expiry entries in, so changes made through it affect that cache.
        return _work;
    }
    
    /**
     * Selects the HTTP client instance, the endpoints chosen in getAdInfo and getAppliList, the
     * cache key prefix and the preference file name; getAppliList and getSharedPreferences
     * dereference it, so a null value throws there.
     */
    protected SdkType _sdkType;
    
    /** リクエストコードごとのリスナを保管 */
    private static SparseArray<ValdelixListenerContainer> requestListenerList = new SparseArray<ValdelixListenerContainer>();
    
    /**
     * アプライリンク初期化
     * 
     * @param context
     *            アプリケーションの Context
     * @param appliId
     *            アプライリンク ID
     * @param environment
     *            接続先環境
     * @param _handler
     *            取得成功・失敗時に呼び出されるハンドラ
     */
    public static void initialize(Context context, String appliId, Environment environment,
            final ValdelixNetworkHandler _handler) {
        
        // 設定値を初期化
        ValdelixSettings.init(context, appliId, environment);
        
        // Googleプレイサービス有無のチェック
        GoogleAdvertisingId.checkIsGooglePlayServiceAvailable(context);
        
        // 次処理のハンドラ
        final ValdelixNetworkHandler setDestinationHandler = new ValdelixNetworkHandler() {
            // Receives whatever Udid.createUdid reports and casts it to String on the direct path.
            // When a country code is known, the caller's handler is answered by setDestination
            // instead, with the UDID it reads from settings.
            public void onSuccess(Object e) {
                LogUtils.debug("########## valdelix initialize finished. ##########");
                
                // Read only after UDID creation completes, so any country code set during settings
                // init or that step is seen here.
                String cc = ValdelixSettings.getCountryCode();
                
                if (cc != null) {
                    // setDestination checks the UDID and country code again and reports a failure
                    // rather than sending a request if either is empty.
                    setDestination(_handler);
                } else {
                    // 初期化完了
                    if (_handler != null) { 
                        _handler.onSuccess((String)e);
                    }
                }
            }
            
            // A UDID creation failure goes straight to the caller; no registration is attempted.
            public void onFailure(Throwable error) {
                // 初期化完了（結果失敗）
                if (_handler != null) {
                    _handler.onFailure(error);
                }
            }
        };
        
        // メインスレッドで Cookie を初期化し同期する
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            // Runs asynchronously on the main thread; nothing in initialize waits for it, so UDID
            // creation may start before the cookies are cleared.
            @Override
            public void run() {
                CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(ValdelixSettings.getContext());
                cookieSyncManager.startSync();
                CookieManager cookieManager = CookieManager.getInstance();
                
                // Accepts cookies but then removes expired, session and all cookies and syncs, so
                // each initialize leaves the WebView cookie store empty.
                cookieManager.setAcceptCookie(true);
                cookieManager.removeExpiredCookie();
                cookieManager.removeSessionCookie();
                cookieManager.removeAllCookie();
                cookieSyncManager.sync(); 
            }            
        });
        
        LogUtils.debug("########## valdelix initialize started. ##########");
        
        // Starts the asynchronous chain; initialize returns at once and the outcome reaches the
        // caller only through _handler.
        Udid.createUdid(setDestinationHandler);
    }

    /**
     * アプライリンク初期化完了後に接続先の登録を行う。
     *
     * @param _handler
     *            取得成功・失敗時に呼び出されるハンドラ
     */
    public static void setDestination(final ValdelixNetworkHandler _handler) {
        // The application ID is optional for registration, while the UDID and country code are
        // required.
        final String appli_id = ValdelixSettings.getAppliId();
        final String udid = ValdelixSettings.getUdid();
        final String countryCode = ValdelixSettings.getCountryCode();
        
         // 引数チェック
        if (TextUtils.isEmpty(udid)) {
            // An empty or null UDID fails without sending any request.
            if (_handler != null) {
                _handler.onFailure(new ValdelixException("UDID not set"));
            }
            return;
        }        
        
        if (TextUtils.isEmpty(countryCode)) {
            // An empty or null country code also fails before any request is made.
            if (_handler != null) {
                _handler.onFailure(new ValdelixException("CountryCode not set"));
            }
            return;
        }
        
        // Passes null as the SDK type, unlike the instance methods, which pass _sdkType.
        ValdelixHttpClient client = ValdelixHttpClient.getValdelixHttpClientInstance(null);
        List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
        paramList.add(new BasicNameValuePair("udid", udid));
        paramList.add(new BasicNameValuePair("country_code", countryCode));
        // appli_id is added only when non-empty; udid and country_code are always sent.
        if (!TextUtils.isEmpty(appli_id)) {
            paramList.add(new BasicNameValuePair("appli_id", appli_id));
        }
        // The user-agent parameters go after the identifying ones.
        paramList.addAll(ValdelixSettings.getUaParamsGET());
        client.get(URL.DESTINATION_D1_REGIST.getUrl(), paramList, new ValdelixHttpJsonResponseHandler() {

            @Override
            protected void onSuccess(JSONObject response) {
                // The response body is ignored; success reports the UDID captured when
                // setDestination was called.
                if (_handler != null) {
                    _handler.onSuccess(udid);
                }
            }

            @Override
            protected void onFailure(Throwable error, JSONObject response) {
                
                if (_handler != null) {
                    _handler.onFailure(error);
                }
            }
        });
    }

    /**
     * WebView の終了を通知するリスナを設定します。
     * @param requestCode リクエストコード
     * @param container リクエストコードごとのリスナのコンテナ
     */
    public static void setWebViewListener(int requestCode, ValdelixListenerContainer container) {
        // SparseArray.put replaces any container already stored under the same request code, and a
        // null container throws at DebugOut before anything is stored.
        container.DebugOut();
        requestListenerList.put(requestCode, container);
    }

    /**
     * リストからリクエストコードに関するリスナを削除します。
     * @param requestCode リクエストコード
     */
    public static void deleteWebViewListener(int requestCode) {
        // Deleting a code that has no entry does nothing.
        requestListenerList.delete(requestCode);
    }

    /**
     * リクエストコードに関する WebView の終了を通知するリスナを取得します。
     * @param requestCode リクエストコード
     * @return リクエストコードに関するリスナ
     */
    public static ValdelixWebViewListener getWebViewListener(int requestCode) {
        // Returns null when no container is registered for the code; otherwise returns the
        // container's first listener, which may itself be null.
        return(requestListenerList.get(requestCode) == null) ? null : requestListenerList.get(requestCode).getwebViewListener();
    }
    
    /**
     * リクエストコードに関する WebView の終了を通知するリスナ2を取得します。
     * @param requestCode リクエストコード
     * @return リクエストコードに関するリスナ2
     */
    public static ValdelixWebViewListener2 getWebViewListener2(int requestCode) {
        return(requestListenerList.get(requestCode) == null) ? null : requestListenerList.get(requestCode).getwebViewListener2();
    }

    /**
     * リクエストコードに関するリスナのコンテナを取得します。
     * @param requestCode リクエストコード
     * @return リクエストコードに関するリスナのコンテナ
     */
    public static ValdelixListenerContainer getValdelixListenerContainer(int requestCode) {
        // Returns the container itself, which handleActivityResult also passes to listener2.
        return requestListenerList.get(requestCode);
    }
    
    /**
     * WebView の終了をもって呼び出す API です。
     * @param requestCode WebView を呼び出したときに使用したリクエストコード
     * @param resultCode WebView の終了時に設定する resultCode
     * @param data WebView の終了時に設定する Intent
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The container and both listeners are read before the entry is deleted, so each
        // registration is delivered at most once; a repeated call with the same code finds nothing
        // and only clears the preference entry.
        LogUtils.debug("### handleActivityResult: called");
        ValdelixListenerContainer container = getValdelixListenerContainer(requestCode);
        ValdelixWebViewListener listener = getWebViewListener(requestCode);
        ValdelixWebViewListener2 listener2 = getWebViewListener2(requestCode);
        deleteWebViewListener(requestCode);
        // The preference key is the encrypted form of "opened" plus the request code, so each
        // request code has its own stored entry, which is removed whatever the result code.
        String AdStateKey = EncryptionUtils.encryptAES128("opened0519", "opened" + requestCode);
        Utils.removeSharedPreferenceData(AdStateKey);
        // Only a RESULT_OK result with a non-null Intent notifies; any other result is dropped
        // silently although the listener has already been removed.
        if((listener != null) && (data != null) && (resultCode == Activity.RESULT_OK)) {
            Bundle bundle = data.getExtras();
            // An Intent with no extras counts as a normal close. Any extras at all count as an
            // error, even without an errorCode key.
            if(bundle == null) {
                LogUtils.debug("### handleActivityResult: call OnClosed()");
                listener.OnClosed();
            } else {
                // Missing keys fall back to the unexpected-error code and its text. For example,
                // extras holding only description "x" give OnClosedWithError(unexpected-error
                // value, "x").
                int errorCode = bundle.getInt("errorCode", ErrorCode.VALDELIX_UNEXPECTED_ERROR.getValue());
                String description = bundle.getString("description");
                if(description == null) {
                    description = ValdelixException.getErrorString(ErrorCode.VALDELIX_UNEXPECTED_ERROR);
                }
                LogUtils.debug("### handleActivityResult: call OnClosedWithError()");
                listener.OnClosedWithError(errorCode, description);
            }
        }
        // Both listeners can be notified for the same result; the second form also receives the
        // container that was registered.
        if((listener2 != null) && (data != null) && (resultCode == Activity.RESULT_OK)) {
            Bundle bundle = data.getExtras();
            if(bundle == null) {
                LogUtils.debug("### handleActivityResult: call OnClosed()");
                listener2.onClosed(container);
            } else {
                int errorCode = bundle.getInt("errorCode", ErrorCode.VALDELIX_UNEXPECTED_ERROR.getValue());
                String description = bundle.getString("description");
                if(description == null) {
                    description = ValdelixException.getErrorString(ErrorCode.VALDELIX_UNEXPECTED_ERROR);
                }
                LogUtils.debug("### handleActivityResult: call OnClosedWithError()");
                listener2.onClosedWithError(container, errorCode, description);
            }
        }
    }

    /**
     * 広告をクローズ 
     */
    public static void CloseAdView(SdkType sdkType, int RequestCode) {
        // Converts the code to its decimal string, so 3 looks up the entry "3" in the ad view
        // stack.
        CloseAdView(sdkType,String.valueOf(RequestCode));
    }
    /**
     * 広告をクローズ 
     */
    public static void CloseAdView(SdkType sdkType, String RequestCode) {
        // Closes the view only if one is stacked under this SDK type and request code; otherwise
        // nothing happens.
        ValdelixAdViewCore currentAdView = ValdelixAdViewUtils.adViewStackGet(sdkType,RequestCode);
        if(currentAdView != null) {
            currentAdView.close();
        }
    }

    /**
     * カテゴリーID、国コードを取得
     */
    protected void getCategoryIdandCountryId(final ValdelixNetworkHandler _handler) {
        
        // 未対応の Android バージョンでは、SDKの動作をさせない
        if (!Utils.isSupportedAndroidVersion()) {
            // _handler is not null-checked here, so callers must pass one.
            _handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
            return;
        }
        // API呼び出し
        ValdelixHttpClient client = ValdelixHttpClient.getValdelixHttpClientInstance(_sdkType);
        // Identifies the app and device; the UDID is sent even when it has not been set yet.
        List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
        paramList.add(new BasicNameValuePair("appli_id", ValdelixSettings.getAppliId()));
        paramList.add(new BasicNameValuePair("udid", ValdelixSettings.getUdid()));
        paramList.addAll(ValdelixSettings.getUaParamsGET());        
        client.get(URL.RECOMMEND_L3_APP_GET_DETAIL.getUrl(), paramList, new ValdelixHttpJsonResponseHandler() {
            
            @Override
            protected void onSuccess(JSONObject response) {
                
                try {
                    
                    // The category ID is stored before country_code is read, so a response without
                    // country_code still updates the category and then reports a JSONException.
                    ValdelixSettings.setCategoryId(response.getString("category_id"));      // カテゴリID設定

                    // The country code is handed to the handler but not stored here.
                    _handler.onSuccess(response.getString("country_code"));

                } catch (JSONException e) {
                    _handler.onFailure(e);

                }
            }
            
            @Override
            protected void onFailure(Throwable error, JSONObject response) {
                _handler.onFailure(error);
            }
        });
    }

    /**
     * 広告が出ているかを返す。
     * 
     * @param _class
     *            広告ビューのクラス
     * @return 広告出稿状態
     */
    public boolean isAdViewOpened(Class<? extends ValdelixAdViewCore> _class) {
        // Searches only the stack entries for this instance's SDK type.
        ValdelixAdViewCore currentAdView = ValdelixAdViewUtils.adViewStackSearch(_sdkType, _class);
        return (currentAdView != null);
    }
    /**
     * 広告枠のクローズ
     * 
     * @param activity
     *            アプリケーションの Activity
     * @param viewGroup
     *            広告出稿枠を設置する viewGroup
     */
    public void closeAdArea(final Activity activity, final ViewGroup viewGroup) {
        // 初期化チェック
        if (!Utils.initCheck()) {
            // Does nothing while the SDK is not initialized or when no Activity is given.
            return;
        }

        if (activity == null) {
            return;
        }

        // Repeats the search and close until a close completes or no area view remains; a close
        // that throws is logged and the loop searches again.
        while (true) {
            ValdelixAdViewCore currentAdView = ValdelixAdViewUtils.adViewStackSearch(_sdkType, ValdelixAdViewArea.class);
            if (currentAdView == null) {
                return;
            }
            
            try {
                currentAdView.close();
                // Leaves after the first successful close, so one call closes at most one area
                // view.
                break;
            } catch(Exception e) {
                // ウェブビューでエラーがあるが中止はさせない
                LogUtils.printStackTrace(e);
            }
        }
    }

    /**
     * 広告枠の表示・非表示設定 広告枠を閉じるのではなく、非表示にするだけ
     * 
     * @param activity
     *            アプリケーションの Activity
     * @param viewGroup
     *            広告出稿枠を設置する viewGroup
     * @param visibility
     *            表示・非表示
     */
    public void setAdAreaVisible(final Activity activity, final ViewGroup viewGroup, final boolean visibility) {
        // 初期化チェック
        if (!Utils.initCheck()) {
            return;
        }
        if (activity == null) {
            return;
        }
        // Visibility changes touch views, so they are posted to the UI thread; the method returns
        // before they are applied.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // The search runs inside the Runnable, so it sees the stack as it is when the
                    // UI thread gets to it.
                    ValdelixAdViewCore currentAdView = ValdelixAdViewUtils.adViewStackSearch(_sdkType, ValdelixAdViewArea.class); 
                    if (currentAdView == null) {
                        return;
                    }
                    if (visibility) {
                        currentAdView.setVisibility(View.VISIBLE);
                    } else {
                        // GONE also removes the view from layout; the view stays open and can be
                        // shown again with true.
                        currentAdView.setVisibility(View.GONE);
                    }
                } catch(Exception e) {
                    // ウェブビューでエラーがあるが中止はさせない
                    LogUtils.printStackTrace(e);
                }
            }
        });
    }
    
    /**
     * アプライリンクサーバにログイン。<br><br>
     */
    public void waitForLogin(final ValdelixNetworkHandler _handler) {
        
        // 待った結果の実行ロジック
        final ValdelixNetworkHandler onLoginHandler = new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object obj) {
                // 待って成功
                Boolean ret = (Boolean)obj;
                // The session result is cast to Boolean; false becomes a "Login failed" exception
                // instead of a success.
                if (ret) {
                    if (_handler != null) {
                        _handler.onSuccess(obj);
                    }
                } else {
                    if (_handler != null) {
                        _handler.onFailure(new ValdelixException("Login failed"));
                    }                    
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if (_handler != null) {
                    _handler.onFailure(error);
                }
            }
        };
        
        // 初期化処理完了を待って、初期化されていれば続きを実行
        final ValdelixMutexCheckHandler InitProcessCheckHandler = new ValdelixMutexCheckHandler() {
            @Override
            public boolean check() {
                // Tells ValdelixMutex.WaitFor whether SDK initialization is complete; onFinish
                // receives the final answer.
                return Utils.isSDKInitialized();
            }

            @Override
            public void onFinish(boolean finished) {
                if (finished) {
                    // A new session is created for each login wait, using this instance's SDK
                    // type.
                    ValdelixSession session = new ValdelixSession(_sdkType);
                    session.startSession(onLoginHandler);
                } else {
                    // 初期化処理完了後も未初期化の場合、エラーで返す（処理を継続しない）
                    if (_handler != null) {
                        // If initialization never completes, the caller gets
                        // VALDELIX_NEED_TO_INITIALIZE and no session is started.
                        _handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
                    }
                }
            }
        };
        
        // 初期化処理完了を待機
        ValdelixMutex.WaitFor(null, InitProcessCheckHandler);
    }
    
    /**
     * アプライリンクサーバにログイン。<br><br>
     */
    public void waitForLogin(final ValdelixNetworkHandler _handler, final SdkType sdktype) {
        
        // 待った結果の実行ロジック
        final ValdelixNetworkHandler onLoginHandler = new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object obj) {
                // 待って成功
                Boolean ret = (Boolean)obj;
                if (ret) {
                    if (_handler != null) {
                        _handler.onSuccess(obj);
                    }
                } else {
                    if (_handler != null) {
                        _handler.onFailure(new ValdelixException("Login failed"));
                    }                    
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if (_handler != null) {
                    _handler.onFailure(error);
                }
            }
        };
        
        // 初期化処理完了を待って、初期化されていれば続きを実行
        final ValdelixMutexCheckHandler InitProcessCheckHandler = new ValdelixMutexCheckHandler() {
            @Override
            public boolean check() {
                return Utils.isSDKInitialized();
            }

            @Override
            public void onFinish(boolean finished) {
                if (finished) {
                    // Uses the SDK type passed in rather than _sdkType, so this instance can log
                    // in for another SDK type.
                    ValdelixSession session = new ValdelixSession(sdktype);
                    session.startSession(onLoginHandler);
                } else {
                    // 初期化処理完了後も未初期化の場合、エラーで返す（処理を継続しない）
                    if (_handler != null) {
                        _handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
                    }
                }
            }
        };
        
        // 初期化処理完了を待機
        ValdelixMutex.WaitFor(null, InitProcessCheckHandler);
    }
    
    /**
     * 広告表示可否の取得を行う。
     * 
     * @param adModel
     * @param _handler
     */
    public void getAdStatus(final AdModel adModel, final ValdelixNetworkHandler _handler) {
        // 未対応の Android バージョンでは、SDKの動作をさせない
        if (!Utils.isSupportedAndroidVersion()) {
            // The checks run in order (Android version, ad tracking limit, null model), so a null
            // model on an unsupported version reports the version error.
            if (_handler != null) {
                _handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
            }
            return;
        }
        
        // 広告トラッキングが制限されている場合はエラーで返す
        if (GoogleAdvertisingId.isLimitAdTrackingEnabled()) {
            if (_handler != null) {
                _handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_AD_TRACKING_LIMITED));
            }
            return;
        }
        
        if (adModel == null) {
            LogUtils.debug("getAdStatus: adModel is null.");
            if (_handler != null) {
                _handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR));
            } 
            return;
        }
        
        LogUtils.debug("getAdStatus: adModel = " + adModel.getClass().getName() + "/" + adModel.getAdModelString());

        // The model's numeric value is the key for this model's cache entries in _work.
        final int ad_model = adModel.getValue();
        
        // UDIDチェック
        if (!canUseAdStatusCache(ad_model)) {
            // UDIDがないのでバナー非表示状態を設定
            if (_handler != null) {
                // A missing UDID is reported as success with the banner-off value rather than as a
                // failure; canUseAdStatusCache has already reset this model's cache entry.
                _handler.onSuccess(BannerDisplayFlg.BANNER_DISPLAY_OFF.getValue());
            }
            return;
        }

        // _work is dereferenced from here on, so it must be set before getAdStatus is called.
        LogUtils.debug("##### _work=" + _work);
        LogUtils.debug("##### getBannerExpireDateTime=" + _work.getBannerExpireDateTime(ad_model));

        // キャッシュチェック
        if (_work.getBannerExpireDateTime(ad_model) != null && new Date(System.currentTimeMillis()).before(_work.getBannerExpireDateTime(ad_model))) {
            // A cache hit needs a non-null expiry strictly later than now; the stored status is
            // returned without logging in or making a request.
            LogUtils.d("getBannerInfo", "##### banner on cache ##### " + _work.getBannerExpireDateTime(ad_model));
            if (_handler != null) {
                _handler.onSuccess(_work.getBannerDisplayStatus(ad_model));
            }
        } else {
            LogUtils.d("getBannerInfo", " ###### banner no cache #####");
            // バナー情報取得の受信ハンドラ
            final ValdelixNetworkHandler bannerInfoHandler = new ValdelixNetworkHandler() {
                @Override
                public void onSuccess(Object response) {
                    // バナー表示状態の取得
                    if (!(response instanceof JSONObject)) {
                        // getAdInfo forwards the raw response; anything that is not a JSONObject
                        // becomes an invalid-contents error.
                        if (_handler != null) {
                            _handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_INVALID_CONTENTS_SERVER_STATUS));
                        }
                        return;
                    }
                    if (response instanceof JSONObject) {
                        try {
                            // Expects an "info" object whose "expire" value is seconds and whose
                            // "status" value is the display flag, both parsed from their string
                            // forms.
                            JSONObject json = ((JSONObject)response).getJSONObject("info");

                            int expire = Integer.valueOf(json.getString("expire"));
                            // For example, expire "60" sets the expiry to now plus 60000 ms, so
                            // calls for this model in the next minute are answered from the cache.
                            _work.setBannerExpireDateTime(ad_model, new Date(System.currentTimeMillis() + expire * 1000));
                            _work.setBannerDisplayStatus(ad_model, Integer.valueOf(json.getString("status")));

                            if (_handler != null) {
                                // The handler gets the value read back from _work, which is the
                                // one just stored.
                                _handler.onSuccess(_work.getBannerDisplayStatus(ad_model));
                            }
                        } catch (JSONException ex) {
                            LogUtils.printStackTrace(ex);
                            if (_handler != null) {
                                _handler.onFailure(ex);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    LogUtils.printStackTrace(error);
                    if (_handler != null) {
                        _handler.onFailure(error);
                    }
                }
            };

            // 待った結果の実行ロジック
            ValdelixNetworkHandler onLoginHandler = new ValdelixNetworkHandler() {
                @Override
                public void onSuccess(Object obj) {
                    // ログイン済
                    getAdInfo(adModel, bannerInfoHandler);
                }

                @Override
                public void onFailure(Throwable error) {
                    if (_handler != null) {
                        _handler.onFailure(error);
                    }
                }
            };
            // 待機
            waitForLogin(onLoginHandler);
        }
    }
    
    /**
     * 広告表示可否の取得を行う。(API呼び出し)
     * 
     * @param adModel
     * @param handler
     */
    private void getAdInfo(AdModel adModel, final ValdelixNetworkHandler handler) {
        
        String urlPath = null;
        String modelStr = null;
        // Reward sends no ad_model parameter, recommend sends the model string, and any other type
        // leaves urlPath null and fails with "SDK type mismatch".
        if (_sdkType == SdkType.SDK_REWARD) {
            urlPath = URL.REWARD_R10_APP_BANNER_STATUS.getUrl();
            modelStr = null;
        } else if (_sdkType == SdkType.SDK_RECOMMEND) {
            urlPath = URL.RECOMMEND_L4_APP_GET_BANNER_STATUS.getUrl();
            modelStr = adModel.getAdModelString();
        }

        // SDK Typeでエラーの場合は、URLのエラーとして処理
        if (urlPath == null) {
            if (handler != null) {
                handler.onFailure(new ValdelixException("SDK type mismatch"));
            }
            return;
        }

        final List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
        // The client instance is the one for this instance's SDK type.
        final ValdelixHttpClient client = getHttpClient();
        if (modelStr != null) {
            paramList.add(new BasicNameValuePair("ad_model", modelStr));
        }
        paramList.addAll(ValdelixSettings.getUaParamsGET());        
        client.get(urlPath, paramList, new ValdelixHttpJsonResponseHandler() {
            @Override
            protected void onSuccess(JSONObject response) {
                try {
                    // Success needs status true and error_code equal to that exact string;
                    // error_code is read only when status is true. A missing key throws
                    // JSONException, which goes to the handler's onFailure.
                    if (response.getBoolean("status") && "100000000".equals(response.getString("error_code"))) {
                        if (handler != null) {
                            // The whole response is forwarded, and the caller reads its "info"
                            // object.
                            handler.onSuccess(response);
                        }
                    } else if ("parameter_error".equals(response.getString("kind"))) {
                        if (handler != null) {
                            handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR));
                        }
                    } else {
                        if (handler != null) {
                            handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
                        }
                    }
                } catch (JSONException e) {
                    LogUtils.printStackTrace(e);
                    if (handler != null) {
                        handler.onFailure(e);
                    }
                }
            }

            @Override
            protected void onFailure(Throwable error, JSONObject response) {
                LogUtils.printStackTrace(error);
                if (handler != null) {
                    handler.onFailure(error);
                }
            }
        });
    }

    /**
     * バナー広告表示の状態の保存をクリアする。
     */
    public void clearAdStatusCache() {
        // Clears the entries for every model, so the next getAdStatus call for any model goes to
        // the server.
        _work.clearBannerDisplayStatus();
        _work.clearBannerExpireDateTime();
    }
    
    /**
     * 表示タイミングのバナー広告表示の状態の保存をクリアする。
     */
    public void clearAdStatusCache(AdModel adModel) {
        // Status 0 and a null expiry make the next getAdStatus call for this model miss the cache;
        // a null adModel throws here.
        int ad_type = adModel.getValue();        
        _work.setBannerDisplayStatus(ad_type, 0);
        _work.setBannerExpireDateTime(ad_type, null);
    }
    
    /**
     * バナー広告の表示・非表示状態キャッシュが利用可能かチェック（利用不可の場合は、状態を削除する）
     */
    public boolean canUseAdStatusCache(int ad_type) {
        boolean canUse = true;
        
        // UDIDがないのでバナー非表示状態を設定
        if (ValdelixSettings.getUdid() == null) {
            _work.setBannerDisplayStatus(ad_type, 0);
            _work.setBannerExpireDateTime(ad_type, null);
            canUse = false;
        }
        
        return canUse;
    }

    /**
     * アプリ情報のリストを返す（キャッシュがあればキャッシュから返す）。<br>
     *
     * @param _handler
     */
    public void getAppliList(final ValdelixNetworkHandler _handler) {

        // The cache key is the SDK type name followed by "_R7", and the cached value must be a
        // JSONArray for the cast to succeed.
        String urlPath = null;
        // キャッシュ取得
        JSONArray apps = (JSONArray)ValdelixCache.getCache(_sdkType.getTypeName() + "_R7");

        if (apps != null) {
            LogUtils.debug("=== get Appli list (" + _sdkType.getTypeName() + ") : cached");
            // A cached list is returned as-is, with no request and no URL check.
            _handler.onSuccess(apps);
            return;
        }

        // Only the reward and recommend types have a list endpoint; any other type fails with "SDK
        // type mismatch".
        if (_sdkType == SdkType.SDK_REWARD) {
            urlPath = URL.REWARD_R7_APP_APPLIID_INDEX.getUrl();
        } else if (_sdkType == SdkType.SDK_RECOMMEND) {
            urlPath = URL.RECOMMEND_L7_APP_ADID_INDEX.getUrl();
        }

        // SDK Typeでエラーの場合は、URLのエラーとして処理
        if (urlPath == null) {
            // _handler is not null-checked in this method, so callers must pass one.
            _handler.onFailure(new ValdelixException("SDK type mismatch"));
            return;
        }

        LogUtils.debug(">>> get Appli list (" + _sdkType.getTypeName() + ")");
        final ValdelixHttpClient client = getHttpClient();
        ArrayList<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
        // Only the user-agent parameters are sent; no app or device ID is added here.
        paramList.addAll(ValdelixSettings.getUaParamsGET());
        client.get(urlPath, paramList, new ValdelixHttpJsonResponseHandler() {
            @Override
            protected void onSuccess(JSONObject response) {
                JSONArray list;
                try {
                    // A response without a "list" array throws JSONException, so nothing is cached
                    // and the handler gets the failure.
                    list = response.getJSONArray("list");
                    LogUtils.debug("<<< get Appli list (" + _sdkType.getTypeName() + ")");
                    // アプリリスト設定
                    ValdelixCache.setCache(_sdkType.getTypeName() + "_R7", list);

                    _handler.onSuccess(list);

                } catch (JSONException e) {
                    _handler.onFailure(e);
                }
            }

            @Override
            protected void onFailure(Throwable error, JSONObject response) {
                _handler.onFailure(error);
            }
        });
    }

    protected ValdelixHttpClient getHttpClient() {
        // The client instance is chosen by this instance's SDK type.
        return ValdelixHttpClient.getValdelixHttpClientInstance(_sdkType);
    }

    /**
     * 指定したパッケージ名のアプリがインストールされているかチェックする
     * @param packageName
     * @return インストールされていれば true
     */
    public boolean isInstalledAppli(String packageName) {
        // Delegates to Utils.isInstalledAppli with the same package name.
        return Utils.isInstalledAppli(packageName);
    }
    
    /**
     * SDK 種別ごとの shared preferences を取得する
     * @param context
     */
    public SharedPreferences getSharedPreferences(final Context context) {
        // The file name is the SDK type name, a dot and the app's package name, opened in private
        // mode, so each SDK type has its own preference file.
        return context.getSharedPreferences(_sdkType.getTypeName() + "." + context.getPackageName(), Context.MODE_PRIVATE);
    }    
    
}
