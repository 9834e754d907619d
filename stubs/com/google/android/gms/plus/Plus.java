// Stand-in for Google Play services' Plus entry point: the account and profile of the device
// account the stand-in GoogleApiClient signed in with.
package com.google.android.gms.plus;

import android.accounts.Account;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {

    public static final Api API = new Api();
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final Accounts AccountApi = new Accounts();
    public static final People PeopleApi = new People();

    private Plus() {
    }

    public static final class Accounts {

        private Accounts() {
        }

        public void clearDefaultAccount(GoogleApiClient client) {
            client.clearDefaultAccount();
        }

        /**
         * Unlike Play services, which revokes the app's access on Google's servers, this stub only
         * forgets the account and disconnects locally, and every callback gets a new Status.
         */
        public PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient client) {
            client.clearDefaultAccount();
            client.disconnect();
            return new PendingResult<Status>() {
                @Override
                public void setResultCallback(final ResultCallback<? super Status> callback) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(new Status());
                        }
                    });
                }
            };
        }

        public String getAccountName(GoogleApiClient client) {
            Account account = client.getAccount();
            return account == null ? null : account.name;
        }
    }

    public static final class People {

        private People() {
        }

        public Person getCurrentPerson(GoogleApiClient client) {
            Account account = client.getAccount();
            return account == null ? null : new Person(account.name);
        }
    }
}
