/*
 * Drives WebSocketJSBridge.parse directly with JSON messages and checks both its socket table and
 * the JavaScript it hands back to the page. A WebView in a Robolectric activity receives the
 * answers through a DotWebViewClient, and a loopback EchoServer plays the remote end, so each
 * open, send and close can be matched against the server's log. The bridge's private clients map,
 * read by reflection, must stay empty for rejected opens and be empty again after a close. Answers
 * come back asynchronously, so await polls for each expected callback.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.obtarel.stubserver.EchoServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** WebSocketJSBridge: which events it takes, that a socket is kept from open until its close, and what it can't take. */
@RunWith(RobolectricTestRunner.class)
public class WebSocketJSBridgeTest {
    /**
     * Every distinct URL the WebView loaded, in order; await searches them joined, since the last
     * loaded URL alone may already show a later answer.
     */
    private final List<String> answers = new ArrayList<>();
    private WebView webView;
    private DotWebViewClient client;

    @Test
    public void parsesOpenSendCloseAndDropsTheClosedSocket() throws Exception {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new WebView(page);
        page.setContentView(webView); // attached, so the answers posted to it run
        client = new DotWebViewClient(null, null, webView, null, null, null, new GPGSDKBridge());
        EchoServer echo = new EchoServer(GameHost.ECHO_PORT);
        echo.start();
        try {
            WebSocketJSBridge bridge = new WebSocketJSBridge();
            // Keys are the page's socket ids, so after each step the test can check which ids the
            // bridge still holds.
            Map<Integer, ?> clients = ReflectionHelpers.getField(bridge, "clients");
            // Shared tail of the open messages; the path /a is where the echo log's "open /a"
            // entry comes from.
            String url = ",\"url\":\"ws://localhost:18082/a\"";
            bridge.parse(new JSONObject("{\"id\":7" + url + "}"));                   // no event
            bridge.parse(new JSONObject("{\"event\":\"Open\",\"id\":7" + url + "}")); // names are case-sensitive
            bridge.parse(new JSONObject("{\"event\":\"open\",\"id\":7" + url + ",\"ids\":{\"onmessage\":1}}")); // ids incomplete
            // None of the three messages above may create a socket, and the echo log's single
            // "open" entry shows they made no connection either.
            assertTrue(clients.isEmpty());

            // The four callback ids a page registers; each answer below names one, for example 73
            // (onopen) in callCallback(73, {}).
            String ids = "{\"onmessage\":71,\"onerror\":72,\"onopen\":73,\"onclose\":74}";
            bridge.parse(new JSONObject("{\"event\":\"open\",\"id\":7" + url + ",\"ids\":" + ids + "}"));
            assertTrue(clients.containsKey(7));
            await("callCallback(73, {});");
            bridge.parse(new JSONObject("{\"event\":\"send\",\"id\":7,\"data\":\"x\"}"));
            await("callCallback(71, {data:\"x\"});");
            echo.connections().iterator().next().send(new byte[] {1}); // binary: the error handler is told
            await("callCallback(72, {data:\"java.lang.UnsupportedOperationException: we don't support binary message\"});");
            bridge.parse(new JSONObject("{\"event\":\"close\",\"id\":7}"));
            // Code 1000 with an empty reason, and the echo log's "close 1000 by client" shows the
            // bridge closed the socket from its side.
            await("callCallback(74, 1000, \"\");");
            assertTrue(clients.isEmpty());
            bridge.parse(new JSONObject("{\"event\":\"send\",\"id\":7,\"data\":\"y\"}")); // closed and removed: nothing happens
            bridge.parse(new JSONObject("{\"event\":\"close\",\"id\":7}"));
            bridge.parse(new JSONObject("{\"event\":\"open\",\"id\":8,\"url\":\"a b\"}")); // malformed
            bridge.parse(new JSONObject("{\"event\":\"open\",\"id\":8,\"url\":\"/a\",\"ids\":" + ids + "}")); // relative
            assertTrue(clients.isEmpty());
            // Only one connection ever reached the server: the rejected opens and the send and
            // close after removal left no trace.
            assertEquals("[open /a, echo x, close 1000 by client]", echo.requests().toString());
        } finally {
            // Runs even when an assertion fails, so the port is given up with a 1000 ms timeout
            // before the next test.
            echo.stop(1000);
        }
    }

    /** Flushes the bridge's answers to the page until that one came. */
    private void await(String expected) throws InterruptedException {
        // At most 300 polls 10 ms apart, about three seconds, stopping early once the expected
        // text appears.
        for (int i = 0; i < 300 && !String.join("", answers).contains(expected); i++) {
            Thread.sleep(10);
            // callCallback is asked to deliver the bridge's answers, and idling the main looper
            // runs what was posted, so the WebView's last loaded URL shows the newest one.
            client.callCallback();
            shadowOf(Looper.getMainLooper()).idle();
            String url = shadowOf(webView).getLastLoadedUrl();
            // Each URL is kept once, so polls that see the same last load add nothing; two
            // identical answers would count as one.
            if (url != null && !answers.contains(url)) {
                answers.add(url);
            }
        }
        // On timeout the message lists every answer seen, which shows what came instead.
        assertTrue(answers.toString(), String.join("", answers).contains(expected));
    }
}
