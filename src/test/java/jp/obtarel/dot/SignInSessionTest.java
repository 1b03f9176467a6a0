/*
 * Exercises the ralnevanLogin bridge on one host across network and server states. Network errors
 * show a retry dialog. A working server goes through authorize and session, then opens /start with
 * the session cookie set. A 503 maintenance answer opens /start without sign-in, and a
 * tutorial_end cookie makes a relaunch sign in at boot.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Platform sign-in, authorize + session on the game server, cookie, URL; no network, server down, 503, boot sign-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SignInSessionTest {
    /**
     * The command every step sends, and the transcript line that marks the start page load.
     */
    private static final String LOGIN = "nativefn ralnevanLogin{\"path\":\"start\"}", START = "webview: http://localhost:18080/start";

    @Test
    public void signsInToThePlatformAndTheGameServer() throws Exception {
        GameHost host = new GameHost().start();
        try {
            String out = host.play("grant", "wait 500", "page");
            assertTrue(out, out.contains("page: 200 Dot - guest")); // tutorial not done: no sign-in at boot
            // No /api/ request is made before a sign-in is asked for.
            assertFalse(out, out.contains("/api/"));

            // Offline, clicking OK on the network error retries and fails again, so the dialog
            // shows twice and the Sign in dialog never appears.
            out = host.play("network off", LOGIN, "click OK");
            assertEquals(out, 2, count(out, "dialog: \"Network error\""));
            assertFalse(out, out.contains("\"Sign in\""));
            // Back online, OK retries, the Sign in dialog appears, and its button starts authorize
            // and then session.
            out = host.play("network on", "click OK", "click Sign in") + until(host, START) + host.play("page");
            assertTrue(out, out.contains("POST /api/authorize -> 200 token issued"));
            assertTrue(out, out.contains("POST /api/session -> 200 session created for player player-1"));
            assertTrue(out, out.contains("webview: http://localhost:18080/start"));
            assertTrue(out, out.contains("page: 200 Dot - player player-1")); // the session cookie is in the WebView
            assertNotNull(PersistentCookie.getValueInOurDomain("session"));

            // With the server off, the error dialog shows and no page is opened.
            out = host.play("server off", LOGIN) + until(host, "dialog:");
            assertTrue(out, out.contains("dialog: \"Network error\""));
            assertFalse(out, out.contains("webview: http"));
            out = host.play("server on", "click OK") + until(host, START); // the retry signs in again
            assertTrue(out, out.contains("session created for player player-1"));
            assertTrue(out, out.contains("webview: http://localhost:18080/start"));

            out = host.play("server maintenance", LOGIN) + until(host, START);
            assertTrue(out, out.contains("POST /api/authorize -> 503 maintenance"));
            assertTrue(out, out.contains("webview: http://localhost:18080/start")); // boot without login
            assertFalse(out, out.contains("dialog:"));

            out = host.play("server on", "cookie tutorial_end=1", "destroy", "launch") + until(host, START) + host.play("page");
            assertTrue(out, out.contains("session created for player player-1")); // tutorial done: signs in at boot
            assertTrue(out, out.contains("page: 200 Dot - player player-1"));
        } finally {
            host.close();
        }
    }

    /** Lets time pass until the transcript shows that text (HTTP runs on real threads), at most 15 s. */
    static String until(GameHost host, String text) throws Exception {
        StringBuilder out = new StringBuilder();
        // At most 60 waits of 250 ms (15 s). The transcript gathered so far is searched after each
        // wait and returned whether or not the text appeared.
        for (int i = 0; i < 60 && out.indexOf(text) < 0; i++) {
            out.append(host.play("wait 250"));
        }
        return out.toString();
    }

    static int count(String text, String part) {
        // Pattern.quote makes the part literal, and the limit -1 keeps trailing empty strings, so
        // a match at the very end counts: "ab|ab|" split on "ab|" gives three pieces, hence two.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }
}
