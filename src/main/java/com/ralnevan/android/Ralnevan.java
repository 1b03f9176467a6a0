package com.ralnevan.android;

import android.app.Activity;

import com.ralnevan.android.jp.JPLoginController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.SdkLog;

/**
 * The SDK's static entry points. initialize creates the platform; the lifecycle calls reach the
 * platform once it is initialized (an app may report its lifecycle before that) and always keep
 * ActivityStorage's current activity up to date; login, logout and splash go to the login
 * controller.
 */
public class Ralnevan {

	private static final String TAG = "Ralnevan";

	/**
	 * The platform region. The app's meta-data "region" holds the int: 1 is JP.
	 */
	public enum Region {
		JP(1);

		private final int value;

		private Region(int value) {
			this.value = value;
		}

		/**
		 * Returns null for an int that names no region.
		 */
		public static Region fromInt(int value) {
			for (Region region : values()) {
				if (region.value == value) {
					return region;
				}
			}
			return null;
		}
	}

	/**
	 * The platform server to use. toInt is the stored and passed form (ServerType in the app,
	 * the "RALNEVAN_SERVERMODE" preference); it is not the ordinal.
	 */
	public enum ServerMode {
		PRODUCTION(1),
		SANDBOX(2),
		RESERVED0(0),
		RESERVED4(4);

		private final int value;

		private ServerMode(int value) {
			this.value = value;
		}

		public int toInt() {
			return value;
		}

		/**
		 * An int that names no mode gives PRODUCTION.
		 */
		public static ServerMode fromInt(int value) {
			for (ServerMode mode : values()) {
				if (mode.value == value) {
					return mode;
				}
			}
			return PRODUCTION;
		}
	}

	/**
	 * The store the app is billed through, read from the marketCode element of
	 * assets/billing_config.xml.
	 */
	public enum MarketCode {
		RALNEVAN("ralnevan"),
		GOOGLE_ANDROID_MARKET("google");

		private final String code;

		private MarketCode(String code) {
			this.code = code;
		}

		/**
		 * Surrounding whitespace is ignored, and so is case; the constant's name is accepted as
		 * well as its code ("google" or "GOOGLE_ANDROID_MARKET"). Anything else gives RALNEVAN.
		 */
		public static MarketCode fromString(String text) {
			if (text != null) {
				String value = text.trim();
				for (MarketCode marketCode : values()) {
					if (marketCode.code.equalsIgnoreCase(value) || marketCode.name().equalsIgnoreCase(value)) {
						return marketCode;
					}
				}
			}
			SdkLog.warn(TAG, "Unknown market code:" + text);
			return RALNEVAN;
		}
	}

	/**
	 * Receives the login and splash events of the activity it was added for.
	 */
	public interface PlatformListener {
		void onLoginCancel();
		void onLoginComplete(String userId);
		void onLoginError(Error error);
		void onLoginRequired();
		void onSplashComplete();
	}

	public interface OnLogoutComplete {
		void onCancel();
		void onSuccess();
	}

	private Ralnevan() {
	}

	public static void initialize(Region region, int serverMode, String consumerKey, String consumerSecret,
			String appId, Activity activity, boolean showSplash) {
		initialize(region, ServerMode.fromInt(serverMode), consumerKey, consumerSecret, appId, activity, showSplash);
	}

	/**
	 * The activity becomes the host and the current activity before the platform initializes,
	 * since the platform reads it during initialization.
	 */
	public static void initialize(Region region, ServerMode serverMode, String consumerKey, String consumerSecret,
			String appId, Activity activity, boolean showSplash) {
		ActivityStorage storage = ActivityStorage.getInstance();
		storage.setActivity(activity);
		storage.setCurrentActivity(activity);

		RalnevanPlatform.createInstance().initialize(activity, appId, region, serverMode, consumerKey, consumerSecret, showSplash);
	}

	public static boolean isInitialized() {
		return RalnevanPlatform.hasInstance() && RalnevanPlatform.getInstance().getInitialized();
	}

	/**
	 * The activity last started or resumed; null when none is running.
	 */
	public static Activity getCurrentActivity() {
		return ActivityStorage.getInstance().getCurrentActivity();
	}

	public static void registerForRemoteNotification() {
		registerForRemoteNotification(false);
	}

	/**
	 * Sets up FCM, enables remote notifications and fetches the token, which is uploaded once it
	 * arrives. The fetch is asynchronous either way, so immediate changes nothing here.
	 */
	public static void registerForRemoteNotification(boolean immediate) {
		RalnevanPlatform.getInstance().initFirebase(false);
	}

	/*
	 * Lifecycle
	 */

	public static void onCreate(Activity activity) {
		if (isInitialized()) {
			RalnevanPlatform.getInstance().onCreate(activity);
		}
	}

	public static void onStart(Activity activity) {
		ActivityStorage.getInstance().setCurrentActivity(activity);
		if (isInitialized()) {
			RalnevanPlatform.getInstance().onStart(activity);
		}
	}

	public static void onResume(Activity activity) {
		ActivityStorage.getInstance().setCurrentActivity(activity);
		if (isInitialized()) {
			RalnevanPlatform.getInstance().onResume(activity);
		}
	}

	public static void onPause(Activity activity) {
		if (isInitialized()) {
			RalnevanPlatform.getInstance().onPause(activity);
		}
	}

	/**
	 * A stopped activity is no longer current, so nothing is running until another one starts.
	 */
	public static void onStop(Activity activity) {
		if (isInitialized()) {
			RalnevanPlatform.getInstance().onStop(activity);
		}
		clearCurrentActivity(activity);
	}

	public static void onRestart(Activity activity) {
		if (isInitialized()) {
			RalnevanPlatform.getInstance().onRestart(activity);
		}
	}

	public static void onDestroy(Activity activity) {
		if (isInitialized()) {
			RalnevanPlatform.getInstance().onDestroy(activity);
		}
		clearCurrentActivity(activity);
	}

	private static void clearCurrentActivity(Activity activity) {
		ActivityStorage storage = ActivityStorage.getInstance();
		if (storage.getCurrentActivity() == activity) {
			storage.setCurrentActivity(null);
		}
	}

	public static void addPlatformListener(Activity activity, PlatformListener listener) {
		RalnevanPlatform.getInstance().addPlatformListener(activity, listener);
	}

	/*
	 * Login, logout and splash
	 */

	public static void showLoginDialog(boolean cancelable) {
		try {
			((JPLoginController) LoginController.getInstance()).showLoginDialog(cancelable);
		} catch (SDKException e) {
			SdkLog.error(TAG, "showLoginDialog()", e);
		}
	}

	public static void showLogoutDialog(OnLogoutComplete onComplete) {
		try {
			LoginController.getInstance().logout(onComplete);
		} catch (SDKException e) {
			SdkLog.error(TAG, "showLogoutDialog()", e);
		}
	}

	public static void checkLoginStatus() {
		try {
			((JPLoginController) LoginController.getInstance()).checkLoginStatus();
		} catch (SDKException e) {
			SdkLog.error(TAG, "checkLoginStatus()", e);
		}
	}

	public static void hideSplashScreen() {
		try {
			((JPLoginController) LoginController.getInstance()).hideSplash();
		} catch (SDKException e) {
			SdkLog.error(TAG, "hideSplashScreen()", e);
		}
	}

	/*
	 * Platform information
	 */

	public static MarketCode getMarketCode() {
		return RalnevanPlatform.getInstance().getMarketCode();
	}

	public static String getSdkVersion() {
		return RalnevanPlatform.getInstance().getSdkVersion();
	}
}
