package com.calrivik;

import static com.calrivik.FeedTest.card;
import static com.calrivik.FeedTest.count;
import static com.calrivik.FeedTest.home;
import static com.calrivik.FeedTest.rows;
import static com.calrivik.FeedTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import fragments.AddTagsDialog;
import fragments.LoginDialogFragment;

import utils.ImageAndDoubleText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** The actions on the rows of the feed, the artist page's videos and the player's similar videos. */
public class RowTest extends AppTest {

    @Test
    public void likeAndUnlikeAFeedRow() throws Exception {
        signedUp("liker");
        Calrivik a = home(this);
        TextView like = (TextView) row(a, 0).findViewById(R.id.likeText);
        idleUntil(() -> points() > 0);
        int before = points();
        String vid = "\"vid\":" + api("type=11&current=0&amount=1").getJSONObject(0).getInt("vid") + ",";
        like.performClick();
        idleUntil(() -> likes().contains(vid) && points() == before + 2);
        assertEquals(R.drawable.ic_thumb_on, shadowOf(like.getCompoundDrawables()[0]).getCreatedFromResId());
        like.performClick();
        idleUntil(() -> !likes().contains(vid));
        assertEquals(R.drawable.ic_thumb_off, shadowOf(like.getCompoundDrawables()[0]).getCreatedFromResId());
        assertEquals(before + 2, points());
    }

    @Test
    public void tagsButtonShowsAndSavesTheVideosTags() throws Exception {
        signedUp("tagger");
        Calrivik a = home(this);
        View row = row(a, 1);
        String vid = "&vid=" + api("type=11&current=1&amount=1").getJSONObject(0).getInt("vid");
        JSONArray tags = api("type=9" + vid + me());
        row.findViewById(R.id.tagsText).performClick();
        idleUntil(() -> a.getSupportFragmentManager().findFragmentByTag("tags") instanceof AddTagsDialog);
        Dialog d = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("tags")).getDialog();
        idleUntil(() -> d.findViewById(R.id.rLayout2).getVisibility() == View.GONE);
        EditText box2 = (EditText) d.findViewById(R.id.tagBox2);
        assertEquals(tags.getString(0), text(d.getWindow().getDecorView(), R.id.tagBox1));
        assertEquals(tags.getString(1), box2.getText().toString());
        assertEquals("Add tag", text(d.getWindow().getDecorView(), R.id.tagBox3));
        box2.setText("a tag far longer than the forty characters allowed");
        ((EditText) d.findViewById(R.id.tagBox3)).setText("Sunny Side");
        d.findViewById(R.id.saveButton).performClick();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Tags added:  " + tags.getString(0) + " Sunny Side", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.rounded_ror_red, shadowOf(box2.getBackground()).getCreatedFromResId());
        assertEquals(View.VISIBLE, d.findViewById(R.id.tickBox3).getVisibility());
        assertEquals(new JSONArray().put(tags.getString(0)).put("Sunny Side").toString(),
                api("type=9" + vid + me()).toString());
    }

    @Test
    public void tagsAskALoggedOutUserToLogIn() throws Exception {
        Calrivik a = home(this);
        View row = row(a, 0);
        row.findViewById(R.id.tagsText).performClick();
        idleUntil(() -> a.getSupportFragmentManager().findFragmentByTag("tags") instanceof LoginDialogFragment);
        AlertDialog login = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("tags")).getDialog();
        assertEquals("Log in to like videos", shadowOf(login).getMessage().toString());
        login.dismiss();
        row.findViewById(R.id.img01).performClick();
        idleUntil(() -> a.draggablePanel.findViewById(R.id.tagsText) != null);
        a.draggablePanel.findViewById(R.id.tagsText).performClick();
        idleUntil(() -> a.getSupportFragmentManager().findFragmentByTag("login") instanceof LoginDialogFragment);
        login = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("login")).getDialog();
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent restart = shadowOf(a).getNextStartedActivity();
        assertEquals(Calrivik.class.getName(), restart.getComponent().getClassName());
        assertFalse(restart.hasExtra("noPopup"));
    }

    @Test
    public void addToPlaylistFromAFeedAnArtistAndASimilarRow() throws Exception {
        signedUp("collector");
        for (String name : new String[]{"One", "Two", "Three"}) {
            api("type=56&name=" + name + "&visibility=public" + me() + key());
        }
        Calrivik a = home(this);
        View row = row(a, 0);
        addToPlaylist(a, row.findViewById(R.id.overflow_button), 0);
        row.findViewById(R.id.artist_info).performClick();
        ListView videos = list(a, 1);
        idleUntil(() -> videos.getChildCount() > 1 && videos.getChildAt(1).findViewById(R.id.overflow_button) != null);
        addToPlaylist(a, videos.getChildAt(1).findViewById(R.id.overflow_button), 1);
        videos.performItemClick(videos.getChildAt(1), 1, 1);
        idleUntil(() -> a.draggablePanel.findViewById(R.id.listView) != null);
        ListView similar = (ListView) a.draggablePanel.findViewById(R.id.listView);
        idleUntil(() -> similar.getChildCount() > 1 && similar.getChildAt(1).findViewById(R.id.overflow_button) != null);
        addToPlaylist(a, similar.getChildAt(1).findViewById(R.id.overflow_button), 2);
    }

    @Test
    public void shareOffersTheShareTargets() throws Exception {
        Calrivik a = home(this);
        row(a, 0).findViewById(R.id.shareText).performClick();
        AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Share", shadowOf(share).getTitle().toString());
        assertEquals("More", shadowOf(share).getItems()[3].toString());
        shadowOf(share).clickOnItem(3);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        JSONObject item = api("type=11&current=0&amount=1").getJSONObject(0);
        String name = item.getString("twitter").isEmpty() ? item.getString("artist") : item.getString("twitter");
        assertEquals("Check out " + name + " - " + item.getString("track") + " @calrivik http://ror.mx/"
                + item.getString("idenc") + " #Nowplaying",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // WhatsApp, installed on the device: the main activity looks the row's video up with the backend
        ComponentName whatsAppApp = new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(whatsAppApp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(whatsAppApp, new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        row(a, 0).findViewById(R.id.shareText).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent whatsApp = shadowOf(a).getNextStartedActivity();
        assertEquals("com.whatsapp", whatsApp.getPackage());
        assertEquals("Check out " + item.getString("artist") + " - " + item.getString("track") + " @calrivik http://ror.mx/"
                + item.getString("idenc"), whatsApp.getStringExtra(Intent.EXTRA_TEXT));
        // Facebook and Twitter: their window shares the rest only when its More button is tapped
        row(a, 0).findViewById(R.id.shareText).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        PopupWindow window = shadowOf(app).getLatestPopupWindow();
        assertNull(shadowOf(a).peekNextStartedActivity());
        window.getContentView().findViewById(R.id.more).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void artistNameOpensTheArtistPageWhoseVideosPlay() throws Exception {
        Calrivik a = home(this);
        JSONObject item = api("type=11&current=0&amount=1").getJSONObject(0);
        row(a, 0).findViewById(R.id.artist_info).performClick();
        idleUntil(() -> shown(a) instanceof Calrivik.ArtistPage);
        assertEquals(item.getString("artist"), text(shown(a).getView(), R.id.artistName));
        View bio = shown(a).getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.artistPager + ":0").getView();
        idleUntil(() -> bio.findViewById(R.id.info) != null);
        assertEquals(api("type=37&artistid=" + item.getInt("artistid")).getJSONObject(0).getString("bio"),
                text(bio, R.id.info));
        ListView videos = list(a, 1);
        JSONArray expected = api("type=49&current=0&amount=40&id=" + item.getInt("artistid"));
        idleUntil(() -> videos.getAdapter().getCount() == expected.length() + 2 && videos.getChildCount() > 1);
        View first = videos.getChildAt(1);
        assertEquals(card(expected, 0), text(first, R.id.artist) + " - " + text(first, R.id.track));
        videos.performItemClick(first, 1, 1);
        String played = card(expected, 0);
        idleUntil(() -> playing(a).equals(played));
    }

    @Test
    public void anArtistBioShowsOnceOrSaysThereIsNone() throws Exception {
        Calrivik a = home(this);
        row(a, 0).findViewById(R.id.artist_info).performClick();
        idleUntil(() -> bio(a).findViewById(R.id.info) != null);
        a.openArtistBio(2, "Mara Vell", "");
        shadowOf(Looper.getMainLooper()).idle();
        TextView none = (TextView) bio(a).findViewById(R.id.emptyText);
        idleUntil(() -> none.getText().toString().equals(a.getString(R.string.ab_no_bio)));
        assertEquals(View.VISIBLE, none.getVisibility());
        a.onBackPressed();
        idleUntil(() -> bio(a).findViewById(R.id.info) != null);
        // the bio is asked for again: the placeholder header, the bio and the blank footer stay
        ListView bio = (ListView) bio(a).findViewById(R.id.listView);
        long asked = System.currentTimeMillis() + 2000;
        idleUntil(() -> bio.getAdapter().getCount() > 3 || System.currentTimeMillis() > asked);
        assertEquals(3, bio.getAdapter().getCount());
    }

    @Test
    public void tapOnAFeedRowPlaysItsVideo() throws Exception {
        Calrivik a = home(this);
        View row = row(a, 1);
        row.findViewById(R.id.img01).performClick();
        String expected = card(api("type=11&current=1&amount=1"), 0);
        idleUntil(() -> playing(a).equals(expected));
        assertEquals(View.VISIBLE, a.draggablePanel.getVisibility());
    }

    @Test
    public void theRowsArtistViewDrawsItsImageBesideItsWholeTexts() {
        ImageAndDoubleText view = new ImageAndDoubleText(app);
        view.setImageDrawable(new ColorDrawable(Color.RED));
        view.setPrimaryText("Artist with a long name");
        view.setSecondaryText("A long track name");
        List<String> drawn = new ArrayList<>();
        // drawn narrow first, then wide: the wide view shows the whole texts
        view.layout(0, 0, 60, 40);
        view.onDraw(recording(60, drawn));
        drawn.clear();
        view.layout(0, 0, 1000, 40);
        view.onDraw(recording(1000, drawn));
        assertEquals(Arrays.asList("Artist with a long name", "A long track name"), drawn);
        // square, the image fills the square at the left and nothing else
        drawn.clear();
        view.setCircular(false);
        view.onDraw(recording(1000, drawn));
        assertEquals(Arrays.asList("image 0,0,40,40", "Artist with a long name", "A long track name"), drawn);
    }

    /** A canvas of the width and 40 px high that lists the texts, paints and images drawn on it. */
    private static Canvas recording(int width, List<String> drawn) {
        return new Canvas(Bitmap.createBitmap(width, 40, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }

            @Override
            public void drawPaint(Paint paint) {
                drawn.add("paint");
            }

            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                if (paint.getShader() != null) {
                    drawn.add("image " + (int) left + "," + (int) top + "," + (int) right + "," + (int) bottom);
                }
            }
        };
    }

    /** The feed list's row for the item at position, scrolled to the top. */
    private View row(Calrivik a, int position) throws InterruptedException {
        idleUntil(() -> count(rows(a)) > position + 1);
        rows(a).setSelection(position);
        idleUntil(() -> rows(a).getFirstVisiblePosition() == position);
        return rows(a).getChildAt(0);
    }

    /** The bio tab of the artist page shown, once it has its view. */
    private View bio(Calrivik a) {
        Fragment page = shown(a) instanceof Calrivik.ArtistPage ? shown(a).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.artistPager + ":0") : null;
        return page == null || page.getView() == null ? new View(a) : page.getView();
    }

    /** The list of the artist page's tab. */
    private ListView list(Calrivik a, int tab) throws InterruptedException {
        idleUntil(() -> shown(a) instanceof Calrivik.ArtistPage);
        Fragment page = shown(a).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.artistPager + ":" + tab);
        return (ListView) page.getView().findViewById(R.id.listView);
    }

    /** The artist and track on the player's top card, "" while it has none. */
    private String playing(Calrivik a) {
        if (a.draggablePanel.getVisibility() != View.VISIBLE) {
            return "";
        }
        ListView similar = (ListView) a.draggablePanel.findViewById(R.id.listView);
        View top = similar == null ? null : similar.getChildAt(0);
        return top == null || top.findViewById(R.id.track) == null ? ""
                : text(top, R.id.artist) + " - " + text(top, R.id.track);
    }

    private void addToPlaylist(Calrivik a, View overflow, int playlist) throws Exception {
        overflow.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = menu.getMenu().getItem(0);
        assertEquals("Add to playlist", item.getTitle().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().getListView().getChildCount() == 3);
        ListView names = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(new String[]{"One", "Two", "Three"}[playlist], text(names.getChildAt(playlist), R.id.genreName));
        names.getChildAt(playlist).performClick();
        idleUntil(() -> ShadowToast.shownToastCount() == playlist + 1);
        assertEquals("Saved to playlist", ShadowToast.getTextOfLatestToast());
        idleUntil(() -> api("type=57&current=0&amount=50" + me() + key()).optJSONObject(playlist)
                .optInt("videos") == 1);
    }

    private int points() {
        return api("type=54" + me()).optJSONObject(0).optInt("points");
    }

    private String likes() {
        return api("type=18&current=0&amount=100" + me()).toString();
    }

    /** A fresh key and its check, as the app sends them with types 55 to 59. */
    private static String key() {
        String key = (UUID.randomUUID() + "" + UUID.randomUUID()).replace("-", "").substring(0, 50);
        StringBuilder check = new StringBuilder();
        for (int i : new int[]{4, 10, 8, 30, 18, 23, 23, 14, 38, 34, 2}) {
            check.append(key.charAt(i));
        }
        return "&key=" + key + "&check=" + check;
    }
}
