package com.ralnevan.android.network;

import org.json.JSONObject;

/**
 * The outcome of one JSON-RPC call sent through RpcClient: exactly one of the three methods is
 * called. Subclasses override the ones they need; the others do nothing.
 */
public abstract class RpcCallback {

	/**
	 * The listener is the object the result is meant for; subclasses keep it themselves.
	 */
	protected RpcCallback(Object listener) {
	}

	/**
	 * The call succeeded; data is its result.
	 */
	public void onSuccess(JSONObject data) {
	}

	/**
	 * The server could not be reached or gave no usable answer.
	 */
	public void onFailure(Throwable exception, String responseText) {
	}

	/**
	 * The server answered with an error.
	 */
	public void onError(com.ralnevan.android.Error error, JSONObject data) {
	}
}
