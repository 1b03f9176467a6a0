/*
 * Tests the Google Play Games bridge through nativefn calls. Connection state is checked in two
 * places: the answers to isConnectedGPGService and a boolean flag in the bridge's
 * SharedPreferences. Sign-in sets that flag. A reconnect-required activity result, or a sign-out,
 * removes the key outright. Achievement and leaderboard calls are checked through their log lines
 * and the activities they start, and opening the achievements UI before sign-in starts nothing.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.games.GamesActivityResultCodes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Sign-in and its flag, achievements, scores, the UIs, a reconnect-required result, sign-out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlayGamesTest {

    /**
     * Exact match against Robolectric's captured log lines for the tag.
     */
    private static boolean logged(String tag, String msg) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(msg));
    }

    @Test
    public void signInPlayAndReconnectRequired() throws Exception {
        GameHost host = new GameHost().start();
        try {
            host.play("grant", "wait 500", "page");
            String out = host.play("nativefn openAchievementUIGPGService{}", "nativefn signInGPGService{\"callback\":\"1\"}", "wait 100",
                    "nativefn unlockAchievementGPGService{\"id\":\"ach_win\"}",
                    "nativefn incrementAchievementGPGService{\"id\":\"ach_100\",\"numSteps\":\"3\"}",
                    "nativefn submitScoreGPGService{\"id\":\"board_1\",\"score\":\"1200\"}",
                    "nativefn openAchievementUIGPGService{}", "nativefn openLeaderboardUIGPGService{\"id\":\"board_1\"}",
                    "nativefn isConnectedGPGService{\"callback\":\"2\"}", "wait 100");
            // The first openAchievementUI, sent before sign-in, starts nothing, so the action
            // appears once. A split limit of -1 keeps a trailing empty piece, so pieces minus one
            // gives the exact count.
            assertEquals(out, 1, out.split("SHOW_ACHIEVEMENTS", -1).length - 1); // not before sign-in
            assertTrue(out, out.contains("activity: com.google.android.gms.games.SHOW_LEADERBOARD {com.google.android.gms.games.LEADERBOARD_ID=board_1}"));
            assertTrue(out, out.contains("callCallback(1, { \"isConnected\":true});"));
            assertTrue(out, out.contains("callCallback(2, { \"isConnected\":true});"));
            assertTrue(logged("Achievements", "unlocked ach_win"));
            // Incrementing by 3 from nothing gives 3.
            assertTrue(logged("Achievements", "incremented ach_100 by 3 to 3"));
            assertTrue(logged("Leaderboards", "score 1200 submitted to board_1, best 1200"));
            // Sign-in left the connect flag set to true.
            SharedPreferences flag = host.dot().getSharedPreferences("google_game_service_bridge_pref_key", Context.MODE_PRIVATE);
            assertTrue(flag.getBoolean("google_game_service_bridge_connect_flag_key", false));

            // Simulates the achievements UI returning reconnect-required. This disconnects the
            // bridge and removes the flag key entirely, rather than setting it to false.
            shadowOf(host.dot()).receiveResult(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"),
                    GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
            out = host.play("nativefn isConnectedGPGService{\"callback\":\"3\"}", "wait 100");
            assertTrue(out, out.contains("callCallback(3, { \"isConnected\":false});"));
            assertFalse(flag.contains("google_game_service_bridge_connect_flag_key"));

            // A stop, restart and resume cycle after sign-out does not reconnect, and the flag
            // stays absent.
            out = host.play("nativefn signInGPGService{\"callback\":\"4\"}", "wait 100", "nativefn signOutGPGService{}",
                    "stop", "restart", "resume", "wait 100", "nativefn isConnectedGPGService{\"callback\":\"5\"}", "wait 100");
            assertTrue(out, out.contains("callCallback(4, { \"isConnected\":true});"));
            assertTrue(out, out.contains("callCallback(5, { \"isConnected\":false});"));
            assertFalse(flag.contains("google_game_service_bridge_connect_flag_key"));
        } finally {
            host.close();
        }
    }
}
