// Stand-in for Google Play services' GooglePlayServicesUtil: the error dialog only says that
// Google sign-in is unavailable.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    // 0 is ConnectionResult.SUCCESS: the stand-in services are there (Mixpanel asks for its event data)
    public static int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        // Never null here, unlike Google's for unresolvable errors.
        return new AlertDialog.Builder(activity)
                .setMessage("Google sign-in is unavailable (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
