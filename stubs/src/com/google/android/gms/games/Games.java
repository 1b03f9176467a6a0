// Stand-in for Play Games' entry class (Play services are not served here): the API token for
// GoogleApiClient.Builder.addApi and the achievements and leaderboards of this stand-in.
package com.google.android.gms.games;

import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

public final class Games {
    public static final Object API = new Object();
    public static final Achievements Achievements = new Achievements();
    public static final Leaderboards Leaderboards = new Leaderboards();

    private Games() {
    }
}
