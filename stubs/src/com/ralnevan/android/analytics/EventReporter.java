/*
 * Stand-in for the platform SDK's analytics event reporter (no analytics server can be had): there
 * is nowhere to report to, so initialize does nothing.
 */
package com.ralnevan.android.analytics;

import android.content.Context;

public class EventReporter {

	public static void initialize(Context context, String trackingUrl) {
	}
}
