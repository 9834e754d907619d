/**
 * Stand-in for Facebook's sign-in service: the Facebook app or web login dialog that the SDK's
 * com.facebook.FacebookActivity opens to answer a login request. It signs in an account of the
 * device instead: the first account, or a fixed local test identity when the device has none.
 *
 * answer(context, request) takes the intent the SDK started for result (LoginManager starts
 * FacebookActivity with request code 0xface) and returns the result intent FacebookActivity would
 * send back with RESULT_OK. The host delivers it to the starting activity, whose
 * CallbackManager then runs the SDK's own callback, e.g. under Robolectric:
 *     Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
 *     shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
 *             DeviceLoginService.answer(activity, request));
 * (Before the activity starts, the host declares the ad-id service the SDK binds to unbindable,
 * as on a device without it: shadowOf(application).declareActionUnbindable(
 * "com.google.android.gms.ads.identifier.service.START").)
 */
package com.facebook.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Profile;

import java.util.Date;
import java.util.UUID;

public class DeviceLoginService {

    public static Intent answer(Context context, Intent loginRequest) {
        LoginClient.Request request = (LoginClient.Request) loginRequest.getParcelableExtra(LoginFragment.EXTRA_REQUEST);
        String userId = "100000000000001";
        String name = "Local Tester";
        Account[] accounts = AccountManager.get(context).getAccounts();
        if (accounts.length > 0) {
            // a stable id and the name before any "@" of the device's first account
            userId = Long.toString(100000000000000L + (accounts[0].name.hashCode() & 0xffffffffL));
            name = accounts[0].name.split("@")[0];
        }
        // grants every permission asked for, for 60 days
        AccessToken token = new AccessToken(UUID.randomUUID().toString(), request.getApplicationId(), userId,
                request.getPermissions(), null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                new Date(System.currentTimeMillis() + 60L * 24 * 60 * 60 * 1000), new Date());
        // the profile the service keeps for this user, which the SDK reads after login
        Profile.setCurrentProfile(new Profile(userId, name, null, null, name, null));
        return new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token));
    }
}
