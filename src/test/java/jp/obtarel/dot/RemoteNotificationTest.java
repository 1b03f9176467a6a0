/*
 * Sends FCM messages to the running host while the activity is in front, stopped and paused, and
 * checks where each one lands. In front, a message shows no status bar notification and leaves
 * nothing in the log. Stopped or paused, it becomes a notification whose tap is kept once for
 * getRemoteNotificationLog. The test then toggles the enabled flag through both the nativefn and
 * sphybrid bridges. Last, it follows a new FCM token from onNewToken through a job into the c2dm
 * preferences and the RPC client, with TokenServer making getToken return whatever the test sets.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ralnevan.android.fcm.MessageListenerService;
import com.ralnevan.android.utils.RpcClientFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/** FCM messages while Dot is in front, stopped and paused; the log; the enabled flag; the token upload. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = RemoteNotificationTest.TokenServer.class,
        instrumentedPackages = "com.google.firebase.iid")
public class RemoteNotificationTest {

    /** Google's token server: getToken yields the token set here (the real one yields none on this machine). */
    @Implements(FirebaseInstanceId.class)
    public static class TokenServer {
        /**
         * Written by the test thread and read by whatever thread fetches the token, hence
         * volatile; null until the test sets it.
         */
        static volatile String token;

        /**
         * Ignores sender and scope and returns the current token, which is null before the test
         * sets one.
         */
        @Implementation
        protected String getToken(String senderId, String scope) {
            return token;
        }
    }

    /**
     * getRemoteNotificationLog, with the callback id filled in by String.format.
     */
    private static final String LOG = "nativefn getRemoteNotificationLog{\"callback\":%d}";

    @Test
    public void messagesReachTheListenerOrTheStatusBarAndTheTokenIsUploaded() throws Exception {
        GameHost host = new GameHost().start();
        Application app = RuntimeEnvironment.getApplication();
        try {
            host.play("grant", "wait 500", "page");
            // After grant and page load, notifications are enabled and Firebase has an app.
            String out = host.play("call com.ralnevan.android.fcm.RemoteNotificationController.isRemoteNotificationEnabled");
            assertTrue(out, out.contains("result: true"));
            assertFalse(FirebaseApp.getApps(app).isEmpty());

            // In front, the message goes to the page: no notification line appears, and the log
            // read answers null.
            out = host.play("push {\"message\":\"Welcome back\",\"extras\":\"{\\\"gift\\\":\\\"g0\\\"}\"}",
                    String.format(LOG, 1), "wait 100");
            assertFalse(out, out.contains("notification #"));
            assertTrue(out, out.contains("callCallback(1, null)"));

            // With the activity stopped, both messages become notifications tagged by collapseKey,
            // so they share id 1 without replacing each other. The gift icon is fetched from the
            // local server in a job before its notification is posted.
            out = host.play("stop", "push {\"message\":\"Your raid starts\",\"style\":\"largeIcon\",\"collapseKey\":\"raid\"}",
                    "push {\"message\":\"A gift arrived\",\"iconUrl\":\"http://localhost:18080/static/gift.png\",\"collapseKey\":\"gift\","
                            + "\"extras\":\"{\\\"gift\\\":\\\"g1\\\",\\\"count\\\":5}\"}", "wait 500");
            assertTrue(out, out.contains("notification #1/raid: Dot | Your raid starts"));
            assertTrue(out, out.contains("TAG=icon-job-tag"));
            assertTrue(out, out.contains("server: GET /static/gift.png"));
            assertTrue(out, out.contains("service stopped: FcmRalnevanJobService"));
            assertTrue(out, out.contains("notification #1/gift: Dot | A gift arrived"));

            // The tap on the gift notification is read once with status notrunning, and extras
            // values come back as strings (5 becomes "5"). The second read gets null because the
            // entry was consumed.
            out = host.play("tap", String.format(LOG, 2), "wait 100", String.format(LOG, 3), "wait 100");
            assertTrue(out, out.contains("callCallback(2, {\"status\":\"notrunning\", \"extras\":{\"gift\":\"g1\",\"count\":\"5\"}})"));
            assertTrue(out, out.contains("callCallback(3, null)"));

            // Paused, the activity reports background. Extras that are not JSON give an empty
            // object, and without a collapseKey the notification has no tag.
            out = host.play("pause", "push {\"message\":\"Broken extras\",\"extras\":\"not json\"}", "tap", String.format(LOG, 4), "wait 100");
            assertTrue(out, out.contains("notification #1: Dot | Broken extras"));
            assertTrue(out, out.contains("callCallback(4, {\"status\":\"background\", \"extras\":{}})"));

            // Reads, clears and sets the flag: nativefn answers with success and enabled, while
            // sphybrid answers through dispatchCompleteEvent with the cbid.
            out = host.play("nativefn getRemoteNotificationsEnabled{\"callback\":5}", "wait 100",
                    "nativefn setRemoteNotificationsEnabled{\"enabled\":\"false\",\"callback\":6}", "wait 100",
                    "nativefn getRemoteNotificationsEnabled{\"callback\":7}", "wait 100",
                    "sphybrid sphybrid:///set_remote_notifications_enabled#enable=true&cbid=0", "wait 100",
                    "sphybrid sphybrid:///get_remote_notifications_enabled#cbid=1", "wait 100");
            assertTrue(out, out.contains("callCallback(5, {\"success\":true, \"enabled\":true})"));
            assertTrue(out, out.contains("callCallback(6, {\"success\":true})"));
            assertTrue(out, out.contains("callCallback(7, {\"success\":true, \"enabled\":false})"));
            assertTrue(out, out.contains("setRemoteNotificationsEnabledCallback.dispatchCompleteEvent(\"0\",null,'null')"));
            assertTrue(out, out.contains("getRemoteNotificationsEnabledCallback.dispatchCompleteEvent(\"1\",null,'null',true,true)"));

            // refreshToken runs while TokenServer.token is still null, so no token is stored.
            host.play("call com.ralnevan.android.fcm.RemoteNotificationController.refreshToken", "wait 200", "stop");
            assertEquals("", app.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE).getString("dm_registration", ""));
            TokenServer.token = "fcm-token-1";
            // A new token from the service schedules the token job, which stores it under
            // dm_registration and hands it to the RPC client with type FCM.
            Robolectric.buildService(MessageListenerService.class).create().get().onNewToken("fcm-token-1");
            out = host.play("wait 500");
            assertTrue(out, out.contains("TAG=token-job-tag"));
            assertTrue(out, out.contains("service stopped: FcmRalnevanJobService"));
            assertEquals("fcm-token-1", app.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE).getString("dm_registration", ""));
            // Reads the uploaded payload from the client's private token field.
            JSONObject uploaded = ReflectionHelpers.getField(RpcClientFactory.getClient(false), "token");
            assertEquals("fcm-token-1", uploaded.getString("token"));
            assertEquals("FCM", uploaded.getString("type"));
        } finally {
            host.close();
        }
    }
}
