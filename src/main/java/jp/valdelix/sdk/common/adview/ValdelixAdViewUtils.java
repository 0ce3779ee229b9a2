/*
 * Keeps a static registry of live ad view objects, with one Stack per SDK type, shared across the
 * whole process. Views are pushed when added and later popped, removed, or looked up by request
 * code, by identity or by exact class. getAllAdViewStack flattens every stack, and
 * bringAdViewToFront uses it to raise a full-screen view on the main thread. The map and stacks
 * have no external locking beyond Stack's own methods.
 */
package jp.valdelix.sdk.common.adview;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Stack;

import jp.valdelix.sdk.common.ValdelixConstsForSDK;

/**
 * valdelix 広告表示用クラスを扱うユーティリティクラス
 * 
 *
 */
public class ValdelixAdViewUtils {

	/** SDKタイプごとの広告表示クラスリスト */
	private static Map<ValdelixConstsForSDK.SdkType, Stack<ValdelixAdViewCore>> adViewStackHash = new HashMap<ValdelixConstsForSDK.SdkType, Stack<ValdelixAdViewCore>>();
	
	/**
	 * 広告表示オブジェクトを保持します
	 * 
	 * @param sdkType SDKタイプ
	 * @param adView 広告表示クラスオブジェクト
	 */
	public static void adViewStackPush(ValdelixConstsForSDK.SdkType sdkType, ValdelixAdViewCore adView) {
		// The stack for a type is created lazily on the first push. Putting it back into the map
		// is what registers a newly created stack.
		Stack<ValdelixAdViewCore> adViewStack = adViewStackHash.get(sdkType);
		if (adViewStack == null) {
			adViewStack = new Stack<ValdelixAdViewCore>();
		}
		
		adViewStack.push(adView);
		adViewStackHash.put(sdkType, adViewStack);
	}
	
	/**
	 * 広告表示オブジェクトを取り出します
	 * 
	 * @param sdkType SDKタイプ
	 * @return 広告表示クラスオブジェクト(無い場合はnull)
	 */
	public static ValdelixAdViewCore adViewStackPop(ValdelixConstsForSDK.SdkType sdkType) {
		ValdelixAdViewCore adView = null;

		try {
			Stack<ValdelixAdViewCore> adViewStack = adViewStackHash.get(sdkType);
			if (adViewStack == null) {
				adView = null;
			} else{
				// pop on an empty stack throws, and the catch turns that into a null return.
				adView = adViewStack.pop();
			}
		} catch (Exception e) {
			adView = null;
		}
		
		return adView;
	}

	/**
	 * 広告表示オブジェクトを取得します。 (RequestCode が一致するもの)
	 * 
	 * @param sdkType SDKタイプ
	 * @param RequestCode リクエストコード
	 * @return 広告表示クラスオブジェクト(無い場合はnull)
	 */
	public static ValdelixAdViewCore adViewStackGet(ValdelixConstsForSDK.SdkType sdkType, String RequestCode) {
		ValdelixAdViewCore adView = null;
		
		try {
			Stack<ValdelixAdViewCore> adViewStack = adViewStackHash.get(sdkType);
			if (adViewStack == null) {
				return null;
			}
			// Iterating a Stack runs from the bottom up, so the earliest pushed view with a
			// matching request code wins.
			for (ValdelixAdViewCore _adView : adViewStack) {
				if ((_adView != null)
						&& (_adView.getValdelixListenerContainer() != null)
						&& (_adView.getValdelixListenerContainer().getadRequestCode() != null)
						&& (_adView.getValdelixListenerContainer().getadRequestCode().equals(RequestCode) )){
					adView = _adView;
					break;
				}
			}
		}catch(NoSuchElementException e){
		}
		
		return adView;
	}

	/**
	 * 広告表示オブジェクトを削除します
	 * 
	 * @param sdkType SDKタイプ
	 * @param adView 広告表示クラスオブジェクト
	 */
	public static void adViewStackRemove(ValdelixConstsForSDK.SdkType sdkType, ValdelixAdViewCore adView) {
		Stack<ValdelixAdViewCore> adViewStack = adViewStackHash.get(sdkType);
		if (adViewStack != null) {
			// remove drops only the first element equal to adView. A view pushed twice leaves one
			// copy behind.
			adViewStack.remove(adView);
			adViewStackHash.put(sdkType, adViewStack);
		}
	}
	
	/**
	 * 広告表示オブジェクトを検索します
	 * 
	 * @param sdkType SDKタイプ
	 * @param adView 広告表示クラスオブジェクト
	 * @return 広告表示クラスオブジェクト(無い場合はnull)
	 */
	public static ValdelixAdViewCore adViewStackSearch(ValdelixConstsForSDK.SdkType sdkType, ValdelixAdViewCore adView) {
		Stack<ValdelixAdViewCore> adViewStack = adViewStackHash.get(sdkType);
		// search returns a 1-based distance from the top, or -1 when absent, so any negative value
		// means not found.
		return ((adViewStack == null || adViewStack.search(adView)<0) ? null : adView);
	}
	
	/**
	 * 広告表示タイプから広告表示オブジェクトを検索します
	 * 
	 * @param sdkType SDKタイプ
	 * @param adViewClass 広告表示タイプ
	 * @return 広告表示クラスオブジェクト(無い場合はnull)
	 */
	public static ValdelixAdViewCore adViewStackSearch(ValdelixConstsForSDK.SdkType sdkType, Class<? extends ValdelixAdViewCore> adViewClass) {
		Stack<ValdelixAdViewCore> adViewStack = adViewStackHash.get(sdkType);
		if (adViewStack != null) {
			for (ValdelixAdViewCore adView : adViewStack) {
				// This compares exact classes, so a subclass of adViewClass does not match.
				if (adView.getClass() == adViewClass) {
					return adView;
				}
			}
		}
		return null;
	}
	
	/**
	 * 表示中のapplilink広告インスタンスをすべてリスト化して返します 
	 * @return applilink広告表示クラスのリスト
	 */
	public static List<ValdelixAdViewCore> getAllAdViewStack() {
		List<ValdelixAdViewCore> adViewList = new ArrayList<ValdelixAdViewCore>();
		// The order across SDK types follows HashMap iteration and is not defined. Within each
		// type, the order runs from bottom to top.
		for (Stack<ValdelixAdViewCore> adViewStack :adViewStackHash.values()) {
			adViewList.addAll(adViewStack);
		}
		
		return adViewList;
	}
	
	/**
	 * 表示中のapplilink広告を表示最前面に移動させます
	 */
	public static void bringAdViewToFront() {
		List<ValdelixAdViewCore> adViewList = getAllAdViewStack();
		for (final ValdelixAdViewCore adView : adViewList) {
			// 画面全体に広告を被せるタイプのみを取り出します
			if (adView.isFullScreen()) {
				// メインスレッドで最前面に移動させるようhandlerにセットします
				Handler mHandler = new Handler(Looper.getMainLooper());
				// Posting to the main looper lets callers on any thread ask for this safely. The
				// actual reordering happens later on the UI thread.
				mHandler.post(new Runnable(){
					@Override
					public void run(){
						adView.bringAdViewToFront();
					}
				});
				// Only the first full-screen view found is brought to the front, and any later
				// ones are left as they are.
				return;
			}
		}
	}
}
