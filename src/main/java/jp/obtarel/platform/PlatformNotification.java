package jp.obtarel.platform;

/**
 * A platform notification (such as the user logging out). It carries nothing the app reads.
 */
public class PlatformNotification {
}
