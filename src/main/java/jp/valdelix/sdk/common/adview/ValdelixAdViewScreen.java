/*
 * Shows a full-screen ad in a given parent view, or in the activity content view when the parent
 * is null. open checks initialization and the activity, then openMain runs on the UI thread and
 * adds a black background with the requested transparency. The ad is placed on that background
 * using the caller's own rect and alignment. Only the back key closes it, because this background
 * has no click listener.
 */
package jp.valdelix.sdk.common.adview;

import android.app.Activity;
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
 * フルスクリーン広告表示用クラス
 * 
 *
 */
public class ValdelixAdViewScreen extends ValdelixAdViewCore {
	/**
	 * コンストラクタ
	 */
	public ValdelixAdViewScreen(Activity activity, ValdelixConstsForSDK.SdkType sdkType, ValdelixListenerContainer container) {
		super(activity, sdkType, container);

		// 閉じる操作を「戻るボタンを押したとき」許可する
		setCloseOnBackKey(true);
		// 「画面全体を覆う」設定にする
		setIsFullScreen(true);
	}
	
	/**
	 * フルスクリーン広告画面を開きます 
	 * @param parent 親画面
	 * @param r 広告表示サイズ
	 * @param adModel 広告種別
	 * @param adLocation 広告枠識別子
	 * @param vAlign 縦方向に関するバナーの表示位置
	 * @param alpha 半透過背景値(0-100)
	 */
	public void open(final ViewGroup parent, final Rect r, final ValdelixConsts.AdModel adModel, final String adLocation, final ValdelixConsts.AdVerticalAlign vAlign, final int alpha) {
		// If initialization is not done, this returns silently. Only a null activity is reported
		// through the failure callback.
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
				openMain(parent, r, adModel, adLocation, vAlign, alpha);
			}
		});
	}
	
	/**
	 * フルスクリーン広告画面を開きます
	 * 
	 * @param parent 親画面
	 * @param r 広告表示サイズ
	 * @param adModel 広告種別 <br>
	 *            例)AdModel.RICH_DIALOG
	 * @param adLocation 広告枠識別子 <br>
	 *            例)main
	 * @param vAlign 縦方向に関するバナーの表示位置 <br>
	 *            例)AdVerticalAlign.TOP
	 * @param alpha 半透過背景値(0-100)
	 */
	public void openMain(ViewGroup parent, Rect r, ValdelixConsts.AdModel adModel, String adLocation, ValdelixConsts.AdVerticalAlign vAlign, int alpha) {
		if (parent == null) {
			parent = (ViewGroup)_activity.findViewById(android.R.id.content);
		}

		if (alpha > 100) {
			alpha = 100;
		}

		if (alpha < 0) {
			alpha = 0;
		}
		
		// Unlike the interstitial, the mapping here is direct. Example: alpha 30 gives 30*255/100
		// = 76, 0 gives fully transparent, and 100 gives opaque black.
		alpha = alpha * 255 / 100;
		
		RelativeLayout bg = new RelativeLayout(_activity);
		bg.setBackgroundColor(Color.argb(alpha, 0,0,0));
		bg.setOnKeyListener(new View.OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event){
				if (KeyEvent.KEYCODE_BACK == keyCode  && event.getAction() == KeyEvent.ACTION_UP){
					// メッセージ表示
					LogUtils.debug("### ValdelixAdViewAdScreen: closed by back-key");
					callBackOnCanceled();
					_thisInstance.close();	
				}
				// Every key is consumed while the background has focus, so only the back-key
				// release has an effect and all other keys are dropped.
				return true;
			}
		});

		// 親画面へ addView(全画面)
		ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);		
		parent.addView(bg, params);
		bg.setVisibility(View.VISIBLE);
		bg.setFocusable(true);
		// The background needs focus to receive the back key. requestFocusFromTouch is the
		// fallback for when the plain request fails in touch mode.
		bg.setFocusableInTouchMode(true);
		if (bg.requestFocus() == false) {
			bg.requestFocusFromTouch();
		}
		
		// 広告画面を表示
		openAdArea(bg, r, adModel, adLocation, vAlign);
	}
}
