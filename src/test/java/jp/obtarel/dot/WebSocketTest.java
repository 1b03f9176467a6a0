/*
 * Plays the page's websocket commands end to end through GameHost, which runs scripted lines and
 * returns their output, and checks both the echo server's log lines and the callbacks sent to the
 * page. One socket is opened, used and closed; a second, aimed at a port with no server, must
 * report a refused connection on its error callback and never call its open callback.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The page's websocket against the echo stand-in: open, message, close, a refused connection. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WebSocketTest {

    /**
     * The extra part is pasted raw inside the JSON object, so it must start with a comma or be
     * empty.
     */
    private static String socket(String event, int id, String more) {
        return "nativefn websocket{\"event\":\"" + event + "\",\"id\":" + id + more + "}";
    }

    /**
     * Callback ids are the socket id followed by one digit: socket 1 gets 11 onmessage, 12
     * onerror, 13 onopen and 14 onclose, which the asserts look for.
     */
    private static String open(int id, String url) {
        return socket("open", id, ",\"url\":\"" + url + "\",\"ids\":{\"onmessage\":" + id + "1,\"onerror\":" + id + "2,\"onopen\":"
                + id + "3,\"onclose\":" + id + "4}");
    }

    @Test
    public void openSendCloseAndRefused() throws Exception {
        GameHost host = new GameHost().start();
        try {
            host.play("grant", "wait 500", "page");
            String out = host.play(open(1, "ws://localhost:18082/chat"), "wait 300",
                    socket("send", 1, ",\"data\":\"say \\\"hi\\\"\""), "wait 300",
                    socket("close", 1, ""), "wait 300");
            assertTrue(out, out.contains("websocket: open /chat"));
            assertTrue(out, out.contains("callCallback(13, {});"));
            assertTrue(out, out.contains("websocket: echo say \"hi\""));
            assertTrue(out, out.contains("callCallback(11, {data:\"say \\\"hi\\\"\"});"));
            assertTrue(out, out.contains("websocket: close 1000 by client"));
            assertTrue(out, out.contains("callCallback(14, 1000, \"\");"));

            // The ping on the already closed socket 1 is played first; the asserts only check that
            // the open on port 18099 reports 22 (onerror) and never 23 (onopen).
            out = host.play(socket("ping", 1, ""), open(2, "ws://localhost:18099/"), "wait 500");
            assertTrue(out, out.contains("callCallback(22, {data:\"java.net.ConnectException: Connection refused\"});"));
            assertFalse(out, out.contains("callCallback(23"));
        } finally {
            host.close();
        }
    }
}
