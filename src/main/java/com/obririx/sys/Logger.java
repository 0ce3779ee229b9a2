package com.obririx.sys;

import android.util.Log;

import java.util.regex.Pattern;

/**
 * Debug LoggerClass.
 */
public class Logger {
	/**
	 * Log_Tag.
	 */
	private static String		LOG_TAG_KEY = "Unity";

	/**
	 * DebugFlag.
	 */
	private static boolean		DEBUG_MODE = false;

	/**
	 * DebugMode.
	 * @param mode		true.debug mode.
	 * 					false.normal mode.
	 */
	public static void onDebugMode(boolean mode) {
		// debug modeをセットする。
		DEBUG_MODE = mode;
	}

	/**
	 * VERBOSE Log output.
	 * @param message		dump.
	 * @return				Logger Code.
	 */
	public static int v(String message) {
		// パラメータ表示
		int result;
		// Output happens only in debug mode. Otherwise nothing is written, getInfo is skipped and
		// 0 is returned.
		if(DEBUG_MODE){
			result = Log.v(LOG_TAG_KEY,getInfo() + message);
		}else {
			result = 0;
		}
		return result;
	}

	/**
	 * DEBUG Log output.
	 * @param message		dump.
	 * @return				Logger Code.
	 */
	public static int d(String message) {
		// パラメータ表示
		int result;
		if(DEBUG_MODE){
			result = Log.d(LOG_TAG_KEY,getInfo() + message);
		}else {
			result = 0;
		}
		return result;
	}

	/**
	 * INFORMATION Log output.
	 * @param message		dump.
	 * @return				Logger Code.
	 */
	public static int i(String message) {
		// パラメータ表示
		int result;
		if(DEBUG_MODE){
			result = Log.i(LOG_TAG_KEY,getInfo() + message);
		}else {
			result = 0;
		}
		return result;
	}

	/**
	 * WARN Log output.
	 * @param message		dump.
	 * @return				Logger Code.
	 */
	public static int w(String message) {
		// パラメータ表示
		int result;
		if(DEBUG_MODE){
			result = Log.w(LOG_TAG_KEY,getInfo() + message);
		}else {
			result = 0;
		}
		return result;
	}

	/**
	 * ERROR Log output.
	 * @param message		dump.
	 * @return				Logger Code.
	 */
	public static int e(String message) {
		// パラメータ表示
		int result;
		if(DEBUG_MODE){
			result = Log.e(LOG_TAG_KEY,getInfo() + message);
		}else {
			result = 0;
		}
		return result;
	}

	/**
	 * DEBUG Log output without flag.
	 * @param message		dump.
	 * @return				Logger Code.
	 */
	public static int debug(String message) {
		// パラメータ表示
		return Log.e(LOG_TAG_KEY,getInfo() + message);
	}

	/**
	 * Exception data output.
	 * @param e				Exception Value.
	 */
	static void exception(Exception e) {
		// Ignores DEBUG_MODE: the exception and every stack frame are always written.
		Log.e(LOG_TAG_KEY, e.toString());
		StackTraceElement[] ste = e.getStackTrace();
		for(int i = 0;i < ste.length; i++) {
			Log.e(LOG_TAG_KEY, ste[i].toString());
		}
	}

	/**
	 * Information Log output.
	 * @return				Information String.
	 */
	private static String getInfo() {
		// 呼び出し元のスタックトレースを取得。
		StackTraceElement stack = Thread.currentThread().getStackTrace()[4];

		// ファイル名を取得(「.」前までを切り出し)。
		String file = stack.getFileName();
		// ファイル名から拡張子を抜く。
		Pattern p = Pattern.compile("[\\.]+");
		// Splits on runs of dots and keeps the first piece, e.g. "InitializeActivity.java" gives
		// "InitializeActivity".
		String[] temp = p.split(file);
		String file_simple = temp[0];

		// メソッド名を取得。
		String method   = stack.getMethodName();

		// 行番号を取得。
		int    line     = stack.getLineNumber();

		// E.g. "[InitializeActivity]handleMessage(501) ". This variant has no timestamp. The
		// caller frame is read at a fixed depth, so getInfo must be called straight from a public
		// log method, or the wrong caller is reported.
		return "[" + file_simple + "]" + method + "(" + line + ") ";
	}

}
