/*
 * Logs one analytics event per login choice until a login is recorded. It uses two booleans in the
 * default shared preferences: whether the user chose to continue without logging in, and whether a
 * login has happened. SendStats loads the preferences into the field and reads both flags once. It
 * then picks the event name from the button code and the earlier try flag. The private helpers
 * depend on that field having been loaded by SendStats.
 */
package utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.flurry.android.FlurryAgent;

public class LoginStats {

    /**
     * Button codes compared against the loginButton argument of SendStats.
     */
    private static int TRY_WITHOUT_LOGIN = 0;
    private static int GOOGLE_PLUS       = 1;
    private static int FACEBOOK          = 2;
    private static int TWITTER           = 3;
    private static String PREVIOUSLY_TRIED = "previously_tried";
    private static String PREVIOUS_LOGIN   = "previously_logged_in";


    private SharedPreferences sharedPreferences;

    // 0 try without login
    // 1 google+ login
    // 2 facebook login
    // 3 twitter login
    public void SendStats(int loginButton, Context context){

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);


        // Both flags are read before any write, so a first tap on try-without still sees
        // previouslyTried as false and matches no login branch below.
        boolean previouslyTried = checkUserTried();
        boolean previouslyLoggedIn = checkLoggedIn();


        // Once PREVIOUS_LOGIN is true, every later call logs nothing. For example, code 0 then
        // code 2 logs Try_Without_Login, then Facebook_Login_After_Try_Without, and a third call
        // is silent.
        if (! previouslyLoggedIn) {

            if (loginButton == TRY_WITHOUT_LOGIN) {
                FlurryAgent.logEvent("Try_Without_Login");
                Log.v("login stats", "try without");
                setTried();
            }


            if (previouslyTried) {

                if (loginButton == GOOGLE_PLUS) {
                    FlurryAgent.logEvent("Google_Login_After_Try_Without");
                    setLoggedIn();
                } else if (loginButton == FACEBOOK) {
                    FlurryAgent.logEvent("Facebook_Login_After_Try_Without");
                    setLoggedIn();
                } else if (loginButton == TWITTER) {
                    FlurryAgent.logEvent("Twitter_Login_After_Try_Without");
                    setLoggedIn();
                }


            } else {

                if (loginButton == GOOGLE_PLUS) {
                    FlurryAgent.logEvent("Google_Login");
                    setLoggedIn();
                } else if (loginButton == FACEBOOK) {
                    FlurryAgent.logEvent("Facebook_Login");
                    setLoggedIn();
                    Log.v("login stats", "Facebook");
                } else if (loginButton == TWITTER) {
                    FlurryAgent.logEvent("Twitter_Login_After");
                    setLoggedIn();
                }

            }

        }

    }

    private boolean checkUserTried(){
        return (sharedPreferences.getBoolean(PREVIOUSLY_TRIED, false));
    }

    private void setTried(){

        sharedPreferences.edit().putBoolean(PREVIOUSLY_TRIED, true).apply();

    }


    private boolean checkLoggedIn(){

        return (sharedPreferences.getBoolean(PREVIOUS_LOGIN, false));

    }

    private void setLoggedIn(){

        sharedPreferences.edit().putBoolean(PREVIOUS_LOGIN, true).apply();

    }



}
