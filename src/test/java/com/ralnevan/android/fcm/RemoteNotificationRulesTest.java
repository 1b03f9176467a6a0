/*
 * Checks the FCM message path with Robolectric. parsePayload's defaults and extras parsing are
 * tested first. dispatchMessage is then tested as it sends a message to the registered listener,
 * the status bar or an icon job. A RemoteNotificationClient can take a message over, and
 * showNotification picks a layout. The listener, the client and the current activity are static,
 * so setUp resets all three before each test. A posted notification is found by its collapse key,
 * used as the tag, with id 1, and dispatch idles the main looper so that posted work has run
 * before any assertion.
 */
package com.ralnevan.android.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import jp.obdelor.a12016004.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules RemoteNotificationTest rests on: payload defaults, routing, the client hook, the custom layout. */
@RunWith(RobolectricTestRunner.class)
public class RemoteNotificationRulesTest {

    private Application app;
    /**
     * Holds the message text of every intent the listener received; JUnit builds a new instance
     * per test, so the list starts empty each time.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        RemoteNotification.setListener((context, intent) -> heard.add(intent.getStringExtra("message")));
        // Clearing the client and the current activity makes each test start on the no-activity
        // path unless it sets one itself.
        RemoteNotification.setRemoteNotificationClient(null);
        ActivityStorage.getInstance().setCurrentActivity(null);
    }

    /** The bundle MessageListenerService makes: its six keys, missing ones null. */
    private static Bundle message(String... keyValues) {
        Bundle b = new Bundle();
        // All six keys are first stored as null, because parsePayload has to cope with keys that
        // are present but empty; the given pairs then overwrite them.
        for (String key : new String[] {"message", "style", "sound", "collapseKey", "iconUrl", "extras"}) {
            b.putString(key, null);
        }
        for (int i = 0; i < keyValues.length; i += 2) {
            b.putString(keyValues[i], keyValues[i + 1]);
        }
        return b;
    }

    private Notification posted(String tag) {
        // Looks up by tag and id 1, matching how the controller posts; null means nothing was
        // posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(tag, 1);
    }

    private void dispatch(Bundle message) {
        RemoteNotificationController.dispatchMessage(app, message);
        // Idling the main looper runs whatever dispatchMessage posted to the main thread before
        // the test reads the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void parsePayloadFillsDefaultsAndIgnoresExtrasThatAreNotJson() {
        // With every key null, the message, sound, collapse key and icon URL become "", the style
        // becomes "normal", and the extras map is empty.
        RemoteNotificationPayload p = RemoteNotificationController.parsePayload(new Intent().putExtras(message()));
        assertEquals("", p.getMessage());
        assertEquals("normal", p.getStyle());
        assertEquals("", p.getSound());
        assertEquals("", p.getCollapseKey());
        assertEquals("", p.getIconUrl());
        assertTrue(p.getExtras().isEmpty());

        // JSON extras are flattened to strings, so the number 5 comes back as "5".
        p = RemoteNotificationController.parsePayload(new Intent().putExtras(message("message", "m", "extras", "{\"a\":\"x\",\"n\":5}")));
        assertEquals("m", p.getMessage());
        assertEquals("x", p.getExtras().get("a"));
        assertEquals("5", p.getExtras().get("n"));

        // Extras that are not JSON give an empty map instead of an error, while a given style such
        // as largeIcon is kept.
        p = RemoteNotificationController.parsePayload(new Intent().putExtras(message("message", "m", "style", "largeIcon", "extras", "not json")));
        assertEquals("largeIcon", p.getStyle());
        assertTrue(p.getExtras().isEmpty());
    }

    @Test
    public void routeMessageGoesToTheListenerWhileAnActivityRunsElseToTheStatusBarOrTheIconJob() {
        // The activity is only built, not started; registering it as current is enough to send the
        // message to the listener.
        ActivityStorage.getInstance().setCurrentActivity(Robolectric.buildActivity(Activity.class).get());
        dispatch(message("message", "running", "collapseKey", "a"));
        assertEquals(List.of("running"), heard);
        assertNull(posted("a"));

        ActivityStorage.getInstance().setCurrentActivity(null);
        // With no current activity and no icon URL, the message is posted straight to the status
        // bar and no service is started.
        dispatch(message("message", "asleep", "collapseKey", "b"));
        assertEquals(List.of("running"), heard);
        assertEquals("asleep", posted("b").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(shadowOf(app).getNextStartedService());

        // With an icon URL nothing is posted right away; the message is handed to a job service
        // instead, and this test never fetches the URL.
        dispatch(message("message", "with icon", "collapseKey", "c", "iconUrl", "http://127.0.0.1:1/i.png"));
        assertNull(posted("c"));
        Intent job = shadowOf(app).getNextStartedService();
        assertEquals(RemoteNotificationController.FcmRalnevanJobService.class.getName(), job.getComponent().getClassName());
        assertEquals("icon-job-tag", job.getStringExtra("com.firebase.jobdispatcher.TAG"));
        // The original intent travels inside the job's extras bundle under "notification_intent",
        // so the job can rebuild the notification later.
        Intent carried = job.getBundleExtra("com.firebase.jobdispatcher.EXTRAS").getParcelable("notification_intent");
        assertEquals("with icon", carried.getStringExtra("message"));
    }

    @Test
    public void aClientThatHandlesTheMessageTakesItOver() {
        List<String> seen = new ArrayList<>();
        // The client sees every message and returns true only for text starting with "mine"; a
        // true result means nothing is posted and the listener is not called.
        RemoteNotification.setRemoteNotificationClient(new RemoteNotification.RemoteNotificationClient() {
            @Override
            public boolean handleMessage(Context context, Intent intent) {
                seen.add(intent.getStringExtra("message"));
                return intent.getStringExtra("message").startsWith("mine");
            }
        });
        dispatch(message("message", "mine", "collapseKey", "a"));
        assertNull(posted("a"));
        dispatch(message("message", "yours", "collapseKey", "b"));
        assertNotNull(posted("b"));
        // Even with an activity running, the client still gets the message first, and the listener
        // hears nothing.
        ActivityStorage.getInstance().setCurrentActivity(Robolectric.buildActivity(Activity.class).get());
        dispatch(message("message", "mine too"));
        assertEquals(List.of("mine", "yours", "mine too"), seen);
        assertTrue(heard.isEmpty());
    }

    @Test
    public void theCustomLayoutNeedsAnIconUrlOrTheLargeIconStyle() throws Exception {
        // Plain style without an icon URL leaves contentView null, so the system's default layout
        // is used.
        RemoteNotificationController.showNotification(app, new Intent().putExtras(message("message", "plain", "collapseKey", "a")), null);
        assertNull(posted("a").contentView);

        RemoteNotificationController.showNotification(app, new Intent().putExtras(message("message", "large", "collapseKey", "b", "style", "largeIcon")), null);
        assertEquals(R.layout.notification_largeicon, posted("b").contentView.getLayoutId());
        // Applying the RemoteViews inflates real views, so the text and time fields can be read
        // back.
        View large = posted("b").contentView.apply(app, new FrameLayout(app));
        assertEquals("large", ((TextView) large.findViewById(R.id.notification_text)).getText().toString());
        assertTrue(((TextView) large.findViewById(R.id.notification_time)).getText().length() > 0);

        // A 3x2 PNG is served from a loopback HttpServer on port 0, so the system picks a free
        // port.
        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/icon.png", ex -> {
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/icon.png";
            // The icon is downloaded off the main thread, so the loop polls for up to 500 × 10 ms
            // = 5 s and idles the main looper each time.
            RemoteNotificationController.showNotification(app, new Intent().putExtras(message("message", "icon", "collapseKey", "c", "iconUrl", url)), null);
            for (int i = 0; i < 500 && posted("c") == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            server.stop(0);
        }
        // A downloaded icon selects the normal layout, the time is shown as h:mm AM/PM, and a
        // bitmap width of 3 proves the served image was used.
        assertEquals(R.layout.notification_normal, posted("c").contentView.getLayoutId());
        View normal = posted("c").contentView.apply(app, new FrameLayout(app));
        assertTrue(((TextView) normal.findViewById(R.id.notification_time)).getText().toString().matches("\\d{1,2}:\\d{2} [AP]M"));
        assertEquals(3, ((BitmapDrawable) ((ImageView) normal.findViewById(R.id.notification_image)).getDrawable()).getBitmap().getWidth());
    }
}
