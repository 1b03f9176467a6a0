package com.ralnevan.android.jp;

import com.ralnevan.android.notification.NotificationCenter;

/**
 * The JP region's setup, run by RalnevanPlatform at initialize.
 */
public class JPInitializer {

	private JPInitializer() {
	}

	/**
	 * Starts the NotificationCenter, so observers (the app's dashboard observer) can be added
	 * right after Ralnevan.initialize.
	 */
	public static void initialize() {
		NotificationCenter.init();
	}
}
