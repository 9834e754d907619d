/*
 * Robolectric tests that drive the home activity's video player the way a user would, then check
 * what plays, what the panel and controller show, and what gets recorded. Before each test,
 * device() installs a media info provider that appends every requested data source to streams, so
 * tests can compare the newest entry with the address stream() builds from a video's yid. Each
 * test starts with home(), most then call playFirstRow(), and then they act through clicks,
 * broadcasts, swipe(), rotate() and tilt(). Waiting is done with idle(), idleUntil or settle(),
 * because list loads, dialogs and panel animations finish on later looper turns.
 */
package com.calrivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import fragments.InfiniteList;
import fragments.LoginDialogFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import utils.PhoneProfiler;
import utils.Points;
import video.DraggablePanel;
import video.VideoControllerView;

// real layout and drawing: the panel's animations move on in draw()
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerTest extends AppTest {

    // the stream addresses the device was asked to play
    private final List<DataSource> streams = new ArrayList<>();

    /**
     * Runs before each test, so streams only holds sources asked for during the current test.
     */
    @Before
    public void device() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            streams.add(source);
            // Every source reports 60000 ms with no preparation delay, which is why the
            // controller's total time reads 1:00.
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        // the accelerometer VideoFragment's orientation listener reads
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    @Test
    public void aListRowOpensThePanelPlayingItWithItsBarAndSimilarVideos() throws Exception {
        Calrivik activity = home(true);
        // The one-item type=11 page is the first home row; its yid and vid say what should play
        // and which similar list to expect.
        JSONObject first = api("type=11&current=0&amount=1").getJSONObject(0);
        ListView similar = playFirstRow(activity);
        assertEquals(stream(first.getString("yid")), streams.get(streams.size() - 1));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.drag_view) instanceof VideoFragment);
        assertTrue(activity.draggablePanel.isMaximized());
        JSONArray expected = api("type=36&vid=" + first.getInt("vid") + "&current=0&amount=30");
        // The list has one more row than the API returned, so waiting for that count means the
        // first similar page has been added.
        idleUntil(() -> similar.getCount() == expected.length() + 1);
        for (int i = 0; i < expected.length(); i++) {
            assertEquals(expected.getJSONObject(i).getInt("vid"), ((ListElement) similar.getItemAtPosition(i)).VID);
        }
        View top = similar.getChildAt(0);
        assertEquals(first.getString("artist"), text(top, R.id.artist));
        assertEquals(first.getString("track"), text(top, R.id.track));
        ImageButton like = (ImageButton) activity.draggablePanel.findViewById(R.id.like);
        // A user who has just signed up has liked nothing, so the button starts with the not-liked
        // drawable.
        assertEquals(R.drawable.like_not_liked, shadowOf(like.getDrawable()).getCreatedFromResId());

        activity.draggablePanel.findViewById(R.id.share).performClick();
        // The share button opens a dialog titled with share_title straight away, while the
        // overflow menu's first item opens add_to_playlist only after idling.
        assertEquals(activity.getString(R.string.share_title), dialogTitle());
        top.findViewById(R.id.overflow_button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        idleUntil(() -> activity.getString(R.string.add_to_playlist).equals(dialogTitle()));

        // paging by 30: near the end of the list the next 30 follow
        JSONArray both = api("type=36&vid=" + first.getInt("vid") + "&current=0&amount=60");
        // Selecting row 29, the last row of the first page of 30, makes the list fetch the next
        // 30; 61 rows and a match with the 60-item request show the pages join in order without
        // gaps or repeats.
        similar.setSelection(29);
        idleUntil(() -> similar.getCount() == 60 + 1);
        for (int i = 0; i < 60; i++) {
            assertEquals(both.getJSONObject(i).getInt("vid"), ((ListElement) similar.getItemAtPosition(i)).VID);
        }
    }

    @Test
    public void theSimilarListStopsLoadingOnAnErrorPage() throws Exception {
        Calrivik activity = home(false);
        // Similar-video requests are made to fail through broken; the test passes only if
        // isLoading drops back to false, so a failed page must not leave the list stuck loading.
        broken("type=36&", 200);
        activity.findViewById(R.id.container).findViewById(R.id.img01).performClick();
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.second_view) != null);
        SimilarTooFragment similar = (SimilarTooFragment) activity.getSupportFragmentManager().findFragmentById(R.id.second_view);
        idleUntil(() -> similar.getView() != null && !similar.isLoading);
    }

    @Test
    public void theControllerPlaysPausesSeeksShowsTimesAndTogglesFullScreen() throws Exception {
        Calrivik activity = home(false);
        playFirstRow(activity);
        ViewGroup videoContainer = (ViewGroup) activity.findViewById(R.id.videoContainer);
        View texture = activity.findViewById(R.id.textureView);
        texture.performClick();
        // Tapping the texture shows the controller; its children are used by index: 0 play/pause,
        // 1 current time, 2 seek bar, 3 total time, 4 full screen.
        VideoControllerView controller = find(videoContainer, VideoControllerView.class, c -> true);
        assertEquals("1:00", text(controller.getChildAt(3), 0));
        controller.getChildAt(0).performClick();
        assertFalse(activity.mcIsPlaying());
        SeekBar seek = (SeekBar) controller.getChildAt(2);
        // The seek is reported as coming from the user; after resuming, the test waits for the
        // clock to reach 0:31 and the bar to pass 500, so playback continued from the seek point.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 500, true);
        controller.getChildAt(0).performClick();
        idleUntil(() -> activity.mcIsPlaying() && "0:31".equals(text(controller.getChildAt(1), 0)));
        assertTrue(seek.getProgress() > 500);

        controller.getChildAt(4).performClick();
        // Requesting landscape does not rotate the test device, so the test applies the landscape
        // configuration itself with rotate().
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        rotate(activity, "+land");
        assertSame(activity.draggablePanel, texture.getParent());
        assertFullScreen(activity, true);
        texture.performClick();
        // In full screen the texture and its controller live inside the panel, so the full-screen
        // button is searched for there.
        find(activity.draggablePanel, VideoControllerView.class, c -> true).getChildAt(4).performClick();
        rotate(activity, "+port");
        assertSame(videoContainer, texture.getParent());
        assertFullScreen(activity, false);
        assertTrue(activity.mcIsPlaying());
    }

    @Test
    public void rotatingThePhoneMovesTheVideoIntoThePanelAndBack() throws Exception {
        Calrivik activity = home(false);
        playFirstRow(activity);
        View texture = activity.findViewById(R.id.textureView);
        View videoContainer = activity.findViewById(R.id.videoContainer);
        rotate(activity, "+land");
        // An x reading of -9.8 means the phone is lying on its side; the orientation listener
        // reads this reading along with the configuration.
        tilt(-9.8f);
        assertSame(activity.draggablePanel, texture.getParent());
        assertFullScreen(activity, true);
        // In both orientations the texture's layout width must equal the current screen width.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, texture.getLayoutParams().width);
        rotate(activity, "+port");
        tilt(0);
        assertSame(videoContainer, texture.getParent());
        assertFullScreen(activity, false);
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, texture.getLayoutParams().width);

        // a new view leaves no listener behind
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // Copies the listeners before recreate(); none of them may still be registered afterwards,
        // so a destroyed fragment leaves no listener on the sensor.
        List<SensorEventListener> listening = new ArrayList<>(sensors.getListeners());
        activity.recreate();
        idle();
        assertTrue(Collections.disjoint(listening, sensors.getListeners()));
    }

    @Test
    public void aVideoOpenedInLandscapeGetsTheScreensSizes() throws Exception {
        // The qualifiers are set before the activity starts, so the video's first layout is done
        // in landscape.
        RuntimeEnvironment.setQualifiers("+land");
        Calrivik activity = home(false);
        activity.findViewById(R.id.container).findViewById(R.id.img01).performClick();
        idleUntil(activity::mcIsPlaying);
        View texture = activity.findViewById(R.id.textureView);
        tilt(-9.8f);
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, texture.getLayoutParams().width);
        rotate(activity, "+port");
        tilt(0);
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, texture.getLayoutParams().width);
    }

    @Test
    public void aSimilarVideoPlaysItsArtistOpensTheArtistPageAndATagSearches() throws Exception {
        Calrivik activity = home(false);
        ListView similar = playFirstRow(activity);
        ListElement next = (ListElement) similar.getItemAtPosition(1);
        // Clicking row 1 plays that video; the list then reloads with it at position 0, which is
        // what the wait checks.
        similar.performItemClick(similar.getChildAt(1), 1, 1);
        idleUntil(() -> similar.getCount() > 2 && ((ListElement) similar.getItemAtPosition(0)).VID == next.VID
                && next.track.equals(text(similar.getChildAt(0), R.id.track)) && activity.mcIsPlaying());
        assertEquals(stream(next.yid), streams.get(streams.size() - 1));

        View top = similar.getChildAt(0);
        top.findViewById(R.id.tags1).performClick();
        idle();
        InfiniteList results = (InfiniteList) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // The tags1 click opens a search whose searchInfo is the URI-encoded first artist name.
        assertEquals(Uri.encode(next.artistName_1), results.getArguments().getString("searchInfo"));
        // The panel is minimized first, so the artist click runs while the panel no longer covers
        // the screen.
        settle(activity, activity.draggablePanel::isMinimized);
        top.findViewById(R.id.artist).performClick();
        idle();
        assertEquals(next.artist, text(activity.findViewById(R.id.container), R.id.artistName));
    }

    @Test
    public void aLikeFromThePlayerIsSavedWithItsPoints() throws Exception {
        Calrivik activity = home(true);
        int vid = api("type=11&current=0&amount=1").getJSONObject(0).getInt("vid");
        playFirstRow(activity);
        ImageButton like = (ImageButton) activity.draggablePanel.findViewById(R.id.like);
        like.performClick();
        // The drawable changes as soon as the button is clicked, before any server reply.
        assertEquals(R.drawable.like_liked, shadowOf(like.getDrawable()).getCreatedFromResId());
        // the day's first start adds 1
        idleUntil(() -> points() == 1 + Points.VIDEO_PLAY + Points.LIKE);
        assertEquals(vid, api("type=18&current=0&amount=5" + me()).getJSONObject(0).getInt("vid"));
        // Mixpanel queues its events asynchronously, so this polls its database instead of
        // checking once.
        idleUntil(() -> tracked("Video Like", vid));
    }

    @Test
    public void aLikeLoggedOutAsksForLogin() throws Exception {
        Calrivik activity = home(false);
        playFirstRow(activity);
        // A click on the like label alone is enough to show the login prompt.
        activity.draggablePanel.findViewById(R.id.likeText).performClick();
        idle();
        DialogFragment login = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("login");
        assertTrue(login instanceof LoginDialogFragment);
        // The dialog is found by its tag login, and its message argument explains why logging in
        // is needed.
        assertEquals(activity.getString(R.string.login_to_like), login.getArguments().getString("message"));
    }

    @Test
    public void thePanelMinimizesMaximizesAndClosesToEitherSide() throws Exception {
        Calrivik activity = home(false);
        playFirstRow(activity);
        DraggablePanel panel = activity.draggablePanel;
        View drag = activity.findViewById(R.id.drag_view);
        // Dragging down by 300 pixels minimizes the panel, and the video keeps playing.
        swipe(activity, drag, 0, 300);
        settle(activity, panel::isMinimized);
        assertTrue(activity.mcIsPlaying());
        swipe(activity, drag, 0, -300);
        settle(activity, panel::isMaximized);
        // Each pass closes the minimized panel by dragging it 200 pixels right, then left, and
        // plays again so the next pass starts from a maximized panel.
        for (int side : new int[] {200, -200}) {
            swipe(activity, drag, 0, 300);
            settle(activity, panel::isMinimized);
            swipe(activity, drag, side, 0);
            // Once closed, the panel is GONE and playback has stopped.
            settle(activity, () -> panel.getVisibility() == View.GONE);
            assertFalse(activity.mcIsPlaying());
            playFirstRow(activity);
            settle(activity, panel::isMaximized);
        }
    }

    @Test
    public void quickDiscoveryStopsThePlayerAndWatchNowPlaysItsCard() throws Exception {
        Calrivik activity = home(false);
        playFirstRow(activity);
        activity.findViewById(R.id.quick).performClick();
        // go_image only appears after quick discovery has loaded, so the test waits for it.
        idleUntil(() -> activity.findViewById(R.id.go_image) != null);
        activity.findViewById(R.id.go_image).performClick();
        assertFalse(activity.mcIsPlaying());
        assertEquals(View.GONE, activity.draggablePanel.getVisibility());

        // The card shown first in the discovery list is the one watchNow should play.
        ListElement card = (ListElement) ((AdapterView<?>) activity.findViewById(R.id.view)).getItemAtPosition(0);
        int before = streams.size();
        activity.findViewById(R.id.watchNow).performClick();
        idleUntil(activity::mcIsPlaying);
        // Only sources requested after the click are checked, and the card's stream may be any one
        // of them, not only the last.
        assertTrue(streams.subList(before, streams.size()).contains(stream(card.yid)));
        assertEquals(View.VISIBLE, activity.draggablePanel.getVisibility());
    }

    @Test
    public void eachPlayIsRecordedInRecentVideosPlaysAndPoints() throws Exception {
        Calrivik activity = home(true);
        JSONObject first = api("type=11&current=0&amount=1").getJSONObject(0);
        playFirstRow(activity);
        activity.findViewById(R.id.profile).performClick();
        idleUntil(() -> activity.findViewById(R.id.tabs) != null);
        String recentTitle = activity.getString(R.string.up_recent);
        // The recent tab is found by its label text anywhere under the tabs view.
        find(activity.findViewById(R.id.tabs), TextView.class, t -> t.getText().toString().equals(recentTitle))
                .performClick();
        View container = activity.findViewById(R.id.container);
        // A list counts as the recent-videos list once it has more than two rows and row 1 holds a
        // ListElement; the test expects the video just played at row 1.
        Predicate<ListView> videos = l -> l.getCount() > 2 && l.getItemAtPosition(1) instanceof ListElement;
        idleUntil(() -> find(container, ListView.class, videos) != null);
        ListView recent = find(container, ListView.class, videos);
        assertEquals(first.getInt("vid"), ((ListElement) recent.getItemAtPosition(1)).VID);
        recent.performItemClick(recent.getChildAt(1), 1, 1);
        // Two recorded streams means the replay from the recent list has started.
        idleUntil(() -> streams.size() == 2 && activity.mcIsPlaying());
        assertEquals(stream(first.getString("yid")), streams.get(1));
        // The UserCred preferences count both plays, the first from home and the replay from the
        // recent list.
        assertEquals(2, app.getSharedPreferences("UserCred", 0).getInt("videosPlayed", 0));
        // the day's first start adds 1
        idleUntil(() -> points() == 1 + 2 * Points.VIDEO_PLAY);
    }

    @Test
    public void mediaButtonsAndUnpluggedHeadphonesControlThePlayer() throws Exception {
        Calrivik activity = home(false);
        playFirstRow(activity);
        // The noisy broadcast is what the system sends when headphones are unplugged; it must
        // pause playback and show a toast.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertFalse(activity.mcIsPlaying());
        assertEquals("Headphones disconnected.", ShadowToast.getTextOfLatestToast());
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(activity.mcIsPlaying());
        // HEADSETHOOK and PLAY_PAUSE toggle playback, while PLAY and PAUSE set it.
        mediaButton(KeyEvent.KEYCODE_HEADSETHOOK);
        assertFalse(activity.mcIsPlaying());
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(activity.mcIsPlaying());
        mediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(activity.mcIsPlaying());
        // NEXT must play the home list's second video, the item at current=1.
        String second = api("type=11&current=1&amount=1").getJSONObject(0).getString("yid");
        mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        idleUntil(activity::mcIsPlaying);
        assertEquals(stream(second), streams.get(streams.size() - 1));
        mediaButton(KeyEvent.KEYCODE_MEDIA_STOP);
        assertFalse(activity.mcIsPlaying());
        // STOP also hides the panel, as closing it by swipe does.
        assertEquals(View.GONE, activity.draggablePanel.getVisibility());

        app.sendBroadcast(new Intent(app, NotificationDeleteReciever.class));
        idle();
        // Dismissing the notification is only checked through the Flurry log line it writes.
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(l -> l.msg.equals("Push_Note_Canceled")));
    }

    private Calrivik home(boolean loggedIn) throws Exception {
        if (loggedIn) {
            // Signs up a user under the name player before launch, so the app starts logged in.
            signedUp("player");
        }
        // The noPopup extra is passed to every launch in these tests.
        Calrivik activity = start(new Intent(app, Calrivik.class).putExtra("noPopup", true));
        // img01 existing means the first home row has been laid out and can be clicked.
        idleUntil(() -> activity.findViewById(R.id.img01) != null);
        return activity;
    }

    // taps the first row's picture until the video plays and its similar list shows
    private ListView playFirstRow(Calrivik activity) throws Exception {
        activity.findViewById(R.id.container).findViewById(R.id.img01).performClick();
        idle();
        ListView similar = (ListView) activity.draggablePanel.findViewById(R.id.listView);
        // More than two rows and more than one child ensure that callers can use getChildAt(0) and
        // getChildAt(1).
        idleUntil(() -> activity.mcIsPlaying() && similar.getCount() > 2 && similar.getChildCount() > 1);
        return similar;
    }

    /**
     * Builds the address the app should request: media_address, then yid, an underscore, the name
     * of the quality PhoneProfiler picks for this app, and .mp4; for yid abc and a quality named Q
     * that is media_address + abc_Q.mp4.
     */
    private DataSource stream(String yid) {
        return DataSource.toDataSource(app.getString(R.string.media_address) + yid + "_"
                + new PhoneProfiler().videoQuality(app).name() + ".mp4");
    }

    private void mediaButton(int key) {
        // Only an ACTION_DOWN event is sent, and idle() lets the receiver run before the caller
        // checks the player.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
        idle();
    }

    /**
     * Changes the resource qualifiers and delivers the new configuration to the running activity
     * through onConfigurationChanged, so the same activity and views stay in place and tests can
     * compare view parents before and after.
     */
    private void rotate(Calrivik activity, String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        activity.onConfigurationChanged(new Configuration(app.getResources().getConfiguration()));
        idle();
    }

    // the accelerometer's reading with the phone upright (0) or on its side
    private void tilt(float x) {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {x, x == 0 ? 9.8f : 0, 0}).build());
        idle();
    }

    private static void assertFullScreen(Calrivik activity, boolean full) {
        // Full screen means the nav bar is GONE and the action bar hidden; otherwise the nav bar
        // is VISIBLE and the action bar showing.
        assertEquals(full ? View.GONE : View.VISIBLE, activity.findViewById(R.id.navBar).getVisibility());
        assertEquals(!full, activity.getActionBar().isShowing());
    }

    // runs the looper while the display draws frames, which move the panel's animations on
    private void settle(Calrivik activity, BooleanSupplier condition) throws InterruptedException {
        View root = activity.getWindow().getDecorView();
        Canvas screen = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        idleUntil(() -> {
            root.draw(screen);
            return condition.getAsBoolean();
        });
        // A final idle() runs whatever the animation posted once the condition became true.
        idle();
    }

    /**
     * Presses at the view's visual centre, using its scale so a shrunken panel is hit in its
     * middle, then sends ten moves 10 ms apart and lifts at 110 ms; with dy 300 the moves go to
     * y+30, y+60 and on to y+300.
     */
    private static void swipe(Calrivik activity, View view, int dx, int dy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() * view.getScaleX() / 2;
        float y = at[1] + view.getHeight() * view.getScaleY() / 2;
        View root = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10f,
                    y + dy * i / 10f, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /**
     * Depth-first, checking the view itself before its children in order; returns the first match,
     * or null when nothing under view matches.
     */
    private static <T extends View> T find(View view, Class<T> type, Predicate<T> test) {
        if (type.isInstance(view) && test.test(type.cast(view))) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // the text of the view with this id in parent, or of parent itself for 0
    private static String text(View parent, int id) {
        // Throws ClassCastException if the view found is not a TextView.
        return ((TextView) (id == 0 ? parent : parent.findViewById(id))).getText().toString();
    }

    private static String dialogTitle() {
        // Returns null before any alert dialog is shown, so callers compare with the expected
        // string's equals and the check is false rather than failing.
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    private static void idle() {
        // Runs every task already due on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // whether Mixpanel has queued the event for this vid
    private boolean tracked(String event, int vid) {
        // Reads the events Mixpanel has queued in its local database; each row's data column is a
        // JSON event with a name and a properties object.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("mixpanel").getPath(), null,
                SQLiteDatabase.OPEN_READONLY); Cursor c = db.rawQuery("SELECT data FROM events", null)) {
            while (c.moveToNext()) {
                JSONObject e = new JSONObject(c.getString(0));
                // optInt gives 0 when an event has no vid property, so such events only match a
                // vid of 0.
                if (e.getString("event").equals(event) && e.getJSONObject("properties").optInt("vid") == vid) {
                    return true;
                }
            }
        } catch (Exception notYet) {
            // no database or table yet
        }
        return false;
    }

    /**
     * Reads the current user's points from the type=54 request; failures become an AssertionError
     * so the method can be called inside an idleUntil lambda, which cannot throw checked
     * exceptions.
     */
    private int points() {
        try {
            return api("type=54" + me()).getJSONObject(0).getInt("points");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

}
