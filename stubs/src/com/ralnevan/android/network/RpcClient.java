/*
 * Stand-in for the platform SDK's JSON-RPC client (no platform server can be had): the
 * remotenotification methods are answered here, keeping the uploaded token and the enabled flag in
 * memory; any other method is a bad request. Answers come on the main
 * looper.
 */
package com.ralnevan.android.network;

import android.os.Handler;
import android.os.Looper;

import com.ralnevan.android.Error;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.ErrorMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RpcClient {

	private Object token;
	private boolean remoteNotificationsEnabled = true;

	public void send(String method, JSONObject params, final RpcCallback callback) throws SDKException {
		final JSONObject result = new JSONObject();
		boolean known = true;
		try {
			switch (method) {
			case "remotenotification.updateToken":
				token = params.get("token");
				break;
			case "remotenotification.getRemoteNotificationsEnabled":
				result.put("enabled", remoteNotificationsEnabled);
				break;
			case "remotenotification.setRemoteNotificationsEnabled":
				remoteNotificationsEnabled = params.getBoolean("enabled");
				break;
			case "remotenotification.send":
				break;
			default:
				known = false;
			}
		} catch (JSONException e) {
			known = false;
		}
		final boolean answered = known;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (answered) {
				callback.onSuccess(result);
			} else {
				callback.onError(new Error(ErrorMap.BAD_REQUEST), null);
			}
		});
	}
}
