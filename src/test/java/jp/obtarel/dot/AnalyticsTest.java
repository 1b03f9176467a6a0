/*
 * Drives a running game host through script commands and checks the text each play returns. Native
 * bridge calls for events and revenue must produce Adjust requests, while the sendCreateEvent,
 * sendScreenName and foxSendEvent calls must produce none. A referrer command must then appear as
 * an Adjust click and be readable at once through IdentifierUtil. It reaches the
 * ci_install_referrer cookie only after the app is destroyed and launched again.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Events and revenue reach Adjust; the install referrer reaches Adjust, the platform's receiver and the next boot's cookie. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AnalyticsTest {

    @Test
    public void eventsRevenueAndInstallReferrer() throws Exception {
        GameHost host = new GameHost().start();
        try {
            // These commands come first so the bridge calls below reach a loaded page. The line
            // count below relies on out holding only the next play's output.
            host.play("grant", "wait 500", "page");
            String out = host.play("nativefn trackEvent{\"eventToken\":\"abc123\",\"label\":\"stage\",\"value\":\"3\"}",
                    "nativefn trackRevenueEvent{\"eventToken\":\"rev789\",\"transactionID\":\"tx-1\",\"revenue\":\"1.99\",\"currency\":\"USD\","
                            + "\"label\":\"item\",\"value\":\"gem_pack\"}",
                    "nativefn sendCreateEvent{\"category\":\"battle\",\"action\":\"win\",\"label\":\"stage3\",\"value\":\"1\"}",
                    "nativefn sendScreenName{\"name\":\"home\"}",
                    "nativefn foxSendEvent{\"eventName\":\"tutorial\",\"action\":\"end\",\"label\":\"l\",\"value\":\"2\"}", "wait 300");
            assertTrue(out, out.contains("adjust: /event event_token=abc123 callback_params={\"stage\":\"3\"}\n"));
            assertTrue(out, out.contains("adjust: /event event_token=rev789 revenue=1.99000 currency=USD callback_params={\"item\":\"gem_pack\"}\n"));
            // Splitting on a newline followed by two spaces gives one piece more than there are
            // indented lines. The two Adjust lines give 3 pieces, minus one is 2. Any extra
            // indented line from the other three calls would raise the count.
            assertEquals(out, 2, out.split("\n  ").length - 1); // the GA and fox calls do nothing

            String referrer = "utm_source=store_ad&utm_campaign=spring";
            out = host.play("referrer " + referrer, "wait 300");
            assertTrue(out, out.contains("adjust: /sdk_click source=reftag referrer=" + referrer + "\n"));
            assertEquals(referrer, IdentifierUtil.installReferrer(RuntimeEnvironment.getApplication()));
            // Right after the referrer arrives the cookie is still empty; it is written only on a
            // later boot.
            assertEquals("", PersistentCookie.getValueInOurDomain("ci_install_referrer"));
            host.play("destroy", "launch", "wait 500");
            // After destroy and launch the referrer is stored percent-encoded, with = as %3D and &
            // as %26.
            assertEquals("utm_source%3Dstore_ad%26utm_campaign%3Dspring", PersistentCookie.getValueInOurDomain("ci_install_referrer"));
        } finally {
            // Closed in finally so the host is shut down even when an assertion fails.
            host.close();
        }
    }
}
