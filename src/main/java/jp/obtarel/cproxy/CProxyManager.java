package jp.obtarel.cproxy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import jp.obtarel.dot.DotCrittercism;

/**
 * The content proxy ("CProxy") that serves and caches the game's content. It keeps the settings
 * given at initialize and its running state: start runs it once it is initialized, lingerStop
 * stops it after a short linger (a start within the linger keeps it running), shutdown stops it.
 * Its download figures and cache state are read through DotWebViewClient's native methods.
 */
public class CProxyManager {

    private static final String TAG = "CProxyManager";

    /** How long the proxy keeps running after lingerStop (the app went to the background). */
    private static final long LINGER_MILLIS = 5000;

    private static Context context;
    private static String clientContentDirectoryPath;
    private static String differentialDataURL;
    private static boolean differentialDataFlag;
    private static String gameServerURL;
    private static String differentialUrlPrefix;
    private static String tokenType1;
    private static String apiEndpointServerUrl;
    private static String cdnEndpoint;

    private static boolean initialized = false;
    private static boolean running = false;

    private static Handler handler;
    private static final Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            stop();
        }
    };

    public static void initialize(Context ctx, String contentDirectoryPath, String ddURL, boolean ddFlag,
                                  String serverURL, String ddUrlPrefix, String type1,
                                  String apiEndpoint, String cdn) {
        context = ctx;
        clientContentDirectoryPath = contentDirectoryPath;
        differentialDataURL = ddURL;
        differentialDataFlag = ddFlag;
        gameServerURL = serverURL;
        differentialUrlPrefix = ddUrlPrefix;
        tokenType1 = type1;
        apiEndpointServerUrl = apiEndpoint;
        cdnEndpoint = cdn;
        initialized = true;
        DotCrittercism.Log.i(TAG, "initialize: content=" + clientContentDirectoryPath + " dd=" + differentialDataURL
                + " server=" + gameServerURL + " api=" + apiEndpointServerUrl + " cdn=" + cdnEndpoint);
    }

    public static synchronized void start() {
        if (!initialized) {
            return;
        }
        getHandler().removeCallbacks(stopRunnable);
        if (!running) {
            running = true;
            DotCrittercism.Log.i(TAG, "start");
        }
    }

    public static synchronized void lingerStop() {
        if (!running) {
            return;
        }
        getHandler().removeCallbacks(stopRunnable);
        getHandler().postDelayed(stopRunnable, LINGER_MILLIS);
    }

    public static synchronized void shutdown() {
        getHandler().removeCallbacks(stopRunnable);
        stop();
    }

    public static synchronized boolean isRunning() {
        return running;
    }

    private static synchronized void stop() {
        if (running) {
            running = false;
            DotCrittercism.Log.i(TAG, "stop");
        }
    }

    private static Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }
}
