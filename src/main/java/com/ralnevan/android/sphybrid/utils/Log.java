/*
 * Wraps android.util.Log behind per-level switches and one process-wide output setting, and adds
 * helpers for Debug method tracing, heap dumps and runtime counters. A logging call writes only
 * when its level flag is set and remote_log is not printLog_None; printLog_Local and
 * printLog_Remote both go to android.util.Log unchanged. The tracing helpers share static counters
 * that name the output files, so start and stop calls must be paired for each trace to get its own
 * name.
 */
package com.ralnevan.android.sphybrid.utils;

import android.os.Debug;

import java.io.IOException;

public class Log {


	// setting flg
	private static boolean VERBOSE = false;
	/**
	 * With VERBOSE and DEBUG false and nothing in this class setting them, v and d write nothing,
	 * while INFO, WARN and ERR are on.
	 */
	private static boolean DEBUG = false;
	private static boolean INFO = true;
	private static boolean WARN = true;
	private static boolean ERR = true;

	public enum printLocation {
		printLog_None, printLog_Local, printLog_Remote
	}
   /**
    * This is static and unsynchronized, so one setDebugLogFlag call changes logging for every
    * caller in the process; it starts as printLog_Local.
    */
   static private printLocation remote_log = printLocation.printLog_Local;
	public static void setDebugLogFlag(printLocation location) {
		remote_log = location;
	}
	// DebugLogFlag
	public static boolean isShowDebugLog() {
		// Returns true for both Local and Remote, so it tells whether messages can print at all,
		// not which target is set; the level flags are not consulted.
		if (remote_log != printLocation.printLog_None) {
			return true;
		}
		return false;
	}

	public static void v(String tag, String msg) {

		if (VERBOSE) {
			// Local and Remote reach the same android.util.Log call, and only None drops the
			// message; the same switch recurs in each method below.
			switch (remote_log) {
			case printLog_Local:
				android.util.Log.v(tag, msg);
				break;
			case printLog_Remote:
				android.util.Log.v(tag, msg);
				break;
			case printLog_None:
			default:
				break;
			}
		}
	}

	public static void v(String tag, String msg, Throwable tr) {

		if (VERBOSE) {
			switch (remote_log) {
			case printLog_Local:
				android.util.Log.v(tag, msg, tr);
				break;
			case printLog_Remote:
				android.util.Log.v(tag, msg, tr);
				break;
			case printLog_None:
			default:
				break;
			}
		}
	}

	public static void d(String tag, String msg) {

		if (DEBUG) {
			switch (remote_log) {
			case printLog_Local:
				android.util.Log.d(tag, msg);
				break;
			case printLog_Remote:
				android.util.Log.d(tag, msg);
				break;
			case printLog_None:
			default:
				break;
			}
		}
	}

	public static void d(String tag, String msg, Throwable tr) {

		if (DEBUG) {
			switch (remote_log) {
			case printLog_Local:
				android.util.Log.d(tag, msg, tr);
				break;
			case printLog_Remote:
				android.util.Log.d(tag, msg, tr);
				break;
			case printLog_None:
			default:
				break;
			}
		}
	}

	public static void i(String tag, String msg) {

		if (INFO) {
			switch (remote_log) {
			case printLog_Local:
				android.util.Log.i(tag, msg);
				break;
			case printLog_Remote:
				android.util.Log.i(tag, msg);
				break;
			case printLog_None:
			default:
				break;
			}
		}
	}

	public static void i(String tag, String msg, Throwable tr) {

		if (INFO) {
			switch (remote_log) {
			case printLog_Local:
				android.util.Log.i(tag, msg, tr);
				break;
			case printLog_Remote:
				android.util.Log.i(tag, msg, tr);
				break;
			case printLog_None:
			default:
				break;
			}
		}
	}
	public static void w(String tag, String msg) {

		if (WARN) {
			switch (remote_log) {
			case printLog_Local:
				android.util.Log.w(tag, msg);
				break;
			case printLog_Remote:
				android.util.Log.w(tag, msg);
				break;
			case printLog_None:
			default:
				break;
			}
		}
	}

	public static void w(String tag, String msg, Throwable tr) {
		if (WARN) {
			switch (remote_log) {
			case printLog_Local:
				android.util.Log.w(tag, msg, tr);
				break;
			case printLog_Remote:
				android.util.Log.w(tag, msg, tr);
				break;
			case printLog_None:
			default:
				break;
			}
		}
	}

	public static void e(String tag, String msg) {
		if (ERR) {
			switch (remote_log) {
			case printLog_Local:
				android.util.Log.e(tag, msg);
				break;
			case printLog_Remote:
				android.util.Log.e(tag, msg);
				break;
			case printLog_None:
			default:
				break;
			}
		}
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (ERR) {
			switch (remote_log) {
			case printLog_Local:
				android.util.Log.e(tag, msg, tr);
				break;
			case printLog_Remote:
				android.util.Log.e(tag, msg, tr);
				break;
			case printLog_None:
			default:
				break;
			}
		}
	}

	/**
	 * Suffix for method-trace and heap-dump file names. A start only reads it and a stop advances
	 * it, so the first trace is kickmotorMethod0 and the next is kickmotorMethod1.
	 */
	public static int flg_MethodProfile = 0;
	public static void startMethodTracing() {
		Debug.startMethodTracing("kickmotorMethod" + flg_MethodProfile);
	}

	/**
	 * Must follow startMethodTracing. Incrementing after the stop gives the next trace a fresh
	 * name, and a start without a stop leaves the counter unchanged.
	 */
	public static void stopMethodTracing() {
		Debug.stopMethodTracing();
		flg_MethodProfile++;
	}

	/**
	 * This is a separate counter, so load-URL trace files number independently of the method
	 * traces.
	 */
	public static int flg_loadURL = 0;
	public static void startLoadURLTracing() {
		Debug.startMethodTracing("kickmotorLoadURL" + flg_loadURL);
	}

	public static void stopLoadURLTracing() {
		Debug.stopMethodTracing();
		flg_loadURL++;
	}

	public static void startNativeTracing() {
		Debug.startNativeTracing();
	}

	/**
	 * Also advances flg_MethodProfile, so a native trace shifts the number used by the next method
	 * trace and heap dump.
	 */
	public static void stopNativeTracing() {
		Debug.stopNativeTracing();
		flg_MethodProfile++;
	}

	static public void showMemoryInfo() {

	}

	/**
	 * Reads the counter without advancing it, so two dumps with no stop between them get the same
	 * name; IOException from the dump passes to the caller.
	 */
	public static void dumpHprofData() throws IOException {
		Debug.dumpHprofData("kickmotorProfile" + flg_MethodProfile);
	}

	/**
	 * Logs each Debug counter at error level under the tag kickmotor_profile, calling
	 * android.util.Log directly, so neither the level flags nor remote_log silence it.
	 */
	public static void getResulrofProfile() {
		android.util.Log.e("kickmotor_profile", "getBinderDeathObjectCount::"
				+ Debug.getBinderDeathObjectCount());
		android.util.Log.e("kickmotor_profile", "getBinderLocalObjectCount::"
				+ Debug.getBinderLocalObjectCount());
		android.util.Log.e("kickmotor_profile", "getBinderProxyObjectCount::"
				+ Debug.getBinderProxyObjectCount());
		android.util.Log.e("kickmotor_profile",
				"getBinderReceivedTransactions::"
						+ Debug.getBinderReceivedTransactions());
		android.util.Log.e("kickmotor_profile", "getBinderSentTransactions::"
				+ Debug.getBinderSentTransactions());
		android.util.Log.e("kickmotor_profile", "getGlobalAllocCount::"
				+ Debug.getGlobalAllocCount());
		android.util.Log.e("kickmotor_profile", "getGlobalAllocSize::"
				+ Debug.getGlobalAllocSize());
		android.util.Log.e("kickmotor_profile", "getGlobalClassInitCount::"
				+ Debug.getGlobalClassInitCount());
		android.util.Log.e("kickmotor_profile", "getGlobalClassInitTime::"
				+ Debug.getGlobalClassInitTime());
		android.util.Log.e("kickmotor_profile",
				"getGlobalExternalAllocCount::"
						+ Debug.getGlobalExternalAllocCount());
		android.util.Log.e("kickmotor_profile",
				"getGlobalExternalAllocSize::"
						+ Debug.getGlobalExternalAllocSize());
		android.util.Log.e("kickmotor_profile",
				"getGlobalExternalFreedCount::"
						+ Debug.getGlobalExternalFreedCount());
		android.util.Log.e("kickmotor_profile",
				"getGlobalExternalFreedSize::"
						+ Debug.getGlobalExternalFreedSize());
		android.util.Log.e("kickmotor_profile", "getGlobalFreedCount::"
				+ Debug.getGlobalFreedCount());
		android.util.Log.e("kickmotor_profile", "getGlobalFreedSize::"
				+ Debug.getGlobalFreedSize());
		android.util.Log.e("kickmotor_profile",
				"getGlobalGcInvocationCount::"
						+ Debug.getGlobalGcInvocationCount());
		android.util.Log.e("kickmotor_profile", "getLoadedClassCount::"
				+ Debug.getLoadedClassCount());
	}

	/**
	 * One counter is shared by the process: constructInstructionCount resets and starts it and
	 * showInstructionCount reads it, so a second construct call discards earlier counts.
	 */
	static Debug.InstructionCount icount = new Debug.InstructionCount();
	static public void constructInstructionCount() {
		icount.resetAndStart();
	}

	static public void showInstructionCount() {
		// Prints with System.out only when collect reports success, bypassing this class's level
		// checks.
		if (icount.collect()) {
			System.out.println("Total instructions executed: "
					+ icount.globalTotal());
			System.out.println("Method invocations: "
					+ icount.globalMethodInvocations());
		}
	}
}
