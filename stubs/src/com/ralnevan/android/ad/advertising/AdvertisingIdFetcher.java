/*
 * Stand-in for the platform SDK's advertising-id fetcher (Google Play services cannot be had here,
 * so there is no advertising id): the listener hears null, on the main looper.
 */
package com.ralnevan.android.ad.advertising;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class AdvertisingIdFetcher {

	public interface Listener {
		void onFetched(String advertisingId);
	}

	public static void fetch(Activity activity, final Listener listener) {
		new Handler(Looper.getMainLooper()).post(() -> listener.onFetched(null));
	}
}
