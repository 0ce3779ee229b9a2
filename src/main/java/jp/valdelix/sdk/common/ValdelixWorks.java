package jp.valdelix.sdk.common;

import android.content.SharedPreferences;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.valdelix.sdk.common.network.ValdelixHttpRequest;

import org.apache.http.message.BasicNameValuePair;

/**
 * apli公式アプリプラットフォーム管理のための共通クラス
 * 
 *
 */
public class ValdelixWorks {

	/** リクエストコードの最小値 */
	protected static int requestCodeMin = 30519;
	
	/** リクエストコードの最大値 */
	protected static int requestCodeMax = 65535;

	/** リクエストコード(0〜65535) */
	protected static int requestCode = requestCodeMin;
	
	/** apli URL */
	protected String appliURL = "";
	
	/** apli パラメータ */
	protected List<BasicNameValuePair> appliParams = new ArrayList<BasicNameValuePair>();

	/** apli メソッド */
	protected ValdelixHttpRequest.HttpMethod appliMethod = ValdelixHttpRequest.HttpMethod.POST;
	
	/** SharedPreferences */
	protected SharedPreferences sharedPreferences = null;

	/** RequestCodeごとのバナー広告有効期限日時 */
	protected SparseArray<Date> bannerExpireDateTime = new SparseArray<Date>();
	
	/** RequestCodeごとのバナー表示ステータス */
	protected SparseIntArray bannerDisplayStatus = new SparseIntArray();
	

	/**
	 * リクエストコードを取得します
	 * 
	 * @return リクエストコード
	 */
	public static int getRequestCode() {
		// A value stored by setRequestCode, or left outside a range narrowed by
		// setRequestCodeRange, is replaced by the minimum before it is handed out.
		if (requestCode < requestCodeMin || requestCode > requestCodeMax) {
			// 範囲外なら最小値からスタートする
			requestCode = requestCodeMin;
		}
		// The value before the increment is returned. With the default range, the first call
		// returns 30519 and leaves 30520 for the next caller.
		int retCode = requestCode;
		requestCode++;
		
		if (requestCode < requestCodeMin) {
			// 最小値を下回ったら最小値からスタートする
			requestCode = requestCodeMin;
		}
		
		// After 65535 is handed out, the next call returns the minimum again, so the default range
		// cycles through 35017 codes before any code repeats.
		if (requestCode > requestCodeMax) {
			// 最大値を超えたら再度最小値からスタートする
			requestCode = requestCodeMin;
		}
		
		return retCode;
	}

	/**
	 * リクエストコードをセットします
	 * 
	 * @param _rcode リクエストコード
	 */
	public static void setRequestCode(int _rcode) {
		// No range check is done here. An out-of-range value is corrected to the minimum on the
		// next getRequestCode call.
		requestCode = _rcode;
	}

	/**
	 * リクエストコードの最小値/最大値をセットします
	 * 
	 * @param _rmin 最小値
	 * @param _rmax 最大値
	 */
	public static void setRequestCodeRange(int _rmin, int _rmax) {
		// Both bounds are clamped to 0–65535 and then put in order. For example, (70000, -5)
		// becomes (65535, 0) and is then swapped to min 0, max 65535.
		if (_rmin < 0) {
			_rmin = 0;
		}
		
		if (_rmin > 65535) {
			_rmin = 65535;
		}
		
		if (_rmax < 0) {
			_rmax = 0;
		}

		if (_rmax > 65535) {
			_rmax = 65535;
		}
		
		if (_rmax < _rmin) {
			int t = _rmax;
			_rmax = _rmin;
			_rmin = t;
		}
		
		// The current counter is not moved here. getRequestCode brings it into the new range on
		// its next call.
		requestCodeMin = _rmin;
		requestCodeMax = _rmax;
	}

	/**
	 * apli URL を取得します
	 * 
	 * @return apli URL
	 */
	public String getAppliURL() {
		return appliURL;
	}

	/**
	 * apli URL をセットします
	 * 
	 * @param _appliURL apli URL
	 */
	public void setAppliURL(String _appliURL) {
		appliURL = _appliURL;
	}

	/**
	 * apli メソッドを取得します
	 * 
	 * @return apli メソッド
	 */
	public ValdelixHttpRequest.HttpMethod getAppliMethod() {
		return appliMethod;
	}

	/**
	 * apli メソッドをセットします
	 * 
	 */
	public void setAppliMethod(ValdelixHttpRequest.HttpMethod _method) {
		appliMethod = _method;
	}
	
	/**
	 * apli パラメータを取得します
	 * 
	 * @return apli パラメータ
	 */
	public List<BasicNameValuePair> getAppliParams() {
		// This returns the held list itself, so changes made by the caller change the parameters
		// kept here.
		return appliParams;
	}

	/**
	 * apli パラメータをセットします
	 * 
	 * @param _appliParams apli パラメータ
	 */
	public void setAppliParams(List<BasicNameValuePair> _appliParams) {
		appliParams = _appliParams;
	}

	/**
	 * apli パラメータを追加します
	 * 
	 * @param _value apli パラメータ
	 */
	public void addAppliParams(BasicNameValuePair _value) {
		appliParams.add(_value);
	}

	/**
	 * バナー広告の有効期限日時を取得します
	 * 
	 * @return 有効期限日時(無い場合はnull)
	 */
	public Date getBannerExpireDateTime(int ad_type) {
		// Returns null when no date has been stored for this ad type.
		return bannerExpireDateTime.get(ad_type, null);
	}

	/**
	 * バナー広告の有効期限日時をセットします
	 * 
	 */
	public void setBannerExpireDateTime(int ad_type, Date _date) {
		bannerExpireDateTime.put(ad_type, _date);
	}
	
	/**
	 * バナー広告の有効期限日時をクリアします
	 * 
	 */
	public void clearBannerExpireDateTime() {
		bannerExpireDateTime.clear();
	}

	/**
	 * バナーステータスを取得します
	 *
	 * @return apli バナーステータス
	 */
	public Integer getBannerDisplayStatus(int ad_type) {
		// Returns 0 when no status is stored, so a missing status looks the same as a stored 0.
		return bannerDisplayStatus.get(ad_type, 0);
	}

	/**
	 *  バナーステータスをセットします
	 */
	public void setBannerDisplayStatus(int ad_type, int _status) {
		bannerDisplayStatus.put(ad_type, _status);
	}

	/**
	 *  バナーステータスをクリアします
	 */
	public void clearBannerDisplayStatus() {
		bannerDisplayStatus.clear();
	}

	/** 
	 * SharedPreferencesオブジェクトを取得します
	 * @return SharedPreferencesオブジェクト
	 */
	public SharedPreferences getSharedPreferences() {
		return this.sharedPreferences;
	}

	/** 
	 * SharedPreferencesオブジェクトをセットします
	 * @param _sharedPreferences アプリ起動時に取得したSharedPreferencesオブジェクト
	 */
	public void setSharedPreferences(SharedPreferences _sharedPreferences) {
		this.sharedPreferences = _sharedPreferences;
	}
	
	/**
	 * 独自にSharedPreferencesの設定を行います (String)
	 * @param _key キー文字列
	 * @param _value 値(String)
	 */
	public void putSharedPrefs(String _key, String _value) {
		// Every SharedPreferences helper does nothing, or returns null, until setSharedPreferences
		// has supplied an object.
		if (this.sharedPreferences != null) {
			SharedPreferences.Editor anEditor = this.sharedPreferences.edit();
			anEditor.putString(_key, _value);
			// commit writes synchronously on the calling thread.
			anEditor.commit();
		}
	}
	
	/**
	 * 独自にSharedPreferencesの設定を行います (Boolean)
	 * @param _key キー文字列
	 * @param _value 値(Boolean)
	 */
	public void putSharedPrefs(String _key, Boolean _value) {
		if (this.sharedPreferences != null) {
			SharedPreferences.Editor anEditor = this.sharedPreferences.edit();
			// The value is unboxed for putBoolean, so a null Boolean throws NullPointerException
			// here.
			anEditor.putBoolean(_key, _value);
			anEditor.commit();
		}
	}
	
	/**
	 * 独自にSharedPreferencesの設定を削除します
	 * 
	 * @param _key キー文字列
	 */
	public void delSharedPrefs(String _key) {
		if (this.sharedPreferences != null) {
			SharedPreferences.Editor anEditor = this.sharedPreferences.edit();
			anEditor.remove(_key);
			anEditor.commit();
		}
	}
	
	/**
	 * 独自にSharedPreferencesで保持している情報を取得します
	 * 
	 * @param _key キー文字列
	 */
	public String getSharedPrefs(String _key) {
		if (this.sharedPreferences != null) {
			// Returns null both when the key is absent and when no SharedPreferences is set.
			return this.sharedPreferences.getString(_key, null);
		} else {
			return null;
		}
	}

	/**
	 * 独自にSharedPreferencesで保持している情報をすべてクリアします
	 */
	public void clearSharedPrefs() {
		if (this.sharedPreferences != null) {
			// This removes every key in the preferences file, not only keys written through these
			// helpers.
			this.sharedPreferences.edit().clear().commit();
		}
	}
}
