/*
 * Lets the user pick one of their playlists and add a vid to it. showPlaylists starts it: it
 * resets item, stores the vid and context, reads the credentials and calls getJSONData, which
 * fetches playlists with a type=57 request. The reply is parsed into Playlists entries appended to
 * item, and on the main thread showPlaylist opens an AlertDialog listing their names. Tapping a
 * row dismisses the dialog and sends a type=59 request for that playlist id and the vid, whose
 * result tell shows as a toast. Every request carries the key and check parameters from keyCheck.
 */
package fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calrivik.R;
import com.calrivik.Calrivik;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddToPlaylist {


    private static final int BLOCK_SIZE = 50;
    private static final int LOAD_AHEAD_SIZE = 15;
    private static final int INCREMENT_TOTAL_MINIMUM_SIZE = 15;
    private static final String ARG_ARTIST_ID = "artistId";
    private static final String ARG_ARTIST_NAME = "artist";
    private static final String ARG_POSITION = "position";
    private static final String ARG_TYPE = "type";
    private int mPosition;
    private int artistID;
    private ListView mListView;
    /**
     * Backs the adapter; each showPlaylists call replaces it with an empty list, and
     * retrievePlaylists fills it.
     */
    List<Playlists> item;
    public boolean isLoading = false;
    public String artistName;
    ArrayAdapter<Playlists> adapter;
    private int totalSizeToBe = 0;
    private Context context;
    public String JSONValue, userToken, userID;
    public boolean jsonLoaded = false, loggedIn = false, firstRun = true, shouldFlurry = true, isConnected;      //tells if Json is loaded yet and whether user is logged in
    public int type, vid;
    public String serverAddress;
    /**
     * Paging values for type=57. Each parsed reply raises both by 50, and showPlaylists does not
     * reset them, so a second call on the same instance asks for current=50 and amount=100.
     */
    private int current = 0;
    private int amount = 50;
    /**
     * Created by showPlaylist; a row click and the error path in getJSONData dismiss it.
     */
    AlertDialog alertDialog;
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Last parsed type=57 reply, read by retrievePlaylists.
     */
    public JSONArray jsonArray;


    /**
     * The context must be a Calrivik activity, since replies reach the main thread by casting it.
     * getJSONData only declares JSONException; parsing happens later in its callback.
     */
    public void showPlaylists(Context con, int videoID) {
        item = new ArrayList<Playlists>();
        vid = videoID;
        serverAddress = con.getString(R.string.server_address);
        context = con;
        getPrefs(con);
        try {
            getJSONData();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Must run on the main thread; getJSONData posts it there once item is filled.
     */
    private void showPlaylist(final Context con) {

        Log.v("playlist test", "attempting to show playlist");

        Log.v("playlist test", "item null: " + Boolean.toString(item == null));
        Log.v("playlist test", Integer.toString(item.size()));

        adapter = new ArrayAdapter<Playlists>(con, R.layout.genre_prefs, R.id.genreName, item) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                // Each row gets its own listener built from its position, so taps go to
                // playlistClick rather than the dialog's adapter listener.
                v.setTag(position); // set position number to the tag variable of the view
                v.setOnClickListener(new playlistClick(position));
                TextView tv = (TextView) v.findViewById(R.id.genreName);
                tv.setText(item.get(position).name);
                TextView color = (TextView) v.findViewById(R.id.colorView);
                // The shared row layout has a color view and a checkbox; both are hidden so only
                // the playlist name shows.
                color.setVisibility(View.GONE);
                CheckBox cb = (CheckBox) v.findViewById(R.id.genreCheckbox);
                cb.setVisibility(View.GONE);
                return v;

            }
        };

        // Create the AlertDialog
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(con);
        alertDialogBuilder.setTitle(con.getString(R.string.add_to_playlist));
        alertDialogBuilder.setCancelable(false).setNegativeButton(con.getString(R.string.no_video_negative),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                }).setAdapter(adapter,
                new DialogInterface.OnClickListener() {
                    // Left empty because each row's own listener from getView takes the tap.
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int number) {

                    }
                });
        alertDialog = alertDialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        // This overrides the builder's setCancelable(false), so back presses and outside taps
        // close the dialog.
        alertDialog.setCancelable(true);
        alertDialog.show();

    }


    public void getJSONData() throws JSONException {
        // The literal encoded=true and a fresh key and check are sent with every listing request.
        String URL = serverAddress + "?type=" + 57 + "&current=" + current + "&amount=" + amount + "&encoded=" + true + "&userid=" + userID + "&usertoken=" + userToken + keyCheck();
        Log.v("Playlist tests", URL.replace("&usertoken=" + userToken, "&usertoken=***"));
        // The timestamp is added after logging as a bare parameter, so every request URL differs.
        URL = URL + "&" + Long.toString(System.currentTimeMillis());
        Request request1 = new Request.Builder()
                .url(URL)
                .build();

        client.newCall(request1).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException throwable) {
                Log.v("bios fail", "failed");
                tell(R.string.try_again);
            }

            @Override
            public void onResponse(Response response) throws IOException {

                // The body is read whatever the status, so an error page fails JSON parsing and
                // shows try_again.
                JSONValue = response.body().string();
                Log.v("playlist test", JSONValue);

                try {
                    firstRun = false;
                    jsonArray = new JSONArray(JSONValue);
                    jsonLoaded = true;

                    // Moves to the next block: 0 and 50 become 50 and 100.
                    current = current + 50;
                    amount = amount + 50;
                    // Its returned list is dropped; the dialog reads the entries it appended to
                    // item.
                    retrievePlaylists();
                    if (context != null) {
                        // The cast needs a Calrivik context; if posting throws, the catch
                        // dismisses any dialog already open instead of showing a new one.
                        try {
                            ((Calrivik) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showPlaylist(context);
                                }
                            });
                        } catch (Exception e) {
                            if (alertDialog != null) {
                                alertDialog.dismiss();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    tell(R.string.try_again);
                }
            }
        });

    }


    /**
     * Appends one Playlists per array element to item and to a separate result list. A missing
     * field falls back to 0 or the string "Null", and type is always 1. An element that is not an
     * object ends the loop through the catch, keeping the entries already added.
     */
    private List<Playlists> retrievePlaylists() {
        List<Playlists> results = new ArrayList<Playlists>();
        JSONObject JsonOb;

        try {

            Log.v("playlist test", "jsonarray: " + jsonArray.toString());

            // getJSONData sets this flag just before calling here, so a parsed reply is always
            // present.
            if (jsonLoaded) {

                for (int i = 0; i < jsonArray.length(); i++) {
                    JsonOb = jsonArray.getJSONObject(i);

                    int id = JsonOb.optInt("id", 0);
                    int videos = JsonOb.optInt("videos", 0);
                    String name = JsonOb.optString("name", "Null");
                    String visibility = JsonOb.optString("visibility", "Null");

                    Log.v("playlist test", "jsonarray: adding item");
                    item.add(new Playlists(
                            id, videos, name, visibility, 1));
                    results.add(new Playlists(
                            id, videos, name, visibility, 1));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return results;
    }

    /**
     * One playlist row. toString is not overridden, so getView replaces the adapter's default row
     * text with name.
     */
    public class Playlists implements java.io.Serializable {

        private int id, videos, type;
        private String name, visibility;

        public Playlists(int id, int videos, String name, String visibility, int type) {
            this.id = id;
            this.videos = videos;
            this.name = name;
            this.visibility = visibility;
            this.type = type;

        }

        @Override
        public boolean equals(Object element) {

            boolean returnValue = false;
            // Equal only when both names are non-null and match and the ids match; an entry with a
            // null name is not equal even to itself.
            if (element != null && element instanceof Playlists && name != null && ((Playlists) element).name != null) {
                if (((Playlists) element).name.equals(name) && ((Playlists) element).id == id) {
                    return true;
                }
            }

            return returnValue;
        }

    }

    /**
     * Missing values fall back to false and the string "null", which is then sent literally as
     * userid=null.
     */
    private void getPrefs(Context con) {

        SharedPreferences sharedPref;
        sharedPref = con.getSharedPreferences(
                "UserCred", Context.MODE_PRIVATE);

        loggedIn = sharedPref.getBoolean(
                "loggedIn", false);
        userID = sharedPref.getString(
                "userID", "null");
        userToken = sharedPref.getString(
                "userToken", "null");


    }

    /**
     * Click handler tied to one position in item.
     */
    private class playlistClick implements View.OnClickListener {
        private int position;

        public playlistClick(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Closes the list first, then sends the id of the playlist at this position with the
            // stored vid.
            alertDialog.dismiss();
            addVideoToPlaylist(item.get(position).id, vid);
        }
    }

    private void addVideoToPlaylist(int pid, int vid) {

        // type=59 adds vid to playlist pid, using the same key, check and timestamp scheme as the
        // listing request.
        String URL = serverAddress + "?type=" + 59 + "&userid=" + userID + "&usertoken=" + userToken + "&pid=" + Integer.toString(pid) + "&vid=" + vid + keyCheck();
        Log.v("Playlist tests", URL.replace("&usertoken=" + userToken, "&usertoken=***"));
        URL = URL + "&" + Long.toString(System.currentTimeMillis());
        Request request1 = new Request.Builder()
                .url(URL)
                .build();

        client.newCall(request1).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException throwable) {
                Log.v("bios fail", "failed");
                tell(R.string.try_again);
            }

            @Override
            public void onResponse(Response response) throws IOException {

                JSONValue = response.body().string();
                // saved only once the server answers error 0
                try {
                    // Expects an array whose first object holds an int error; any parse failure,
                    // including a non-JSON error page, shows try_again.
                    tell(new JSONArray(JSONValue).getJSONObject(0).getInt("error") == 0 ? R.string.add_tags_saved : R.string.try_again);
                } catch (JSONException e) {
                    tell(R.string.try_again);
                }
            }
        });

    }

    // shows the message as a toast on the main thread
    private void tell(final int message) {
        ((Calrivik) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // message is a string resource id, resolved only when the toast runs on the main
                // thread.
                Toast.makeText(context, context.getString(message), Toast.LENGTH_SHORT).show();
            }
        });
    }

    // random key plus a check string built from fixed positions of that key
    private String keyCheck() {
        // Draws 50 characters uniformly from 36 letters and digits with a new Random each call, so
        // every request gets a fresh key.
        char[] chars = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
        StringBuilder sb = new StringBuilder();
        Random random = new Random();
        char c;
        for (int i = 0; i < 50; i++) {
            c = chars[random.nextInt(chars.length)];
            sb.append(c);
        }

        // Eleven characters, with index 23 used twice; the highest index is 38, below the key
        // length of 50, so charAt cannot fail.
        String urlCheck = (Character.toString(sb.charAt(4)) + Character.toString(sb.charAt(10)) + Character.toString(sb.charAt(8)) + Character.toString(sb.charAt(30)) + Character.toString(sb.charAt(18)) + Character.toString(sb.charAt(23)) + Character.toString(sb.charAt(23)) + Character.toString(sb.charAt(14)) + Character.toString(sb.charAt(38)) + Character.toString(sb.charAt(34)) + Character.toString(sb.charAt(2)));
        return "&key=" + sb.toString() + "&check=" + urlCheck;
    }


}
