/*
 * Serves as a brief entry activity: a VIEW intent whose URI has the scheme jp.obririx.cxwv and is
 * at most 512 characters is URL-decoded and stored in SystemData. It then queues a message that
 * starts that package's launch intent and closes itself.
 */
package com.obririx.sys;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.net.URLDecoder;

/**
 * 初期処理Activity.
 */

public class InitializeActivity extends Activity {
	private static SystemData m_system = null;
	private static Activity m_initializeActivity = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// システムデータクラスの生成.
		m_system = new SystemData(this);

		// インテントを取得する。
		Intent intent			= getIntent();
		String intent_action	= intent.getAction();

		// urlリセット.
		m_system.setInitializeUrl("");

		// Intentのactionを確認します。
		if (Intent.ACTION_VIEW.equals(intent_action)) {
			Uri uri		= intent.getData();
			String scheme = "";
			if (uri != null ) scheme = uri.getScheme();

			if(uri != null && scheme.equals("jp.obririx.cxwv")){
				String outside_uri = uri.toString();

				// 512文字以下の場合のみ
				if( outside_uri.length() <= 512 ){
					// URL文字列のデコード.
					try{
						// The limit is checked on the still-encoded text; a decoding error is
						// ignored, leaving the URL cleared above.
						m_system.setInitializeUrl(URLDecoder.decode(outside_uri,"UTF-8"));
					}catch(Exception e){
					}
				}
			}
		}

		// 自身を一時的に保持.
		m_initializeActivity	= this;

		// action Intent Check finish. send message for task of included looper.
		m_moveActivityHandler.sendEmptyMessageDelayed(0, 10);
	}

	// アプリ本体を起動して自身を閉じる
	private static Handler m_moveActivityHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// The reference is cleared only after a successful start; on failure the activity
			// stays open, and Logger.debug logs regardless of the debug flag.
			if(m_initializeActivity != null) {
				Intent intent = m_initializeActivity.getPackageManager().getLaunchIntentForPackage("jp.obririx.cxwv");
				try {
					m_initializeActivity.startActivity(intent);
					m_initializeActivity.finish();				// 自身を閉じる.
					m_initializeActivity = null;				// 参照を解放.
				} catch(Exception e) {
					Logger.debug("App not found.");
				}
			}
		}
	};

	@Override
	public void onBackPressed() {
		// バックボタンを無効化.
		return;
	}

}
