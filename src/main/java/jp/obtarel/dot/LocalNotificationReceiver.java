package jp.obtarel.dot;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import java.util.HashSet;
import java.util.Set;

/**
 * Local notifications that the page asks for (callLocalNotification / cancelLocalNotification).
 * An alarm carrying the notification fires this receiver, which posts it to the status bar; a tap
 * opens Dot with an extra that marks the launch, handled by fromOnCreate / fromOnNewIntent.
 * The ids of the scheduled and posted notifications are kept in SharedPreferences, so that
 * "remove all" reaches them after a restart too.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {

    private static final String NOTIFICATION_TAG = "local_notification";
    private static final String PREFS_NAME = "local_notification";
    private static final String PREF_KEY_IDS = "ids";

    private static final String EXTRA_ID = "local_notification_id";
    private static final String EXTRA_TEXT = "local_notification_text";
    private static final String EXTRA_TITLE = "local_notification_title";
    private static final String EXTRA_MESSAGE = "local_notification_message";
    private static final String EXTRA_BADGE = "local_notification_badge";

    /** Put on the Dot launch of a notification tap; its value is the notification id. */
    public static final String EXTRA_LAUNCHED_FROM_LOCAL_NOTIFICATION = "launched_from_local_notification";

    /**
     * Schedules a local notification, posted after time seconds (a delay from now; the caller cuts
     * the page's number to whole seconds). isRemoveAllNotify first cancels every local
     * notification (alarms and posted ones), isRemoveNotify that of this id.
     */
    public static void callLocalNotification(Dot dot, long time, int id, String text, String title, String message,
                                             int badgeNumber, boolean isRemoveNotify, boolean isRemoveAllNotify) {
        Context context = dot.getApplicationContext();
        if (isRemoveAllNotify) {
            for (String each : getIds(context)) {
                cancel(context, Integer.parseInt(each));
            }
        } else if (isRemoveNotify) {
            cancel(context, id);
        }

        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_TEXT, text);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_BADGE, badgeNumber);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + time * 1000L, pendingIntent);
        remember(context, id, true);
    }

    public static void cancelLocalNotification(Dot dot, int id) {
        cancel(dot.getApplicationContext(), id);
    }

    /**
     * Handles a launch from a notification tap at Dot.onCreate. Dot is singleTop, so a tap while
     * Dot is in front reaches fromOnNewIntent instead, and a second Dot is left to Dot's own
     * duplicate check: this never consumes the launch and returns false.
     */
    public static boolean fromOnCreate(Dot dot) {
        handleTap(dot, dot.getIntent());
        return false;
    }

    public static void fromOnNewIntent(Dot dot, Intent intent) {
        handleTap(dot, intent);
    }

    /** Posts the notification the alarm carries. */
    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra(EXTRA_ID, 0);
        Intent launchIntent = new Intent(context, Dot.class);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.putExtra(EXTRA_LAUNCHED_FROM_LOCAL_NOTIFICATION, id);
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The same channel as the remote notifications (RemoteNotificationController).
            String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
            notificationManager.createNotificationChannel(
                    new NotificationChannel(context.getPackageName(), appName, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, context.getPackageName());
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(context.getApplicationInfo().icon)
                .setTicker(intent.getStringExtra(EXTRA_TEXT))
                .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
                .setContentText(intent.getStringExtra(EXTRA_MESSAGE))
                .setNumber(intent.getIntExtra(EXTRA_BADGE, 0))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        notificationManager.notify(NOTIFICATION_TAG, id, builder.build());
    }

    /**
     * A tap launch: its marker comes off (so Dot.handleIntent does not log the launch as a remote
     * notification) and the id is forgotten; the tap itself removed the notification (auto cancel).
     */
    private static void handleTap(Dot dot, Intent intent) {
        if (intent.hasExtra(EXTRA_LAUNCHED_FROM_LOCAL_NOTIFICATION)) {
            remember(dot, intent.getIntExtra(EXTRA_LAUNCHED_FROM_LOCAL_NOTIFICATION, 0), false);
            intent.removeExtra(EXTRA_LAUNCHED_FROM_LOCAL_NOTIFICATION);
        }
    }

    /** Cancels the alarm and removes the posted notification of that id. */
    private static void cancel(Context context, int id) {
        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
            pendingIntent.cancel();
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_TAG, id);
        remember(context, id, false);
    }

    private static Set<String> getIds(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return new HashSet<String>(pref.getStringSet(PREF_KEY_IDS, new HashSet<String>()));
    }

    private static void remember(Context context, int id, boolean known) {
        Set<String> ids = getIds(context);
        if (known) {
            ids.add(String.valueOf(id));
        } else {
            ids.remove(String.valueOf(id));
        }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putStringSet(PREF_KEY_IDS, ids).commit();
    }
}
