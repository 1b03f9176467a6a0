/*
 * Lifecycle hooks named after the activity callbacks, each taking the activity; every body is
 * empty, so calling them does nothing.
 */
package jp.obtarel.platform;

import android.app.Activity;

public class PlatformTrackingReceiver {
	public static void onCreate(Activity activity) {
	}
	public static void onDestroy(Activity activity) {
	}
	public static void onPause(Activity activity) {
	}
	public static void onResume(Activity activity) {
	}
	public static void onStart(Activity activity) {
	}
	public static void onStop(Activity activity) {
	}
	public static void onRestart(Activity activity) {		
	}
}
