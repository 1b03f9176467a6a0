/*
 * Runs the whole app through GameHost scripts and checks the printed output. The page schedules
 * three local notifications through nativefn messages and cancels one of them. The test then moves
 * time forward so the earliest alarm posts its notification, and checks that notification's badge
 * number and ticker text. Finally it taps a notification twice: once while the activity is paused,
 * when the tap reaches the running activity, and once after the activity is destroyed, when the
 * tap starts Dot again.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The page schedules local notifications, the alarm posts one, cancel, a tap opens Dot. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LocalNotificationTest {

    /**
     * time is spliced into the JSON unquoted, so a caller can pass a fractional number of seconds
     * such as "2.7". Both remove flags are always false here.
     */
    private static String call(int id, String time, String message, int badge) {
        return "nativefn callLocalNotification{\"time\":" + time + ",\"id\":" + id + ",\"text\":\"t" + id
                + "\",\"title\":\"Title " + id + "\",\"message\":\"" + message + "\",\"badgeNumber\":" + badge
                + ",\"isRemoveNotify\":false,\"isRemoveAllNotify\":false}";
    }

    @Test
    public void scheduledNotificationIsPostedCancelledAndOpensDot() throws Exception {
        GameHost host = new GameHost().start();
        try {
            host.play("grant", "wait 500", "page");
            String out = host.play(call(1, "60", "Stamina full", 3), call(2, "2.7", "Event starts", 1),
                    call(3, "40", "Gift", 1), "nativefn cancelLocalNotification{\"id\":3}", "alarm");
            // Times are in seconds: "60" becomes 60000 ms.
            assertTrue(out, out.contains("alarm: in 60000 ms: jp.obtarel.dot.LocalNotificationReceiver"));
            // "2.7" becomes 2000 ms, so the fraction is dropped and not rounded up.
            assertTrue(out, out.contains("alarm: in 2000 ms: jp.obtarel.dot.LocalNotificationReceiver"));
            // The cancelled alarm is identified by its extras: id 3 with badge 1.
            assertTrue(out, out.contains("alarm cancelled: jp.obtarel.dot.LocalNotificationReceiver {local_notification_badge=1, local_notification_id=3"));
            // Right after scheduling, none of the alarms is due yet.
            assertTrue(out, out.contains("no alarm is due"));

            // After 2000 ms only alarm 2 is due. Tapping its notification opens Dot with
            // launched_from_local_notification=2.
            out = host.play("wait 2000", "alarm");
            assertTrue(out, out.contains("notification #2/local_notification: Title 2 | Event starts (tap: jp.obtarel.dot.Dot {launched_from_local_notification=2})"));
            NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            StatusBarNotification posted = shadowOf(nm).getActiveNotifications()[0];
            // number carries the badgeNumber of call 2, which is 1. tickerText carries its text
            // field, "t2".
            assertEquals(1, posted.getNotification().number);
            assertEquals("t2", String.valueOf(posted.getNotification().tickerText));

            // With the activity paused, the tap arrives as a new intent on the existing Dot.
            // getRemoteNotificationLog then answers null.
            out = host.play("pause", "tap", "nativefn getRemoteNotificationLog{\"callback\":1}", "wait 100");
            assertTrue(out, out.contains("new intent: Dot"));
            assertTrue(out, out.contains("callCallback(1, null)"));
            // Once handled, the launch extra is gone from the activity's intent, so it is not seen
            // a second time.
            assertFalse(host.dot().getIntent().hasExtra(LocalNotificationReceiver.EXTRA_LAUNCHED_FROM_LOCAL_NOTIFICATION));

            // After destroy, the 60-second alarm for id 1 still fires. Its tap launches Dot again,
            // which loads the start page, and the log call still answers null.
            out = host.play("destroy", "wait 60000", "alarm", "tap", "wait 500", "nativefn getRemoteNotificationLog{\"callback\":2}", "wait 100");
            assertTrue(out, out.contains("notification #1/local_notification: Title 1 | Stamina full"));
            assertTrue(out, out.contains("webview: http://localhost:18080/start"));
            assertTrue(out, out.contains("callCallback(2, null)"));
        } finally {
            host.close();
        }
    }
}
