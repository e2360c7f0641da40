// Stand-in for Google Play services' GoogleApiClient (com.google.android.gms), which we cannot
// have: only what UpLoadActivity calls.
package com.google.android.gms.common.api;

import android.accounts.Account;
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
 * This app has signed in when a Google account on the phone (AccountManager, type "com.google")
 * holds an auth token whose type is the string of each scope the client was built with: what the
 * sign-in leaves there. Then connect() reports onConnected; else onConnectionFailed with
 * SIGN_IN_REQUIRED, resolved by the platform's account chooser (Play services' own sign-in screen,
 * the host's, which a test answers with AccountManager.setAuthToken and the chooser's result).
 * Callbacks come on the main thread, after connect() returns.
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
    private final List<String> scopes;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        callbacks = builder.callbacks;
        failedListeners = builder.failedListeners;
        scopes = builder.scopes;
    }

    public void connect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (signedIn()) {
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

    private boolean signedIn() {
        AccountManager manager = AccountManager.get(context);
        for (Account account : manager.getAccountsByType(ACCOUNT_TYPE)) {
            boolean granted = true;
            for (String scope : scopes) {
                granted &= manager.peekAuthToken(account, scope) != null;
            }
            if (granted) {
                return true;
            }
        }
        return false;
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
        private final List<String> scopes = new ArrayList<String>();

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

        /** Every API is served by the same sign-in here. */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            scopes.add(scope.getScopeUri());
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
