/*
 * Drives LocalNotificationReceiver directly under Robolectric, with no page involved, and reads
 * every outcome from the shadow alarm and notification managers. schedule registers an alarm
 * through callLocalNotification. fire looks up each scheduled alarm whose saved intent carries the
 * id and passes that intent straight to onReceive, which posts the notification. posted looks up a
 * notification under the "local_notification" tag. The test's order matters: notifications must be
 * posted by firing before a later schedule call can show whether its remove flags clear one of
 * them or all of them.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The rules LocalNotificationTest rests on: the remove-one and remove-all branches, cancel (also of an unknown id). */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The activity is only built, not created; it serves as the context for the receiver's static
     * calls.
     */
    private final Dot dot = Robolectric.buildActivity(Dot.class).get();

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private void schedule(int id, long time, boolean removeOne, boolean removeAll) {
        LocalNotificationReceiver.callLocalNotification(dot, time, id, "t", "title " + id, "m", 1, removeOne, removeAll);
    }

    /** The ids of the scheduled alarms. */
    private TreeSet<Integer> scheduled() {
        TreeSet<Integer> ids = new TreeSet<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            // An alarm without the id extra is recorded as -1. The TreeSet sorts the ids and keeps
            // each only once, so the two alarms scheduled for id 1 below still read as [1, 2].
            ids.add(shadowOf(a.operation).getSavedIntent().getIntExtra("local_notification_id", -1));
        }
        return ids;
    }

    /** Fires the alarm of that id: the receiver posts its notification. */
    private void fire(int id) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            Intent intent = shadowOf(a.operation).getSavedIntent();
            if (intent.getIntExtra("local_notification_id", -1) == id) {
                // Every alarm carrying the id is fired, so duplicate alarms for one id would each
                // reach onReceive.
                new LocalNotificationReceiver().onReceive(app, intent);
            }
        }
    }

    private Notification posted(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("local_notification", id);
    }

    @Test
    public void removeOneRemoveAllAndCancel() {
        schedule(1, 10, false, false);
        schedule(2, 20, false, false);
        fire(1);
        fire(2);
        // Rescheduling id 1 with both flags false leaves its posted notification in place, as the
        // next line checks.
        schedule(1, 30, false, false);
        assertNotNull(posted(1));
        // The same id with removeOne set clears posted notification 1 only: notification 2 stays,
        // and alarms for both ids remain scheduled, because firing does not remove them from the
        // shadow list.
        schedule(1, 30, true, false);
        assertNull(posted(1));
        assertNotNull(posted(2));
        assertEquals(List.of(1, 2), List.copyOf(scheduled()));

        // removeAll clears notification 2 and the alarms for ids 1 and 2, leaving only the new
        // alarm for id 3.
        schedule(3, 40, false, true);
        assertNull(posted(2));
        assertEquals(List.of(3), List.copyOf(scheduled()));

        // Cancelling an id that has no alarm changes nothing and throws nothing.
        LocalNotificationReceiver.cancelLocalNotification(dot, 99);
        assertEquals(List.of(3), List.copyOf(scheduled()));
        fire(3);
        // Cancelling after the alarm has fired removes both the posted notification and the alarm.
        LocalNotificationReceiver.cancelLocalNotification(dot, 3);
        assertNull(posted(3));
        assertEquals(List.of(), List.copyOf(scheduled()));
    }
}
