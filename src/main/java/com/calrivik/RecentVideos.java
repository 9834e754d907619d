package com.calrivik;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The recently played videos, kept on the phone as a JSON array of vids, newest first, in
 * "UserCred" under "recentVideos". The Recent tab shows one block of 40, so no more are kept.
 */
public class RecentVideos {

    private static final String KEY = "recentVideos";
    private static final int MAX_VIDEOS = 40;

    // The list as JSON array text, or "null" when nothing has been played.
    public String RecentList(Context context) {
        String list = context.getSharedPreferences("UserCred", Context.MODE_PRIVATE).getString(KEY, "[]");
        // An empty stored array comes back as the text "null", so callers test for that string and
        // not for "[]".
        return list.equals("[]") ? "null" : list;
    }

    // Puts vid at the front of the list, removing its older entry.
    public void add(Context context, int vid) {
        // Locking on the class keeps two adds, from any instances, from reading the same old list
        // and losing one vid.
        synchronized (RecentVideos.class) {
            SharedPreferences sharedPref = context.getSharedPreferences("UserCred", Context.MODE_PRIVATE);
            JSONArray list = new JSONArray();
            list.put(vid);
            try {
                JSONArray old = new JSONArray(sharedPref.getString(KEY, "[]"));
                // The list already starts with vid, so at most 39 older vids follow. For example,
                // old [5, 3, 9] plus 3 gives [3, 5, 9].
                for (int i = 0; i < old.length() && list.length() < MAX_VIDEOS; i++) {
                    if (old.getInt(i) != vid) {
                        list.put(old.getInt(i));
                    }
                }
            } catch (JSONException e) {
                // If the stored text can't be read as an array of ints, copying stops where it
                // fails, and what was built so far, starting with vid, is still saved.
                e.printStackTrace();
            }
            sharedPref.edit().putString(KEY, list.toString()).apply();
        }
    }

    // The server's video objects in the order of the vids in order.
    public JSONArray reOrder(JSONArray serverItems, JSONArray order) throws JSONException {
        // A vid the server didn't return is skipped. A server item whose vid isn't in order is
        // dropped. Each order entry adds every server item with that vid.
        JSONArray sorted = new JSONArray();
        for (int i = 0; i < order.length(); i++) {
            for (int j = 0; j < serverItems.length(); j++) {
                if (serverItems.getJSONObject(j).getInt("vid") == order.getInt(i)) {
                    sorted.put(serverItems.get(j));
                }
            }
        }
        return sorted;
    }
}
