/*
 * Wraps Crittercism crash reporting. enable() starts the SDK with customVersionName and logcat
 * reporting, sets isEnable, and then attaches a "udid" metadata entry. Until enable has succeeded,
 * setNickName, leaveBreadcrumb and the metadata step all return without doing anything.
 * enterFunction and exitFunction build breadcrumbs from the calling method's name. The nested Log
 * class writes to the project Log only when debug logs are shown, but records a breadcrumb on
 * every call.
 */
package jp.obtarel.dot;

import android.content.Context;

import com.crittercism.app.Crittercism;
import com.crittercism.app.CrittercismConfig;

import org.json.JSONException;
import org.json.JSONObject;

/*
 Error・Breadcrumb送信
*/
public class DotCrittercism {

    // use crittercism
    public static boolean useCrittercism = false;
    /**
     * Set only by enable and never reset here; every method that talks to Crittercism checks it
     * first.
     */
    public static boolean isEnable       = false;

    // IMPORTANT : REPLACE HERE
    public static String customVersionName = "REPLACE YOUR VERSION NAME";


    public static void enable(Context context, String appId) {
        // A null or empty appId leaves isEnable false, so every later breadcrumb, nickname and
        // metadata call is skipped.
        if (appId == null || appId.isEmpty()) {
            return;
        }
        CrittercismConfig config = new CrittercismConfig();
        config.setCustomVersionName(customVersionName);
        config.setLogcatReportingEnabled(true);
        Crittercism.initialize(context, appId, config);
        // This flag must be set before setUDID, because setUDID returns early while isEnable is
        // false.
        isEnable = true;
        setUDID(context);
    }

    public static void setNickName(String name) {
        if (isEnable == false) {
            return;
        }
        Crittercism.setUsername(name);
    }

    private static void setUDID(Context context) {
        if (isEnable == false) {
            return;
        }
        JSONObject meta = new JSONObject();
        try {
            // If put throws JSONException, the catch below ignores it and no metadata is sent.
            meta.put("udid", OpenUDID2.getOpenUDID(context));
            Crittercism.setMetadata(meta);
        } catch (JSONException e) {
        }
    }

    public static void leaveBreadcrumb(String message) {
        if (isEnable == false) {
            return;
        }
        Crittercism.leaveBreadcrumb(message);
    }

    public static void enterFunction() {
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        if (ste.length > 3) {
            // Frame 3 is taken as the caller's frame, because the first frames belong to the stack
            // lookup and to this method. A stack of three or fewer frames leaves no breadcrumb. A
            // call from Foo.bar leaves "Foo.bar", with the class name fully qualified.
            StackTraceElement elem = ste[3];
            String message = elem.getClassName() + "." + elem.getMethodName();
            leaveBreadcrumb(message);
        }
    }

    public static void exitFunction() {
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        if (ste.length > 3) {
            StackTraceElement elem = ste[3];
            // Builds the same name as enterFunction with ":Exit" added, so paired calls mark both
            // ends of a method.
            String message = elem.getClassName() + "." + elem.getMethodName() + ":Exit";
            leaveBreadcrumb(message);
        }
    }

    public static void crushTest() {
        String str = null;
        // str is always null here, so this line always throws NullPointerException.
        str.charAt(2);
    }

    public static class Log {
        public static void i(String tag, String text) {
            if (com.ralnevan.android.sphybrid.utils.Log.isShowDebugLog()) {
                com.ralnevan.android.sphybrid.utils.Log.i(tag, text);
            }
            // The breadcrumb is recorded whether or not debug logs are shown; i("Tag", "hi")
            // leaves "I:Tag:hi". The d, w and e methods differ only in the prefix letter.
            leaveBreadcrumb("I:" + tag + ":" + text);
        }

        public static void d(String tag, String text) {
            if (com.ralnevan.android.sphybrid.utils.Log.isShowDebugLog()) {
                com.ralnevan.android.sphybrid.utils.Log.d(tag, text);
            }
            leaveBreadcrumb("D:" + tag + ":" + text);
        }

        public static void w(String tag, String text) {
            if (com.ralnevan.android.sphybrid.utils.Log.isShowDebugLog()) {
                com.ralnevan.android.sphybrid.utils.Log.w(tag, text);
            }
            leaveBreadcrumb("W:" + tag + ":" + text);
        }

        public static void e(String tag, String text) {
            if (com.ralnevan.android.sphybrid.utils.Log.isShowDebugLog()) {
                com.ralnevan.android.sphybrid.utils.Log.e(tag, text);
            }
            leaveBreadcrumb("E:" + tag + ":" + text);
        }
    }
}
