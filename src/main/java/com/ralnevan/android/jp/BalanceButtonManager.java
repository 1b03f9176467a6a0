package com.ralnevan.android.jp;

import com.ralnevan.android.RalnevanPlatform;
import com.ralnevan.android.social.BalanceButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the balance buttons a host hands to the SDK (UnityProxy.addBalanceButton). It is only
 * available once the SDK is ready.
 */
public class BalanceButtonManager {

	private static BalanceButtonManager instance = null;

	private final List<BalanceButton> buttons = new ArrayList<BalanceButton>();

	private BalanceButtonManager() {
	}

	/**
	 * Throws IllegalStateException until Ralnevan has finished initializing.
	 */
	public static synchronized BalanceButtonManager getInstance() {
		if (!RalnevanPlatform.hasInstance() || !RalnevanPlatform.getInstance().getSdkReady()) {
			throw new IllegalStateException("Ralnevan system is not ready.");
		}
		if (instance == null) {
			instance = new BalanceButtonManager();
		}
		return instance;
	}

	public synchronized void addBalanceButton(BalanceButton button) {
		buttons.add(button);
	}
}
