/*
 * Uses ShadowLibgame in place of the native library. The test sets ShadowLibgame.total between
 * steps and reads which callbacks follow. The callback given to progressDownloadInit receives
 * progress answers, with downloaded_size counting ticks. The callback given to
 * registerProgressDownload receives the end of the download: a failure message for -2 or -3, or
 * null. Once a download has failed, no more progress is reported. While a video plays, progress
 * answers are held back.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** reportProgressDownload: progress every tick (large totals every other one), done, -2, -3, none while a video plays. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowLibgame.class)
public class ProgressDownloadTest {

    @Test
    public void progressDoneAndFailuresAreAnswered() throws Exception {
        GameHost host = new GameHost().start();
        try {
            host.play("grant", "wait 500", "page");
            // With a total of 1000, each tick reports the next downloaded_size: 1, then 2.
            ShadowLibgame.total = 1000;
            String out = host.play("nativefn registerProgressDownload{\"callback\":5}", "nativefn progressDownloadInit{\"callback\":4}", "wait 900");
            assertTrue(out, out.contains("callCallback(4, {\"total_size\":1000, \"downloaded_size\":1});"));
            assertTrue(out, out.contains("callCallback(4, {\"total_size\":1000, \"downloaded_size\":2});"));

            // With this larger total, the 1300 ms run reports sizes 1 and 3 but not 2, so answers
            // come every other tick.
            ShadowLibgame.total = 7340032;
            out = host.play("nativefn progressDownloadInit{\"callback\":6}", "wait 1300");
            assertTrue(out, out.contains("callCallback(6, {\"total_size\":7340032, \"downloaded_size\":1});"));
            assertFalse(out, out.contains("callCallback(6, {\"total_size\":7340032, \"downloaded_size\":2});"));
            assertTrue(out, out.contains("callCallback(6, {\"total_size\":7340032, \"downloaded_size\":3});"));
            // The register callback stays silent while progress is still being reported.
            assertFalse(out, out.contains("callCallback(5,"));

            // -2 reaches the register callback as a download failure.
            ShadowLibgame.total = -2;
            out = host.play("wait 500");
            assertTrue(out, out.contains("callCallback(5, \"CProxy: multi_precache failed::Download failed\");"));
            ShadowLibgame.total = 1000;
            // After the failure, setting the total back to 1000 produces no more answers.
            assertFalse(host.play("wait 800").contains("callCallback("));

            // -3 is reported as an extraction failure.
            ShadowLibgame.total = -3;
            out = host.play("nativefn registerProgressDownload{\"callback\":8}", "nativefn progressDownloadInit{\"callback\":7}", "wait 300");
            assertTrue(out, out.contains("callCallback(8, \"CProxy: multi_precache failed::Extract bundle failed\");"));

            ShadowLibgame.total = -1;
            // With -1, the new init callback gets no answer.
            assertFalse(host.play("nativefn progressDownloadInit{\"callback\":9}", "wait 300").contains("callCallback("));

            ShadowLibgame.total = 1000;
            // While the video plays, no callback is answered. Once the total is -1, the register
            // callback gets null.
            out = host.play("nativefn playVideo{\"file\":\"intro\",\"callback\":10}", "nativefn registerProgressDownload{\"callback\":12}",
                    "nativefn progressDownloadInit{\"callback\":11}", "wait 800");
            assertTrue(out, out.contains("STARTED at 0 ms"));
            assertFalse(out, out.contains("callCallback("));
            ShadowLibgame.total = -1;
            assertTrue(host.play("wait 500").contains("callCallback(12, null);"));
        } finally {
            host.close();
        }
    }
}
