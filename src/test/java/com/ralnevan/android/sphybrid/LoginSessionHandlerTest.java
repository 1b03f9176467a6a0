/*
 * Drives LoginSessionHandler.createSession through one failure of the authorize request after
 * another and checks the "code description" string each gives. Port 18080 is used in turn by a
 * stub that answers 500, by nothing, by the GameServer stub (first refusing, then after a platform
 * login accepting), and by a stub that answers HTML. The listeners on this port have to be stopped
 * or switched before the next one takes over.
 */
package com.ralnevan.android.sphybrid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ralnevan.android.RalnevanPlatform;
import com.ralnevan.android.jp.JPLoginController;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import jp.obtarel.stubserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** LoginSessionHandler: what createSession answers for each failure of the authorize request. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LoginSessionHandlerTest {

    /**
     * The callback may arrive on the main looper, so the method polls for up to 1000 × 10 ms = 10
     * s, idling the looper each time. Results are joined with ", ", so a double callback shows up,
     * and a timeout gives "no answer".
     */
    private String createSession() throws InterruptedException {
        List<String> results = new ArrayList<>();
        new LoginSessionHandler(null).createSession(null, new LoginSessionHandler.OnCreateSessionComplete() {
            @Override
            public void onSuccess() {
                results.add("success");
            }

            @Override
            public void onError(WGFError error) {
                results.add(error.getCode() + " " + error.getDescription());
            }
        });
        for (int i = 0; i < 1000 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return results.isEmpty() ? "no answer" : String.join(", ", results);
    }

    @Test
    public void errorCausesOfTheAuthorizeRequest() throws Exception {
        AppConfig.init(Robolectric.buildActivity(Activity.class).get());
        AppConfig.setBootMode("production_dot_aws");
        RalnevanPlatform.createInstance();
        GameServer game = new GameServer(18080);
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18080), 0);
        failing.createContext("/", ex -> {
            // A length of -1 sends the 500 status with no body.
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        failing.start();
        try {
            assertEquals("500 network connection is unavailable", createSession()); // HTTP 500: an IOException
            // Once the stub stops, nothing accepts connections on the port.
            failing.stop(0);
            assertEquals("500 game server is unavailable temporary", createSession()); // nothing listens: ConnectException
            game.setMode(GameServer.Mode.RUNNING);
            assertEquals("1000 not signed in", createSession()); // the platform refuses the token
            // Signing in through the platform's login controller makes the same request succeed.
            new JPLoginController().authenticate(null, null);
            assertEquals("success", createSession());
            game.setMode(GameServer.Mode.STOPPED);
            // The variable is reused for the HTML stub, so the finally block stops whichever stub
            // is current.
            failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18080), 0);
            failing.createContext("/", ex -> {
                ex.sendResponseHeaders(200, 0);
                ex.getResponseBody().write("<html></html>".getBytes());
                ex.close();
            });
            failing.start();
            assertEquals("500 server returns unexpected non-JSON result", createSession());
        } finally {
            failing.stop(0);
            game.setMode(GameServer.Mode.STOPPED);
        }
    }
}
