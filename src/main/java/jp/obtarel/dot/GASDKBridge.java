/*
 * Holds Google Analytics category, action and label constants for callers, but every tracking
 * method has an empty body and canUseGaTracker always returns false. Callers that check
 * canUseGaTracker first, as DotLoginSession does, therefore skip their events, and unchecked calls
 * have no effect.
 */
package jp.obtarel.dot;

import android.net.Uri;

public class GASDKBridge {

    // Google Analytics
    public static final String CATEGORY_GAME_SESSION  = "game_session";
    public static final String CATEGORY_RALNEVAN_LOGIN  = "ralnevan_login";

    public static final String ACTION_COMPLETE = "complete";
    public static final String ACTION_ERROR = "error";
    public static final String ACTION_REQUIRED = "required";

    public static final String LABEL_HOME       = "home";
    public static final String LABEL_START      = "start";

    public static boolean canUseGaTracker() {
        // Fixed at false, so guarded call sites never build or send an event.
        return false;
    }

    public static void initializeGa(Dot app) {}

    public static void sendReferrerMapFromUri(Uri dataUri) {}

    public static void sendScreenName(String screenName) {}

    public static void sendCreateTiming() {}

    public static void sendCreateTransaction(Dot app) {}

    public static void sendCreateEvent(String category, String action, String label, long value) {}

    public static void setSampleRate(float rate) {}

    public static void activityStart(Dot app) {}
    public static void activityStop(Dot app) {}
}
