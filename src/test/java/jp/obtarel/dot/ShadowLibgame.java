package jp.obtarel.dot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * libgame's natives of DotWebViewClient, for tests that must see the engine's input or set the content proxy's
 * figures: commands reaching the engine are recorded with their thread; the download total is {@link #total}
 * and the downloaded size is the number of the timer tick (ticks count from progressDownloadInit), or the same
 * code as the total when that is one (-1 done, -2, -3), as libgame's stand-in gives them.
 */
@Implements(DotWebViewClient.class)
public class ShadowLibgame {
    static final List<String> ENGINE = Collections.synchronizedList(new ArrayList<>());
    static volatile int total = -1;
    private static volatile int ticks;
    private static volatile boolean updatedCache;

    @Implementation
    protected static String callFromJavaScript(String params) {
        ENGINE.add(Thread.currentThread().getName() + ": " + params);
        return "";
    }

    @Implementation
    protected static int updateCProxyDownload(int totalSize, int fileSize) {
        ticks = 0;
        return -1;
    }

    @Implementation
    protected static int getCProxyDownloadTotal() {
        ticks++;
        return total;
    }

    @Implementation
    protected static int getCProxyDownloadDone() {
        return total < 0 ? total : ticks;
    }

    @Implementation
    protected static boolean setUpdatedCProxyCache(boolean updated) {
        return updatedCache = updated;
    }

    @Implementation
    protected static boolean getUpdatedCProxyCache() {
        return updatedCache;
    }
}
