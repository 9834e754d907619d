/*
 * Shows an artist's bio and links as one list row under a shared scrolling header. onCreate reads
 * the position, type, artist name and id from the arguments. onCreateView builds the list and
 * starts an asynchronous HTTP request; its callback parses the first JSON object into bioText and
 * the website, Facebook, Twitter and location fields. onActivityCreated reads the saved
 * credentials and attaches the adapter and a tall blank footer. The callback then adds one
 * placeholder row and notifies the adapter, whose getView renders those shared fields, while
 * scroll events go to the tab holder so the header can follow the list.
 */
package com.calrivik;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.NetworkUtils;
import utils.ScrollTabHolderFragment;

public class ArtistInfoFragment extends ScrollTabHolderFragment {

    private ArtistInfoViewAdapter arrayAdapter = null;

    private int totalSizeToBe = 0;
    public boolean isLoading = false;
    public boolean jsonLoaded = false;
    public boolean loggedIn = false;
    public boolean firstRun = true;
    private int current = 0;
    /**
     * BLOCK_SIZE is a compile-time constant, so it already holds 40 here even though it is
     * declared further down.
     */
    private int amount = BLOCK_SIZE;
    public String serverAddress;
    public int type;
    public String JSONValue;
    public JSONArray jsonArray;
    public int artistId;
    public boolean isConnected;
    public String artistName;
    public String userID;
    public String userToken;

    String bioText;

    private static final int BLOCK_SIZE = 40;
    private static final int INCREMENT_TOTAL_MINIMUM_SIZE = 15;
    private static final int LOAD_AHEAD_SIZE = 15;
    private static final String ARG_ARTIST_NAME = "artist";
    private static final String ARG_POSITION = "position";
    private static final String ARG_ARTISTID = "artistId";
    private static final String ARG_TYPE = "type";
    private ListView mListView;
    private int mPosition;

    private TextView emptyText;

    /**
     * One client per fragment instance, used only for the bio request.
     */
    private final OkHttpClient client = new OkHttpClient();

    /**
     * Backing list for arrayAdapter; the bio callback adds at most one placeholder row to it.
     */
    private ArrayList<String> mListItems;


    /**
     * An empty string means the server sent no value; getView hides the matching icon, button and
     * container while a field is still empty.
     */
    private String webUrl = "";
    private String twUrl = "";
    private String fbUrl = "";
    private String loc = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set before the fragment is created, because a null getArguments()
        // would throw here.
        mPosition = getArguments().getInt(ARG_POSITION);
        type = getArguments().getInt(ARG_TYPE);
        // Name and id are read only when a name is present; otherwise artistId stays 0 and the bio
        // request asks for artist 0.
        if (getArguments().getString(ARG_ARTIST_NAME) != null) {
            artistName = getArguments().getString(ARG_ARTIST_NAME);
            artistId = getArguments().getInt(ARG_ARTISTID);
        }
        NetworkUtils nwU = new NetworkUtils();
        // Connectivity is sampled only once, at creation.
        isConnected = nwU.netConnection(getActivity());

        // The list is created before onCreateView starts the request, so it exists by the time the
        // callback adds to it.
        mListItems = new ArrayList<String>();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        v = inflater.inflate(R.layout.fragment_list, null);
        mListView = (ListView) v.findViewById(R.id.listView);
        ProgressBar pb = (ProgressBar) v.findViewById(R.id.empty_loader);
        // The progress bar stays visible while the adapter has no rows, because header and footer
        // do not count. It is swapped for emptyText only when the server answers "[]".
        mListView.setEmptyView(pb);
        emptyText = (TextView) v.findViewById(R.id.emptyText);
        // The placeholder header takes the space of the shared header, so the real row is at list
        // position 1, which adjustScroll selects.
        View placeHolderView = inflater.inflate(R.layout.view_header_placeholder, mListView, false);
        mListView.addHeaderView(placeHolderView);
        // This must be set before getBioText, because the request URL starts with it.
        serverAddress = getResources().getString(R.string.server_address);

        // The request runs again each time the view is created, because onCreateView calls it.
        getBioText();
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getPrefs();
        // The listener only forwards scroll events to the tab holder.
        mListView.setOnScrollListener(new EndlessListScrollListener());

        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int screenHeight = getScreenHeight(display);
        // Blank footer padded to two thirds of the screen so short content can still scroll
        int footerSize = screenHeight / 3 * 2;
        Log.v("Screen height", Integer.toString(footerSize));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.blank_footer, null);

        TextView tv = (TextView) layout.findViewById(R.id.footer);
        tv.setPadding(0, 0, 0, footerSize);
        tv.setLayoutParams(lp);
        // Header and footer are added before setAdapter, which older platform versions require.
        mListView.addFooterView(layout);

        arrayAdapter = new ArtistInfoViewAdapter(getActivity(), R.layout.artist_info, mListItems);
        mListView.setAdapter(arrayAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

    }

    /**
     * Lines this list up with the shared header by placing row 1, the first row after the
     * placeholder, scrollHeight pixels from the top. When scrollHeight is 0 and the list has
     * already scrolled past the placeholder, the call returns early so the user's position is
     * kept.
     */
    @Override
    public void adjustScroll(int scrollHeight) {

        if (scrollHeight == 0 && mListView.getFirstVisiblePosition() >= 1) {
            return;
        }

        mListView.setSelectionFromTop(1, scrollHeight);
    }

    /**
     * Builds a GET URL with the fixed type value 37 and the artist id, e.g.
     * serverAddress?type=37&artistid=12&<millis>. The trailing bare timestamp makes each request
     * URL unique.
     */
    public void getBioText() {
        String urlP1 = serverAddress;
        String URL = urlP1 + "?type=" + "37" + "&artistid=" + Integer.toString(artistId);

        URL += "&" + Long.toString(System.currentTimeMillis());


        Request request = new Request.Builder()
                .url(URL)
                .build();

        // enqueue runs the callback on an OkHttp background thread, so every view change below is
        // posted with runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // On failure the request is only logged, so the progress bar stays as the empty
                // view.
                Log.v("bios info fail", "failed");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {
                    String res = response.body().string();
                    // Only the exact body "[]" counts as "no bio". getActivity() is checked so a
                    // detached fragment skips the UI update.
                    if (res.equals("[]") && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                emptyText.setText(R.string.ab_no_bio);
                                mListView.setEmptyView(emptyText);
                            }
                        });
                    }
                    // If parsing fails, the raw response body is shown as the bio; an empty array
                    // adds no row.
                    bioText = res;
                    JSONValue = res;
                    try {

                        jsonArray = new JSONArray(JSONValue);
                        // Only the first object is read. Any key it lacks keeps its previous
                        // value, which is "" until the first successful parse.
                        JSONObject jo = jsonArray.getJSONObject(0);
                        if (jo.has("bio")) {
                            bioText = jo.getString("bio");
                        }
                        if (jo.has("website")) {
                            webUrl = jo.getString("website");
                        }
                        if (jo.has("facebook")) {
                            fbUrl = jo.getString("facebook");
                        }
                        if (jo.has("twitter")) {
                            twUrl = jo.getString("twitter");
                        }
                        if (jo.has("location")) {
                            loc = jo.getString("location");
                        }

                    } catch (JSONException e) {
                        Log.v("bio info", "json crash");
                        e.printStackTrace();
                    }

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            // The list holds one row whose text is ignored; getView renders fields
                            // from bioText and the URL fields instead. It is added on the UI thread,
                            // once for a view made again, and not when there is no bio.
                            if (mListItems.isEmpty() && !res.equals("[]")) {
                                mListItems.add("1. item - current page: " + (mPosition + 1));
                            }
                            arrayAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                } else {
                    // A non-success status only closes the body, so no row is added and the
                    // progress bar remains.
                    response.body().close();
                }
            }
        });

    }

    /**
     * Reads from the private "UserCred" store that GetJsonData also reads. A missing id or token
     * falls back to the literal string "null".
     */
    public void getPrefs() {
        SharedPreferences sharedPref = getActivity().getSharedPreferences("UserCred", Context.MODE_PRIVATE);
        loggedIn = sharedPref.getBoolean("loggedIn", false);
        userID = sharedPref.getString("userID", "null");
        userToken = sharedPref.getString("userToken", "null");
    }

    /**
     * getRealSize gives the full display height, including system bars. On platforms without that
     * method the NoSuchMethodError is caught and the older getHeight is used.
     */
    public int getScreenHeight(Display d) {
        int h = 0;
        Point size = new Point();
        try {
            d.getRealSize(size);
            h = size.y;

        } catch (java.lang.NoSuchMethodError e) {
            h = d.getHeight();

        }
        return h;
    }

    /**
     * Binds every row from the fragment's bio and link fields, not from the row's string item.
     */
    public class ArtistInfoViewAdapter extends ArrayAdapter<String> {
        private final Activity context;

        public ArtistInfoViewAdapter(Activity context, int resourceId, List<String> items) {
            super(context, resourceId, items);
            this.context = context;
        }

        private class ViewHolder {

            ImageView worldImage;
            TextView info;
            ImageView twImage;
            ImageView fbImage;
            ImageView locationImage;
            Button websiteLink;
            Button twLink;
            Button fblink;
            Button loc;


        }

        /**
         * Reuses convertView through the ViewHolder stored in its tag, so findViewById runs only
         * when a view is first inflated. Each bind attaches new click listeners, sets the bio text
         * and hides each link group whose value is empty.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            LayoutInflater mInflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.artist_info, null);

                holder = new ViewHolder();

                holder.info = (TextView) convertView.findViewById(R.id.info);
                holder.worldImage = (ImageView) convertView.findViewById(R.id.worldImage);
                holder.twImage = (ImageView) convertView.findViewById(R.id.twitterImage);
                holder.fbImage = (ImageView) convertView.findViewById(R.id.fbImage);
                holder.locationImage = (ImageView) convertView.findViewById(R.id.locImage);
                holder.websiteLink = (Button) convertView.findViewById(R.id.websiteLink);
                holder.twLink = (Button) convertView.findViewById(R.id.twitterLink);
                holder.fblink = (Button) convertView.findViewById(R.id.fbLink);
                holder.loc = (Button) convertView.findViewById(R.id.location);

                convertView.setTag(holder);
            } else {

                holder = (ViewHolder) convertView.getTag();
            }

            // Icon and button of each pair get the same kind of listener, so either one opens the
            // same link.
            holder.websiteLink.setOnClickListener(new infoClickListener(position));
            holder.worldImage.setOnClickListener(new infoClickListener(position));
            holder.twLink.setOnClickListener(new infoClickListener(position));
            holder.twImage.setOnClickListener(new infoClickListener(position));
            holder.fblink.setOnClickListener(new infoClickListener(position));
            holder.fbImage.setOnClickListener(new infoClickListener(position));
            holder.locationImage.setOnClickListener(new infoClickListener(position));
            holder.loc.setOnClickListener(new infoClickListener(position));

            holder.info.setText(bioText);

            // An empty website hides the icon, the button and their container together.
            if (webUrl.equals("")) {
                holder.websiteLink.setVisibility(View.GONE);
                holder.worldImage.setVisibility(View.GONE);
                convertView.findViewById(R.id.websiteContainer).setVisibility(View.GONE);
            }

            if (twUrl.equals("")) {
                holder.twImage.setVisibility(View.GONE);
                holder.twLink.setVisibility(View.GONE);
                convertView.findViewById(R.id.twitterContainer).setVisibility(View.GONE);
            }

            if (fbUrl.equals("")) {
                holder.fbImage.setVisibility(View.GONE);
                holder.fblink.setVisibility(View.GONE);
                convertView.findViewById(R.id.facebookContainer).setVisibility(View.GONE);
            }

            if (loc.equals("")) {
                holder.loc.setVisibility(View.GONE);
                holder.locationImage.setVisibility(View.GONE);
                convertView.findViewById(R.id.locationContainer).setVisibility(View.GONE);
            } else {
                // The location is shown as the button's text, whereas the other buttons keep their
                // layout text.
                holder.loc.setText(loc);
            }


            return convertView;
        }

    }

    /**
     * Chooses the action by the clicked view's id, and the icon and button of each pair share a
     * case. Each case logs an analytics event, then opens the link with an ACTION_VIEW intent
     * through the host activity.
     */
    public class infoClickListener implements View.OnClickListener {
        private int position;

        public infoClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.worldImage:
                case R.id.websiteLink:
                    FlurryAgent.logEvent("BioWebsite");
                    // The website string is parsed exactly as the server sent it, without adding a
                    // scheme.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
                    getActivity().startActivity(browserIntent);
                    break;
                case R.id.twitterImage:
                case R.id.twitterLink:
                    FlurryAgent.logEvent("BioTwitter");
                    // Removes every '@', not only a leading one, so "@band" becomes "band" before
                    // it is appended to the Twitter profile base.
                    String twitterHandle = twUrl.replaceAll("[@]", "");
                    String twitterPage = "https://twitter.com/" + twitterHandle;
                    Intent twIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(twitterPage));
                    getActivity().startActivity(twIntent);
                    break;
                case R.id.fbImage:
                case R.id.fbLink:
                    FlurryAgent.logEvent("BioFacebook");
                    Intent fbIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fbUrl));
                    getActivity().startActivity(fbIntent);
                    break;


            }
        }
    }

    /**
     * Only onScroll does work. It forwards each event with this fragment's position to
     * mScrollTabHolder when one is set.
     */
    class EndlessListScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            if (mScrollTabHolder != null)
                mScrollTabHolder.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount, mPosition);

        }
    }
}
