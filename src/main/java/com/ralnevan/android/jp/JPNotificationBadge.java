package com.ralnevan.android.jp;

/**
 * The badge of unread platform notifications, refreshed on every resume. This client shows no
 * badge, so there is nothing to redraw.
 */
public class JPNotificationBadge {

	private static JPNotificationBadge instance = null;

	private JPNotificationBadge() {
	}

	public static synchronized JPNotificationBadge getInstance() {
		if (instance == null) {
			instance = new JPNotificationBadge();
		}
		return instance;
	}

	public void update() {
	}
}
