/*
 * Builds the paged list-request URL for the server, adding a genre id or an encoded search term,
 * the saved credentials when logged in, and a timestamp.
 */
package com.calrivik;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.droidparts.util.Strings;

public class GetJsonData {

    /**
     * Genre takes precedence over search when both are true. For example, type 5, current 0,
     * amount 40 and genre 3 give serverAdd?type=5&current=0&amount=40&genre=3.
     */
    public String GetWebAddress(String serverAdd, String searchInfo, boolean genre, boolean search, int genreId, int type, int current, int amount, Context context) {
        Log.v("JSON TEST","shared prefs start");
        SharedPreferences sharedPref = context.getSharedPreferences("UserCred", Context.MODE_PRIVATE);
        // Uses the same store and defaults as ArtistInfoFragment.getPrefs, and the id and token
        // are appended only when loggedIn is true.
        boolean loggedIn = sharedPref.getBoolean("loggedIn", false);
        String userID = sharedPref.getString("userID", "null");
        String userToken = sharedPref.getString("userToken", "null");
        Log.v("JSON TEST","shared prefs end");
        String URL;
        if (genre) {
            URL = serverAdd + "?type=" + type + "&current=" + current + "&amount=" + amount + "&genre=" + genreId;
        } else if (search) {
            // searchInfo is URL encoded (utf-8), so spaces, '&' and '=' stay in the one value.
            URL = serverAdd + "?type=" + type + "&current=" + current + "&amount=" + amount + "&search=" + Strings.urlEncode(searchInfo);
        } else {
            URL = serverAdd + "?type=" + type + "&current=" + current + "&amount=" + amount;
        }
        if (loggedIn) {
            URL += "&userid=" + userID + "&usertoken=" + userToken;
        }
        // The trailing bare timestamp makes every URL unique.
        URL += "&" + Long.toString(System.currentTimeMillis());
        // Keep the user token out of the log
        String loggedUrl = loggedIn ? URL.replace("&usertoken=" + userToken, "&usertoken=***") : URL;
        Log.v("JSON TEST","url = "+loggedUrl);
        return URL;
    }
}
