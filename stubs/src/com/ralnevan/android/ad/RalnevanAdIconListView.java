/*
 * Stand-in for the platform SDK's icon-list ad banner (no ad network can be had): a view showing
 * the placeholder text "Ad", loaded as RalnevanAd describes.
 */
package com.ralnevan.android.ad;

import android.app.Activity;
import android.view.Gravity;
import android.widget.TextView;

public class RalnevanAdIconListView extends TextView {

	private static final int HEIGHT_DP = 50;

	private final RalnevanAd ad = new RalnevanAd();
	private RalnevanAdListener listener;

	public RalnevanAdIconListView(Activity activity, RalnevanAd.FrameId frameId) {
		super(activity);
		setText("Ad");
		setGravity(Gravity.CENTER);
	}

	public static int getHeightPixels(Activity activity) {
		return Math.round(HEIGHT_DP * activity.getResources().getDisplayMetrics().density);
	}

	public void setAdListener(RalnevanAdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		ad.load(getContext(), listener);
	}
}
