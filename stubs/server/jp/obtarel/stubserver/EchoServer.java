/*
 * Stand-in for the game's WebSocket server (none of the product can be had): a Java-WebSocket
 * server on loopback that sends every text message back to the connection it came from, and keeps
 * a log of opens, messages and closes.
 */
package jp.obtarel.stubserver;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class EchoServer extends WebSocketServer {
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    public EchoServer(int port) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    public List<String> requests() {
        synchronized (log) {
            return new ArrayList<String>(log);
        }
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        log.add("open " + handshake.getResourceDescriptor());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        log.add("echo " + message);
        conn.send(message);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        log.add("close " + code + (remote ? " by client" : " by server"));
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        log.add("error " + ex);
    }
}
