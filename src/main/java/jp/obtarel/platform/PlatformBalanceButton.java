package jp.obtarel.platform;

import android.view.ViewGroup;

import com.ralnevan.android.social.BalanceButton;

/**
 * Holds the SDK's balance (coin) button. The layout adds the view itself (the Button field); the
 * other calls are forwarded to it.
 */
public class PlatformBalanceButton {
	public final BalanceButton Button;

	public PlatformBalanceButton(BalanceButton button) {
		Button = button;
	}

	public void setClickable(boolean clickable) {
		Button.setClickable(clickable);
	}

	public void setLayoutParams(ViewGroup.LayoutParams params) {
		Button.setLayoutParams(params);
	}

	public void setVisibility(int visibility) {
		Button.setVisibility(visibility);
	}

	/**
	 * Re-reads the balance into the button (on resume and after every purchase).
	 */
	public void update() {
		Button.update();
	}
}
