package jp.obtarel.dot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * Owns the Play Games client (GoogleApiClient) and its sign-in, in the shape of Play Games'
 * BaseGameUtils helper: it connects on start unless the player signed out or gave up signing in,
 * disconnects on stop, takes the result of its resolution request, and tells its listener whether
 * sign-in succeeded or failed, keeping the reason of the last failure.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks {

    private static final String TAG = "GameHelper";

    /** The request code of the sign-in resolution activity (the one GPGSDKBridge reserves). */
    public static final int RC_RESOLVE = GPGSDKBridge.RC_RESOLVE;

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

        public int getActivityResultCode() {
            return mActivityResultCode;
        }

        @Override
        public String toString() {
            return "SignInFailureReason(activityResultCode:" + mActivityResultCode + ")";
        }
    }

    private Activity mActivity;
    private GoogleApiClient mGoogleApiClient;
    private GameHelperListener mListener;
    private boolean mConnectOnStart = true;
    private boolean mConnecting = false;
    private SignInFailureReason mSignInFailureReason = null;

    public GameHelper(Activity activity) {
        mActivity = activity;
    }

    /**
     * Sets the listener and builds the client (once).
     */
    public void setup(GameHelperListener listener) {
        mListener = listener;
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
                    .addApi(Games.API)
                    .addConnectionCallbacks(this)
                    .build();
        }
    }

    public void onStart(Activity activity) {
        mActivity = activity;
        if (mConnectOnStart && !mGoogleApiClient.isConnected()) {
            connect();
        }
    }

    public void onStop() {
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        mConnecting = false;
    }

    /**
     * The player asked to sign in: connects (a connected client reports success at once).
     */
    public void beginUserInitiatedSignIn() {
        if (mGoogleApiClient.isConnected()) {
            notifyListener(true);
            return;
        }
        mConnectOnStart = true;
        mSignInFailureReason = null;
        connect();
    }

    /**
     * Signs the player out: disconnects and no longer connects on start.
     */
    public void signOut() {
        mConnectOnStart = false;
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        mConnecting = false;
    }

    public void disconnect() {
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        mConnecting = false;
    }

    public boolean isSignedIn() {
        return mGoogleApiClient != null && mGoogleApiClient.isConnected();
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
        if (requestCode != RC_RESOLVE) {
            return;
        }
        if (responseCode == Activity.RESULT_OK) {
            connect();
        } else {
            mConnecting = false;
            mConnectOnStart = false;
            mSignInFailureReason = new SignInFailureReason(responseCode);
            DotCrittercism.Log.w(TAG, "sign-in failed: " + mSignInFailureReason);
            notifyListener(false);
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        mConnecting = false;
        mSignInFailureReason = null;
        mConnectOnStart = true;
        notifyListener(true);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        DotCrittercism.Log.w(TAG, "connection suspended: " + cause);
        connect();
    }

    private void connect() {
        if (mConnecting) {
            return;
        }
        mConnecting = true;
        mGoogleApiClient.connect();
    }

    private void notifyListener(boolean success) {
        if (mListener == null) {
            return;
        }
        if (success) {
            mListener.onSignInSucceeded();
        } else {
            mListener.onSignInFailed();
        }
    }
}
