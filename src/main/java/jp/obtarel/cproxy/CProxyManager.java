package jp.obtarel.cproxy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The content proxy ("CProxy") that serves and caches the game's content. It keeps its running
 * state: start runs it once it is initialized, lingerStop stops it after a short linger (a start
 * within the linger keeps it running), shutdown stops it. Its download figures and cache state are
 * read through DotWebViewClient's native methods.
 */
public class CProxyManager {

    /** How long the proxy keeps running after lingerStop (the app went to the background). */
    private static final long LINGER_MILLIS = 5000;

    private static boolean initialized = false;
    private static boolean running = false;

    private static Handler handler;
    private static final Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            stop();
        }
    };

    /**
     * Nothing reads the settings back (the downloads are the native library's), so only the fact
     * that it was initialized is kept.
     */
    public static void initialize(Context ctx, String contentDirectoryPath, String ddURL, boolean ddFlag,
                                  String serverURL, String ddUrlPrefix, String type1,
                                  String apiEndpoint, String cdn) {
        initialized = true;
    }

    public static synchronized void start() {
        if (!initialized) {
            return;
        }
        getHandler().removeCallbacks(stopRunnable);
        running = true;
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
        running = false;
    }

    private static Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }
}
