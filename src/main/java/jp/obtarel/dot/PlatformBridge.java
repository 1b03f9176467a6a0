package jp.obtarel.dot;

import android.content.Context;
import android.webkit.WebStorage;

import java.io.File;

/**
 * Access to the game's local persistent storage (the WebView's local storage and databases).
 */
public class PlatformBridge {

    private static final String TAG = "PlatformBridge";

    /** The application context, set by Dot.onCreate. */
    public static Context context;

    /**
     * Wipes the game's local storage: the contents of the WebView database directory
     * (getDir("localstorage"), see DotBootController) and the WebView's WebStorage data. Called when
     * the boot mode, and so the game server, changed.
     */
    public static void storageClear() {
        DotCrittercism.Log.i(TAG, "storageClear");
        File dir = context.getDir("localstorage", Context.MODE_PRIVATE);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                delete(file);
            }
        }
        WebStorage.getInstance().deleteAllData();
    }

    private static void delete(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
        }
        file.delete();
    }
}
