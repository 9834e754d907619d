/*
 * Shows the user's playlists in a list whose adapter loadPlaylists refills when the view is
 * created and again when the create dialog reports it was dismissed. The request runs on OkHttp's
 * background thread, and its parsed result reaches the adapter on the UI thread, but only while
 * the fragment is still attached. Scrolls go to the holder with this tab's position, and the
 * holder calls adjustScroll back to line the list up with the header.
 */
package com.calrivik;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import fragments.CreatePlaylistDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.ScrollTabHolderFragment;

/**
 * The profile's Playlists tab: the user's playlists (server type 57) under a "create playlist"
 * card. Like SmallListFragment it has the header placeholder and a blank footer, and forwards its
 * scrolls to the profile header.
 */
public class PlayListListFragment extends ScrollTabHolderFragment {

    /**
     * This tab's index from the arguments; each forwarded scroll carries it so the holder can
     * ignore tabs that are not showing.
     */
    private int mPosition;
    private ListView mListView;
    /**
     * One JSONObject per playlist; each load replaces all of them.
     */
    private ArrayAdapter<JSONObject> adapter;
    private final OkHttpClient client = new OkHttpClient();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPosition = getArguments().getInt("position");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_list, container, false);
        mListView = (ListView) v.findViewById(R.id.listView);
        // The create card is always there, so the list never needs the loader.
        v.findViewById(R.id.empty_loader).setVisibility(View.GONE);

        // The placeholder comes first and the create card second, so list positions 0 and 1 are
        // always headers.
        mListView.addHeaderView(inflater.inflate(R.layout.view_header_placeholder, mListView, false));
        View createCard = inflater.inflate(R.layout.playlist_create_view, mListView, false);
        createCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CreatePlaylistDialog dialog = new CreatePlaylistDialog();
                dialog.setOnCreateListner(new CreatePlaylistDialog.OnCreateListner() {
                    @Override
                    public void onDismiss() {
                        // The list reloads whenever the dialog reports dismissal, so a newly
                        // created playlist appears.
                        loadPlaylists();
                    }
                });
                dialog.show(getFragmentManager(), "create_playlist");
            }
        });
        mListView.addHeaderView(createCard);

        // a footer two thirds of the screen high, so a short list can still push the header up
        View footer = inflater.inflate(R.layout.blank_footer, null);
        // The footer height is computed with integer division first: a 1920 px display gives 1920
        // / 3 * 2 = 1280 and 1000 px gives 666.
        footer.findViewById(R.id.footer).setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                getActivity().getWindowManager().getDefaultDisplay().getHeight() / 3 * 2));
        mListView.addFooterView(footer);

        adapter = new ArrayAdapter<JSONObject>(getActivity(), android.R.layout.simple_list_item_2,
                android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView fills text1 with the object's toString, so both texts are
                // overwritten. A missing count shows 0, and a missing name or visibility shows the
                // literal fallback.
                View row = super.getView(position, convertView, parent);
                JSONObject playlist = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(playlist.optString("name", "Null"));
                ((TextView) row.findViewById(android.R.id.text2)).setText(getString(R.string.playlist_details,
                        playlist.optInt("videos", 0), playlist.optString("visibility", "Null")));
                return row;
            }
        };
        mListView.setAdapter(adapter);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The holder may not be set yet, so scrolls before then are dropped.
                if (mScrollTabHolder != null)
                    mScrollTabHolder.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount, mPosition);
            }
        });

        loadPlaylists();
        return v;
    }

    @Override
    public void adjustScroll(int scrollHeight) {
        // as in SmallListFragment: position 1 is the first row under the header placeholder
        if (scrollHeight == 0 && mListView.getFirstVisiblePosition() >= 1) {
            return;
        }
        // This puts the create card scrollHeight pixels from the top; for example, 180 lines it up
        // under a header showing 180 px.
        mListView.setSelectionFromTop(1, scrollHeight);
    }

    // the request AddToPlaylist makes for the same list
    private void loadPlaylists() {
        SharedPreferences sharedPref = getActivity().getSharedPreferences("UserCred", Context.MODE_PRIVATE);
        // Missing credentials are sent as the literal fallback text. The trailing bare timestamp
        // makes every request URL different.
        String URL = getString(R.string.server_address) + "?type=57&current=0&amount=50&encoded=true&userid="
                + sharedPref.getString("userID", "null") + "&usertoken=" + sharedPref.getString("userToken", "null")
                + SmallListFragment.keyCheck() + "&" + Long.toString(System.currentTimeMillis());
        client.newCall(new Request.Builder().url(URL).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.v("playlists fail", "failed");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The whole body is parsed on the background thread; any JSONException drops the
                // response and leaves the current list as it is.
                final List<JSONObject> playlists = new ArrayList<>();
                try {
                    JSONArray jsonArray = new JSONArray(response.body().string());
                    for (int i = 0; i < jsonArray.length(); i++) {
                        playlists.add(jsonArray.getJSONObject(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                // After the fragment detaches, getActivity() is null and the result is discarded.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // The adapter is cleared and then refilled on the UI thread, and its
                            // change notification redraws the list.
                            adapter.clear();
                            adapter.addAll(playlists);
                        }
                    });
                }
            }
        });
    }
}
