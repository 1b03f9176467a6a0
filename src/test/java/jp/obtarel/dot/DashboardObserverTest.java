/*
 * Posts dashboard notifications through NotificationCenter and records what a
 * PlatformDashboardListener hears, idling the main looper after each post. Events posted while no
 * listener is set are dropped, not queued. After removePlatformDashboardObserver, setting the
 * listener again registers the observer anew. A second NotificationCenter.init must not discard
 * observers added after it.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralnevan.android.notification.NotificationCenter;
import com.ralnevan.android.notification.RalnevanDashboardObserver;

import java.util.ArrayList;
import java.util.List;

import jp.obtarel.platform.PlatformDashboardListener;
import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.PlatformSuccessCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The dashboard observer drops events while no listener is set, and setting one re-registers it after destroy. */
@RunWith(RobolectricTestRunner.class)
public class DashboardObserverTest {
    /**
     * JUnit makes a new test instance for each test, so this list starts empty each time.
     */
    private final List<String> heard = new ArrayList<>();

    private void post(int type) {
        NotificationCenter.postNotification(type, null);
        // Idling the main looper runs any delivery posted to it before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dropsEventsWithoutListener() {
        NotificationCenter.init();
        PlatformDashboardListener listener = new PlatformDashboardListener() {
            @Override public void onReceiveDashboardOpen() { heard.add("open"); }
            @Override public void onReceiveDashboardDismiss() { heard.add("dismiss"); }
        };
        PlatformSuccessCallback ok = new PlatformSuccessCallback() { };
        PlatformProxy.addPlatformDashboardObserver();
        post(RalnevanDashboardObserver.DASHBOARD_OPEN);
        post(RalnevanDashboardObserver.DASHBOARD_DISMISS);
        // The observer is registered but no listener is set, so both events are lost.
        assertEquals("[]", heard.toString());

        PlatformProxy.setPlatformDashboardListener(listener, ok);
        post(RalnevanDashboardObserver.DASHBOARD_OPEN);
        post(RalnevanDashboardObserver.DASHBOARD_DISMISS);
        assertEquals("[open, dismiss]", heard.toString());

        PlatformProxy.removePlatformDashboardObserver(); // as PlatformProxy.destroy does
        // Posted while the observer is removed, so it is not heard.
        post(RalnevanDashboardObserver.DASHBOARD_OPEN);
        PlatformProxy.setPlatformDashboardListener(listener, ok);
        post(RalnevanDashboardObserver.DASHBOARD_DISMISS);
        // Only the dismiss posted after setting the listener again is added.
        assertEquals("[open, dismiss, dismiss]", heard.toString());
    }

    @Test
    public void keepsObserversAddedRightAfterInitAgain() {
        NotificationCenter.init();
        NotificationCenter.init(); // a second initialize
        NotificationCenter.addObserver((type, userInfo) -> heard.add("type " + type));
        post(RalnevanDashboardObserver.DASHBOARD_OPEN);
        assertEquals("[type " + RalnevanDashboardObserver.DASHBOARD_OPEN + "]", heard.toString());
    }
}
