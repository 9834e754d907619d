/*
 * Fetches a login response from the given URL asynchronously. On success it parses the body as a
 * JSON array. It stores the user ID, user token, name and a logged-in flag in the private
 * "UserCred" preferences, which is the same store Points reads its credentials from.
 */
package utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

public class LoginHelper {


    private final OkHttpClient client = new OkHttpClient();

    /**
     * Copies the parameters into final locals so the anonymous Callback below can read them once
     * the request completes.
     */
    public void getLoginToken(String url, String name, final Context con) {
        final String URL = url;

        final String Name = name;

        final Context context = con;

        Request request = new Request.Builder()
                .url(url)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.v("fail 2", "failed to get login token " + URL);
                Log.v("fail 2", request.toString());
            }

            @Override
            public void onResponse(Response response) throws IOException {
                Log.v("fail not", "failed to get login token " + URL);

                // A non-success status throws from the callback, so nothing is parsed or saved for
                // that response.
                if (!response.isSuccessful()){
                    throw new IOException("Unexpected code " + response);
                }

                if (response.isSuccessful()) {
                    try {
                        Log.v("fail not", "prefs trying to save");


                        // Elements 1 and 2 are read as strings; for example, ["x","42","abc"]
                        // gives userID "42" and userToken "abc". An array shorter than three
                        // throws JSONException before apply, so no key is written.
                        JSONArray jsonArray = new JSONArray(response.body().string());




                        //to save user creds
                        SharedPreferences sharedPref = context.getSharedPreferences("UserCred", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean("loggedIn", true);
                        editor.putString("userID", jsonArray.getString(1));
                        editor.putString("userToken", jsonArray.getString(2));
                        editor.putString("userName", Name);
                        editor.apply();

                        Log.v("fail not", "prefs saved");



                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });


    }



}
