package com.ralnevan.android.utils;

/**
 * Build constants of the SDK, logged at initialize and reported to the game page (sdkVer).
 */
public class BuildInfo {

	private static final String TARGET = "native";
	private static final String SDK_VERSION = "1.0.0";
	private static final String BUILD_HASH = "local";

	private BuildInfo() {
	}

	/** The kind of client the SDK is built for. */
	public static String getTarget() {
		return TARGET;
	}

	public static String getSdkVersion() {
		return SDK_VERSION;
	}

	/** The revision the SDK was built from. */
	public static String getBuildHash() {
		return BUILD_HASH;
	}
}
