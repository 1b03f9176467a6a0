/*
 * Stand-in for the platform SDK's analytics event reporter (no analytics server can be had): it
 * only keeps the context and the tracking URL it is given.
 */
package com.ralnevan.android.analytics;

import android.content.Context;

public class EventReporter {

	private static Context context;
	private static String trackingUrl;

	public static void initialize(Context context, String trackingUrl) {
		EventReporter.context = context;
		EventReporter.trackingUrl = trackingUrl;
	}
}
