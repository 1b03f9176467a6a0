package com.ralnevan.android.notification;

import java.util.Map;

/**
 * Turns the dashboard notifications into onDashboardOpen and onDashboardDismiss; other types are
 * ignored.
 */
public abstract class RalnevanDashboardObserver implements Observer {

	/** Posted when a platform dashboard (profile, bank, portal, ...) is opened. */
	public static final int DASHBOARD_OPEN = 1;

	/** Posted when that dashboard is closed. */
	public static final int DASHBOARD_DISMISS = 2;

	public abstract void onDashboardOpen();

	public abstract void onDashboardDismiss();

	@Override
	public void onNotification(int type, Map<String, Object> userInfo) {
		switch (type) {
		case DASHBOARD_OPEN:
			onDashboardOpen();
			break;
		case DASHBOARD_DISMISS:
			onDashboardDismiss();
			break;
		}
	}
}
