// Stand-in for Google Play services' GoogleApiClient (com.google.android.gms), which we cannot
// have: only what UpLoadActivity calls.
package com.google.android.gms.common.api;

import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Signing in means a Google account is on the phone (AccountManager, type "com.google"). With
 * one, connect() reports onConnected; without, onConnectionFailed with SIGN_IN_REQUIRED, resolved
 * by the platform's account chooser. Callbacks come on the main thread, after connect() returns.
 */
public class GoogleApiClient {
    private static final String ACCOUNT_TYPE = "com.google";

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        callbacks = builder.callbacks;
        failedListeners = builder.failedListeners;
    }

    public void connect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE).length > 0) {
                    connected = true;
                    for (ConnectionCallbacks c : callbacks) {
                        c.onConnected(null);
                    }
                } else {
                    PendingIntent signIn = PendingIntent.getActivity(context, 0,
                            AccountManager.newChooseAccountIntent(null, null, new String[]{ACCOUNT_TYPE},
                                    true, null, null, null, null), PendingIntent.FLAG_UPDATE_CURRENT);
                    ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, signIn);
                    for (OnConnectionFailedListener l : failedListeners) {
                        l.onConnectionFailed(result);
                    }
                }
            }
        });
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public static class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks c) {
            callbacks.add(c);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener l) {
            failedListeners.add(l);
            return this;
        }

        /** Every API and scope is served by the same sign-in here. */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
