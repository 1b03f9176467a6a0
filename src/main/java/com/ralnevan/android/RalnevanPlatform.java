/*
 * Keeps one process-wide platform object that, once initialized on the UI thread, gathers device
 * and app identifiers and picks the region context, server config and factories. It then forwards
 * activity lifecycle and dialog calls to a lifecycle controller. initialize must run first,
 * because it creates the listener map and the controller that the listener, dialog and lifecycle
 * methods use. Listeners are grouped per activity, dropped when that activity is destroyed, and
 * read for ActivityStorage's current activity. Static helpers parse XML assets for the billing
 * market code, a key-value config and the messaging sender id; the sender id falls back to a
 * server mode saved in shared preferences.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Xml;
import android.view.KeyEvent;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.ralnevan.android.ad.advertising.AdvertisingIdFetcher;
import com.ralnevan.android.analytics.AnalyticsSession;
import com.ralnevan.android.analytics.EventReporter;
import com.ralnevan.android.fcm.RemoteNotificationController;
import com.ralnevan.android.jp.JPExtensionFactory;
import com.ralnevan.android.jp.JPInitializer;
import com.ralnevan.android.jp.JPLifecycleController;
import com.ralnevan.android.jp.JPLoginController;
import com.ralnevan.android.jp.JPNotificationBadge;
import com.ralnevan.android.jp.JPRegionContext;
import com.ralnevan.android.jp.JPServerConfig;
import com.ralnevan.android.jp.JPServiceFactory;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.BuildInfo;
import com.ralnevan.android.utils.HashGenerator;
import com.ralnevan.android.utils.RegionContext;
import com.ralnevan.android.utils.SdkLog;
import com.ralnevan.android.utils.UuidProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RalnevanPlatform {

	/**
	 * Receives each activity lifecycle callback and dialog request that the platform forwards;
	 * initializeInternal installs a JPLifecycleController as the one in use.
	 */
	public interface LifecycleController {	

		void onStart(Activity current);
		void onStop(Activity current);
		void onResume(Activity current);
		void onPause(Activity current);
		void onDestroy(Activity current);
		void onRestart(Activity current);
		void onCreate(Activity current);
		
		void showDialog(Service.OnDialogComplete handler) throws SDKException; 
		void showNamedDialog(String dialogName, Service.OnDialogComplete handler) throws SDKException;
		void dismissDialog(Service.OnDialogComplete handler) throws SDKException;
		
	}

	/**
	 * Set by createInstance, which replaces any earlier object; getInstance, hasInstance and the
	 * static helpers read it.
	 */
	private static RalnevanPlatform instance = null;
	
	/**
	 * Starts at 0; applyPlayableWithoutLogin sets it to 1 when the config enables play without
	 * login, and setLoginState lets callers change it.
	 */
	private int loginState;
	/**
	 * Null until initializeInternal runs, so the dialog and lifecycle forwarding methods need
	 * initialize to have completed.
	 */
	private LifecycleController controller;
	
	private int pendingCode;
	
	public static RalnevanPlatform createInstance() {
		instance = new RalnevanPlatform();
		return instance;
	}

	public static boolean hasInstance() {
		return instance != null;
	}
	
	/**
	 * Logs with a new exception to record the caller's stack, but still returns null when
	 * createInstance has not run.
	 */
	public static RalnevanPlatform getInstance() {
		if (instance == null) {
			SdkLog.info("Platform", "Platform's instance is not created yet.", new IllegalStateException());
		}
		return instance;
	}
	
	
	private Object syncLock = null;
	
	private boolean sdkFlag;
	
	private String appId;
	private String androidId;
	private String deviceId;
	private String uuid;
	private String carrierName;
	private String macAddress;
	
	private int versionCode;
	private String versionName;
	/**
	 * The activity passed to initialize, used by startAnalytics and the advertising-id callback;
	 * other methods read ActivityStorage's current activity instead.
	 */
	private Activity currentActivity;
	
	/**
	 * Maps each activity to its own listener set. It is created in initializeInternal, so the
	 * listener methods require initialize to have run, and it is changed only inside synchronized
	 * methods.
	 */
	private HashMap<Activity, Set<Ralnevan.PlatformListener>> listenersByActivity;

	/**
	 * Set by detectMarketCode; stays RALNEVAN unless billing_config.xml names another code.
	 */
	private Ralnevan.MarketCode marketCode;

	private String generatedHash;

	/**
	 * False until the last step of initializeInternal, where it turns true even if controller
	 * setup threw.
	 */
	private boolean sdkReady;

	private Ralnevan.ServerMode serverMode;

	private Ralnevan.Region region;

	/**
	 * Becomes true at the start of initializeInternal and stays true; getCurrentListeners checks
	 * it before reading the map.
	 */
	private boolean initialized;
	
	/**
	 * Package-private; createInstance calls it and publishes the result. Identifiers, the listener
	 * map and the controller stay null until initialize.
	 */
	RalnevanPlatform() {
		sdkFlag = false;
		loginState = 0;
		marketCode = Ralnevan.MarketCode.RALNEVAN;
		pendingCode = -1;
		syncLock = null;
		initialized = false;
	}

	public
	int getSplashLayoutId() {
		return findResourceId("ralnevan_splash", "layout");
	}
	
	public
	int getCoinIconId() {
		return findResourceId("ralnevan_coin_white", "drawable");
	}
	
	public
	int getGcIconId() {
		return findResourceId("ralnevan_gc_icon", "drawable");
	}
	
	/**
	 * Looks the name up in the current activity's package. getIdentifier returns 0 when nothing
	 * matches, for example a missing ralnevan_splash layout, and that 0 is returned after a
	 * warning. Needs ActivityStorage to hold a current activity.
	 */
	private
	int findResourceId(String resourceName, String resourceType) {
		int result = 0;
		
		Activity activity = ActivityStorage.getInstance().getCurrentActivity();
		Resources res = activity.getResources();
		result = res.getIdentifier(resourceName, resourceType, activity.getPackageName());

		if (result == 0) {
			SdkLog.warn("Platform", "Could not found resource id for "+resourceName+":"+resourceType+":"+activity.getPackageName());
		}
		
		return result;
	}
	
	/**
	 * Runs initializeInternal on the UI thread and blocks the caller until it finishes, so the
	 * state is complete on return. When called from the UI thread, runOnUiThread runs the task at
	 * once, and the latch is already at zero when await is reached.
	 */
	public void initialize(final Activity activity, String appId, Ralnevan.Region region, Ralnevan.ServerMode serverMode,
			String appKey, String appSecret, final boolean showMoSyncSplash) {
		
		// Initialize in UI thread.
		
		final CountDownLatch latch;
		try {
			latch = new CountDownLatch(1);
			
			activity.runOnUiThread(new Runnable() {

				public void run() {
					initializeInternal(activity, appId, region, serverMode, appKey, appSecret, showMoSyncSplash);
					latch.countDown();
				}
			});
			
			// If the wait is interrupted, the trace is printed and the method returns, possibly
			// before setup has finished.
			latch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Order matters. Fields and the region context are set first, and loadMacAddress must precede
	 * resolveDeviceId, which reads macAddress. The listener map and controller are created before
	 * sdkReady turns true at the end. Only region JP installs a region context; any other region
	 * is logged and setup continues.
	 */
	private void initializeInternal(Activity activity, String appId, Ralnevan.Region region, Ralnevan.ServerMode serverMode,
			String appKey, String appSecret, boolean showMoSyncSplash) {
		
		currentActivity = activity;
		this.appId = appId;
		this.serverMode = serverMode;
		this.region = region;
		initialized = true;

		switch(region) {
		case JP: {
			RegionContext.set(JPRegionContext.create());
			break;
		}
		default:
			SdkLog.error("Platform", "unknown region:" + region);
		   	break;
		}
		JPServerConfig serverOptions = new JPServerConfig();
		serverOptions.setServerMode(serverMode);
		// Persisting the mode lets the static getFcmSenderId choose a default later without
		// needing this instance.
		saveServerMode(activity.getApplicationContext(), serverMode);
		
		loadMacAddress(activity);
		resolveDeviceId(activity);
		loadUuid(activity, region);
		loadCarrierName(activity);
		loadAppVersion(activity);
		detectMarketCode(activity, region);
		loadAndroidId(activity);
		generateHash(appId, appSecret);
		applyPlayableWithoutLogin();

		JPInitializer.initialize();
		
		// A new map here drops any listeners registered by an earlier initialize call.
		listenersByActivity = new HashMap<Activity, Set<Ralnevan.PlatformListener>>();
		controller = new JPLifecycleController(activity);
		// Held false for the rest of setup; the final step sets it true.
		sdkReady = false;
		
		// Replaces any earlier session and stores the app key and secret as the OAuth consumer key
		// and secret.
		SdkSession.createInstance().applyIdentifiers(appKey, appSecret);
		
		JPServerConfig env = new JPServerConfig();
		env.setServerMode(serverMode);
		ServerConfig.setInstance(env);
		
		try {
			final JPLoginController loginController = new JPLoginController();
			// The advertising id is fetched asynchronously. Whenever the callback fires, the
			// initialize report is prepared and sent on the UI thread; the id value itself is not
			// passed on here.
			AdvertisingIdFetcher.fetch(this.currentActivity, new AdvertisingIdFetcher.Listener() {
				@Override
				public void onFetched(String advertisingId) {
					SdkLog.verbose("Platform", "getAdvertisingInfo for reportInitializeWithHttpClient");
					currentActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							loginController.prepareInitializeReport();
							loginController.reportInitializeWithHttpClient();
						}
					});
				}
			});
			loginController.setAppCredentials(appKey, appSecret);
			
			if (showMoSyncSplash) {
				// The splash id comes through getInstance, so the singleton must already exist; an
				// unknown layout yields id 0.
				loginController.showSplash(RalnevanPlatform.getInstance().getSplashLayoutId());
			}
			LoginController.setInstance(loginController);
			ServiceFactory.setInstance(new JPServiceFactory());
			ExtensionFactory.setInstance(new JPExtensionFactory());
		} catch (SDKException e) {
			SdkLog.warn("Platform", "initialize error:", e);
		}
		
		// for logging
		SdkLog.info("Platform","Client Type:\t" + BuildInfo.getTarget());
		SdkLog.info("Platform","SDK Version:\t" + BuildInfo.getSdkVersion());
		SdkLog.info("Platform","Build Hash:\t\t" + BuildInfo.getBuildHash());
		SdkLog.info("Platform","Server Mode:\t" + serverMode+"("+serverMode.ordinal()+")");
		SdkLog.info("Platform","App ID:\t\t\t" + appId);
		SdkLog.info("Platform","OS Type:\t\tandroid");
		
		setSdkReady(true);
	}
	
	/**
	 * Starts analytics only when the server config supplies a non-empty analytics URL. The
	 * reporter is bound to the application context of the activity saved by initialize, so
	 * initialize must run first. An SDKException from the config lookup is printed and analytics
	 * stays off.
	 */
	public void startAnalytics(Activity activity) {
		try {
			String trackingUrl = ServerConfig.getInstance().getAnalyticsUrl();
			if (trackingUrl != null && trackingUrl.length() > 0) {
				EventReporter.initialize(currentActivity.getApplicationContext(), trackingUrl);
				AnalyticsSession.initialize(activity);
				AnalyticsSession.getInstance().start();
			} else {
				SdkLog.verbose("Platform", "The server doesn't support analytics.");
			}
		} catch (SDKException e) {
			e.printStackTrace();
		}
		
	}
	
	public void setSdkReady(boolean sdkReady) {
		this.sdkReady = sdkReady;
	}
	
	public boolean getSdkReady() {
		return sdkReady;
	}
	
	public String getAppId() {
		return appId;
	}
	
	public String getPackageName() {
		// Read from the current activity's component, not from the activity passed to initialize.
		Activity act = ActivityStorage.getInstance().getCurrentActivity();
		return act.getComponentName().getPackageName();
	}

	/*
	 * androidId
	 */

	public void loadAndroidId(Activity activity) {
		androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A null from the settings provider is stored as an empty string, so the field is non-null
		// after the call.
		if (androidId == null) {
			androidId = "";
		}
	}
	
	/*
	 * deviceId
	 */
	
	public String getDeviceId() {
		return deviceId;
	}
	
	public void resolveDeviceId(Activity activity) {
		
		// Uses macAddress as loaded by loadMacAddress, so that call must come first. On API 23 and
		// above macAddress is empty, so the UUID path is taken.
		if (macAddress != null && macAddress.length() > 0) {
			deviceId = macAddress; // use Mac Address
			return;
		}

		
		SdkLog.info("Platform", "device has no Telephony or Wifi id");
		
		// Without a MAC address, the device id falls back to a UUID.
		String generatedUuid = generateUuid(activity);
		// A null UUID falls back to a fixed literal, so deviceId is non-null after this method.
		if (generatedUuid == null) {
			SdkLog.error("Platform", "Unexpected error:UUID is null.");
			deviceId = "DEAD-BEEF";
		} else {
			deviceId = generatedUuid; // use UUID
		}
	}

	/*
	 * carrierName
	 */
	public String getCarrierName() {
		return carrierName;
	}
	
	public void loadCarrierName(Activity activity) {

		String operatorName = null;
		TelephonyManager tm = (TelephonyManager)activity.getSystemService(Activity.TELEPHONY_SERVICE);
		operatorName = tm.getNetworkOperatorName();
		// A null or empty operator name is stored as unknown, so carrierName is never empty after
		// the call.
		if (operatorName == null || operatorName.length() <= 0) {
			operatorName = "unknown";
		}
		carrierName = operatorName;

	}
	
	
	/*
	 * macAddress
	 */
	public void loadMacAddress(Activity activity) {
		
		int sdkVersion = Build.VERSION.SDK_INT;
		
		// From Android M onward the MAC is not read at all and an empty string is stored, which
		// sends resolveDeviceId to the UUID path.
		if ( sdkVersion >= Build.VERSION_CODES.M) { 
			macAddress = "";
			return;
		}
		
		try {
			WifiManager manager = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			macAddress = manager.getConnectionInfo().getMacAddress();
		} catch (SecurityException ex) {
			SdkLog.info("Platform",
					"Could not get MAC Address.  The app does not have ACCESS_WIFI_STATE permission.");
			SdkLog.verbose("Platform", "The exception is:", ex);
		}
		
		if (macAddress == null) {
			macAddress = "";
		}
		
	}

	
	
	/*
	 * uuid
	 */
	
	public String getUuid() {
		return uuid;
	}
	
	private void loadUuid(Activity activity, Ralnevan.Region region) {
		
		String generatedUuid = generateUuid(activity);
		// Unlike resolveDeviceId, a null UUID leaves uuid as an empty string rather than a
		// literal.
		if (generatedUuid == null) {
			SdkLog.error("Platform", "Unexpected error:UUID is null.");
			uuid = "";
		} else {
			uuid = generatedUuid; // use UUID
		}
	}
	
	public String generateUuid(Context context) {
		return UuidProvider.getInstance().getUuid(context);
	}
	
	/*
	 * getGeneratedHash 
	 */
	public String getGeneratedHash() {
		return generatedHash;
	}
	
	public void generateHash(String appId, String appSecret) {
		// Passes the app secret and the prefixed app id to HashGenerator; for appId 123 the second
		// argument is sdk_string_for_generate_hash:123. A null or empty result is stored as an
		// empty string.
		String generatedHash = HashGenerator.generate(appSecret, "sdk_string_for_generate_hash:" + appId);

		if (TextUtils.isEmpty(generatedHash)) {
			generatedHash = "";
		}
		this.generatedHash = generatedHash;
	}
	
	public String getSdkVersion() {
		return BuildInfo.getSdkVersion();
	}
	
	/*
	 * versionCode / versionName
	 */

	public int 	 getVersionCode()	{ return versionCode; }
	public String  getVersionName()	{ return versionName; }

	public void loadAppVersion(Activity activity) {
	    String packageName = activity.getPackageName();
	    SdkLog.debug("Platform", "calcAppVersion:Application's package name=" + packageName);
	    // If the package lookup fails, versionCode and versionName keep their previous values, 0
	    // and null on a fresh instance, and the log below prints that value.
	    try {
	        PackageInfo pi =
	            activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
	        this.versionCode = pi.versionCode;
	        this.versionName = pi.versionName;
	    } catch(PackageManager.NameNotFoundException e) {
	        SdkLog.warn("Platform", "AppVersion error:" + packageName, e);
	    }

	    SdkLog.debug("Platform", "calcAppVersion:Application version=" + versionCode);

	}
	
	public static String getDevice() {
		return Build.DEVICE;
	}
	
	public static String getCpuAbi() {
		return Build.CPU_ABI;
	}
	
	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}
	
	
	/*
	 * generic listener controller.
	 */
	public synchronized void addPlatformListener(Activity activity, Ralnevan.PlatformListener listener)
			throws IllegalArgumentException {

		// Rejects a null listener before touching the map; the map itself exists only after
		// initialize.
		if (listener == null) {
			throw new IllegalArgumentException("listener is null.");
		}

		// Creates the per-activity set on first use. Duplicates are found through the listener's
		// equals and hashCode and are skipped with a warning.
		Set<Ralnevan.PlatformListener> currentSet = listenersByActivity.get(activity);
		if (currentSet == null) {
			currentSet = new HashSet<Ralnevan.PlatformListener>();
			listenersByActivity.put(activity, currentSet);
		}
		
		if (currentSet.contains(listener)) {
			SdkLog.warn("Platform", "Skipping duplicated addPlatformListener("+activity+", "+listener);
			return;
		}

		currentSet.add(listener);
	}
	
	/**
	 * Returns the live set for ActivityStorage's current activity, or null when not initialized or
	 * nothing is registered for it; getListenerSnapshot copies it under the lock.
	 */
	protected Set<Ralnevan.PlatformListener> getCurrentListeners() {
		Set<Ralnevan.PlatformListener> listeners = null;
		Activity activity = null;

		if (initialized) {
			activity = ActivityStorage.getInstance().getCurrentActivity();
			listeners = listenersByActivity.get(activity);
			if (listeners == null) {
				SdkLog.warn("Platform", "Please setup login listener.");
			}
		} else {
			SdkLog.warn("Platform", "Please initialize Ralnevan.");
		}

		return listeners;
	}

	/**
	 * Never returns null: an empty set is returned when getCurrentListeners finds none, and the
	 * copy can be iterated while listeners are added or removed.
	 */
	public synchronized Set<Ralnevan.PlatformListener> getListenerSnapshot() {
		Set<Ralnevan.PlatformListener> listeners = getCurrentListeners();
		Set<Ralnevan.PlatformListener> snapshot = new HashSet<Ralnevan.PlatformListener>();

		if (listeners != null) {
			snapshot.addAll(listeners);
		}

		return snapshot;
	}
	
	/**
	 * An unknown activity is only logged, and removing a listener that is not in the set changes
	 * nothing. An emptied set stays in the map until the activity is destroyed.
	 */
	public synchronized void removePlatformListener(Activity activity, Ralnevan.PlatformListener listener) {
		
		try {
			Set<Ralnevan.PlatformListener> set = listenersByActivity.get(activity);
			if (set == null) {
				SdkLog.warn("Platform", "The activity("+activity+") is not handled in Ralnevan Native SDK.");
				return;
			}
			set.remove(listener);
		} catch (Exception e) {
			SdkLog.error("Platform", "json serialize error:" + e.getMessage());
		}
	}

	/**
	 * Drops the whole set for a destroyed activity, so the map no longer holds a reference to it;
	 * a missing entry is only logged.
	 */
	private synchronized void removeActivityListeners(final Activity activity) {
		Set<Ralnevan.PlatformListener> removed = listenersByActivity.remove(activity);
		if (removed == null) {
			SdkLog.warn("Platform", "We could not find the activity to remove:" + activity);
		} else {
			for (Ralnevan.PlatformListener listener : removed) {
				SdkLog.debug("Platform", "REMOVED: " + listener);
			}
		}
	}

	/**
	 * called when splash is complete.
	 */
	public void notifySplashComplete() {
		// Notifies listeners of every registered activity, not just the current one. Copies are
		// iterated, so a listener may add or remove listeners.
		for (Set<Ralnevan.PlatformListener> listeners : new ArrayList<Set<Ralnevan.PlatformListener>>(listenersByActivity.values())) {
			for (Ralnevan.PlatformListener listener : new ArrayList<Ralnevan.PlatformListener>(listeners)) {
				listener.onSplashComplete();
			}
		}
	}
	
	/**
	 * Requires createInstance to have run, and reflects the code chosen by detectMarketCode during
	 * initialize.
	 */
	public static boolean isGoogleMarket() {
		RalnevanPlatform instance = RalnevanPlatform.getInstance();
		return instance.getMarketCode() == Ralnevan.MarketCode.GOOGLE_ANDROID_MARKET;
	}

	/**
	 * Showing a dialog.
	 * @param onDialogComplete
	 * @throws SDKException
	 */
	public void showDialog(Service.OnDialogComplete onDialogComplete) throws SDKException {
		// Delegates to the controller installed by initialize; the dismiss and named variants
		// below do the same.
		controller.showDialog(onDialogComplete);
	}

	public void dismissDialog(Service.OnDialogComplete onDialogComplete) throws SDKException {
		controller.dismissDialog(onDialogComplete);
	}

	public void showNamedDialog(String dialogName, Service.OnDialogComplete onDialogComplete) throws SDKException {
		controller.showNamedDialog(dialogName, onDialogComplete);
	}
	
	
	public Ralnevan.MarketCode getMarketCode() {
		return marketCode;
	}

	/**
	 * Reads assets/billing_config.xml, where the text of a marketCode element sets the market code
	 * and the last one found wins. A missing file, a setInput failure or any exception during
	 * parsing resets the code to RALNEVAN, discarding a value already read. The text is passed to
	 * fromString untrimmed.
	 */
	public void detectMarketCode(Activity activity, Ralnevan.Region region) {

		// This local default is used only on the failure paths. On success the field is set
		// directly, so with no marketCode element the field keeps its earlier value, RALNEVAN on a
		// fresh instance.
		Ralnevan.MarketCode marketCode = Ralnevan.MarketCode.RALNEVAN;
		int eventType = 0;
		String key = "";
		XmlPullParser parser = null;

		parser = Xml.newPullParser();
		AssetManager assets = activity.getResources().getAssets();

		InputStream in = null;
		try {
			in = assets.open("billing_config.xml");
		} catch (IOException e) {
			SdkLog.verbose("Platform", "Billing configuration file not found.", e);
			this.marketCode = marketCode;
			return;
		}

		InputStreamReader reader = new InputStreamReader(in);

		try {
			parser.setInput(reader);
		} catch (XmlPullParserException e) {
			SdkLog.verbose("Platform", "Billing configuration file parse error.", e);
			this.marketCode = marketCode;
			return;
		}

		try {
			eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					// Remembers the latest start-tag name so that the following text can be
					// matched to it; for example, <marketCode>X</marketCode> passes X to
					// fromString.
					key = parser.getName();
					break;

				case XmlPullParser.TEXT:
					String value = parser.getText();
					// Whitespace-only text, such as indentation between tags, is skipped here.
					if (value.trim().length() != 0) {
						if (key.equals("marketCode")) {
							this.marketCode = Ralnevan.MarketCode.fromString(value);
						}
					}
					break;
				}

				eventType = parser.next();
			}
		} catch (Exception e) {
			SdkLog.warn("Platform", "Billing configuration file parse error.", e);
			this.marketCode = marketCode;
			return;
		}

		SdkLog.debug("Platform", "calcMarketCode:Application's market code=" + this.marketCode);
	}

	
	/*
	* state transition methods
	*/
	public void setLoginState(int state) {
		loginState = state;
	}

	public int getLoginState() {
		return loginState;
	}

	public void onStart(Activity current) {
		controller.onStart(current);
	}

	public void onStop(Activity current) {
		controller.onStop(current);
	}
	
	public void onResume(Activity current) {
		// Each failure is contained: a LoginController or badge error is logged, and the
		// controller and analytics steps still run. Analytics resumes only if a session exists.
		try {
			LoginController.getInstance().resume();
		}
		catch(SDKException e) {
			SdkLog.error("Platform", "LoginController.onResume() failure.");
		}
		
		try {
			JPNotificationBadge.getInstance().update();
		}
		catch (RuntimeException r) {
			SdkLog.debug("Platform", "Could not update notification badge.");
		}
		
		controller.onResume(current);
		
		AnalyticsSession analytics = AnalyticsSession.getInstance();
		if (analytics != null) {
			analytics.start();
		}
	}

	public void onPause(Activity current) {
		// The controller is told first, then analytics stops, mirroring the order in onResume.
		controller.onPause(current);
		
		AnalyticsSession analytics = AnalyticsSession.getInstance();
		if (analytics != null) {
			analytics.stop();
		}
	}

	public void onDestroy(Activity current) {
		// Listeners for the activity are dropped before the controller sees the destroy.
		removeActivityListeners(current);
		controller.onDestroy(current);
	}

	public void onRestart(Activity current) {
		controller.onRestart(current);
	}

	public void onCreate(Activity current) {
		controller.onCreate(current);
	}

	public static boolean shouldSuppressKeyEvent(KeyEvent event) {
		// Returns true only for a long-pressed menu key on the one model named below; every other
		// event passes through.
		String model = Build.MODEL;

		if (model.equals("SC-03D") && event.getKeyCode() == KeyEvent.KEYCODE_MENU
				&& (event.getFlags() & KeyEvent.FLAG_LONG_PRESS) != 0) {
			SdkLog.debug("Platform", model + ":Suppressing LONG PRESS MENU key event.");
			return true;
		}

		return false;
	}
	
	private static final String SERVERMODE_PREF_KEY = "com.dena.servermode";
	private static final String RALNEVAN_SERVERMODE_KEY = "RALNEVAN_SERVERMODE";
	
	private void saveServerMode(Context context, Ralnevan.ServerMode serverMode) {
		SharedPreferences.Editor edit = context.getSharedPreferences(SERVERMODE_PREF_KEY, Activity.MODE_PRIVATE).edit();
		edit.putInt(RALNEVAN_SERVERMODE_KEY, serverMode.toInt());
		// commit writes synchronously, so loadServerMode sees the value as soon as this returns.
		edit.commit();
		SdkLog.verbose("Platform", "ServerMode : " + serverMode.toString());
	}
	
	private static Ralnevan.ServerMode loadServerMode(Context context) {
		// Static so that it works without an instance; defaults to PRODUCTION when nothing was
		// saved.
		return Ralnevan.ServerMode.fromInt(context.getSharedPreferences(SERVERMODE_PREF_KEY, Activity.MODE_PRIVATE).getInt(RALNEVAN_SERVERMODE_KEY, Ralnevan.ServerMode.PRODUCTION.toInt()));
	}
	
	// Uses fcm_sender_id from ralnevan_config.xml if present, otherwise a default per server mode.
	public static String getFcmSenderId(Context context) {
		Map<String, String> map = parseConfigXml(context, "ralnevan_config.xml");
		String fcmSenderId = "";
		// A missing or unparsable config file counts as no entry. Server modes other than the four
		// listed give an empty string.
		if (map != null && map.containsKey("fcm_sender_id")) {
			fcmSenderId = map.get("fcm_sender_id");
		}
		else {
			Ralnevan.ServerMode serverMode = loadServerMode(context);
			switch(serverMode) {
			case PRODUCTION:
				fcmSenderId = "YOUR_PRODUCTION_FCM_SENDER_ID";
				break;
			case SANDBOX:
				fcmSenderId = "YOUR_SANDBOX_FCM_SENDER_ID";
				break;
			case RESERVED0:
				fcmSenderId = "YOUR_RESERVED0_FCM_SENDER_ID";
				break;
			case RESERVED4:
				fcmSenderId = "YOUR_RESERVED4_FCM_SENDER_ID";
				break;
			default:
				break;
			}
		}
		return fcmSenderId;
	}
	
	/**
	 * Collects each string element with a name attribute into a map; <resources><string
	 * name="a">1</string></resources> gives a=1. Returns null for a null context or assets, a
	 * missing file or any parse error. Returns an empty map when nothing matches, and a later
	 * duplicate name overwrites an earlier one.
	 */
	public static Map<String,String> parseConfigXml(Context context, String filename) {
		XmlPullParser parser = Xml.newPullParser();
		if (context != null && context.getResources() != null && context.getResources().getAssets() != null) {
			AssetManager assets = context.getResources().getAssets();

			InputStream in = null;
			try {
				in = assets.open(filename);
			} catch (IOException e) {
				SdkLog.verbose("Platform", "File not found:"+filename, e);
				return null;
			}

			InputStreamReader reader = new InputStreamReader(in);

			try {
				parser.setInput(reader);
			} catch (XmlPullParserException e) {
				SdkLog.verbose("Platform", "File parse error:" + filename, e);
				return null;
			}

			int eventType = 0;
			int nameLevel = 0;
			String key = "";
			Map<String, String> datamap = new HashMap<String, String>();

			try {
				eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						if (parser.getName().equals("string")) {
							key = parser.getAttributeValue(null, "name");
							if (key != null) {
								// Records the depth of the string tag. Pull-parser text inside it
								// reports the same depth, so text at other depths, such as
								// whitespace between elements, is ignored.
								nameLevel = parser.getDepth();
							}
						}
						break;

					case XmlPullParser.TEXT: {
						if (parser.getDepth() != nameLevel) {
							break;
						}
						String value = parser.getText();
						// A blank or absent name attribute never produces an entry; the value is
						// stored untrimmed.
						if (key != null && key.trim().length() != 0 ) {
							SdkLog.verbose("Platform", "new key-value:"+key+":"+value);
							datamap.put(key, value);
						}
						break;
						}
					}
					
					eventType = parser.next();
				}
			} catch (Exception e) {
				SdkLog.warn("Platform", "File parse error:"+filename, e);
				return null;
			} finally {
				try {
					// Closing the reader also closes the asset stream it wraps, after both a
					// finished and a failed parse loop.
					reader.close();
				} catch (IOException e) {
				}
			}
			return datamap;
			
		}

		SdkLog.verbose("Platform", "Application assets is null");
		return null;
	}

	public void setPendingCode(int pendingCode) {
		this.pendingCode = pendingCode;
	}

	/**
	 * When secondaryApp is false, the default FirebaseApp is created only if no app exists yet.
	 * When true, an app named "<package>.mbga_fcm" is created unless one with that name exists.
	 * Both checks matter because FirebaseApp.initializeApp throws if the name is already taken.
	 */
	public void initFirebase(boolean secondaryApp)
	{
		final String secondaryAppSuffix = ".mbga_fcm";

		// Needs a current activity in ActivityStorage; the sender id comes from getFcmSenderId, so
		// the config asset or the saved server mode decides it.
		Activity mainActivity = ActivityStorage.getInstance().getCurrentActivity();
		String senderId = RalnevanPlatform.getFcmSenderId(mainActivity.getApplicationContext());
		SdkLog.debug("Platform", " Sender id = "+ senderId);
		
		FirebaseOptions builtOption = new FirebaseOptions.Builder()
				.setApplicationId(senderId)
				.build();
		
		if (!secondaryApp)
		{
			if (FirebaseApp.getApps(mainActivity.getApplicationContext()).isEmpty()) {
				SdkLog.debug("Platform", "FCM system is initialize. (DEFAULT)");

				FirebaseApp.initializeApp(mainActivity.getApplicationContext(), builtOption);
			}
		}
		else {
			// For example, package com.example.game gives the name com.example.game.mbga_fcm.
			String otherName = mainActivity.getPackageName() + secondaryAppSuffix;
			boolean isExist = false;
			if (!FirebaseApp.getApps(mainActivity).isEmpty()) {
				for (FirebaseApp app : FirebaseApp.getApps(mainActivity)) {
					if (otherName.equals(app.getName())) {
						isExist = true;
					}
				}
			}
			if (!isExist) {
				SdkLog.debug("Platform", "FCM system is initialize. ("+otherName+")");

				FirebaseApp.initializeApp(mainActivity.getApplicationContext(), builtOption, otherName);
			}
		}
		// Notifications are enabled and a token fetch is started in both branches, even when the
		// app already existed.
		RemoteNotificationController.enableRemoteNotifications(mainActivity.getApplicationContext());
		RemoteNotificationController.fetchRegistrationToken(mainActivity.getApplicationContext(), null);

	}
	
	private void applyPlayableWithoutLogin () {

		// have ralnevan_config.xml
		Activity activity = ActivityStorage.getInstance().getCurrentActivity();

		Map<String, String> datamap = RalnevanPlatform.parseConfigXml(activity, "ralnevan_config.xml");

		// Applies only when the value is exactly true, case-sensitive and untrimmed; otherwise
		// loginState keeps its value. Runs inside initializeInternal and reads the current
		// activity and the singleton, so both must already be set.
		if (datamap != null && datamap.containsKey("isPlayableWithoutLogin") && datamap.get("isPlayableWithoutLogin").equals("true")) {

			// apply loginState
			RalnevanPlatform platform = RalnevanPlatform.getInstance();
			platform.setLoginState(1);
		}
	}

	public boolean getInitialized() {
		return initialized;
	}
	
	/**
	 * Always starts with jp_, then adds an environment and a usage segment: Dev with Sandbox gives
	 * jp_dev_sandbox, and Prod_ssl with Service gives jp_prod_service. An unknown value is logged
	 * and its segment left out, as in jp_sandbox.
	 */
	public static String buildEndpointName(Ralnevan.Region region, ServerConfig.ServerEnv serverEnv, ServerConfig.ServerUsage serverUsage) {
		StringBuffer sb  =  new StringBuffer();
		
		sb.append("jp_");
		
		switch (serverEnv) {
		case Dev:
			sb.append("dev_");
			break;

		case Stg:
			sb.append("stg_");
			break;

		case Test:
			sb.append("test_");
			break;

		case Prod:
		case Prod_ssl:
			sb.append("prod_");
			break;
			
		default:
			SdkLog.error("Platform", "Unknown server environment:"+serverEnv);
			break;
		}

		switch (serverUsage) {
		case Sandbox:
			sb.append("sandbox");
			break;

		case Service:
			sb.append("service");
			break;
			
		default:
			SdkLog.error("Platform", "Unknown server usage:"+serverUsage);
			break;
		}
		
		return sb.toString();
	}
}
