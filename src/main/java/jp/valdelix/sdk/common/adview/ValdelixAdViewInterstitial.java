/*
 * Shows an interstitial ad over the whole activity content. open and openNative check
 * initialization and the activity, then move to the UI thread, where openMain or openMainNative
 * adds a tinted full-size background, locks the screen orientation and works out a centred area
 * for the ad. That area keeps a fixed portrait (608x844) or landscape (784x632) aspect ratio,
 * scaled to fit the content view minus fixed side margins. Tapping the background, or releasing
 * the back key, fires the cancel callback and then calls close. The two paths differ only in the
 * final call: openAdArea, or openAdAreaNative with a url.
 */
package jp.valdelix.sdk.common.adview;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

/**
 * インタースティシャル広告表示用クラス<br>
 * インタースティシャル広告表示時は画面向き固定で広告を表示します
 * 
 *
 */
public class ValdelixAdViewInterstitial  extends ValdelixAdViewCore {
	/** INTERSTITIAL広告表示時の広告領域幅(縦向き) */
	private final static int INTERSTITIAL_P_WINDOW_WIDTH_ORIGIN = 608;
	/** INTERSTITIAL広告表示時の広告領域高さ(縦向き) */
	private final static int INTERSTITIAL_P_WINDOW_HEIGHT_ORIGIN = 844;
	/** INTERSTITIAL広告表示時の広告領域左余白(縦向き) */
	private final static int INTERSTITIAL_P_WINDOW_MARGIN_LEFT = 24;
	/** INTERSTITIAL広告表示時の広告領域右余白(縦向き) */
	private final static int INTERSTITIAL_P_WINDOW_MARGIN_RIGHT = 8;
	/** INTERSTITIAL広告表示時の広告領域幅(横向き) */
	private final static int INTERSTITIAL_L_WINDOW_WIDTH_ORIGIN = 784;
	/** INTERSTITIAL広告表示時の広告領域高さ(横向き) */
	private final static int INTERSTITIAL_L_WINDOW_HEIGHT_ORIGIN = 632;
	/** INTERSTITIAL広告表示時の広告領域上余白(横向き) */
	private final static int INTERSTITIAL_L_WINDOW_MARGIN_TOP = 4;
	/** INTERSTITIAL広告表示時の広告領域下余白(横向き) */
	private final static int INTERSTITIAL_L_WINDOW_MARGIN_BOTTOM = 4;
	
	/**
	 * コンストラクタ
	 */
	public ValdelixAdViewInterstitial(Activity activity, ValdelixConstsForSDK.SdkType sdkType, ValdelixListenerContainer container) {
		super(activity, sdkType, container);
		
		// 閉じる操作を「戻るボタンを押したとき」許可する
		setCloseOnBackKey(true);
		// 「画面全体を覆う」設定にする
		setIsFullScreen(true);
	}

	/**
	 * インタースティシャル広告画面を開きます
	 * 
	 * @param alpha 半透過背景値(0-100)
	 * @param adLocation 広告枠識別子 <br>
	 *            例)main 
	 */
	public void open(final int alpha, final String adLocation) {
		// If initialization is not done, this returns with no callback at all. Only a null
		// activity reports a failure to the listener.
		if (Utils.initCheck(_container) == false) {
			return;
		}
		
		// パラメータのチェック
		if (_activity == null) {
			// A null activity is reported through the failure callback rather than thrown, because
			// the rest of the work needs the activity's UI thread.
			callBackOnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
			return;
		}

		// View creation and addView must run on the UI thread, so all layout work is deferred here
		// and this method may be called from any thread.
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				openMain(alpha, adLocation);
			}
		});
	}

	/**
	 * インタースティシャル広告画面を開きます
	 * 
	 * @param alpha 半透過背景値(0-100)
	 * @param adLocation 広告枠識別子 <br>
	 *            例)main 
	 */
	public void openMain(int alpha, String adLocation) {
		// 親画面を取得
		ViewGroup parent = (ViewGroup)_activity.findViewById(android.R.id.content);

		//Alpha設定
		if (alpha < 0) {alpha = 0;}
		if (100 < alpha) {alpha = 100;}
		// Maps the 0-100 input inversely onto the 0-255 colour alpha. Example: alpha 30 gives
		// 255*70/100 = 178. Input 0 gives 255, fully opaque black, and input 100 gives 0, fully
		// transparent.
		alpha = 255 * (100 - alpha) / 100;

		RelativeLayout bg = new RelativeLayout(_activity);
		bg.setBackgroundColor(Color.argb(alpha, 0,0,0));
		// The background fills the content view, so a tap anywhere outside the ad's own views
		// reaches this listener.
		bg.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// メッセージ表示
				LogUtils.debug("### Interstitial: closed by click");

				// The cancel callback is fired before close, so the listener is told while the
				// view is still attached.
				callBackOnCanceled();		
				_thisInstance.close();
			}
		});
		bg.setOnKeyListener(new View.OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event){
				// Acting only on ACTION_UP keeps a single back press from closing the view twice,
				// once on down and once on up.
				if (KeyEvent.KEYCODE_BACK == keyCode  && event.getAction() == KeyEvent.ACTION_UP){
					// メッセージ表示
					LogUtils.debug("### Interstitial: closed by back-key");
					callBackOnCanceled();			
					_thisInstance.close();
				}
				// Returning true for every key keeps all key events from reaching the activity
				// while the background holds focus.
				return true;
			}
		});
		
		
		// 親画面へ addView(全画面)
		ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);		
		parent.addView(bg, params);
		bg.setVisibility(View.VISIBLE);
		// The background must be focusable and focused, or the key listener above never gets the
		// back key.
		bg.setFocusable(true);
		bg.setFocusableInTouchMode(true);
		if (bg.requestFocus() == false) {
			bg.requestFocusFromTouch();
		}

		// 縦サイズと横サイズ判定 P:縦 L:横
		int rotate;
		int reqw;
		int reqh;
		Rect reqm;

		Configuration config = _activity.getResources().getConfiguration();
		// Any orientation other than portrait, including undefined, falls into the landscape
		// branch.
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// 縦向き
			rotate = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			reqw = INTERSTITIAL_P_WINDOW_WIDTH_ORIGIN;
			reqh = INTERSTITIAL_P_WINDOW_HEIGHT_ORIGIN;
			reqm = new Rect(INTERSTITIAL_P_WINDOW_MARGIN_LEFT, 0, INTERSTITIAL_P_WINDOW_MARGIN_RIGHT, 0);
		} else {
			// 横向き
			rotate = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			reqw = INTERSTITIAL_L_WINDOW_WIDTH_ORIGIN;
			reqh = INTERSTITIAL_L_WINDOW_HEIGHT_ORIGIN;
			reqm = new Rect(0, INTERSTITIAL_L_WINDOW_MARGIN_TOP, 0, INTERSTITIAL_L_WINDOW_MARGIN_BOTTOM);
		}
		
		// 縦横固定にする
		// 戻すときのためにとっておく
		saveOrientation(_activity.getRequestedOrientation());
		// The previous requested orientation is saved just before this call; swapping the order
		// would save the locked value instead.
		_activity.setRequestedOrientation(rotate);
		
		//出力サイズ設定
		int Rwidth = parent.getWidth() - (reqm.left + reqm.right); 
		// The area available to the ad is the parent size minus the margins of the chosen
		// orientation. Portrait subtracts 24+8 from the width, and landscape subtracts 4+4 from
		// the height.
		int Rheight = parent.getHeight() - (reqm.top + reqm.bottom); 

		double rw = (Rwidth / (reqw * 1.0));
		double rh = (Rheight / (reqh * 1.0));

		// Both factors are set to the smaller one, so the reference box fits inside the available
		// area in both directions and keeps its aspect ratio.
		if (rw < rh) {
			rh = rw;
		} else {
			rw = rh;
		}

		int w = Rwidth - (int)(reqw * rw);
		// rw is used for the height as well, which is correct because rw and rh are equal at this
		// point.
		int h = Rheight - (int)(reqh * rw);

		// Each side of r holds that side's margin plus half the leftover space. Example: a
		// portrait parent of 640x1000 gives Rwidth 608 and Rheight 1000, so the scale is min(1.0,
		// 1.185) = 1.0. Then w = 0 and h = 1000-844 = 156, and r = (24, 78, 8, 78).
		Rect r = new Rect(reqm.left + w/2, reqm.top + h/2, reqm.right + w/2, reqm.bottom + h/2);
		
		//広告画面の表示
		openAdArea(bg, r, ValdelixConsts.AdModel.INTERSTITIAL, adLocation, ValdelixConsts.AdVerticalAlign.TOP);
	}
	
	/**
	 * インタースティシャル広告画面を開きます
	 * 
	 * @param alpha 半透過背景値(0-100)
	 * @param adLocation 広告枠識別子 <br>
	 *            例)main 
	 * @param url 遷移先URL
	 */
	public void openNative(final int alpha, final String adLocation, final String url) {
		if (Utils.initCheck(_container) == false) {
			return;
		}
		
		// パラメータのチェック
		if (_activity == null) {
			callBackOnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
			return;
		}

		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// openMainNative repeats the openMain layout step for step and ends by passing url
				// to openAdAreaNative.
				openMainNative(alpha, adLocation, url);
			}
		});
	}

	/**
	 * インタースティシャル広告画面を開きます
	 * 
	 * @param alpha 半透過背景値(0-100)
	 * @param adLocation 広告枠識別子 <br>
	 *            例)main 
	 * @param url 遷移先URL
	 */
	public void openMainNative(int alpha, String adLocation, String url) {
		// 親画面を取得
		ViewGroup parent = (ViewGroup)_activity.findViewById(android.R.id.content);

		//Alpha設定
		if (alpha < 0) {alpha = 0;}
		if (100 < alpha) {alpha = 100;}
		alpha = 255 * (100 - alpha) / 100;

		RelativeLayout bg = new RelativeLayout(_activity);
		bg.setBackgroundColor(Color.argb(alpha, 0,0,0));
		bg.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// メッセージ表示
				LogUtils.debug("### Interstitial: closed by click");

				callBackOnCanceled();		
				_thisInstance.close();
			}
		});
		bg.setOnKeyListener(new View.OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event){
				if (KeyEvent.KEYCODE_BACK == keyCode  && event.getAction() == KeyEvent.ACTION_UP){
					// メッセージ表示
					LogUtils.debug("### Interstitial: closed by back-key");
					callBackOnCanceled();			
					_thisInstance.close();
				}
				return true;
			}
		});
		
		
		// 親画面へ addView(全画面)
		ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);		
		parent.addView(bg, params);
		bg.setVisibility(View.VISIBLE);
		bg.setFocusable(true);
		bg.setFocusableInTouchMode(true);
		if (bg.requestFocus() == false) {
			bg.requestFocusFromTouch();
		}

		// 縦サイズと横サイズ判定 P:縦 L:横
		int rotate;
		int reqw;
		int reqh;
		Rect reqm;

		Configuration config = _activity.getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// 縦向き
			rotate = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			reqw = INTERSTITIAL_P_WINDOW_WIDTH_ORIGIN;
			reqh = INTERSTITIAL_P_WINDOW_HEIGHT_ORIGIN;
			reqm = new Rect(INTERSTITIAL_P_WINDOW_MARGIN_LEFT, 0, INTERSTITIAL_P_WINDOW_MARGIN_RIGHT, 0);
		} else {
			// 横向き
			rotate = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			reqw = INTERSTITIAL_L_WINDOW_WIDTH_ORIGIN;
			reqh = INTERSTITIAL_L_WINDOW_HEIGHT_ORIGIN;
			reqm = new Rect(0, INTERSTITIAL_L_WINDOW_MARGIN_TOP, 0, INTERSTITIAL_L_WINDOW_MARGIN_BOTTOM);
		}
		
		// 縦横固定にする
		// 戻すときのためにとっておく
		saveOrientation(_activity.getRequestedOrientation());
		_activity.setRequestedOrientation(rotate);
		
		//出力サイズ設定
		int Rwidth = parent.getWidth() - (reqm.left + reqm.right); 
		int Rheight = parent.getHeight() - (reqm.top + reqm.bottom); 

		double rw = (Rwidth / (reqw * 1.0));
		double rh = (Rheight / (reqh * 1.0));

		if (rw < rh) {
			rh = rw;
		} else {
			rw = rh;
		}

		int w = Rwidth - (int)(reqw * rw);
		int h = Rheight - (int)(reqh * rw);

		Rect r = new Rect(reqm.left + w/2, reqm.top + h/2, reqm.right + w/2, reqm.bottom + h/2);
		
		//広告画面の表示
		openAdAreaNative(bg, r, ValdelixConsts.AdModel.INTERSTITIAL, adLocation, ValdelixConsts.AdVerticalAlign.TOP, url);
	}
}
