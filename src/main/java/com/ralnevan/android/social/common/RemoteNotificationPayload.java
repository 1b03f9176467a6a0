package com.ralnevan.android.social.common;

import java.util.HashMap;
import java.util.Map;

/**
 * The content of one remote notification: the message, the style ("normal" or "largeIcon"), the
 * sound, the collapse key, the icon URL and extra key-value pairs for the app.
 */
public class RemoteNotificationPayload {

	private String message;
	private String style;
	private String sound;
	private String collapseKey;
	private String iconUrl;
	private Map<String, String> extras = new HashMap<String, String>();

	public RemoteNotificationPayload(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public String getSound() {
		return sound;
	}

	public void setSound(String sound) {
		this.sound = sound;
	}

	public String getCollapseKey() {
		return collapseKey;
	}

	public void setCollapseKey(String collapseKey) {
		this.collapseKey = collapseKey;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public Map<String, String> getExtras() {
		return extras;
	}

	public void setExtras(Map<String, String> extras) {
		this.extras = extras;
	}
}
