/*
 * Drives the app's lists through Robolectric and checks the cards they draw against the backend's
 * own answers, fetched with api(). Each test starts the activity with home(), reaches a screen by
 * clicking or selecting, and waits with idleUntil until the expected fragment is shown and its
 * list has rows. rows(), count() and card() read the list under R.id.cardList and the artist and
 * track a row draws, so that a test can compare a card with an item of the matching query. In
 * every count checked, a list holds its cards plus one extra row.
 */
package com.calrivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fragments.DiscoverFragment;
import fragments.GenreControllerFragment;
import fragments.GenresFragment;
import fragments.InfiniteList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

import java.lang.reflect.Field;
import java.util.List;

public class FeedTest extends AppTest {

    @Test
    public void homeFeedFromTheNavBarPagesBy25() throws Exception {
        // Five liked videos give the signed-up user a feed; reading the same feed with amount 100
        // gives its full length.
        signedUp("feed");
        for (int vid = 68; vid <= 72; vid++) {
            api("type=6&like=true&vid=" + vid + me());
        }
        JSONArray feed = api("type=17&current=0&amount=100" + me());
        Calrivik a = home(this);
        // The feed is reached through the nav bar after leaving for discover, not straight from
        // the start.
        a.findViewById(R.id.discover).performClick();
        idleUntil(() -> shown(a) instanceof DiscoverFragment);
        a.findViewById(R.id.home).performClick();
        idleUntil(() -> shown(a) instanceof InfiniteList && count(rows(a)) > 0);
        assertEquals("Calrivik", a.getActionBar().getTitle().toString());
        assertEquals(Calrivik.ACCENT, ((TextView) a.findViewById(R.id.home)).getCurrentTextColor());
        ListView rows = rows(a);
        // The first page holds 25 cards plus the extra row.
        assertEquals(26, count(rows));
        assertEquals(card(feed, 0), card(rows.getChildAt(0)));
        // Selecting position 25, the extra row, is what loads the next page.
        rows.setSelection(25);
        idleUntil(() -> count(rows) > 26);
        // After the second page every item is in, so a 30-item feed gives 31 rows.
        assertEquals(feed.length() + 1, count(rows));
        rows.setSelection(feed.length());
        idleUntil(() -> rows.getLastVisiblePosition() == feed.length());
        int last = rows.getChildCount() - 1;
        // With the end in view, the last child is the closing row and the child before it is the
        // last card.
        assertEquals(card(feed, feed.length() - 1), card(rows.getChildAt(last - 1)));
        assertEquals("No more videos", text(rows.getChildAt(last), R.id.no_videos));
    }

    @Test
    public void emptyFeedSaysSoAndShowsFresh() throws Exception {
        // No signedUp here, so no credentials are stored and the feed is empty.
        Calrivik a = home(this);
        idleUntil(() -> count(rows(a)) > 0);
        assertEquals(a.getString(R.string.no_feed), text(a.getWindow().getDecorView(), R.id.emptyText));
        // The fallback list starts with the first item of the type 11 query, the list the discover
        // test opens as Fresh.
        assertEquals(card(api("type=11&current=0&amount=1"), 0), card(rows(a).getChildAt(0)));
    }

    @Test
    public void discoverTilesOpenFreshTrendingAndFeatured() throws Exception {
        Calrivik a = discover();
        int[] placeholders = {R.drawable.fresh_placeholder, R.drawable.trending_placeholder, R.drawable.featuredimage};
        int[] views = {R.id.fresh, R.id.trending, R.id.featuredview};
        for (int i = 0; i < 3; i++) {
            assertEquals(placeholders[i], shadowOf(((ImageView) a.findViewById(views[i])).getDrawable()).getCreatedFromResId());
        }
        // Fresh is clicked on its image; the other two are clicked on the overlays above theirs.
        int[] tiles = {R.id.fresh, R.id.trendingOverlay, R.id.featuredOverlay};
        String[] titles = {"Fresh", "Trending", "Featured"};
        int[] types = {11, 10, 65};
        for (int i = 0; i < 3; i++) {
            a.findViewById(tiles[i]).performClick();
            idleUntil(() -> shown(a) instanceof InfiniteList && count(rows(a)) > 0);
            assertEquals(titles[i], a.getActionBar().getTitle().toString());
            assertEquals(card(api("type=" + types[i] + "&current=0&amount=1"), 0), card(rows(a).getChildAt(0)));
            // Back returns to the tiles before the next click, so each list opens from the
            // discover screen.
            a.onBackPressed();
            idleUntil(() -> shown(a) instanceof DiscoverFragment);
        }
        // back on the tiles, they rotate again through the artist pictures (which can't be fetched here)
        Field pictures = DiscoverFragment.class.getDeclaredField("freshBitmaps");
        pictures.setAccessible(true);
        List<Bitmap> fresh = (List<Bitmap>) pictures.get(shown(a));
        fresh.add(Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888));
        fresh.add(Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888));
        idleUntil(() -> ((ImageView) a.findViewById(R.id.fresh)).getDrawable() instanceof TransitionDrawable);
    }

    @Test
    public void genreTileOpensFreshTrendingAndShuffleTabs() throws Exception {
        Calrivik a = discover();
        // genre4 is the tile labelled Country; its lists are queried below with genre=24.
        assertEquals("Country", text(a.findViewById(R.id.genre4con), R.id.genre4text));
        a.findViewById(R.id.genre4).performClick();
        idleUntil(() -> shown(a) instanceof GenreControllerFragment);
        assertEquals("Country", a.getActionBar().getTitle().toString());
        GenreControllerFragment genre = (GenreControllerFragment) shown(a);
        int[] types = {15, 14, 16};
        for (int i = 0; i < 3; i++) {
            // FragmentPagerAdapter tags each page fragment as android:switcher:<pager
            // id>:<position>, which finds tabs 0 to 2.
            Fragment tab = genre.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
            idleUntil(() -> count(rows(tab.getView())) > 0);
            assertEquals(types[i], tab.getArguments().getInt("type"));
            ListView rows = rows(tab.getView());
            // Tabs 0, 1 and 2 carry types 15, 14 and 16, and each shows the backend's first page
            // of 25 plus the extra row.
            JSONArray expected = api("type=" + types[i] + "&genre=24&current=0&amount=25");
            assertEquals(expected.length() + 1, count(rows));
            View first = rows.getChildAt(0);
            // Joined together, the first card's three genre labels must name Country somewhere.
            assertTrue((text(first, R.id.genre1) + text(first, R.id.genre2) + text(first, R.id.genre3)).contains("Country"));
        }
    }

    @Test
    public void tagSuggestionsStartASearch() throws Exception {
        Calrivik a = discover();
        TextView tag = (TextView) a.findViewById(R.id.tags1);
        // Waits until the tag has been given a new text, so the click uses a loaded suggestion.
        idleUntil(() -> !tag.getText().toString().equals("Rihanna"));
        tag.performClick();
        Intent search = shadowOf(a).getNextStartedActivity();
        // the search itself: searchWithoutResultsSaysSoAndShowsFresh
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals(Calrivik.class.getName(), search.getComponent().getClassName());
        assertEquals(tag.getText().toString(), search.getCharSequenceExtra("query").toString());
    }

    @Test
    public void searchShowsTheResults() throws Exception {
        Calrivik a = home(this);
        idleUntil(() -> count(rows(a)) > 0);
        // Once position 1 is the first visible row, child 0 is that row, because children are
        // counted from the first visible one.
        rows(a).setSelection(1);
        idleUntil(() -> rows(a).getFirstVisiblePosition() == 1);
        TextView tag = (TextView) rows(a).getChildAt(0).findViewById(R.id.tags1);
        tag.performClick();
        idleUntil(() -> shown(a) instanceof InfiniteList && shown(a).getArguments().getBoolean("search")
                && count(rows(a)) > 0);
        // The expected query uses the tag text trimmed and URI-encoded.
        JSONArray expected = api("type=21&current=0&amount=25&search=" + Uri.encode(tag.getText().toString().trim()));
        assertTrue(expected.length() > 0);
        assertEquals(expected.length() + 1, count(rows(a)));
        assertEquals(card(expected, 0), card(rows(a).getChildAt(0)));
        assertEquals(View.GONE, a.findViewById(R.id.emptyText).getVisibility());
    }

    @Test
    public void searchWithoutResultsSaysSoAndShowsFresh() throws Exception {
        // A search intent aimed at the activity opens straight on the search list, with a query
        // meant to match nothing.
        Calrivik a = start(new Intent(Intent.ACTION_SEARCH).setClass(app, Calrivik.class).putExtra("query", "zzyzx"));
        idleUntil(() -> count(rows(a)) > 0);
        assertEquals("Search", a.getActionBar().getTitle().toString());
        assertEquals(a.getString(R.string.no_search_results), text(a.getWindow().getDecorView(), R.id.emptyText));
        assertEquals(card(api("type=11&current=0&amount=1"), 0), card(rows(a).getChildAt(0)));
    }

    @Test
    public void aListStopsLoadingOnAnErrorPageOrWhenItAsksNothing() throws Exception {
        // The ampersand keeps each text to one type: type=11& matches type=11&current=0 but not
        // type=110. Type 11 gets a 500 page, and type 10 gets an HTML page with status 200;
        // neither is JSON.
        broken("type=11&", 500);
        broken("type=10&", 200);
        Calrivik a = home(this);
        for (int type : new int[]{11, 10, 27}) {
            Bundle args = new Bundle();
            args.putInt("type", type);
            InfiniteList list = new InfiniteList();
            list.setArguments(args);
            a.getSupportFragmentManager().beginTransaction().replace(R.id.container, list).commit();
            // Each list is put into the container directly and must reach isLoading false,
            // whatever its load met.
            idleUntil(() -> list.getView() != null && !list.isLoading);
        }
        // an empty feed left as soon as it opens: its load ends all the same
        Bundle args = new Bundle();
        args.putInt("type", 17);
        InfiniteList left = new InfiniteList();
        left.setArguments(args);
        a.getSupportFragmentManager().beginTransaction().replace(R.id.container, left).commit();
        // One idle commits the feed and starts its load before discover replaces it.
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.discover).performClick();
        idleUntil(() -> !left.isLoading);
    }

    @Test
    public void genresMenuItemOpensGenresWhoseButtonsStay() throws Exception {
        Calrivik a = home(this);
        RoboMenu menu = new RoboMenu(a);
        // The activity builds its options menu into a RoboMenu, and item 0 is then selected as a
        // tap would.
        a.onCreateOptionsMenu(menu);
        MenuItem genres = menu.getItem(0);
        assertEquals("Genres", genres.getTitle().toString());
        a.onOptionsItemSelected(genres);
        idleUntil(() -> shown(a) instanceof GenresFragment);
        assertEquals("Genres", a.getActionBar().getTitle().toString());
        a.findViewById(R.id.genre1).performClick();
        // After a genre button is clicked and the looper idles, GenresFragment is still the
        // fragment shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(a) instanceof GenresFragment);
    }

    /** The app as the login screen moves a user on, on a device in touch mode as a user's taps keep it. */
    static Calrivik home(AppTest test) {
        return test.start(new Intent(test.app, Calrivik.class).putExtra("noPopup", true));
    }

    private Calrivik discover() throws InterruptedException {
        Calrivik a = home(this);
        a.findViewById(R.id.discover).performClick();
        idleUntil(() -> shown(a) instanceof DiscoverFragment);
        return a;
    }

    /** The rows of the first list (RecyclerView stand-in) under the view. */
    static ListView rows(Activity a) {
        return rows(a.getWindow().getDecorView());
    }

    static ListView rows(View root) {
        // A null root or a missing list gives null, and count() counts that as 0, so conditions
        // can poll before the list exists. The ListView is the first child of the cardList group.
        View list = root == null ? null : root.findViewById(R.id.cardList);
        return list == null ? null : (ListView) ((ViewGroup) list).getChildAt(0);
    }

    static int count(ListView rows) {
        // The adapter's count includes the extra last row.
        return rows == null || rows.getAdapter() == null ? 0 : rows.getAdapter().getCount();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String card(JSONArray items, int i) {
        JSONObject item = items.optJSONObject(i);
        // Formats an item as "artist - track", the same form that card(View) builds.
        return item.optString("artist") + " - " + item.optString("track");
    }

    /** The artist and track a feed card draws. */
    static String card(View row) throws Exception {
        View info = row.findViewById(R.id.artist_info);
        // getDeclaredField looks only at the view's own class, so both fields must be declared
        // there; their values are joined as card(JSONArray) joins an item's.
        Field artist = info.getClass().getDeclaredField("primaryText");
        Field track = info.getClass().getDeclaredField("secondaryText");
        artist.setAccessible(true);
        track.setAccessible(true);
        return artist.get(info) + " - " + track.get(info);
    }
}
