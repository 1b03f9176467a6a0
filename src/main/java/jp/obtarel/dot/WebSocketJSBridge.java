/*
 * Carries WebSocket commands from page script to WebSocketClient objects and carries their events
 * back. parse reads the "event" field of a JSON object and runs open, send or close; clients are
 * kept by the script's numeric id. Each client callback becomes a registerCallback call on the
 * shared DotWebViewClient with the script's callback number and argument text. The map is a
 * ConcurrentHashMap because parse and the library's callback thread, through onClose, both change
 * it.
 */
package jp.obtarel.dot;

import android.util.Log;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketJSBridge {
    private static final String TAG = "WebSocketJSBridge";

    /**
     * One Draft_17 instance, the final WebSocket protocol handshake, is given to every client.
     */
    private Draft draft = new Draft_17();
    private Map <Integer, WebSocketClient> clients  = new ConcurrentHashMap<Integer,WebSocketClient>();

    public Draft getDraft() {
        return draft;
    }

    public void parse(JSONObject eventArgs) {

        // A missing "event" leaves this null, which matches no branch and is logged as unknown.
        String event = null;
        try {
            event = eventArgs.getString("event");
        } catch (JSONException je) {
            Log.e(TAG, je.toString());
        }
        if ("open".equals(event)) {
            open(eventArgs);
        } else if ("send".equals(event)) {
            send(eventArgs);
        } else if ("close".equals(event)) {
            close(eventArgs);
        } else {
            Log.e(TAG, "unknown event:" + event);
        }
    }

    private void open(JSONObject eventArgs) {
        try {
            // A malformed URL makes URI.create throw IllegalArgumentException, caught below with
            // the JSON errors.
            URI uri = URI.create(eventArgs.getString("url"));
            int id = eventArgs.getInt("id");

            JSONObject ids = eventArgs.getJSONObject("ids");
            // The constructor already starts connecting, so callbacks can arrive before the client
            // is in the map.
            WebSocketClient client = new WebSocketClient(this, uri, id, ids.getInt("onmessage"),
                    ids.getInt("onerror"), ids.getInt("onopen"),ids.getInt("onclose"));
            // A repeated id replaces the earlier entry, and the earlier client can then no longer
            // be reached by send or close.
            clients.put(id, client);
            // A connection that failed at once has closed before the put; its entry goes again.
            if (client.isClosed()) {
                clients.remove(id);
            }
        } catch (JSONException | IllegalArgumentException | NullPointerException je) {
            Log.e(TAG, je.toString());
        }
    }

    private void send(JSONObject eventArgs) {
        try {
            // A missing "id" or "data" throws JSONException, which is only logged.
            WebSocketClient client = clients.get(eventArgs.getInt("id"));
            if (client != null) { // unknown, or already closed and removed
                client.send(eventArgs.getString("data"));
            }
        } catch (JSONException je) {
            Log.e(TAG, je.toString());
        }
    }

    private void close(JSONObject eventArgs) {
        try {
            WebSocketClient client = clients.get(eventArgs.getInt("id"));
            if (client != null) { // unknown, or already closed and removed
                client.close();
            }
        } catch (JSONException je) {
            Log.e(TAG, je.toString());
        }
    }

    public void onMessage(int cookie, String data) {
        // quote escapes and wraps the text, so a"b becomes "a\"b" and the argument is
        // {data:"a\"b"}.
        String quotedData = JSONObject.quote(data);
        DotWebViewClient.sharedDotWebViewClient.registerCallback(cookie, "{data:" + quotedData + "}");
    }

    public void onError(int cookie, Exception e) {
        String quotedError = JSONObject.quote(e.toString());
        // e.toString() gives the exception class name and, when present, its message.
        DotWebViewClient.sharedDotWebViewClient.registerCallback(cookie, "{data:" + quotedError + "}");
    }

    public void onOpen(int cookie, ServerHandshake handshake) {
        DotWebViewClient.sharedDotWebViewClient.registerCallback(cookie, "{}");
    }

    public void onClose(int clientID, int cookie, int code, String reason, boolean remote) {
        String quotedReason = JSONObject.quote(reason);
        // The argument text is the close code, a comma and the quoted reason, such as 1000, "bye";
        // the entry is then removed so later send or close calls find nothing.
        DotWebViewClient.sharedDotWebViewClient.registerCallback(cookie, code + ", " + quotedReason);
        clients.remove(clientID);
    }
}
