// Stand-in for Play Games' leaderboards (Play services are not served here): each leaderboard keeps the best
// score submitted, in memory; the leaderboard screens are intents for an action nothing on the device handles.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class Leaderboards {
    private static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
    private static final String ACTION_SHOW_ALL_LEADERBOARDS = "com.google.android.gms.games.SHOW_ALL_LEADERBOARDS";
    private static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";

    private static final String TAG = "Leaderboards";

    private final Map<String, Long> mBestScores = new HashMap<String, Long>();

    public Intent getAllLeaderboardsIntent(GoogleApiClient apiClient) {
        return new Intent(ACTION_SHOW_ALL_LEADERBOARDS);
    }

    public Intent getLeaderboardIntent(GoogleApiClient apiClient, String leaderboardId) {
        return new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
    }

    /** A score only replaces the kept one when it is higher. */
    public synchronized void submitScore(GoogleApiClient apiClient, String leaderboardId, long score) {
        Long best = mBestScores.get(leaderboardId);
        if (best == null || score > best) {
            mBestScores.put(leaderboardId, score);
        }
        Log.i(TAG, "score " + score + " submitted to " + leaderboardId + ", best " + mBestScores.get(leaderboardId));
    }
}
