package jp.valdelix.sdk.common.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.PrintStream;
import java.io.PrintWriter;

import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixSettings;

/**
 * This class defined some static methods for logging.
 */
public class LogUtils {
	/**
	 * The value of log level.
	 */
	protected enum LogLevel {
		v,
		d,
		i,
		w,
		e
	}

	/**
	 * Gets current class name and method name
	 * @return String as format like, SampleClass.sampleMethod; the package name will be discarded.
	 */
	public static String logLabel() {
		// The fixed depth counts the frames this call chain puts above the caller, including
		// debug(String), so adding or removing a wrapper between the caller and getStackTrace
		// shifts which frame gets named.
		return logLabel(5);
	}


	/**
	 * Returns "" outside a debug environment or when the stack trace is empty. A depth past the
	 * end of the trace is clamped to the outermost frame instead of throwing.
	 */
	public static String logLabel(int stack) {

		String label = "";

		// Skipping here avoids walking the stack when the result would only be dropped by log().
		if(!isDebugEnvironment())
			return label;

		StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();

		StackTraceElement element = null;
		if(stackTraceElements.length == 0) {
			element = null;
		} else if(stackTraceElements.length <= stack) {
			element = stackTraceElements[stackTraceElements.length - 1];
		} else {
			element = stackTraceElements[stack];
		}

		if(element == null)
			return label;

		// lastIndexOf gives -1 for a class with no package, so the +1 keeps the whole name;
		// "jp.a.Outer$Inner" with method "run" becomes "Outer$Inner.run".
		label = element.getClassName().substring(element.getClassName().lastIndexOf(".") + 1) + "." + element.getMethodName();
		return label;
	}

	/**
	 * Outputs log with {@link android.util.Log#DEBUG} level, the log tag will be taken by
	 * callee.
	 * @param msg - The message you would like logged.
	 *
	 * @see #logLabel()
	 * @see #d(String, String)
	 */
	public static void debug(String msg) {

		// Each call gets its own timestamp, so every line that ps() writes carries a separate
		// time.
		String message = "[" + Utils.getTimeString() + "] " + msg;
		d(logLabel(), message);
	}

	/**
	 * Check if the application is in debug environment.
	 * @return true if it's in debug environment. Return false if it's not in debug environment.
	 */
	protected static boolean isDebugEnvironment() {
		// RELEASE always disables logging, even when the debug flag is set. DEVELOP and SANDBOX
		// always enable it, and any other environment follows ValdelixSettings.isDebug().
		boolean isDebug = false;

		if (ValdelixSettings.getEnvironment() != ValdelixConsts.Environment.RELEASE) {
			if (ValdelixSettings.getEnvironment() == ValdelixConsts.Environment.DEVELOP) {
				isDebug = true;
			} else if (ValdelixSettings.getEnvironment() == ValdelixConsts.Environment.SANDBOX) {
				isDebug = true;
			} else if (ValdelixSettings.isDebug()) {
				isDebug = true;
			}
		}
		return isDebug;
	}

	/**
	 * v
	 * Send a {@link android.util.Log#VERBOSE} log message.
	 * @param tag - Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param msg - The message you would like logged.
	 *
	 * @see android.util.Log#v(String, String)
	 */
	public static int v(String tag, String msg) {
		// Like the other level wrappers, this returns whatever android.util.Log returns, or 0 when
		// logging is suppressed.
		return log(LogLevel.v, tag, msg, /* throwable = */null);
	}

	/**
	 * v
	 * Send a {@link android.util.Log#VERBOSE} log message and log the exception.
	 * @param tag - Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param msg - The message you would like logged.
	 *
	 * @see android.util.Log#v(String, String, Throwable)
	 */
	public static int v(String tag, String msg, Throwable throwable) {
		return log(LogLevel.v, tag, msg, throwable);
	}

	/**
	 * d
	 * Send a {@link android.util.Log#DEBUG} log message.
	 * @param tag - Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param msg - The message you would like logged.
	 *
	 * @see android.util.Log#d(String, String)
	 */
	public static int d(String tag, String msg) {
		return log(LogLevel.d, tag, msg, /* throwable = */null);
	}

	/**
	 * d
	 * Send a {@link android.util.Log#DEBUG} log message and log the exception.
	 * @param tag - Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param msg - The message you would like logged.
	 *
	 * @see android.util.Log#d(String, String, Throwable)
	 */
	public static int d(String tag, String msg, Throwable throwable) {
		return log(LogLevel.d, tag, msg, throwable);
	}

	/**
	 * i
	 * Send a {@link android.util.Log#INFO} log message.
	 * @param tag - Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param msg - The message you would like logged.
	 *
	 * @see android.util.Log#i(String, String)
	 */
	public static int i(String tag, String msg) {
		return log(LogLevel.i, tag, msg, /* throwable = */null);
	}

	/**
	 * i
	 * Send a {@link android.util.Log#INFO} log message and log the exception.
	 * @param tag - Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param msg - The message you would like logged.
	 *
	 * @see android.util.Log#i(String, String, Throwable)
	 */
	public static int i(String tag, String msg, Throwable throwable) {
		return log(LogLevel.i, tag, msg, throwable);
	}

	/**
	 * w
	 * Send a {@link android.util.Log#WARN} log message.
	 * @param tag - Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param msg - The message you would like logged.
	 *
	 * @see android.util.Log#w(String, String)
	 */
	public static int w(String tag, String msg) {
		return log(LogLevel.w, tag, msg, /* throwable = */null);
	}

	/**
	 * w
	 * Send a {@link android.util.Log#WARN} log message and log the exception.
	 * @param tag - Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param msg - The message you would like logged.
	 *
	 * @see android.util.Log#w(String, String, Throwable)
	 */
	public static int w(String tag, String msg, Throwable throwable) {
		return log(LogLevel.w, tag, msg, throwable);
	}

	/**
	 * e
	 * Send a {@link android.util.Log#ERROR} log message.
	 * @param tag - Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param msg - The message you would like logged.
	 *
	 * @see android.util.Log#e(String, String)
	 */
	public static int e(String tag, String msg) {
		return log(LogLevel.e, tag, msg, /* throwable = */null);
	}

	/**
	 * e
	 * Send a {@link android.util.Log#ERROR} log message and log the exception.
	 * @param tag - Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param msg - The message you would like logged.
	 *
	 * @see android.util.Log#e(String, String, Throwable)
	 */
	public static int e(String tag, String msg, Throwable throwable) {
		return log(LogLevel.e, tag, msg, throwable);
	}

	/**
	 * log
	 * Send a log messages and log the exception.
	 * @param logLevel - This param indicate the log messages which level we what to log, {@link LogLevel}.
	 * @param tag - Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param msg - The message you would like logged.
	 * @param throwable - An exception you would like logged.
	 */
	protected static int log(LogLevel logLevel, String tag, String msg, Throwable throwable) {
		if (isDebugEnvironment()) {
			// A null logLevel makes this enum switch throw NullPointerException, but only in a
			// debug environment.
			switch (logLevel) {
		    	case v: return (throwable == null ? Log.v(tag, msg) : Log.v(tag, msg, throwable));
		    	case d: return (throwable == null ? Log.d(tag, msg) : Log.d(tag, msg, throwable));
		    	case i: return (throwable == null ? Log.i(tag, msg) : Log.i(tag, msg, throwable));
		    	case w: return (throwable == null ? Log.w(tag, msg) : Log.w(tag, msg, throwable));
		    	case e: return (throwable == null ? Log.e(tag, msg) : Log.e(tag, msg, throwable));
			    // Only reached if a constant is added to LogLevel without a matching case, in
			    // which case nothing is logged and 0 is returned.
			    default:
			    	break;
			}
		}
		// Callers get 0 both when logging is suppressed and when the level is not handled.
		return 0;
	}

	/**
	 * printStackTrace
	 * Send the stack trace of the exception, it will be logged with {@link android.util.Log#DEBUG} level.
	 * @param throwable - The exception you want to log stack trace.
	 *
	 * @see #ps(Throwable)
	 */
	public static void printStackTrace(Throwable throwable) {
		ps(throwable);
	}

	/**
	 * printStackTrace
	 * Prints this {@code Throwable} and its backtrace to the specified
	 * print stream.
	 *
	 * @param throwable - The throwable you want to printstack trace.
	 * @param s - {@code PrintStream} to use for output
	 */
	public static void printStackTrace(Throwable throwable, PrintStream s) {
		printStackTrace(throwable, s, null);
	}

	/**
	 * printStackTrace
	 * Prints this {@code Throwable} and its backtrace to the specified
	 * print writer.
	 *
	 * @param throwable - The throwable you want to printstack trace.
	 * @param s - {@code PrintWriter} to use for output
	 */
	public static void printStackTrace(Throwable throwable, PrintWriter s) {
		printStackTrace(throwable, null, s);
	}

	/**
	 * ps
	 * Send the stack trace of the exception, it will be logged with {@link android.util.Log#DEBUG} level.
	 * @param throwable - The exception you want to log stack trace.
	 *
	 * @see #debug(String)
	 */
	protected static void ps(Throwable throwable) {
		if (isDebugEnvironment()) {
			// A null throwable throws NullPointerException here, but only in a debug environment.
			// Only this throwable's own frames are written, not those of its causes.
			StackTraceElement[] elements = throwable.getStackTrace();
			// With a null message this prints "ClassName: null", because string concatenation
			// turns null into "null".
			debug(throwable.getClass().getName() + ": " + throwable.getMessage());
			for (StackTraceElement element : elements) {
				String declaringClass = element.getClassName();
				String methodName = element.getMethodName();
				String fileName = element.getFileName();
				// May be negative when the frame has no line information; it is printed as is
				// whenever a file name exists.
				int lineNumber = element.getLineNumber();
				StringBuilder traceInfo = new StringBuilder();
				traceInfo.append("   at ");
				traceInfo.append(declaringClass);
				if (!TextUtils.isEmpty(methodName)) {
					traceInfo.append(".");
					traceInfo.append(methodName);
				}
				traceInfo.append("(");
				if (!TextUtils.isEmpty(fileName)) {
					traceInfo.append(fileName);
					traceInfo.append(":");
					traceInfo.append(lineNumber);
				} else {
					traceInfo.append("unknown source");
				}
				traceInfo.append(")");
				// Each frame is a separate DEBUG entry whose tag comes from logLabel(), not a
				// single multi-line entry.
				debug(traceInfo.toString());
			}
		}
	}

	/**
	 * printStackTrace
	 * Send the stack trace of the exception to PrintStream or PrintWriter.
	 * @param throwable - The throwable you want to printstack trace.
	 * @param s - {@code PrintStream} to use for output, can be null
	 * @param w -  {@code PrintWriter} to use for output, can be null if param s isn't null
	 */
	protected static void printStackTrace(Throwable throwable, PrintStream s, PrintWriter w) {
		if (isDebugEnvironment()) {
			// When both a stream and a writer are given, only the stream is used. When neither is
			// given, Throwable's default output is used.
			if (s != null) {
				throwable.printStackTrace(s);
			} else if (w != null) {
				throwable.printStackTrace(w);
			} else {
				throwable.printStackTrace();
			}
		}
	}
}
