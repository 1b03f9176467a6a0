package com.ralnevan.android.utils;

import android.util.Log;

/**
 * The log of the SDK's bridges and notification code, written to android.util.Log under the
 * caller's tag. log() is an information message; d() and e() are the short forms.
 */
public class Logger {

	private Logger() {
	}

	public static void log(String tag, String message) {
		Log.i(tag, message);
	}

	public static void verbose(String tag, String message) {
		Log.v(tag, message);
	}

	public static void debug(String tag, String message) {
		Log.d(tag, message);
	}

	public static void warn(String tag, String message) {
		Log.w(tag, message);
	}

	public static void error(String tag, String message) {
		Log.e(tag, message);
	}

	public static void d(String tag, String message, Throwable tr) {
		Log.d(tag, message, tr);
	}

	public static void e(String tag, String message) {
		Log.e(tag, message);
	}
}
