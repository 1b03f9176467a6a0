/*
 * Tests ads end to end through GameHost's scripted play commands. The page sends a custom event,
 * icon lists at top and bottom, a popup, and an offerwall that raises an alert while the network
 * is off. PlatformProxy is then called directly, once with a frame out of range and once with an
 * offerwall whose load fails. play returns a transcript, and the assertions search it for
 * callCallback answers and dialog lines.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.ralnevan.android.ad.RalnevanAd;
import com.ralnevan.android.ad.RalnevanAdIconListView;
import com.ralnevan.android.ad.RalnevanAdListener;
import com.ralnevan.android.sphybrid.GameViewController;
import com.ralnevan.android.sphybrid.widgets.WGFAbsoluteLayout;

import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.PlatformSuccessCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Custom event, the icon list (top, bottom, one copy), popup, offerwall and its failure alert; and PlatformProxy's
 * frame lookup and the offerwall's messages per error.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AdsTest {

    /**
     * The frameID is callback % 3, so callbacks 2, 3 and 4 ask for frames 2, 0 and 1.
     */
    private static String showIcons(int callback, String position) {
        return "nativefn showAdIconListView{\"frameID\":\"" + callback % 3 + "\",\"position\":\"" + position + "\",\"callback\":\"" + callback + "\"}";
    }

    /** Top edges of the icon lists in the game's frame. */
    private static String iconLists(GameViewController gvc) {
        // Collects the top edge of each icon list in the frame, in child order and separated by
        // spaces; with no list the result is "".
        StringBuilder tops = new StringBuilder();
        ViewGroup frame = gvc.getFrameView();
        for (int i = 0; i < frame.getChildCount(); i++) {
            View v = frame.getChildAt(i);
            if (v instanceof RalnevanAdIconListView) {
                tops.append(((WGFAbsoluteLayout.LayoutParams) v.getLayoutParams()).top).append(' ');
            }
        }
        return tops.toString().trim();
    }

    @Test
    public void adsFromThePageAndTheirErrorPaths() throws Exception {
        GameHost host = new GameHost().start();
        try {
            host.play("grant", "wait 500", "page");
            GameViewController gvc = host.dot().getGameViewController();
            String out = host.play("nativefn sendAdCustomEvent{\"eventID\":\"level_up\",\"callback\":\"1\"}", showIcons(2, "top"),
                    showIcons(3, "bottom"), "wait 100");
            for (String answer : new String[] {"1, {\"success\":true, \"eventID\":\"level_up\"}", "2, {\"success\":true}", "3, {\"success\":true}"}) {
                assertTrue(out, out.contains("callCallback(" + answer + ");"));
            }
            // Showing at the bottom while the top list is shown still leaves a single list, which
            // stays at top 0.
            assertEquals("0", iconLists(gvc));
            host.play("nativefn hideAdIconListView{}", showIcons(4, "bottom"), "wait 100");
            // Once the first list is hidden, a bottom request places the new list with its top
            // equal to the web view's height.
            assertEquals(String.valueOf(gvc.getWebView().getHeight()), iconLists(gvc)); // the web view's bottom edge
            // The second hide has nothing left to hide and does not fail.
            host.play("nativefn hideAdIconListView{}", "nativefn hideAdIconListView{}");
            assertEquals("", iconLists(gvc));

            // The popup is closed with its Close button; with the network off, the offerwall shows
            // its title and networkError text, and OK answers success false.
            out = host.play("nativefn showAdPopupDialog{\"frameID\":\"2\",\"callback\":\"5\"}", "wait 100", "click Close", "network off",
                    "nativefn showAdOfferwall{\"frameID\":\"1\",\"title\":\"Free coins\",\"networkError\":\"Check your connection\","
                            + "\"defaultError\":\"Try again later\",\"callback\":\"6\"}", "wait 100", "click OK", "network on");
            assertTrue(out, out.contains("dialog: \"Ad\" [Close]"));
            assertTrue(out, out.contains("callCallback(5, {\"success\":true});"));
            assertTrue(out, out.contains("dialog: \"Free coins\" \"Check your connection\" [OK]"));
            assertTrue(out, out.contains("callCallback(6, {\"success\":false});"));

            // Frame 3 is out of range and throws ArrayIndexOutOfBoundsException before any popup
            // is requested, so the dialog object stays the same.
            Dialog popup = gvc.getPopupDialog();
            try {
                PlatformProxy.showAdPopupDialog(host.dot(), 3, new PlatformSuccessCallback() { });
                fail("frame 3");
            } catch (ArrayIndexOutOfBoundsException e) {
                assertSame(popup, gvc.getPopupDialog()); // nothing was requested
            }
            PlatformProxy.showAdOfferwall(host.dot(), 2, "Offers", "Offline", "Nothing to show", new PlatformSuccessCallback() { });
            // The offerwall's private listener is taken by reflection to fake an INVALID_RESPONSE
            // failure, which shows the title with defaultError, not the network message.
            RalnevanAdListener listener = ReflectionHelpers.getField(gvc.getOfferwall(), "listener");
            listener.onFailedToReceiveAd(new RalnevanAd(), RalnevanAd.ErrorCode.INVALID_RESPONSE);
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Offers: Nothing to show", shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage());
        } finally {
            // Closing in finally shuts the host down even when an assertion fails.
            host.close();
        }
    }
}
