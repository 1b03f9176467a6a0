/*
 * Exercises both ways the page reaches native code: nativefn messages, sent through the console or
 * through a JavaScript alert, and sphybrid URLs. Answers are batched. Calls queue callCallback
 * lines, and the renderer's timer later flushes them in a single javascript: URL that starts with
 * FLUSH. The test also checks the interfaces injected when a page loads, the balance button added
 * by a sphybrid command, and the log line for an unknown command. It ends with the dialog shown
 * when a page fails to load and a check that a page on another site runs no commands.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.ralnevan.android.social.BalanceButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** nativefn (console and alert), answers flushed by the timer, sphybrid commands, JS injection, page error. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PageBridgeTest {
    /**
     * Start of every flush URL: the batch runs only if $ and $.nativefn are defined on the page.
     */
    private static final String FLUSH = "webview: javascript:if(typeof $ !== 'undefined' && typeof $.nativefn !== 'undefined')with($.nativefn){";

    @Test
    public void nativefnSphybridAndPageError() throws Exception {
        GameHost host = new GameHost().start();
        try {
            String out = host.play("grant", "wait 500", "page");
            assertTrue(out, out.contains("webview: javascript:window.sphybrid = {};window.sphybrid.callbackRegistry = [];"));
            assertTrue(out, out.contains("window.sphybrid.purchaseItem = function"));

            out = host.play("nativefn isNetworkEnable{\"callback\":3}");
            assertFalse(out, out.contains("callCallback(3")); // queued until the renderer's timer fires
            WebView v = host.dot().getGameViewController().getWebView();
            // The JsResult listener does nothing. The alert handler returning true shows that it
            // consumed the "nativefn:" message.
            JsResult alert = new JsResult(r -> { });
            assertTrue(shadowOf(v).getWebChromeClient().onJsAlert(v, v.getUrl(), "nativefn:webViewInfo{\"callback\":4}", alert));
            out = host.play("wait 100");
            // Both answers, one from each path, come in one flush and in call order.
            assertTrue(out, out.contains(FLUSH + "callCallback(3, { \"isConnected\":true});callCallback(4, { \"progress\":"));
            // Callback 3 appears exactly once, so the flush empties the queue.
            assertEquals(1, out.split("callCallback\\(3").length - 1);

            out = host.play("sphybrid sphybrid:///show_balance_button#left=10&top=20&width=100&height=30");
            ViewGroup frame = host.dot().getGameViewController().getFrameView();
            // The balance button is taken as the frame's last child.
            View button = frame.getChildAt(frame.getChildCount() - 1);
            assertTrue(button instanceof BalanceButton && button.getVisibility() == View.VISIBLE);

            host.play("nativefn setRemoteDebugLog{}");
            // The unknown command prints no failure output; it is only logged under the
            // WGFWebViewClient tag.
            out = host.play("sphybrid sphybrid:///no_such_command#a=1", "wait 100");
            assertFalse(out, out.contains("failed"));
            assertTrue(ShadowLog.getLogsForTag("WGFWebViewClient").stream()
                    .anyMatch(l -> l.msg.equals("Unsupported sphybrid command: sphybrid:///no_such_command#a=1")));

            // "page error" makes the page that forceLoadPath loads fail.
            out = host.play("nativefn forceLoadPath{\"path\":\"news/1\"}", "page error");
            assertTrue(out, out.contains("dialog: \"We're not able to connect\" \"Please check your network settings and try again.\" [OK]"));
            assertFalse(out, out.contains("window.sphybrid = {}")); // a failed page gets no interfaces
            // OK on the error dialog reloads the start page, which gets the interfaces again.
            out = host.play("click OK", "page");
            assertTrue(out, out.contains("webview: http://localhost:18080/start"));
            assertTrue(out, out.contains("window.sphybrid = {}"));

            // After navigating to another site, a sphybrid command gets no dispatchCompleteEvent
            // answer.
            out = host.play("sphybrid http://example.com/", "sphybrid sphybrid:///get_remote_notifications_enabled#cbid=5");
            assertTrue(out, out.contains("webview: http://example.com/"));
            assertFalse(out, out.contains("dispatchCompleteEvent")); // a page of another site runs no commands
        } finally {
            host.close();
        }
    }
}
