/*
 * Static wrappers over android.util.Log, one pair per level except debug; the two-argument form
 * logs the message, and the three-argument form passes a Throwable so Log appends its stack trace.
 */
package com.ralnevan.android.utils;

import android.util.Log;

/**
 * The SDK core's log, written to android.util.Log under the caller's tag.
 */
public class SdkLog {

	private SdkLog() {
	}

	public static void verbose(String tag, String message) {
		Log.v(tag, message);
	}

	public static void verbose(String tag, String message, Throwable tr) {
		Log.v(tag, message, tr);
	}

	public static void debug(String tag, String message) {
		Log.d(tag, message);
	}

	public static void info(String tag, String message) {
		Log.i(tag, message);
	}

	public static void info(String tag, String message, Throwable tr) {
		Log.i(tag, message, tr);
	}

	public static void warn(String tag, String message) {
		Log.w(tag, message);
	}

	public static void warn(String tag, String message, Throwable tr) {
		Log.w(tag, message, tr);
	}

	public static void error(String tag, String message) {
		Log.e(tag, message);
	}

	/**
	 * HashUtils and HashGenerator call this form from their catch blocks, so the cause of a null
	 * hash shows in the log.
	 */
	public static void error(String tag, String message, Throwable tr) {
		Log.e(tag, message, tr);
	}
}
