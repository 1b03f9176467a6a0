/*
 * Runs one session through the sign-in and sign-out flows that the page starts with nativefn
 * calls. Each platform dialog is answered by clicking its buttons, and the test reads the printed
 * dialogs, callbacks and page loads. The persistent "session" cookie is the state checked between
 * steps: it is present after sign-in, kept when sign-out fails or is cancelled, and gone after a
 * completed sign-out. The last steps destroy and relaunch the activity, then check that a later
 * sign-in shows its dialog on the new screen.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** ralnevanLogin from the page (LoginComplete callback, no path), cancel, ralnevanLogout and didLogout, sign-in on a recreated screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LoginLogoutTest {

    @Test
    public void logsInFromThePageAndLogsOut() throws Exception {
        GameHost host = new GameHost().start();
        try {
            // Cancelling the sign-in dialog brings up a "Sign-in needed" notice. Clicking its OK
            // shows sign-in again, which the next step accepts.
            String out = host.play("grant", "wait 500", "nativefn ralnevanLogin{\"callback\":\"5\"}", "click Cancel");
            assertTrue(out, out.contains("dialog: \"Sign in\" [Sign in] [Cancel]"));
            assertTrue(out, out.contains("dialog: \"Sign-in needed\""));
            out = host.play("click OK", "click Sign in", "wait 500");
            // The callback given as the string "5" is answered as 5. With no path given, no API
            // request is made.
            assertTrue(out, out.contains("callCallback(5, {\"status\":\"LoginComplete\"})"));
            assertFalse(out, out.contains("/api/"));

            out = host.play("nativefn ralnevanLogin{}"); // no path: a session but no page load
            // The session is created asynchronously, so the cookie is polled up to 60 times at 250
            // ms, that is 15 s at most.
            for (int i = 0; i < 60 && PersistentCookie.getValueInOurDomain("session") == null; i++) {
                out += host.play("wait 250");
            }
            assertTrue(out, out.contains("session created for player player-1"));
            assertFalse(out, out.contains("webview: http"));
            assertNotNull(PersistentCookie.getValueInOurDomain("session"));

            // With the network off, the logout shows a "Network error" dialog. After the network
            // is back, OK on it leads to the "Sign out" confirmation, and Cancel there keeps the
            // cookie.
            out = host.play("network off", "nativefn ralnevanLogout{}", "network on", "click OK", "click Cancel");
            assertTrue(out, out.contains("dialog: \"Network error\""));
            assertTrue(out, out.contains("dialog: \"Sign out\" [Sign out] [Cancel]"));
            assertNotNull(PersistentCookie.getValueInOurDomain("session"));
            out = host.play("nativefn ralnevanLogout{}", "click Sign out", "page");
            // didLogout runs twice: for the logout callback and for the platform's logout notification
            assertEquals(out, 2, SignInSessionTest.count(out, "webview: http://localhost:18080/start"));
            assertTrue(out, out.contains("page: 200 Dot - guest"));
            assertNull(PersistentCookie.getValueInOurDomain("session"));

            out = host.play("nativefn ralnevanLogin{\"path\":\"start\"}");
            assertTrue(out, out.contains("dialog: \"Sign in\"")); // signed out of the platform too

            // The clicks are Cancel on sign-in, OK on the notice, and Cancel again. Then the
            // activity is destroyed and launched anew before the next sign-in attempt.
            out = host.play("click Cancel", "click OK", "click Cancel", "destroy", "launch", "wait 500",
                    "nativefn ralnevanLogin{\"path\":\"start\"}", "click Cancel");
            assertTrue(out, out.contains("dialog: \"Sign-in needed\""));
            // The dialog's context wraps the newly launched activity, not the destroyed one.
            assertSame(host.dot(), ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext()); // on the new screen
        } finally {
            host.close();
        }
    }
}
