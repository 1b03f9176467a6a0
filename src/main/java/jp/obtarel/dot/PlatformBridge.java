package jp.obtarel.dot;

import android.content.Context;
import android.webkit.WebStorage;

import java.io.File;

/**
 * Access to the game's local persistent storage (the WebView's local storage and databases).
 */
public class PlatformBridge {

    /** The application context, set by Dot.onCreate. */
    public static Context context;

    /**
     * Wipes the game's local storage: the contents of the WebView database directory
     * (getDir("localstorage"), see DotBootController) and the WebView's WebStorage data. Called when
     * the boot mode, and so the game server, changed.
     */
    public static void storageClear() {
        deleteContents(context.getDir("localstorage", Context.MODE_PRIVATE));
        WebStorage.getInstance().deleteAllData();
    }

    /** Deletes what a directory holds, directories with their contents; a file holds nothing. */
    private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteContents(file);
                file.delete();
            }
        }
    }
}
