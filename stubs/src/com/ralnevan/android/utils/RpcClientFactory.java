/*
 * Stand-in for the platform SDK's JSON-RPC client factory (no platform server can be had): hands
 * out the one local RpcClient once the SDK is initialized.
 */
package com.ralnevan.android.utils;

import com.ralnevan.android.RalnevanPlatform;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.network.RpcClient;

public class RpcClientFactory {

	private static final RpcClient client = new RpcClient();

	/** ssl is not used: the answers are local. */
	public static RpcClient getClient(boolean ssl) throws SDKException {
		if (!RalnevanPlatform.hasInstance()) {
			throw new SDKException("Ralnevan is not initialized");
		}
		return client;
	}
}
