/*
 * Stand-in for the platform SDK's pop-up ad (no ad network can be had): a dialog showing the
 * placeholder text "Ad" and a Close button, loaded as RalnevanAd describes; showing it reports
 * onPresentScreen and dismissing it onDismissScreen.
 */
package com.ralnevan.android.ad;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RalnevanAdPopupDialog extends Dialog {

	private final RalnevanAd ad = new RalnevanAd();
	private RalnevanAdListener listener;

	public RalnevanAdPopupDialog(Activity activity, RalnevanAd.FrameId frameId) {
		this(activity, "Ad");
	}

	protected RalnevanAdPopupDialog(Activity activity, String title) {
		super(activity);
		setTitle(title);
		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(activity);
		text.setText("Ad");
		content.addView(text);
		Button close = new Button(activity);
		close.setText("Close");
		close.setOnClickListener(view -> dismiss());
		content.addView(close);
		setContentView(content);
		setOnShowListener(dialog -> listener.onPresentScreen(ad));
		setOnDismissListener(dialog -> listener.onDismissScreen(ad));
	}

	public void setAdListener(RalnevanAdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		ad.load(getContext(), listener);
	}
}
