package com.ralnevan.android.jp.social.notification;

import android.content.Context;
import android.content.Intent;

import com.ralnevan.android.fcm.RemoteNotificationController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.network.RpcCallback;
import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.social.common.RemoteNotificationResponse;
import com.ralnevan.android.utils.ErrorMap;
import com.ralnevan.android.utils.RpcClientFactory;
import com.ralnevan.android.utils.SdkLog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JP implementation of RemoteNotification. Receiving goes through RemoteNotificationController;
 * sending and the user's enabled flag are JSON-RPC calls to the platform server. Each call ends in
 * exactly one callback: a transport failure gives NETWORK_UNAVAILABLE, a request that cannot be
 * built BAD_REQUEST, an SDK that is not initialized RALNEVAN_NOT_INITIALIZED, and a server error
 * is passed on as the server gave it.
 */
public class RemoteNotificationImpl {

	private static final String TAG = "RemoteNotification";

	private RemoteNotificationImpl() {
	}

	public static void setListener(RemoteNotification.RemoteNotificationListener listener) {
		RemoteNotificationController.setListener(listener);
	}

	public static void setRemoteNotificationClient(RemoteNotification.RemoteNotificationClient client) {
		RemoteNotificationController.setClient(client);
	}

	public static RemoteNotificationPayload extractPayloadFromIntent(Intent intent) {
		return RemoteNotificationController.parsePayload(intent);
	}

	public static void displayStatusBarNotification(Context context, Intent intent) {
		RemoteNotificationController.showNotification(context, intent, null);
	}

	/**
	 * Sends the payload to every device of the user. The payload travels with the same keys an
	 * incoming message carries (message, style, sound, collapseKey, iconUrl, extras).
	 */
	public static void send(String userId, RemoteNotificationPayload payload, final RemoteNotification.OnSendComplete pendingEvent) {
		try {
			JSONObject params = new JSONObject();
			params.put("appId", "@app");
			params.put("userId", userId);
			params.put("payload", toJson(payload));
			RpcClientFactory.getClient(false).send("remotenotification.send", params, new RpcCallback(pendingEvent) {
				@Override
				public void onSuccess(JSONObject data) {
					pendingEvent.onSuccess(new RemoteNotificationResponse(data));
				}

				@Override
				public void onFailure(Throwable exception, String responseText) {
					SdkLog.error(TAG, "send() could not reach the server.", exception);
					pendingEvent.onError(new com.ralnevan.android.Error(ErrorMap.NETWORK_UNAVAILABLE, exception));
				}

				@Override
				public void onError(com.ralnevan.android.Error error, JSONObject data) {
					SdkLog.error(TAG, "send() failed: " + error);
					pendingEvent.onError(error);
				}
			});
		} catch (JSONException e) {
			pendingEvent.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST, e));
		} catch (SDKException e) {
			pendingEvent.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
		}
	}

	/**
	 * Asks the server whether the signed-in user receives remote notifications.
	 */
	public static void getRemoteNotificationsEnabled(final RemoteNotification.OnGetRemoteNotificationsEnabledComplete pendingEvent) {
		try {
			JSONObject params = new JSONObject();
			params.put("appId", "@app");
			params.put("userId", "@me");
			RpcClientFactory.getClient(false).send("remotenotification.getRemoteNotificationsEnabled", params, new RpcCallback(pendingEvent) {
				@Override
				public void onSuccess(JSONObject data) {
					try {
						pendingEvent.onSuccess(data.getBoolean("enabled"));
					} catch (JSONException e) {
						SdkLog.error(TAG, "getRemoteNotificationsEnabled() got no flag: " + data, e);
						pendingEvent.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST, e));
					}
				}

				@Override
				public void onFailure(Throwable exception, String responseText) {
					SdkLog.error(TAG, "getRemoteNotificationsEnabled() could not reach the server.", exception);
					pendingEvent.onError(new com.ralnevan.android.Error(ErrorMap.NETWORK_UNAVAILABLE, exception));
				}

				@Override
				public void onError(com.ralnevan.android.Error error, JSONObject data) {
					SdkLog.error(TAG, "getRemoteNotificationsEnabled() failed: " + error);
					pendingEvent.onError(error);
				}
			});
		} catch (JSONException e) {
			pendingEvent.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST, e));
		} catch (SDKException e) {
			pendingEvent.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
		}
	}

	/**
	 * Tells the server whether the signed-in user receives remote notifications.
	 */
	public static void setRemoteNotificationsEnabled(boolean enabled, final RemoteNotification.OnSetRemoteNotificationsEnabledComplete pendingEvent) {
		try {
			JSONObject params = new JSONObject();
			params.put("appId", "@app");
			params.put("userId", "@me");
			params.put("enabled", enabled);
			RpcClientFactory.getClient(false).send("remotenotification.setRemoteNotificationsEnabled", params, new RpcCallback(pendingEvent) {
				@Override
				public void onSuccess(JSONObject data) {
					pendingEvent.onSuccess();
				}

				@Override
				public void onFailure(Throwable exception, String responseText) {
					SdkLog.error(TAG, "setRemoteNotificationsEnabled() could not reach the server.", exception);
					pendingEvent.onError(new com.ralnevan.android.Error(ErrorMap.NETWORK_UNAVAILABLE, exception));
				}

				@Override
				public void onError(com.ralnevan.android.Error error, JSONObject data) {
					SdkLog.error(TAG, "setRemoteNotificationsEnabled() failed: " + error);
					pendingEvent.onError(error);
				}
			});
		} catch (JSONException e) {
			pendingEvent.onError(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST, e));
		} catch (SDKException e) {
			pendingEvent.onError(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
		}
	}

	/**
	 * The extras go as one JSON string, as an incoming message carries them. Unset fields are
	 * left out.
	 */
	private static JSONObject toJson(RemoteNotificationPayload payload) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("message", payload.getMessage());
		json.put("style", payload.getStyle());
		json.put("sound", payload.getSound());
		json.put("collapseKey", payload.getCollapseKey());
		json.put("iconUrl", payload.getIconUrl());
		Map<String, String> extras = payload.getExtras();
		if (extras != null && !extras.isEmpty()) {
			json.put("extras", new JSONObject(extras).toString());
		}
		return json;
	}
}
