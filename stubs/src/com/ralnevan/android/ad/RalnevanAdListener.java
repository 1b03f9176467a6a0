/*
 * Stand-in for the platform SDK's ad listener (no ad network can be had): what the placeholder ads
 * of RalnevanAd report.
 */
package com.ralnevan.android.ad;

public interface RalnevanAdListener {
	void onReceiveAd(RalnevanAd ad);
	void onPresentScreen(RalnevanAd ad);
	void onLeaveApplication(RalnevanAd ad);
	void onFailedToReceiveAd(RalnevanAd ad, RalnevanAd.ErrorCode errorCode);
	void onDismissScreen(RalnevanAd ad);
}
