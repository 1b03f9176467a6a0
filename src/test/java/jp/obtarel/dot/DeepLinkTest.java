package jp.obtarel.dot;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A VIEW intent for dotapp:// goes through IntentProxyActivity to Dot; getUrlSchemeLog answers its query. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeepLinkTest {

    @Test
    public void deepLinkQueryReachesThePage() throws Exception {
        GameHost host = new GameHost().start();
        try {
            host.play("grant", "wait 500", "page");
            String out = host.play("nativefn getUrlSchemeLog{\"callback\":1}", "wait 100");
            // No link has been opened yet, so the query is null.
            assertTrue(out, out.contains("{callCallback(1, null);}"));

            // The flag parameter has no value and is left out of the JSON.
            out = host.play("open dotapp://open?friend=abc&x=1%202&flag", "nativefn getUrlSchemeLog{\"callback\":2}", "wait 100");
            assertTrue(out, out.contains("activity: jp.obtarel.dot.Dot {getquery={\"friend\":\"abc\",\"x\":\"1 2\"}}"));
            assertTrue(out, out.contains("finished: IntentProxyActivity"));
            assertSame(host.dot(), Dot.getAppController()); // not the duplicate Dot, which finished
            assertSame(host.dot(), Dot.currentActivity);
            assertTrue(out, out.contains("{callCallback(2, {\"query\":{\"friend\":\"abc\",\"x\":\"1 2\"}});}"));

            out = host.play("open dotapp://campaign?code=%22spring%22&ref=mail", "nativefn getUrlSchemeLog{\"callback\":3}", "wait 100");
            // The percent-encoded quotes arrive decoded and are escaped again inside the JSON
            // string.
            assertTrue(out, out.contains("{callCallback(3, {\"query\":{\"code\":\"\\\"spring\\\"\",\"ref\":\"mail\"}});}"));
            assertTrue(host.dot().getGameViewController() != null); // the running game is kept
        } finally {
            host.close();
        }
    }
}
