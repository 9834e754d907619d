/*
 * Builds the Discover screen: it inflates the layout, sizes every tile from the screen width,
 * fills three rows of search-tag buttons, and sets up three picture tiles plus twenty-six coloured
 * genre tiles that open other fragments when tapped. Four OkHttp requests run in the background:
 * one replaces the seeded tag rows, and three return artist-id lists whose images Glide loads into
 * the shared bitmap lists. A background thread reads those lists and, once a second, posts a new
 * image to one of the three FadeView tiles in turn, until the volatile animate flag goes false.
 * getPrefs must run before getListofTags, because the tag request URL carries the stored user id
 * and token, and sizeing() needs size to be set first. Server callbacks, Glide callbacks and the
 * rotation thread all reach views only through runOnUiThread or Glide's own callbacks.
 */
package fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.flurry.android.FlurryAgent;
import com.calrivik.R;
import com.calrivik.Calrivik;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.BitmapUtils;
import utils.FadeView;
import utils.StringUtils;

/**
 * The fragment owns one rotation thread at a time: onCreateView starts it through sizeing(), the
 * animate flag stops it in onPause and onDestroy, and onResume starts a fresh one only after the
 * old one has ended.
 */
public class DiscoverFragment extends Fragment {

    /**
     * The hosting activity, stored in onCreateView and used for the window service and the theme
     * lookup there.
     */
    Context context;
    /**
     * Screen size in pixels, filled in onCreateView before sizeing() runs; every tile width and
     * margin is derived from size.x.
     */
    Point size;
    /**
     * The inflated root view; tags() and sizeing() find all their buttons and tiles through it, so
     * both must run after inflation.
     */
    View view;
    /**
     * One client shared by all four requests; enqueue delivers each callback on a background
     * thread, not the UI thread.
     */
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Filled by the Glide targets in the get*Drawables methods and read by the rotation loop;
     * items are only ever appended, never removed.
     */
    List<Bitmap> freshBitmaps;
    List<Bitmap> trendingBitmaps;
    List<Bitmap> featuredBitmaps;
    /**
     * The last JSON arrays parsed from the three id requests; each element is read for its
     * "artistid" integer.
     */
    JSONArray freshIds;
    JSONArray trendingIds;
    JSONArray featuredIds;
    /**
     * Handoff from the rotation thread to the UI runnable it posts; one field serves all three
     * tiles, and each runnable reads it when it runs.
     */
    Drawable currentDrawable;
    /**
     * Found in sizeing() and shown a placeholder there; the rotation loop later sends new images
     * to them.
     */
    FadeView fresh, trending, feat;
    Random rand;
    /**
     * Read by the background rotation loop in sizeing(). The loop exits once it sees false, which
     * onPause and onDestroy set; onResume starts it again.
     */
    volatile boolean animate = true;
    // the rotation loop and the thread that runs it
    Runnable rotation;
    Thread background;
    /**
     * Tag text for the three button rows. They are seeded in onCreateView, replaced by the
     * getListofTags response, and cleared in onPause and onDestroy.
     */
    List<String> line1 = new ArrayList<>();
    List<String> line2 = new ArrayList<>();
    List<String> line3 = new ArrayList<>();
    /**
     * Read by getPrefs; userID and userToken go into the tag request URL, and each falls back to
     * the literal string "null" when no value is stored.
     */
    boolean loggedIn;
    String userID, userToken;
    boolean flip;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_discover, container, false);
        // Filled on the UI thread, read by the rotation loop's thread.
        freshBitmaps = Collections.synchronizedList(new ArrayList<Bitmap>());
        trendingBitmaps = Collections.synchronizedList(new ArrayList<Bitmap>());
        featuredBitmaps = Collections.synchronizedList(new ArrayList<Bitmap>());
        rand = new Random();
        // getActivity() is non-null here because onCreateView runs while the fragment is attached.
        context = this.getActivity();

        // The rows are fields that outlive the view, so they are cleared first; otherwise a second
        // onCreateView on the same instance would start from six names per row instead of three.
        line1.clear();
        line2.clear();
        line3.clear();

            // Fixed names fill the buttons at once, until the server's list arrives and tags()
            // runs again with the new rows.
            line1.add("Rihanna");
            line1.add("Arctic Monkeys");
            line1.add("Jay Z");
            line2.add("Lorde");
            line2.add("Miley Cyrus");
            line2.add("Bombay Bicycle Club");
            line3.add("Foo Fighters");
            line3.add("Drake");
            line3.add("Eminem");
            // tags() looks buttons up through view, so it has to come after the inflate above.
            tags(line1,line2,line3);

        // Must run before getListofTags, whose URL embeds userID and userToken.
        getPrefs();

        // All four calls only enqueue requests and return at once; their results arrive later on
        // OkHttp threads and reach the views through runOnUiThread.
        getListofTags();
        getFreshIds();
        getTrendingIds();
        getFeaturedIds();

        ((Calrivik)getActivity()).Title(36);
        // getSize gives the display size in pixels; only size.x is used for layout below.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        size = new Point();
        display.getSize(size);
        // The TypedArray is recycled right after the one read, as obtainStyledAttributes requires.
        TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(
                new int[] { android.R.attr.actionBarSize });
        int actionBarSize = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();

        // Example: on a 1080 px wide screen, spacing is 30, giving 30 px of bottom padding and 5
        // px at the top.
        int spacing = size.x/36;

        if (view != null) {
            RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.disMain);
            rl.setPadding(0, 5, 0, spacing);
        }

        // Needs size from above, and starts the rotation thread as its last step before the genre
        // tiles are laid out.
        sizeing();

        // hashes the user id; the result is not used
        StringUtils su = new StringUtils();
        su.SHA1("ror1"+userID);

        // Logged each time the view is created, including after returning from the back stack.
        FlurryAgent.logEvent("Discover_Page");

        return view;
    }

    /**
     * Sizes the picture tiles, overlays and genre tiles, draws labels on the overlays, shows
     * placeholders, and starts a new rotation thread. Each call starts one more thread, so it is
     * only called from onCreateView.
     */
    public void sizeing(){

        // A narrower unit than the padding in onCreateView: 1080 px gives 27 px, which all margins
        // below scale from.
        int spacing = size.x/40;

        // The id, overlay, icon and label arrays are parallel: index 0 is the fresh tile and index
        // 1 the trending tile. The featured tile's overlay and label are handled in a separate
        // block below.
        int[] featured = new int[]{R.id.fresh, R.id.trending,R.id.featuredview};
        int[] featuredContainers = new int[]{R.id.ic_one,R.id.ic_two};
        int[] featuredOverlays = new int[]{R.id.freshOverlay,R.id.trendingOverlay};
        int[] featuredIconIds = new int[]{R.id.freshIcon,R.id.trendingIcon};
        int[] featuredIcons = new int[]{R.drawable.large_fresh,R.drawable.large_trending};
        // Three labels; the overlay loop uses only the first two, and the featured overlay takes
        // its label directly from R.string.featured.
        String[] myText = new String[] {getString(R.string.title_section2),getString(R.string.title_section3),getString(R.string.featured)};

        // image views for genres
        int[] genres = new int[]{R.id.genre1, R.id.genre2,R.id.genre3,R.id.genre4,R.id.genre5,R.id.genre6,R.id.genre7,R.id.genre8,
                R.id.genre9,R.id.genre10,R.id.genre11,R.id.genre12,R.id.genre13,R.id.genre14,R.id.genre15,R.id.genre16,R.id.genre17,
                R.id.genre18,R.id.genre19,R.id.genre20,R.id.genre21,R.id.genre22,R.id.genre23,R.id.genre24,R.id.genre25,R.id.genre26};

        // text views for genre names
        int[] genresText = new int[]{R.id.genre1text, R.id.genre2text,R.id.genre3text,R.id.genre4text,R.id.genre5text,R.id.genre6text,R.id.genre7text,R.id.genre8text,
                R.id.genre9text,R.id.genre10text,R.id.genre11text,R.id.genre12text,R.id.genre13text,R.id.genre14text,R.id.genre15text,R.id.genre16text,R.id.genre17text,
                R.id.genre18text,R.id.genre19text,R.id.genre20text,R.id.genre21text,R.id.genre22text,R.id.genre23text, R.id.genre24text,R.id.genre25text,R.id.genre26text};

        // genre containers for genres
        int[] containers = new int[]{ R.id.genre1con, R.id.genre2con,R.id.genre3con,R.id.genre4con,R.id.genre5con,R.id.genre6con,R.id.genre7con,R.id.genre8con,
                R.id.genre9con,R.id.genre10con,R.id.genre11con,R.id.genre12con,R.id.genre13con,R.id.genre14con,R.id.genre15con,R.id.genre16con, R.id.genre17con,
                R.id.genre18con,R.id.genre19con,R.id.genre20con,R.id.genre21con,R.id.genre22con, R.id.genre23con,R.id.genre24con,R.id.genre25con,R.id.genre26con};

        // icons for genres
        int[] icons = new int[]{R.drawable.acoustic, R.drawable.alternative,R.drawable.blues,R.drawable.country,R.drawable.dance,R.drawable.drum_bass,R.drawable.dubstep,
                R.drawable.electronic,R.drawable.folk,R.drawable.funk_soul,R.drawable.grime,R.drawable.hip_hop,R.drawable.house,R.drawable.indie,R.drawable.instrumental,R.drawable.jazz,
                R.drawable.metal,R.drawable.pop,R.drawable.punk,R.drawable.r_b, R.drawable.rap,R.drawable.reggea,R.drawable.rock,R.drawable.techno,R.drawable.trance,R.drawable.world_music};

        // colours for each genre
        String[] colours = new String[]{"#fdc861", "#ff6c00", "#ecd40c", "#ffa800", "#00ce0f",
                "#38d64e", "#256596", "#2440ea", "#2c269a", "#cb5def",
                "#9a22c1", "#740996", "#f044da", "#cc0d4c", "#c94040",
                "#f62222", "#B499CC", "#cccbcc", "#454845", "#2ed26d",
                "#389AE4", "#09B673", "#F67373", "#EBB90C", "#aece40", "#000000"};

        // English names used only as sort keys; they are never displayed. After the sort below,
        // slot i of genreNames and colours lines up with icons[i], because the icons are already
        // listed in this alphabetical order.
        String[] genreNamesNoneLocal = new String[]{"Acoustic","Alternative","Blues","Dance",
                "Dubstep","Electronic","Hip-Hop",
                "House","Indie","Instrumental",
                "Jazz","Metal","Pop",
                "Punk","Rap","R&B",
                "Rock","Techno","Trance","Folk","Grime",
                "Funk & Soul", "Reggae","Country","Drum & Bass","World Music"};
        // genre names acording to locale
        String[] genreNames = new String[] {getString(R.string.genre_1),
                getString(R.string.genre_2),getString(R.string.genre_3),getString(R.string.genre_4),getString(R.string.genre_5),
                getString(R.string.genre_6),getString(R.string.genre_7),getString(R.string.genre_8),getString(R.string.genre_9),getString(R.string.genre_10),
                getString(R.string.genre_11),getString(R.string.genre_12),getString(R.string.genre_13),getString(R.string.genre_14),getString(R.string.genre_15),
                getString(R.string.genre_16),getString(R.string.genre_17),getString(R.string.genre_18),getString(R.string.genre_19),getString(R.string.genre_20),
                getString(R.string.genre_21),getString(R.string.genre_22),getString(R.string.genre_23),getString(R.string.genre_24),getString(R.string.genre_25),
                getString(R.string.genre_26)};



        // sort out so genres match the local sorted icon list


        for (int j = 0; j < genreNamesNoneLocal.length; j++) {
            // An exchange sort: for each j, any later name that compares smaller is swapped into
            // slot j, so slot j ends up holding the smallest remaining name. Example: at j = 3
            // only "Country" from slot 23 is smaller than "Dance", so slots 3 and 23 swap in all
            // three arrays.
            for (int i = j + 1; i < genreNamesNoneLocal.length; i++) {
                // String.compareTo compares by character code, so "R&B" sorts before "Rap" ('&' is
                // below 'a'), which matches r_b coming before rap in icons.
                if (genreNamesNoneLocal[i].compareTo(genreNamesNoneLocal[j]) < 0){
                    String temp = genreNamesNoneLocal[j];
                    genreNamesNoneLocal[j] = genreNamesNoneLocal[i];
                    genreNamesNoneLocal[i] = temp;

                    // Localized names and colours are swapped with the keys so that each stays
                    // with its genre; the localized names are never compared, so translation does
                    // not change the order.
                    String tempGenreName = genreNames[j];
                    genreNames[j] = genreNames[i];
                    genreNames[i] = tempGenreName;

                    String tempColour = colours[j];
                    colours[j] = colours[i];
                    colours[i] = tempColour;
                }
            }

        }


        // Picture tiles are eight twentieths of the width: at 1080 px, featWidth is 54 and
        // itemWidth is 432 px square.
        int featWidth = size.x/20;
        int itemWidth = featWidth * 8;

        BitmapUtils bu = new BitmapUtils();

        // inMutable asks BitmapFactory for a mutable bitmap, so the decoded image can be drawn on
        // afterwards.
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inMutable = true;

        // Covers only the fresh and trending overlays, the two entries of featuredOverlays.
        for(int i = 0; i < featuredOverlays.length; i++) {
            if (view != null) {
                ImageView rl = (ImageView) view.findViewById(featuredOverlays[i]);
                ImageView overlay2 = (ImageView) view.findViewById(featuredIconIds[i]);
                rl.getLayoutParams().width = itemWidth;
                rl.getLayoutParams().height = itemWidth;
                rl.setOnClickListener(new discoverClickListener());

                // setting margins from the layout.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rl.getLayoutParams();
                // Side margins are 2.5 units and top and bottom are one unit: at 1080 px,
                // Math.round(67.5f) gives 68 px per side and 27 px vertically.
                params.setMargins(Math.round(spacing * 2.5f), spacing, Math.round(spacing * 2.5f), spacing);
                rl.setLayoutParams(params);

                // The large icon goes behind the overlay as a background drawable, not as the
                // image, so setImageBitmap below does not replace it.
                Drawable temp = getResources().getDrawable(featuredIcons[i]);
                overlay2.setBackgroundDrawable(temp);

                // text for the overlay
                Bitmap icon = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.darken, opt);

                // If either call throws OutOfMemoryError, icon keeps the last value assigned
                // before the throw, the error is reported to Flurry, and that bitmap is still set
                // on the overlay.
                try {
                    icon = bu.sizetoFirst(icon, 250, 250);
                    icon = bu.drawText(icon, getActivity(), myText[i], 14);
                } catch (OutOfMemoryError e) {
                    FlurryAgent.onError("Discover fragment", "Out of memory issues", e);
                }
                rl.setImageBitmap(icon);
            }
        }

        // The featured overlay gets the same size, margins, listener and darkened label as the two
        // overlays in the loop.
        if (view != null) {
            ImageView rl = (ImageView) view.findViewById(R.id.featuredOverlay);
            rl.getLayoutParams().width = itemWidth;
            rl.getLayoutParams().height = itemWidth;
            rl.setOnClickListener(new discoverClickListener());

            // setting margins from the layout.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rl.getLayoutParams();
            params.setMargins(Math.round(spacing * 2.5f), spacing, Math.round(spacing * 2.5f), spacing);
            rl.setLayoutParams(params);

            // text for the overlay
            Bitmap icon = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.darken, opt);

            try {
                icon = bu.sizetoFirst(icon, 250, 250);
                icon = bu.drawText(icon, getActivity(), getString(R.string.featured), 14);
            } catch (OutOfMemoryError e) {
                FlurryAgent.onError("Discover fragment", "Out of memory issues", e);
            }
            rl.setImageBitmap(icon);

        }

        // The two icon containers take the same square size and margins as the tiles; no click
        // listener is set on them.
        for(int feature:featuredContainers){
            if (view != null) {
                RelativeLayout rl = (RelativeLayout) view.findViewById(feature);
                rl.getLayoutParams().width = itemWidth;
                rl.getLayoutParams().height = itemWidth;

                // setting margins from the layout.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rl.getLayoutParams();
                params.setMargins(Math.round(spacing * 2.5f), spacing, Math.round(spacing * 2.5f), spacing);
                rl.setLayoutParams(params);
            }

        }








        // All three FadeViews, including featuredview, are sized here and made clickable; the
        // click handler maps each one to the same list as its overlay.
        for(int feature:featured){
            if (view != null) {
                FadeView fv = (FadeView) view.findViewById(feature);
                fv.getLayoutParams().width = itemWidth;
                fv.getLayoutParams().height = itemWidth;
                fv.setOnClickListener(new discoverClickListener());

                // setting margins from the layout.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fv.getLayoutParams();
                params.setMargins(Math.round(spacing * 2.5f), spacing, Math.round(spacing * 2.5f), spacing);
                fv.setLayoutParams(params);
            }
        }

        // Placeholders stay visible until the rotation loop has at least two bitmaps for a tile.
        if (view != null) {
            fresh = (FadeView) view.findViewById(featured[0]);
            trending = (FadeView) view.findViewById(featured[1]);
            feat = (FadeView) view.findViewById(R.id.featuredview);

            // Loads up initial fade view image
            Drawable temp = getResources().getDrawable(R.drawable.fresh_placeholder);
            fresh.ShowImage(temp);
            temp = getResources().getDrawable(R.drawable.trending_placeholder);
            trending.ShowImage(temp);
            temp = getResources().getDrawable(R.drawable.featuredimage);
            feat.ShowImage(temp);
        }

        // Round-robin loop: sw % 3 picks fresh, trending or featured, so each tile can change at
        // most once every three seconds. Each index starts at 1 and wraps to 0 past the end; with
        // two bitmaps, a tile shows index 1, then 0, then 1 again.
        rotation = new Runnable()
        {
            public void run()
            {

                // One read position per list; these are locals, so a restarted thread begins again
                // from index 1.
                int i = 1;
                int j = 1;
                int f = 1;
                int sw = 0;

                // animate is checked once per pass, so after it goes false the thread can still
                // run for up to one more pass, including its one-second sleep.
                while(animate){

                    if(sw%3 == 0){
                        // The wrap comes before the read, keeping the index in range; the lists
                        // only grow, so a wrapped index stays valid.
                        if(i > freshBitmaps.size() - 1)
                            i = 0;

                        // A tile changes only once its list holds at least two bitmaps; with zero
                        // or one it keeps whatever image it already shows.
                        if(freshBitmaps.size() > 1) {
                            // Built on the background thread; the posted runnable reads
                            // currentDrawable when it runs on the UI thread.
                            currentDrawable = new BitmapDrawable(getResources(), freshBitmaps.get(i));
                            i++;

                            // getActivity() returns null once the fragment is detached; the post
                            // is then skipped, but the index has already advanced.
                            if(getActivity() != null){
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        fresh.ShowImage(currentDrawable);
                                    }
                                });
                            }
                        }
                    }else if(sw%3 == 1){
                        // Same wrap-then-read step as for fresh, using the trending index j.
                        if(j > trendingBitmaps.size() - 1)
                            j = 0;

                        if(trendingBitmaps.size() > 1) {
                            currentDrawable = new BitmapDrawable(getResources(), trendingBitmaps.get(j));
                            j++;

                            if(getActivity() != null){

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        trending.ShowImage(currentDrawable);
                                    }
                                });
                            }
                        }
                    }else if(sw%3 == 2){
                        // Same step for the featured tile, using index f.
                        if(f > featuredBitmaps.size() - 1)
                            f = 0;

                        if(featuredBitmaps.size() > 1) {
                            currentDrawable = new BitmapDrawable(getResources(), featuredBitmaps.get(f));
                            f++;

                            if(getActivity() != null){
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        feat.ShowImage(currentDrawable);
                                    }
                                });
                            }
                        }
                    }


                    try {
                        // One second between tile updates; an interrupt is only logged, and the
                        // loop keeps going while animate is true.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Counts passes, and sw % 3 turns the count into the next tile to update.
                    sw++;
                }
            }
        };
        // Kept in a field so onResume can check isAlive and start a fresh thread from the same
        // rotation runnable.
        background = new Thread(rotation);
        background.start();




        // Genre tiles are eighteen fortieths of the width, at a 5:3 ratio with integer division:
        // at 1080 px, width 27 * 18 = 486 and height (486 / 5) * 3 = 97 * 3 = 291 px.
        int genreWidth = (size.x/40) * 18;

        // Slot i takes colour and icon i in the sorted order; genres, genresText and containers
        // are laid out in the same slot order.
        for(int i = 0; i < genres.length; i++){
            if (view != null) {
                ImageView rl = (ImageView) view.findViewById(genres[i]);
                rl.getLayoutParams().width = genreWidth;
                rl.getLayoutParams().height = ((genreWidth/5) * 3);

                rl.setOnClickListener(new discoverClickListener());

                // Color.parseColor accepts the "#rrggbb" strings above; a malformed entry would
                // throw IllegalArgumentException here.
                rl.setBackgroundColor(Color.parseColor(colours[i]));


                if(i > icons.length - 1)
                    rl.setImageResource(icons[1]);
                else
                    rl.setImageResource(icons[i]);
            }

        }

        // Containers match the tile size. Their margins are 1.2 units at the sides and 0.8 on top:
        // at 1080 px, 32 px and 22 px, with none at the bottom.
        for(int container:containers) {
            if (view != null) {
                RelativeLayout rl = (RelativeLayout) view.findViewById(container);
                rl.getLayoutParams().width = genreWidth;
                rl.getLayoutParams().height = ((genreWidth / 5) * 3);

                // Container ids have no case in the click switch, so taps on them fall through to
                // default and do nothing.
                rl.setOnClickListener(new discoverClickListener());

                // setting margins from the layout.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rl.getLayoutParams();
                params.setMargins(Math.round(spacing * 1.2f), Math.round(spacing * .8f), Math.round(spacing * 1.2f), 0);
                rl.setLayoutParams(params);
            }
        }

        // Text for each slot is the localized name carried along by the sort, so it matches that
        // slot's colour and icon.
        for(int gt = 0; gt < genresText.length; gt++) {
            if (view != null) {
                TextView rl = (TextView) view.findViewById(genresText[gt]);
                rl.setText(genreNames[gt]);
            }
        }

    }

    // find out which list of tags will fit the screen
    public void tags(List<String> line1,List<String> line2,List<String> line3){

        // fitToScreen returns at most as many tags as it receives, so each row fills up to its
        // three buttons; the for loops below index the button arrays by tag position.
        List<String> list = fitToScreen(line1);
        List<String> list1 = fitToScreen(line2);
        List<String> list2 = fitToScreen(line3);

        int[] tagline1 = new int[] {R.id.tags1, R.id.tags2,R.id.tags3};
        int[] tagline2 = new int[] {R.id.tags4, R.id.tags5,R.id.tags6};
        int[] tagline3 = new int[] {R.id.tags7, R.id.tags8,R.id.tags9};

        int viewToUse = 0;

        ScrollView sv = (ScrollView) view.findViewById(R.id.scroll);
        Rect scrollBounds = new Rect();
        sv.getHitRect(scrollBounds);

        // Each button in a row shows one tag and becomes visible; a tap reopens the hosting
        // activity with ACTION_SEARCH and a "query" extra.
        for (int i = 0; i < list.size(); i++) {
            final Button button = (Button) view.findViewById(tagline1[i]);
            button.setText(list.get(i));
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myIntent = new Intent(getActivity(), Calrivik.class);
                    myIntent.setAction(Intent.ACTION_SEARCH);
                    // The text is read when the tap happens, so a later tags() call that relabels
                    // this button changes the query it sends.
                    myIntent.putExtra("query", button.getText());
                    startActivity(myIntent);
                }
            });
        }
        // Same as the first row, for the second row's buttons tags4 to tags6.
        for (int i = 0; i < list1.size(); i++) {

                final Button button = (Button) view.findViewById(tagline2[i]);
                button.setText(list1.get(i));
                button.setVisibility(View.VISIBLE);
                viewToUse++;
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent myIntent = new Intent(getActivity(), Calrivik.class);
                        myIntent.setAction(Intent.ACTION_SEARCH);
                        myIntent.putExtra("query", button.getText());
                        startActivity(myIntent);
                    }
                });

        }
        // Same again for the third row, buttons tags7 to tags9.
        for (int i = 0; i < list2.size(); i++) {


                final Button button = (Button) view.findViewById(tagline3[i]);
                button.setText(list2.get(i));
                button.setVisibility(View.VISIBLE);
                viewToUse++;

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myIntent = new Intent(getActivity(), Calrivik.class);
                    myIntent.setAction(Intent.ACTION_SEARCH);
                    myIntent.putExtra("query", button.getText());
                    startActivity(myIntent);
                }
            });


        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the rotation loop at its next check; onResume sets the flag again and restarts the
        // thread if it has ended.
        animate = false;
        // The rows are cleared so that onCreateView and the next server response start from empty
        // lists.
        line1.clear();
        line2.clear();
        line3.clear();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Same shutdown as onPause, in case the fragment is destroyed without another pause.
        animate = false;
        line1.clear();
        line2.clear();
        line3.clear();
    }

    /**
     * Greedy fit: each tag is kept if it still fits in the remaining width, and a skipped long tag
     * does not stop a later shorter one. Widths are measured in pixels at text size 15 and
     * compared with a budget in dp. If there is no activity or display, the input list itself is
     * returned unchanged.
     */
    public List<String> fitToScreen(List<String> tags){

        List<String> list = tags;

        if(getActivity() != null && getActivity().getWindowManager().getDefaultDisplay() != null) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            // Example: a 1080 px wide screen at density 3.0 is 360 dp wide, leaving 360 - 115 =
            // 245.
            float density = getResources().getDisplayMetrics().density;
            float dpWidth = outMetrics.widthPixels / density;
            int avaliableWidth = Math.round(dpWidth) - 115;
            int usedwidth = 0;

            list = new ArrayList<String>();

            Paint paint = new Paint();
            paint.setTypeface(Typeface.DEFAULT);
            // setTextSize takes pixels, so a tag's measured width does not scale with screen
            // density.
            paint.setTextSize(15);
            int text_width;
            for (String tag : tags) {
                text_width = Math.round(paint.measureText(tag));
                // The test is strict: a tag that would make the used width exactly equal the
                // budget is left out. With a budget of 245 and widths 60, 200 and 50, the first
                // and third tags are kept (used width 110) and the second is skipped.
                if (avaliableWidth > (usedwidth + text_width)) {
                    list.add(tag);
                    usedwidth += text_width;
                }
            }
        }

        return list;
    }

    /**
     * Asks the server for the ids behind the fresh tile, with type 11, the same code the fresh
     * click handler passes to InfiniteList, then loads one image per id.
     */
    public void getFreshIds(){
        String URL = getResources().getString(R.string.server_address);
        URL += "?type=11&current=0&amount=2";
        // The current time is appended as its own query parameter, so each request has a distinct
        // URL.
        URL += "&" + Long.toString(System.currentTimeMillis());
        Request request = new Request.Builder()
                .url(URL)
                .build();

        // gets json array of artist ids, passes them to
        // function to fill list bitmaps arraylist with bitmaps
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // A failure is only logged; the fresh tile then keeps its placeholder.
                Log.v("fail", "failed");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // On success the body is read fully with string(); otherwise it is closed so the
                // connection is released.
                if (response.isSuccessful()) {
                    String res = response.body().string();
                    try {
                        // Throws JSONException if the body is not a JSON array; that is caught
                        // below and no images load.
                        freshIds = new JSONArray(res);

                        // The loop is posted to the UI thread, where the Glide requests in
                        // getFreshDrawables are started.
                        if(getActivity() != null)
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    for(int i = 0; i < freshIds.length(); i++){
                                        try {
                                            JSONObject jo  = freshIds.getJSONObject(i);
                                            // An element with no integer "artistid" throws, is
                                            // logged, and is skipped; the remaining ids still
                                            // load.
                                            getFreshDrawables(jo.getInt("artistid"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    response.body().close();
                }
            }
        });
    }

    @Override
    public void onResume() {
        // Sets animate again, and starts the rotation loop again when its thread has ended, as
        // after a pause or when the view was made again while paused.
        super.onResume();

        // call the main activity and tell it to set the correct parameters for the app bar
        ((Calrivik)getActivity()).Title(36);
        ((Calrivik)getActivity()).setNavBarColours(R.id.discoverIcon,R.id.discover);
        // Set before the thread check so that a new thread, or one still running, sees true.
        animate = true;
        // background is null only if sizeing() has never run. After a quick pause and resume the
        // old thread may still be sleeping; it is then left running, and because animate is true
        // again it simply keeps looping.
        if (background != null && !background.isAlive()) {
            background = new Thread(rotation);
            background.start();
        }
    }

    /**
     * Same as getFreshIds, but with type 10 for the trending tile, matching the code the trending
     * click handler passes on.
     */
    public void getTrendingIds(){
        String URL = getResources().getString(R.string.server_address);
        URL += "?type=10&current=0&amount=2";
        URL += "&" + Long.toString(System.currentTimeMillis());
        Request request = new Request.Builder()
                .url(URL)
                .build();

        // gets json array of artist ids, passes them to
        // function to fill list bitmaps arraylist with bitmaps
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // Failure is only logged; the trending tile keeps its placeholder.
                Log.v("fail", "failed");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {
                    String res = response.body().string();
                    try {
                        // Replaces any earlier trending id array; it is read only by the runnable
                        // posted just below.
                        trendingIds = new JSONArray(res);

                        if(getActivity() != null)
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    for(int i = 0; i < trendingIds.length(); i++){
                                        try {
                                            JSONObject jo  = trendingIds.getJSONObject(i);
                                            // Each id starts one Glide load into trendingBitmaps.
                                            getTrendingDrawables(jo.getInt("artistid"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    response.body().close();
                }
            }
        });
    }

    /**
     * Same as getFreshIds, but with type 65 for the featured tile, the code the featured click
     * handler passes on.
     */
    public void getFeaturedIds(){
        String URL = getResources().getString(R.string.server_address);
        URL += "?type=65&current=0&amount=2";
        URL += "&" + Long.toString(System.currentTimeMillis());
        Request request = new Request.Builder()
                .url(URL)
                .build();

        // gets json array of artist ids, passes them to
        // function to fill list bitmaps arraylist with bitmaps
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // Failure is only logged; the featured tile keeps its image from sizeing().
                Log.v("fail", "failed");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {
                    String res = response.body().string();
                    try {
                        // Replaces any earlier featured id array; it is read only by the posted
                        // runnable.
                        featuredIds = new JSONArray(res);

                        if(getActivity() != null)
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    for(int i = 0; i < featuredIds.length(); i++){
                                        try {
                                            JSONObject jo  = featuredIds.getJSONObject(i);
                                            // Each id starts one Glide load into featuredBitmaps.
                                            getFeaturedDrawables(jo.getInt("artistid"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    response.body().close();
                }
            }
        });
    }

    /**
     * Loads one artist image, sized by Glide to 150 by 150, and appends it to freshBitmaps. Loads
     * finish in any order, so the list order need not match the id order.
     */
    public void getFreshDrawables(int id){
        // The URL is built only from the numeric id, bio_ followed by the id and .jpg.
        final String artistUrl = "http://artistimages.example/bio_"+Integer.toString(id)+".jpg";

        // Skipped when detached, since Glide.with needs an activity.
        if(getActivity() != null){
            Glide.with(getActivity())
                    .load(artistUrl)
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>(150,150) {
                        @Override
                        public void onResourceReady(final Bitmap resource, GlideAnimation glideAnimation) {
                            // The list is created in onCreateView before any request is made; the
                            // null check covers a callback that arrives before that.
                            if (freshBitmaps != null) {
                                freshBitmaps.add(resource);
                            }
                        }
                    });
        }
    }

    /**
     * Same as getFreshDrawables, feeding trendingBitmaps.
     */
    public void getTrendingDrawables(int id){
        final String artistUrl = "http://artistimages.example/bio_"+Integer.toString(id)+".jpg";

         if(getActivity() != null){
             Glide.with(getActivity())
                    .load(artistUrl)
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>(150,150) {
                        @Override
                        public void onResourceReady(final Bitmap resource, GlideAnimation glideAnimation) {
                            // The synchronized list lets this add run while the rotation thread
                            // reads the list.
                            if (trendingBitmaps != null) {
                                trendingBitmaps.add(resource);
                            }
                        }
                    });
         }
    }

    /**
     * Same as getFreshDrawables, feeding featuredBitmaps.
     */
    public void getFeaturedDrawables(int id){
        final String artistUrl = "http://artistimages.example/bio_"+Integer.toString(id)+".jpg";

        if(getActivity() != null){
                    Glide.with(getActivity())
                            .load(artistUrl)
                            .asBitmap()
                            .into(new SimpleTarget<Bitmap>(150,150) {
                                @Override
                                public void onResourceReady(final Bitmap resource, GlideAnimation glideAnimation) {
                                    // Appends to the list the featured tile rotates through.
                                    if (featuredBitmaps != null) {
                                        featuredBitmaps.add(resource);
                                    }
                                }
                            });
        }

    }

    /**
     * Fetches nine tags for the current user and fills the three rows with three each, in response
     * order.
     */
    public void getListofTags(){
        String URL = getResources().getString(R.string.server_address);
        // resultstoreturn=9 matches the nine getString reads below. The user id and token come
        // from getPrefs.
        URL += "?type=20&resultstoreturn=9&userid=" + userID + "&usertoken=" + userToken;
        URL += "&" + Long.toString(System.currentTimeMillis());
        Request request = new Request.Builder()
                .url(URL)
                .build();

        // gets json array of tags, formats them and
        // generates tags for display on the discover page
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.v("fail", "failed");
            }

            @Override
            public void onResponse(Response response) throws IOException {

                // The body is read and parsed without first checking the response status; a body
                // that is not a JSON array fails in the try below.
                String res = response.body().string();
                // The rows are cleared on the OkHttp thread before parsing. If the array holds
                // fewer than nine items, getString throws at the first missing index and the rows
                // keep what was added before it: five items give line1 three, line2 two and line3
                // none.
                line1.clear();
                line2.clear();
                line3.clear();
                try {
                    JSONArray tags = new JSONArray(res);
                    line1.add(tags.getString(0));
                    line1.add(tags.getString(1));
                    line1.add(tags.getString(2));
                    line2.add(tags.getString(3));
                    line2.add(tags.getString(4));
                    line2.add(tags.getString(5));
                    line3.add(tags.getString(6));
                    line3.add(tags.getString(7));
                    line3.add(tags.getString(8));

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // tags() touches views, so it runs on the UI thread; it is skipped when the
                // fragment has no activity.
                if(getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(line1 != null && line2 != null && line3 != null)
                            tags(line1,line2,line3);

                    }
                });

            }
        });
    }

    // gets the used credentials from app settings
    public void getPrefs(){
        // Restore preferences
        SharedPreferences sharedPref = getActivity().getSharedPreferences("UserCred", Context.MODE_PRIVATE);
        // Each value falls back to its default when the key is absent, so a user who has never
        // logged in sends "null" for both id and token.
        loggedIn = sharedPref.getBoolean("loggedIn", false);
        userID = sharedPref.getString("userID", "null");
        userToken = sharedPref.getString("userToken", "null");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Logs only; onStop does no cleanup of its own, and the rotation loop is stopped in
        // onPause.
        Log.v("memory issues", "stop discover");
    }


    // listener for discover onclick logic
    public class discoverClickListener implements View.OnClickListener {

        /**
         * Each genre tile replaces the main container with a GenreControllerFragment; the three
         * picture tiles and their overlays open an InfiniteList. Every transaction is added to the
         * back stack so Back returns here.
         */
        @Override
        public void onClick(View v) {

            // The fragment manager is the one this fragment belongs to, so the new fragment takes
            // its place in R.id.container.
            FragmentManager fragmentManager = getFragmentManager();
            Fragment fragment;
            Bundle bundle = new Bundle();

            // switch on the id of the view accessed and replace the main fragment
            // with a new one, populated with content youd expect to be interested
            // in.
            switch (v.getId()) {
                // In every genre case the number passed to Title matches the genreID argument, but
                // the numbers do not follow slot order: slot 4 sends 24, for example.
                case R.id.genre1:
                    ((Calrivik)getActivity()).Title(1);
                    fragment = new GenreControllerFragment();
                    bundle.putInt("genreID",1);
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, fragment, "genre").addToBackStack("genre")
                            .commit();
                    break;
                case R.id.genre2:
                    ((Calrivik)getActivity()).Title(2);
                    fragment = new GenreControllerFragment();
                    bundle.putInt("genreID",2);
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, fragment, "genre").addToBackStack("genre")
                            .commit();
                    break;
                case R.id.genre3:
                    ((Calrivik)getActivity()).Title(3);
                    fragment = new GenreControllerFragment();
                    bundle.putInt("genreID",3);
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, fragment, "genre").addToBackStack("genre")
                            .commit();
                    break;
                case R.id.genre4:
                    ((Calrivik)getActivity()).Title(24);
                    fragment = new GenreControllerFragment();
                    bundle.putInt("genreID",24);
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, fragment, "genre").addToBackStack("genre")
                            .commit();
                    break;
                case R.id.genre5:
                    ((Calrivik)getActivity()).Title(4);
                    fragment = new GenreControllerFragment();
                    bundle.putInt("genreID",4);
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, fragment, "genre").addToBackStack("genre")
                            .commit();
                    break;
                case R.id.genre6:
                    ((Calrivik)getActivity()).Title(25);
                    fragment = new GenreControllerFragment();
                    bundle.putInt("genreID",25);
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, fragment, "genre").addToBackStack("genre")
                            .commit();
                    break;
                case R.id.genre7:
                    ((Calrivik)getActivity()).Title(5);
                    fragment = new GenreControllerFragment();
                    bundle.putInt("genreID",5);
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, fragment, "genre").addToBackStack("genre")
                            .commit();
                    break;
                case R.id.genre8:
                    ((Calrivik)getActivity()).Title(6);
                    fragment = new GenreControllerFragment();
                    bundle.putInt("genreID",6);
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, fragment, "genre").addToBackStack("genre")
                            .commit();
                    break;
                case R.id.genre9:
                    ((Calrivik)getActivity()).Title(20);
                    fragment = new GenreControllerFragment();
                    bundle.putInt("genreID",20);
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, fragment, "genre").addToBackStack("genre")
                            .commit();
                    break;
                // Same as the other genre cases, with an extra log line when this tile is tapped.
                case R.id.genre10:
                    Log.v("genre10","clicked");
                    ((Calrivik)getActivity()).Title(22);
                    fragment = new GenreControllerFragment();
                    bundle.putInt("genreID",22);
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, fragment, "genre").addToBackStack("genre")
                            .commit();
                    break;
                case R.id.genre11:
                    ((Calrivik)getActivity()).Title(21);
                    fragment = new GenreControllerFragment();
                    bundle.putInt("genreID",21);
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, fragment, "genre").addToBackStack("genre")
                            .commit();
                    break;
                case R.id.genre12:
                    ((Calrivik)getActivity()).Title(7);
                    fragment = new GenreControllerFragment();
                    bundle.putInt("genreID",7);
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, fragment, "genre").addToBackStack("genre")
                            .commit();
                    break;
                case R.id.genre13:
                    ((Calrivik)getActivity()).Title(8);
                    fragment = new GenreControllerFragment();
                    bundle.putInt("genreID",8);
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, fragment, "genre").addToBackStack("genre")
                            .commit();
                    break;
                case R.id.genre14:
                    ((Calrivik)getActivity()).Title(9);
                    fragment = new GenreControllerFragment();
                    bundle.putInt("genreID",9);
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, fragment, "genre").addToBackStack("genre")
                            .commit();
                    break;
                case R.id.genre15:
                    ((Calrivik)getActivity()).Title(10);
                    fragment = new GenreControllerFragment();
                    bundle.putInt("genreID",10);
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, fragment, "genre").addToBackStack("genre")
                            .commit();
                    break;
                case R.id.genre16:
                    ((Calrivik)getActivity()).Title(11);
                    fragment = new GenreControllerFragment();
                    bundle.putInt("genreID",11);
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, fragment, "genre").addToBackStack("genre")
                            .commit();
                    break;
                case R.id.genre17:
                    ((Calrivik)getActivity()).Title(12);
                    fragment = new GenreControllerFragment();
                    bundle.putInt("genreID",12);
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, fragment, "genre").addToBackStack("genre")
                            .commit();
                    break;
                case R.id.genre18:
                    ((Calrivik)getActivity()).Title(13);
                    fragment = new GenreControllerFragment();
                    bundle.putInt("genreID",13);
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, fragment, "genre").addToBackStack("genre")
                            .commit();
                    break;
                case R.id.genre19:
                    ((Calrivik)getActivity()).Title(14);
                    fragment = new GenreControllerFragment();
                    bundle.putInt("genreID",14);
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, fragment, "genre").addToBackStack("genre")
                            .commit();
                    break;
                case R.id.genre20:
                    ((Calrivik)getActivity()).Title(16);
                    fragment = new GenreControllerFragment();
                    bundle.putInt("genreID",16);
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, fragment, "genre").addToBackStack("genre")
                            .commit();
                    break;
                case R.id.genre21:
                    ((Calrivik)getActivity()).Title(15);
                    fragment = new GenreControllerFragment();
                    bundle.putInt("genreID",15);
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, fragment, "genre").addToBackStack("genre")
                            .commit();
                    break;
                case R.id.genre22:
                    ((Calrivik)getActivity()).Title(23);
                    fragment = new GenreControllerFragment();
                    bundle.putInt("genreID",23);
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, fragment, "genre").addToBackStack("genre")
                            .commit();
                    break;
                case R.id.genre23:
                    ((Calrivik)getActivity()).Title(17);
                    fragment = new GenreControllerFragment();
                    bundle.putInt("genreID",17);
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, fragment, "genre").addToBackStack("genre")
                            .commit();
                    break;
                case R.id.genre24:
                    ((Calrivik)getActivity()).Title(18);
                    fragment = new GenreControllerFragment();
                    bundle.putInt("genreID",18);
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, fragment, "genre").addToBackStack("genre")
                            .commit();
                    break;
                case R.id.genre25:
                    ((Calrivik)getActivity()).Title(19);
                    fragment = new GenreControllerFragment();
                    bundle.putInt("genreID",19);
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, fragment, "genre").addToBackStack("genre")
                            .commit();
                    break;
                case R.id.genre26:
                    ((Calrivik)getActivity()).Title(26);
                    fragment = new GenreControllerFragment();
                    bundle.putInt("genreID",26);
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, fragment, "genre").addToBackStack("genre")
                            .commit();
                    break;
                //fresh music
                case R.id.fresh:
                // The tile and its overlay share this case, so a tap on either opens the same
                // list.
                case R.id.freshOverlay:

                    ((Calrivik)getActivity()).Title(28);
                    // type 11 matches the request in getFreshIds; genre and search are both false
                    // for this list.
                    bundle.putInt("type",11);
                    bundle.putBoolean("genre",false);
                    bundle.putBoolean("search",false);

                    fragment = new InfiniteList();
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, fragment, "fresh").addToBackStack("fresh")
                            .commit();
                    break;
                //trending this week
                case R.id.trending:
                // type 10 matches getTrendingIds; the tag "trending" names the back-stack entry.
                case R.id.trendingOverlay:
                    ((Calrivik)getActivity()).Title(29);
                    bundle.putInt("type",10);
                    bundle.putBoolean("genre",false);
                    bundle.putBoolean("search",false);
                    fragment = new InfiniteList();
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, fragment, "trending").addToBackStack("trending")
                            .commit();
                    break;
                // type 65 matches getFeaturedIds; both the overlay and the FadeView land here.
                case R.id.featuredOverlay:
                case R.id.featuredview:
                    ((Calrivik)getActivity()).Title(38);
                    bundle.putInt("type",65);
                    bundle.putBoolean("genre", false);
                    bundle.putBoolean("search",false);
                    fragment = new InfiniteList();
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, fragment, "featured").addToBackStack("featured")
                            .commit();
                    break;
                // Ids without a case, such as the genre containers, do nothing.
                default:
                    break;
            }
        }
    }
}
