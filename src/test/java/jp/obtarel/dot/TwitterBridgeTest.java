/*
 * Checks TwitterBridge's token storage in the twitter_token_preference file, both directly and
 * through failed posts. A token counts only when both token and secret are stored, and
 * clearAccessToken empties the file. A failed updateStatus clears the token on error 89, or on no
 * answer while online, but keeps it while offline. A stub Twitter server is configured into
 * twitter4j through system properties before each test.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.ralnevan.android.sphybrid.AppConfig;

import jp.obtarel.stubserver.TwitterServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import twitter4j.StatusUpdate;
import twitter4j.auth.AccessToken;

/** TwitterBridge: where the token is kept, when it counts, and when a failed call clears it. */
@RunWith(RobolectricTestRunner.class)
public class TwitterBridgeTest {
    /**
     * Only started in the second test; the first one checks that it received no request.
     */
    private final TwitterServer server = new TwitterServer(GameHost.TWITTER_PORT, 1001, "dot_player");
    private Dot dot;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Every property the stub provides becomes a system property, which twitter4j reads when
        // it builds its configuration.
        server.twitter4jProperties().forEach(System::setProperty);
        // Only created, never taken through its lifecycle: the bridge needs a context, and
        // AppConfig needs init.
        dot = Robolectric.buildActivity(Dot.class).get();
        AppConfig.init(dot);
        prefs = dot.getSharedPreferences("twitter_token_preference", Context.MODE_PRIVATE);
    }

    @Test
    public void tokenCountsOnlyWithBothHalvesAndClearWipesIt() {
        TwitterBridge bridge = new TwitterBridge(dot);
        // The token without the secret does not count, and the secret alone loads as null.
        prefs.edit().putString("twitter_access_token", "1001-t").commit();
        assertFalse(bridge.hasAccessToken());
        prefs.edit().remove("twitter_access_token").putString("twitter_access_token_secret", "s").commit();
        assertNull(bridge.loadAccessToken());

        bridge.storeAccessToken(new AccessToken("1001-t", "s2"));
        assertEquals("1001-t", bridge.loadAccessToken().getToken());
        assertEquals("s2", bridge.loadAccessToken().getTokenSecret());
        // Clearing leaves the file with no keys at all, not just without the token pair.
        bridge.clearAccessToken();
        assertFalse(bridge.hasAccessToken());
        assertTrue(prefs.getAll().isEmpty());

        // An array cell lets the anonymous callback hand back its arguments.
        Object[][] args = new Object[1][];
        // With no stored token, the bridge fails at once, calling onError with no arguments and
        // sending nothing to the stub.
        bridge.getAccountName(new TwitterBridge.CallbackWithArgs() {
            @Override public void onSuccess(Object... a) {
            }

            @Override public void onError(Object... a) {
                args[0] = a;
            }
        });
        assertEquals(0, args[0].length); // at once, without a call to the server
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void failedPostClearsTheTokenOnError89OrWhenTheServerIsUnreachableOnline() throws Exception {
        server.start();
        try {
            // The stub rejects an unknown token with 401 and code 89, which clears it.
            assertEquals("cleared", post("1001-unknown", true)); // 401, code 89
            assertTrue(server.requests().toString(), server.requests().get(0).contains("401 error 89"));
        } finally {
            server.stop();
        }
        // The stub is stopped now, so the request gets no answer: online, that clears the token,
        // while offline it is kept.
        assertEquals("cleared", post("1001-t", true)); // no answer (status -1) while the network is up
        assertEquals("kept", post("1001-t", false));   // no answer while offline
    }

    /** Posts with that stored token; tells whether the failure cleared the token. */
    private String post(String token, boolean online) throws InterruptedException {
        // An active, connected Wi-Fi network for online, and no active network at all for offline.
        shadowOf((ConnectivityManager) dot.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true) : null);
        prefs.edit().putString("twitter_access_token", token).putString("twitter_access_token_secret", "s").commit();
        // An array cell written by whichever callback runs.
        String[] result = new String[1];
        new TwitterBridge(dot).updateStatus(new StatusUpdate("hi"), new TwitterBridge.Callback() {
            @Override public void onSuccess() {
                result[0] = "posted";
            }

            @Override public void onError() {
                result[0] = "failed";
            }
        });
        // Up to 1000 rounds of 10 ms (10 s) of real sleep, idling the main looper each time so
        // that a callback posted there can run.
        for (int i = 0; i < 1000 && result[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("failed", result[0]);
        // Each case must fail; what differs is whether the failure removed the token key.
        return prefs.contains("twitter_access_token") ? "kept" : "cleared";
    }
}
