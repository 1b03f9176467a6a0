/*
 * Stand-in for the platform SDK's offerwall (no ad network can be had): the placeholder ad dialog
 * of RalnevanAdPopupDialog under the title "Offerwall".
 */
package com.ralnevan.android.ad;

import android.app.Activity;

public class RalnevanAdOfferwall extends RalnevanAdPopupDialog {

	public RalnevanAdOfferwall(Activity activity, RalnevanAd.FrameId frameId) {
		super(activity, "Offerwall");
	}
}
