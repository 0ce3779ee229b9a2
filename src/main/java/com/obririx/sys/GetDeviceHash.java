/*
 * Hashes the device's ANDROID_ID and key, joined by a colon, with SHA-256 and returns the digest
 * as lowercase hex.
 */
package com.obririx.sys;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;

/**
 * 端末ハッシュの取得.
 * 端末のANDROID_IDとキーから SHA-256 のハッシュ文字列を作る。同じ端末では常に同じ値になる。
 */
public class GetDeviceHash {

	public String get( Context context, String key ) {
		String androidId = Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID );
		try {
			MessageDigest digest = MessageDigest.getInstance( "SHA-256" );
			byte[] hash = digest.digest( ( androidId + ":" + key ).getBytes( "UTF-8" ) );
			StringBuilder sb = new StringBuilder();
			for ( byte b : hash ) {
				// Two hex digits per byte make a 64-character result; any failure is logged and
				// gives an empty string.
				sb.append( String.format( "%02x", b ) );
			}
			return sb.toString();
		} catch ( Exception e ) {
			Logger.e( e.toString() );
			return "";
		}
	}
}
