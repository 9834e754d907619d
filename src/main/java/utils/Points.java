/*
 * Tracks the user's points. appOpened keeps a daily streak in the "UserCred" preferences and asks
 * the server to add 1 to 3 points, while getPointsFromServer only fetches the total. Both requests
 * send the userID and userToken that LoginHelper stores in that file. Each response, a JSON array
 * whose first object has a "points" field, replaces the cached total that getPoints reads. The two
 * popup methods each show their dialog once, recorded by a preference flag.
 */
package utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.calrivik.R;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Calendar;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Points {

    /**
     * Point amounts for app actions, public so callers can pass them to addPoints.
     */
    public static int VIDEO_PLAY        = 1;
    public static int QUICK_DISCOVERY   = 1;
    public static int LIKE              = 2;
    public static int FOLLOW            = 3;
    public static int SHARE             = 5;




    public void addPoints(String serverAddress, int pointsToAdd, final Context context){

        OkHttpClient client = new OkHttpClient();
        final Context con = context;

        // get a random string of 50 chars

        char[] chars = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();

        // Draws 50 characters uniformly from the 36 letters and digits. The urlCheck line then
        // copies the key's characters at positions 4, 10, 8, 30, 18, 23 (twice), 14, 38, 34 and 2,
        // giving 11 characters, and both strings are sent together.
        StringBuilder sb = new StringBuilder();
        Random random = new Random();
        for (int i = 0; i < 50; i++) {
            char c = chars[random.nextInt(chars.length)];
            sb.append(c);
        }
        String randomString = sb.toString();

        // pick out some characters from the string
        String urlCheck = Character.toString(randomString.charAt(4)) + Character.toString(randomString.charAt(10)) + Character.toString(randomString.charAt(8)) + Character.toString(randomString.charAt(30)) + Character.toString(randomString.charAt(18)) + Character.toString(randomString.charAt(23)) + Character.toString(randomString.charAt(23)) + Character.toString(randomString.charAt(14)) + Character.toString(randomString.charAt(38)) + Character.toString(randomString.charAt(34)) + Character.toString(randomString.charAt(2));




        // Missing credentials appear in the query as the literal text "null", because that is the
        // default read from the preferences.
        final String URL = serverAddress + "?type=55&userid=" + userID(context) + "&usertoken=" + userToken(context) + "&add=" + pointsToAdd + "&key=" + randomString + "&check=" + urlCheck;

        Request request = new Request.Builder()
                .url(URL)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.v("fail", "failed");
            }

            @Override
            public void onResponse(Response response) throws IOException {

                JSONObject jo = null;

                try {
                    // Only the first array element is used. A parse failure leaves jo null and
                    // keeps the old total, while a missing "points" field makes optInt return 0,
                    // which is then saved.
                    jo = new JSONArray(response.body().string()).getJSONObject(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (jo != null) {
                    // The server value overwrites the cached total rather than being added to it.
                    savePoints(con, jo.optInt("points"));
                }

            }
        });


    }


    /**
     * Runs on each launch. A stored day of -99 means no earlier launch, and then the stored
     * streak, defaulting to 1, is used unchanged, so a first launch adds 1 point.
     */
    public void appOpened(final Context context) {

        final SharedPreferences sP = context.getSharedPreferences("UserCred", 0);

        int dayOfYear = dayOfYear();
        int previousDay = getLastOpenDay(sP);
        int consecutiveDays = getConsecutiveDays(sP);

        if (previousDay != -99) {

            if (dayOfYear == previousDay) { // if it is the same day
                // only here: beside addPoints, its older total could be saved last
                getPointsFromServer(context.getString(R.string.server_address), context);
                return;
            } else if (dayOfYear == previousDay + 1) {
                consecutiveDays++;
                if (consecutiveDays > 3) {
                    consecutiveDays = 3; // limit to 3 days
                }
            } else { // a day has been missed
                consecutiveDays = 1;
            }
        }

        // Day and streak are saved before the request is sent, so a failed request still counts
        // the day, and a second launch on the same day only refreshes the total.
        saveOpenDay(dayOfYear, sP);
        saveConsecutiveDays(consecutiveDays, sP);

        addPoints(context.getString(R.string.server_address), consecutiveDays, context);

    }


    public void getPointsFromServer(final String serverAddress, final Context context) {

        OkHttpClient client = new OkHttpClient();

        final String URL = serverAddress + "?type=54&userid=" + userID(context) + "&usertoken=" + userToken(context);


        Request request = new Request.Builder()
                .url(URL)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.v("fail", "failed");
            }

            @Override
            public void onResponse(Response response) throws IOException {

                JSONObject jo = null;

                try {
                    jo = new JSONArray(response.body().string()).getJSONObject(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (jo != null) {
                   savePoints(context, jo.optInt("points"));
                }

            }
        });


    }


    /**
     * The flag is written right after show(), so this dialog appears only on the first call.
     */
    public void pointStartupPopup(Context context) {

        SharedPreferences sP = context.getSharedPreferences("UserCred", Context.MODE_PRIVATE);

        if (!sP.getBoolean("points_popup_first_use", false)) {

            new SweetAlertDialog(context)
                    .setTitleText(context.getString(R.string.points_first_use_title))
                    .setContentText(context.getString(R.string.points_first_use))
                    .show();

            SharedPreferences.Editor editor = sP.edit();

            editor.putBoolean("points_popup_first_use", true);

            editor.apply();

        }


    }


    /**
     * Same once-only pattern with its own flag and a success-style dialog.
     */
    public void pointFirstLike(Context context){

        SharedPreferences sP = context.getSharedPreferences("UserCred", Context.MODE_PRIVATE);

        if (! sP.getBoolean("points_popup_first_like", false)){

            new SweetAlertDialog(context, SweetAlertDialog.SUCCESS_TYPE)
                    .setTitleText(context.getString(R.string.points_first_like))
                    .setContentText(context.getString(R.string.points_first_like_body))
                    .show();

            SharedPreferences.Editor editor = sP.edit();

            editor.putBoolean("points_popup_first_like", true);

            editor.apply();

        }

    }





    private String userID(Context context) {
        SharedPreferences sP = context.getSharedPreferences("UserCred", 0);
        return sP.getString("userID", "null");
    }

    private String userToken(Context context) {
        SharedPreferences sP = context.getSharedPreferences("UserCred", 0);
        return sP.getString("userToken", "null");
    }

    private int dayOfYear() {
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.DAY_OF_YEAR);
    }

    private int getLastOpenDay(SharedPreferences sP) {
        return sP.getInt("app_open_day", -99); // -99 means has not launched before
    }

    private void saveOpenDay(int day, SharedPreferences sP) {
        SharedPreferences.Editor editor = sP.edit();
        editor.putInt("app_open_day", day);
        editor.apply();
    }

    private void saveConsecutiveDays(int numDays, SharedPreferences sP) {
        SharedPreferences.Editor editor = sP.edit();
        editor.putInt("app_open_consecutive", numDays);
        editor.apply();
    }

    private int getConsecutiveDays(SharedPreferences sP) {
        return sP.getInt("app_open_consecutive", 1);
    }


    /**
     * Static read of the cached total, which is 0 until a server response has been saved.
     */
    public static int getPoints(Context context) {
        return context.getSharedPreferences("UserCred", Context.MODE_PRIVATE).getInt("user_points", 0);
    }

    private void savePoints(Context context, int points) {
        SharedPreferences sP = context.getSharedPreferences("UserCred", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sP.edit();
        editor.putInt("user_points", points);
        editor.apply();
    }


}
