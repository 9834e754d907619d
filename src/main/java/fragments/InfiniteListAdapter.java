/*
 * Binds a list of video entries to a RecyclerView, with one extra footer row after the last entry.
 * onCreateViewHolder refreshes the network state, device profile, icon drawables and pixel sizes
 * on every call and stores them in fields; onBindViewHolder then reads those fields to fill each
 * row's artist image, thumbnail, genre chips and up to three artist tag buttons. Each clickable
 * view in a row gets an infiniteListClickListener, which dispatches on the view id to Calrivik
 * activity methods, an EventBus post, dialogs or an asynchronous like request. Every click ends by
 * asking the adapter to rebind that row.
 */
package fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.flurry.android.FlurryAgent;
import com.calrivik.ListElement;
import com.calrivik.PopupMenuHelper;
import com.calrivik.R;
import com.calrivik.Calrivik;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;

import events.OpenPopups;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import utils.GUIHelper;
import utils.ImageAndDoubleText;
import utils.LengthComparator;
import utils.NetworkUtils;
import utils.PhoneProfiler;
import utils.Points;

/**
 * Holds the caller's list by reference, so the like toggle in the click listener writes hasLiked
 * straight into the caller's ListElement objects.
 */
public class InfiniteListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Adapter positions 0 to size-1 index this list directly; position size is the footer.
     */
    private List<ListElement> listInfo;
    private Context mContext;
    /**
     * Pixel width and height passed to Glide's override for the artist image.
     */
    private int artistImageSize = 100;
    private int thumbnailSizeW;
    private int thumbnailSizeH;

    /**
     * The URL, connection flags and sizes below stay at their defaults until the first
     * onCreateViewHolder call.
     */
    private String serverAddress;
    private boolean isConnected;
    private boolean onWIFI = false;
    /**
     * userID and userToken stay null until getPrefs runs, and getPrefs is called only in the like
     * branch of the click listener.
     */
    private String userID;
    private String userToken;
    /**
     * Scratch value that fitAmount overwrites for each measured tag.
     */
    int text_width;

    /**
     * One client is shared by all like requests from this adapter.
     */
    private final OkHttpClient client = new OkHttpClient();

    private boolean shouldLoad = true;
    /**
     * Passed through unchanged to playVideo and written to the log.
     */
    private int type;
    /**
     * View types: a position equal to listInfo.size() is the footer, and every other position is a
     * standard row.
     */
    private static final int TYPE_STANDARD = 0;
    private static final int TYPE_FOOTER = 1;
    /**
     * Set up in onCreateViewHolder with the default typeface at text size 15; Paint measures text
     * in pixels.
     */
    Paint paintMeasure = new Paint();
    /**
     * Width budget that fitAmount compares the measured tag widths against.
     */
    int availableWidth;

    PhoneProfiler.sQuality screenQuality;
    PhoneProfiler.vRam virtualRam;

    /**
     * Each icon gets 30dp square bounds in onCreateViewHolder, which setCompoundDrawables needs in
     * order to draw it.
     */
    Drawable heartOff;
    Drawable heartOn;
    Drawable tag;
    Drawable share;

    /**
     * Holds a single entry; the overflow popup listener matches the clicked name against index 0.
     */
    List<String> popupMenuNames;

    /**
     * Only stores its arguments; all device-dependent state is computed later, in
     * onCreateViewHolder.
     */
    public InfiniteListAdapter(List<ListElement> listInfo, Context context, int type) {
        this.listInfo = listInfo;
        this.mContext = context;
        this.type = type;

    }

    @Override
    public int getItemViewType(int position) {

        // With 5 elements, positions 0–4 are standard rows and position 5 is the footer added by
        // getItemCount.
        return (position == listInfo.size()) ? TYPE_FOOTER : TYPE_STANDARD;

    }
    @Override
    public int getItemCount() {
        // An empty list reports 0 items, so no footer appears; otherwise one extra slot is added
        // for it.
        return listInfo.size() > 0 ? listInfo.size() + 1 : listInfo.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        final LayoutInflater mInflater = LayoutInflater.from(viewGroup.getContext());
        NetworkUtils nwU = new NetworkUtils();
        // Refreshed each time a holder is created; onWIFI feeds the thumbnail quality choice in
        // getThumbnailAddress.
        isConnected = nwU.netConnection(mContext);
        onWIFI = nwU.WiFi(mContext);

        PhoneProfiler pr = new PhoneProfiler();
        virtualRam = pr.virtualSize(mContext);
        screenQuality = pr.screenQuality(mContext);

        Resources r = mContext.getResources();
        // These drawables are loaded again on every holder creation, and the rows then share them.
        heartOff = r.getDrawable(R.drawable.ic_thumb_off);
        heartOn = r.getDrawable(R.drawable.ic_thumb_on);
        tag = r.getDrawable(R.drawable.ic_tag);
        share = r.getDrawable(R.drawable.ic_share);

        // Base URL for the like request and for the points call.
        serverAddress = mContext.getString(R.string.server_address);

        paintMeasure.setTypeface(Typeface.DEFAULT);
        paintMeasure.setTextSize(15);

        // Casting the context to Calrivik means this adapter can only be built with that activity as
        // its context; any other context throws ClassCastException here.
        Display display = ((Calrivik) mContext).getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // This second display query gives the raw pixel size that the thumbnail dimensions use,
        // while outMetrics gives the width used for the dp budget.
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display1 = wm.getDefaultDisplay();
        Point size = new Point();
        display1.getSize(size);

        float density  = mContext.getResources().getDisplayMetrics().density;
        float dpWidth  = outMetrics.widthPixels / density;
        // Integer division truncates: 1080px at density 3 gives 360dp, then 360 - (360/100*50) =
        // 360 - 150 = 210.
        availableWidth = Math.round(dpWidth) - (Math.round(dpWidth)/100*50);


        // The thumbnail is 16:9 with a 45px margin; 480px gives W=435 and H=(435/16)*9=243, while
        // 1080px gives 1035, which is capped to 580 with H=36*9=324.
        thumbnailSizeW = size.x - 45;
        thumbnailSizeH = (thumbnailSizeW/16)*9;
        if (thumbnailSizeW > 640)
        {
            thumbnailSizeW = 580;
            thumbnailSizeH = (thumbnailSizeW/16)*9;
        }

        popupMenuNames = new ArrayList<>();
        popupMenuNames.add(mContext.getString(R.string.add_to_playlist));


        // 30dp converted to pixels, e.g. 90 at density 3, used as the square size of all four
        // icons.
        int sizeing = Math.round(getPixelFromDp(30));
        heartOff.setBounds(0, 0, sizeing, sizeing);
        heartOn.setBounds(0, 0, sizeing, sizeing);
        tag.setBounds(0, 0, sizeing, sizeing);
        share.setBounds(0, 0, sizeing, sizeing);

        switch (viewType)
        {

            case TYPE_FOOTER:
                ViewGroup vFooter = (ViewGroup) mInflater.inflate(R.layout.list_footer, viewGroup, false);
                FooterHolder footerHolder = new FooterHolder(vFooter);

                return footerHolder;

            case TYPE_STANDARD:
            // Any unknown view type falls back to a standard row.
            default:
                ViewGroup vMain = (ViewGroup) mInflater.inflate(R.layout.infinite_list_row, viewGroup, false);
                MainViewHolder vhMain = new MainViewHolder(vMain);

                return vhMain;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        // The switch uses the view type the holder was created with, so the casts below match the
        // holder classes made in onCreateViewHolder.
        switch (viewHolder.getItemViewType())
        {

            case TYPE_FOOTER:
                FooterHolder footerHolder = (FooterHolder)viewHolder;

                // The footer always shows the same no_videos string.
                footerHolder.message.setText(R.string.no_videos);



                break;

            case TYPE_STANDARD:

                final MainViewHolder mainViewHolder = (MainViewHolder)viewHolder;
                final ListElement element;

                element = listInfo.get(position);

                int tagSize = 0;

                // INVISIBLE keeps the badge's space in the layout, so rows with and without it
                // line up.
                if (element.featured) {

                    mainViewHolder.featured.setVisibility(View.VISIBLE);
                } else {

                    mainViewHolder.featured.setVisibility(View.INVISIBLE);
                }

                // The artist image URL is built from artistID and loaded at artistImageSize
                // square.
                Glide.with(mContext)
                        .load("http://artistimages.example/bio_" + element.artistID + ".jpg")
                        .placeholder(R.drawable.default_bio)
                        .crossFade()
                        .override(artistImageSize, artistImageSize)
                        .into(mainViewHolder.artistInfo);

                mainViewHolder.artistInfo.setPrimaryText(element.artist);
                mainViewHolder.artistInfo.setSecondaryText(element.track);

                String URL = getThumbnailAddress(Integer.toString(element.VID));

                // Holders are recycled, so the loader image is set first to stop the previous
                // row's thumbnail showing while Glide loads.
                mainViewHolder.thumbnail.setImageResource(R.drawable.black_loader);
                Glide.with(mContext)
                        .load(URL)
                        .placeholder(R.drawable.black_loader)
                        .crossFade()
                        .override(thumbnailSizeW, thumbnailSizeH)
                        .into(mainViewHolder.thumbnail);

                setGenreTag(mainViewHolder.genre1, element.genreName_1, element.genreID_1);
                setGenreTag(mainViewHolder.genre2, element.genreName_2, element.genreID_2);
                setGenreTag(mainViewHolder.genre3, element.genreName_3, element.genreID_3);

                // The like icon follows hasLiked; after a like click toggles it, notifyItemChanged
                // rebinds the row and swaps the icon.
                mainViewHolder.likeText.setCompoundDrawables(element.hasLiked ? heartOn : heartOff, null,null,null);
                mainViewHolder.tagButtonText.setCompoundDrawables(tag, null, null, null);
                mainViewHolder.shareText.setCompoundDrawables(share, null, null, null);

                // All tag buttons are reset to GONE because recycled holders keep earlier
                // visibility; the steps below only ever show them.
                mainViewHolder.tags1.setVisibility(View.GONE);
                mainViewHolder.tags2.setVisibility(View.GONE);
                mainViewHolder.tags3.setVisibility(View.GONE);
                mainViewHolder.tagOverflow.setVisibility(View.GONE);


                // The literal string "Null" marks a missing name, and each later name is checked
                // only if the earlier ones exist: names A, "Null", C put only A into tags.
                if (!element.artistName_1.equals("Null")) {

                    mainViewHolder.tags.add( element.artistName_1);

                    if (!element.artistName_2.equals("Null")) {

                        mainViewHolder.tags.add(element.artistName_2);

                        if (!element.artistName_3.equals("Null")) {

                            mainViewHolder.tags.add(element.artistName_3);
                        }
                    }
                }

                // Sorting with LengthComparator means the buttons take the sorted order, not the
                // field order.
                Collections.sort(mainViewHolder.tags, new LengthComparator());

                // fitAmount runs only when all three names exist; otherwise tagSize stays 0 and a
                // third name, if present, goes to tags3.
                if (!element.artistName_1.equals("Null") && !element.artistName_2.equals("Null") && !element.artistName_3.equals("Null")) {

                    tagSize = fitAmount(element.artistName_1, element.artistName_2, element.artistName_3);
                }
                if (!element.artistName_1.equals("Null")) {

                    // Three spaces of padding surround the name, and the click handler passes the
                    // button text, padding included, to search.
                    mainViewHolder.tags1.setText("   " + mainViewHolder.tags.get(0) + "   ");
                    mainViewHolder.tags1.setVisibility(View.VISIBLE);

                    mainViewHolder.tags1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((Calrivik) mContext).search(mainViewHolder.tags1.getText().toString());
                        }
                    });
                }

                if (!element.artistName_2.equals("Null")) {

                    mainViewHolder.tags2.setText("   " + mainViewHolder.tags.get(1) + "   ");
                    mainViewHolder.tags2.setVisibility(View.VISIBLE);

                    mainViewHolder.tags2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((Calrivik) mContext).search(mainViewHolder.tags2.getText().toString());
                        }
                    });
                }

                // When fitAmount returns 3, the third tag goes to the tagOverflow button instead
                // of tags3.
                if (tagSize == 3) {

                    if (!element.artistName_3.equals("Null")) {

                        mainViewHolder.tagOverflow.setText("   " + mainViewHolder.tags.get(2) + "   ");
                        mainViewHolder.tagOverflow.setVisibility(View.VISIBLE);

                        mainViewHolder.tagOverflow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((Calrivik) mContext).search(mainViewHolder.tagOverflow.getText().toString());
                            }
                        });
                    }

                } else {

                    if (!element.artistName_3.equals("Null")) {

                        mainViewHolder.tags3.setText("   " + mainViewHolder.tags.get(2) + "   ");
                        mainViewHolder.tags3.setVisibility(View.VISIBLE);

                        mainViewHolder.tags3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((Calrivik) mContext).search(mainViewHolder.tags3.getText().toString());
                            }
                        });
                    }
                }

                // The tags list belongs to the reusable holder, so it must be emptied here;
                // otherwise names would pile up and get(0) would return an earlier row's tag.
                mainViewHolder.tags.clear();

                // Each view gets its own listener holding this bind's position, and the listener
                // dispatches on the clicked view's id.
                mainViewHolder.shareText.setOnClickListener(new infiniteListClickListener(position));
                mainViewHolder.likeText.setOnClickListener(new infiniteListClickListener(position));
                mainViewHolder.tagButtonText.setOnClickListener(new infiniteListClickListener(position));
                mainViewHolder.overflow.setOnClickListener(new infiniteListClickListener(position));
                mainViewHolder.artistInfo.setOnClickListener(new infiniteListClickListener(position));
                mainViewHolder.thumbnail.setOnClickListener(new infiniteListClickListener(position));

                break;
        }
    }

    /**
     * A "Null" name hides the chip but keeps its space. Genre 26 gets background colour 26 with
     * text colour 27, and any other id gets its own background colour with text colour 28.
     */
    public void setGenreTag(TextView genreTextview, String genreName, int genreID)
    {
        if (genreName.equals("Null"))
        {
            genreTextview.setVisibility(View.INVISIBLE);
        }
        else
        {
            int colour;
            if(genreID == 26)
            {
                colour = GUIHelper.GenreColour(mContext, 26);
                genreTextview.setTextColor(GUIHelper.GenreColour(mContext, 27));
            }
            else
            {
                colour = GUIHelper.GenreColour(mContext, genreID);
                genreTextview.setTextColor(GUIHelper.GenreColour(mContext, 28));
            }
            genreTextview.setBackgroundColor(colour);
            genreTextview.setVisibility(View.VISIBLE);
            genreTextview.setText(genreName);
        }
    }

    /**
     * sHIGH on WiFi gives _360, sLOW gives _180 on any network, and anything else (e.g. sHIGH on
     * mobile data) also gives _360.
     */
    String getThumbnailAddress(String vid)
    {
       return screenQuality == PhoneProfiler.sQuality.sHIGH && onWIFI ?
               "http://thumbnails.example/thumb_" + vid + "_360.jpg"
               : (screenQuality == PhoneProfiler.sQuality.sLOW) ?
               "http://thumbnails.example/thumb_" + vid + "_180.jpg"
               : "http://thumbnails.example/thumb_" + vid + "_360.jpg";
    }

    /**
     * Converts dp to pixels using the current display density.
     */
    public float getPixelFromDp(int Dp)
    {
        Resources r = mContext.getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Dp, r.getDisplayMetrics());
    }

    /**
     * Reads the stored credentials; a missing key yields the string "null", which then goes into
     * the like URL as is.
     */
    public void getPrefs()
    {
        SharedPreferences sharedPref = mContext.getSharedPreferences("UserCred",Context.MODE_PRIVATE);
        userID = sharedPref.getString("userID", "null");
        userToken = sharedPref.getString("userToken", "null");
    }

    // Counts how many of the three tags fit side by side in the available width
    public int fitAmount(String tag1, String tag2, String tag3)
    {
        int used_width = 0;
        int numberOut = 0;

        text_width = Math.round(paintMeasure.measureText(tag1));
        if (availableWidth > text_width + used_width)
        {
            numberOut++;
            used_width+=text_width;
        }

        text_width = Math.round(paintMeasure.measureText(tag2));
        if (availableWidth > text_width + used_width)
        {
            numberOut++;
            used_width+=text_width;
        }

        text_width = Math.round(paintMeasure.measureText(tag3));
        if (availableWidth > text_width + used_width)
        {
            numberOut++;
        }
        return numberOut;
    }

    /**
     * Opens the playlist picker for the given video id.
     */
    private void addToPlaylist(int vid)
    {
        AddToPlaylist adp = new AddToPlaylist();
        adp.showPlaylists(mContext, vid);
    }

    /**
     * Shares the bundled raw video resource through the Facebook share dialog; the context must be
     * an Activity for the cast to succeed.
     */
    private void shareVideoMessanger(Context context)
    {
        Uri videoFileUri = Uri.parse("android.resource://"+context.getPackageName()+"/"+R.raw.chaimatte);
        ShareVideo video = new ShareVideo.Builder().setLocalUrl(videoFileUri).build();
        ShareVideoContent content = new ShareVideoContent.Builder().setVideo(video).build();
        com.facebook.share.widget.ShareDialog shareDialog = new com.facebook.share.widget.ShareDialog((Activity) context);
        shareDialog.show(content);
    }

    /**
     * Footer row holding the single message text view.
     */
    public static class FooterHolder extends BaseViewHolder {
        protected TextView message;

        public FooterHolder(View itemView) {
            super(itemView);
            message = (TextView) itemView.findViewById(R.id.no_videos);
        }

    }
    /**
     * Caches the row's views; tags is a per-holder scratch list that onBindViewHolder fills and
     * clears on each bind.
     */
    public static class MainViewHolder extends BaseViewHolder {

        protected ImageAndDoubleText artistInfo;
        protected ImageView thumbnail;
        protected TextView genre1, genre2, genre3, featured;
        protected TextView tagButtonText, likeText, shareText;
        protected Button tags1, tags2, tags3, tagOverflow;
        protected ImageButton overflow;
        protected List<String> tags;
        protected CardView cardView;

        public MainViewHolder(View v) {
            super(v);

            artistInfo = (ImageAndDoubleText)v.findViewById(R.id.artist_info);
            artistInfo.setPrimaryTextColor(Color.parseColor("#009ACD"));
            thumbnail = (ImageView)v.findViewById(R.id.img01);
            genre1 = (TextView)v.findViewById(R.id.genre1);
            genre2 = (TextView)v.findViewById(R.id.genre2);
            genre3 = (TextView)v.findViewById(R.id.genre3);
            featured = (TextView)v.findViewById(R.id.featured);
            tagButtonText = (TextView)v.findViewById(R.id.tagsText);
            likeText = (TextView)v.findViewById(R.id.likeText);
            shareText = (TextView)v.findViewById(R.id.shareText);
            overflow = (ImageButton)v.findViewById(R.id.overflow_button);
            tags1 = (Button)v.findViewById(R.id.tags1);
            tags2 = (Button)v.findViewById(R.id.tags2);
            tags3 = (Button)v.findViewById(R.id.tags3);
            tagOverflow = (Button)v.findViewById(R.id.tagsOverflow);
            cardView = (CardView)v.findViewById(R.id.card_view);
            tags = new ArrayList<>();
        }
    }

    /**
     * Holds the adapter position from bind time and acts on listInfo at that index when a view is
     * clicked.
     */
    public class infiniteListClickListener implements View.OnClickListener {

        private int position;

        public infiniteListClickListener(int position)
        {
            this.position = position;
        }

        @Override
        public void onClick(View v) {

            // Ids not listed here skip straight to notifyItemChanged.
            switch (v.getId())
            {
                case R.id.artist_info:
                    Log.v("infinite list adapter", "artist info");
                    // The bio opens only for entries flagged hasBio.
                    if (listInfo.get(position).hasBio)
                    {
                        ((Calrivik)mContext).openArtistBio(listInfo.get(position).artistID, listInfo.get(position).artist, listInfo.get(position).twitter);
                    }

                    break;

                case R.id.img01:
                    Log.v("infinite list adapter", Integer.toString(type));
                    ((Calrivik)mContext).playVideo(listInfo, position, type);

                    break;

                case R.id.tagsText:
                    // Posts an OpenPopups event with code 0 and the video id for a subscriber to
                    // handle.
                    EventBus.getDefault().post(new OpenPopups(0, listInfo.get(position).VID ));


                    break;

                case R.id.likeText:
                    FlurryAgent.logEvent("Video_Liked");

                    ((Calrivik)mContext).mixpanelVideoLike(listInfo.get(position).VID);

                    boolean like;
                    String url;
                    // Loads the credentials so the URL below carries the stored userID and token.
                    getPrefs();

                    // The list entry is toggled before the request is sent and is not reverted if
                    // the request fails; points are awarded only when liking, not when unliking.
                    if (listInfo.get(position).hasLiked)
                    {
                        listInfo.get(position).hasLiked = false;
                        like = false;
                    }
                    else
                    {
                        listInfo.get(position).hasLiked = true;
                        like = true;

                        Points points = new Points();
                        points.addPoints(serverAddress, Points.LIKE, mContext);
                        points.pointFirstLike(mContext);
                    }
                    // Liking video 42 gives a URL like
                    // serverAddress?type=6&like=true&vid=42&userid=...&usertoken=..., with the
                    // values not URL-encoded.
                    url = serverAddress
                            + "?type=" + 6
                            + "&like=" + Boolean.toString(like)
                            + "&vid=" + Integer.toString(listInfo.get(position).VID)
                            + "&userid=" + userID
                            + "&usertoken=" + userToken;

                    Request request = new Request.Builder()
                            .url(url)
                            .build();

                    // enqueue runs the request asynchronously, and both callbacks only write to
                    // the log.
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Request request, IOException e) {
                            Log.v("fail", "failed");
                        }

                        @Override
                        public void onResponse(Response response) throws IOException {

                            // The response body is read fully into a string just to log it.
                            String ersponse = response.body().string();

                           Log.v("response", ersponse);
                        }
                    });

                    break;


                case R.id.shareText:

                    // This is the ShareDialog from this package; userID is whatever getPrefs last
                    // loaded, or null if it has not run yet.
                    ShareDialog sd = new ShareDialog();
                    sd.show(mContext, listInfo.get(position).track, listInfo.get(position).idenc, listInfo.get(position).artist, userID, listInfo.get(position).twitter, listInfo.get(position).VID);

                    break;

                case R.id.overflow_button:

                    Log.v("infinite list adapter", "overflow button");
                    // Shows a popup with popupMenuNames; the listener below compares the chosen
                    // label to decide the action.
                    PopupMenuHelper pmh = new PopupMenuHelper();
                    pmh.showMenu(v, mContext, 1, popupMenuNames);
                    pmh.setOnPopupListener(new PopupMenuHelper.OnPopupListener()
                    {
                        @Override
                        public void buttonClicked(String name)
                        {
                            // Choices are matched by their displayed string, so the label must
                            // equal the add_to_playlist string.
                            if(name.equals(popupMenuNames.get(0)))
                            {
                                addToPlaylist(listInfo.get(position).VID);
                            }
                        }
                    });

                    break;
            }

            // Rebinding the row makes the icon reflect the toggled hasLiked and attaches new
            // listeners.
            notifyItemChanged(position);
        }
    }

}
