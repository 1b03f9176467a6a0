/*
 * Sends events and revenue through DotAdjust to a local AdjustServer and compares the recorded
 * requests in order. Calls before enable, and an enable with an empty token, send nothing. After a
 * real token and onResume, a session request comes first. Empty keys, order ids and currencies
 * leave those fields out of the requests.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import jp.obtarel.stubserver.AdjustServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DotAdjust: nothing before a token enables it; callback parameter, order id and revenue only when given. */
@RunWith(RobolectricTestRunner.class)
public class DotAdjustTest {

    @Test
    public void parametersAreSetOnlyWhenGiven() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        AdjustServer adjust = new AdjustServer();
        adjust.install();
        // Tracked before enable, so no request for it appears in the list below.
        DotAdjust.trackEvent("abc123", "k", "v");
        DotAdjust.enable(app, "");
        assertFalse(DotAdjust.isEnable);
        DotAdjust.enable(app, "placeholder0");
        DotAdjust.onResume();

        // An empty key drops the callback parameter, so this request is a bare event.
        DotAdjust.trackEvent("abc123", "", "x");
        DotAdjust.trackEvent("abc123", "k", "v");
        // With an empty currency no revenue field is sent, so this is a bare event too.
        DotAdjust.trackRevenueEvent("rev789", "", 1.5, "", "", "");
        DotAdjust.trackRevenueEvent("rev789", "o-1", 2, "EUR", "k", "v");
        DotAdjust.trackRevenueEvent("rev789", "o-1", 2, "EUR", "k", "v"); // the same order: Adjust drops it
        DotAdjust.trackRevenueEvent("rev789", "", 3, "JPY", null, null); // no order id: not a duplicate
        // Polls for up to 5 seconds (500 times 10 ms) until six requests arrive, then waits 200 ms
        // more so that an unexpected seventh would show.
        for (int i = 0; i < 500 && adjust.requests().size() < 6; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(200);
        assertEquals("[/session, /event event_token=abc123, /event event_token=abc123 callback_params={\"k\":\"v\"}, "
                + "/event event_token=rev789, /event event_token=rev789 revenue=2.00000 currency=EUR callback_params={\"k\":\"v\"}, "
                + "/event event_token=rev789 revenue=3.00000 currency=JPY]", adjust.requests().toString());
    }
}
