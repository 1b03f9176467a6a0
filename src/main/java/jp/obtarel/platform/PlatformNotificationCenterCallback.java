package jp.obtarel.platform;

/**
 * Receives the platform's "user logged out" notification
 * (PlatformProxy.addObserver_AuthNotifications_UserLogout).
 */
public interface PlatformNotificationCenterCallback {
	void onPlatformNotificationReceived(PlatformNotification notification);
}
