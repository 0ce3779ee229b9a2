/*
 * A translucent dialog with no title that floats a given WebView over the Unity activity, inside a
 * transparent FrameLayout. Its window is not modal, so touches outside it reach the game. Every
 * key event is forwarded to the Unity activity before normal dialog handling, and the back key is
 * swallowed. Callers size and place it in pixels with setSize and setPosition; y is shifted down
 * by the status bar height unless the activity is full screen. setVisible makes it untouchable and
 * nearly transparent instead of closing it, and dismiss detaches and destroys the WebView.
 */
package jp.obririx.cxwv.unitywebview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import org.apache.http.util.EncodingUtils;

public class WebViewPluginWindow extends Dialog {

    /**
     * Must be an Activity: the constructor casts it to read the display size, the window flags and
     * the status bar height.
     */
    protected Context mContext;
    protected String mGameObject;

    protected int mWidth;
    protected int mHeight;
    protected int mPosX;
    protected int mPosY;
    /**
     * Pixel height of the status bar, taken at construction, or 0 when the activity window has
     * FLAG_FULLSCREEN. It is added to every y passed to setPosition.
     */
    protected int mStatusBarHeight;
    protected int mDisplayWidth;
    protected int mDisplayHeight;
    protected boolean mIsFullScreen;

    protected FrameLayout mContent;
    protected WebViewPluginWebView mWebView;

    protected Window mWindow;

    // 戻るボタンを無効にする
    @Override
    public void onBackPressed() {
        // Swallowing back here keeps the dialog open; the default Dialog behaviour would cancel
        // it.
        WebViewPluginLog.print("WebViewのWindowでBackキーをキャッチ [何もしない]");
    }

    // キーイベントを通す（アクティビティへはdispatchKeyEventで送り済み）
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        WebViewPluginLog.print("WebViewのWindow で キーイベントをキャッチ: " + event);
        return super.onKeyDown(keyCode, event);
    }

    // キーイベントを送る
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        WebViewPluginLog.print("WindowのWindow で キーイベントをディスパッチ: " + event);
        // The activity gets each key event first, so the game sees input while the dialog has
        // focus. The event then goes through the dialog's own dispatch too, and that result is
        // returned.
        UnityPlayer.currentActivity.dispatchKeyEvent(event);
        return super.dispatchKeyEvent(event);
    }

    // WebWiewの初期化
    public WebViewPluginWindow(Context context, String gameObject, WebViewPluginWebView webview) {
        // The translucent theme with no title bar lets the game show through around and behind the
        // page.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        // 初期化に使う値を設定
        mContext = context;
        mGameObject = gameObject;

        // ディスプレイ情報を取得
        Point size = new Point();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getSize(size);
        mDisplayWidth = size.x;
        mDisplayHeight = size.y;

        // WebiWindowを設定
        mWindow = getWindow();
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        int flags =
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |  // モーダルにしない
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;  // 画面外へのレイアウトを許可

        // FLAG_NOT_TOUCH_MODAL passes touches outside the window to the activity behind it.
        // FLAG_LAYOUT_NO_LIMITS lets setPosition place the window partly off screen.
        mWindow.addFlags(flags);

        // サイズを設定
        Point displaySize = new Point();
        WindowManager manager = mWindow.getWindowManager();
        Display display = manager.getDefaultDisplay();
        display.getSize(displaySize);

        // Until setSize is called, the recorded size is the full display.
        mWidth = displaySize.x;
        mHeight = displaySize.y;
        mPosX = 0;
        mPosY = 0;

        // WebViewContentとWebViewの作成/設定
        createContent();
        createWebView(webview);
        addContentView(mContent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mContent.addView(mWebView);

        // ステータスバーの高さを取得
        mIsFullScreen = (((Activity) mContext).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
        if( mIsFullScreen == true ) {
            WebViewPluginLog.print("フルスクリーン");
            mStatusBarHeight = 0;
        } else {
            Rect rect = new Rect();
            ((Activity) mContext).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            // rect.top of the activity's visible frame is taken as the status bar height. With 63
            // pixels, for example, setPosition(0, 100) puts the window at y 163.
            mStatusBarHeight = rect.top;
            WebViewPluginLog.print("通常モード");
        }
        WebViewPluginLog.print("WebViewを初期化");
    }

    // 指定したURLを読み込む
    public void loadUrl(String url, String postData) {
        if (mWebView != null) {
            // A null or empty postData means a plain GET. Anything else, e.g. "id=3&name=a", is
            // sent to url as a UTF-8 encoded POST body.
            if (postData == null || postData.isEmpty()) {
                mWebView.loadUrl(url);
                WebViewPluginLog.print("次のURLを読み込み: " + url);
            } else {
                WebViewPluginLog.print("次のURLを読み込み: " + url + ", POST DATA: " + postData);
                mWebView.postUrl(url, EncodingUtils.getBytes(postData, "UTF-8"));
            }
        }
    }

    // 読み込みを停止する
    public void stopLoading() {
        if (mWebView != null) {
            mWebView.stopLoading();
        }
    }

    // サイズを変更する
    public void setSize(int width, int height) {
        if (mWebView != null) {
            mWidth = width;
            mHeight = height;
            // Width and height are window pixels: setSize(640, 360) makes the dialog window 640 by
            // 360, whatever the display size.
            mWindow.setLayout(mWidth, mHeight);
            WebViewPluginLog.print("サイズを変更: " + mWidth + "x" + mHeight);
        }
    }

    // 位置を変更する
    public void setPosition(int x, int y) {
        if (mWebView != null) {
            mPosX = x;
            mPosY = mStatusBarHeight + y;
            WindowManager.LayoutParams layoutParam = mWindow.getAttributes();
            // LEFT|TOP gravity makes x and y offsets from the top-left corner of the screen.
            layoutParam.gravity = Gravity.LEFT | Gravity.TOP;
            layoutParam.x = mPosX;
            layoutParam.y = mPosY;
            mWindow.setAttributes(layoutParam);
            WebViewPluginLog.print("位置を変更: " + mPosX + "x" + mPosY);
        }
    }

    // WebViewContentを作成
    protected void createContent() {
        mContent = new FrameLayout(getContext());
        mContent.setBackgroundColor(Color.TRANSPARENT);
    }

    // WebViewを設定
    protected void createWebView(WebViewPluginWebView webview) {
        mWebView = webview;
    }

    // キャッシュを削除
    public void clearCache() {
        if (mWebView != null) {
            mWebView.clearCache(true);
            WebViewPluginLog.print("キャッシュを削除しました");
        }
    }

    // 表示非表示を設定
    public void setVisible(boolean visible) {
        // Alpha 0.001 rather than GONE keeps the WebView attached and laid out while it is nearly
        // invisible. The window flags make the hidden dialog ignore touches and keys, and clearing
        // them restores both.
        if (visible) {
            mWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            mWebView.setAlpha(1.0f);
            WebViewPluginLog.print("表示しました");
        } else {
            mWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            mWebView.setAlpha(0.001f);
            WebViewPluginLog.print("非表示にしました");
        }
    }

    // WebView破棄
    @Override
    public void dismiss() {
        // The dialog is closed before the WebView is detached, stopped and destroyed. Nulling
        // mWebView makes the later null-guarded calls do nothing and keeps a repeated dismiss from
        // destroying it twice.
        super.dismiss();
        if (mContent != null) {
            mContent.removeView(mWebView);
        }
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.destroy();
            mWebView = null;
        }
        WebViewPluginLog.print("WebViewを破棄");
    }
}
