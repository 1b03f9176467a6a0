package com.ralnevan.android.notification;

import java.util.Map;

/**
 * Receives the notifications posted through NotificationCenter, on the main thread.
 */
public interface Observer {

	void onNotification(int type, Map<String, Object> userInfo);
}
