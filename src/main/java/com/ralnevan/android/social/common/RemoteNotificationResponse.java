/*
 * Wraps the JSON result of a send call; toString prints it, or "null" when absent.
 */
package com.ralnevan.android.social.common;

import org.json.JSONObject;

/**
 * The server's answer to RemoteNotification.send.
 */
public class RemoteNotificationResponse {

	private final JSONObject data;

	public RemoteNotificationResponse(JSONObject data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return String.valueOf(data);
	}
}
