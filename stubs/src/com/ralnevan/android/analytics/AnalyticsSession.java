/*
 * Stand-in for the platform SDK's analytics session (no analytics server can be had): starting and
 * stopping it records nothing.
 */
package com.ralnevan.android.analytics;

import android.app.Activity;

public class AnalyticsSession {

	private static AnalyticsSession instance;

	public static void initialize(Activity activity) {
		instance = new AnalyticsSession();
	}

	/** Null before initialize. */
	public static AnalyticsSession getInstance() {
		return instance;
	}

	public void start() {
	}

	public void stop() {
	}
}
