/*
 * Connects a WebSocket as soon as it is built and passes each event to a WebSocketJSBridge
 * together with the callback number the script gave for that event. The constructor sends the
 * WebView's cookies for the matching http or https URL as handshake headers and uses a two-minute
 * connect timeout. For wss it opens its own SSL socket, checks that the certificate names the
 * host, then installs that socket before connect(). Text messages go to the bridge, binary
 * messages are reported as errors, and close also passes the client id so the bridge can drop its
 * entry.
 */
package jp.obtarel.dot;

import android.util.Log;
import android.webkit.CookieManager;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.java_websocket.handshake.ServerHandshake;

public class WebSocketClient extends org.java_websocket.client.WebSocketClient {

    private static final String TAG = "WebSocketClient";
    /**
     * 120 * 1000 = 120000 ms, two minutes, handed to the base constructor as the connect timeout.
     */
    private static final int CONNECTION_TIMEOUT = 120 * 1000; // ms
    private WebSocketJSBridge bridge;
    private int id;
    /**
     * This and the next three fields are script callback numbers, passed back to the bridge as the
     * cookie for their event.
     */
    private int message;
    private int error;
    private int open;
    private int close;

    public WebSocketClient(WebSocketJSBridge bridge, URI uri, int id , int message, int error, int open, int close) {
        // getHeaders must be static because arguments to super cannot use the instance yet.
        super(uri, bridge.getDraft(), getHeaders(uri), CONNECTION_TIMEOUT);
        Log.i(TAG, "connect:" + message+","+error+","+open+","+close);
        this.bridge = bridge;
        this.id = id;
        this.message = message;
        this.error = error;
        this.open = open;
        this.close = close;
        // Lower-casing lets "WSS" match; a URI with no scheme throws NullPointerException here,
        // which the bridge's open catches.
        if(uri.getScheme().toLowerCase().equals("wss"))
        {
            try {
                SocketFactory factory = SSLSocketFactory.getDefault();
                int port = uri.getPort();
                if (port <= 0) {
                    port = 443;
                }
                SSLSocket socket = (SSLSocket) factory.createSocket(uri.getHost(), port);
                // The certificate must name the host, as for HTTPS.
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(uri.getHost(), socket.getSession())) {
                    socket.close();
                    throw new SSLPeerUnverifiedException("certificate is not for " + uri.getHost());
                }
                setSocket(socket);
            } catch (Exception e) {
                // A socket or certificate failure goes to the script's error callback, and control
                // still falls through to connect().
                onError(e);
            }
        }
        // connect() returns before the handshake ends; onOpen, onError and onClose come later from
        // the library's own thread.
        connect();
    }

    @Override
    public void onMessage(String data) {
        bridge.onMessage(message, data);
    }

    /**
     * Binary messages are not supported; the script's error handler is told.
     */
    @Override
    public void onMessage(ByteBuffer data) {
        onError(new UnsupportedOperationException("we don't support binary message"));
    }

    @Override
    public void onError(Exception e) {
        Log.e(TAG, "error:" + error);
        bridge.onError(error, e);
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        Log.i(TAG, "open:" + open);
        bridge.onOpen(open, handshake);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Log.i(TAG, "close:" + close);
        bridge.onClose(id, close, code, reason, remote);
    }

    static HashMap<String,String> getHeaders(URI uri) {
        HashMap<String,String> headers = new HashMap<String,String>();
        String scheme = uri.getScheme();
        StringBuilder httpUrl = new StringBuilder();
        if (scheme.toLowerCase().equals("wss")) {
            httpUrl.append("https:");
        } else {
            httpUrl.append("http:");
        }
        httpUrl.append(uri.getSchemeSpecificPart());
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(httpUrl.toString());
        if (cookies != null) {
            headers.put("cookie", cookies);
        }
        return headers;
    }
}
