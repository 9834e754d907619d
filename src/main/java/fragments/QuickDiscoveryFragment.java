/*
 * Shows a swipeable stack of short looping video cards fetched page by page from the server, plays
 * the top card while the next one preloads, and learns genre preferences from likes and skips.
 * DownloadQuickDiscoveryData runs the page request in the background: getQuickDiscoveryData posts
 * the skipped ids and weighted random genre picks from getNextGenres, retrieveItems waits for the
 * callback and parses the page, and new cards go into QuickDiscoveryAdapter. Drawing the top card
 * while isPlaying is set hands its video and the next card's video to two alternating
 * MediaPlayers. playMedia starts whichever player holds the top URL once it is prepared and the
 * card's TextureView surface exists, and only then unlocks swiping and the buttons. Swiping right
 * raises the card's genre scores and swiping left lowers them; scores are saved on pause, and a
 * genre dialog lets the user push unchecked genres to a very low score while keeping at least
 * three checked.
 */
package fragments;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bumptech.glide.Glide;
import com.flurry.android.FlurryAgent;
import com.calrivik.ListElement;
import com.calrivik.R;
import com.calrivik.Calrivik;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import swipecards.SwipeFlingAdapterView;

import utils.ImageAndDoubleText;
import utils.NetworkUtils;
import utils.Points;
import utils.StringUtils;

public class QuickDiscoveryFragment extends Fragment {

    /**
     * Event names sent to Flurry and, through the activity's mixpanelGeneral, together with the
     * card's props; each one names one card action.
     */
    private static String QD_LIKE = "qd like";
    private static String QD_SKIP = "qd skip";
    private static String QD_PLAY = "qd play";
    private static String QD_CLICKED = "qd clicked";
    private static String WATCH_NOW = "qd watch full video";
    private static int SHOW_PROGRESS = 919;
    /**
     * Cards requested per page. It is passed as the second execute argument, which doInBackground
     * reads as the number of cards retrieveItems builds.
     */
    private static final int BLOCK_SIZE = 8;

    private QuickDiscoveryAdapter arrayAdapter = null;
    private final OkHttpClient client = new OkHttpClient();

    SwipeFlingAdapterView flingContainer;

    public JSONArray jsonArray;
    /**
     * The OkHttp callback thread sets this and retrieveItems polls it on the AsyncTask thread,
     * hence volatile. onPreExecute clears it before each request, so the wait is for that
     * request's answer.
     */
    public volatile boolean jsonLoaded = false;
    public boolean isLoading = false;
    public boolean isConnected = true;

    public String serverAddress;

    public int artistImageSize = 200;
    /**
     * amount is sent as the page size and current as the offset. current grows by amount only
     * after a page parses, e.g. 0, 8, 16.
     */
    public int amount = 8;
    public int current = 0;
    /**
     * Points added to or taken from each genre of the top card on a like or a skip.
     */
    public int scoreOffset = 5;

    Surface topCardSurface;
    MediaPlayer secondaryMediaPlayer, primaryMediaPlayer;
    /**
     * "999" marks no video. It never equals an address from getAddress, so playMedia and
     * prepareMediaPlayers find no match on these until a player has been prepared.
     */
    public String primaryURL = "999";
    public String secondaryURL = "999";
    public String topURL = "999";
    Button watchNow;
    TextView timerView = null;
    View view;

    /**
     * Waiting means no player exists, Preparing that prepareAsync is running, Ready that it
     * finished, and Playing that it was started on the top card's surface.
     */
    State primaryState = State.Waiting;
    State secondaryState = State.Waiting;
    CurrentPlayer currentPlayer = CurrentPlayer.None;

    ImageView dislike;
    ImageView like;

    Context context;

    /**
     * One score per genre, indexed by genre id minus one (ids 1 to 26). getNextGenres turns the
     * scores into draw weights, and onPause saves them under "genre_scores".
     */
    int[] genreScores = new int[26];
    int[] genrePrefs = new int[26];
    boolean[] genrePrefsChecked = new boolean[26];

    /**
     * Genres and video id of the card currently on top, copied from it in getView. 999 means no
     * genre, and the scoring in videoLiked and videoDisliked stops at the first 999.
     */
    int genre1 = 999, genre2 = 999, genre3 = 999, topVID = 0;

    /**
     * Video ids skipped so far. Every later page request sends the whole list in its "dislikes"
     * field.
     */
    List<String> disLikeList = new ArrayList<>();

    boolean primaryReady;
    boolean secondaryReady;
    boolean loggedIn;
    String userID;
    String userToken;

    public boolean isPlaying;

    int cardPadding = 25;
    /**
     * Rows of the genre dialog, rebuilt each time showQuickPrefs opens. They are sorted by name,
     * so a row's position is not its genre number.
     */
    List<Item> item = new ArrayList<>();
    ArrayAdapter<Item> adapter;
    /**
     * Screen size in pixels, read once in onCreateView and used to size each card.
     */
    Point size;

    Map<String, String> videoParams;

    /**
     * Last analytics payloads built by getMixpanelParams and getFlurryParams. The like, skip, play
     * and watch handlers send whatever these hold at that moment.
     */
    JSONObject props;

    CountDownTimer cdt;
    /**
     * Drives setTimer, which reposts itself every 500 ms while runTimer is set.
     */
    protected Handler mHandler = new Handler();

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        view =  inflater.inflate(R.layout.quick_discover_outer_layout, container, false);
        serverAddress = getString(R.string.server_address);

        // Defaults come first: every genre starts at score 1 and checked. getGenreScores then
        // overwrites them with any saved scores, so this loop has to run before it.
        for(int i = 0; i < genreScores.length; i++){
            genreScores[i] = 1;
            genrePrefs[i] = i;
            genrePrefsChecked[i] = true;
        }
        FlurryAgent.logEvent(QD_CLICKED);

        getGenreScores();
        // getPrefs reads the credentials through context, so context must be set before that call.
        context = getActivity();
        getPrefs();

        NetworkUtils nwU = new NetworkUtils();
        isConnected = nwU.netConnection(getActivity());

        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        size = new Point();
        display.getSize(size);
        int x = size.x;
        int y = size.y;


        TypedArray styledAttributes = getActivity().getTheme().obtainStyledAttributes(
                new int[]{ android.R.attr.actionBarSize });
        int mActionBarSize = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();

        Resources r = getResources();
        int sixtyDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, r.getDisplayMetrics());
        // 20 dp in pixels, e.g. 60 px at a density of 3. getView takes this off the screen width
        // to get the card width.
        cardPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, r.getDisplayMetrics());

        RelativeLayout layout = null;
        if (view != null) {
            layout = (RelativeLayout) view.findViewById(R.id.outer_layout_parent);
        }

        flingContainer = (SwipeFlingAdapterView) (view != null ? view.findViewById(R.id.view) : null);


        // The adapter starts empty; onPostExecute of the download started next fills it.
        arrayAdapter = new QuickDiscoveryAdapter(getActivity(), R.layout.quick_discovey_card_layout, new ArrayList<ListElement>());
        DownloadQuickDiscoveryData downloadAction = new DownloadQuickDiscoveryData();
        // The arguments are (0, BLOCK_SIZE). doInBackground uses only the second one, as the card
        // count.
        downloadAction.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0, BLOCK_SIZE);

        flingContainer.setAdapter(arrayAdapter);


        dislike = (ImageView)view.findViewById(R.id.left);
        // Both buttons stay disabled until playMedia starts a video on the top card and calls
        // unlockButtons.
        dislike.setEnabled(false);
        dislike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Besides skipping the card, this sets isPlaying, so the redraw that follows
                // prepares and plays the new top card without anyone pressing its go button.
                flingContainer.getTopCardListener().selectLeft();
                isPlaying = true;
                arrayAdapter.notifyDataSetChanged();
            }
        });

        like = (ImageView)view.findViewById(R.id.right);
        like.setEnabled(false);
        like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flingContainer.getTopCardListener().selectRight();
            }
        });

        watchNow = (Button)view.findViewById(R.id.watchNow);
        // Hidden until fadeInWatchNow fades it in after a go button is pressed.
        watchNow.setAlpha(0);
        watchNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands the full card list to the activity's player, starting at index 0 and with
                // 47, the same number sent as the request type and as Flurry's From value. It then
                // stops the previews so they do not keep playing underneath.
                if(arrayAdapter != null && arrayAdapter.getCount() > 0){
                    ((Calrivik)getActivity()).playVideo(arrayAdapter.getList(), 0, 47);
                    stopAllMedia();
                    flingContainer.cancelActiveCard();
                    arrayAdapter.notifyDataSetChanged();
                    getFlurryParams(arrayAdapter.getList(), 0);
                    try {
                        getMixpanelParams(arrayAdapter.getList(), 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if(props != null){
                        ((Calrivik)getActivity()).mixpanelGeneral(WATCH_NOW, props);
                    }
                    if(videoParams != null){
                        FlurryAgent.logEvent(WATCH_NOW, videoParams);
                    }
                }
            }
        });

        // Set a listener when the top card of our view is swiped off of the screen
        flingContainer.setFlingListener(new SwipeFlingAdapterView.onFlingListener() {

            @Override
            public void removeFirstObjectInAdapter() {
                // this is the simplest way to delete an object from the Adapter (/AdapterView)

                try {
                    // Both payloads are built from the card still at index 0, before the removal
                    // below, so they describe the card that is leaving.
                    getMixpanelParams(arrayAdapter.getList(), 0);
                    getFlurryParams(arrayAdapter.getList(), 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // With an empty adapter nothing is removed. The countdown and the player showing
                // the card are cleared only inside this branch.
                if (arrayAdapter.getCount() > 0) {
                    arrayAdapter.remove(arrayAdapter.getItem(0));
                    if(cdt != null){
                        cdt.cancel();
                    }
                    // A player is released only in Playing state. The other one, holding or
                    // preparing the next card, is kept so it can start as soon as the new top
                    // card's surface arrives.
                    if(primaryMediaPlayer != null && primaryState == State.Playing){
                        primaryMediaPlayer.stop();
                        primaryMediaPlayer.reset();
                        primaryMediaPlayer.release();
                        primaryMediaPlayer = null;
                        primaryState = State.Waiting;
                        currentPlayer = CurrentPlayer.None;
                    }
                    if(secondaryMediaPlayer != null && secondaryState == State.Playing){
                        secondaryMediaPlayer.stop();
                        secondaryMediaPlayer.reset();
                        secondaryMediaPlayer.release();
                        secondaryMediaPlayer = null;
                        secondaryState = State.Waiting;
                        currentPlayer = CurrentPlayer.None;
                    }

                    // The redraw makes the next card position 0. With isPlaying still set, getView
                    // prepares players for that card and the one behind it.
                    arrayAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onLeftCardExit(Object dataObject) {
                // props and videoParams hold the values last built, in removeFirstObjectInAdapter.
                if(props != null){
                    ((Calrivik)getActivity()).mixpanelGeneral(QD_SKIP, props);
                }
                if(videoParams != null){
                    FlurryAgent.logEvent(QD_SKIP, videoParams);
                }
                // Lowers the card's genre scores and records its id in disLikeList for later
                // requests.
                videoDisliked();
            }

            @Override
            public void onRightCardExit(Object dataObject) {
                if(props != null){
                    ((Calrivik)getActivity()).mixpanelGeneral(QD_LIKE, props);
                }
                if(videoParams != null){
                    FlurryAgent.logEvent(QD_LIKE, videoParams);
                }
                // Raises the card's genre scores and sends the like to the server.
                videoLiked();
            }

            @Override
            public void onAdapterAboutToEmpty(int itemsInAdapter) {
               // Starts another page request; the new cards reach the adapter in onPostExecute.
               loadMore();
               arrayAdapter.notifyDataSetChanged();
            }

            @Override
            public void onScroll(float scrollProgressPercent) {
                View view = flingContainer.getSelectedView();
                if(view != null){
                    // Each indicator's alpha is the size of the drag progress in one direction and
                    // 0 in the other. For example, progress -0.4 gives the right indicator 0.4 and
                    // the left one 0.
                    view.findViewById(R.id.item_swipe_right_indicator).setAlpha(scrollProgressPercent < 0 ? -scrollProgressPercent : 0);
                    view.findViewById(R.id.item_swipe_left_indicator).setAlpha(scrollProgressPercent > 0 ? scrollProgressPercent : 0);
                }
            }
        });
        // Optionally add an OnItemClickListener
        flingContainer.setOnItemClickListener(new SwipeFlingAdapterView.OnItemClickListener() {
            @Override
            public void onItemClicked(int itemPosition, Object dataObject) {
            }
        });

        getNextGenres();

        return view;
    }


    // Picks genres at random, weighted by their scores
    public JSONArray getNextGenres(){

        int[] genreAddedScores = new int[genreScores.length];

        // lowest starts at 0, so it changes only when some score is negative.
        int lowest = 0;
        int highest = 0;


        for (int score : genreScores){
            if(score < lowest ){
                lowest = score;
            }
        }

        // The shift is one more than the size of the most negative score, or 1 when no score is
        // negative. For example, a minimum of -4 gives a shift of 5, so every score becomes at
        // least 1.
        if(lowest < 0){
            lowest = -lowest;
        }
        lowest++;

        // The shift is written back into genreScores. Each call therefore raises all stored scores
        // by that amount, and the gaps between them stay the same.
        for(int i = 0; i < genreScores.length; i++){
            genreScores[i] =genreScores[i] + lowest;
        }

        // Running totals: genreAddedScores[i] is the sum of scores 0 to i. Shifted scores 6, 1, 8
        // give 6, 7, 15, and highest ends as the last total.
        int cumulativeScore = genreScores[0];
        for(int i = 0; i < genreScores.length; i++){
            if (i > 0) {
                genreAddedScores[i] = genreScores[i] + cumulativeScore;
                cumulativeScore += genreScores[i];
            }else{
                genreAddedScores[i] = genreScores[i];
            }
        }


        for (int score : genreAddedScores){
            if(score > highest ){
                highest = score;
            }
        }

        Map<Integer, Range> map = new HashMap<>();

        // Each genre index owns the draws above its lower bound and up to its running total. With
        // totals 6, 7, 15, index 0 takes 1 to 6 and index 2 takes 9 to 15.
        for(int i = 0; i < genreAddedScores.length; i++){
            int lower;
            if (i > 0) {
                lower = genreAddedScores[i - 1] + 1;
            }else{
                lower = 0;
            }
            int upper = genreAddedScores[i];

            map.put(i, new Range(lower, upper));
        }

        // Eight draws, each from 1 to highest inclusive; the same genre can be drawn more than
        // once.
        int[] randomNum =  {0, 0, 0, 0, 0, 0, 0, 0};

        for(int j = 0; j < randomNum.length; j++){
            randomNum[j] = randInt(1, highest);
        }

        JSONArray nextGenres = new JSONArray();
        Iterator<Map.Entry<Integer, Range>> it = map.entrySet().iterator();
        while (it.hasNext()) {

            Map.Entry pairs = (Map.Entry)it.next();
            Range r = (Range)pairs.getValue();
            // Ranges do not overlap, so each draw adds at most one entry: the zero-based genre
            // index as a string. The result holds at most eight entries and may repeat one; e.g.
            // draws 3, 10 and 12 with the ranges above give "0" once and "2" twice.
            for(int i = 0; i < randomNum.length; i++){
                if(randomNum[i] <= r.upper && randomNum[i] > r.lower){

                    nextGenres.put(pairs.getKey().toString());
                }
            }
            it.remove(); // avoids a ConcurrentModificationException
        }
        return nextGenres;
    }


    /**
     * Bounds of one genre's slice of the draw interval. getNextGenres matches a draw when lower <
     * draw <= upper.
     */
    private static class Range {
        public int upper;
        public int lower;

        public Range(int lower, int upper){
            this.upper = upper;
            this.lower = lower;
        }
    }

    /**
     * Returns an int from min to max inclusive, e.g. randInt(1, 15) gives 1 through 15. A new
     * Random is made on every call. max must be at least min, which holds in getNextGenres because
     * highest is at least 1.
     */
    public static int randInt(int min, int max) {

        Random rand = new Random();

        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        int randomNum = rand.nextInt((max - min) + 1) + min;

        return randomNum;
    }

    /**
     * Adds scoreOffset to each of the top card's genres, e.g. genres 3 and 7 at score 1 become 6
     * at indices 2 and 6. It then sends the like for topVID.
     */
    public void videoLiked(){
        if(genre1 != 999){
            genreScores[genre1-1] = genreScores[genre1-1] + scoreOffset;

            if(genre2 != 999){
                genreScores[genre2-1] = genreScores[genre2-1] + scoreOffset;
                if(genre3 != 999){
                    genreScores[genre3-1] = genreScores[genre3-1] + scoreOffset;
                }
            }
        }
        likeVideo(topVID);
    }

    /**
     * Records topVID in disLikeList and subtracts scoreOffset from each of the top card's genres.
     * Scores may go negative; getNextGenres shifts them back above zero.
     */
    public void videoDisliked(){
        disLikeList.add(Integer.toString(topVID));

        if(genre1 != 999){
            genreScores[genre1-1] = genreScores[genre1-1] - scoreOffset;

            if(genre2 != 999){
                genreScores[genre2-1] = genreScores[genre2-1] - scoreOffset;
                if(genre3 != 999){
                    genreScores[genre3-1] = genreScores[genre3-1] - scoreOffset;
                }
            }
        }
    }

    public void saveGenreScores(int[] genreScores) {

        // Arrays.asList on an int[] gives a one-element list holding the whole array, so the saved
        // text is nested one bracket level deeper than the scores. getGenreScores cuts off the
        // first and last characters to undo that.
        JSONArray genreJson = new JSONArray(Arrays.asList(genreScores));
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = sharedPref.edit();
        String saveList = genreJson.toString();
        editor.putString("genre_scores", saveList);
        // apply writes in the background. onPause calls this method, so scores persist across
        // visits to the fragment.
        editor.apply();
    }

    public void getGenreScores(){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // With nothing saved, the "null" default skips parsing and the defaults set in
        // onCreateView stay.
        String list = pref.getString("genre_scores", "null");

        if(!list.equals("null")) {
            try {
                list = list.substring(1,list.length() - 1);
                JSONArray genreArray = new JSONArray(list);
                // Copies as many entries as were saved, by position; optInt gives 0 for an entry
                // that is not a number.
                for(int j = 0; j < genreArray.length(); j++){
                    genreScores[j] = genreArray.optInt(j);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void loadMore(){
        // Same request as the one onCreateView starts: a new task for BLOCK_SIZE cards, run on the
        // thread pool so it does not queue behind other AsyncTasks.
        DownloadQuickDiscoveryData downloadAction = new DownloadQuickDiscoveryData();
        downloadAction.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0, BLOCK_SIZE);

    }

    public void attachSurfaceToPlayer(String test){
        Log.v("attach test", test);
    }

    public void prepareMediaPlayers(String url1, String url2){
        // url1 is the top card's video and url2 the next card's video, or null. Clearing
        // topCardSurface makes playMedia wait until the top card's TextureView reports its
        // surface.
        topCardSurface = null;

        // With no player present, both are prepared: primary for the top card and secondary for
        // the next one. Otherwise the players swap roles. After primary A and secondary B, a swipe
        // to B leaves secondaryURL equal to url1, so primary is reloaded with the card after B. If
        // neither URL equals url1, nothing is prepared.
        if(primaryState == State.Waiting && secondaryState == State.Waiting){
            preparePrimaryMediaPlayer(url1);
            prepareSecondaryMediaPlayer(url2);
        }else{
            if(secondaryURL.equals(url1)){
                preparePrimaryMediaPlayer(url2);
            }else if(primaryURL.equals(url1)) {
                prepareSecondaryMediaPlayer(url2);
            }
        }
    }
    public void playMedia(){
        // Called both from each player's onPrepared and from the top card's
        // onSurfaceTextureAvailable. Whichever of the two events comes last finds the URL matching
        // topURL, the state Ready and a surface, and starts that player.
        if(primaryURL.equals(topURL) && primaryState == State.Ready && topCardSurface != null){
            primaryMediaPlayer.setSurface(topCardSurface);
            primaryState = State.Playing;
            primaryMediaPlayer.start();
            // Starts the countdown loop. The user can swipe or press like and skip only once a
            // video is actually playing.
            runTimer = true;
            setTimer.run();
            flingContainer.unlockCardListener();
            unlockButtons();
            currentPlayer = CurrentPlayer.Primary;
        } else {
            if(secondaryURL.equals(topURL) && secondaryState == State.Ready && topCardSurface != null){
                secondaryMediaPlayer.setSurface(topCardSurface);
                secondaryState = State.Playing;
                secondaryMediaPlayer.start();
                runTimer = true;
                setTimer.run();
                flingContainer.unlockCardListener();
                unlockButtons();
                currentPlayer = CurrentPlayer.Secondary;
            }
            // The play event is logged on this branch, that is, whenever the primary player did
            // not start in this call.
            getFlurryParams(arrayAdapter.getList(), 0);
            try {
                getMixpanelParams(arrayAdapter.getList(), 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(props != null){
                ((Calrivik)getActivity()).mixpanelGeneral(QD_PLAY, props);
            }
            if(videoParams != null){
                FlurryAgent.logEvent(QD_PLAY, videoParams);
            }
        }
    }

    public void preparePrimaryMediaPlayer(String URL){
        // null: no card to preload, the player stays as it is
        if(URL == null){
            return;
        }
        try {
            // URL and state are set before preparing, so prepareMediaPlayers and playMedia treat
            // this player as owning URL while it loads.
            primaryReady = false;
            primaryURL = URL;
            primaryState = State.Preparing;
            // The player this one replaces is released first.
            if(primaryMediaPlayer != null){
                primaryMediaPlayer.release();
            }
            primaryMediaPlayer = null;
            primaryMediaPlayer = new MediaPlayer();
            primaryMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            primaryMediaPlayer.setDataSource(URL);
            // Preparation runs asynchronously. onPrepared marks the player Ready and calls
            // playMedia, which starts it only if its URL is still the top card's and a surface
            // exists.
            primaryMediaPlayer.prepareAsync();
            primaryMediaPlayer.setLooping(true);
            primaryMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            primaryMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    primaryReady = true;
                    primaryState = State.Ready;
                    playMedia();
                }
            });
        } catch (IllegalArgumentException e) {
            // After any of these errors the state stays Preparing, so playMedia never starts this
            // player until it is prepared again.
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same steps as preparePrimaryMediaPlayer, for the second player. A null URL, when the top
     * card has nothing behind it, leaves the player as it is.
     */
    public void prepareSecondaryMediaPlayer(String URL){
        if(URL == null){
            return;
        }
        try {
            secondaryReady = false;
            secondaryState = State.Preparing;
            secondaryURL = URL;
            if(secondaryMediaPlayer != null){
                secondaryMediaPlayer.release();
            }
            secondaryMediaPlayer = null;
            secondaryMediaPlayer = new MediaPlayer();
            secondaryMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            secondaryMediaPlayer.setDataSource(URL);
            secondaryMediaPlayer.prepareAsync();
            secondaryMediaPlayer.setLooping(true);
            secondaryMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            secondaryMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    secondaryReady = true;
                    secondaryState = State.Ready;
                    playMedia();
                }
            });
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Disables like and skip so a card cannot be judged before its video starts. getView calls
     * this, and playMedia calls unlockButtons.
     */
    public void lockButtons(){
        like.setEnabled(false);
        dislike.setEnabled(false);
    }
    public void unlockButtons(){
        like.setEnabled(true);
        dislike.setEnabled(true);
    }

    /**
     * Which player currently shows the top card; getView locks swiping only while this is None.
     */
    enum CurrentPlayer{
        Primary,
        Secondary,
        None
    }

    enum State{
        Ready,Preparing, Playing, Waiting
    };

    /**
     * Sends a GET with type 6 and like=true for vid, with the saved user id and token, and awards
     * quick-discovery points through Points. The response is not read, and a failure is only
     * logged.
     */
    public void likeVideo(int vid){

        String URL = serverAddress + "?type=6&like=true&vid=" + vid + "&userid=" + userID + "&usertoken=" + userToken;
        Points points = new Points();
        points.addPoints(serverAddress, Points.QUICK_DISCOVERY, getActivity());
        Request request = new Request.Builder().url(URL).build();

        Log.v("points test", "qd like");

        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Request request, IOException e){
                Log.v("fail", "failed");
            }

            @Override public void onResponse(Response response) throws IOException {
            }
        });

    }

    public void getPrefs(){
        // Loads login state and credentials from the "UserCred" preferences. When they are absent,
        // userID and userToken hold the text "null" and go into request URLs as such.
        SharedPreferences sharedPref = context.getSharedPreferences("UserCred", Context.MODE_PRIVATE);
        loggedIn = sharedPref.getBoolean("loggedIn", false);
        userID = sharedPref.getString("userID", "null");
        userToken = sharedPref.getString("userToken", "null");
    }

    public void getQuickDiscoveryData(){

        // Runs on the AsyncTask's background thread. It polls connectivity once a second and does
        // not go on until connected.
        while(!isConnected){
            try {
                Thread.sleep(1000);
                NetworkUtils nwU = new NetworkUtils();
                isConnected = nwU.netConnection(getActivity());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        String URL = serverAddress + "?type=47&amount=" + amount + "&current=" + current + "&encoded=true&userid="
                + userID + "&usertoken=" + userToken;
        // A current-time parameter is appended so every request URL differs.
        URL = URL + "&"+ Long.toString(System.currentTimeMillis());

        Log.v("Quick discovery test", URL.replace("&usertoken=" + userToken, "&usertoken=***"));

        JSONArray dislikes = new JSONArray();
        for(String dis : disLikeList){
            dislikes.put(dis);
        }

        JSONArray nextGenres = getNextGenres();

        // The body carries one form field, "bundle", holding the dislikes and nextgenres arrays.
        // getNextGenres also shifts genreScores as a side effect.
        JSONObject statsObj = new JSONObject(){{
            try {
                put("dislikes", dislikes);
                put("nextgenres", nextGenres);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }};
        Log.v("Quick discovery test", statsObj.toString());


        StringBuffer result = new StringBuffer();
        for(int i = 0; i < genreScores.length; i++){
            result.append(genreScores[i] + " ");
        }

        RequestBody formBody = new FormEncodingBuilder()
                .add("bundle", statsObj.toString())
                .build();

        Log.v("Quick discovery test", formBody.toString());

        Request request = new Request.Builder().url(URL).post(formBody).build();

        // enqueue returns at once. The result reaches retrieveItems only through jsonArray and
        // jsonLoaded, which this callback sets.
        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Request request, IOException e){
                Log.v("fail", "failed");
                endWithNoCards();
            }

            @Override public void onResponse(Response response) throws IOException {
                // A 200 with a JSON array gives the page; any other answer ends retrieveItems'
                // wait with an empty one.
                if (response.isSuccessful() && response.code() == 200) {

                    String JSONValue = response.body().string();
                    Log.v("Quick discovery test", JSONValue);

                    try {
                        jsonArray = new JSONArray(JSONValue);
                        jsonLoaded = true;
                        // The offset advances only for a parsed page, so a failed request asks for
                        // the same offset next time.
                        current = current + amount;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        endWithNoCards();
                    }

                } else {
                    response.body().close();
                    endWithNoCards();
                }
            }
        });
    }

    // An empty page: the waiting task ends with no cards.
    private void endWithNoCards() {
        jsonArray = new JSONArray();
        jsonLoaded = true;
    }

    private List<ListElement> retrieveItems(int numberOfItemsToBeCreated) {

        // Waits for the callback, then builds up to numberOfItemsToBeCreated cards from jsonArray.
        // getJSONObject throws once i reaches the page's length, and the catch returns the cards
        // built so far: a page of 5 with a count of 8 gives 5 cards, and an empty page gives none.
        List<ListElement> results = new ArrayList<>();

        try {
            // Busy-waits in 100 ms steps until the request's callback sets jsonLoaded.
            while(jsonLoaded == false){
                Thread.sleep(100);
            }

            if (jsonLoaded && isConnected) {
                for(int i = 0; i <= numberOfItemsToBeCreated - 1; i++){
                    // Missing genres and artist tags keep 999 ids and "Null" names; 999 tells
                    // videoLiked and videoDisliked that a genre slot is empty.
                    boolean explicit = false;
                    String[] gName = {"Null", "Null", "Null"};
                    String[] aName = {"Null", "Null", "Null"};
                    int[] gID = {999, 999, 999};
                    int[] aID = {0, 0, 0};
                    JSONObject JsonOb = jsonArray.getJSONObject(i);
                    int VID = JsonOb.getInt("vid");
                    String artist = JsonOb.getString("artist");
                    int artistID = JsonOb.getInt("artistid");
                    String track = JsonOb.getString("track");
                    String yid = JsonOb.getString("yid");
                    String idenc = JsonOb.getString("idenc");
                    String twitter = JsonOb.getString("twitter");
                    boolean hasBio = JsonOb.getBoolean("hasBio");
                    boolean hasLiked = JsonOb.getBoolean("hasliked");
                    // explicit is optional and defaults to false. Every other field read with get*
                    // is required; a missing one throws and ends the page at this card.
                    if(JsonOb.has("explicit")) {
                        explicit = JsonOb.getBoolean("explicit");
                    }


                    JSONArray genres = JsonOb.getJSONArray("genres");
                    JSONArray tags = JsonOb.getJSONArray("artisttags");

                    for (int j = 0; j < genres.length(); j++) {
                        JSONObject genre = genres.getJSONObject(j);
                        gName[j] = genre.getString("genre_name");
                        gID[j] = genre.getInt("genre_id");
                    }

                    for (int j = 0; j < tags.length(); j++) {
                        JSONObject tag = tags.getJSONObject(j);
                        aName[j] = tag.getString("artist_name");
                        aID[j] = tag.getInt("artist_id");
                    }

                    String featureDate = JsonOb.optString("featuredate", "0000-00-00");
                    // Featured only when featuredate is present, is not the all-zero date and is
                    // longer than five characters; a missing field gives the zero date and so is
                    // not featured.
                    boolean featured = !featureDate.equals("0000-00-00")&& featureDate.length() > 5;

                    results.add(new ListElement(VID, artist, artistID, track, yid, idenc, gID[0], gName[0], gID[1], gName[1], gID[2], gName[2], aID[0], aName[0], aID[1], aName[1], aID[2], aName[2], twitter, hasBio, hasLiked, explicit, featureDate, featured));
                }
            }
        }catch (JSONException e) {
            // Cards already added stay in results and are returned.
            e.printStackTrace();
        } catch (InterruptedException e) {

        }
        return results;
    }

    String getAddress(int vid){
        // Builds a video's address from a SHA-1 of its id placed between two fixed strings, so the
        // same vid always yields the same text. Players and topURL are matched by comparing these
        // strings.
        String hash = StringUtils.SHA1("SALT_PREFIX" + vid + "SALT_SUFFIX");
        String address = "http://content.videos.example/quick_180_" + hash + ".mp4";
        return address;
    }

    String getThumnailAddress(String vid){
        // Thumbnail address built directly from the id passed in as a string.
        String address = "http://thumbnails.videos.example/thumb_" + vid + "_360.webp";
        return address;
    }

    /* Default constructor */
    public QuickDiscoveryFragment() {

    }

    @Override
    public void onResume(){
        super.onResume();
        // Cancels any half-dragged card and redraws, so the top card is laid out again on return.
        if(arrayAdapter != null){
            flingContainer.cancelActiveCard();
            arrayAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onPause(){
        // Stops and releases both players and persists genreScores; this is the only call that
        // saves the scores.
        super.onPause();
        stopAllMedia();
        saveGenreScores(genreScores);
    }

    /**
     * Releases both players whatever their state and marks both Waiting, so the next
     * prepareMediaPlayers call prepares both afresh. It also stops the countdown and clears
     * isPlaying, so the redraw shows the go button on the top card again.
     */
    public void stopAllMedia(){
        if(primaryMediaPlayer != null){
            if(primaryMediaPlayer.isPlaying()){
                primaryMediaPlayer.stop();
            }
            primaryMediaPlayer.reset();
            primaryMediaPlayer.release();
            primaryMediaPlayer = null;
            primaryState = State.Waiting;
            currentPlayer = CurrentPlayer.None;
        }
        if(secondaryMediaPlayer != null) {
            if(secondaryMediaPlayer.isPlaying()){
                secondaryMediaPlayer.stop();
            }
            secondaryMediaPlayer.reset();
            secondaryMediaPlayer.release();
            secondaryMediaPlayer = null;
            secondaryState = State.Waiting;
            currentPlayer = CurrentPlayer.None;
        }
        // With runTimer false, setTimer's next run does not repost itself.
        runTimer = false;
        isPlaying = false;
        if(arrayAdapter != null){
            flingContainer.cancelActiveCard();
            arrayAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Cards for the swipe stack. Position 0 is the top card, and drawing it while isPlaying is set
     * is what starts preparation and playback.
     */
    public class QuickDiscoveryAdapter extends ArrayAdapter<ListElement> {

        private final Activity context;
        /**
         * The same list passed to ArrayAdapter, so adds and removes made through the adapter show
         * up in getList.
         */
        private final List<ListElement> items;

        public List<ListElement> getList(){
            return items;
        }

        /**
         * Uses the list's contains, so duplicates are judged by ListElement's equality.
         */
        public boolean contains(ListElement item){
            return items.contains(item);
        }

        public QuickDiscoveryAdapter(Activity context, int resourceId,
                                     List<ListElement> objects) {

            super(context, resourceId, objects);
            this.context = context;
            this.items = objects;
        }

        /* private view holder class */
        private class ViewHolder {
            ImageAndDoubleText artistInfo;
            ImageView goButton, thumbnail, gear;
            TextureView videoView;
            RelativeLayout main;
            FrameLayout videoFrame;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // Views are reused: the holder stored in the tag saves the lookups when convertView is
            // recycled.
            if (convertView == null) {

                convertView = mInflater.inflate(R.layout.quick_discovey_card_layout, null);
                holder = new ViewHolder();
                holder.videoView = (TextureView)convertView.findViewById(R.id.video_view);
                holder.goButton = (ImageView)convertView.findViewById(R.id.go_image);
                holder.artistInfo = (ImageAndDoubleText)convertView.findViewById(R.id.artist_info);
                holder.thumbnail = (ImageView)convertView.findViewById(R.id.background);
                holder.main = (RelativeLayout)convertView.findViewById(R.id.card_relative);
                holder.videoFrame = (FrameLayout)convertView.findViewById(R.id.video_frame);
                holder.gear = (ImageView)convertView.findViewById(R.id.quick_settings);

                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            String artistUrl = "http://artistimages.videos.example/bio_" + Integer.toString(items.get(position).artistID) +".jpg";

            // Artist image scaled to an artistImageSize square, 200 px by default.
            Glide.with(context)
                .load(artistUrl)
                .override(artistImageSize, artistImageSize)
                .into(holder.artistInfo);

            holder.gear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showQuickPrefs();
                }
            });

            holder.artistInfo.setPrimaryText(items.get(position).artist);
            holder.artistInfo.setPrimaryTextColor(Color.parseColor("#009ACD"));
            holder.artistInfo.setSecondaryText(items.get(position).track);

            final int pos = position;

            // Opens the artist's bio only when the card has one, stopping the preview first.
            holder.artistInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(items.get(pos).hasBio) {
                        stopAllMedia();
                        ((Calrivik)getActivity()).openArtistBio(items.get(pos).artistID, items.get(pos).artist, items.get(pos).twitter);
                    }
                }
            });

            final String st = items.get(position).artist;
            // Card width is the screen width minus cardPadding, and the video area is 16:9 of that
            // width. For example, 1080 px minus 60 px gives 1020 by 573.
            int width = size.x - cardPadding;
            int height = (width * 9)/16;

            holder.main.getLayoutParams().width = width;
            holder.videoFrame.getLayoutParams().width = width;
            holder.videoFrame.getLayoutParams().height = height;
            holder.videoView.getLayoutParams().width = width;
            holder.videoView.getLayoutParams().height = height;
            holder.thumbnail.getLayoutParams().width = width;
            holder.thumbnail.getLayoutParams().height = height;

            // Starts playback: closes the activity's full player, shows Watch Now, sets isPlaying
            // and redraws so position 0 takes the playing branch below.
            holder.goButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((Calrivik)getActivity()).closeVideoPlayer();
                    fadeInWatchNow();
                    isPlaying = true;
                    flingContainer.cancelActiveCard();
                    arrayAdapter.notifyDataSetChanged();

                }
            });

            // The go button shows only on the top card while nothing plays; the playing branch
            // hides it.
            if(position == 0 && !isPlaying) {
                holder.goButton.setVisibility(View.VISIBLE);
            }

            if(position == 0 && isPlaying) {
                // A redraw while the top card's video already plays leaves it unlocked, as no
                // playMedia call would unlock it again.
                if(currentPlayer == CurrentPlayer.None) {
                    flingContainer.lockCardListener();
                    lockButtons();
                }
                // Copies the top card's genres and id for the like and skip scoring that follows a
                // swipe.
                genre1 = items.get(position).genreID_1;
                genre2 = items.get(position).genreID_2;
                genre3 = items.get(position).genreID_3;
                topVID = items.get(position).VID;

                holder.goButton.setVisibility(View.GONE);
                // The top card's countdown text, which setTimer writes.
                timerView = (TextView) convertView.findViewById(R.id.timer);

                // Preloads the card behind the top one as well, if there is one.
                prepareMediaPlayers(getAddress(items.get(position).VID), position + 1 < items.size() ? getAddress(items.get(position + 1).VID) : null);
                // playMedia compares each player's URL against topURL.
                topURL = getAddress(items.get(position).VID);

                holder.videoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                    @Override
                    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                        attachSurfaceToPlayer(st);
                        // The surface wraps this card's texture. playMedia starts the matching
                        // player on it if that player is already prepared.
                        topCardSurface = new Surface(surfaceTexture);
                        playMedia();
                    }

                    @Override
                    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
                    }

                    @Override
                    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                        return false;
                    }

                    @Override
                    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

                    }
                });
            }

            // Thumbnail with a loader placeholder, drawn for every card.
            String URL= getThumnailAddress(Integer.toString(items.get(position).VID));

            Glide.with(context)
                .load(URL)
                .placeholder(R.drawable.black_loader)
                .into(holder.thumbnail);

            return convertView;
        }
    }

    /**
     * Runs one page request: it resets the flags on the UI thread, fetches and parses on a
     * background thread, then adds the cards on the UI thread.
     */
    class DownloadQuickDiscoveryData extends AsyncTask<Integer, Void, List<ListElement>> {

        private static final int NUMBER_OF_ITEMS_TO_BE_CREATED_INDEX = 1;

        @Override protected void onPreExecute() {
            // The flag must be cleared before the background work starts, or retrieveItems would
            // read the previous page at once.
            jsonLoaded = false;
            isLoading = true;
        }

        @Override
        protected List<ListElement> doInBackground(Integer... params) {
            // getQuickDiscoveryData only starts the request; retrieveItems blocks until its
            // callback sets jsonLoaded.
            getQuickDiscoveryData();
            return retrieveItems(params[NUMBER_OF_ITEMS_TO_BE_CREATED_INDEX]);
        }

        @Override protected void onPostExecute(List<ListElement> result) {

            // Each add below then refreshes the stack.
            arrayAdapter.setNotifyOnChange(true);
            for (ListElement item : result) {
                synchronized (arrayAdapter) {
                    // Cards already in the adapter are skipped, so a page that repeats a card does
                    // not add it twice.
                    if (!arrayAdapter.contains(item)) {
                        arrayAdapter.add(item);
                    }
                }
            }
            isLoading = false;
        }
    }

    /**
     * Fades the Watch Now button from 30% to full opacity over two seconds; its alpha stays at 1
     * afterwards.
     */
    public void fadeInWatchNow(){
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(watchNow, "alpha", 0.3f, 1);
        fadeIn.setDuration(2000);

        final AnimatorSet mAnimationSet = new AnimatorSet();

        mAnimationSet.play(fadeIn);

        mAnimationSet.start();

    }

    /**
     * Keeps setTimer reposting itself; playMedia sets it and stopAllMedia clears it.
     */
    private boolean runTimer = false;
    /**
     * Every 500 ms shows the seconds left of a 15-second count for whichever player is playing. A
     * position of 6400 ms gives 15 - 6 = 9.
     */
    private Runnable setTimer = new Runnable() {
        @Override
        public void run() {

            if(primaryMediaPlayer != null)
            {
                if(primaryMediaPlayer.isPlaying() && getActivity() != null)
                {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(timerView != null)
                                timerView.setText(Integer.toString(15 - (primaryMediaPlayer.getCurrentPosition() / 1000)));
                        }
                    });
                }
            }
            if(secondaryMediaPlayer != null)
            {
                if(secondaryMediaPlayer.isPlaying() && getActivity() != null)
                {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(timerView != null)
                                timerView.setText(Integer.toString(15 - (secondaryMediaPlayer.getCurrentPosition() / 1000)));
                        }
                    });
                }
            }
            if(runTimer)
                mHandler.postDelayed(this, 500);
        }
    };

    public JSONObject getMixpanelParams(List<ListElement> items, int position) throws JSONException {
        // Builds props and stores it in the field for the event handlers. It holds the card's id,
        // artist and track, the three-letter language code and the saved quick_or_discover mode: 1
        // gives "quick", 0 gives "discover", and any other value, including the default 5, gives
        // an empty string.
        props = new JSONObject();
        props.put("VID", Integer.toString(items.get(position).VID));
        props.put("Artist", items.get(position).artist);
        props.put("Track", items.get(position).track);
        String isoLanguage = Locale.getDefault().getISO3Language();

        props.put("Language", isoLanguage);

        SharedPreferences pref =  getActivity().getSharedPreferences("UserCred", Context.MODE_PRIVATE);
        int num = pref.getInt("quick_or_discover", 5);

        String value = "";

        if(num == 1){
            value = "quick";
        }else if(num == 0){
            value = "discover";
        }

        props.put("quick_or_discover", value);



        return props;
    }

    public Map getFlurryParams(List<ListElement> items, int position) {


        // Builds videoParams and stores it in the field. It holds the card's details as strings,
        // the liked and explicit flags as "True" or "False", the language, a fixed "From" of 47
        // and the local time.
        videoParams = new HashMap<>();

        Time now = new Time();
        now.setToNow();
        String hours, minutes, seconds;

        // Each time part is zero-padded to two digits, so 9:05:07 becomes "09:05:07".
        if (now.hour < 10)
            hours = "0" + now.hour;
        else
            hours = Integer.toString(now.hour);
        if (now.minute < 10)
            minutes = "0" + now.minute;
        else
            minutes = Integer.toString(now.minute);
        if (now.second < 10)
            seconds = "0" + now.second;
        else
            seconds = Integer.toString(now.second);

        String time = hours + ":" + minutes + ":" + seconds;

        videoParams.put("VID", Integer.toString(items.get(position).VID));
        videoParams.put("Artist", items.get(position).artist);
        videoParams.put("Track", items.get(position).track);
        if(items.get(position).hasLiked)
            videoParams.put("HasLiked", "True");
        else
            videoParams.put("HasLiked", "False");
        if(items.get(position).explicit)
            videoParams.put("Explicit", "True");
        else
            videoParams.put("Explicit", "False");
        videoParams.put("LocalTime", time);

        String isoLanguage = Locale.getDefault().getISO3Language();

        videoParams.put("Language", isoLanguage);
        videoParams.put("From", Integer.toString(47));


        return videoParams;
    }

    public void showQuickDiscoveryPrefs(){

        // Ten rows, all checked at first. Checks and unchecks are tracked in seletedItems, and
        // both buttons only close the dialog.
        final CharSequence[] items = {"Genre 1","Genre 1","Genre 1","Genre 1","Genre 1","Genre 1","Genre 1","Genre 1","Genre 1","Genre 1"};
        boolean[] checkedItems = {true,true,true,true,true,true,true,true,true,true};
        ArrayList seletedItems=new ArrayList();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Set the dialog title
        builder.setTitle("Qd prefs")
                // Specify the list array, the items checked by default,
                // and the listener through which to receive callbacks when items are selected
                .setMultiChoiceItems(items, checkedItems,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int indexSelected, boolean isChecked) {
                                // Unchecking removes the index by value: Integer.valueOf selects
                                // remove(Object) rather than remove(int).
                                if (isChecked) {
                                    // If the user checked the item, add it to the selected items
                                    seletedItems.add(indexSelected);
                                } else if (seletedItems.contains(indexSelected)) {
                                    // Else, if the item is already in the array, remove it
                                    seletedItems.remove(Integer.valueOf(indexSelected));
                                }
                            }
                        })
                // Set the action buttons
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        Dialog dialog = builder.create();
        dialog.show();
    }

    public void showQuickPrefs(){

        // Rows are rebuilt on every opening from the genre names, colours and saved check states.
        // Row taps go to genreClick, which updates genrePrefsChecked at once. OK then pushes
        // unchecked genres down with genrePrefsAdd, and both buttons save the checked flags.
        item.clear();

        final String[] genreNames = {getString(R.string.genre_1), getString(R.string.genre_2), getString(R.string.genre_3),
                getString(R.string.genre_4), getString(R.string.genre_5), getString(R.string.genre_6), getString(R.string.genre_7),
                getString(R.string.genre_8), getString(R.string.genre_9), getString(R.string.genre_10), getString(R.string.genre_11),
                getString(R.string.genre_12),getString(R.string.genre_13), getString(R.string.genre_14), getString(R.string.genre_15),
                getString(R.string.genre_16), getString(R.string.genre_17), getString(R.string.genre_18), getString(R.string.genre_19),
                getString(R.string.genre_20), getString(R.string.genre_21), getString(R.string.genre_22), getString(R.string.genre_23),
                getString(R.string.genre_24), getString(R.string.genre_25), getString(R.string.genre_26)};


        final String[] colours = {"#fdc861", "#ff6c00", "#ecd40c", "#ffa800", "#00ce0f", "#38d64e", "#256596", "#2440ea",
                "#2c269a", "#cb5def", "#9a22c1", "#740996", "#f044da", "#cc0d4c", "#c94040", "#f62222", "#B499CC",
                "#cccbcc", "#454845", "#2ed26d", "#389AE4", "#09B673", "#F67373", "#EBB90C", "#aece40", "#000000"};



        // Loads the saved check states before the rows are built from genrePrefsChecked.
        getGenreChecked();

        for(int j = 0; j < genrePrefs.length; j++) {
            // genreNumber is kept 1-based beside each row because sortList moves rows out of genre
            // order. All three arrays hold 26 entries.
            item.add(new Item(genreNames[j], colours[j], genrePrefsChecked[j], j + 1));
        }

        sortList();

        adapter = new ArrayAdapter<Item>(
                getActivity(),
                R.layout.genre_prefs,
                R.id.genreName,
                item
        ){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // The base view sets the name from Item.toString. The code below sets the name
                // again along with the colour and check state, and attaches a click handler for
                // this row's position.
                View v = super.getView(position, convertView, parent);
                v.setTag(position);
                v.setOnClickListener(new genreClick(position));

                TextView tv = (TextView) v.findViewById(R.id.genreName);
                TextView color = (TextView) v.findViewById(R.id.colorView);
                CheckBox cb = (CheckBox) v.findViewById(R.id.genreCheckbox);
                color.setBackgroundColor(Color.parseColor(item.get(position).color));
                tv.setText(item.get(position).text);
                cb.setChecked(item.get(position).checked);


                return v;
            }
        };

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder.setTitle(getString(R.string.title_section6));

        alertDialogBuilder
            .setCancelable(false)
            .setPositiveButton(getString(R.string.no_video_positive),new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    genrePrefsAdd();
                    saveGenreChecked(genrePrefsChecked);
                }
            })
            .setNegativeButton(getString(R.string.no_video_negative), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    saveGenreChecked(genrePrefsChecked);
                }
            }).setAdapter(adapter, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int number){

                }
            });

        AlertDialog alertDialog = alertDialogBuilder.create();
        // Cancelling by tapping outside runs neither button handler, so nothing is saved.
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * Sets the score of each unchecked genre to -2000. getNextGenres then shifts all scores by
     * 2001, so with checked genres at 1, an unchecked genre weighs 1 against 2002 for each checked
     * one.
     */
    public void genrePrefsAdd(){
        for(int j = 0; j < genrePrefs.length; j++){
            if(item.get(j).checked == false){
                genreScores[item.get(j).genreNumber - 1] = -2000;
            }
        }
    }

    /**
     * Row tap handler, bound to the row position at draw time.
     */
    public class genreClick implements View.OnClickListener{

        private int position;

        public genreClick(int position){
            this.position = position;
        }

        @Override
        public void onClick(View v) {

            // Unchecking is refused while three or fewer genres are checked, so at least three
            // stay checked. With four checked, one more can be unchecked; after that a warning
            // shows instead. Checking is always allowed.
            if (moreThanThree(item) == false && item.get(position).checked == true){
                new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                        .setTitleText(getString(R.string.hold_up))
                        .setContentText(getString(R.string.select3))
                        .setConfirmText(getString(R.string.no_video_positive))
                        .show();
            }else{
                item.get(position).checked = !item.get(position).checked;
                Log.v("Quick discovery test", Integer.toString(item.get(position).genreNumber));
                // genrePrefsChecked is indexed by genre number, not by row position, because the
                // rows are sorted.
                genrePrefsChecked[item.get(position).genreNumber-1] = item.get(position).checked;
                // A genre checked again gets back at least the lowest score of the other checked
                // genres, out of the -2000 genrePrefsAdd gave it.
                if (item.get(position).checked) {
                    int genre = item.get(position).genreNumber - 1;
                    int lowest = Integer.MAX_VALUE;
                    for (int j = 0; j < genreScores.length; j++) {
                        if (j != genre && genrePrefsChecked[j] && genreScores[j] < lowest) {
                            lowest = genreScores[j];
                        }
                    }
                    genreScores[genre] = Math.max(genreScores[genre], lowest);
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Counts checked rows; returns true only for four or more.
     */
    public boolean moreThanThree(List<Item> items){
        int checkedCount = 0;
        for(Item item: items){
            if(item.checked){
                checkedCount += 1;
            }
        }
        return checkedCount > 3;
    }

    public void saveGenreChecked(boolean[] genreChecked) {

        // Same one-level nesting as saveGenreScores, undone by getGenreChecked. commit writes
        // synchronously.
        JSONArray genreJson = new JSONArray(Arrays.asList(genreChecked));
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = sharedPref.edit();
        String saveList = genreJson.toString();
        editor.putString("genre_checked", saveList);
        editor.commit();
    }

    public void getGenreChecked(){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String list = pref.getString("genre_checked", "null");

        if(!list.equals("null")) {
            try {
                list = list.substring(1,list.length() - 1);
                JSONArray genreArray = new JSONArray(list);
                for(int j = 0; j < genreArray.length(); j++){
                    // optBoolean gives false for an entry that is not a boolean; genres beyond the
                    // saved length keep their current flag.
                    genrePrefsChecked[j] = genreArray.optBoolean(j);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Orders rows by genre name, ignoring case. Equal names compare as 0, and Collections.sort is
     * stable, so such rows keep their genre order.
     */
    public void sortList(){
        Collections.sort(item, new Comparator() {

            public int compare(Object o1, Object o2) {

                String x1 = ((Item) o1).toString();
                String x2 = ((Item) o2).toString();
                int sComp = x1.compareToIgnoreCase(x2);

                if (sComp != 0) {
                    return sComp;
                }

                return 0;
            }});
    }

    /**
     * One genre row. checked is its only mutable field, flipped by genreClick, and toString
     * returns the name, which the ArrayAdapter shows and sortList compares.
     */
    public static class Item{

        public final String text;
        public final String color;
        public final int genreNumber;
        public boolean checked;

        public Item(String text, String color, boolean checked, int genreNumber) {
            this.genreNumber = genreNumber;
            this.text = text;
            this.color = color;
            this.checked = checked;
        }

        @Override
        public String toString() {
            return text;
        }
    }

}
