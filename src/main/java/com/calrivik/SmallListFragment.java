/*
 * Shows a paged list of videos as one tab of a scrolling tab host, loading rows from a server in
 * blocks of 40. onActivityCreated sets up the adapter and starts the first Downloaditems task, and
 * the scroll listener starts further tasks as the user nears the end of the list. Each task's
 * background step sends an asynchronous OkHttp request: a GET for most list types, or, for type
 * 27, a POST of the locally stored recent list. It then polls jsonLoaded until the callback or
 * endWithNoRows sets it, and turns jsonArray into ListElement rows that onPostExecute adds to the
 * adapter. The fields jsonArray, jsonLoaded, current, amount and isLoading link the callback
 * thread, the task thread and the UI thread, so only one load may run at a time.
 */
package com.calrivik;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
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

import com.bumptech.glide.Glide;
import com.flurry.android.FlurryAgent;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import fragments.AddToPlaylist;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.droidparts.util.Strings;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.NetworkUtils;
import utils.PhoneProfiler;
import utils.ScrollTabHolderFragment;

public class SmallListFragment extends ScrollTabHolderFragment {

    private static final String ARG_POSITION = "position";
    private static final String ARG_TYPE = "type";
    private static final String ARG_ARTIST_ID = "artistId";
    private static final String ARG_ARTIST_NAME = "artist";
    /**
     * Each time a load starts, totalSizeToBe rises by this many rows; the scroll listener starts a
     * load only while totalSizeToBe is at most the list's item count.
     */
    private static final int INCREMENT_TOTAL_MINIMUM_SIZE = 15;
    /**
     * Rows asked of the server per load, and the step by which current and amount advance after
     * each page is parsed.
     */
    private static final int BLOCK_SIZE = 40;
    /**
     * A load starts once the last visible row is within this many items of the end of the list.
     */
    private static final int LOAD_AHEAD_SIZE = 15;

    private int mPosition;

    private SmallListViewAdapter arrayAdapter = null;
    /**
     * Grows by 15 per load started from scrolling and gates further loads against the list's item
     * count.
     */
    private int totalSizeToBe = 0;
    private ListView mListView;
    private ProgressBar pb;
    private TextView emptyText;
    /**
     * Selects the server list; types 18, 19, 24 and 27 get special handling below, and any other
     * value is passed to the server as given.
     */
    public int type;
    private int artistID;
    public String artistName;
    public boolean isLoading = false;

    List<String> popupMenuNames;

    /**
     * Holds the most recent page; it is written by the network callback or endWithNoRows and read
     * by retrieveItems once jsonLoaded is true.
     */
    public JSONArray jsonArray;
    public String userID;
    public String userToken;
    //for back end load blocks
    private int current = 0;
    /**
     * With current at 0 and amount at 40, the first GET asks for offset 0 with amount 40; each
     * parsed page adds 40 to both.
     */
    private int amount = BLOCK_SIZE;
    private final OkHttpClient client = new OkHttpClient();
    public String JSONValue;
    public String serverAddress;
    // set by the request's callback thread (or the UI thread), read by the waiting task
    public volatile boolean jsonLoaded = false;
    public boolean loggedIn = false;
    public boolean isConnected;
    /**
     * Cleared by the first response, so the empty-list message can only appear after the first
     * load.
     */
    public boolean firstRun = true;
    PhoneProfiler.vRam virtualRam;
    PhoneProfiler.sQuality screenQuality;
    /**
     * Cleared on the first scroll event, so sendFlurry logs once for each fragment instance.
     */
    public boolean shouldFlurry = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null. A missing int argument reads as 0, and artistName stays
        // null unless the name argument was given.
        mPosition = getArguments().getInt(ARG_POSITION);
        type = getArguments().getInt(ARG_TYPE);
        artistID = getArguments().getInt(ARG_ARTIST_ID);
        PhoneProfiler pr = new PhoneProfiler();
        virtualRam = pr.virtualSize(getActivity());
        screenQuality = pr.screenQuality(getActivity());
        if (getArguments().getString(ARG_ARTIST_NAME) != null) {
            artistName = getArguments().getString(ARG_ARTIST_NAME);
        }
        NetworkUtils nwU = new NetworkUtils();
        // Connection state is sampled once here; getJSONData keeps polling while it is false, and
        // retrieveItems builds rows only when it is true.
        isConnected = nwU.netConnection(getActivity());

        popupMenuNames = new ArrayList<>();
        // The menu has a single entry; the popup listener compares the clicked name against entry
        // 0.
        popupMenuNames.add("Add to playlist");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_list, null);

        mListView = (ListView) v.findViewById(R.id.listView);
        pb = (ProgressBar) v.findViewById(R.id.empty_loader);
        emptyText = (TextView) v.findViewById(R.id.emptyText);
        // The spinner shows while the adapter is empty, until an empty first page replaces it with
        // emptyText.
        mListView.setEmptyView(pb);

        View placeHolderView = inflater.inflate(R.layout.view_header_placeholder, mListView, false);
        // This header takes list position 0, so adapter index = list position - 1 in the click
        // handler.
        mListView.addHeaderView(placeHolderView);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // get address from string
        serverAddress = getResources().getString(R.string.server_address);
        // Must run before the first download, because getJSONData and getPostRecent put userID and
        // userToken into the request.
        getPrefs();

        arrayAdapter = new SmallListViewAdapter(getActivity(), R.layout.small_list_row, new ArrayList<ListElement>());
        Downloaditems downloadAction = new Downloaditems();
        // Runs on the thread pool, so the blocking wait in doInBackground does not hold up the
        // default serial executor; the second argument, 40, is the number of rows to build.
        downloadAction.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0, BLOCK_SIZE);
        mListView.setOnScrollListener(new EndlessListScrollListener());

        // we have a header, so it has also a footer, define its height!
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int screenHeight = display.getHeight();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT,
                        screenHeight / 3 * 2);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.blank_footer, null);
        TextView tv = (TextView) layout.findViewById(R.id.footer);
        tv.setLayoutParams(lp);
        mListView.addFooterView(layout);

        // Header and footer are added before setAdapter, since older ListView versions reject
        // addHeaderView or addFooterView once an adapter is set.
        mListView.setAdapter(arrayAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks on the header (index -1) or the footer (index equal to the row count)
                // return "Null" from getArtistAt and are ignored.
                if (!arrayAdapter.getArtistAt(position - 1).equals("Null")) {
                    FlurryAgent.logEvent("Video_Page_Opened");
                    ((Calrivik) getActivity()).playVideo(arrayAdapter.getList(), position - 1, type);
                }
            }

        });
    }

    @Override
    public void adjustScroll(int scrollHeight) {
        // When the header is already scrolled off and no offset is asked for, the position is left
        // as it is; otherwise the first real row is placed scrollHeight pixels from the top.
        if (scrollHeight == 0 && mListView.getFirstVisiblePosition() >= 1) {
            return;
        }
        mListView.setSelectionFromTop(1, scrollHeight);
    }

    class EndlessListScrollListener implements AbsListView.OnScrollListener {

        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The host tab holder is told of every scroll, together with this tab's position, so
            // it can move its shared header.
            if (mScrollTabHolder != null)
                mScrollTabHolder.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount, mPosition);
            if (shouldFlurry){
                shouldFlurry = false;
                sendFlurry(type);
            }
            // Example: first visible 30, 10 visible, 55 total gives 40 >= 55 - 15, so more rows
            // are wanted.
            boolean loadMore = (firstVisibleItem + visibleItemCount >= totalItemCount - LOAD_AHEAD_SIZE);
            // totalSizeToBe grows by 15 per request and must not exceed the current row count. A
            // second block is only requested after the list has grown, and none while one runs (the
            // loads share jsonArray and current), so repeated scroll events start one download.
            if (loadMore && !isLoading && totalSizeToBe <= totalItemCount) {
                totalSizeToBe = totalSizeToBe + INCREMENT_TOTAL_MINIMUM_SIZE;
                Downloaditems downloadAction = new Downloaditems();
                // doInBackground reads only the second argument as the row count, so each scroll
                // load builds up to 40 rows.
                downloadAction.execute(totalItemCount, BLOCK_SIZE);
            }
        }
    }

    /**
     * One load of one page: onPreExecute marks the load as running, doInBackground sends the
     * request and waits for it, and onPostExecute adds the rows on the UI thread.
     */
    class Downloaditems extends AsyncTask<Integer, Void, List<ListElement>> {


        private static final int NUMBER_OF_ITEMS_TO_BE_CREATED_INDEX = 1;
        private int listTopPosition = 0;

        @Override
        protected void onPreExecute() {
            // Resetting jsonLoaded makes retrieveItems wait for this request rather than see the
            // previous page's flag; isLoading keeps the scroll listener from starting a second
            // load.
            jsonLoaded = false;
            isLoading = true;
        }

        @Override
        protected List<ListElement> doInBackground(Integer... params) {
            try {
                // Type 27 is built from the device's recent-video history, sent as a POST; every
                // other type uses a paged GET.
                if (type == 27) {
                    getPostRecent();
                } else {
                    getJSONData();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The requests above return at once; retrieveItems blocks this background thread until
            // the callback publishes jsonArray.
            return retrieveItems(params[NUMBER_OF_ITEMS_TO_BE_CREATED_INDEX]);
        }

        @Override
        protected void onPostExecute(List<ListElement> result) {
            // With notify on, each add refreshes the list. Elements that equal an existing row are
            // skipped, so rows the server sends again are not shown twice.
            arrayAdapter.setNotifyOnChange(true);
            for (ListElement item : result) {
                synchronized (arrayAdapter) {
                    if (!arrayAdapter.contains(item))
                        arrayAdapter.add(item);
                }
            }
            isLoading = false;
            if (listTopPosition > 0) {
            }
        }
    }

    /**
     * The same list is given to the ArrayAdapter superclass and kept in items, so add() grows the
     * list that getList, contains and getView read.
     */
    public class SmallListViewAdapter extends ArrayAdapter<ListElement> {
        private final Activity context;
        private final List<ListElement> items;

        private final static int TYPE_TOP_CARD = -1;
        private final static int TYPE_BOTTOM_CARD = -2;
        private final static int TYPE_STANDARD = 1;

        public SmallListViewAdapter(Activity context, int resourceId, List<ListElement> items) {
            super(context, resourceId, items);
            this.context = context;
            this.items = items;
        }

        public boolean contains(ListElement item) {
            return items.contains(item);
        }

        public String getArtistAt(int position) {
            // Indexes outside 0 to size-1 give the string "Null" instead of throwing.
            if (position >= 0 && position <= items.size() - 1)
                return items.get(position).artist;
            else
                return "Null";
        }

        public int getVIDAt(int position) {
            // Indexes outside the list give 0.
            if (position >= 0 && position <= items.size() - 1)
                return items.get(position).VID;
            else
                return 0;
        }

        /**
         * Called from getView with a row's VID, not a position: VID -1 gives TYPE_TOP_CARD, -2
         * gives TYPE_BOTTOM_CARD, and any other value gives TYPE_STANDARD.
         */
        public int getItemViewType(int position) {
            int type = TYPE_STANDARD;
            if (position < 0) {
                if (position == -1) {
                    type = TYPE_TOP_CARD;
                } else if (position == -2) {
                    type = TYPE_BOTTOM_CARD;
                }
            }
            return type;
        }

        public List<ListElement> getList() {
            return items;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(items.get(position).VID);

            LayoutInflater mInflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                // A bottom card gets the playlist_create_view layout with no tag or holder fields;
                // only standard and top cards fill the holder that the binding step below uses.
                switch (type) {
                    case TYPE_BOTTOM_CARD:
                        convertView = mInflater.inflate(R.layout.playlist_create_view, null);
                        break;
                    case TYPE_TOP_CARD:
                    case TYPE_STANDARD:
                        convertView = mInflater.inflate(R.layout.small_list_row, null);
                        holder.artist = (TextView) convertView.findViewById(R.id.artist);
                        holder.track = (TextView) convertView.findViewById(R.id.track);
                        holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
                        holder.overflow = (Button) convertView.findViewById(R.id.overflow_button);
                        convertView.setTag(holder);
                        break;
                }
            } else {
                // view already defined, retrieve view holder
                holder = (ViewHolder) convertView.getTag();
            }
            if (type == TYPE_STANDARD || type == TYPE_TOP_CARD) {
                holder.artist.setText(items.get(position).artist);
                holder.track.setText(items.get(position).track);
                // The listener is replaced on every bind and captures the current position, so a
                // recycled row's menu acts on the row it now shows.
                holder.overflow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopupMenuHelper pmh = new PopupMenuHelper();
                        pmh.showMenu(v, getActivity(), 3, popupMenuNames);
                        //then add a listener
                        pmh.setOnPopupListener(new PopupMenuHelper.OnPopupListener() {
                            @Override
                            public void buttonClicked(String name) {
                                if (name.equals(popupMenuNames.get(0))) {
                                    // The only menu action opens the playlist chooser for this
                                    // row's VID.
                                    addToPlaylist(items.get(position).VID);
                                }
                            }
                        });
                    }
                });
                String URL = getThumnailAddress(Integer.toString(items.get(position).VID));
                // Glide shows the black_loader drawable until the thumbnail for this row's VID
                // arrives.
                Glide.with(context).load(URL)
                        .placeholder(R.drawable.black_loader)
                        .into(holder.thumbnail);

            }
            return convertView;
        }

        private class ViewHolder {
            TextView artist;
            TextView track;
            ImageView thumbnail;
            Button overflow;
        }

    }

    /**
     * Waits for the current request to publish jsonArray, then builds up to
     * numberOfItemsToBeCreated rows from it. An InterruptedException, or a JSONException from a
     * missing key or index, ends the work, and the rows built so far are returned.
     */
    private List<ListElement> retrieveItems(int numberOfItemsToBeCreated) {
        List<ListElement> results = new ArrayList<ListElement>();

        try {

            //wait for it to load
            while (!jsonLoaded) {
                // Polls every 100 ms; every callback path sets jsonLoaded, either after parsing or
                // through endWithNoRows.
                Thread.sleep(100);
            }
            Log.v("playlist tests", Boolean.toString(jsonLoaded));
            if (jsonLoaded && isConnected) {
                // Reads objects 0 to n-1; with n = 40 and a page of 25 objects, getJSONObject(25)
                // throws, leaving 25 rows.
                for (int i = 0; i <= numberOfItemsToBeCreated - 1; i++) {
                    boolean hasBio = false;
                    boolean hasLiked = false;
                    boolean explicit = false;
                    String[] gName = new String[3];
                    // Genre and artist-tag slots the response doesn't fill keep "Null" names,
                    // genre ID 999 and artist ID 0.
                    gName[0] = "Null";
                    gName[1] = "Null";
                    gName[2] = "Null";

                    String[] aName = new String[3];
                    aName[0] = "Null";
                    aName[1] = "Null";
                    aName[2] = "Null";

                    int[] gID = new int[3];
                    gID[0] = 999;
                    gID[1] = 999;
                    gID[2] = 999;

                    int[] aID = new int[3];
                    aID[0] = 0;
                    aID[1] = 0;
                    aID[2] = 0;
                    JSONObject JsonOb = jsonArray.getJSONObject(i);
                    int VID = JsonOb.getInt("vid");
                    String artist = JsonOb.getString("artist");
                    int artistID = JsonOb.getInt("artistid");
                    String track = JsonOb.getString("track");
                    String yid = JsonOb.getString("yid");
                    String idenc = JsonOb.getString("idenc");
                    String twitter = JsonOb.getString("twitter");
                    // These flags come as strings; only the exact text "true" sets them, and any
                    // other value leaves them false.
                    String bTemp = JsonOb.getString("hasBio");
                    if (bTemp.equals("true")) {
                        hasBio = true;
                    }
                    bTemp = JsonOb.getString("hasliked");
                    if (bTemp.equals("true")) {
                        hasLiked = true;
                    }
                    // explicit is optional; when it is absent the row stays non-explicit.
                    if (JsonOb.has("explicit")){
                        bTemp = JsonOb.getString("explicit");
                        if (bTemp.equals("true")) {
                            explicit = true;
                        }
                    }
                    // A missing featuredate takes the default; the row counts as featured only
                    // when the value differs from the default and is longer than five characters.
                    String featureDate = JsonOb.optString("featuredate", "0000-00-00");
                    boolean featured = false;
                    if (!featureDate.equals("0000-00-00") && featureDate.length() > 5) {
                        featured = true;
                    }
                    //genres and artist tags
                    JSONArray genres = JsonOb.getJSONArray("genres");
                    JSONArray tags = JsonOb.getJSONArray("artisttags");
                    // Process genres
                    for (int j = 0; j < genres.length() && j < gName.length; j++) {
                        JSONObject genre = genres.getJSONObject(j);
                        String gN = genre.getString("genre_name");
                        gName[j] = gN;
                        int g_ID = genre.getInt("genre_id");
                        gID[j] = g_ID;
                    }

                    // Process all artists
                    for (int j = 0; j < tags.length() && j < aName.length; j++) {
                        JSONObject tag = tags.getJSONObject(j);
                        String aN = tag.getString("artist_name");
                        aName[j] = aN;
                        int a_ID = tag.getInt("artist_id");
                        aID[j] = a_ID;
                    }

                    results.add(new ListElement(VID, artist, artistID, track, yid, idenc,gID[0],gName[0],gID[1],
                            gName[1],gID[2],gName[2],aID[0],aName[0],aID[1],aName[1],aID[2],aName[2],twitter,hasBio,hasLiked, explicit, featureDate, featured));
                }
                Log.v("playlist tests", "1");
            }
            Log.v("playlist tests", "2");
        } catch (InterruptedException e) {
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return results;
    }

    /**
     * Waits on the calling thread until the device is online, then queues a GET for the current
     * page; it returns before the response arrives, and the callback sets jsonArray and
     * jsonLoaded.
     */
    public void getJSONData() throws JSONException {
        //wait for the net to come back
        while (!isConnected) {
            try {
                Thread.sleep(100);
                NetworkUtils nwU = new NetworkUtils();
                isConnected = nwU.netConnection(getActivity());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        String urlP1 = serverAddress;
        String URL;
        // to get the correct list
        if (type == 24) {
            // Type 24 asks the server for type 49 with this fragment's artistID and sends no user
            // credentials.
            URL = urlP1 + "?type=49&id=" + Strings.urlEncode(Integer.toString(artistID)) + "&current=" + current + "&amount=" + amount + "&encoded=true";
        } else {
            URL = urlP1 + "?type=" + type + "&current=" + current + "&amount=" + amount + "&encoded=true&userid=" + userID + "&usertoken=" + userToken;
        }
        // The log line masks the user token.
        Log.v("Playlist tests", URL.replace("&usertoken=" + userToken, "&usertoken=***"));
        // A millisecond timestamp is added as a final query parameter, so each request URL differs
        // from the last.
        URL = URL + "&" + Long.toString(System.currentTimeMillis());
        Request request = new Request.Builder()
                .url(URL)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.v("bios fail", "failed");
                endWithNoRows();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                JSONValue = response.body().string();
                try {
                    //put an empty message up for people without likes or followings
                    if (firstRun && JSONValue.equals("[]")) {
                        firstRun = false;
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    if (type == 18) {
                                        emptyText.setText(getString(R.string.no_likes));
                                    }
                                    if (type == 19) {
                                        emptyText.setText(getString(R.string.no_follows));
                                    }
                                    if (type == 27) {
                                        emptyText.setText(getString(R.string.no_recent));
                                    }
                                    mListView.setEmptyView(emptyText);
                                    pb.setVisibility(View.GONE);


                                }
                            });
                        }
                    }
                    firstRun = false;
                    jsonArray = new JSONArray(JSONValue);
                    // After the first page, current goes from 0 to 40 and amount from 40 to 80.
                    current = current + BLOCK_SIZE;
                    amount = amount + BLOCK_SIZE;
                    // jsonLoaded is a volatile field written last, so the waiting thread sees
                    // jsonArray and the new offsets once it reads true.
                    jsonLoaded = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not a JSON array gives an empty page, so the waiting task
                    // still ends.
                    endWithNoRows();
                }
            }
        });
    }

    /**
     * Sends the locally stored recent list as the form field "list" and returns at once. The
     * server's reply is reordered to match that list before jsonLoaded is set, and this path does
     * not wait for a connection or send current and amount.
     */
    public void getPostRecent() throws JSONException {
        String postUrl = serverAddress + "?type=" + 27 + "&encoded=true&userid=" + userID + "&usertoken=" + userToken;
        RecentVideos rV = new RecentVideos();
        final String postString = rV.RecentList(getActivity());
        // "null" from RecentList means there is no local history. jsonLoaded is then set on the UI
        // thread to release the waiting background task, or here if the activity is gone.
        if (postString.equals("null")) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        emptyText.setText(getString(R.string.no_recent));
                        mListView.setEmptyView(emptyText);
                        pb.setVisibility(View.GONE);
                        try {
                            jsonArray = new JSONArray("[]");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        jsonLoaded = true;
                    }
                });
            } else {
                endWithNoRows();
            }
        } else {
            // postString must be JSON array text, because a non-empty reply is reordered by
            // parsing it again below.
            RequestBody formBody = new FormEncodingBuilder()
                    .add("list", postString)
                    .build();
            Request request = new Request.Builder()
                    .url(postUrl)
                    .post(formBody)
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    Log.v("recent fail", "failed");
                    endWithNoRows();
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    if (response.isSuccessful()) {
                        final String res = response.body().string();
                        Log.v("recent json", res);
                        JSONValue = res;
                        try {
                            //put an empty message up for people without likes or followings
                            if (firstRun && JSONValue.equals("[]")) {
                                firstRun = false;
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            if (type == 18) {
                                                emptyText.setText(getString(R.string.no_likes));
                                            }
                                            if (type == 19) {
                                                emptyText.setText(getString(R.string.no_follows));
                                            }
                                            if (type == 27) {
                                                emptyText.setText(getString(R.string.no_recent));
                                            }
                                            mListView.setEmptyView(emptyText);
                                            pb.setVisibility(View.GONE);

                                        }
                                    });
                                }
                                // An empty reply is stored without advancing current and amount.
                                jsonArray = new JSONArray(JSONValue);
                                jsonLoaded = true;
                            } else {
                                jsonArray = new JSONArray(JSONValue);
                                JSONArray orderBy = new JSONArray(postString);
                                RecentVideos rV = new RecentVideos();
                                // RecentVideos.reOrder arranges the server's objects by the posted
                                // list.
                                jsonArray = rV.reOrder(jsonArray, orderBy);
                                current = current + BLOCK_SIZE;
                                amount = amount + BLOCK_SIZE;
                                jsonLoaded = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            endWithNoRows();
                        }
                    } else {
                        // A non-success status closes the body and gives an empty page.
                        response.body().close();
                        endWithNoRows();
                    }
                }
            });
        }
    }

    // An empty page: the waiting task ends with no rows.
    private void endWithNoRows() {
        // With an empty array, retrieveItems fails on getJSONObject(0), catches the JSONException
        // and returns no rows.
        jsonArray = new JSONArray();
        jsonLoaded = true;
    }

    public void getPrefs() {
        // Credentials come from the private "UserCred" preferences; when absent, userID and
        // userToken default to the text "null", which then goes into request URLs.
        SharedPreferences sharedPref = getActivity().getSharedPreferences("UserCred", Context.MODE_PRIVATE);
        loggedIn = sharedPref.getBoolean("loggedIn", false);
        userID = sharedPref.getString("userID", "null");
        userToken = sharedPref.getString("userToken", "null");
    }


    public void sendFlurry(int type) {
        // Only list types 18, 19 and 27 log an analytics event; other types log nothing.
        switch (type) {
            case 18:
                FlurryAgent.logEvent("Feed_Likes");
                break;
            case 19:
                FlurryAgent.logEvent("Following_page");
                break;
            case 27:
                FlurryAgent.logEvent("Recent_page");
                break;
        }
    }

    // thumbnail size follows the screen quality
    String getThumnailAddress(String vid) {
        String thumailURL = "http://thumbnails.videoapp.example/";
        // Example: VID 123 on a high-quality screen gives thumb_123_360.webp, and on any other
        // screen thumb_123_180.webp.
        if (screenQuality == PhoneProfiler.sQuality.sHIGH) {
            thumailURL += "thumb_" + vid + "_360.webp";
        } else {
            thumailURL += "thumb_" + vid + "_180.webp";
        }
        return thumailURL;
    }

    public List<ListElement> getSingle(List<ListElement> items, int position) {
        List<ListElement> singleItem = new ArrayList<>();
        // Builds a new ListElement from the same field values as the element at position and
        // returns it alone in a new list; position must be a valid index.
        singleItem.add(new ListElement(items.get(position).VID, items.get(position).artist, items.get(position).artistID,
                items.get(position).track, items.get(position).yid, items.get(position).idenc, items.get(position).genreID_1,
                items.get(position).genreName_1, items.get(position).genreID_2, items.get(position).genreName_2,
                items.get(position).genreID_3, items.get(position).genreName_3, items.get(position).artistID_1,
                items.get(position).artistName_1, items.get(position).artistID_2, items.get(position).artistName_2,
                items.get(position).artistID_3, items.get(position).artistName_3, items.get(position).twitter,
                items.get(position).hasBio, items.get(position).hasLiked, items.get(position).explicit,
                items.get(position).featureDate,items.get(position).featured));
        return singleItem;
    }

    static String keyCheck() {
        char[] chars = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
        StringBuilder sb = new StringBuilder();
        Random random = new Random();
        // Builds 50 characters, each drawn by java.util.Random from the 36 lowercase letters and
        // digits.
        for (int i = 0; i < 50; i++) {
            char c = chars[random.nextInt(chars.length)];
            sb.append(c);
        }
        // The check is 11 characters taken from the key at indexes 4, 10, 8, 30, 18, 23, 23, 14,
        // 38, 34 and 2, so index 23 appears twice.
        String urlCheck = Character.toString(sb.charAt(4)) + Character.toString(sb.charAt(10)) +
                Character.toString(sb.charAt(8)) + Character.toString(sb.charAt(30)) + Character.toString(sb.charAt(18)) +
                Character.toString(sb.charAt(23)) + Character.toString(sb.charAt(23)) + Character.toString(sb.charAt(14)) +
                Character.toString(sb.charAt(38)) + Character.toString(sb.charAt(34)) + Character.toString(sb.charAt(2));
        // The result is "&key=" with the 50-character key, then "&check=" with the 11-character
        // check.
        String urlKey = "&key=" + sb.toString() + "&check=" + urlCheck;
        return urlKey;
    }

    public void addToPlaylist(int vid) {
        // Shows AddToPlaylist's playlist chooser in the host activity for the given video.
        AddToPlaylist adp = new AddToPlaylist();
        adp.showPlaylists(getActivity(), vid);
    }

}
