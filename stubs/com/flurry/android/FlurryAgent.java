// Stand-in for the Flurry Analytics SDK's FlurryAgent: it sends nothing anywhere, it only logs
// the sessions, events and errors it is given.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        // The apiKey is ignored here; the Flurry SDK uses it to name the app.
        Log.i(TAG, "session started");
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "session ended");
    }

    public static void logEvent(String eventId) {
        Log.i(TAG, eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, eventId + " " + parameters);
    }

    public static void onError(String errorId, String message, Throwable error) {
        Log.e(TAG, errorId + ": " + message, error);
    }
}
