/*
 * Stand-in for the platform SDK's ad conversion reporter (no ad network can be had): a custom
 * event is taken and answered as sent.
 */
package com.ralnevan.android.ad;

import android.os.Handler;
import android.os.Looper;

import com.ralnevan.android.Error;

public class RalnevanAdEventReporter {

	public interface OnSendCustomEventComplete {
		void onSuccess();
		void onError(Error error);
	}

	public static void sendCustomEvent(String eventId, final OnSendCustomEventComplete onComplete) {
		new Handler(Looper.getMainLooper()).post(onComplete::onSuccess);
	}
}
