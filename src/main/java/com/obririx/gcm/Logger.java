package com.obririx.gcm;

import android.util.Log;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

public class Logger {

	// Change to your unity log tag
	private static String LOG_TAG_KEY = "Unity";
	private static boolean DEBUG_MODE = false;

	public static void setDebugMode(boolean enabled) {
		DEBUG_MODE = enabled;
		i("DEBUG_MODE : " + enabled);
	}

	public static void setLogTag(String tag) {
		LOG_TAG_KEY = tag;
	}

	/**
	 * Log at Verbose level.
	 *
	 * @param msg
	 * @return Log function returns
	 */
	public static int v(final String msg) {
		if (DEBUG_MODE) {
			return Log.v(LOG_TAG_KEY, getInfo() + msg);
		}
		return 0;
	}

	/**
	 * Log at Debug level.
	 *
	 * @param msg
	 * @return Log function returns
	 */
	public static int d(final String msg) {
		if (DEBUG_MODE) {
			return Log.d(LOG_TAG_KEY, getInfo() + msg);
		}
		return 0;
	}

	/**
	 * Log at Info level.
	 *
	 * @param msg
	 * @return Log function returns
	 */
	public static int i(final String msg) {
		if (DEBUG_MODE) {
			return Log.i(LOG_TAG_KEY, getInfo() + msg);
		}
		return 0;
	}

	/**
	 * Log at Warning level.
	 *
	 * @param msg
	 * @return Log function returns
	 */
	public static int w(final String msg) {
		if (DEBUG_MODE) {
			return Log.w(LOG_TAG_KEY, getInfo() + msg);
		}
		return 0;
	}

	/**
	 * Log at Error level.
	 *
	 * @param msg
	 *
	 * @return Log function returns
	 */
	public static int e(final String msg) {
		if (DEBUG_MODE) {
			return Log.e(LOG_TAG_KEY, getInfo() + msg);
		}
		return 0;
	}

	/**
	 * Log exception
	 *
	 * @param ex
	 */
	static void exception(final Exception ex) {
		Log.e(LOG_TAG_KEY, ex.toString());
		for (final StackTraceElement element : ex.getStackTrace()) {
			Log.e(LOG_TAG_KEY, element.toString());
		}
	}

	/**
	 * Get Running info
	 *
	 * @return String
	 */
	private static String getInfo() {
		final StackTraceElement trace = Thread.currentThread().getStackTrace()[4];

		final String file = trace.getFileName();
		Pattern pt = Pattern.compile("[\\.]+");
		final String output = pt.split(file)[0];

		final String method = trace.getMethodName();
		final int line = trace.getLineNumber();

		final long t = System.currentTimeMillis();
		final Date d = new Date(t);
		final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		final String dateString = sdf.format(d);

		return ( dateString + " [" + output + "]" + method + "(" + line + ") ");
	}

}
