/*
 * Receives install broadcasts and hands the same Intent first to Adjust's referrer receiver and
 * then to TrackingReceiver. Both receivers are created new for each broadcast, so nothing is kept
 * between deliveries.
 */
package jp.obtarel.dot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.ralnevan.android.TrackingReceiver;

/*
 * インストール時のIntent受け取り
 */
public class DotInstallReceiver extends BroadcastReceiver {

	public void onReceive(Context context, Intent intent) {
		// 受け取ったIntentをAdjustSDKに引き渡す
		AdjustReferrerReceiver adjustReceiver = new AdjustReferrerReceiver();
		adjustReceiver.onReceive(context, intent);

		// 受け取ったIntentをMobageSDKに引き渡す
		TrackingReceiver ralnevanReceiver = new TrackingReceiver();
		ralnevanReceiver.onReceive(context, intent);
	}

}
