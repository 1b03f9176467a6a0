/*
 * Plays the Twitter bridge commands on a running host with a revoked token stored beforehand. It
 * checks that the first server call clears that token and that the tweet dialog's Cancel answers
 * errorCode 1. It then checks that Tweet without a token runs request token, browser authorize,
 * app callback and access token before posting. The later commands see the new token.
 */
package jp.obtarel.dot;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A stale token is cleared, the tweet dialog (Cancel, Tweet with the OAuth round trip), screen name, clear. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TwitterTest {

    /**
     * Fails on the first missing part, showing that part and the whole transcript.
     */
    private static void has(String out, String... parts) {
        for (String p : parts) {
            assertTrue(p + " in\n" + out, out.contains(p));
        }
    }

    @Test
    public void tweetRunsTheOAuthRoundTripAndStaleTokensAreCleared() throws Exception {
        GameHost host = new GameHost().start();
        try {
            // Stored before the page loads, so the first hasTwitterAccessToken sees both halves.
            RuntimeEnvironment.getApplication().getSharedPreferences("twitter_token_preference", Context.MODE_PRIVATE).edit()
                    .putString("twitter_access_token", "1001-revoked").putString("twitter_access_token_secret", "s").commit();
            host.play("grant", "wait 500", "page");
            // The screen name call meets 401 code 89, which fails it with an empty name and clears
            // the token, so the second check answers false.
            String out = host.play("nativefn hasTwitterAccessToken{\"callback\":\"1\"}",
                    "nativefn getTwitterScreenName{\"callback\":\"2\"}", "wait 300",
                    "nativefn hasTwitterAccessToken{\"callback\":\"3\"}", "wait 100");
            has(out, "callCallback(1, {\"hasToken\":true});", "verify_credentials.json -> 401 error 89",
                    "callCallback(2, {\"success\":false, \"name\":\"\"});", "callCallback(3, {\"hasToken\":false});");

            // Cancel closes the dialog without posting.
            out = host.play("nativefn postToSocialService{\"service\":\"twitter\",\"text\":\"Cleared stage 3!\",\"url\":\"\",\"imageURL\":\"\",\"callback\":\"4\"}",
                    "click Cancel", "wait 100");
            has(out, "dialog: \"Twitter\" \"Cleared stage 3!\" [Cancel] [Tweet]", "callCallback(4, {\"done\":false, \"errorCode\":1});");

            // With no token, Tweet starts OAuth. browse follows the authorize page back to the
            // app's callback scheme with the verifier, and the tweet is the text and the url
            // joined by a space.
            out = host.play("nativefn postToSocialService{\"service\":\"twitter\",\"text\":\"Hello\",\"url\":\"http://localhost:18080/start\",\"imageURL\":\"\",\"callback\":\"5\"}",
                    "click Tweet", "wait 300", "browse", "wait 500");
            has(out, "POST /oauth/request_token -> 200", "activity: android.intent.action.VIEW http://localhost:18081/oauth/authorize?oauth_token=",
                    "> open dotapp-twitter://callback?oauth_token=", "twitter_oauth_verifier=", "POST /oauth/access_token -> 200",
                    "tweeted: Hello http://localhost:18080/start", "callCallback(5, {\"done\":true});");

            // The token from the round trip is stored, so the name resolves; after the clear, the
            // check answers false.
            out = host.play("nativefn getTwitterScreenName{\"callback\":\"6\"}", "nativefn storeTwitterAccessToken{\"callback\":\"7\"}", "wait 300",
                    "nativefn clearTwitterAccessToken{}", "nativefn hasTwitterAccessToken{\"callback\":\"8\"}", "wait 100");
            has(out, "callCallback(6, {\"success\":true, \"name\":\"dot_player\"});", "callCallback(7, {\"success\":true});",
                    "callCallback(8, {\"hasToken\":false});");
        } finally {
            host.close();
        }
    }
}
