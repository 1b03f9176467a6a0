/*
 * Runs a game host and checks the content proxy and video playback through the text the host
 * prints. Of the two download-progress registrations, only registerProgressDownload's callback is
 * answered. playVideo reports a missing file at once; otherwise it plays from the packaged assets
 * or the cached content folder. It calls back only when playback ends by itself, not after a
 * lifecycle pause or stopVideo. Stopping the host stops the proxy, and restart plus resume starts
 * it again.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Pattern;

import jp.obtarel.cproxy.CProxyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Content proxy in the user agent, download progress answered, videos from the assets and the cache. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ContentVideoTest {
    /**
     * Matches a media line for a file inside the packaged .ap_ archive at any byte offset,
     * whatever the player number.
     */
    private static final String ASSET = "media #\\d+: \\S+\\.ap_ at byte \\d+ ";
    /**
     * Matches the media line for the file that the file command below writes into the cache.
     */
    private static final String CACHED = "media #3: /tmp/jp.obdelor.a12016004/content/Content/lang/video/event1.m4v ";

    @Test
    public void downloadIsAnsweredAndVideosPlayPauseReplayAndComplete() throws Exception {
        GameHost host = new GameHost().start();
        try {
            host.play("grant", "wait 500", "page");
            String agent = host.dot().getGameViewController().getWebView().getSettings().getUserAgentString();
            assertTrue(agent, agent.contains("\"cproxy\":true"));

            String out = host.play("nativefn registerProgressDownload{\"callback\":7}",
                    "nativefn progressDownloadInit{\"callback\":6}", "wait 1000");
            assertTrue(out, out.contains("callCallback(7, null);"));
            // progressDownloadInit's callback 6 is never answered.
            assertFalse(out, out.contains("callCallback(6,"));

            out = host.play("nativefn playVideo{\"file\":\"missing\",\"callback\":8}", "wait 100");
            assertTrue(out, out.contains("callCallback(8, {\"fileNotExist\":true});"));

            out = host.play("nativefn playVideo{\"file\":\"intro\",\"callback\":9,\"volume\":\"0.8\"}", "wait 500",
                    "nativefn pauseVideo{}", "wait 300", "nativefn resumeVideo{}", "wait 300", "pause", "resume", "wait 1000");
            has(out, ASSET + "STARTED at 0 ms, volume 0.80");
            has(out, ASSET + "PAUSED at 500 ms");
            has(out, ASSET + "STARTED at 500 ms");
            has(out, "> pause\n(  .*\n)*  " + ASSET + "END");
            // After the lifecycle resume the video restarts at 800 ms: 500 ms played before the
            // bridge pause plus 300 ms after its resume.
            has(out, "> resume\n(.*\n)*  " + ASSET + "STARTED at 800 ms, volume 0.80");
            // No callback yet, because ending on the lifecycle pause does not count as completion.
            assertFalse(out, out.contains("callCallback(9,"));
            out = host.play("wait 1500");
            has(out, ASSET + "END(.*\n)*.*callCallback\\(9, \\{\\}\\);");

            out = host.play("file Content/lang/video/event1.m4v movie",
                    "nativefn playVideo{\"file\":\"event1\",\"callback\":10}", "wait 500", "nativefn stopVideo{}", "wait 2000");
            has(out, CACHED + "STARTED at 0 ms");
            has(out, CACHED + "END");
            // A video ended by stopVideo gets no completion callback.
            assertFalse(out, out.contains("callCallback(10,"));

            host.play("stop", "wait 6000");
            assertFalse(CProxyManager.isRunning());
            host.play("restart", "resume");
            assertTrue(CProxyManager.isRunning());
        } finally {
            host.close();
        }
    }

    /**
     * Uses find, so a pattern may match anywhere in the output and can span lines through its own
     * newline groups.
     */
    private static void has(String out, String regex) {
        assertTrue(regex + " in\n" + out, Pattern.compile(regex).matcher(out).find());
    }
}
