/*
 * Runs the app under Robolectric from a line-based script. Each line is a verb and an argument
 * handled by step. settle then runs the main looper, and report prints what changed into the
 * shared TRANSCRIPT: WebView back and reload presses, the splash, dialogs, started activities and
 * services, surfaces, media players, notifications, alarms and the local servers' request logs. An
 * own back stack of Entry records is kept, and their lifecycles are stepped with moveTo: the app's
 * own activities and services are created and run, while other intents are only printed. start
 * must come before play and close after it. play returns the transcript text written since it was
 * called. WebView loads queued by WebViewRecorder are printed before every line so the output
 * keeps its order.
 */
package jp.obtarel.dot;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.ralnevan.android.fcm.MessageListenerService;
import com.ralnevan.android.sphybrid.AppConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.obtarel.stubserver.AdjustServer;
import jp.obtarel.stubserver.EchoServer;
import jp.obtarel.stubserver.GameServer;
import jp.obtarel.stubserver.TwitterServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: plays the phone and the game page, and prints what the app does (README).
 * {@code mvn -B -q test -Dtest=GameHost -Dscript=<file>}; without -Dscript: the first-start example.
 * The app's own activities and services that it starts run here; other intents are only printed.
 * A step that fails (an exception of the app, a button that is not there) fails the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GameHost {
    /**
     * Ports the local game, second and echo servers listen on. The tests' expected URLs use
     * GAME_PORT.
     */
    static final int GAME_PORT = 18080, TWITTER_PORT = 18081, ECHO_PORT = 18082;
    /**
     * Given to ShadowMediaPlayer as every source's duration, so a non-looping track ends 2000 ms
     * after it starts.
     */
    static final int MEDIA_MS = 2000; // every video and music source plays this long
    static final String EXAMPLE = "grant\nwait 500\npage\n"; // the first start (README)
    /**
     * Ordered so moveTo can step up or down one state at a time. DESTROYED is the lowest state and
     * cannot be left.
     */
    private static final int DESTROYED = 0, STOPPED = 1, STARTED = 2, RESUMED = 3;

    /** A running activity: its controller, the request code it was started with, its state. */
    private static final class Entry {
        ActivityController<? extends Activity> controller;
        /**
         * requestCode -1 means no result is delivered when the entry finishes (finish checks >=
         * 0). state starts at STOPPED, which matches a created but not yet started activity, so
         * finishing one from onCreate only calls destroy.
         */
        int requestCode, state = STOPPED;

        Activity activity() {
            return controller.get();
        }
    }

    /** Records every loadUrl in order (Robolectric keeps the last); javascript: keeps getUrl, as on a phone. */
    @Implements(WebView.class)
    public static class WebViewRecorder extends ShadowWebView {
        /**
         * Synchronized because loads can be added from any thread. flush also holds its lock while
         * printing and clearing.
         */
        static final List<String> LOADS = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> headers) {
            // The URL is read before the load, because the base implementation replaces it with
            // the javascript: URL. Putting it back keeps getUrl on the page, which page() and
            // report() rely on.
            String page = getUrl();
            super.loadUrl(url, headers);
            if (url != null && url.startsWith("javascript:") && page != null) {
                ReflectionHelpers.setField(this, "originalUrl", page);
            }
            // Queued with the WebView's label, and the URL cut to 300 characters, until the next
            // say or flush prints it.
            LOADS.add("  " + who((WebView) realView) + ": " + shorten(url));
        }
    }

    private Application app;
    private GameServer game;
    private TwitterServer twitter;
    private EchoServer echo;
    private AdjustServer adjust;
    private final List<Entry> stack = new ArrayList<>();
    /**
     * Keyed by WebView identity. Each value holds the back and reload counts already printed, as
     * {backs, reloads}.
     */
    private final Map<WebView, int[]> presses = new IdentityHashMap<>(); // back, reload counts
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Replaced by a fresh map on every report, so it always holds the notifications active at the
     * last look.
     */
    private Map<String, StatusBarNotification> notifications = new LinkedHashMap<>();
    /**
     * An identity set, so each ScheduledAlarm object counts once however its equals behaves.
     */
    private Set<Object> alarms = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<String, String> httpAuth = new HashMap<>();
    /**
     * For each server log, in the order game, second, echo, adjust, how many request lines are
     * already printed.
     */
    private final int[] logged = new int[4];
    /**
     * startId grows with every service start. messages numbers pushed messages as host-1, host-2
     * and so on.
     */
    private int dialogsSeen, startId, messages;
    private String lastNotification, lastViewUrl;
    /**
     * The last permission request handled, so the same request cannot be answered twice.
     */
    private Object answered;
    private boolean networkOn, splashShown;
    /**
     * How far the phone's wall clock is ahead of real time. Example: a wait of 1000 that takes 150
     * ms of real time adds 850. clock() adds this value for RTC alarms.
     */
    private long skew;
    private MessageListenerService fcm;
    /**
     * Player to its last printed line. The value is "" until something is printed. Both the create
     * listener and media() lock the map.
     */
    private final Map<MediaPlayer, String> media = new LinkedHashMap<>(); // player -> what was printed
    /**
     * SurfaceViews whose surfaceCreated callbacks have already run, so each view gets them once.
     */
    private final Set<View> surfaces = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Static, so it spans every GameHost in the JVM. play returns the part written since its own
     * start.
     */
    private static final StringBuilder TRANSCRIPT = new StringBuilder();

    @Test
    public void run() throws Exception {
        String file = System.getProperty("script");
        // The script comes from the -Dscript file, one verb per line, or else from EXAMPLE.
        List<String> script = file == null ? Arrays.asList(EXAMPLE.split("\n")) : Files.readAllLines(Paths.get(file));
        try {
            start();
            play(script.toArray(new String[0]));
            say("> end");
        } finally {
            // Runs even when a step throws, so the servers are stopped.
            close();
        }
    }

    /** Starts the stand-in servers, makes the phone and launches Dot (the tests' entry too). */
    public GameHost start() throws Exception {
        // The servers and their settings come before phone() and the launch, so the app starts
        // against running servers. The second server's properties are copied into system
        // properties.
        app = RuntimeEnvironment.getApplication();
        game = new GameServer(GAME_PORT);
        game.setMode(GameServer.Mode.RUNNING);
        twitter = new TwitterServer(TWITTER_PORT, 1001, "dot_player");
        twitter.start();
        twitter.twitter4jProperties().forEach(System::setProperty);
        echo = new EchoServer(ECHO_PORT);
        echo.start();
        adjust = new AdjustServer();
        adjust.install();
        phone();
        // Launching through play prints the launch and settles it, so start returns with Dot
        // resumed or finished.
        play("launch");
        return this;
    }

    /** Runs script lines and returns what they printed. */
    public String play(String... lines) throws Exception {
        int from = TRANSCRIPT.length();
        for (String line : lines) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped and not echoed.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            say("> " + line);
            try {
                step(line);
                // settle prints changes with volumes ignored. media(true) then compares volumes
                // once, so a fade prints only its end value for the step.
                settle();
                media(true);
            } catch (Throwable t) {
                // A failure inside a reflective call is printed as its cause. It is rethrown so
                // the test fails.
                say("  failed: " + (t instanceof InvocationTargetException ? t.getCause() : t));
                throw t;
            }
        }
        // Prints loads that arrived after the last say, so the returned text includes them.
        flush();
        return TRANSCRIPT.substring(from);
    }

    public void close() throws Exception {
        // The game server is switched to STOPPED mode, while the other two are stopped.
        game.setMode(GameServer.Mode.STOPPED);
        twitter.stop();
        echo.stop(1000);
    }

    /** The running Dot, for tests that look at the app's state. */
    public Dot dot() {
        // Dot must be on the stack, because find returns null otherwise.
        return (Dot) find(Dot.class).activity();
    }

    public GameServer gameServer() {
        return game;
    }

    /**
     * A phone: GLES 2, network up, exact alarms allowed, no content downloaded yet, the install-time
     * permissions granted.
     */
    private void phone() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE);
        ConfigurationInfo gl = new ConfigurationInfo();
        // 0x20000 is how reqGlEsVersion encodes OpenGL ES 2.0 (major version in the upper 16
        // bits).
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Every source lasts MEDIA_MS with no preparation delay, so prepare completes at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_MS, 0));
        // A source opened from a file descriptor is shown by the path its /proc/self/fd link
        // points to, plus the byte offset when it is not zero. If the link cannot be read, the
        // descriptor and offset are shown instead.
        DataSource.setFileDescriptorTransform((fd, offset) -> { // a media source opened as a file: its path
            try {
                return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + ReflectionHelpers.getField(fd, "fd"))) + (offset > 0 ? " at byte " + offset : "");
            } catch (IOException e) {
                return fd + " at byte " + offset;
            }
        });
        // Each new player is registered in creation order with "", which gives media() its stable
        // "media #n" numbers.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            synchronized (media) {
                media.put(player, "");
            }
        });
        network(true);
        // Only a content directory under /tmp/ is deleted, so each run starts with no downloaded
        // content.
        File content = new File(app.getString(app.getResources().getIdentifier("clientContentDirectoryPath", "string", app.getPackageName())));
        if (content.getPath().startsWith("/tmp/")) {
            delete(content);
        }
    }

    private void step(String line) throws Exception {
        // The verb is the first word. The argument is the rest of the line, or "" when there is
        // none.
        String[] parts = line.split("\\s+", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "launch": // the launcher icon; a running task comes to the front
                // With nothing running, Dot is launched from the launcher intent with request code
                // -1. Otherwise the top activity is resumed.
                if (stack.isEmpty()) {
                    launch(Dot.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                            .setClass(app, Dot.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1);
                } else {
                    moveTo(top(), RESUMED);
                }
                break;
            case "grant": case "deny": permission(parts[0].equals("grant")); break;
            case "nativefn":
                // The argument reaches the game WebView's chrome client as a console message
                // prefixed "nativefn:".
                shadowOf(gameWebView()).getWebChromeClient().onConsoleMessage(
                        new ConsoleMessage("nativefn:" + arg, "", 0, ConsoleMessage.MessageLevel.LOG));
                break;
            // The argument is handed to the game WebView's client as a URL to override.
            case "sphybrid": shadowOf(gameWebView()).getWebViewClient().shouldOverrideUrlLoading(gameWebView(), arg); break;
            case "page": page(arg.equals("error")); break;
            case "click": click(arg); break;
            case "wait": waitFor(Long.parseLong(arg)); break;
            case "back": back(); break;
            // pause caps the state at STARTED, so a stopped activity is not started. restart lifts
            // it to at least STARTED without resuming it.
            case "pause": moveTo(top(), Math.min(top().state, STARTED)); break;
            case "resume": moveTo(top(), RESUMED); break;
            case "stop": moveTo(top(), STOPPED); break;
            case "restart": moveTo(top(), Math.max(top().state, STARTED)); break;
            // Finishes the top activity and resumes the one below it.
            case "destroy": finish(top(), true); break;
            case "open": open(arg); break;
            case "push": push(arg); break;
            case "alarm": alarm(); break;
            case "tap": tap(); break;
            case "call": call(arg); break;
            case "file": file(arg); break;
            case "network": network(onOff(arg)); break;
            case "server":
                // "maintenance", "on" or "off". onOff throws for any other word.
                game.setMode(arg.equals("maintenance") ? GameServer.Mode.MAINTENANCE : onOff(arg) ? GameServer.Mode.RUNNING : GameServer.Mode.STOPPED);
                break;
            case "lock": case "unlock": // the lock screen; unlocking sends ACTION_USER_PRESENT
                ShadowKeyguardManager keyguard = shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE));
                keyguard.setinRestrictedInputMode(parts[0].equals("lock"));
                keyguard.setKeyguardLocked(parts[0].equals("lock"));
                if (parts[0].equals("unlock")) {
                    app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
                }
                break;
            // The cookie is set for the game server's base URL, so fetch sends it.
            case "cookie": CookieManager.getInstance().setCookie(AppConfig.makeGameServerURL(""), arg); break;
            case "browse": browse(); break;
            case "referrer": // the store's install-referrer broadcast
                app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName()).putExtra("referrer", arg));
                break;
            // An unknown verb fails the test.
            default: throw new AssertionError("unknown verb: " + parts[0]);
        }
    }

    /** Time passes: the main looper's clock, and real time early on for HTTP and other threads. */
    private void waitFor(long ms) throws Exception {
        long realStart = System.currentTimeMillis();
        // For the first 3000 ms of a wait, time moves in 10 ms steps with 10 ms of real sleep,
        // which gives HTTP and other threads real time. After that the steps are 100 ms with 1 ms
        // sleeps. Example: wait 3500 makes 300 steps of 10 ms, then 5 steps of 100 ms.
        for (long done = 0; done < ms; ) {
            boolean early = done < 3000;
            long step = Math.min(early ? 10 : 100, ms - done);
            Thread.sleep(early ? 10 : 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            done += step;
            // Settling after every step runs and reports what became due inside the wait, in time
            // order.
            settle();
        }
        skew += ms - (System.currentTimeMillis() - realStart); // the phone's wall clock moved by ms
    }

    /** Runs what is due on the main looper and reports, until nothing more starts or finishes. */
    private void settle() throws Exception {
        // Rounds repeat while report started or finished something. The 50-round cap stops a loop
        // that keeps starting things.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!report()) {
                break;
            }
        }
        flush();
    }

    /** Prints what is new; true when it started or finished something. */
    private boolean report() throws Exception {
        boolean acted = false;
        List<WebView> views = new ArrayList<>();
        for (Entry e : stack) {
            webViewsOf(e.activity().getWindow().getDecorView(), views);
        }
        for (WebView v : views) {
            // A WebView seen for the first time starts from zero presses.
            int[] seen = presses.computeIfAbsent(v, k -> new int[2]);
            int backs = shadowOf(v).getGoBackInvocations(), reloads = shadowOf(v).getReloadInvocations();
            if (seen[0] != backs || seen[1] != reloads) {
                // When both counts changed, only "back to" is printed, but both new counts are
                // stored.
                say("  " + who(v) + ": " + (seen[0] != backs ? "back to " : "reload ") + v.getUrl());
                presses.put(v, new int[] {backs, reloads});
            }
        }
        Dot dot = find(Dot.class) == null ? null : (Dot) find(Dot.class).activity();
        // The splash counts as shown while its view is attached to a parent.
        boolean splash = dot != null && dot.gameSplash != null && dot.gameSplash.getView().getParent() != null;
        if (splash != splashShown) {
            say("  splash: " + (splash ? "shown" : "hidden"));
            splashShown = splash;
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // dialogsSeen indexes the list of every dialog ever shown, so each dialog is described
        // once when it first appears.
        for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
            say("  dialog: " + describe(dialogs.get(dialogsSeen)));
        }
        ShadowActivity.IntentForResult started;
        // Every started-for-result intent goes to started(). The other record of started
        // activities is then cleared so it does not grow.
        while ((started = shadowOf(app).getNextStartedActivityForResult()) != null) {
            acted = true;
            started(started.intent, started.requestCode);
        }
        shadowOf(app).clearNextStartedActivities();
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            acted = true;
            service(service);
        }
        for (ServiceController<? extends Service> s : new ArrayList<>(services.values())) {
            // A service that stopped itself is destroyed and removed, so a later start creates it
            // again.
            if (shadowOf(s.get()).isStoppedBySelf()) {
                say("  service stopped: " + s.get().getClass().getSimpleName());
                services.remove(s.get().getClass()).destroy();
                acted = true;
            }
        }
        for (Entry e : stack) {
            acted |= surfaces(e.activity().getWindow().getDecorView());
        }
        // Volume changes are left out during settling. play compares them at the end of the step.
        media(false);
        notifications();
        alarms();
        // The order must match logged's indices and the names in the line below.
        List<List<String>> logs = Arrays.asList(game.requests(), twitter.requests(), echo.requests(), adjust.requests());
        for (int i = 0; i < 4; i++) {
            for (; logged[i] < logs.get(i).size(); logged[i]++) {
                say("  " + new String[] {"server", "twitter", "websocket", "adjust"}[i] + ": " + logs.get(i).get(logged[i]));
            }
        }
        // The flag is reset so the move is reported once. Then every activity, top first, is
        // stopped without being started again.
        if (!stack.isEmpty() && shadowOf(top().activity()).isTaskMovedToBack()) { // the home screen comes up
            ReflectionHelpers.setField(shadowOf(top().activity()), "isTaskMovedToBack", false);
            say("  task moved to back");
            for (int i = stack.size() - 1; i >= 0; i--) {
                moveTo(stack.get(i), Math.min(stack.get(i).state, STOPPED));
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            // The first finishing activity found from the top is finished. Returning true makes
            // settle run another round, which handles further finishes.
            if (stack.get(i).activity().isFinishing()) {
                finish(stack.get(i), true);
                return true;
            }
        }
        return acted;
    }

    /** A SurfaceView (not the GL one) that came onto the screen gets its surface. */
    private boolean surfaces(View v) {
        boolean created = false;
        // The GL surface is left out. surfaces.add is false for a view already handled, so its
        // callbacks run only once.
        if (v instanceof SurfaceView && !(v instanceof GLSurfaceView) && v.isAttachedToWindow() && surfaces.add(v)) {
            // Iterates a copy, so a callback may change the holder's callback list.
            for (SurfaceHolder.Callback c : new ArrayList<>(shadowOf((SurfaceView) v).getFakeSurfaceHolder().getCallbacks())) {
                c.surfaceCreated(((SurfaceView) v).getHolder());
                created = true;
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            created |= surfaces(((ViewGroup) v).getChildAt(i));
        }
        return created;
    }

    /** Media players: source, state, position, volume, looping, when the state changed (volume: at step end). */
    private void media(boolean volumes) {
        synchronized (media) {
            // n counts every player, skipped ones included, so a player keeps the same number in
            // every line.
            int n = 0;
            for (Map.Entry<MediaPlayer, String> e : media.entrySet()) {
                ShadowMediaPlayer p = shadowOf(e.getKey());
                n++;
                // An idle player that was never printed is not printed yet.
                if (p.getState() == ShadowMediaPlayer.State.IDLE && e.getValue().isEmpty()) {
                    continue;
                }
                String source = p.getDataSource() == null ? "" : ReflectionHelpers.getField(p.getDataSource(), "dataSource");
                // A player in END shows position 0 and never "looping".
                String now = String.format(Locale.US, "%s %s at %d ms, volume %.2f%s",
                        source, p.getState(),
                        p.getState() == ShadowMediaPlayer.State.END ? 0 : e.getKey().getCurrentPosition(), p.getLeftVolume(),
                        p.getState() != ShadowMediaPlayer.State.END && e.getKey().isLooping() ? ", looping" : "");
                // The position is always removed before comparing, so a moving position alone
                // prints nothing, yet a printed line shows the current position. Example: "x
                // STARTED at 0 ms, volume 0.50, looping" equals "x STARTED at 300 ms, volume 0.50,
                // looping". During settle the volume is removed too.
                String changing = volumes ? " at \\d+ ms" : " at \\d+ ms|, volume [0-9.]+";
                if (!now.replaceAll(changing, "").equals(e.getValue().replaceAll(changing, ""))) {
                    say("  media #" + n + ": " + now);
                    e.setValue(now);
                }
            }
        }
    }

    private void notifications() {
        Map<String, StatusBarNotification> now = new LinkedHashMap<>();
        for (StatusBarNotification s : shadowOf(notificationManager()).getActiveNotifications()) {
            // The key is the id, or "id/tag" when the tag is not empty.
            now.put(s.getId() + (s.getTag() == null || s.getTag().isEmpty() ? "" : "/" + s.getTag()), s);
        }
        for (Map.Entry<String, StatusBarNotification> e : now.entrySet()) {
            Notification n = e.getValue().getNotification();
            // A notification is printed again when the same key now holds a different Notification
            // object.
            if (!notifications.containsKey(e.getKey()) || notifications.get(e.getKey()).getNotification() != n) {
                say("  notification #" + e.getKey() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                        + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                        + (n.contentIntent == null ? "" : " (tap: " + describe(shadowOf(n.contentIntent).getSavedIntent()) + ")"));
                // Remembered for tap.
                lastNotification = e.getKey();
            }
        }
        for (String key : notifications.keySet()) {
            if (!now.containsKey(key)) {
                say("  notification #" + key + " removed");
            }
        }
        notifications = now;
    }

    private void alarms() {
        Set<Object> now = Collections.newSetFromMap(new IdentityHashMap<>());
        for (ShadowAlarmManager.ScheduledAlarm a : alarmManager().getScheduledAlarms()) {
            // now.add skips an alarm listed twice. Only alarms not present at the last report are
            // printed as new.
            if (now.add(a) && !alarms.contains(a)) {
                // The delay is measured on the alarm type's own clock, which for RTC includes the
                // waited skew.
                say("  alarm: in " + (a.triggerAtTime - clock(a.type)) + " ms: " + describe(a));
            }
        }
        for (Object a : alarms) {
            if (!now.contains(a)) {
                say("  alarm cancelled: " + describe((ShadowAlarmManager.ScheduledAlarm) a));
            }
        }
        alarms = now;
    }

    // ---- activities and services ----

    private void started(Intent intent, int requestCode) throws Exception {
        say("  activity: " + describe(intent));
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            // An implicit intent is resolved to the activity that would handle it.
            ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
            cn = ri == null ? null : new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
        }
        // The app's own activities are launched. A VIEW intent for another app is only remembered,
        // and any other intent is only printed.
        if (cn != null && cn.getPackageName().equals(app.getPackageName())) {
            launch(Class.forName(cn.getClassName()).asSubclass(Activity.class), intent, requestCode);
        } else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            lastViewUrl = intent.getDataString(); // for "browse"
        }
    }

    /** Starts an activity of the app as Android would, by its launch mode and the intent's flags. */
    private void launch(Class<? extends Activity> cls, Intent intent, int requestCode) throws Exception {
        // Launch modes at or above LAUNCH_SINGLE_TASK (singleTask, singleInstance) always clear
        // the activities above a running instance.
        int mode = app.getPackageManager().getActivityInfo(new ComponentName(app, cls), 0).launchMode;
        int flags = intent.getFlags();
        boolean clearTop = mode >= ActivityInfo.LAUNCH_SINGLE_TASK || (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        Entry running = find(cls);
        // Activities above the running instance are finished without resuming the ones below, so
        // the ones in between never resume.
        while (running != null && clearTop && top() != running) {
            finish(top(), false);
        }
        boolean singleTop = mode == ActivityInfo.LAUNCH_SINGLE_TOP || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        // A running instance gets the intent instead of a new instance when it is singleTask or
        // above, or single-top and already on top.
        if (running != null && (mode >= ActivityInfo.LAUNCH_SINGLE_TASK || (singleTop && top() == running))) {
            say("  new intent: " + cls.getSimpleName());
            running.controller.newIntent(intent);
            moveTo(running, RESUMED);
            return;
        }
        // Clear-top without single-top: the old instance is finished and a new one is created
        // below.
        if (running != null && clearTop) {
            finish(running, false);
        }
        Entry below = stack.isEmpty() ? null : top();
        // As on a phone, the activity below pauses before the new one is created and stops only
        // after the new one has resumed.
        if (below != null && below.state == RESUMED) {
            moveTo(below, STARTED);
        }
        Entry e = new Entry();
        e.controller = Robolectric.buildActivity(cls, intent);
        e.requestCode = requestCode;
        // Only the first entry is the task root.
        shadowOf(e.activity()).setIsTaskRoot(stack.isEmpty());
        stack.add(e);
        e.controller.create();
        // An activity that finished itself in onCreate never starts. finish moves it from STOPPED
        // to destroyed.
        if (e.activity().isFinishing()) { // finish() in onCreate: straight to onDestroy
            finish(e, true);
            return;
        }
        e.controller.start().postCreate(null).resume().visible();
        e.state = RESUMED;
        // The activity below is not stopped if the new one finished during its start, because
        // finish has already resumed the one below.
        if (below != null && !e.activity().isFinishing()) {
            moveTo(below, STOPPED);
        }
    }

    /** Pause, result to the activity below and resume that, stop, destroy. */
    private void finish(Entry e, boolean resumeBelow) {
        // The activity pauses before it leaves the stack, so it loses focus before the one below
        // resumes.
        int i = stack.indexOf(e);
        if (e.state == RESUMED) {
            moveTo(e, STARTED);
        }
        stack.remove(i);
        // Only when the finished entry was on top does the new top get the result and, if asked,
        // resume.
        if (i == stack.size() && i > 0) {
            Entry below = stack.get(i - 1);
            if (e.requestCode >= 0) {
                ShadowActivity s = shadowOf(e.activity());
                shadowOf(below.activity()).callOnActivityResult(e.requestCode, s.getResultCode(), s.getResultIntent());
            }
            // An activity below that is itself finishing is not resumed. The next report round
            // finishes it.
            if (resumeBelow && !below.activity().isFinishing()) {
                moveTo(below, RESUMED);
            }
        }
        // Goes through stop and destroy from whatever state is left.
        moveTo(e, DESTROYED);
        say("  finished: " + e.activity().getClass().getSimpleName());
    }

    private void moveTo(Entry e, int target) {
        // Each step down calls one callback: RESUMED pauses, STARTED stops, STOPPED destroys.
        for (; e.state > target; e.state--) {
            if (e.state == RESUMED) e.controller.pause();
            else if (e.state == STARTED) e.controller.stop();
            else e.controller.destroy();
        }
        for (; e.state < target; e.state++) {
            // Each step up calls one callback. Example: STOPPED to RESUMED calls restart, then
            // resume.
            if (e.state == STOPPED) e.controller.restart(); // onRestart + onStart
            else if (e.state == STARTED) e.controller.resume();
            else throw new AssertionError("a destroyed activity does not come back");
        }
    }

    private void service(Intent intent) throws Exception {
        say("  service: " + describe(intent));
        ComponentName cn = intent.getComponent();
        if (cn != null && cn.getPackageName().equals(app.getPackageName())) {
            Class<? extends Service> cls = Class.forName(cn.getClassName()).asSubclass(Service.class);
            // One controller per service class, created at the first start. Every start delivers
            // onStartCommand with a new start id.
            services.computeIfAbsent(cls, c -> Robolectric.buildService(cls, intent).create())
                    .withIntent(intent).startCommand(0, ++startId);
        }
    }

    private Entry find(Class<?> cls) {
        for (Entry e : stack) {
            // Exact class match, lowest in the stack first.
            if (e.activity().getClass() == cls) {
                return e;
            }
        }
        return null;
    }

    private Entry top() {
        if (stack.isEmpty()) {
            throw new AssertionError("no activity is running");
        }
        return stack.get(stack.size() - 1);
    }

    private WebView gameWebView() {
        // The game view controller is static on Dot, so it can be reached from any activity.
        if (Dot.gameViewController == null) {
            throw new AssertionError("no game view yet");
        }
        return Dot.gameViewController.getWebView();
    }

    // ---- verbs ----

    /** Presses the pre-permission dialog's button, then answers the system's request (pausing Dot). */
    private void permission(boolean grant) throws Exception {
        // The request is answered to Dot when it is running, otherwise to the top activity.
        Entry dot = find(Dot.class) != null ? find(Dot.class) : top();
        Activity a = dot.activity();
        String title = a.getString(a.getResources().getIdentifier("pre_permission_request_dialog_title", "string", a.getPackageName()));
        // Dialogs are searched newest first. The first pre-permission dialog found is dismissed
        // through its neutral button before the system request is read.
        for (Dialog d : showing()) {
            if (d instanceof AlertDialog && title.contentEquals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                ((AlertDialog) d).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
                settle();
                break;
            }
        }
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        // A missing request, or the one answered last time, fails the step.
        if (request == null || request == answered) {
            throw new AssertionError("no permission request");
        }
        answered = request;
        say("  permission request: " + Arrays.toString(request.requestedPermissions) + (grant ? " granted" : " denied"));
        int[] results = new int[request.requestedPermissions.length];
        // All requested permissions get the same answer.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(app).denyPermissions(request.requestedPermissions);
        }
        moveTo(dot, Math.min(dot.state, STARTED));
        // The extras use the framework's permission-result keys and the
        // "@android:requestPermissions:" target, so the activity handles them as a permission
        // result.
        Intent result = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, result);
        moveTo(dot, RESUMED);
    }

    /** The top activity's WebView finishes loading its page, fetched from the server (or fails). */
    private void page(boolean error) throws Exception {
        // The first WebView of the top activity, or the game WebView when the top activity has
        // none.
        List<WebView> views = webViewsOf(top().activity().getWindow().getDecorView(), new ArrayList<>());
        WebView v = views.isEmpty() ? gameWebView() : views.get(0);
        String url = v.getUrl() == null ? "about:blank" : v.getUrl();
        WebViewClient client = shadowOf(v).getWebViewClient();
        // A forced error gives ERR_FAILED, and an http URL with the network off gives
        // ERR_INTERNET_DISCONNECTED. Otherwise the page is fetched, and an IOException there gives
        // ERR_CONNECTION_REFUSED.
        String failure = error ? "net::ERR_FAILED" : url.startsWith("http") && !networkOn ? "net::ERR_INTERNET_DISCONNECTED" : null;
        if (failure == null && url.startsWith("http")) {
            try {
                say("  page: " + fetch(v, client, url));
                // Reporting right after the page line puts the server's request log under it.
                report();
            } catch (IOException e) {
                failure = "net::ERR_CONNECTION_REFUSED";
            }
        }
        WebBackForwardList history = v.copyBackForwardList(); // a loaded page joins the history (back)
        // A loaded URL joins the history only when it differs from the current entry, so a reload
        // does not add a duplicate.
        if (failure == null && v.getUrl() != null && (history.getSize() == 0 || !url.equals(history.getCurrentItem().getUrl()))) {
            shadowOf(v).pushEntryToHistory(url);
        }
        // Callbacks run in page order: started, the error if any, then finished on success and
        // failure alike.
        client.onPageStarted(v, url, null);
        if (failure != null) {
            say("  page: error " + failure + " " + url);
            client.onReceivedError(v, WebViewClient.ERROR_CONNECT, failure, url);
        }
        client.onPageFinished(v, url);
    }

    /** GET as the WebView would: with its cookies, answering a 401 with what its client gives. */
    private String fetch(WebView v, WebViewClient client, String url) throws IOException {
        URL u = new URL(url);
        // The loop retries at most once, after a 401 the client answered with credentials.
        for (int attempt = 0; ; attempt++) {
            HttpURLConnection con = (HttpURLConnection) u.openConnection();
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) {
                con.setRequestProperty("Cookie", cookie);
            }
            // Credentials already given for this host are sent as Basic authorization, encoded as
            // UTF-8 "user:password".
            if (httpAuth.containsKey(u.getHost())) {
                con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                        httpAuth.get(u.getHost()).getBytes(StandardCharsets.UTF_8)));
            }
            int status = con.getResponseCode();
            // Only the first 401 asks the client. If the client proceeds, the credentials are
            // stored and the request is retried. If it cancels, or a second 401 comes back, the
            // 401 page is returned.
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED && attempt == 0) {
                String[] credentials = new String[1];
                // When the header is missing, String.valueOf gives "null", no realm matches, and
                // the realm passed on is "".
                Matcher realm = Pattern.compile("realm=\"([^\"]*)\"").matcher(String.valueOf(con.getHeaderField("WWW-Authenticate")));
                client.onReceivedHttpAuthRequest(v, new HttpAuthHandler() {
                    @Override
                    public void proceed(String username, String password) {
                        credentials[0] = username + ":" + password;
                    }

                    @Override
                    public void cancel() {
                    }
                }, u.getHost(), realm.find() ? realm.group(1) : "");
                if (credentials[0] != null) {
                    httpAuth.put(u.getHost(), credentials[0]);
                    continue;
                }
            }
            // Status codes of 400 and above are read from the error stream, which can be null. It
            // is then treated as an empty body.
            InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
            Matcher title = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL)
                    .matcher(in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return status + (title.find() ? " " + title.group(1) : "") + " " + url;
        }
    }

    /** Presses a button (or list item) of the shown dialogs, newest first, else of the top activity. */
    private void click(String text) {
        View v = null;
        // For each dialog, newest first, list items are tried before views. The first hit wins.
        for (Dialog d : showing()) {
            if (d instanceof AlertDialog && ((AlertDialog) d).getListView() != null) {
                CharSequence[] items = shadowOf((AlertDialog) d).getItems();
                for (int i = 0; items != null && i < items.length; i++) {
                    if (text.contentEquals(items[i])) {
                        shadowOf((AlertDialog) d).clickOnItem(i);
                        return;
                    }
                }
            }
            if ((v = findView(d.getWindow().getDecorView(), text)) != null) {
                break;
            }
        }
        // Only when no dialog has the text is the top activity searched.
        v = v != null ? v : findView(top().activity().getWindow().getDecorView(), text);
        if (v == null) {
            throw new AssertionError("no button \"" + text + "\"");
        } else if (!v.isEnabled()) {
            // A disabled button is reported and not pressed. The step does not fail.
            say("  \"" + text + "\" is disabled");
        } else {
            v.performClick();
        }
    }

    /** A shown dialog takes the back key (it cancels if it may), else the top activity. */
    private void back() {
        List<Dialog> dialogs = showing();
        if (dialogs.isEmpty()) {
            top().activity().onBackPressed();
        } else {
            // The newest showing dialog takes the key.
            dialogs.get(0).onBackPressed();
        }
    }

    private void open(String uri) throws Exception {
        // The URI reaches IntentProxyActivity as a browsable VIEW with request code -1, so no
        // result comes back.
        launch(IntentProxyActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                .addCategory(Intent.CATEGORY_BROWSABLE).setClass(app, IntentProxyActivity.class), -1);
    }

    private void push(String json) throws Exception {
        JSONObject data = new JSONObject(json);
        // Message ids are numbered host-1, host-2 and so on across the run.
        RemoteMessage.Builder message = new RemoteMessage.Builder("host@fcm.googleapis.com").setMessageId("host-" + (++messages));
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Every JSON value is added as a string.
            message.addData(key, data.getString(key));
        }
        // The listener service is created once and reused. It is not in services, so report never
        // stops it.
        if (fcm == null) {
            fcm = Robolectric.buildService(MessageListenerService.class).create().get();
        }
        fcm.onMessageReceived(message.build());
    }

    private void alarm() {
        int fired = 0;
        for (ShadowAlarmManager.ScheduledAlarm a : alarmManager().getScheduledAlarms()) {
            // An alarm whose trigger time has passed on its clock fires. It leaves alarms first,
            // so report does not print it as cancelled.
            if (a.triggerAtTime <= clock(a.type)) {
                alarms.remove(a);
                say("  alarm fired: " + describe(a));
                alarmManager().fireAlarm(a);
                fired++;
            }
        }
        if (fired == 0) {
            say("  no alarm is due");
        }
    }

    private void tap() throws Exception {
        // The last printed notification must still be active.
        StatusBarNotification s = lastNotification == null ? null : notifications.get(lastNotification);
        if (s == null) {
            throw new AssertionError("no notification to tap");
        }
        // An auto-cancel notification is removed before its intent is sent, as a tap would remove
        // it.
        if ((s.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            notificationManager().cancel(s.getTag(), s.getId());
        }
        s.getNotification().contentIntent.send();
    }

    /** call Class.method args: a public static method; Context parameters get the top activity. */
    private void call(String arg) throws Exception {
        List<String> words = new ArrayList<>();
        // Tokens are either double-quoted text, without the quotes and possibly with spaces or
        // empty, or runs of non-space characters.
        for (Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(arg); m.find(); ) {
            words.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        String target = words.remove(0);
        // The class is everything before the last dot. Example:
        // "Cocos2dxHelper.playBackgroundMusic" gives class Cocos2dxHelper, tried under each
        // package prefix below.
        String className = target.substring(0, target.lastIndexOf('.'));
        Class<?> cls = null;
        for (String p : new String[] {"", "jp.obtarel.dot.", "jp.obtarel.platform.", "jp.obtarel.cproxy.",
                "com.ralnevan.android.", "com.ralnevan.android.sphybrid.", "org.cocos2dx.lib."}) {
            try {
                // The first prefix that finds the class wins. Later prefixes are skipped.
                cls = cls != null ? cls : Class.forName(p + className);
            } catch (ClassNotFoundException e) {
                // not in this package
            }
        }
        // Overloads are tried in getMethods order. The first static method with that name whose
        // parameters accept all the words is invoked.
        for (Method method : cls == null ? new Method[0] : cls.getMethods()) {
            Object[] args = method.getName().equals(target.substring(className.length() + 1))
                    && Modifier.isStatic(method.getModifiers()) ? arguments(method.getParameterTypes(), words) : null;
            if (args != null) {
                Object result = method.invoke(null, args);
                // A void method prints "(void)". Any other prints its value, or "null".
                say("  result: " + (method.getReturnType() == void.class ? "(void)" : String.valueOf(result)));
                return;
            }
        }
        throw new AssertionError("no public static " + target + " for " + words);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object[] arguments(Class<?>[] types, List<String> words) {
        Object[] args = new Object[types.length];
        int used = 0;
        for (int i = 0; i < types.length; i++) {
            Class t = types[i];
            // Context parameters take no word. They get the top activity when its type fits, else
            // the application.
            if (Context.class.isAssignableFrom(t)) {
                args[i] = t.isInstance(top().activity()) ? top().activity() : app;
                continue;
            }
            // Too few words reject this overload.
            if (used >= words.size()) {
                return null;
            }
            String s = words.get(used++);
            try {
                // The word null gives a null String.
                if (t == String.class) args[i] = s.equals("null") ? null : s;
                else if (t == int.class || t == Integer.class) args[i] = Integer.parseInt(s);
                else if (t == long.class || t == Long.class) args[i] = Long.parseLong(s);
                else if (t == double.class || t == Double.class) args[i] = Double.parseDouble(s);
                else if (t == float.class || t == Float.class) args[i] = Float.parseFloat(s);
                else if ((t == boolean.class || t == Boolean.class) && s.matches("true|false")) args[i] = Boolean.parseBoolean(s);
                else if (t.isEnum()) args[i] = Enum.valueOf(t, s);
                else return null;
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        // Leftover words also reject the overload. Example: ["0.3"] fits a single float parameter,
        // but ["0.3", "x"] does not.
        return used == words.size() ? args : null;
    }

    private void file(String arg) throws IOException {
        String[] parts = arg.split("\\s+", 2);
        // The path is relative to the content directory. Leading slashes are stripped, so
        // "/bgm/x.ogg" stays inside it.
        File f = new File(AppConfig.getClientContentDirectoryPath(), parts[0].replaceFirst("^/+", ""));
        f.getParentFile().mkdirs();
        // The rest of the line becomes the UTF-8 content. With no text the file is empty.
        Files.write(f.toPath(), (parts.length > 1 ? parts[1] : "").getBytes(StandardCharsets.UTF_8));
        say("  file: " + f + " (" + f.length() + " bytes)");
    }

    private void network(boolean on) {
        networkOn = on;
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // On means a connected Wi-Fi network. Off means no active network at all.
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        shadowOf(cm).setDefaultNetworkActive(on);
    }

    /** A browser opens the last URL the app sent out; a redirect to the app's own scheme comes back as open. */
    private void browse() throws Exception {
        if (lastViewUrl == null) {
            throw new AssertionError("the app opened no URL");
        }
        HttpURLConnection con = (HttpURLConnection) new URL(lastViewUrl).openConnection();
        // Redirects are not followed, so the Location header can be read and printed.
        con.setInstanceFollowRedirects(false);
        String location = con.getHeaderField("Location");
        say("  browse: " + con.getResponseCode() + " " + lastViewUrl + (location == null ? "" : " -> " + location));
        // When the app's own package handles the redirect target as a browsable VIEW, the target
        // is opened as if the script had said "open".
        ResolveInfo ri = location == null ? null : app.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(location)).addCategory(Intent.CATEGORY_BROWSABLE), 0);
        if (ri != null && app.getPackageName().equals(ri.activityInfo.packageName)) {
            say("> open " + location);
            open(location);
        }
    }

    // ---- helpers ----

    private List<Dialog> showing() {
        List<Dialog> all = ShadowDialog.getShownDialogs();
        List<Dialog> out = new ArrayList<>();
        // Newest first, only dialogs still showing, each once even if the shown list holds it
        // twice.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).isShowing() && !out.contains(all.get(i))) {
                out.add(all.get(i));
            }
        }
        return out;
    }

    /** "title" "texts" [buttons] {list items}, each once. */
    private static String describe(Dialog d) {
        // A LinkedHashSet keeps the order of first appearance and prints repeated text once.
        Set<String> parts = new LinkedHashSet<>();
        quote(parts, d instanceof AlertDialog ? shadowOf((AlertDialog) d).getTitle() : shadowOf(d).getTitle());
        texts(d.getWindow().getDecorView(), parts);
        if (d instanceof AlertDialog && ((AlertDialog) d).getListView() != null) {
            for (CharSequence item : shadowOf((AlertDialog) d).getItems()) {
                parts.add("{" + item + "}");
            }
        }
        return String.join(" ", parts);
    }

    private static void quote(Set<String> parts, CharSequence text) {
        if (text != null && text.length() > 0) {
            parts.add("\"" + text + "\"");
        }
    }

    private static void texts(View v, Set<String> parts) {
        // An invisible view and its whole subtree are skipped.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        } else if (v instanceof Button) {
            parts.add("[" + ((Button) v).getText() + "]");
        } else if (v instanceof TextView) {
            quote(parts, ((TextView) v).getText());
        } else if (v.isClickable() && v.getContentDescription() != null) {
            parts.add("[" + v.getContentDescription() + "]");
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), parts);
        }
    }

    /** A visible view with that text (clickable) or that content description; an image button by its class name. */
    private static View findView(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            // A clickable TextView matches by its text. Any view matches by its content
            // description, and an ImageButton matches by its class's simple name.
            return null;
        } else if ((v instanceof TextView && v.isClickable() && text.contentEquals(((TextView) v).getText()))
                || text.contentEquals(String.valueOf(v.getContentDescription()))
                || (v instanceof ImageButton && text.equals(v.getClass().getSimpleName()))) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findView(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static List<WebView> webViewsOf(View v, List<WebView> into) {
        if (v instanceof WebView) {
            into.add((WebView) v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            webViewsOf(((ViewGroup) v).getChildAt(i), into);
        }
        return into;
    }

    private static String who(WebView v) {
        // Views in Dot are "webview". Others take their activity's class name, e.g. "WebBrowser
        // webview".
        return v.getContext() instanceof Dot ? "webview" : v.getContext().getClass().getSimpleName() + " webview";
    }

    private static String describe(Intent i) {
        if (i == null) {
            return "null";
        }
        // Action, short component name, data, type, then extras sorted by key. A nested Intent is
        // described in parentheses and an array is listed, e.g. "android.intent.action.CHOOSER
        // {android.intent.extra.INTENT=(android.intent.action.SEND text/plain {...})}".
        StringBuilder sb = new StringBuilder(i.getAction() == null ? "" : i.getAction());
        if (i.getComponent() != null) sb.append(' ').append(i.getComponent().getShortClassName());
        if (i.getData() != null) sb.append(' ').append(i.getData());
        if (i.getType() != null) sb.append(' ').append(i.getType());
        Bundle extras = i.getExtras();
        if (extras != null && !extras.isEmpty()) {
            List<String> values = new ArrayList<>();
            for (String key : new TreeSet<>(extras.keySet())) {
                Object value = extras.get(key);
                values.add(key + "=" + shorten(value instanceof Intent ? "(" + describe((Intent) value) + ")"
                        : value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value)));
            }
            sb.append(" {").append(String.join(", ", values)).append('}');
        }
        return sb.toString().trim();
    }

    private static String describe(ShadowAlarmManager.ScheduledAlarm a) {
        // An alarm set with a listener has no PendingIntent to describe.
        return a.operation == null ? "a listener" : describe(shadowOf(a.operation).getSavedIntent());
    }

    private ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The clock of that alarm type; the wall clock also moves on by every wait. */
    private long clock(int type) {
        // RTC alarms use the wall clock plus the waited skew. The other alarm types use
        // elapsedRealtime, which the looper's idleFor already moves.
        return type == AlarmManager.RTC || type == AlarmManager.RTC_WAKEUP ? System.currentTimeMillis() + skew : SystemClock.elapsedRealtime();
    }

    private static boolean onOff(String arg) {
        if (!arg.matches("on|off")) {
            throw new AssertionError("on or off, not " + arg);
        }
        return arg.equals("on");
    }

    private static String shorten(String s) {
        // Anything longer than 300 characters is cut, and its full length is added.
        return s.length() <= 300 ? s : s.substring(0, 300) + "... (" + s.length() + " chars)";
    }

    private static void delete(File f) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        for (File c : f.listFiles() == null ? new File[0] : f.listFiles()) {
            delete(c);
        }
        f.delete();
    }

    /** Prints a line, after the WebView loads that came before it. */
    private static void say(String line) {
        // Pending WebView loads print first, so they come before the line that follows them in
        // time.
        flush();
        print(line);
    }

    private static void flush() {
        synchronized (WebViewRecorder.LOADS) {
            WebViewRecorder.LOADS.forEach(GameHost::print);
            WebViewRecorder.LOADS.clear();
        }
    }

    private static void print(String line) {
        // Each line goes to both the transcript and standard output, flushed at once.
        TRANSCRIPT.append(line).append('\n');
        System.out.println(line);
        System.out.flush();
    }
}
