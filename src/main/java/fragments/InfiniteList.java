package fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.calrivik.ListElement;
import com.calrivik.R;
import com.calrivik.Calrivik;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;

import events.SetEmptyText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.NetworkUtils;
import utils.PhoneProfiler;

public class InfiniteList extends Fragment {
    //user credentials
    private String userToken;
    private String userID;
    private boolean loggedIn;
    //server root address
    private String serverAddress;
    //fragment list parameters
    private int type;
    //string to keep track of list state
    private final static String DEBUG_STRING = "Infinite List";
    //json string and array
    private String jsonString;
    private JSONArray jsonArray;
    //size of json download block
    private static final int BLOCK_SIZE = 25;
    //threshold for retrieving more items
    private static final int LOAD_AHEAD_SIZE = 10;
    /**
     * Derived value: 25 - 10 = 15. Each scroll-triggered load raises the totalSizeToBe gate by
     * this amount.
     */
    private static final int INCREMENT_TOTAL_MINIMUM_SIZE = BLOCK_SIZE-LOAD_AHEAD_SIZE;
    //view containing the list of items and progress bar
    RecyclerView mRecyclerView;
    LinearLayoutManager linearLayoutManager;
    ListView listView;
    List<ListElement> items;
    private ProgressBar pb;
    //flurry event flags
    private boolean sendFlurry = true;
    private boolean shouldFlurry = true;
    private String searchInfo;
    //track the number of items displayed
    private int totalSizeToBe = 0;
    private int current = 0;
    //whether or not this is a search or genre list
    ListType listType = ListType.Standard;
    //check if the json has been retrieved (set by the request's callback thread, read by the waiting task)
    private volatile boolean jsonLoaded = false;
    //adapter for the list
    private InfiniteListAdapter mAdapter = null;
    //keep track of if the list is loading or not
    public boolean isLoading = false;
    List<String> popupMenuNames;
    //gets screen size values
    int availableWidth;
    private Point size;
    private int mActionBarSize;
    //variables to cache measured text widths and densities for conversion of pixel sizes
    private float dpWidth;
    int text_width;
    private int thumbnailSizeW;
    private int thumbnailSizeH;

    //genre id used in genre calls
    private int genreID;
    private RelativeLayout emptyLayout;
    private TextView emptyText;
    List<String> gNames = new ArrayList<>();
    //used to check if connected to WiFi and if the connection is fast or not
    private boolean onWIFI = false;
    PhoneProfiler.sQuality screenQuality;
    Paint paintMeasure = new Paint();
    PhoneProfiler.vRam virtualRam;
    private final OkHttpClient client = new OkHttpClient();
    //scaling thumbnails according to density
    private float density;
    private int artistImageSize = 200;
    private boolean firstRun = true;
    private boolean isConnected;
    private boolean fragOpen = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        items = new ArrayList<ListElement>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_infinite_list, container, false);
        // The fragment registers on every view creation and is unregistered in onStop.
        EventBus.getDefault().register(this);
        //get user preferences from shared preferences
        getPrefs();
        //get the server address from string resources
        serverAddress = getResources().getString(R.string.server_address);
        //set up the recyclerview
        mRecyclerView = (RecyclerView) view.findViewById(R.id.cardList);
        mRecyclerView.setHasFixedSize(true);
        //get screen size
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        size = new Point();
        display.getSize(size);
        //get actionbar size
        TypedArray styledAttributes = getActivity().getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.actionBarSize}
        );
        // Falls back to 0 when the theme does not define actionBarSize.
        mActionBarSize = (int) styledAttributes.getDimension(0, 0);
        // The TypedArray must be recycled once its value is read.
        styledAttributes.recycle();

        //set the layout manager for the recyclerview
        linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        //set the recyclerview
        mRecyclerView.setLayoutManager(linearLayoutManager);
        //if there is an argument, determine if it is a search, genre or standard list
        if (getArguments() != null) {
            // The list type comes from the arguments. Genre takes precedence over search when both
            // flags are set.
            type = getArguments().getInt("type");
            if (getArguments().getBoolean("genre")) {
                genreID = getArguments().getInt("genreID");
                listType = ListType.Genre;
                // One pixel of top padding is used for genre lists. The empty-result handlers
                // later reset it to 0.
                mRecyclerView.setPadding(0, 1, 0, 0);
            } else if (getArguments().getBoolean("search")) {
                searchInfo = getArguments().getString("searchInfo");
                listType = ListType.Search;
            }
        }
        //create the adapter, with the list type read above, and load the data onto it
        mAdapter = new InfiniteListAdapter(items, getActivity(), type);
        mRecyclerView.setAdapter(mAdapter);
        if (savedInstanceState != null) {
            // "previous" is written in onSaveInstanceState and is only logged here.
            if (savedInstanceState.getBoolean("previous")) {
                Log.v(DEBUG_STRING, "previously shown");
            } else {
                Log.v(DEBUG_STRING, "not previously shown");
            }
        }
        //scroll listener for list end
        mRecyclerView.setOnScrollListener(new EndlessListScrollListener());
        pb = (ProgressBar) view.findViewById(R.id.progressBar);
        emptyLayout = (RelativeLayout) view.findViewById(R.id.emptyLoader);
        emptyText = (TextView) view.findViewById(R.id.emptyText);
        popupMenuNames = new ArrayList<>();
        popupMenuNames.add(getString(R.string.add_to_playlist));
        //execute the first load of data to provide songs for playback
        /**
         * async task for retrieving songs
         */
        DownloadItems downloadAction = new DownloadItems();
        // Index 0 is not read by DownloadItems. Index 1 is the requested item count.
        downloadAction.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0, BLOCK_SIZE);
        //set nav bar colours
        setNavBar();
        Log.v(DEBUG_STRING, "on create view");
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("previous")) {
                Log.v(DEBUG_STRING, "previously shown");
            } else {
                Log.v(DEBUG_STRING, "not previously shown");
            }
        }
        Log.v(DEBUG_STRING, "activity created");
        setNavBar();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.v(DEBUG_STRING, "attempting to save state");
        // Marks the state as previously shown so that a recreated fragment can tell.
        outState.putBoolean("previous", true);
    }

    /**
     * The progress bar stays visible while the adapter has no items and hides once any item
     * arrives.
     */
    private void checkAdapterIsEmpty() {
        if (mAdapter.getItemCount() == 0) {
            pb.setVisibility(View.VISIBLE);
        } else {
            pb.setVisibility(View.GONE);
        }
    }

    public void getJSONData() throws JSONException {
        String URL;
        String urlP1;
        // This polls once per second until a connection is reported, blocking the calling thread
        // for that whole time.
        while (!isConnected) {
            try {
                Thread.sleep(1000);
                NetworkUtils nwU = new NetworkUtils();
                isConnected = nwU.netConnection(getActivity());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        urlP1 = serverAddress;
        // For type 27 no request is built; the list is then empty at once.
        if (type != 27) {
            if (listType == ListType.Genre) {
                //construct URL for retrieving pages of songs for a genre
                URL = urlP1 + "?type=" + type + "&current=" + current + "&amount=" + BLOCK_SIZE + "&genre=" + genreID + "&encoded=true";
            }
            //if a search, add search term to URL
            else if (listType == ListType.Search) {
                URL = urlP1 + "?type=" + type + "&current=" + current + "&amount=" + BLOCK_SIZE + "&search=" + searchInfo + "&encoded=true";
            } else {
                URL = urlP1 + "?type=" + type + "&current=" + current + "&amount=" + BLOCK_SIZE + "&encoded=true";
            }
            //add the user ID and token if the user is logged in
            if (loggedIn) {
                URL = URL + "&userid=" + userID + "&usertoken=" + userToken;
            }
            // The current time is appended as a final query parameter, so every request URL is
            // different.
            URL = URL + "&" + Long.toString(System.currentTimeMillis());
            Log.v(DEBUG_STRING, Boolean.toString(firstRun));
            Request request = new Request.Builder().url(URL).build();
            // The request runs asynchronously. jsonLoaded is set in its callbacks, also when it
            // fails, and retrieveItems waits for it.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    Log.v("fail", "failed");
                    endWithNoItems();
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    // This callback runs off the main thread, so any UI work below is posted
                    // through runOnUiThread.
                    if (response.isSuccessful() && response.code() == 200) {
                        jsonString = response.body().string();
                        try {
                            Log.v("feed issues", jsonString);
                            //check if the local feed is returning results (for new users)
                            //if not, replace the feed call with a fresh tracks call
                            if (firstRun && jsonString.equals("[]")) {
                                firstRun = false;
                                //send message to show the empty text and reload
                                if (listType == ListType.Search) {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                EventBus.getDefault().post(new SetEmptyText("", 0));
                                            }
                                        });
                                    } else {
                                        // nothing loads the fallback
                                        endWithNoItems();
                                    }
                                    return;
                                } else if (type == 17) {
                                    // fragOpen, getActivity() and isAdded() are checked so that
                                    // nothing is posted once the fragment has no activity.
                                    if (fragOpen && (getActivity() != null && isAdded())) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                EventBus.getDefault().post(new SetEmptyText("", 1));
                                            }
                                        });
                                    } else {
                                        endWithNoItems();
                                    }
                                    return;
                                }
                            }
                            if (firstRun) {
                                if (fragOpen && getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                        }
                                    });
                                }
                            }
                            // After the first handled response, the empty-result fallback above
                            // never runs again.
                            firstRun = false;
                            jsonArray = new JSONArray(jsonString);
                            // current is the server offset and advances by one BLOCK_SIZE only
                            // after a response parses. For example, the requests use 0, 25, 50 and
                            // so on.
                            current = current + BLOCK_SIZE;
                            jsonLoaded = true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            endWithNoItems();
                        }
                    } else {
                        response.body().close();
                        endWithNoItems();
                    }
                }
            });
        } else {
            endWithNoItems();
        }
    }

    // An empty page: the waiting task ends with no items.
    private void endWithNoItems() {
        jsonArray = new JSONArray();
        jsonLoaded = true;
    }

    /**
     * this function is used to retrieve the songs for the list
     * @param numberOfItemsToBeCreated number of ListElement items requested
     * @return the list elements parsed from the downloaded JSON
     */
    private List<ListElement> retrieveItems(int numberOfItemsToBeCreated) {
        //List to store data
        List<ListElement> results = new ArrayList<>();
        try {
            //wait for the JSON to retrieved
            while (!jsonLoaded) {
                Thread.sleep(100);
            }
            //get the data from the JSON array
            if (jsonLoaded && isConnected) {
                JSONObject JsonOb;
                for (int i = 0; i < jsonArray.length(); i++) {
                    //this code retrieves the list info from the JSON
                    String[] gName = {"Null", "Null", "Null"};
                    String[] aName = {"Null", "Null", "Null"};
                    // Unused slots keep these defaults: genre id 999 with name "Null", and artist
                    // id 0 with name "Null".
                    int[] gID = {999, 999, 999};
                    int[] aID = {0, 0, 0};
                    JsonOb = jsonArray.getJSONObject(i);
                    int VID = JsonOb.optInt("vid", 0);
                    int artistID = JsonOb.optInt("artistid", 0);
                    String artist = JsonOb.optString("artist", "Null");
                    String track = JsonOb.optString("track", "Null");
                    String idenc = JsonOb.optString("idenc", "Null");
                    String twitter = JsonOb.optString("twitter", "Null");
                    // "yid", "genres" and "artisttags" are required. A missing one throws
                    // JSONException, which ends the loop and returns only the items parsed so far.
                    String yid = JsonOb.getString("yid");
                    boolean hasBio = JsonOb.optBoolean("hasBio", false);
                    boolean hasLiked = JsonOb.optBoolean("hasliked", false);
                    boolean explicit = JsonOb.optBoolean("explicit", false);
                    String featureDate = JsonOb.optString("featuredate", "0000-00-00");
                    boolean featured = false;
                    // An item counts as featured only if its date is not the placeholder and is
                    // longer than 5 characters.
                    if (!featureDate.equals("0000-00-00") && featureDate.length() > 5) {
                        featured = true;
                    }
                    JSONArray genres = JsonOb.getJSONArray("genres");
                    for (int j = 0; j < genres.length() && j < gName.length; j++) {
                        JSONObject genre = genres.getJSONObject(j);
                        String gN = genre.getString("genre_name");
                        gName[j] = gN;
                        int g_ID = genre.getInt("genre_id");
                        gID[j] = g_ID;
                    }
                    JSONArray tags = JsonOb.getJSONArray("artisttags");
                    for (int j = 0; j < tags.length() && j < aName.length; j++) {
                        JSONObject tag = tags.getJSONObject(j);
                        String aN = tag.getString("artist_name");
                        aName[j] = aN;
                        int a_ID = tag.getInt("artist_id");
                        aID[j] = a_ID;
                    }
                    //add retrieved item to list
                    results.add(new ListElement(VID, artist, artistID, track, yid, idenc, gID[0], gName[0], gID[1], gName[1], gID[2], gName[2], aID[0], aName[0], aID[1], aName[1], aID[2], aName[2], twitter, hasBio, hasLiked, explicit, featureDate, featured));
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return results;
    }

    /**
     * Logs one analytics event per list type code. Codes 14 to 16 include genreID in the event
     * name. Any other code logs nothing.
     */
    public void sendFlurry(int type) {

        switch (type) {
            case 10:
                FlurryAgent.logEvent("Trending");
                break;

            case 11:
                FlurryAgent.logEvent("Fresh");
                break;

            case 12:
                FlurryAgent.logEvent("Shuffle");
                break;

            case 13:
                FlurryAgent.logEvent("Discover");
                break;

            case 14:
                String gTrending = "Genre_" + Integer.toString(genreID) + "_Trending";
                FlurryAgent.logEvent(gTrending);
                break;

            case 15:
                String gFresh = "Genre_" + Integer.toString(genreID) + "_Fresh";
                FlurryAgent.logEvent(gFresh);
                break;

            case 16:
                String gShuffle = "Genre_" + Integer.toString(genreID) + "_Shuffle";
                FlurryAgent.logEvent(gShuffle);
                break;

            case 17:
                FlurryAgent.logEvent("Feed_Recommended");
                Log.v("Flurry check", "Feed Rec");
                break;

            case 18:
                FlurryAgent.logEvent("Feed_Likes");
                break;

            default:
                break;
        }
    }

    enum ListType {
        Standard, Search, Genre;
    }

    /**
     * async task that handles the loading of the list data
     */

    class DownloadItems extends AsyncTask<Integer, Void, List<ListElement>> {

        /**
         * Position in the execute arguments of the item count that is passed to retrieveItems.
         */
        private static final int NUMBER_OF_ITEMS_TO_BE_CREATED_INDEX = 1;

        @Override
        protected void onPreExecute() {
            // jsonLoaded is reset before each download so that retrieveItems cannot read the
            // previous page.
            jsonLoaded = false;
            isLoading = true;
        }

        @Override
        protected List<ListElement> doInBackground(Integer... params) {
            try {
                getJSONData();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return retrieveItems(params[NUMBER_OF_ITEMS_TO_BE_CREATED_INDEX]);
        }

        @Override
        protected void onPostExecute(List<ListElement> result) {
            for (final ListElement item : result) {
                // The duplicate check uses ListElement.equals, so repeated items from overlapping
                // pages are added once.
                synchronized (items) {
                    if (!items.contains(item)) {
                        items.add(item);
                    }
                }
            }
            isLoading = false;
            // The adapter wraps the same items list, so notifying it is enough to show the new
            // rows.
            mAdapter.notifyDataSetChanged();
            checkAdapterIsEmpty();
        }

    }

    class EndlessListScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            int visibleItemCount = linearLayoutManager.getChildCount();
            int totalItemCount = linearLayoutManager.getItemCount();
            int firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
            int visibleThreshold = LOAD_AHEAD_SIZE;

            boolean loadMoreItems = false;
            // Near the end means within visibleThreshold rows of the last item. For example, with
            // 25 items, first visible 10 and 6 visible, 16 >= 15 triggers a load.
            if ((firstVisibleItem + visibleItemCount) >= totalItemCount - visibleThreshold) {
                loadMoreItems = true;
            }

            //log the list type to flurry once
            if (shouldFlurry) {
                shouldFlurry = false;
                sendFlurry(type);
            }

            // A load starts only when the list is near its end, no load is running (the loads
            // share jsonArray and current) and totalSizeToBe has not passed the item count.
            if (loadMoreItems && !isLoading && (totalSizeToBe <= totalItemCount)) {

                totalSizeToBe = totalSizeToBe + INCREMENT_TOTAL_MINIMUM_SIZE;
                DownloadItems downloadAction = new DownloadItems();
                // Only params[1] (BLOCK_SIZE) is read by doInBackground. The server offset comes
                // from the field current, not from totalItemCount.
                downloadAction.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, totalItemCount, BLOCK_SIZE);
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

        }
    }

    //set the correct color on the menu icons depending on whether this fragment is the home or explore fragment
    public void setNavBar() {
        // Type 17 is the home list and gets the home icon colours. Every other type uses the white
        // navigation bar.
        if (this.type == 17) {
            ((Calrivik) getActivity()).setNavBarColours(R.id.homeIcon, R.id.home);

        } else {
            ((Calrivik) getActivity()).setNavWhite();
        }
    }

    //check of user is logged in and get user data
    public void getPrefs() {
        SharedPreferences sharedPref = getActivity().getSharedPreferences("UserCred", Context.MODE_PRIVATE);
        loggedIn = sharedPref.getBoolean("loggedIn", false);
        // When the value is absent, userID and userToken default to the string "null". They are
        // sent only when loggedIn is true.
        userID = sharedPref.getString("userID", "null");
        Log.v("userid", userID);
        userToken = sharedPref.getString("userToken", "null");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.v(DEBUG_STRING, "destroy");
    }


    @Override
    public void onPause() {
        super.onPause();
        Log.v(DEBUG_STRING, "pause");
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        Log.v(DEBUG_STRING, "stop");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(DEBUG_STRING, "resume");
    }

    /**
     * Handles the empty-result fallbacks on the main thread. Type 0 means the search found
     * nothing, and type 1 means the feed is empty. Both show a message, switch the list to type 11
     * and request data again.
     */
    public void onEventMainThread(SetEmptyText event) {
        if (event.getType() == 0) {
            //layout params sized to the screen width
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Math.round(size.x), ViewGroup.LayoutParams.WRAP_CONTENT);
            //add the actionbar margin to the text
            params.topMargin = mActionBarSize;
            //set the text and display
            emptyText.setText(getString(R.string.no_search_results));
            emptyText.setVisibility(View.VISIBLE);
            mRecyclerView.setPadding(0, 0, 0, 0);
            // The switch to type 11 stays in place for all later requests from this fragment.
            type = 11;
            setNavBar();
            // The list is reset to Standard so the next URL drops the search term.
            listType = ListType.Standard;
            Log.v("no search results", "no search");
            //load the fallback list data
            try {
                getJSONData();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (event.getType() == 1) {
            //layout params sized to the screen width
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Math.round(size.x), ViewGroup.LayoutParams.WRAP_CONTENT);
            //add the actionbar margin to the text
            params.topMargin = mActionBarSize;
            //set the text and display
            emptyText.setText(getResources().getString(R.string.no_feed));
            emptyText.setVisibility(View.VISIBLE);
            mRecyclerView.setPadding(0, 0, 0, 0);
            // Unlike the search case, setNavBar is not called here and listType is not changed.
            type = 11;
            //load the fallback list data
            try {
                getJSONData();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
