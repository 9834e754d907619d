/*
 * Robolectric tests of the app's profile screen, its picture upload, its daily points and the
 * first-run music scan with artist picks, run against the backend reached through the helpers
 * inherited from AppTest. Each test signs up a user, seeds the "UserCred" preferences, files on
 * external storage or server state, starts Calrivik and then polls with idleUntil, because lists,
 * points and pictures arrive from background tasks. The per-test proxy selector sends requests for
 * the user image host through a local HTTP proxy, and it is swapped back after each test. Private
 * helpers find pager tabs by fragment tag, flatten view texts, compare centre pixels and build
 * JPEG and ID3 bytes.
 */
package com.calrivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import fragments.InfiniteList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import utils.BitmapUtils;
import utils.Points;
import utils.StringUtils;

/**
 * Native graphics mode gives bitmaps real pixels, which isColour reads and JPEG compression and
 * decoding need.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends AppTest {

    /**
     * Read when the class loads, before any network() call, so directNetwork can put the JVM
     * default back.
     */
    private static final ProxySelector DIRECT = ProxySelector.getDefault();

    @Test
    public void profileShowsTheUserAndItsTabs() throws Exception {
        signedUp("Ann");
        // The one-name bundle is sent before the profile opens; the following tab is later
        // expected to list that name and the counter to read 1.
        api("type=22&bundle=" + URLEncoder.encode("[\"Mara Vell\"]", "utf-8") + me());
        // The recent tab's order is checked at the end, so the order of these two adds matters.
        new RecentVideos().add(app, 3);
        new RecentVideos().add(app, 7);
        // A 100x100 blue picture saved locally, which the header logo must show without any
        // download.
        new BitmapUtils().saveAsJpeg(solid(Color.BLUE), "Calrivik", "profilePicture");
        // One point is expected here, as a new user who has opened the app once.
        Calrivik activity = profile(1);
        TextView following = activity.findViewById(R.id.following);
        idleUntil(() -> following.getText().toString().equals("Following: 1"));
        assertEquals("Ann", ((TextView) activity.findViewById(R.id.name)).getText().toString());
        assertEquals("Points: 1", ((TextView) activity.findViewById(R.id.plays)).getText().toString());
        assertTrue(isColour(activity.findViewById(R.id.header_logo), Color.BLUE));

        ListView playlists = tab(activity, 0).findViewById(R.id.listView);
        // The second row of the playlists tab opens a dialog; the name typed into tagBox1 must
        // then show up as a row of that list.
        playlists.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.tagBox1)).setText("Road trip");
        dialog.findViewById(R.id.confirm_button).performClick();
        idleUntil(() -> texts(playlists).contains("Road trip"));

        View recent = tab(activity, 1);
        // The tab fills asynchronously, so its texts are read only after the wait.
        idleUntil(() -> texts(recent).contains("Afterglow Avenue"));
        List<String> shown = texts(recent);
        assertTrue(shown.indexOf("Afterglow Avenue") < shown.indexOf("Glass Houses"));
        View follows = tab(activity, 2);
        idleUntil(() -> texts(follows).contains("Mara Vell"));
    }

    @Test
    public void emptyTabsSayWhy() throws Exception {
        signedUp("Eve");
        Calrivik activity = profile(1);
        TextView recent = tab(activity, 1).findViewById(R.id.emptyText);
        TextView follows = tab(activity, 2).findViewById(R.id.emptyText);
        idleUntil(() -> recent.getText().toString().equals("No recently watched videos")
                && follows.getText().toString().equals("You are not following anyone yet"));
        assertEquals(View.VISIBLE, recent.getVisibility());
        assertEquals(View.VISIBLE, follows.getVisibility());
    }

    @Test
    public void recentAndFollowingStopLoadingWhenTheirAnswersFail() throws Exception {
        signedUp("Ivy");
        // a video the server no longer has: the recent list's answer is empty
        new RecentVideos().add(app, 99999);
        // the following list's connection closes unanswered, then both lists get error pages
        broken("type=19&", 0);
        Calrivik activity = profile(1);
        // The test relies only on these waits ending: both tabs must clear their loading state
        // even when their answers fail.
        idleUntil(() -> !loading(activity));
        broken("type=27&", 500);
        broken("type=19&", 200);
        // Opening the profile again rebuilds the tabs, so they load again, now against the error
        // replies.
        activity.findViewById(R.id.profile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        idleUntil(() -> !loading(activity));
    }

    @Test
    public void choosingAPictureShowsBlursAndUploadsIt() throws Exception {
        signedUp("Bea");
        Calrivik activity = profile(1);
        ImageView logo = activity.findViewById(R.id.header_logo);
        logo.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Item 1 of the picture dialog starts the GET_CONTENT picker checked below.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        Uri chosen = Uri.parse("content://media/external/images/media/7");
        // The content resolver will return green JPEG bytes for the chosen URI.
        shadowOf(app.getContentResolver()).registerInputStream(chosen, new ByteArrayInputStream(jpeg(Color.GREEN)));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        ImageView header = activity.findViewById(R.id.header_picture);
        idleUntil(() -> header.getDrawable() != null);
        // A blur of a single colour keeps that colour, so the green check holds for both the
        // header and the logo.
        assertTrue(isColour(header, Color.GREEN));
        assertTrue(isColour(logo, Color.GREEN));

        // on a phone without the saved picture the profile shows the uploaded user image
        String image = "http://userimages.example/" + StringUtils.SHA1("ror1" + prefs().getString("userID", "")) + ".jpg";
        // fetch gives null until the upload exists on the image host, so this polls until it does.
        idleUntil(() -> fetch(image) != null);
        // With the local file gone, reopening the profile can only show the picture by downloading
        // it.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Calrivik/profilePicture.jpg").delete());
        activity.findViewById(R.id.home).performClick();
        activity.findViewById(R.id.profile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ImageView fetched = activity.findViewById(R.id.header_logo);
        // A different view instance shows that the profile was built again rather than reused.
        assertNotSame(logo, fetched);
        idleUntil(() -> fetched.getDrawable() instanceof BitmapDrawable && isColour(fetched, Color.GREEN));
    }

    @Test
    public void aPictureThatFailsAfterTheProfileIsLeftIsDropped() throws Exception {
        signedUp("Fay");
        Calrivik activity = profile(1);
        List<Runnable> tasks = new ArrayList<>();
        // Background tasks are now queued in the list and not run, so the test decides when the
        // blur runs.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        activity.findViewById(R.id.header_logo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        Uri chosen = Uri.parse("content://media/external/images/media/8");
        // Bytes that are no image, so decoding the chosen picture fails.
        shadowOf(app.getContentResolver()).registerInputStream(chosen, new ByteArrayInputStream("no picture".getBytes()));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        idleUntil(() -> !tasks.isEmpty());
        activity.findViewById(R.id.home).performClick(); // left before the picture is blurred
        shadowOf(Looper.getMainLooper()).idle();
        // The queued task runs only after the profile has been left; idling the main looper then
        // delivers its result, and the test passes if nothing throws.
        tasks.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsButtonShowsTheDailyPoints() throws Exception {
        signedUp("Cal");
        // opened yesterday, the second day in a row
        prefs().edit().putInt("app_open_day", Calendar.getInstance().get(Calendar.DAY_OF_YEAR) - 1)
                .putInt("app_open_consecutive", 2).putInt("videosPlayed", 4).apply();
        // With yesterday recorded and a streak of 2, this open must bring the total to 3 before
        // the profile opens.
        Calrivik activity = profile(3);
        activity.findViewById(R.id.plays).performClick();
        // Clicking the plays button shows its dialog at once, so no idling is needed before
        // reading it.
        SweetAlertDialog popup = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You have 3 points", popup.getTitleText());
        assertTrue(popup.getContentText().startsWith("Videos played: 4"));
    }

    @Test
    public void dailyPointsFollowTheStreak() throws Exception {
        signedUp("Dan");
        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        opened(today - 1, 3, 3); // three days in a row is the most
        opened(today, 3, 3); // the same day adds nothing, the total is fetched
        opened(today - 2, 3, 4); // a missed day starts again at 1
    }

    @Test
    @Config(shadows = CoverDecoder.class)
    public void firstRunScansMusicThenPicksArtists() throws Exception {
        signedUp("Dee");
        // Clearing the flag makes startup launch MusicScan, as asserted below.
        prefs().edit().putBoolean("hasScanned", false).apply();
        File song = new File(Environment.getExternalStorageDirectory(), "Music/Copper Coast - Tin Roof.mp3");
        song.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(song)) {
            // Writes an ID3 tag holding only the artist, with no audio after it.
            out.write(id3("Copper Coast"));
        }
        // what the device's decoder reads from the file
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Copper Coast");
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "200000");
        // Cover bytes the CoverDecoder shadow hands back for any file.
        CoverDecoder.cover = jpeg(Color.YELLOW);

        ActivityController<Calrivik> first = Robolectric.buildActivity(Calrivik.class,
                new Intent(app, Calrivik.class).putExtra("noPopup", true)).setup();
        Intent scan = shadowOf(first.get()).getNextStartedActivity();
        assertEquals(MusicScan.class.getName(), scan.getComponent().getClassName());
        ActivityController<MusicScan> scanner = Robolectric.buildActivity(MusicScan.class, scan).setup();
        ImageView covers = scanner.get().findViewById(R.id.fview);
        // The scan is done once a cover is shown and the next screen, the artist picks, has been
        // started.
        idleUntil(() -> covers.getDrawable() != null && shadowOf(scanner.get()).peekNextStartedActivity() != null);
        Intent pick = shadowOf(scanner.get()).getNextStartedActivity();
        scanner.pause().stop().destroy();
        // The server's following count reaches 1 after the scan, and the scan must have set
        // hasScanned.
        idleUntil(() -> following() == 1);
        assertTrue(prefs().getBoolean("hasScanned", false));

        ActivityController<InitialTagsActivity> tags = Robolectric.buildActivity(InitialTagsActivity.class, pick).setup();
        ViewGroup rows = tags.get().findViewById(R.id.linearRoot);
        tags.get().findViewById(R.id.refresh).performClick();
        // Refresh loads suggestions; the test waits for at least three rows of texts and checks
        // that one particular suggestion is absent.
        idleUntil(() -> texts(rows).size() >= 3 && !texts(rows).contains("Eminem"));
        List<TextView> suggested = new ArrayList<>();
        // Flattens the rows into one list of suggestion views in display order.
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                suggested.add((TextView) row.getChildAt(j));
            }
        }
        // Starts with the artist from the scanned file, which the scan already made the user
        // follow.
        Set<String> follows = new HashSet<>(List.of("Copper Coast"));
        for (int i = 0; i < 3; i++) {
            String name = suggested.get(i).getText().toString();
            suggested.get(i).performClick();
            // Only clicked names that the server's search lists as an artist count towards the
            // expected follows.
            if (isArtist(name)) {
                follows.add(name);
            }
            // After two picks the done button shows the "Hold up!" dialog and starts nothing;
            // after the third pick it goes on.
            if (i == 1) {
                tags.get().findViewById(R.id.done).performClick();
                assertEquals("Hold up!", ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText());
                assertNull(shadowOf(tags.get()).peekNextStartedActivity());
            }
        }
        tags.get().findViewById(R.id.done).performClick();
        // The following count must match the scanned artist plus every picked artist.
        idleUntil(() -> following() == follows.size());
        Intent home = shadowOf(tags.get()).getNextStartedActivity();
        tags.pause().stop().destroy();
        first.pause().stop().destroy();
        Calrivik feed = start(home);
        assertTrue(feed.getSupportFragmentManager().findFragmentById(R.id.container) instanceof InfiniteList);
        // hasScanned is now true, so the home screen shows the feed and starts no scan.
        assertNull(shadowOf(feed).getNextStartedActivity());
    }

    @Test
    @Config(shadows = CoverDecoder.class)
    public void aFirstTrackWithoutAnArtistTagShowsItsCover() throws Exception {
        // The track has a duration but no artist tag, and the test passes once MusicScan still
        // shows a cover for it.
        signedUp("Fay");
        File song = new File(Environment.getExternalStorageDirectory(), "Music/Untitled.mp3");
        song.getParentFile().mkdirs();
        new FileOutputStream(song).close();
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "200000");
        CoverDecoder.cover = jpeg(Color.YELLOW);
        ActivityController<MusicScan> scanner = Robolectric.buildActivity(MusicScan.class).setup();
        ImageView covers = scanner.get().findViewById(R.id.fview);
        idleUntil(() -> covers.getDrawable() != null);
        scanner.pause().stop().destroy();
    }

    /** The cover art the device's decoder reads from the music file, which Robolectric's retriever leaves out. */
    @Implements(MediaMetadataRetriever.class)
    public static class CoverDecoder extends ShadowMediaMetadataRetriever {
        /**
         * Static, so it is shared by every retriever; each test using this shadow sets it before
         * the scan starts.
         */
        static byte[] cover;

        @Implementation
        protected byte[] getEmbeddedPicture() {
            return cover;
        }
    }

    /** The device's network: the user image host is reached through the backend stand-in. */
    @Before
    public void network() {
        // Only the user image host goes through the HTTP proxy; every other URI connects directly.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of("userimages.example".equals(uri.getHost())
                        ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 47080)) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @After
    public void directNetwork() {
        ProxySelector.setDefault(DIRECT);
    }

    /** Starts the app as the login screen leaves it, waits for the day's points and opens the profile. */
    private Calrivik profile(int points) throws Exception {
        Calrivik activity = start(new Intent(app, Calrivik.class).putExtra("noPopup", true));
        // Polls until the day's points have been stored, so the profile shows settled values.
        idleUntil(() -> prefs().getInt("user_points", 0) == points);
        activity.findViewById(R.id.profile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void opened(int lastDay, int streak, int total) throws InterruptedException {
        // user_points is set to -1 first, so the wait below can tell when appOpened has written a
        // new total.
        prefs().edit().putInt("app_open_day", lastDay).putInt("app_open_consecutive", streak)
                .putInt("user_points", -1).apply();
        new Points().appOpened(app);
        idleUntil(() -> prefs().getInt("user_points", -1) == total);
    }

    private View tab(Calrivik activity, int position) {
        // "android:switcher:<pager id>:<position>" is the tag a FragmentPagerAdapter gives its
        // pages; if the page is not created yet, this throws a NullPointerException.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
    }

    // whether the recent or the following tab is still waiting for its list
    private boolean loading(Calrivik activity) {
        // Only tabs 1 and 2 are checked; a tab whose fragment or view does not exist yet also
        // counts as loading.
        for (int position = 1; position <= 2; position++) {
            SmallListFragment list = (SmallListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)
                    .getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
            if (list == null || list.getView() == null || list.isLoading) {
                return true;
            }
        }
        return false;
    }

    /**
     * Depth-first in child order, so indexes in the result follow the order of the view tree.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static boolean isColour(ImageView view, int c) {
        // (50, 50) is the centre of the 100x100 pictures built by solid; it throws if the drawable
        // is not a BitmapDrawable.
        int p = ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(50, 50);
        // The sum of the channel differences must stay under 24, which allows for JPEG and blur
        // error: a pixel of (0, 0, 250) against blue gives 5 and passes.
        return Math.abs(Color.red(p) - Color.red(c)) + Math.abs(Color.green(p) - Color.green(c))
                + Math.abs(Color.blue(p) - Color.blue(c)) < 24;
    }

    private static Bitmap solid(int colour) {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return bitmap;
    }

    private static byte[] jpeg(int colour) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        solid(colour).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** An ID3v2.3 tag with the artist (TPE1). */
    private static byte[] id3(String artist) {
        byte[] text = ("\0" + artist).getBytes(StandardCharsets.ISO_8859_1);
        // A 10-byte tag header ("ID3", version 3.0, flags 0, size), then a 10-byte TPE1 frame
        // header (id, size, two flag bytes), then the text. The leading zero byte of the text
        // marks ISO-8859-1. Sizes are plain big-endian ints, which equal the tag's synchsafe size
        // only while each byte stays under 128; with a 12-letter name the text is 13 bytes and the
        // tag size 23.
        return ByteBuffer.allocate(20 + text.length).put("ID3".getBytes(StandardCharsets.US_ASCII))
                .put(new byte[]{3, 0, 0}).putInt(10 + text.length).put("TPE1".getBytes(StandardCharsets.US_ASCII))
                .putInt(text.length).putShort((short) 0).put(text).array();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("UserCred", 0);
    }

    private int following() {
        // Every digit in the reply is joined into one number, so the reply must hold only the
        // count's digits; a reply with no digits throws NumberFormatException.
        return Integer.parseInt(api("type=34" + me()).toString().replaceAll("\\D", ""));
    }

    private boolean isArtist(String name) throws Exception {
        // JSONObject.quote escapes the name exactly as the JSON reply does, so only an exact
        // artist match counts.
        return api("type=21&current=0&amount=40&search=" + URLEncoder.encode(name, "utf-8") + me()).toString()
                .contains("\"artist\":" + org.json.JSONObject.quote(name));
    }

    private static String fetch(String url) {
        // Any IOException, such as a missing image, gives null, so callers can poll.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
