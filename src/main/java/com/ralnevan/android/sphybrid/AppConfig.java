/*
 * Holds the app's static configuration, which init reads from the activity's string and array
 * resources by name. Paths and flags go into a key map, and parallel arrays become BootMode
 * records. setBootMode then picks one record by name, and the server, sandbox, CDN, protocol and
 * consumer-key getters read from it, so they need setBootMode to have run after init. The URL
 * builders join a scheme, the chosen mode's server and a configured path. All state is static and
 * shared by every caller, and a later init replaces the map and clears the chosen mode.
 */
package com.ralnevan.android.sphybrid;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;

import com.ralnevan.android.sphybrid.utils.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Client configuration. contains bootMode.
 */
public class AppConfig {
    /**
     * bootMode. 
     */
    public static class BootMode {

        /** mode name. */
        public String name;
        /** Game server address. */
        public String server;
        /** CDN Root URL. */
        public String cdnRoot;
        /** True if use Sand Box. */
        public boolean isSandbox;
        /** True if use https */
        public boolean isHttps;
    }

    /**
     * Filled by init. Optional keys whose resource is absent are left out, except the Facebook ID,
     * which is stored as null, so get returns null for all of them.
     */
    private static Map<ConfigKey,String> sConfigMap;

    /** Array of screen URLs. */
    public static String[] screenUrls;

    /**
     * Holds one entry per name in the bootModes array, in resource order, and stays null until
     * init runs.
     */
    private static BootMode[] bootModes;
    /**
     * Holds the mode chosen by setBootMode; it is null until then and is reset to null by each
     * init.
     */
    private static BootMode bootMode;
    /**
     * Set only when the optional array resource exists; it stays null otherwise, which
     * useHardwareAccelerated treats as no exclusions.
     */
    private static int[] hardwareAccelerationExcludedAPILevel;
    /**
     * Index 0 is read as the consumer key and index 1 as the consumer secret, and the same holds
     * for the two arrays below.
     */
    private static String[] sandboxSecretKey;
    private static String[] productSecretKey;
    private static String[] twitterSecretKey;

    private AppConfig() {}

    // for xml base resource
    public static enum ConfigKey {
        AUTHORIZE_API_PATH,
        SESSION_API_PATH,
        START_PAGE_PATH,
        API_ENDPOINT,
        COOKIENAME_OF_TUTORIAL_END,
        CLIENT_CONTENT_DIRECTORY_PATH,
        SERVER_STATIC_CONTENT_URL,
        FACEBOOK_APP_ID,
        LOGIN_DIALOG_CANCELABLE,
        START_LOGIN_FROM_CLIENT,
        TWITTER_CALLBACK_URL,
        WEPAPI_PROTOCOL,
        HARDWARE_ACCELERATED,
    };

    /**
     * Initialize with resource. 
     * @param activity running activity.
     */
    public static void init(Activity activity) {
        // load resources
        try {
            Resources r = activity.getResources();
            String pkg = activity.getPackageName();
            // A fresh map is created on each call, so values from an earlier init do not carry
            // over.
            sConfigMap = new HashMap<ConfigKey, String>();
            // These entries are required: a missing name gives identifier 0, getString(0) throws
            // Resources.NotFoundException, and the catch below finishes the activity.
            sConfigMap.put(ConfigKey.AUTHORIZE_API_PATH, r.getString(r.getIdentifier("authorizeAPIPath", "string", pkg)));
            sConfigMap.put(ConfigKey.SESSION_API_PATH, r.getString(r.getIdentifier("sessionAPIPath", "string", pkg)));
            sConfigMap.put(ConfigKey.START_PAGE_PATH, r.getString(r.getIdentifier("startPagePath", "string", pkg)));
            sConfigMap.put(ConfigKey.API_ENDPOINT, r.getString(r.getIdentifier("apiEndpoint", "string", pkg)));
            sConfigMap.put(ConfigKey.COOKIENAME_OF_TUTORIAL_END, r.getString(r.getIdentifier("cookieNameOfTutorialEnd", "string", pkg)));
            sConfigMap.put(ConfigKey.CLIENT_CONTENT_DIRECTORY_PATH, r.getString(r.getIdentifier("clientContentDirectoryPath", "string", pkg)));
            sConfigMap.put(ConfigKey.SERVER_STATIC_CONTENT_URL, r.getString(r.getIdentifier("serverStaticContentUrl", "string", pkg)));

            // Optional entries check for identifier 0 first, so a missing resource just leaves the
            // key out of the map.
            int loginDialogCancelableResId = r.getIdentifier("loginDialogCancelable", "string", pkg);
            if (loginDialogCancelableResId != 0) {
                sConfigMap.put(ConfigKey.LOGIN_DIALOG_CANCELABLE, r.getString(loginDialogCancelableResId));
            }

            int startLoginFromClientResId = r.getIdentifier("startLoginFromClient", "string", pkg);
            if (startLoginFromClientResId != 0) {
                sConfigMap.put(ConfigKey.START_LOGIN_FROM_CLIENT, r.getString(startLoginFromClientResId));
            }

            int twCallbackUrlResId = r.getIdentifier("twitterCallbackURL", "string", pkg);
            if (twCallbackUrlResId != 0) {
                sConfigMap.put(ConfigKey.TWITTER_CALLBACK_URL, r.getString(twCallbackUrlResId));
            }

            int apiProtocolResId = r.getIdentifier("apiProtocol", "string", pkg);
            if (apiProtocolResId != 0) {
                sConfigMap.put(ConfigKey.WEPAPI_PROTOCOL, r.getString(apiProtocolResId));
            }

            int hwAccResId = r.getIdentifier("hardwareAccelerated", "string", pkg);
            if (hwAccResId != 0) {
                sConfigMap.put(ConfigKey.HARDWARE_ACCELERATED, r.getString(hwAccResId));
            }

            int fbAppIdResId = r.getIdentifier("facebookAppId", "string", pkg);
            String fbAppId = null; // optional
            if (fbAppIdResId != 0) {
                fbAppId = r.getString(fbAppIdResId);
            }
            // Unlike the other optional keys, this one is always put, with null when the resource
            // is absent.
            sConfigMap.put(ConfigKey.FACEBOOK_APP_ID, fbAppId);

            // The next three arrays are required and read by the same index i. servers and
            // isSandboxes need at least as many entries as bootModes, because a shorter one throws
            // ArrayIndexOutOfBoundsException, which the catch here does not handle.
            String[] strModes = r.getStringArray(r.getIdentifier("bootModes", "array", pkg));
            String[] servers = r.getStringArray(r.getIdentifier("bootModeGameServers", "array", pkg));
            String[] isSandboxes = r.getStringArray(r.getIdentifier("bootModeIsRalnevanSandbox", "array", pkg));
            String[] isHttpses = null;
            // A missing isHttps array is caught here rather than finishing the activity, and every
            // mode then gets isHttps false.
            try {
                isHttpses = r.getStringArray(r.getIdentifier("isHttps", "array", pkg));
            } catch (Resources.NotFoundException e) {
                isHttpses = null;
            }
            
            String[] cdnRoots;
            // A missing CDN array becomes an empty array, so each mode's cdnRoot falls back to the
            // empty string.
            if (r.getIdentifier("bootModeCDNRoot", "array", pkg) == 0) {
                cdnRoots = new String[]{};
            }
            else {
                cdnRoots = r.getStringArray(r.getIdentifier("bootModeCDNRoot", "array", pkg));
            }
            bootModes = new BootMode[strModes.length];
            for(int i = 0; i < strModes.length; i++) {
                BootMode m = new BootMode();
                m.name = strModes[i];
                m.server = servers[i];
                m.cdnRoot = i < cdnRoots.length ? cdnRoots[i] : "";
                // Only the exact string "true" counts, so "TRUE" or " true" gives false.
                m.isSandbox = isSandboxes[i].equals("true");
                // Example: with isHttps {"true"} and three modes, the modes get true, false and
                // false.
                m.isHttps = isHttpses != null && isHttpses.length > i && isHttpses[i].equals("true");
                bootModes[i] = m;
            }

            int hardwareAccelerationExcludedAPILevelId = 
            		r.getIdentifier("hardwareAccelerationExcludedAPILevel", "array", pkg);
            if(hardwareAccelerationExcludedAPILevelId != 0)
            {
            	hardwareAccelerationExcludedAPILevel = r.getIntArray(hardwareAccelerationExcludedAPILevelId);
            }
            
            // These arrays are required, and the consumer-key getters read indexes 0 and 1, so
            // each needs at least two entries.
            sandboxSecretKey = r.getStringArray(r.getIdentifier("consumerkey_sandbox", "array", pkg));
            productSecretKey = r.getStringArray(r.getIdentifier("consumerkey_product", "array", pkg));
            twitterSecretKey = r.getStringArray(r.getIdentifier("consumerkey_twitter", "array", pkg));
            // Clears any previously chosen mode, so setBootMode must run again after a re-init.
            bootMode = null;

        } catch (Resources.NotFoundException e) {
            // A missing required resource ends up here: the stack trace is printed and the
            // activity is finished, leaving whatever fields were already set.
            e.printStackTrace();
            activity.finish();
        }
    }

    /**
     * Load Screen urls.
     * @param activity running activity.
     */
    public static void loadScreenUrls(Activity activity) {
        Resources r = activity.getResources();
        String pkg = activity.getPackageName();

        // Optional: with no screenUrls resource the field keeps its earlier value, which is null
        // if nothing was ever loaded.
        int screenUrlsId = r.getIdentifier("screenUrls", "array", pkg);
        if (screenUrlsId != 0) {
            AppConfig.screenUrls = r.getStringArray(screenUrlsId);
        }
    }

    /**
     * Get Screen name for each hardware tag.
     * @param activity running activity.
     * @param hardwareTag hardware tag.
     */
    public static String getScreenName(Activity activity, int hardwareTag) {
        String screenName = null;

        Resources r = activity.getResources();
        // The screenNames array is required here; if it is missing, getStringArray throws
        // Resources.NotFoundException to the caller.
        String[] screenNames = r.getStringArray(r.getIdentifier("screenNames", "array", activity.getPackageName()));
        // Example: with three names, tag 2 returns the third name, while tag 3 or -1 returns null.
        if (screenNames != null && hardwareTag < screenNames.length && hardwareTag >= 0) {
            screenName = screenNames[hardwareTag];
        }

        return screenName;
    }

    /**
     * Get BootModes. 
     * @return array of BootMode.
     */
    public static BootMode[] getBootModes() {
        // Returns the shared array itself, so a caller that writes into it changes the modes
        // setBootMode searches.
        return bootModes;
    }

    /**
     * Set bootMode. 
     * @param bootModeName name of the boot mode.
     */
    public static void setBootMode(String bootModeName) {
        if (Log.isShowDebugLog()) {
            Log.i("AppConfig", "_____________ BOOT MODE: " + bootModeName + " _____________");
        }

        // Cleared first, so an unknown name leaves no mode selected rather than the previous one.
        // The first mode with an equal name wins, and a null name throws NullPointerException at
        // equals.
        bootMode = null;
        for (BootMode bm: bootModes) {
            if (bootModeName.equals(bm.name)) {
                bootMode = bm;
                break;
            }
        }

        if (bootMode == null) {
            throw new IllegalArgumentException("bootMode: " + bootModeName + " is unknown mode.");
        }
    }

    /**
     * Get current bootMode. 
     * @return name of the boot mode.
     */
    public static String getBootMode() {
        if (bootMode != null) {
            return bootMode.name;
        } else {
            return null;
        }
    }

    /**
     * Make GameServerURL.
     * @param path path.
     * @return the string represents GameServerURL with the path.
     */
    public static String makeGameServerURL(String path) {
        return (("https".equals(getApiProtocol())) ? "https" : "http") + "://" + AppConfig.getGameServer() + "/" + path;
    }

    /**
     * Get Start Page URL.
     * @return start page URL.
     */
    public static String getStartPageURL() {
        return makeGameServerURL(sConfigMap.get(ConfigKey.START_PAGE_PATH));
    }

    /**
     * Get Game Server DomainName.
     * @return Game Server DomainName.
     */
    public static String getGameServer() {
        if (bootMode == null) {
            throw new IllegalStateException("bootMode is not set yet.");
        }
        return bootMode.server;
    }

    /**
     * Get Game Server DomainName.
     * @return Game Server DomainName.
     */
    public static String getGameServerDomain() {
        // Example: server "host:8080/app" gives "host:8080" from getGameServerDomainPort and then
        // "host" here.
        return getSubstring(getGameServerDomainPort(), ":");
    }

    /**
     * Get request token URL.
     * @return request token URL.
     */
    public static String getRequestTokenURL() {
        return makeGameServerURL(sConfigMap.get(ConfigKey.AUTHORIZE_API_PATH));
    }

    /**
     * Get CreateSession API URL.
     * @return CreateSession API URL.
     */
    public static String getCreateSessionURL() {
        return makeGameServerURL(sConfigMap.get(ConfigKey.SESSION_API_PATH));
    }

    /**
     * Is Ralnevan-Sandbox server? 
     * @return boolean if the server is Ralnevan-Sandbox server or not.
     */
    public static boolean isRalnevanSandbox() {
        if (bootMode == null) {
            throw new IllegalStateException("Boot mode is not set yet.");
        }
        return bootMode.isSandbox;
    }

    /**
     * Get CDN Root URL.
     * @return CDN root URL. Or empty string if none. 
     */
    public static String getCDNRoot() {
        if (bootMode == null) {
            throw new IllegalStateException("Boot mode is not set yet.");
        }
        return bootMode.cdnRoot;
    }

    public static String getApiEndpoint() {
        // Unlike makeGameServerURL, this adds no slash: the configured endpoint is appended
        // directly after the server.
        return (("https".equals(getApiProtocol())) ? "https" : "http") + "://" + AppConfig.getGameServer() + sConfigMap.get(ConfigKey.API_ENDPOINT);
    }

    public static String getCdnEndpoint() {
        String cdnRoot = getCDNRoot();
        // An empty cdnRoot, the default when the CDN array is absent or short, returns an empty
        // string rather than a bare endpoint path.
        return cdnRoot.isEmpty() ? "" : cdnRoot + sConfigMap.get(ConfigKey.API_ENDPOINT);
    }

    /**
     * Get the cookie name of tutorial end.
     */
    public static String getCookieNameOfTutorialEnd() {
        return sConfigMap.get(ConfigKey.COOKIENAME_OF_TUTORIAL_END);
    }

    public static String getClientContentDirectoryPath() {
        return sConfigMap.get(ConfigKey.CLIENT_CONTENT_DIRECTORY_PATH);
    }

    public static String getServerStaticContentUrl() {
        return sConfigMap.get(ConfigKey.SERVER_STATIC_CONTENT_URL);
    }

    /**
     * Get FacebookAppId.
     * @return FacebookAppId.
     */
    public static String getFacebookAppId() {
        return sConfigMap.get(ConfigKey.FACEBOOK_APP_ID);
    }

    /**
     * Get LoginDialogCancelable.
     * @return LoginDialogCancelable.
     */
    public static Boolean getLoginDialogCancelable() {
        // Boolean.valueOf gives true only for "true" in any letter case, and an absent key gives
        // null and so false; canStartLoginFromClient works the same way.
        return Boolean.valueOf(sConfigMap.get(ConfigKey.LOGIN_DIALOG_CANCELABLE));
    }

    /**
     * Get StartLoginFromClient.
     * @return StartLoginFromClient.
     */
    public static Boolean canStartLoginFromClient() {
        return Boolean.valueOf(sConfigMap.get(ConfigKey.START_LOGIN_FROM_CLIENT));
    }

    /**
     * Get Twitter Callback URL.
     * @return TwitterCallbackUrl.
     */
    public static String getTwitterCallbackUrl() {
        try {
            // If init has not run, the map is null and the lookup throws, so the fallback string
            // is returned. An absent key in an initialized map returns null without reaching the
            // catch.
            return sConfigMap.get(ConfigKey.TWITTER_CALLBACK_URL);
        } catch (Exception e) {
            if (Log.isShowDebugLog() && e != null && e.getMessage() != null) {
                com.ralnevan.android.sphybrid.utils.Log.e("AppConfig", e.getMessage());
            }
            return "dummy_appscheme"; // fallback value
        }
    }

    /**
     * Get OAuth consumerKey of own server. 
     * @return consumerKey.
     */
    public static String getConsumerKey() {
        // Chooses the sandbox or product pair by the current mode, so a boot mode must be set
        // first.
        return isRalnevanSandbox() ? sandboxSecretKey[0] : productSecretKey[0];
    }

    /**
     * Get OAuth consumerSecret of own server.
     * @return consumerSecret.
     */
    public static String getConsumerSecret() {
        return isRalnevanSandbox() ? sandboxSecretKey[1] : productSecretKey[1];
    }

    private static String getGameServerDomainPort() {
        return getSubstring(getGameServer(), "/");
    }

    /**
     * Returns the part of str before the first sep, or all of str if sep does not occur.
     */
    private static String getSubstring(String str, String sep) {
        int idx = str.indexOf(sep);
        if (idx == -1) {
            return str;
        } else {
            return str.substring(0, idx);
        }
    }

    /**
     * Get OAuth consumerKey of twitter server. 
     * @return Twitter consumerKey.
     */
    public static String getTwitterConsumerKey() {
        return twitterSecretKey[0];
    }

    /**
     * Get OAuth consumerSecret of twitter server.
     * @return Twitter consumerSecret.
     */
    public static String getTwitterConsumerSecret() {
        return twitterSecretKey[1];
    }

    private static String getApiProtocol() {
    	// A mode flagged isHttps forces https; otherwise the apiProtocol resource decides, and it
    	// is null when that resource is absent. bootMode must already be set here.
    	if (bootMode.isHttps) {
            return "https";
    	} else {
    		return sConfigMap.get(ConfigKey.WEPAPI_PROTOCOL);
    	}
    }
    
    public static Boolean useHardwareAccelerated() {
    	boolean deviceIsExcluded = false;
    	// The flag must be "true" in any letter case to enable hardware acceleration, and the
    	// excluded levels can only turn it off.
    	Boolean isHardwareAccerated = Boolean.valueOf(sConfigMap.get(ConfigKey.HARDWARE_ACCELERATED));
    	if(isHardwareAccerated && hardwareAccelerationExcludedAPILevel != null)
    	{
    		int currentSDKIntVersion = Build.VERSION.SDK_INT;
    		for (int apiLevel : AppConfig.hardwareAccelerationExcludedAPILevel)
    		{
    			// Example: flag "true", excluded levels {16, 17} and SDK_INT 17 give false, while
    			// SDK_INT 18 gives true.
    			if(apiLevel == currentSDKIntVersion)
    			{
    				deviceIsExcluded = true;
    				break;
    			}
    		}
    	}
    	return isHardwareAccerated && !deviceIsExcluded;
    }
}
