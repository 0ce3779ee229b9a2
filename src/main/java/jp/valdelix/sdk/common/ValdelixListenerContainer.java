/*
 * Bundles one ad request's code, location and model with up to two listener styles, and passes
 * each lifecycle event to whichever listeners are non-null. The newer style (listener2) receives
 * the container itself plus error codes, while the older style receives only the bare event. Two
 * flags track progress: isOpened is set by OnOpened when the older listener exists and by OnLoaded
 * when listener2 exists, and isCanceled is set by OnClosed when a close arrives before either. So
 * for a container holding only listener2, a close before OnLoaded is reported as a cancel followed
 * by a close.
 */
package jp.valdelix.sdk.common;

import jp.valdelix.sdk.common.util.LogUtils;

/**
 * リスナーコンテナ
 *
 * @hide
 */
public class ValdelixListenerContainer
{
    //######################################
    // Private
    //######################################
    private String adRequestCode = null;

    private String adLocation = null;

    private ValdelixConsts.AdModel adModel = null;

    private ValdelixWebViewListener webViewListener = null;

    private ValdelixWebViewListener2 webViewListener2 = null;

    /**
     * Never reset once set; OnClosed reads it to decide whether a close counts as a cancel.
     */
    private boolean isOpened = false;

    /**
     * Becomes true only in OnClosed when no open was recorded, and is exposed through
     * isCanceled().
     */
    private boolean isCanceled = false;


    //######################################
    // Constructor
    //######################################
    public ValdelixListenerContainer(String _adRequestCode, ValdelixConsts.AdModel _adModel, String _adLocation, ValdelixWebViewListener2 _webViewListener2)
    {
        adRequestCode = _adRequestCode;
        adLocation = _adLocation;
        adModel = _adModel;

        // The unused listener style is null, so every callback method below skips it.
        webViewListener = null;
        webViewListener2 = _webViewListener2;

        isOpened = false;

        isCanceled = false;
    }

    public ValdelixListenerContainer(String _adRequestCode, ValdelixConsts.AdModel _adModel, String _adLocation, ValdelixWebViewListener _webViewListener)
    {
        adRequestCode = _adRequestCode;
        adLocation = _adLocation;
        adModel = _adModel;

        webViewListener = _webViewListener;
        webViewListener2 = null;

        isOpened = false;

        isCanceled = false;
    }

    /**
     * With both styles set, each event reaches listener2 first and then the older listener.
     */
    public ValdelixListenerContainer(String _adRequestCode, ValdelixConsts.AdModel _adModel, String _adLocation, ValdelixWebViewListener _webViewListener, ValdelixWebViewListener2 _webViewListener2)
    {
        adRequestCode = _adRequestCode;
        adLocation = _adLocation;
        adModel = _adModel;

        webViewListener = _webViewListener;
        webViewListener2 = _webViewListener2;

        isOpened = false;

        isCanceled = false;
    }

    // アクセスメソッド
    public String getadRequestCode()
    {
        return adRequestCode;
    }

    public String getadLocation()
    {
        return adLocation;
    }

    public ValdelixConsts.AdModel getadModel()
    {
        return adModel;
    }

    public ValdelixWebViewListener getwebViewListener()
    {
        return webViewListener;
    }

    public ValdelixWebViewListener2 getwebViewListener2()
    {
        return webViewListener2;
    }

    /**
     * Reflects isOpened, which depends on which listener kind is attached and not simply on
     * whether OnOpened was called.
     */
    public boolean isCallOpened()
    {
        return isOpened;
    }

    public boolean isCanceled()
    {
        return isCanceled;
    }

    // container デバグ用メッセージ
    public void DebugOut()
    {
        // Logs each field, printing null for absent values and only the presence of listeners, not
        // their contents.
        LogUtils.debug("##### Output Container Data Start ####");
        if(adRequestCode != null)
        {
            LogUtils.debug("adRequestCode => " + adRequestCode);
        }else{
            LogUtils.debug("adRequestCode => null");
        }

        if(adLocation != null)
        {
            LogUtils.debug("adLocation => " + adLocation);
        }else{
            LogUtils.debug("adLocation => null");
        }

        if(adModel != null)
        {
            LogUtils.debug("adModel => " + adModel.getAdModelString());
        }else{
            LogUtils.debug("adModel => null");
        }

        if(webViewListener != null)
        {
            LogUtils.debug("webViewListener => active");
        }else{
            LogUtils.debug("webViewListener => null");
        }

        if(webViewListener2 != null)
        {
            LogUtils.debug("webViewListener2 => active");
        }else{
            LogUtils.debug("webViewListener2 => null");
        }
        LogUtils.debug("##### Output Container Data End ####");
    }


    // Callback メッセージ


    public void OnOpened()
    {
        // isOpened is set only when the older listener exists, so a listener2-only container has
        // to wait for OnLoaded to count as opened.
        if(webViewListener2 != null)
        {
            webViewListener2.onOpened(this);
        }

        if(webViewListener != null)
        {
            webViewListener.OnOpened();
            isOpened = true;
        }

    }


    /**
     * Only listener2 hears about loads, and this is where a listener2-only container is marked
     * opened.
     */
    public void OnLoaded()
    {
        if(webViewListener2 != null)
        {
            webViewListener2.onLoaded(this);
            isOpened = true;
        }
    }


    public void OnFailedOpen(Throwable e)
    {
        // This overload reports the generic unexpected-error code and message from ValdelixErrors
        // to listener2, while the older listener gets only the throwable.
        if(webViewListener2 != null)
        {
            webViewListener2.onFailedOpen(this,ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR.getValue(),ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR.getMessage(), e);
        }

        if(webViewListener != null)
        {
            webViewListener.OnFailedOpen(e);
        }
    }

    public void OnFailedOpen(int errorCode, String description, Throwable e)
    {
        // A null cause is replaced by a ValdelixException built from the description, so both
        // listeners get a non-null throwable.
        if(e == null)
        {
            e =  new ValdelixException(description);
        }

        if(webViewListener2 != null)
        {
            webViewListener2.onFailedOpen(this, errorCode, description, e);
        }

        if(webViewListener != null)
        {
            webViewListener.OnFailedOpen(e);
        }
    }

    /**
     * Only listener2 has a cancel callback; OnClosed calls this when no open was recorded.
     */
    public void OnCanceled()
    {
        if(webViewListener2 != null)
        {
            webViewListener2.onCanceled(this);
        }
    }

    public void OnClosed()
    {
        // Example: with only listener2 attached and OnLoaded never called, isOpened is false here,
        // so listener2 sees onCanceled and then onClosed, and isCanceled becomes true before
        // either close callback runs.
        if(!isOpened)
        {
            isCanceled = true;
            LogUtils.debug("##################### onCanceled before onOpend #####################");
            OnCanceled();
        }

        if(webViewListener2 != null)
        {
            webViewListener2.onClosed(this);
        }

        if(webViewListener != null)
        {
            webViewListener.OnClosed();
        }
    }


    /**
     * Passes the same code and description to both listener styles, listener2 first, and changes
     * neither flag.
     */
    public void OnClosedWithError(int errorCode, String description)
    {
        if(webViewListener2 != null)
        {
            webViewListener2.onClosedWithError(this,errorCode,description);
        }

        if(webViewListener != null)
        {
            webViewListener.OnClosedWithError(errorCode,description);
        }
    }

}
