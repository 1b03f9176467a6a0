// Stand-in for Google Play services' GoogleApiClient (the legacy Play Games connection; Play services are not
// served here): connect signs the player in on this stand-in and reports onConnected on the main looper;
// disconnect ends it. The signed-in state is the client's connected state.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public static class Builder {
        private final Context mContext;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();

        public Builder(Context context) {
            mContext = context;
        }

        /** The stand-in serves the Games API only, so the API needs no setting up. */
        public Builder addApi(Object api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mContext, mCallbacks);
        }
    }

    private final Handler mHandler;
    private final List<ConnectionCallbacks> mCallbacks;
    private boolean mConnecting;
    private boolean mConnected;

    private final Runnable mSignIn = new Runnable() {
        @Override
        public void run() {
            mConnecting = false;
            mConnected = true;
            for (ConnectionCallbacks callbacks : mCallbacks) {
                callbacks.onConnected(null);
            }
        }
    };

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        mHandler = new Handler(context.getMainLooper());
        mCallbacks = new ArrayList<ConnectionCallbacks>(callbacks);
    }

    /** Does nothing while connected or connecting. */
    public void connect() {
        if (mConnected || mConnecting) {
            return;
        }
        mConnecting = true;
        mHandler.post(mSignIn);
    }

    /** Also drops a connect still under way, so no onConnected follows. */
    public void disconnect() {
        mHandler.removeCallbacks(mSignIn);
        mConnecting = false;
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }
}
