/*
 * Robolectric tests of the quick discovery screen, where cards are played as clips, swiped or
 * liked and disliked, and reloaded from the server. openQuick opens the screen for a new user,
 * replaces the AsyncTask executor so tasks counts pending background work, and waits for the first
 * cards. Only then does it add an OkHttp interceptor that records each later POST bundle in sent
 * and fails every request while offline is set. The tests drive the top card with play, next and
 * swipeRight, then check server state through get, the preferences and the fragment's fields read
 * by reflection.
 */
package com.calrivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.squareup.okhttp.OkHttpClient;

import fragments.QuickDiscoveryFragment;
import swipecards.SwipeFlingAdapterView;
import utils.Points;

import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class QuickDiscoveryTest extends AppTest {

    private Calrivik activity;
    private QuickDiscoveryFragment quick;
    private SwipeFlingAdapterView cards;
    /**
     * Goes up when a task is handed to the executor and down after it has run, so zero means no
     * background work is pending.
     */
    private final AtomicInteger tasks = new AtomicInteger();
    // the bundles of the card requests sent after the first cards came
    private final List<String> sent = Collections.synchronizedList(new ArrayList<>());
    // whether the card requests fail, as with no network
    private volatile boolean offline;

    @Test
    public void cardsShowTheirVideoAndPlayItsClipWithTheCountdown() throws Exception {
        openQuick();
        View top = top();
        assertEquals(item(0).artist, ReflectionHelpers.getField(top.findViewById(R.id.artist_info), "primaryText"));
        assertEquals(item(0).track, ReflectionHelpers.getField(top.findViewById(R.id.artist_info), "secondaryText"));
        // Like and dislike stay disabled until the first clip plays.
        assertFalse(activity.findViewById(R.id.left).isEnabled());
        assertFalse(activity.findViewById(R.id.right).isEnabled());

        assertEquals(View.VISIBLE, top.findViewById(R.id.go_image).getVisibility());
        top.findViewById(R.id.go_image).performClick();
        play();
        assertTrue(activity.findViewById(R.id.left).isEnabled());
        TextView timer = (TextView) top().findViewById(R.id.timer);
        assertEquals("15", timer.getText().toString());
        // Three and a half seconds take three whole steps off the countdown: 15 - 3 = 12.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("12", timer.getText().toString());
    }

    @Test
    public void rightLikesLeftDislikesAndMoreCardsComeInTime() throws Exception {
        openQuick();
        top().findViewById(R.id.go_image).performClick();
        play();
        int liked = item(0).VID;
        swipeRight();
        // The like must be at the head of the server's list for the user.
        idleUntil(() -> get("type=18").startsWith("[{\"vid\":" + liked + ","));
        // one point for opening the app, one for the quick discovery like
        idleUntil(() -> Points.getPoints(app) == 2);

        List<String> disliked = new ArrayList<>();
        // Each dislike's video id is recorded before pressing, until the first POST after the
        // first cards is seen.
        while (sent.isEmpty()) {
            play();
            disliked.add(Integer.toString(item(0).VID));
            next(activity.findViewById(R.id.left));
            // a load the dislike started has sent its request
            idleUntil(() -> tasks.get() == 0);
        }
        // The first reload must carry every disliked id, in order, as strings.
        assertEquals(new JSONArray(disliked).toString(), new JSONObject(sent.get(0)).getJSONArray("dislikes").toString());
        idleUntil(() -> cards.getAdapter().getCount() > 6);
    }

    @Test
    public void watchNowPlaysTheCardsAndTheArtistOpensTheArtistPage() throws Exception {
        openQuick();
        top().findViewById(R.id.go_image).performClick();
        play();
        int vid = item(0).VID;
        activity.findViewById(R.id.watchNow).performClick();
        assertEquals(View.VISIBLE, activity.draggablePanel.getVisibility());
        // Watch now opens the player panel and records the video as the only recent one.
        assertEquals("[" + vid + "]", app.getSharedPreferences("UserCred", 0).getString("recentVideos", ""));

        // a card whose artist has a page; skipping it plays the next clip
        while (!item(0).hasBio) {
            next(activity.findViewById(R.id.left));
            play();
        }
        String artist = item(0).artist;
        top().findViewById(R.id.artist_info).performClick();
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof Calrivik.ArtistPage);
        assertEquals(artist, activity.getActionBar().getTitle().toString());
    }

    @Test
    public void theGearsGenresAreTheOnesTheNextCardsAreDrawnFrom() throws Exception {
        openQuick();
        top().findViewById(R.id.go_image).performClick();
        // Dislikes cards until at most seven are left.
        while (cards.getAdapter().getCount() > 7) {
            play();
            next(activity.findViewById(R.id.left));
        }
        play();
        // The unchecked genres get the least weight, which the draw never picks while the first
        // genre (Acoustic) stays checked; liking a card of checked genres alone keeps it so.
        Set<Integer> kept = new HashSet<>(List.of(1, 2, 3, item(0).genreID_1, item(0).genreID_2, item(0).genreID_3));
        kept.remove(999);
        top().findViewById(R.id.quick_settings).performClick();
        AlertDialog prefs = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListAdapter genres = prefs.getListView().getAdapter();
        for (int i = 0; i < genres.getCount(); i++) {
            if (!kept.contains(((QuickDiscoveryFragment.Item) genres.getItem(i)).genreNumber)) {
                // Clicking a row toggles its genre, so this unchecks every genre not in kept.
                genres.getView(i, null, prefs.getListView()).performClick();
            }
        }
        prefs.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        swipeRight();
        idleUntil(() -> !sent.isEmpty());
        JSONArray next = new JSONObject(sent.get(0)).getJSONArray("nextgenres");
        assertTrue(next.length() > 0);
        for (int i = 0; i < next.length(); i++) {
            // The sent genres are zero-based and the dialog's genre numbers one-based: a sent 0
            // stands for genre 1.
            assertTrue(kept.contains(next.getInt(i) + 1));
        }

        // a genre checked again is drawn again like the kept ones
        top().findViewById(R.id.quick_settings).performClick();
        prefs = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        genres = prefs.getListView().getAdapter();
        int i = 0;
        // Finds the first genre in the list that was unchecked above.
        while (kept.contains(((QuickDiscoveryFragment.Item) genres.getItem(i)).genreNumber)) {
            i++;
        }
        int again = ((QuickDiscoveryFragment.Item) genres.getItem(i)).genreNumber;
        genres.getView(i, null, prefs.getListView()).performClick();
        prefs.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        int[] scores = ReflectionHelpers.getField(quick, "genreScores");
        // genreScores is zero-based too; the genre checked again must score at least as high as
        // the lowest kept genre.
        assertTrue(scores[again - 1] >= kept.stream().mapToInt(genre -> scores[genre - 1]).min().getAsInt());
    }

    @Test
    public void whileNoCardsComeTheLastCardPlaysAndTheLoadsEnd() throws Exception {
        openQuick();
        // The interceptor records each request before failing it, so sent still fills while
        // offline.
        offline = true;
        top().findViewById(R.id.go_image).performClick();
        while (sent.isEmpty()) {
            play();
            next(activity.findViewById(R.id.left));
        }
        idleUntil(() -> tasks.get() == 0);
        // Plays down to the last card while no new cards can arrive.
        while (cards.getAdapter().getCount() > 1) {
            play();
            next(activity.findViewById(R.id.left));
        }
        play();
        // Back online, the dislike below must bring a new card that plays.
        offline = false;
        next(activity.findViewById(R.id.left));
        play();
    }

    @Test
    public void theHiddenWatchButtonDoesNothingBeforeTheCardsCome() throws Exception {
        signedUp("quick");
        activity = start(new Intent(app, Calrivik.class).putExtra("noPopup", true));
        List<Runnable> waiting = new ArrayList<>();
        // Tasks are collected and not run, so the cards do not load until the test runs them on
        // the real pool.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        activity.findViewById(R.id.quick).performClick();
        idleUntil(() -> shown(activity) instanceof QuickDiscoveryFragment);
        activity.findViewById(R.id.watchNow).performClick();
        // The press before any card has arrived leaves the player panel hidden.
        assertEquals(View.GONE, activity.draggablePanel.getVisibility());
        waiting.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        idleUntil(() -> ((AdapterView<?>) activity.findViewById(R.id.view)).getAdapter().getCount() > 0);
    }

    /** A new user opens Quick from the nav bar; returns once the first two card requests are answered. */
    private void openQuick() throws Exception {
        signedUp("quick");
        activity = start(new Intent(app, Calrivik.class).putExtra("noPopup", true));
        // counts the background tasks started from here on
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasks.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                task.run();
                tasks.decrementAndGet();
            });
        });
        activity.findViewById(R.id.quick).performClick();
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof QuickDiscoveryFragment);
        quick = (QuickDiscoveryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        cards = (SwipeFlingAdapterView) activity.findViewById(R.id.view);
        // Waits for the fragment's current field to reach 16 with no task pending, then idles the
        // main looper so their results reach the views.
        idleUntil(() -> quick.current == 16 && tasks.get() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((OkHttpClient) ReflectionHelpers.getField(quick, "client")).interceptors().add(chain -> {
            if (chain.request().method().equals("POST")) {
                Buffer body = new Buffer();
                chain.request().body().writeTo(body);
                // The POST body is taken as form data starting with "bundle=", and the rest is
                // URL-decoded.
                sent.add(URLDecoder.decode(body.readUtf8().substring("bundle=".length()), "UTF-8"));
            }
            if (offline) {
                throw new IOException("offline");
            }
            return chain.proceed(chain.request());
        });
    }

    private ListElement item(int position) {
        return (ListElement) cards.getAdapter().getItem(position);
    }

    private View top() throws InterruptedException {
        // The card stack may not have laid out a top card yet.
        idleUntil(() -> cards.getSelectedView() != null);
        return cards.getSelectedView();
    }

    /** The device gives the top card's video view its surface once drawn; the clip then plays. */
    private void play() throws InterruptedException {
        TextureView video = (TextureView) top().findViewById(R.id.video_view);
        // Robolectric never creates the surface itself, so the listener gets one directly, sized
        // like the view.
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), video.getWidth(), video.getHeight());
        // Like becoming enabled is the sign that the clip has started.
        idleUntil(() -> activity.findViewById(R.id.right).isEnabled());
    }

    private void swipeRight() throws InterruptedException {
        View top = top();
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Down at x = 10, then move and up a full card width to the right, all with one
            // timestamp, which the card stack takes as a right swipe.
            float x = action == MotionEvent.ACTION_DOWN ? 10 : 10 + cards.getWidth();
            top.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 10, 0));
        }
        // Done once a different card is on top.
        idleUntil(() -> cards.getSelectedView() != null && cards.getSelectedView() != top);
    }

    /** Presses like or dislike and waits for the next card. */
    private void next(View button) throws InterruptedException {
        View top = top();
        button.performClick();
        idleUntil(() -> cards.getSelectedView() != null && cards.getSelectedView() != top);
    }

    private String get(String query) {
        // The query gets the stored user id and token appended, as the app's own requests do.
        String url = app.getString(R.string.server_address) + "?" + query + "&userid="
                + app.getSharedPreferences("UserCred", 0).getString("userID", "") + "&usertoken="
                + app.getSharedPreferences("UserCred", 0).getString("userToken", "");
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Unchecked, so get can be called inside idleUntil conditions.
            throw new UncheckedIOException(e);
        }
    }
}
