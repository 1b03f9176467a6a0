/*
 * Shows push messages as system notifications or hands them to app callbacks, and keeps the
 * device's FCM token stored and uploaded. A message goes from dispatchMessage to the client hook
 * or to routeMessage. From there it reaches deliverToListener when an activity runs, or
 * showNotification otherwise, through a job when an icon must be downloaded. Tokens pass through
 * refreshToken, fetchRegistrationToken, storeRegistrationId and uploadToken, whose RPC callback
 * reports to TokenUpdateListener. The static listener and client and one preferences file are
 * shared state. Any step given JobParameters must end with jobFinished, since onStartJob reports
 * work still running.
 */
package com.ralnevan.android.fcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.RalnevanPlatform;
import com.ralnevan.android.SdkSession;
import com.ralnevan.android.jp.RemoteNotificationToken;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.network.RpcCallback;
import com.ralnevan.android.network.RpcClient;
import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.utils.ErrorMap;
import com.ralnevan.android.utils.HashUtils;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.RpcClientFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteNotificationController
{
    /**
     * Receives messages only while an activity is running; when it is null, such messages are
     * dropped by deliverToListener.
     */
    private static RemoteNotification.RemoteNotificationListener listener;
    /**
     * Optional hook consulted first: it can claim a message in dispatchMessage, see a changed
     * token before storage, and adjust each notification before it is posted.
     */
    private static RemoteNotification.RemoteNotificationClient client;

    public static void setListener(RemoteNotification.RemoteNotificationListener listener)
    {
        RemoteNotificationController.listener = listener;
    }

    public static void setClient(RemoteNotification.RemoteNotificationClient client)
    {
        RemoteNotificationController.client = client;
    }

    /**
     * Turns on the flag that isRemoteNotificationEnabled reads; commit writes synchronously, so
     * the value is on disk when this returns.
     */
    public static void enableRemoteNotifications(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("use_remotenotification", true);
        editor.commit();
    }

    /**
     * Returns false until enableRemoteNotifications has written the flag to the same preferences
     * file.
     */
    public static boolean isRemoteNotificationEnabled(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE);
        return prefs.getBoolean("use_remotenotification", false);
    }

    /**
     * With no current activity, the fetch runs inside FcmRalnevanJobService under "token-job-tag".
     * Its job parameters then reach TokenUpdateCallback, which finishes the job.
     */
    public static void refreshToken(Context context) {
        Activity activity = Ralnevan.getCurrentActivity();

        if (activity != null) {
            // If activity is available, no need to run it as service
            RemoteNotificationController.fetchRegistrationToken(context, null);
        } else {
            // GooglePlayDriver schedules through Google Play services, and the tag set below is
            // the key onStartJob matches on.
            FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
            Job job = dispatcher.newJobBuilder()
                    .setService(FcmRalnevanJobService.class)
                    .setTag("token-job-tag")
                    .build();
            dispatcher.schedule(job);
        }
    }


    /**
     * jobParameters is null on the foreground path. A null or empty token ends the fetch here,
     * with nothing stored or uploaded, and finishes the job.
     */
    public static void fetchRegistrationToken(final Context context, final JobParameters jobParameters) {

        // The sender id is read on the calling thread and passed as the task's only parameter,
        // arriving in fetchToken as params[0].
        String senderId = RalnevanPlatform.getFcmSenderId(context);
        // doInBackground runs the blocking getToken off the main thread. onPostExecute then
        // handles the result on the main thread, where the client and job calls happen.
        AsyncTask<String, Void, String> fetchTokenTask = new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... params) {
                return fetchToken(params);
            }

            @Override
            protected void onPostExecute(String token) {
                onTokenFetched(token);
            }

            protected String fetchToken(String... params) {
                try {
                    Logger.debug("RemoteNotificationController", "senderId : " + params[0]);
                    // The "FCM" scope asks FirebaseInstanceId for a messaging token for this
                    // sender. Any failure, including network errors, is logged and turned into
                    // null.
                    return FirebaseInstanceId.getInstance().getToken(params[0], "FCM");
                } catch (Exception e) {
                    Logger.error("RemoteNotificationController", e.toString());
                    return null;
                }
            }

            protected void onTokenFetched(String token) {
                // token is null when fetching it failed
                if (token != null && token.length() > 0) {

                    Logger.debug("RemoteNotificationController", "registrationId : " + token);

                    // getStoredRegistrationId returns an empty string when nothing is saved, and
                    // the token here is non-empty, so a first token always counts as changed. Only
                    // changed tokens reach the client.
                    if (!token.equals(getStoredRegistrationId(context))) {
                        if (client != null) {
                            // The return value only decides whether a log line is written; storage
                            // and upload below run either way.
                            if (client.handleRegistration(context, token)) {
                                Logger.verbose("RemoteNotificationController", "RemoteNotificationClient.handleRegistration is invoked and returns true:" + client + ":" + context + ": registration id.");
                            }
                        }
                    }

                    // Runs for every non-empty token, changed or not, so each fetch rewrites
                    // preferences and uploads again. A job, if any, is finished later on the
                    // upload path.
                    handleRegistrationId(context, token, jobParameters);

                } else if (jobParameters != null) {
                    ((JobService) context).jobFinished(jobParameters, false);
                }
            }
        };
        fetchTokenTask.execute(senderId);

    }

    /**
     * Called from the FCM service thread. Posting to the main looper puts the client hook, the
     * listener and the routing, including any AsyncTask they start, on the main thread.
     */
    public static void dispatchMessage(final Context context, final Bundle bundle)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                // The action string only labels the intent; its extras carry the payload fields
                // that parsePayload reads back.
                Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
                intent.putExtras(bundle);

                // When the client returns true it has taken the message and routeMessage is
                // skipped; with no client, every message is routed.
                if (client != null && client.handleMessage(context, intent))
                {
                    Logger.verbose("RemoteNotificationController",
                            "RemoteNotificationClient.handleMessage is invoked and returns true:" + client + ":"
                                    + context + ":" + intent);
                }
                else
                    routeMessage(context, intent);
            }
        });
    }

    /**
     * Returns "" rather than null both when nothing is stored and when context is null, so callers
     * can compare without a null check.
     */
    private static String getStoredRegistrationId(Context context)
    {
        String registrationId = "";
        if (context != null)
        {
            SharedPreferences prefs = context.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE);
            registrationId = prefs.getString("dm_registration", "");
            if (registrationId.length() > 0)
            {
                Logger.verbose("RemoteNotificationController", "Got stored FCM registration key.");
            }
            else
            {
                Logger.verbose("RemoteNotificationController", "No stored FCM registration key to be recovered.");
            }
        }
        else
        {
            Logger.verbose("RemoteNotificationController", "Context == null");
        }
        return registrationId;
    }

    /**
     * Saves the token under the key getStoredRegistrationId reads, then uploads it. The job
     * parameters travel on so the upload callback can finish the job.
     */
    private static void storeRegistrationId(Context context, String registrationId, JobParameters jobParameters)
    {
        SharedPreferences prefs = context.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("dm_registration", registrationId);
        editor.commit();

        uploadToken(registrationId, new TokenUpdateListener(), jobParameters, context);
        Logger.verbose("RemoteNotificationController", "FCM registration key set");
    }

    /**
     * Without an app key in the session settings nothing is sent, and no listener callback fires;
     * a job waiting on the upload is finished.
     */
    private static void uploadToken(String token, TokenUpdateListener listener, JobParameters jobParameters, Context context)
    {

        // The app key check comes before any device or RPC work.
        boolean valid = !TextUtils.isEmpty(SdkSession.getInstance().getSettings().getAppKey());
        if (!valid)
        {
            Logger.warn("RemoteNotificationController", "The credentials is not valid.");
            if (jobParameters != null) {
                ((JobService) context).jobFinished(jobParameters, false);
            }
            return;
        }
        // Only a hash of the device id is sent, together with the token, the app id and the "FCM"
        // type.
        String deviceId = HashUtils.hash(RalnevanPlatform.getInstance().getDeviceId());
        RemoteNotificationToken remoteNotificationToken = new RemoteNotificationToken(token, deviceId, RalnevanPlatform.getInstance().getAppId(), "FCM");
        try
        {
            RpcClient rpcClient = RpcClientFactory.getClient(false);
            JSONObject params = new JSONObject();
            // "@app" and "@me" are sent as literal strings, and the token object is nested as
            // JSON.
            params.put("appId", "@app");
            params.put("userId", "@me");
            params.put("token", remoteNotificationToken.toJson());
            TokenUpdateCallback networkCallback = new TokenUpdateCallback(listener, jobParameters, context);
            // The outcome arrives later in TokenUpdateCallback, which reports to the listener and
            // finishes any job.
            rpcClient.send("remotenotification.updateToken", params, networkCallback);
        }
        catch (JSONException e)
        {
            // Errors while building the JSON request are reported as BAD_REQUEST.
            listener.onTokenUpdateFailed(new com.ralnevan.android.Error(ErrorMap.BAD_REQUEST, e));
        }
        catch (SDKException e)
        {
            // An SDKException from the RPC client calls is reported as RALNEVAN_NOT_INITIALIZED.
            listener.onTokenUpdateFailed(new com.ralnevan.android.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
        }
    }

    /**
     * Builds and posts a notification from the intent's payload, choosing the standard or a custom
     * layout, and downloads an icon first when a URL is given. A job, when present, is finished in
     * the download callback on that path, or at the end otherwise.
     */
    public static void showNotification(final Context context, final Intent intent, final JobParameters jobParameters)
    {
        CharSequence appName = "";
        try {
            // getApplicationInfo throws when the package is not found; the catch keeps appName as
            // "" and the notification is still built.
            appName = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0) != null ? context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(context.getPackageName(), 0)) : "";
        } catch (Exception e) {
            e.printStackTrace();
        }

        final RemoteNotificationPayload payload = parsePayload(intent);
        // The ticker and the body both show the message text.
        final String ticker = payload.getMessage();
        final String text = payload.getMessage();

        // getIdentifier returns 0 for a missing resource, so "rn_icon" is preferred and "icon" is
        // the fallback.
        int iconId = context.getResources().getIdentifier("rn_icon", "drawable", context.getPackageName());
        if (iconId == 0)
        {
            iconId = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());
        }

        // Without either drawable no notification is posted, but a waiting job is still finished
        // below.
        if (iconId > 0)
        {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // The launch intent carries the message and the extras map re-encoded as a JSON
            // string; for example, extras {id: 5} become the extra "extras" = {"id":"5"}.
            launchIntent.putExtra("message", payload.getMessage());
            Map<String, String> extras = payload.getExtras();
            try
            {
                JSONObject objects = new JSONObject();
                for (String key : extras.keySet())
                {
                    objects.put(key, extras.get(key));
                }
                launchIntent.putExtra("extras", objects.toString());
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            // The request code is the truncated current time, so notifications posted at different
            // moments get separate PendingIntents. That way FLAG_UPDATE_CURRENT does not overwrite
            // an earlier notification's extras.
            final PendingIntent contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), launchIntent, PendingIntent.FLAG_UPDATE_CURRENT); // launch app on notification click


            // These ids are looked up in the app's own package; if any of them is 0, the custom
            // layout below is not used.
            final int imageId = context.getResources().getIdentifier("notification_image", "id", context.getPackageName());
            final int titleId = context.getResources().getIdentifier("notification_title", "id", context.getPackageName());
            final int textId = context.getResources().getIdentifier("notification_text", "id", context.getPackageName());
            final int timeId = context.getResources().getIdentifier("notification_time", "id", context.getPackageName());
            DateFormat sdf;
            int layoutId;
            // The largeIcon style uses the default locale's short date and time format; other
            // styles show only the time in US form, for example "3:07 PM".
            if ("largeIcon".equals(payload.getStyle()))
            {
                layoutId = context.getResources().getIdentifier("notification_largeicon", "layout", context.getPackageName());
                sdf = DateFormat.getInstance();

            }
            else {
                layoutId = context.getResources().getIdentifier("notification_normal", "layout", context.getPackageName());
                sdf = new SimpleDateFormat("h:mm a", Locale.US);
            }
            final String time = sdf.format(new Date(System.currentTimeMillis()));

            final Notification notification;

            // From Android O a channel id is required; the package name is used, matching the
            // channel that postNotification creates.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder builder = new Notification.Builder(context, context.getPackageName());
                builder.setContentTitle(appName)
                        .setContentText(text)
                        .setTicker(ticker)
                        .setWhen(System.currentTimeMillis())
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true)
                        .setSmallIcon(iconId);
                notification = builder.build();
            }
            else {
                // Older versions use the support builder, which takes no channel.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder.setSmallIcon(iconId)
                        .setTicker(ticker)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(appName)
                        .setContentText(text)
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true);
                notification = builder.build();
            }

            // The custom layout is used only when every layout and view id resolved and there is
            // either an icon URL or the largeIcon style. Otherwise the builder's standard
            // notification is posted.
            if (layoutId > 0 && imageId > 0 && titleId > 0 && textId > 0 && timeId > 0 && ((payload.getIconUrl() != null && payload.getIconUrl().length() > 0) || "largeIcon".equals(payload.getStyle()))) {
                final RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
                views.setTextViewText(titleId, appName);
                views.setTextViewText(textId, text);
                views.setTextViewText(timeId, time);
                // Clearing defaults drops the default sound, vibration and lights, and contentView
                // replaces the standard layout with the custom one.
                notification.defaults = 0;
                notification.contentView = views;
                notification.flags |= Notification.FLAG_AUTO_CANCEL;

                // With a URL, the notification is posted only after the download, from the task's
                // main-thread callback.
                if (payload.getIconUrl() != null && payload.getIconUrl().length() != 0) {
                    final int fallbackIconId = iconId; // can't be edited inside the inner-class, so save this.
                    BitmapDownloadTask bitmapTask = new BitmapDownloadTask() {
                        @Override
                        protected void onPostExecute(Bitmap bitmap) {
                            showBitmap(bitmap);
                        }

                        protected void showBitmap(Bitmap bitmap) {
                            if (bitmap != null) {
                                views.setImageViewBitmap(imageId, bitmap);
                            } else {
                                // A failed or undecodable download falls back to the app icon, so
                                // the notification is still posted.
                                views.setImageViewResource(imageId, fallbackIconId);
                            }

                            postNotification(context, notification, payload.getCollapseKey(), intent);
                            // The ClassCastException guard covers a context that is not a
                            // JobService; jobParameters is null on non-job paths, so the cast is
                            // skipped there.
                            try {
                                if(jobParameters != null) {
                                    JobService jobService = ((JobService) context);
                                    if (jobService != null) {
                                        jobService.jobFinished(jobParameters, false);
                                    }
                                }
                            } catch (ClassCastException e) {
                                e.getStackTrace();
                            }

                        }
                    };

                    bitmapTask.execute(payload.getIconUrl());
                    return; // we are going to post it after the bitmap has downloaded.
                } else {
                    // The largeIcon style without a URL shows the app icon in the image view.
                    views.setImageViewResource(imageId, iconId);
                }
            }

            postNotification(context, notification, payload.getCollapseKey(), intent);

        }
        // A job not waiting on an icon download is finished here.
        if (jobParameters != null) {
            ((JobService) context).jobFinished(jobParameters, false);
        }
    }

    /**
     * Runs the two background tasks scheduled by refreshToken and routeMessage, telling them apart
     * by tag.
     */
    public static class FcmRalnevanJobService extends JobService {
        @Override
        public boolean onStartJob(JobParameters jobParameters) {
            String tag = jobParameters.getTag();
            Logger.debug("FcmRalnevanJobService", "Job tag is " + tag);
            if (tag.equals("icon-job-tag")) {
                // routeMessage put this intent in the job extras under this key.
                Intent intent = jobParameters.getExtras().getParcelable("notification_intent");
                showNotification(this, intent, jobParameters);
            } else if (tag.equals("token-job-tag")){
                fetchRegistrationToken(this, jobParameters);
            }
            // Returning true tells the dispatcher that work goes on after this method, so
            // showNotification or the token path must call jobFinished when done.
            return true;
        }

        @Override
        public boolean onStopJob(JobParameters jobParameters) {
            // Returning false asks the dispatcher not to reschedule a job that was stopped early.
            return false;
        }
    }

    /**
     * Bundle.getString returns null both for a missing key and for a stored null, so keys that
     * were absent from the FCM data map also get the default.
     */
    private static String getStringOrDefault(Bundle bundle, String key, String defaultValue)
    {
        String value = bundle.getString(key);
        if (value == null)
        {
            return defaultValue;
        }
        else
        {
            return value;
        }
    }

    /**
     * Turns the intent's extras into a payload with defaults: empty strings, except "normal" for
     * style.
     */
    public static RemoteNotificationPayload parsePayload(Intent intent)
    {
        Bundle bundle = intent.getExtras();
        String message = getStringOrDefault(bundle, "message", "");
        String style = getStringOrDefault(bundle, "style", "normal");
        String sound = getStringOrDefault(bundle, "sound", "");
        String collapseKey = getStringOrDefault(bundle, "collapseKey", "");
        String iconUrl = getStringOrDefault(bundle, "iconUrl", "");
        Map<String, String> items = new HashMap<>();

        RemoteNotificationPayload payload = new RemoteNotificationPayload(message);
        payload.setStyle(style);
        payload.setCollapseKey(collapseKey);
        payload.setIconUrl(iconUrl);
        payload.setSound(sound);
        try
        {
            // A missing "extras" parses as "{}", giving an empty map; malformed JSON is caught and
            // also leaves the map empty.
            JSONObject object = new JSONObject(getStringOrDefault(bundle, "extras", "{}"));

            Iterator<String> keys = object.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                // optString turns non-string values into text; for example, {"id":5} gives "5".
                String item = object.optString(key);
                if (item != null) {
                    items.put(key, item);
                }
            }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        payload.setExtras(items);
        return payload;
    }

    /**
     * A null token is skipped; the caller shown here passes only non-empty tokens.
     */
    private static void handleRegistrationId(Context context, String registrationId, JobParameters jobParameters)
    {
        if (registrationId != null)
        {
            storeRegistrationId(context, registrationId, jobParameters);

            Logger.debug("RemoteNotificationController", "Registration ID set: " + registrationId);
        }
    }

    private static void routeMessage(Context context, Intent intent)
    {
        // Whether an activity is current decides between listener delivery and a system
        // notification.
        Activity currentActivity = Ralnevan.getCurrentActivity();


        if (currentActivity == null) {
            String iconUrl = intent.getExtras().getString("iconUrl");

            // Without a URL the notification is shown right away, with no job.
            if (iconUrl != null && iconUrl.length() > 0) {
                // the icon is downloaded and shown from a job
                Bundle bundle = new Bundle();
                bundle.putParcelable("notification_intent", intent);
                FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
                Job job = dispatcher.newJobBuilder()
                        .setService(FcmRalnevanJobService.class)
                        .setTag("icon-job-tag")
                        .setExtras(bundle)
                        .build();
                dispatcher.schedule(job);
            } else {
                showNotification(context, intent, null);
            }
        }
        else
            // an activity is running, notify the listener
            deliverToListener(context, intent);
    }

    /**
     * Lets the client change the notification, makes sure the channel exists, then posts it.
     */
    private static void postNotification(Context context, Notification notification, String collapseKey, Intent intent)
    {
        if (client != null)
        {
            client.tweakNotification(notification, context, intent);
            Logger.verbose("RemoteNotificationController", "RemoteNotificationClient.tweakNotification is invoked:" + notification + ":" + client + ":" + context + ":" + intent);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Creating the channel on each post keeps it present; its id, the package name, must match
        // the one given to Notification.Builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PackageManager pm = context.getPackageManager();
            String appName = context.getApplicationInfo().loadLabel(pm).toString();
            //define channel
            NotificationChannel channel = new NotificationChannel(context.getPackageName(), appName, NotificationManager.IMPORTANCE_DEFAULT);
            //RegisterChannel
            notificationManager.createNotificationChannel(channel);
        }
        // The collapse key is the tag and the id is fixed at 1, so a new notification with the
        // same collapse key replaces the one on screen.
        notificationManager.notify(collapseKey, 1, notification);
    }

    /**
     * With no listener set, the message is dropped and no notification is shown.
     */
    private static void deliverToListener(Context context, Intent intent)
    {
        if (listener != null)
            listener.handleReceive(context, intent);
    }

    /**
     * Default listener that storeRegistrationId passes in; both outcomes only log.
     */
    protected static class TokenUpdateListener
    {
        public void onTokenUpdated()
        {
            Logger.verbose("RemoteNotificationController", "Updated remote notification token.");
        }

        public void onTokenUpdateFailed(com.ralnevan.android.Error error)
        {
            Logger.error("RemoteNotificationController", error.toString());
        }
    }

    /**
     * Passes the RPC result to TokenUpdateListener and finishes the job that started the upload,
     * if there is one.
     */
    protected static class TokenUpdateCallback extends RpcCallback
    {
        protected TokenUpdateListener listener;
        protected JobParameters jobParameters;
        protected Context context;

        TokenUpdateCallback(TokenUpdateListener listener, JobParameters jobParameters, Context context)
        {
            // The listener is given to the base class and is also kept here for the callbacks
            // below.
            super(listener);
            this.listener = listener;
            this.jobParameters = jobParameters;
            this.context = context;
        }

        @Override
        public void onSuccess(JSONObject data)
        {
            Logger.debug("RemoteNotificationController", "updateRemoteNotificationToken response from server:" + data);
            listener.onTokenUpdated();
            finishJob();
        }

        @Override
        public void onFailure(Throwable exception, String responseText)
        {
            Logger.error("RemoteNotificationController", "updateRemoteNotificationToken - request failure due to not connecting to the server: " + exception.getMessage());
            listener.onTokenUpdateFailed(new com.ralnevan.android.Error(ErrorMap.NETWORK_UNAVAILABLE, exception));
            finishJob();
        }

        @Override
        public void onError(com.ralnevan.android.Error error, JSONObject data)
        {
            Logger.error("RemoteNotificationController", "updateRemoteNotificationToken - request failure" + error.getCode() + error.getDescription());
            listener.onTokenUpdateFailed(error);
            finishJob();
        }

        /**
         * Each of the three outcomes calls this, so a job waiting on the upload ends whether it
         * succeeded or not.
         */
        private void finishJob() {
            try {
                if (jobParameters != null) {
                    JobService jobService = ((JobService) context);
                    if (jobService != null) {
                        jobService.jobFinished(jobParameters, false);
                    }
                }
            } catch (ClassCastException e) {
                e.getStackTrace();
            }

        }

    }

    /**
     * Downloads one image on a worker thread; showNotification overrides onPostExecute to attach
     * the image and post the notification.
     */
    private static class BitmapDownloadTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... imageUrls) {
            return downloadBitmap(imageUrls);
        }

        protected Bitmap downloadBitmap(String... imageUrls) {
            try {
                // Only the first URL is used.
                URL url = new URL(imageUrls[0]);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream inputStream = connection.getInputStream();
                // decodeStream returns null for data that is not an image, and callers treat that
                // like a failed download.
                return BitmapFactory.decodeStream(inputStream);
            } catch (MalformedURLException e) {
                Logger.error("RemoteNotificationController", "Image URL is malformed: " + imageUrls[0]);
                e.printStackTrace();
            } catch (Exception e) {
                Logger.error("RemoteNotificationController", "Image not found at URL: " + imageUrls[0]);
                e.printStackTrace();
            }
            // Any exception above ends here, so the caller receives null.
            return null;
        }

    }
}
