/*
 * Forwards WebView lifecycle events from the SDK listener interface to a Unity game object through
 * UnityPlayer.UnitySendMessage, always as one string argument: "opened", "closed", or an error
 * code as decimal text. The target object and method names are fixed at construction, and if
 * either is null or empty, events are still logged but nothing is sent. The opened event is
 * forwarded only when the four-argument constructor asked for it. The verbose level passed in
 * gates all logging.
 */
package jp.obririx.unity.valdelix.plugin;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixWebViewListener;

public class UnityValdelixPluginListener implements ValdelixWebViewListener
{
    // ゲームオブジェクト名, コールバック名
    private String gameObjectName = null;
    private String functionName = null;
    /**
     * False unless the four-argument constructor sets it, so OnOpened sends nothing by default.
     */
    private boolean isListenOpened = false;
    /**
     * Log level: 0 silences everything, 1 prints errors only, 2 or more also prints debug
     * messages.
     */
    private int verbose = 0;

    //------------------------------------------------------------------------
    // 公開メソッド
    //------------------------------------------------------------------------
    /**
     * コンストラクタ
     * @param gobjName ゲームオブジェクト名
     * @param funcName コールバック用関数名
     * @param v ログ出力レベル
     */
    public UnityValdelixPluginListener( String gobjName, String funcName, int v )
    {
        gameObjectName = gobjName;
        functionName   = funcName;
        // The three-argument form never forwards opened events.
        isListenOpened = false;
        verbose        = v;
    }
    /**
     * コンストラクタ
     * @param gobjName ゲームオブジェクト名
     * @param funcName コールバック用関数名
     * @param isListen WebViewのOpenedをListenするか
     * @param v ログ出力レベル
     */
    public UnityValdelixPluginListener( String gobjName, String funcName, boolean isListen, int v )
    {
        gameObjectName = gobjName;
        functionName   = funcName;
        isListenOpened = isListen;
        verbose        = v;
    }

    //------------------------------------------------------------------------
    // ValdelixWebViewListener インタフェース
    //------------------------------------------------------------------------
    /**
     * WebView を開く時コールされるメソッド
     */
    @Override
    public void OnOpened()
    {
        logDebug( "### WebView Opened. (" + isListenOpened + ")" );
        if ( isListenOpened == true ) {
            unitySendMessage( "opened" );
        }
    }

    /**
     * ユーザがWebViewを閉じた時コールされるメソッド
     */
    @Override
    public void OnClosed()
    {
        logDebug( "### WebView Closed." );

        // Sent regardless of isListenOpened, so Unity always hears about a normal close.
        unitySendMessage( "closed" );
    }

    /**
     * WebView でエラーが発生した時にコールされるメソッド
     * @param errorCode エラーコード
     * @param description エラー内容の説明
     */
    @Override
    public void OnClosedWithError( int errorCode, String description )
    {
        // These error lines print at verbose 1 or above. Unity receives only the code as text, for
        // example a code of 3 arrives as "3", while the description is logged and never forwarded.
        logError( "### WebView ClosedWithError." );
        logError( "### errorCode   = " + Integer.toString(errorCode) );
        logError( "### description = " + description );

        // エラーコードを文字列にして通知
        unitySendMessage( Integer.toString( errorCode ) );
    }

    /**
     * WebView を開けなかった時にコールされるメソッド
     * @param e 例外
     */
    @Override
    public void OnFailedOpen( Throwable e )
    {
        logError( "### WebView FailedOpen." );
        logError( "### Exception = " + e.toString() );

        // Applilinkの例外ならそのエラーコード、それ以外は予期しないエラーとして通知
        int errorCode = ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR.getValue();
        // Only a ValdelixException carries its own code; any other Throwable, such as a plain
        // RuntimeException, keeps the unexpected-error code set just above.
        if ( e instanceof ValdelixException ) {
            ValdelixException valdelixException = (ValdelixException)e;
            errorCode = valdelixException.getErrorCodeValue();
        }
        String mesg = Integer.toString( errorCode );
        unitySendMessage( mesg );
    }

    //------------------------------------------------------------------------
    // 非公開メソッド
    //------------------------------------------------------------------------
    /**
     * Unityのメソッドをコールする
     * @param mesg パラメータ1
     */
    private void unitySendMessage( String mesg )
    {
        // Logged before the checks below, so at verbose 2 the log shows every attempted send,
        // including ones that are skipped.
        logDebug( "UnityRewardNetwork.unitySendMessage to " + gameObjectName + "::" + functionName + "('" + mesg + "')" );

        // The null tests come first so the equals calls cannot throw, and an empty name is treated
        // the same as an unset one.
        if (    gameObjectName != null
             && functionName   != null
             && gameObjectName.equals( "" ) != true
             && functionName.equals( "" )   != true
           )
        {
            UnityPlayer.UnitySendMessage( gameObjectName, functionName, mesg );
        }
    }

    //------------------------------------------------------------------------
    //  ログ出力
    //------------------------------------------------------------------------
    private void logDebug( String mesg )
    {
        if ( verbose >= 2 ) {
            // The tag is this object's toString, which this class does not override, so each
            // listener instance logs under its own tag.
            Log.d( this.toString(), mesg );
        }
    }

    private void logError( String mesg )
    {
        if ( verbose >= 1 ) {
            Log.e( this.toString(), mesg );
        }
    }
}
