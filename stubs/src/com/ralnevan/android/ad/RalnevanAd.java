/*
 * Stand-in for the platform SDK's ad unit (no ad network can be had): a placeholder ad that
 * "loads" whenever the device has a network and fails with NETWORK_ERROR when it has none.
 */
package com.ralnevan.android.ad;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class RalnevanAd {

	public enum FrameId {
		FRAME_0,
		FRAME_1,
		FRAME_2
	}

	public enum ErrorCode {
		NETWORK_ERROR,
		INVALID_RESPONSE
	}

	/** The load shared by the ad views: answers the listener on the main looper. */
	void load(Context context, final RalnevanAdListener listener) {
		NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		final boolean connected = network != null && network.isConnected();
		new Handler(Looper.getMainLooper()).post(() -> {
			if (connected) {
				listener.onReceiveAd(this);
			} else {
				listener.onFailedToReceiveAd(this, ErrorCode.NETWORK_ERROR);
			}
		});
	}
}
