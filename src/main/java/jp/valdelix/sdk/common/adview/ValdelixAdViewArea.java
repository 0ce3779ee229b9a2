package jp.valdelix.sdk.common.adview;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.util.Utils;

/**
 * 指定領域への広告表示用クラス
 * 
 *
 */
public class ValdelixAdViewArea extends ValdelixAdViewCore {
	/**
	 * コンストラクタ
	 */
	public ValdelixAdViewArea(Activity activity, ValdelixConstsForSDK.SdkType sdkType, ValdelixListenerContainer container) {
		// The back key does not close an area ad, and because it is not full screen,
		// ValdelixAdViewUtils.bringAdViewToFront skips it.
		super(activity, sdkType, container);

		// 閉じる操作を「戻るボタンを押したとき」を無効とする
		setCloseOnBackKey(false);
		// 「画面全体を覆う」設定にしない
		setIsFullScreen(false);
	}
	
	/**
	 * 広告画面を開きます
	 * 
	 * @param parent 親画面
	 * @param r 広告表示サイズ
	 * @param adModel 広告種別 <br>
	 *            例)AdModel.RICH_DIALOG
	 * @param adLocation 広告枠識別子 <br>
	 *            例)main
	 * @param vAlign 縦方向に関するバナーの表示位置 <br>
	 *            例)AdVerticalAlign.TOP
	 */
	public void open(final ViewGroup parent, final Rect r, final ValdelixConsts.AdModel adModel, final String adLocation, final ValdelixConsts.AdVerticalAlign vAlign) {
		// If the init check fails, this returns without any failure callback. A missing activity,
		// in contrast, reports a parameter error.
		if (Utils.initCheck(_container) == false) {
			return;
		}
		
		// パラメータのチェック
		if (_activity == null) {
			callBackOnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
			return;
		}
		
		// View work is posted to the UI thread, so open returns before the ad is attached.
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				openMain(parent, r, adModel, adLocation, vAlign);
			}
		});
		
	}

	/**
	 * 広告画面を開きます
	 * 
	 * @param parent 親画面
	 * @param r 広告表示サイズ
	 * @param adModel 広告種別 <br>
	 *            例)AdModel.RICH_DIALOG
	 * @param adLocation 広告枠識別子 <br>
	 *            例)main
	 * @param vAlign 縦方向に関するバナーの表示位置 <br>
	 *            例)AdVerticalAlign.TOP
	 */
	private void openMain(ViewGroup parent, Rect r, ValdelixConsts.AdModel adModel, String adLocation, ValdelixConsts.AdVerticalAlign vAlign) {
		// A null parent falls back to the activity's content view.
		if (parent == null) {
			parent = (ViewGroup)_activity.findViewById(android.R.id.content);
		}
		
		// This container fills the whole parent. The ad itself is placed inside it using r.
		RelativeLayout bg = new RelativeLayout(_activity);
		
		// 親画面へ addView
		ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);		
		// The container is attached to the parent before the ad is laid out into it.
		parent.addView(bg, params);
		
		// 広告画面を表示
		openAdArea(bg, r, adModel, adLocation, vAlign);
	}
	
	/**
	 * 広告画面を開きます
	 * 
	 * @param parent 親画面
	 * @param r 広告表示サイズ
	 * @param adModel 広告種別 <br>
	 *            例)AdModel.RICH_DIALOG
	 * @param adLocation 広告枠識別子 <br>
	 *            例)main
	 * @param vAlign 縦方向に関するバナーの表示位置 <br>
	 *            例)AdVerticalAlign.TOP
	 * @param url 遷移先URL
	 */
	public void openNative(final ViewGroup parent, final Rect r, final ValdelixConsts.AdModel adModel, final String adLocation, final ValdelixConsts.AdVerticalAlign vAlign, final String url) {
		// The checks are the same as in open. The url is only passed through to openAdAreaNative.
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
				openMainNative(parent, r, adModel, adLocation, vAlign, url);
			}
		});
	}

	/**
	 * 広告画面を開きます
	 * 
	 * @param parent 親画面
	 * @param r 広告表示サイズ
	 * @param adModel 広告種別 <br>
	 *            例)AdModel.RICH_DIALOG
	 * @param adLocation 広告枠識別子 <br>
	 *            例)main
	 * @param vAlign 縦方向に関するバナーの表示位置 <br>
	 *            例)AdVerticalAlign.TOP
	 * @param url 遷移先URL
	 */
	private void openMainNative(ViewGroup parent, Rect r, ValdelixConsts.AdModel adModel, String adLocation, ValdelixConsts.AdVerticalAlign vAlign, String url) {
		// The layout is the same as openMain, except that the ad is opened with the given url.
		if (parent == null) {
			parent = (ViewGroup)_activity.findViewById(android.R.id.content);
		}
		
		RelativeLayout bg = new RelativeLayout(_activity);
		
		// 親画面へ addView
		ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);		
		parent.addView(bg, params);
		
		// 広告画面を表示
		openAdAreaNative(bg, r, adModel, adLocation, vAlign, url);
	}
}
