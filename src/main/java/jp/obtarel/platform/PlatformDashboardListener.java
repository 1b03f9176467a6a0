package jp.obtarel.platform;

/**
 * Told when the platform dashboard opens and when it is dismissed (see
 * PlatformProxy.setPlatformDashboardListener).
 */
public interface PlatformDashboardListener {
	void onReceiveDashboardOpen();

	void onReceiveDashboardDismiss();
}
