/*
 * Stand-in for the platform SDK's analytics session (no analytics server can be had): it only
 * keeps whether the session is running.
 */
package com.ralnevan.android.analytics;

import android.app.Activity;

public class AnalyticsSession {

	private static AnalyticsSession instance;

	private boolean running = false;

	public static void initialize(Activity activity) {
		instance = new AnalyticsSession();
	}

	/** Null before initialize. */
	public static AnalyticsSession getInstance() {
		return instance;
	}

	public void start() {
		running = true;
	}

	public void stop() {
		running = false;
	}
}
