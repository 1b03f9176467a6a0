// Stand-in for Play Games' activity result codes (Play services are not served here): the code a Play Games
// screen returns when the client must connect again.
package com.google.android.gms.games;

public final class GamesActivityResultCodes {
    public static final int RESULT_RECONNECT_REQUIRED = 10001;

    private GamesActivityResultCodes() {
    }
}
