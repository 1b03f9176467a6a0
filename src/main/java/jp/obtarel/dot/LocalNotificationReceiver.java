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

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

/**
 * Local notifications that the page asks for (callLocalNotification / cancelLocalNotification).
 * An alarm carrying the notification fires this receiver, which posts it to the status bar; a tap
 * opens Dot with an extra that marks the launch, handled by fromOnCreate / fromOnNewIntent.
 *
 * The ids of the scheduled and posted local notifications are kept in SharedPreferences, so that
 * "remove all" reaches them after a restart too. Local notifications are posted under their own
 * tag, apart from the remote ones.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {

    private static final String TAG = "LocalNotificationReceiver";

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

    /** The Dot that went on with its launch (fromOnCreate returned false). */
    private static WeakReference<Dot> launchedDot = null;

    /**
     * Schedules a local notification, posted after time seconds (a delay from now, as the page's
     * fractional seconds are cut to whole seconds by the caller). isRemoveAllNotify first cancels
     * every local notification (alarms and posted ones), isRemoveNotify that of this id.
     */
    public static void callLocalNotification(Dot dot, long time, int id, String text, String title, String message,
                                             int badgeNumber, boolean isRemoveNotify, boolean isRemoveAllNotify) {
        Context context = dot.getApplicationContext();
        if (isRemoveAllNotify) {
            cancelAll(context);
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
        addId(context, id);
        DotCrittercism.Log.i(TAG, "callLocalNotification id=" + id + " in " + time + " s");
    }

    public static void cancelLocalNotification(Dot dot, int id) {
        cancel(dot.getApplicationContext(), id);
        DotCrittercism.Log.i(TAG, "cancelLocalNotification id=" + id);
    }

    /**
     * Handles a launch from a notification tap at Dot.onCreate. It returns true (Dot finishes at
     * once) only when the tap started a second Dot while one already runs: that one stays and
     * shows again when the new one finishes. A normal launch, or a tap while no Dot runs, returns
     * false and the launch goes on.
     */
    public static boolean fromOnCreate(Dot dot) {
        Dot running = (launchedDot != null) ? launchedDot.get() : null;
        if (running != null && (running == dot || running.isFinishing() || isDestroyed(running))) {
            running = null;
        }

        boolean fromTap = handleTap(dot, dot.getIntent());
        if (fromTap && running != null) {
            DotCrittercism.Log.i(TAG, "tapped while Dot runs");
            // This Dot finishes before any initialization: its onDestroy must leave the running
            // Dot's shared state alone, and the running Dot is the current activity again.
            DotBootController.dualBootProtectionFlag = true;
            Dot.currentActivity = running;
            return true;
        }
        if (running == null) {
            launchedDot = new WeakReference<Dot>(dot);
        }
        return false;
    }

    /**
     * Handles a notification tap that reaches the running Dot.
     */
    public static void fromOnNewIntent(Dot dot, Intent intent) {
        handleTap(dot, intent);
    }

    /**
     * Posts the notification the alarm carries.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra(EXTRA_ID, 0);
        String text = intent.getStringExtra(EXTRA_TEXT);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String message = intent.getStringExtra(EXTRA_MESSAGE);
        int badgeNumber = intent.getIntExtra(EXTRA_BADGE, 0);

        int iconId = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());
        if (iconId == 0) {
            iconId = context.getApplicationInfo().icon;
        }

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
        builder.setSmallIcon(iconId)
                .setTicker(text)
                .setContentTitle(title)
                .setContentText(message)
                .setNumber(badgeNumber)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        notificationManager.notify(NOTIFICATION_TAG, id, builder.build());
        DotCrittercism.Log.i(TAG, "posted local notification id=" + id);
    }

    /**
     * If the intent is a notification tap, takes its marker off (so Dot does not read the launch as
     * a remote notification), removes the notification and forgets its id.
     */
    private static boolean handleTap(Dot dot, Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_LAUNCHED_FROM_LOCAL_NOTIFICATION)) {
            return false;
        }
        int id = intent.getIntExtra(EXTRA_LAUNCHED_FROM_LOCAL_NOTIFICATION, 0);
        intent.removeExtra(EXTRA_LAUNCHED_FROM_LOCAL_NOTIFICATION);
        Context context = dot.getApplicationContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_TAG, id);
        removeId(context, id);
        DotCrittercism.Log.i(TAG, "launched from local notification id=" + id);
        return true;
    }

    private static boolean isDestroyed(Dot dot) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && dot.isDestroyed();
    }

    /** Cancels the alarm and removes the posted notification of that id. */
    private static void cancel(Context context, int id) {
        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_TAG, id);
        removeId(context, id);
    }

    private static void cancelAll(Context context) {
        for (String id : getIds(context)) {
            cancel(context, Integer.parseInt(id));
        }
    }

    private static Set<String> getIds(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return new HashSet<String>(pref.getStringSet(PREF_KEY_IDS, new HashSet<String>()));
    }

    private static void addId(Context context, int id) {
        Set<String> ids = getIds(context);
        ids.add(String.valueOf(id));
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putStringSet(PREF_KEY_IDS, ids).commit();
    }

    private static void removeId(Context context, int id) {
        Set<String> ids = getIds(context);
        ids.remove(String.valueOf(id));
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putStringSet(PREF_KEY_IDS, ids).commit();
    }
}
