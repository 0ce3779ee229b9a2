/*
 * Shows a given WebView in a translucent dialog window laid over the Unity activity, inside a
 * transparent FrameLayout, so the game stays visible around the page. The constructor measures the
 * display, sets window flags, builds the frame, attaches the web view and records the status bar
 * height that setPosition later adds to y. Key events reach the dialog first and are forwarded to
 * the Unity activity before normal handling. The loading, sizing, positioning and cache methods
 * act on mWebView and do nothing once dismiss has destroyed it and set it to null.
 */
package jp.obririx.unitywebview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import org.apache.http.util.EncodingUtils;

/* **************************************************************************
|  ウィンドウクラス
* ************************************************************************** */
public class WebViewPluginWindow extends Dialog
{
    /* **************************************************************************
    |  非公開変数
    * ************************************************************************** */
    /// コンテキスト
    protected Context mContext;
    /// ウィンドウ
    protected Window mWindow;
    /// 呼び出し先のイベントゲームオブジェクト名
    protected String mGameObject;

    /// ウェブビュー
    protected WebViewPluginWebView mWebView;
    /// フレーム
    protected FrameLayout mContent;

    /// 表示位置：ｘ
    protected int mPosX;
    /// 表示位置：ｙ
    protected int mPosY;
    /// 表示サイズ：横
    protected int mWidth;
    /// 表示サイズ：縦
    protected int mHeight;

    /// フルスクリーンかどうか
    protected boolean mIsFullScreen;
    /// ステータスバーの高さ
    protected int mStatusBarHeight;
    /// ディスプレイサイズ：横
    protected int mDisplayWidth;
    /// ディスプレイサイズ：縦
    protected int mDisplayHeight;

    /* **************************************************************************
    |  オーバライド
    * ************************************************************************** */
    /**
     * バックボタンを認知させるための処理
     * android back keyはdispatchKeyEventでアプリのメイン側に届いている
     */
    @Override
    public void onBackPressed()
    {
        // No call to super, so the back key never closes this dialog; the key has already been
        // sent to the Unity activity by dispatchKeyEvent.
        WebViewPluginLog.print( "WebViewのWindowでBackキーをキャッチ" );
    }

    /**
     * キー入力イベントをキャッチ
     * アプリのメイン側へはdispatchKeyEventで通知済み
     */
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        WebViewPluginLog.print( "WebViewのWindow で キーイベントをキャッチ: " + event );
        return super.onKeyDown( keyCode, event );
    }

    /**
     * キー入力をDispatch
     * Unity向けの通知処理
     */
    @Override
    public boolean dispatchKeyEvent( KeyEvent event )
    {
        WebViewPluginLog.print( "WindowのWindow で キーイベントをディスパッチ: " + event );
        // The focused dialog takes key input away from the activity behind it, so each key event
        // is first handed to the Unity activity and then given the dialog's normal handling.
        UnityPlayer.currentActivity.dispatchKeyEvent( event );
        return super.dispatchKeyEvent( event );
    }

    /* **************************************************************************
    |  公開API定義
    * ************************************************************************** */
    /**
     * コンストラクタ
     * @param context
     * @param gameObject 呼び出し先のゲームオブジェクト
     * @param webView 表示するWebView
     */
    public WebViewPluginWindow( Context context, String gameObject, WebViewPluginWebView webView )
    {
        // スーパークラスを呼び出し、透明とする
        super( context, android.R.style.Theme_Translucent_NoTitleBar );
        // The context must be an Activity, because it is cast to one below for the window manager
        // and the window flags.
        mContext = context;
        mGameObject = gameObject;

        // Display size in pixels from the activity's default display.
        Point displaySize = new Point();
        ((Activity)mContext).getWindowManager().getDefaultDisplay().getSize( displaySize );
        mDisplayWidth = displaySize.x;
        mDisplayHeight = displaySize.y;

        mWindow = getWindow();
        mWindow.setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ));
        // FLAG_NOT_TOUCH_MODAL lets touches outside this window's bounds reach the Unity window
        // behind it, and FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen edges.
        mWindow.addFlags( WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS );

        Point windowSize = new Point();
        mWindow.getWindowManager().getDefaultDisplay().getSize( windowSize );
        // The window starts at the full display size with its origin at 0,0, until setSize and
        // setPosition change them.
        mWidth  = windowSize.x;
        mHeight = windowSize.y;
        mPosY = 0;
        mPosX = 0;

        // Both must run before the two lines below, which use mContent and mWebView.
        createContent();
        createWebView( webView );

        addContentView( mContent, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ));
        mContent.addView( mWebView );

        // Full screen is read from the activity's window flags, not from this dialog's.
        mIsFullScreen = (( ((Activity)mContext).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN ) != 0 );

        if( mIsFullScreen == true ) {
            WebViewPluginLog.print( "フルスクリーン" );
            mStatusBarHeight = 0;
        } else {
            Rect r = new Rect();
            ((Activity)mContext).getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
            // Outside full screen, the top of the visible frame is the status bar height; if it is
            // 72, setPosition(0, 100) places the window at y 172.
            mStatusBarHeight = r.top;
            WebViewPluginLog.print( "通常モード" );
        }
        WebViewPluginLog.print( "WebViewを初期化" );
    }

    /**
     * URLの設定 Unity側から接続したいときに呼ばれる
     * @param url アクセス先URL
     * @param postData Post用データ（Postしない際はnull）
     */
    public void loadUrl( String url, String postData )
    {
        if( mWebView != null ) {
            // A null or empty postData sends a plain GET; anything else, such as "a=1&b=2", is
            // posted as its UTF-8 bytes.
            if( postData == null || postData.isEmpty()){
                mWebView.loadUrl( url );
                WebViewPluginLog.print( "次のURLを読み込み: " + url );
            } else {
                WebViewPluginLog.print( "次のURLを読み込み: " + url + ", POST DATA: " + postData );
                mWebView.postUrl( url, EncodingUtils.getBytes( postData, "UTF-8" ));
            }
        }
    }

    /**
     * 実行中コネクションの中止
     */
    public void stopLoading()
    {
        if( mWebView != null )
        {
            mWebView.stopLoading();
        }
    }

    /**
     * サイズを変更する
     * @param width サイズ（物理ピクセル）
     * @param height サイズ（物理ピクセル）
     */
    public void setSize( int width, int height )
    {
        if( mWebView != null )
        {
            mWidth = width;
            mHeight = height;

            // Sets the window's width and height in pixels and leaves its position unchanged.
            mWindow.setLayout( mWidth, mHeight );
            WebViewPluginLog.print( "サイズを変更: " + mWidth + "x" + mHeight );
        }
    }

    /**
     * 表示位置を変更する
     * @param x X座標
     * @param y Y座標
     */
    public void setPosition( int x, int y )
    {
        if( mWebView != null )
        {
            mPosX = x;
            // Only y is offset, so callers give y measured from below the status bar and x from
            // the screen edge.
            mPosY = mStatusBarHeight + y ;

            WindowManager.LayoutParams layoutParam = mWindow.getAttributes();
            // With LEFT|TOP gravity, x and y are offsets from the top-left corner instead of from
            // the dialog's default placement.
            layoutParam.gravity = Gravity.LEFT | Gravity.TOP;
            layoutParam.x = mPosX;
            layoutParam.y = mPosY;
            mWindow.setAttributes(layoutParam);

            WebViewPluginLog.print( "位置を変更: " + mPosX + "x" + mPosY );
        }
    }

    /* **************************************************************************
    |  非公開処理
    * ************************************************************************** */
    /**
    * コンテンツ基幹クラス生成
    */
    protected void createContent()
    {
        mContent = new FrameLayout( getContext() );
        // Transparent, so any area not covered by the page shows the game behind it.
        mContent.setBackgroundColor( Color.TRANSPARENT );
    }

    /**
    * WebView生成
     * @param webView WebViewのラップクラス
     */
    protected void createWebView( WebViewPluginWebView webView )
    {
        // The web view is not created here; this window takes over its lifetime, and dismiss
        // destroys it.
        mWebView = webView;
    }

    /**
    * キャッシュの削除
     */
    public void clearCache()
    {
        if( mWebView != null )
        {
            // Passing true also deletes cached files on disk, not only the in-memory cache.
            mWebView.clearCache( true );
            WebViewPluginLog.print( "キャッシュを削除しました");
        }
    }

    /**
     * 表示非表示の変更
     * @param visible trueで表示状態へ、falseで非表示状態へ
     */
    public void setVisible( boolean visible )
    {
        if( visible == true ) {
            // タッチイベント自動透過設定
            mWindow.clearFlags( WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE );

            mWebView.setAlpha(1.0f);

            WebViewPluginLog.print( "表示しました" );
        } else {
            // タッチイベント自動透過設定
            mWindow.addFlags( WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE );

            mWebView.setAlpha(0.001f);
            WebViewPluginLog.print( "非表示にしました" );
        }
    }

    /* **************************************************************************
    | 影響受けるオーバライド
    * ************************************************************************** */
    /**
     * 破棄処理
     */
    @Override
    public void dismiss()
    {
        // The window is closed first, then the web view is detached from the frame before it is
        // stopped and destroyed, and the field is set to null so that later calls to the guarded
        // methods do nothing.
        super.dismiss();
        if( mContent != null ) {
            mContent.removeView( mWebView );
        }

        if( mWebView != null )
        {
            mWebView.stopLoading();
            mWebView.destroy();
            mWebView = null;
        }
        WebViewPluginLog.print( "WebViewを破棄" );
    }
}
