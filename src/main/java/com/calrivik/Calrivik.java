/*
 * Runs the app's main screen. Every screen goes into R.id.container through show(), which is
 * reached from the launching intent, the nav bar, the menu, EventBus events and the login
 * callbacks. A video plays in the draggable panel: the first playVideo builds the panel, and every
 * later one only refreshes its lower list. play() reuses a single MediaPlayer, and the prepared
 * flag keeps the mc* controls and the media-button receiver away from it until onPrepared. Sharing
 * looks the video up locally, or else fetches it from the server off the main thread, then
 * continues on the UI thread.
 */
package com.calrivik;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.flurry.android.FlurryAgent;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.nineoldandroids.view.ViewHelper;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;

import events.Customize;
import events.MessengerShare;
import events.OpenFragment;
import events.OpenPopups;
import events.WhatsAppShare;

import fragments.AddTagsDialog;
import fragments.CreatePlaylistDialog;
import fragments.DiscoverFragment;
import fragments.EmailLoginFragment;
import fragments.GenresFragment;
import fragments.InfiniteList;
import fragments.LoginDialogFragment;
import fragments.LoginFragment;
import fragments.LoginFragmentChina;
import fragments.QuickDiscoveryFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.AppStartChecker;
import utils.GUIHelper;
import utils.LoginHelper;
import utils.PhoneProfiler;
import utils.Points;
import utils.ScrollTabHolder;
import utils.ScrollTabHolderFragment;

import video.DraggableListener;
import video.DraggablePanel;
import video.MusicIntentReceiver;

/**
 * The launcher activity: hosts the screens in R.id.container, the bottom nav bar, the login flow
 * and the video panel, whose one MediaPlayer it owns.
 */
public class Calrivik extends FragmentActivity implements DraggableListener, View.OnClickListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * An intent with this action makes onCreate start the Facebook login instead of showing the
     * login screen.
     */
    static final String ACTION_FBLOGIN = "com.calrivik.intent.action.FBLOGIN";
    /**
     * An opaque colour marking the selected nav item in setNavBarColours and the indicator of the
     * artist page tabs.
     */
    static final int ACCENT = Color.argb(255, 234, 43, 89);
    // each nav item's icon and label
    static final int[] NAV = {R.id.homeIcon, R.id.home, R.id.discoverIcon, R.id.discover,
            R.id.quickIcon, R.id.quick, R.id.profileIcon, R.id.profile};

    /**
     * It stays uninitialised until the first playVideo, and closeVideoPlayer hides it with GONE
     * rather than tearing it down.
     */
    public DraggablePanel draggablePanel;
    /**
     * Null until the first playVideo; once set, playVideo skips building the panel and only
     * updates this fragment's list.
     */
    private SimilarTooFragment similarToo;
    /**
     * Created on the first play() and then reused: each play resets it, closeVideoPlayer only
     * resets it, and onDestroy releases it.
     */
    private MediaPlayer player;
    /**
     * The last surface VideoFragment passed to storeSurface, kept so that play() can hand it to
     * the reset player.
     */
    private Surface surface;
    // true once prepared: only then may the mc* controls reach the player
    private boolean prepared;
    /**
     * The last percentage reported by onBufferingUpdate; play() sets it back to 0 for each new
     * video.
     */
    private int buffered;
    /**
     * A copy of the list given to playVideo; the SKIP action and share() look items up in it.
     */
    private List<ListElement> playList;
    /**
     * The index in playList of the item last requested; SKIP plays the one after it.
     */
    private int playPosition;
    /**
     * The item last passed to play(), which share() checks before anything else.
     */
    private ListElement current;
    /**
     * The action bar colour for non-genre titles; it starts as bar_dark and a Customize event can
     * replace it for later titles.
     */
    private int barColour;
    /**
     * Facebook routes login results through this manager, which gets them only because
     * onActivityResult forwards them.
     */
    private CallbackManager callbackManager = CallbackManager.Factory.create();
    private MixpanelAPI mixpanel;
    private final OkHttpClient client = new OkHttpClient();

    /**
     * Media-button actions go through the mc* methods, so they do nothing before the player is
     * prepared. SKIP is ignored on the last item: with 3 items at position 2, 2 + 1 < 3 is false.
     */
    private final BroadcastReceiver controls = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(MusicIntentReceiver.SERVICE_PLAY)) {
                mcStart();
            } else if (action.equals(MusicIntentReceiver.SERVICE_PAUSE)) {
                mcPause();
            } else if (action.equals(MusicIntentReceiver.SERVICE_TOGGLE)) {
                if (mcIsPlaying()) {
                    mcPause();
                } else {
                    mcStart();
                }
            } else if (action.equals(MusicIntentReceiver.SERVICE_STOP)) {
                closeVideoPlayer();
            } else if (action.equals(MusicIntentReceiver.SERVICE_SKIP) && playList != null
                    && playPosition + 1 < playList.size()) {
                // similarToo already exists at this point, so playVideo only refreshes the lower
                // list and plays.
                playVideo(playList, playPosition + 1, 0);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        draggablePanel = (DraggablePanel) findViewById(R.id.draggablePanel);
        barColour = getResources().getColor(R.color.bar_dark);
        // Both the icon and the label of each pair get the same handler, and onClick treats the
        // two ids alike.
        for (int id : NAV) {
            findViewById(id).setOnClickListener(this);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(MusicIntentReceiver.SERVICE_PLAY);
        filter.addAction(MusicIntentReceiver.SERVICE_PAUSE);
        filter.addAction(MusicIntentReceiver.SERVICE_TOGGLE);
        filter.addAction(MusicIntentReceiver.SERVICE_STOP);
        filter.addAction(MusicIntentReceiver.SERVICE_SKIP);
        // This stays registered for the activity's whole life and is unregistered in onDestroy.
        registerReceiver(controls, filter);

        AppStartChecker checker = new AppStartChecker();
        // The checker is given this activity before checkAppStart runs.
        checker.AppStartSetup(this);
        checker.checkAppStart();
        // the daily points need the credentials
        if (getSharedPreferences("UserCred", MODE_PRIVATE).getBoolean("loggedIn", false)) {
            new Points().appOpened(this);
        }

        // The launching intent chooses the first screen: search results, the Facebook login, home
        // directly when noPopup is set, or the login screen, which is the China variant when the
        // default locale's country is CN.
        Intent intent = getIntent();
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            search(intent.getCharSequenceExtra("query").toString());
        } else if (ACTION_FBLOGIN.equals(intent.getAction())) {
            facebookLogin();
        } else if (intent.getBooleanExtra("noPopup", false)) {
            openHome();
        } else {
            // the login screen; it moves a logged-in user on after its splash
            show("CN".equals(Locale.getDefault().getCountry()) ? new LoginFragmentChina() : new LoginFragment(), null, false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Flurry and EventBus are started here and stopped in onStop, so the onEventMainThread
        // handlers receive events only between onStart and onStop.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(controls);
        if (player != null) {
            player.release();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the FacebookCallback registered in facebookLogin would never be
        // called.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        // 0 is the Google+ sign-in resolution LoginFragment starts on this activity
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.container);
        if (requestCode == 0 && shown instanceof LoginFragment) {
            shown.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu has one item, which is why onOptionsItemSelected does not check which item was
        // chosen.
        menu.add(R.string.genres);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // "Genres" is the only item
        show(new GenresFragment(), null, true);
        return true;
    }

    private void facebookLogin() {
        // The SDK must be initialised before LoginManager is used.
        FacebookSdk.sdkInitialize(getApplicationContext());
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                Profile profile = Profile.getCurrentProfile();
                // If the SDK has no current profile yet, the name falls back to blank.
                String name = profile == null ? "" : profile.getName();
                ((BaseApplication) getApplication()).setFacebookLogin(true);
                // the home feed opens once LoginHelper has stored the credentials
                getSharedPreferences("UserCred", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(Calrivik.this);
                // The Facebook user id and the URI-encoded name go into the login request, and the
                // email parameter is left blank. LoginHelper gets this activity, and its stored
                // credentials trigger onSharedPreferenceChanged.
                new LoginHelper().getLoginToken(getString(R.string.server_address) + "?type=1&logintype=facebook&fbuserid="
                        + result.getAccessToken().getUserId() + "&name=" + Uri.encode(name) + "&email=", name, Calrivik.this);
            }

            @Override
            public void onCancel() {
                // Whether the login is cancelled or fails, the user still ends up on the home
                // feed.
                openHome();
            }

            @Override
            public void onError(FacebookException e) {
                Log.v("facebook login", e.toString());
                openHome();
            }
        });
        // This opens the Facebook login UI; its result comes back through onActivityResult and
        // callbackManager.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sP, String key) {
        // The listener removes itself on the first loggedIn change, so home opens once per login
        // and changes to other keys are ignored.
        if ("loggedIn".equals(key)) {
            sP.unregisterOnSharedPreferenceChangeListener(this);
            openHome();
        }
    }

    private void openHome() {
        SharedPreferences sP = getSharedPreferences("UserCred", MODE_PRIVATE);
        // the first start after login scans the phone's music first
        if (sP.getBoolean("loggedIn", false) && !sP.getBoolean("hasScanned", false)) {
            // MusicScan starts on top, while the home feed is still put in place underneath for
            // when the user returns.
            startActivity(new Intent(this, MusicScan.class));
        }
        Bundle bundle = new Bundle();
        bundle.putInt("type", 17);
        show(new InfiniteList(), bundle, false);
        // Title(0) matches no case, so the bar shows the app name in barColour.
        Title(0);
    }

    /**
     * With back false, the whole back stack is cleared and the fragment becomes the root screen,
     * as the nav bar destinations are. With back true, it is pushed so that Back returns to the
     * previous screen. The nav bar and action bar are always shown again and a visible video panel
     * is minimised, because full-screen video may have hidden them.
     */
    private void show(Fragment fragment, Bundle args, boolean back) {
        fragment.setArguments(args);
        showNavBar();
        showActionBar(true);
        if (draggablePanel.getVisibility() == View.VISIBLE) {
            draggablePanel.minimize();
        }
        FragmentManager fm = getSupportFragmentManager();
        if (!back) {
            // The pop is queued before the replace below, so the new fragment replaces whatever
            // the cleared stack leaves.
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        FragmentTransaction transaction = fm.beginTransaction().replace(R.id.container, fragment);
        if (back) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Any id other than the home, discover and quick pairs falls through to the profile
        // screen.
        if (id == R.id.homeIcon || id == R.id.home) {
            openHome();
        } else if (id == R.id.discoverIcon || id == R.id.discover) {
            show(new DiscoverFragment(), null, false);
        } else if (id == R.id.quickIcon || id == R.id.quick) {
            show(new QuickDiscoveryFragment(), null, false);
            setNavBarColours(R.id.quickIcon, R.id.quick);
            title(getString(R.string.quick_discovery), barColour, Color.WHITE);
        } else {
            show(new UserProfileFragment(), null, false);
        }
    }

    /**
     * 1 to 26 are genre ids; 28 Fresh, 29 Trending, 31 Genres, 35 Profile, 36 Discover,
     * 38 Featured; anything else shows the app name.
     */
    public void Title(int code) {
        // A genre code uses that genre's colour for the bar and white text, except genre 26, whose
        // text takes genre 27's colour. For example, Title(5) shows string genre_5 on
        // GenreColour(5). The string is found by name at runtime, so a missing genre_N resource
        // makes getString fail.
        if (code >= 1 && code <= 26) {
            int text = code == 26 ? GUIHelper.GenreColour(this, 27) : Color.WHITE;
            title(getString(getResources().getIdentifier("genre_" + code, "string", getPackageName())),
                    GUIHelper.GenreColour(this, code), text);
            return;
        }
        int name = R.string.app_name;
        switch (code) {
            case 28:
                name = R.string.title_section2;
                break;
            case 29:
                name = R.string.title_section3;
                break;
            case 31:
                name = R.string.genres;
                break;
            case 35:
                name = R.string.profile;
                break;
            case 36:
                name = R.string.discover;
                break;
            case 38:
                name = R.string.featured;
                break;
        }
        // Any other code, such as 0 or 27, shows app_name in barColour.
        title(getString(name), barColour, Color.WHITE);
    }

    private void title(String title, int colour, int textColour) {
        SpannableString s = new SpannableString(title);
        // The span covers the whole title, so the given text colour applies to all of it.
        s.setSpan(new ForegroundColorSpan(textColour), 0, s.length(), 0);
        getActionBar().setTitle(s);
        getActionBar().setBackgroundDrawable(new ColorDrawable(colour));
    }

    public void showActionBar(boolean show) {
        if (show) {
            getActionBar().show();
        } else {
            getActionBar().hide();
        }
    }

    /**
     * The video's full screen, for which VideoFragment hides the nav bar first (also before a
     * rotation it requests has come): immersive; otherwise the system bars come back.
     */
    void showHideUI(boolean b) {
        View decor = getWindow().getDecorView();
        if (findViewById(R.id.navBar).getVisibility() != View.VISIBLE) {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            showActionBar(false);
        } else {
            // SYSTEM_UI_FLAG_VISIBLE clears the immersive flags; the action bar is shown again
            // only by show() or showActionBar(true).
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    public void setNavBarColours(int iconId, int itemId) {
        // Every item is reset to white first, so only one item carries the accent.
        setNavWhite();
        ((ImageView) findViewById(iconId)).setColorFilter(ACCENT);
        ((TextView) findViewById(itemId)).setTextColor(ACCENT);
    }

    public void setNavWhite() {
        // NAV holds pairs: each even index is an icon and the next index is its label, hence the
        // step of 2.
        for (int i = 0; i < NAV.length; i += 2) {
            ((ImageView) findViewById(NAV[i])).setColorFilter(Color.WHITE);
            ((TextView) findViewById(NAV[i + 1])).setTextColor(Color.WHITE);
        }
    }

    public void hideNavBar() {
        findViewById(R.id.navBar).setVisibility(View.GONE);
    }

    void showNavBar() {
        findViewById(R.id.navBar).setVisibility(View.VISIBLE);
    }

    public void search(String query) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", 21);
        bundle.putBoolean("search", true);
        // The query is trimmed and percent-encoded before it goes to InfiniteList, and the result
        // screen is pushed onto the back stack.
        bundle.putString("searchInfo", Uri.encode(query.trim()));
        show(new InfiniteList(), bundle, true);
        title(getString(R.string.search_results), barColour, Color.WHITE);
    }

    public void openArtistBio(int artistId, String artist, String twitter) {
        // ArtistPage copies these arguments into the bundle of each of its tabs.
        Bundle bundle = new Bundle();
        bundle.putInt("artistId", artistId);
        bundle.putString("artist", artist);
        show(new ArtistPage(), bundle, true);
        title(artist, barColour, Color.WHITE);
    }

    public void showEmailLogin(String email, String password) {
        Bundle bundle = new Bundle();
        bundle.putString("email", email);
        bundle.putString("password", password);
        // The email and password are passed to the email login screen as arguments, and the screen
        // is pushed so Back returns here.
        show(new EmailLoginFragment(), bundle, true);
    }

    public void playVideo(List<ListElement> list, int position, int type) {
        // The list is copied, so later changes by the caller do not affect SKIP or share().
        playList = new ArrayList<>(list);
        playPosition = position;
        if (similarToo != null) {
            sAddVideo(similarToo.getSingle(list, position));
            return;
        }
        similarToo = new SimilarTooFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        // The cast needs getSingle to return an ArrayList at runtime; otherwise a
        // ClassCastException is thrown here.
        bundle.putSerializable("singleItem", (ArrayList<ListElement>) similarToo.getSingle(list, position));
        similarToo.setArguments(bundle);
        draggablePanel.setFragmentManager(getSupportFragmentManager());
        draggablePanel.setTopFragment(new VideoFragment());
        draggablePanel.setBottomFragment(similarToo);
        // The top view has a 16:9 height from the screen width; on a 1080 px wide screen this is
        // 1080 * 9 / 16 = 607 px after integer division.
        draggablePanel.setTopViewHeight(getResources().getDisplayMetrics().widthPixels * 9 / 16);
        draggablePanel.setDraggableListener(this);
        draggablePanel.initializeView();
        play(list.get(position));
    }

    void sAddVideo(List<ListElement> single) {
        similarToo.updateListView(single);
        // Whatever element getSingle put first is the one played; an empty list would throw.
        play(single.get(0));
    }

    private void play(ListElement item) {
        current = item;
        draggablePanel.setVisibility(View.VISIBLE);
        draggablePanel.maximize();
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnErrorListener(this);
            player.setOnBufferingUpdateListener(this);
        }
        // reset() returns the player to the idle state so setDataSource is allowed again. prepared
        // stays false until onPrepared, which keeps the mc* controls inert during preparation.
        player.reset();
        prepared = false;
        buffered = 0;
        try {
            // The source is media_address + yid + "_" + the name of the quality constant from
            // PhoneProfiler + ".mp4".
            player.setDataSource(getString(R.string.media_address) + item.yid + "_"
                    + new PhoneProfiler().videoQuality(this).name() + ".mp4");
            // The surface may still be null here; a surface stored later through storeSurface is
            // attached then.
            player.setSurface(surface);
            player.prepareAsync();
        } catch (IOException e) {
            // A failed setDataSource is only logged, and the recent-videos entry, the play counter
            // and the points below are still recorded.
            Log.v("player", e.toString());
        }
        new RecentVideos().add(this, item.VID);
        SharedPreferences sP = getSharedPreferences("UserCred", MODE_PRIVATE);
        // The per-user play count in UserCred is read, incremented and written with apply().
        sP.edit().putInt("videosPlayed", sP.getInt("videosPlayed", 0) + 1).apply();
        new Points().addPoints(getString(R.string.server_address), Points.VIDEO_PLAY, this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Playback starts as soon as preparation finishes.
        mp.start();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        prepared = false;
        // Returning true reports the error as handled, so MediaPlayer does not go on to its
        // completion callback.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        buffered = percent;
    }

    public void closeVideoPlayer() {
        if (player != null) {
            // The player object is kept for reuse, and similarToo remains set, so the next
            // playVideo reuses the existing panel.
            player.reset();
        }
        prepared = false;
        draggablePanel.setVisibility(View.GONE);
    }

    void maximizePanel() {
        draggablePanel.maximize();
    }

    void storeSurface(Surface s) {
        surface = s;
        if (player != null) {
            // A player that already exists switches to the new surface at once.
            player.setSurface(s);
        }
    }

    void mcStart() {
        // Each mc* method does nothing, or reports 0 or false, while prepared is false, because
        // MediaPlayer rejects these calls before preparation.
        if (prepared) {
            player.start();
        }
    }

    void mcPause() {
        if (prepared) {
            player.pause();
        }
    }

    int mcGetDuration() {
        return prepared ? player.getDuration() : 0;
    }

    int mcGetCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    void mcSeekTo(int pos) {
        if (prepared) {
            player.seekTo(pos);
        }
    }

    boolean mcIsPlaying() {
        return prepared && player.isPlaying();
    }

    int mcGetBufferPercentage() {
        // While prepared is false this reports 0 buffered.
        return prepared ? buffered : 0;
    }

    boolean mcCanPause() {
        return prepared;
    }

    boolean mcCanSeekBackward() {
        return prepared;
    }

    boolean mcCanSeekForward() {
        return prepared;
    }

    @Override
    public void onMaximized() {
    }

    @Override
    public void onMinimized() {
    }

    @Override
    public void onClosedToLeft() {
        // Swiping the panel off either side stops the video the same way the STOP action does.
        closeVideoPlayer();
    }

    @Override
    public void onClosedToRight() {
        closeVideoPlayer();
    }

    public void mixpanelVideoLike(int vid) {
        JSONObject props = new JSONObject();
        try {
            props.put("vid", vid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The event carries the property vid with the video's id.
        mixpanelGeneral("Video Like", props);
    }

    public void mixpanelGeneral(String event, JSONObject props) {
        if (mixpanel == null) {
            // The Mixpanel instance is created on the first tracked event, with the token kept in
            // CreatePlaylistDialog.
            mixpanel = MixpanelAPI.getInstance(this, CreatePlaylistDialog.MIXPANEL_TOKEN);
        }
        mixpanel.track(event, props);
    }

    /**
     * EventBus delivers onEventMainThread handlers on the main thread. Only the add-tags popup is
     * handled here; a logged-out user gets the login dialog with a message instead, under the same
     * tag.
     */
    public void onEventMainThread(OpenPopups event) {
        if (event.getPopupType() != OpenPopups.ADD_TAGS_POPUP) {
            return;
        }
        Bundle bundle = new Bundle();
        DialogFragment dialog;
        if (getSharedPreferences("UserCred", MODE_PRIVATE).getBoolean("loggedIn", false)) {
            bundle.putInt("vid", event.getVid());
            dialog = new AddTagsDialog();
        } else {
            bundle.putString("message", getString(R.string.login_to_like));
            dialog = new LoginDialogFragment();
        }
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), "tags");
    }

    public void onEventMainThread(OpenFragment event) {
        // Only HOME_FRAGMENT is handled; other fragment types are ignored here.
        if (event.getFragmentType() == OpenFragment.HOME_FRAGMENT) {
            openHome();
        }
    }

    public void onEventMainThread(WhatsAppShare event) {
        // true selects the WhatsApp intent and false selects the Messenger dialog.
        share(event.getVid(), true);
    }

    public void onEventMainThread(MessengerShare event) {
        share(event.getVid(), false);
    }

    // Shares the video with this vid: the playing one, one of the kept list, or else the
    // backend's (type 36 answers the video itself first).
    private void share(int vid, final boolean whatsApp) {
        if (current != null && current.VID == vid) {
            share(current.artist, current.track, current.idenc, whatsApp);
            return;
        }
        if (playList != null) {
            for (ListElement item : playList) {
                if (item.VID == vid) {
                    share(item.artist, item.track, item.idenc, whatsApp);
                    return;
                }
            }
        }
        // The request asks for one item, and the response must be a JSON array whose first object
        // holds artist, track and idenc. Otherwise the JSONException is logged and nothing is
        // shared.
        String url = getString(R.string.server_address) + "?type=36&vid=" + vid + "&current=0&amount=1&encoded=true";
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.v("share", e.toString());
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    final JSONObject video = new JSONArray(response.body().string()).getJSONObject(0);
                    final String artist = video.getString("artist");
                    final String track = video.getString("track");
                    final String idenc = video.getString("idenc");
                    // OkHttp runs this callback off the main thread, so starting the dialog or the
                    // intent has to move to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            share(artist, track, idenc, whatsApp);
                        }
                    });
                } catch (JSONException e) {
                    Log.v("share", e.toString());
                }
            }
        });
    }

    private void share(String artist, String track, String idenc, boolean whatsApp) {
        if (!whatsApp) {
            // Messenger gets a link share titled "artist - track", whose link is built from idenc.
            FacebookSdk.sdkInitialize(getApplicationContext());
            MessageDialog.show(this, new ShareLinkContent.Builder()
                    .setContentTitle(artist + " - " + track)
                    .setContentUrl(Uri.parse("http://ror.mx/" + idenc)).build());
            return;
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        // The intent is limited to the WhatsApp package; when that package is missing, the
        // exception is caught and the user gets a toast.
        share.setPackage("com.whatsapp");
        share.putExtra(Intent.EXTRA_TEXT, "Check out " + artist + " - " + track + " @calrivik http://ror.mx/" + idenc);
        try {
            startActivity(share);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.no_whatsapp, Toast.LENGTH_LONG).show();
        }
    }

    public void onEventMainThread(Customize event) {
        // option 0 (a new profile picture) has nothing to update here
        if (!TextUtils.isEmpty(event.getColor())) {
            // Color.parseColor throws on a malformed string. The new colour is kept in barColour,
            // so titles set later also use it.
            barColour = Color.parseColor(event.getColor());
            getActionBar().setBackgroundDrawable(new ColorDrawable(barColour));
        }
        // setStatusBarColor exists only from API 21 on, so older devices keep their status bar.
        if (!TextUtils.isEmpty(event.getColorDark()) && Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(Color.parseColor(event.getColorDark()));
        }
    }

    /**
     * The artist page: the bio (ArtistInfoFragment) and the artist's videos (SmallListFragment
     * type 24) in tabs whose lists scroll under a header with the artist's name.
     */
    public static class ArtistPage extends Fragment implements ScrollTabHolder, ViewPager.OnPageChangeListener {

        private View header;
        private ViewPager pager;
        /**
         * Pages are recorded by position when the adapter creates them, so onPageSelected can
         * align whichever page becomes visible.
         */
        private SparseArrayCompat<ScrollTabHolder> holders = new SparseArrayCompat<ScrollTabHolder>();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.artist_page, container, false);
            header = view.findViewById(R.id.artistHeader);
            ((TextView) view.findViewById(R.id.artistName)).setText(getArguments().getString("artist"));
            pager = (ViewPager) view.findViewById(R.id.artistPager);
            pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
                @Override
                public CharSequence getPageTitle(int position) {
                    return getString(position == 0 ? R.string.artist_bio : R.string.artist_videos);
                }

                @Override
                public int getCount() {
                    return 2;
                }

                @Override
                public Fragment getItem(int position) {
                    // Each tab gets a copy of the page arguments plus its own position and type
                    // 24; the position lets onScroll ignore tabs that are not showing.
                    Bundle b = new Bundle(getArguments());
                    b.putInt("position", position);
                    b.putInt("type", 24);
                    ScrollTabHolderFragment page = position == 0 ? new ArtistInfoFragment() : new SmallListFragment();
                    page.setArguments(b);
                    page.setScrollTabHolder(ArtistPage.this);
                    holders.put(position, page);
                    return page;
                }
            });
            PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) view.findViewById(R.id.artistTabs);
            tabs.setShouldExpand(true);
            tabs.setIndicatorColor(ACCENT);
            tabs.setViewPager(pager);
            // The tab strip takes over the pager's listener and forwards page events to this
            // fragment.
            tabs.setOnPageChangeListener(this);
            return view;
        }

        @Override
        public void onPageSelected(int position) {
            ScrollTabHolder holder = holders.get(position);
            if (holder != null) {
                // The visible header height is its height plus its negative translation, e.g. 300
                // - 120 = 180; the page then scrolls its list to match.
                holder.adjustScroll((int) (header.getHeight() + ViewHelper.getTranslationY(header)));
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount,
                             int pagePosition) {
            View first = view.getChildAt(0);
            if (pager.getCurrentItem() != pagePosition || first == null) {
                return;
            }
            // rows are taken as tall as the first; the header placeholder is header_height
            int scrollY = -first.getTop() + firstVisibleItem * first.getHeight()
                    + (firstVisibleItem >= 1 ? header.getHeight() : 0);
            // Worked example: with first row top -20, row height 100, index 2 and header 300,
            // scrollY is 20 + 200 + 300 = 520. The translation is clamped so the header never
            // moves up more than min_header_height.
            ViewHelper.setTranslationY(header, Math.max(-scrollY,
                    -getResources().getDimensionPixelSize(R.dimen.min_header_height)));
        }

        @Override
        public void adjustScroll(int scrollHeight) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
