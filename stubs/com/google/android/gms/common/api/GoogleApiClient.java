// Stand-in for Google Play services' GoogleApiClient: a plain sign-in client with no Google
// service behind it. connect() signs in with the device's Google account (the remembered
// default one, else the first "com.google" account of AccountManager) and reports the outcome
// on the main looper, as the real client calls back.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;

import java.util.Arrays;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connecting;
    private boolean connected;
    private Account account; // the default account, kept across disconnects until cleared

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        callbacks = builder.callbacks;
        failedListener = builder.failedListener;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    /**
     * Works without Google Play services on the device; the real client reports a failed
     * ConnectionResult when they are missing.
     */
    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return; // disconnected before the result came
                }
                connecting = false;
                Account[] accounts = AccountManager.get(context)
                        .getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
                if (account == null || !Arrays.asList(accounts).contains(account)) {
                    account = accounts.length > 0 ? accounts[0] : null;
                }
                if (account == null) {
                    failedListener.onConnectionFailed(
                            new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
                } else {
                    connected = true;
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }

    /** For the Plus stand-in: the signed-in account, null when not connected or cleared. */
    public Account getAccount() {
        return connected ? account : null;
    }

    /** For the Plus stand-in: forgets the default account. */
    public void clearDefaultAccount() {
        account = null;
    }

    public static final class Builder {

        private final Context context;
        private ConnectionCallbacks callbacks;
        private OnConnectionFailedListener failedListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListener = listener;
            return this;
        }

        // The stand-in serves only the account sign-in, so the API and scope asked for change nothing.
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        /**
         * Builds even when no API was added, unlike the real builder, which rejects a client with
         * no API.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
