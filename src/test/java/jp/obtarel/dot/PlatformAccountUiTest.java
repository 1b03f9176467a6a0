/*
 * Covers account queries and the platform dialogs that the page opens through nativefn calls, in
 * one session that signs in partway through. peopleGetCurrentUser fails before sign-in, and
 * userInfo succeeds after it. A dashboard listener reports open and dismiss callbacks for the
 * platform dialogs until it is reset. The platform button cannot be clicked until the page makes
 * it visible. The inviter answers with invited ids, and a path-bearing easylogin creates a
 * session.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Current user, platform dialogs (also by the platform button), dashboard listener, inviter. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlatformAccountUiTest {

    @Test
    public void accountAndPlatformUi() throws Exception {
        GameHost host = new GameHost().start();
        try {
            String out = host.play("grant", "wait 500", "page", "nativefn peopleGetCurrentUser{\"callback\":1}", "wait 100");
            // Before sign-in the current user is answered as a failure.
            assertTrue(out, out.contains("callCallback(1, {success:false});"));

            out = host.play("nativefn ralnevanLogin{\"callback\":2}", "click Sign in", "wait 300",
                    "nativefn userInfo{\"callback\":3}", "wait 100");
            // After sign-in, userInfo answers with the player's id, nickname and grade.
            assertTrue(out, out.contains("callCallback(3, {success:true, id:\"player-1\", nickname:\"Player 1\", grade:1});"));

            out = host.play("nativefn setRalnevanDashboardListener{\"onOpenCallback\":5,\"onDismissCallback\":6,\"onErrorCallback\":7}",
                    "wait 100", "nativefn ralnevanProfile{}", "wait 100");
            // Opening the profile answers the listener's error callback with error:false and its
            // open callback with an empty object.
            assertTrue(out, out.contains("callCallback(7, {\"error\":false});"));
            assertTrue(out, out.contains("dialog: \"Profile\" \"player-1\" [Close]"));
            assertTrue(out, out.contains("callCallback(5, {});"));
            // Closing the dialog fires the dismiss callback.
            out = host.play("click Close", "wait 100");
            assertTrue(out, out.contains("callCallback(6, {});"));

            out = host.play("nativefn ralnevanContact{}", "click Close", "nativefn ralnevanLegal{}", "click Close",
                    "nativefn openBankDialog{}", "click Close", "wait 100");
            assertTrue(out, out.contains("dialog: \"Contact\"") && out.contains("dialog: \"Terms\"") && out.contains("dialog: \"Bank\""));

            // host.play throws AssertionError when it has no button to click. Catching it is how
            // the test shows the button is hidden.
            boolean tapped;
            try {
                host.play("click WGFImageButton"); // hidden until the page asks
                tapped = true;
            } catch (AssertionError e) {
                tapped = false;
            }
            assertFalse(tapped);
            // visible is passed as the string "true".
            out = host.play("nativefn setRalnevanButtonVisible{\"visible\":\"true\"}", "click WGFImageButton", "wait 100",
                    "click Close", "wait 100");
            assertTrue(out, out.contains("dialog: \"Community\" [Close]"));
            assertTrue(out, out.contains("callCallback(5, {});") && out.contains("callCallback(6, {});"));

            // After the reset, the same dialog still opens, but neither callback 5 nor callback 6
            // fires.
            out = host.play("nativefn resetRalnevanDashboardListener{}", "nativefn showCommunity{}",
                    "click Close", "wait 100");
            assertTrue(out, out.contains("dialog: \"Community\" [Close]"));
            assertFalse(out, out.contains("callCallback(5,") || out.contains("callCallback(6,"));

            out = host.play("nativefn openPlayerInviter{\"message\":\"Join me\",\"imageUrl\":\"http://x/i.png\","
                    + "\"onInvitedCallBack\":8,\"onDismissCallback\":9}", "click Invite", "wait 100");
            assertTrue(out, out.contains("dialog: \"Invite players\" \"Join me\" [Invite] [Close]"));
            // The invite answer lists the invited ids and is followed by the dismiss callback in
            // the same batch.
            assertTrue(out, out.contains("callCallback(8, { \"invitedIds\":[\"friend-1\"]});callCallback(9, {});"));

            // Runs the commands until the start page loads. The upgrade and the first easylogin
            // get no answer; easylogin with a path creates a session and loads that path.
            out = PurchaseFlowTest.until(host, "webview: http://localhost:18080/start", "nativefn executeUserUpgrade{\"callback\":10}",
                    "nativefn easylogin{\"callback\":11,\"nickname\":\"Bob\",\"birthday\":\"2000-01-01\",\"gender\":\"1\"}",
                    "wait 100", "nativefn easylogin{\"callback\":12,\"path\":\"start\"}");
            assertFalse(out, out.contains("callCallback(10,") || out.contains("callCallback(11,"));
            assertTrue(out, out.contains("session created for player player-1"));
            assertTrue(out, out.contains("webview: http://localhost:18080/start"));
        } finally {
            host.close();
        }
    }
}
