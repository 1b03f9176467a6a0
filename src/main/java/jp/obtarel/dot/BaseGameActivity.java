package jp.obtarel.dot;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Base of the Play Games bridge (GPGSDKBridge), in the shape of Play Games' BaseGameUtils
 * BaseGameActivity but not an activity: Dot's lifecycle reaches it through static entry points, so
 * the one GameHelper is static. The bridge that creates the helper (initHelper, or a sign-in) is
 * its listener and gets onSignInSucceeded / onSignInFailed.
 */
public abstract class BaseGameActivity implements GameHelper.GameHelperListener {

    private static GameHelper mHelper = null;

    /**
     * Creates the helper (once) and makes this bridge its listener.
     */
    protected void initHelper(Dot dot) {
        if (mHelper == null) {
            mHelper = new GameHelper(dot);
        }
        mHelper.setup(this);
    }

    /** Dot.onStart: connects the helper, if there is one. */
    protected static void onStartBridge(Activity activity) {
        if (mHelper != null) {
            mHelper.onStart();
        }
    }

    /** Dot.onStop: disconnects the helper, if there is one. */
    protected static void onStopBridge() {
        if (mHelper != null) {
            mHelper.disconnect();
        }
    }

    protected static boolean havingGameHelper() {
        return mHelper != null;
    }

    protected static GameHelper getGameHelper(Dot dot) {
        return mHelper;
    }

    protected void beginUserInitiatedSignIn(Dot dot) {
        initHelper(dot);
        mHelper.beginUserInitiatedSignIn();
    }

    protected void signOut() {
        if (mHelper != null) {
            mHelper.signOut();
        }
    }

    protected boolean isSignedIn() {
        return mHelper != null && mHelper.isSignedIn();
    }

    /** Called only while signed in, so there is a helper. */
    protected GoogleApiClient getApiClient() {
        return mHelper.getApiClient();
    }

    /** Called only from onSignInFailed, which the helper calls. */
    protected GameHelper.SignInFailureReason getSignInError() {
        return mHelper.getSignInError();
    }

    public void disconnect() {
        if (mHelper != null) {
            mHelper.disconnect();
        }
    }
}
