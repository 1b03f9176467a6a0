/*
 * Wraps the Adjust SDK in static methods gated by isEnable, which only enable sets, after a
 * non-empty app token has been handed to Adjust.onCreate. Until then the tracking, deep-link,
 * lifecycle and MAC-hash calls return early, and the MAC getters return null, so callers need no
 * checks of their own. retrieveGpsAdid stores the Google advertising ID for getGoogleAdId and then
 * calls the listener back.
 */
package jp.obtarel.dot;

import android.content.Context;
import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustEventSuccess;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnDeeplinkResponseListener;
import com.adjust.sdk.OnDeviceIdsRead;
import com.adjust.sdk.OnEventTrackingFailedListener;
import com.adjust.sdk.OnEventTrackingSucceededListener;
import com.adjust.sdk.OnSessionTrackingFailedListener;
import com.adjust.sdk.OnSessionTrackingSucceededListener;
import com.adjust.sdk.Util;

public class DotAdjust {
	private static final String TAG = "DotAdjust";

	public static boolean useAdjust = true;
	/**
	 * Set only by enable, and never cleared in this class.
	 */
	public static boolean isEnable = false; 

	private static String googleAdId;
	
	public static void enable(Context context, String appToken) {
		// A null or empty token leaves isEnable false, so every later gated call stays a no-op.
		if (appToken == null || appToken.isEmpty()) {
			return;
		}

		AdjustConfig config = new AdjustConfig(context, appToken, AdjustConfig.ENVIRONMENT_PRODUCTION);

		config.setLogLevel(LogLevel.VERBOSE);

		// Each listener below only passes the SDK's response text to log.
		config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
			@Override
			public void onAttributionChanged(AdjustAttribution attribution) {
				log("Attribution callback called! " + attribution.toString());
			}
		});

		config.setOnEventTrackingSucceededListener(new OnEventTrackingSucceededListener() {
			@Override
			public void onFinishedEventTrackingSucceeded(AdjustEventSuccess eventSuccessResponseData) {
				log("Event success callback called! " + eventSuccessResponseData.toString());
			}
		});

		config.setOnEventTrackingFailedListener(new OnEventTrackingFailedListener() {
			@Override
			public void onFinishedEventTrackingFailed(AdjustEventFailure eventFailureResponseData) {
				log("Event failure callback called! " + eventFailureResponseData.toString());
			}
		});

		config.setOnSessionTrackingSucceededListener(new OnSessionTrackingSucceededListener() {
			@Override
			public void onFinishedSessionTrackingSucceeded(AdjustSessionSuccess sessionSuccessResponseData) {
				log("Session success callback called! " + sessionSuccessResponseData.toString());
			}
		});

		config.setOnSessionTrackingFailedListener(new OnSessionTrackingFailedListener() {
			@Override
			public void onFinishedSessionTrackingFailed(AdjustSessionFailure sessionFailureResponseData) {
				log("Session failure callback called! " + sessionFailureResponseData.toString());
			}
		});

		config.setOnDeeplinkResponseListener(new OnDeeplinkResponseListener() {
			@Override
			public boolean launchReceivedDeeplink(Uri deeplink) {
				log("Deferred deep link callback called! " + deeplink);
				// Returning true lets the SDK open the deferred deep link itself.
				return true;
			}
		});

		Adjust.onCreate(config);

		isEnable = true;
	}
	
	public interface OnGpsAdidRetrievedListener {
        public void onRetrieved();
	}

	public static void retrieveGpsAdid(Context context, final OnGpsAdidRetrievedListener onGpsAdidRetrievedListener) {
		// When disabled, the listener runs at once on the caller's thread so the boot flow still
		// goes on, and googleAdId stays null.
		if (!isEnable) {
			onGpsAdidRetrievedListener.onRetrieved();
			return;
		}

		Adjust.getGoogleAdId(context, new OnDeviceIdsRead() {
			@Override
			public void onGoogleAdIdRead(String googleAdId) {
				// Stored before the listener runs, so getGoogleAdId already returns it inside
				// onRetrieved.
				DotAdjust.googleAdId = googleAdId;
				onGpsAdidRetrievedListener.onRetrieved();
			}
		});
	}

	public static void appWillOpenUrl(Uri url) {
		if (!isEnable) return;

		Adjust.appWillOpenUrl(url);
	}

	public static void trackEvent(String eventToken, String callbackKey, String callbackValue) {
		log("trackEvent " + eventToken + ", " + callbackKey + ", " + callbackValue);
		if (!isEnable) return;

		AdjustEvent event = new AdjustEvent(eventToken);
		// The parameter is added only when the key is non-empty, and the value may still be null.
		if (callbackKey != null && !callbackKey.isEmpty())
			event.addCallbackParameter(callbackKey, callbackValue);
		Adjust.trackEvent(event);
	}

	public static void trackRevenueEvent(String eventToken, String orderId, double amount, String currency, String callbackKey, String callbackValue) {
		log("trackRevenueEvent " + eventToken + ", " + currency + ", " + amount + ", " + callbackKey + ", " + callbackValue);
		if (!isEnable) return;

		AdjustEvent event = new AdjustEvent(eventToken);

		// Each optional part is added only when it is present. Revenue needs a currency, so the
		// amount is dropped when the currency is null or empty.
		if (orderId != null && !orderId.isEmpty())
			event.setOrderId(orderId);
		if (currency != null && !currency.isEmpty())
			event.setRevenue(amount, currency);
		if (callbackKey != null && !callbackKey.isEmpty())
			event.addCallbackParameter(callbackKey, callbackValue);

		Adjust.trackEvent(event);
	}

	public static String getGoogleAdId() {
		return googleAdId;
	}

	/**
	 * Cached after the first successful lookup. A null result is not cached, so the next call
	 * tries again.
	 */
	private static String macAddress;
	public static String getMacSha1(Context context) {
		if (!isEnable) return null;

		if (macAddress == null) {
			macAddress = Util.getMacAddress(context);
			if (macAddress == null) {
				return null;
			}
		}

		return Util.sha1(macAddress);
	}

	public static String getMacMd5(Context context) {
		if (!isEnable) return null;

		if (macAddress == null) {
			macAddress = Util.getMacAddress(context);
			if (macAddress == null) {
				return null;
			}
		}

		// MD5 is taken over the address with its colons removed, while SHA-1 uses it as returned,
		// so the two hashes come from different strings.
		return Util.md5(macAddress.replaceAll(":",""));
	}

	/**
	 * Forwards the activity's resume and pause to the SDK so it can track sessions.
	 */
	public static void onResume() {
		if (!isEnable) return;

		Adjust.onResume();
	}

	public static void onPause() {
		if (!isEnable) return;

		Adjust.onPause();
	}

	private static void log(String message) {
	}
}
