package jp.obtarel.dot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * Owns the Play Games client (GoogleApiClient) and its sign-in, in the shape of Play Games'
 * BaseGameUtils helper: it connects on start unless the player signed out or gave up signing in,
 * takes the result of its resolution request, and tells its listener whether sign-in succeeded or
 * failed, keeping the reason of the last failure. BaseGameActivity disconnects it on stop.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks {

    private static final String TAG = "GameHelper";

    /** Told the outcome of every sign-in. */
    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    /**
     * Why the last sign-in failed: the result code the resolution activity returned.
     */
    public static class SignInFailureReason {
        private final int mActivityResultCode;

        public SignInFailureReason(int activityResultCode) {
            mActivityResultCode = activityResultCode;
        }

        @Override
        public String toString() {
            return "SignInFailureReason(activityResultCode:" + mActivityResultCode + ")";
        }
    }

    private final GoogleApiClient mGoogleApiClient;
    private GameHelperListener mListener;
    private boolean mConnectOnStart = true;
    private SignInFailureReason mSignInFailureReason = null;

    public GameHelper(Activity activity) {
        mGoogleApiClient = new GoogleApiClient.Builder(activity)
                .addApi(Games.API)
                .addConnectionCallbacks(this)
                .build();
    }

    public void setup(GameHelperListener listener) {
        mListener = listener;
    }

    public void onStart() {
        if (mConnectOnStart) {
            mGoogleApiClient.connect();
        }
    }

    /**
     * The player asked to sign in: connects (a connected client reports success at once).
     */
    public void beginUserInitiatedSignIn() {
        if (mGoogleApiClient.isConnected()) {
            mListener.onSignInSucceeded();
            return;
        }
        mConnectOnStart = true;
        mSignInFailureReason = null;
        mGoogleApiClient.connect();
    }

    /**
     * Signs the player out: disconnects and no longer connects on start.
     */
    public void signOut() {
        mConnectOnStart = false;
        disconnect();
    }

    public void disconnect() {
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    public boolean isSignedIn() {
        return mGoogleApiClient.isConnected();
    }

    public GoogleApiClient getApiClient() {
        return mGoogleApiClient;
    }

    public SignInFailureReason getSignInError() {
        return mSignInFailureReason;
    }

    /**
     * The result of the sign-in resolution activity: RESULT_OK connects again, anything else ends
     * the sign-in as failed (and it is not tried again on start).
     */
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        if (requestCode != GPGSDKBridge.RC_RESOLVE) {
            return;
        }
        if (responseCode == Activity.RESULT_OK) {
            mGoogleApiClient.connect();
        } else {
            mConnectOnStart = false;
            mSignInFailureReason = new SignInFailureReason(responseCode);
            mListener.onSignInFailed();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        mSignInFailureReason = null;
        mConnectOnStart = true;
        mListener.onSignInSucceeded();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        DotCrittercism.Log.w(TAG, "connection suspended: " + cause);
        mGoogleApiClient.connect();
    }
}
