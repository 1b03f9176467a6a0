// Stand-in for Play Games' achievements (Play services are not served here): unlocks are logged and
// incremental steps kept in memory; the achievements screen is an intent for an action nothing on the device
// handles.
package com.google.android.gms.games.achievement;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class Achievements {
    private static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    private static final String TAG = "Achievements";

    private final Map<String, Integer> mSteps = new HashMap<String, Integer>();

    public Intent getAchievementsIntent(GoogleApiClient apiClient) {
        return new Intent(ACTION_SHOW_ACHIEVEMENTS);
    }

    public void unlock(GoogleApiClient apiClient, String id) {
        Log.i(TAG, "unlocked " + id);
    }

    public synchronized void increment(GoogleApiClient apiClient, String id, int numSteps) {
        Integer steps = mSteps.get(id);
        int total = (steps == null ? 0 : steps) + numSteps;
        mSteps.put(id, total);
        Log.i(TAG, "incremented " + id + " by " + numSteps + " to " + total);
    }
}
