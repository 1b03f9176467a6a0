package com.ralnevan.android.jp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's push token as registered with the platform (remotenotification.updateToken).
 */
public class RemoteNotificationToken {

	private final String token;
	private final String deviceId;
	private final String appId;
	private final String type;

	/**
	 * @param deviceId the hashed device id
	 * @param type the push service, "FCM"
	 */
	public RemoteNotificationToken(String token, String deviceId, String appId, String type) {
		this.token = token;
		this.deviceId = deviceId;
		this.appId = appId;
		this.type = type;
	}

	/**
	 * {"token":..., "deviceId":..., "appId":..., "type":...}
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("token", token);
		json.put("deviceId", deviceId);
		json.put("appId", appId);
		json.put("type", type);
		return json;
	}
}
