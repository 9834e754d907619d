package com.calrivik;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.flurry.android.FlurryAgent;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class InitialTagsActivity extends FragmentActivity{

    List<String> tags = new ArrayList<>();
    int text_width, availableWidth, totalHeight;
    LinearLayout linearRoot;
    Context context;
    String userID, userToken;

    Paint paintMeasure = new Paint();
    String red = "RED";
    String grey = "GREY";
    int buttonHeight, tagsHeight;
    List<String> clickedNames = new ArrayList<>();

    private final OkHttpClient client = new OkHttpClient();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.inital_tags);
        context = this;

        // Initial list of tags goes here
        addInitialTags(tags);

        // Set the stored username and token for the sever side script
        SharedPreferences sharedPref = getSharedPreferences("UserCred", MODE_PRIVATE);
        // The string "null" is the fallback, so a missing credential is still sent as that text
        // rather than left out.
        userID = sharedPref.getString("userID", "null");
        userToken = sharedPref.getString("userToken", "null");

        // Work out the textview dimensions
        paintMeasure.setTypeface(Typeface.DEFAULT);
        // This size must match the one tags are measured with. Rows are filled using these widths,
        // not the TextView's 16 size.
        paintMeasure.setTextSize(15);

        // Work out the height of the text view
        Rect bounds = new Rect();
        Paint textPaint = new Paint();
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(17);
        // A sample string sets the text height used to size each tag row.
        textPaint.getTextBounds("Foo Fighters", 0, "Foo Fighters".length(), bounds);
        Log.v("text paint", Integer.toString(bounds.height()) + " ajusted: " + Integer.toString(bounds.height() + 16 + 10));


        // Work out how much space you have
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display displayAvailable = wm.getDefaultDisplay();
        Point size = new Point();
        displayAvailable.getSize(size);





        // make an estimation of how much space you actually have on the screen overall

        float density  = getResources().getDisplayMetrics().density;
        float dpWidth  = outMetrics.widthPixels / density;

        availableWidth  = Math.round(dpWidth);
        // Keeps roughly half the screen width in dp, then subtracts 15 more. Integer division
        // floors first, so 360 dp gives 360 - 3*50 - 15 = 195, not 165.
        availableWidth = availableWidth - availableWidth/100*50 - 15;



        totalHeight = Math.round(convertPixelsToDp(size.y,this));
        Log.v("total height", Integer.toString(totalHeight));

        // Row height is the measured text height plus 16 and 10 of padding, so a text height of 14
        // gives 40.
        buttonHeight = bounds.height() + 16 + 10;
        // Row count is the usable height in dp, less 120, divided by the per-row height and
        // floored. With 640 and 40 that gives (640 - 120) / 40 = 13 rows. A zero buttonHeight here
        // would throw an ArithmeticException.
        tagsHeight = (totalHeight - 120) / buttonHeight;
        Log.v("tags height",Integer.toString(tagsHeight) );

        linearRoot = (LinearLayout) findViewById(R.id.linearRoot);

        try {
            showTags();
        } catch (ConcurrentModificationException e) {
            FlurryAgent.onError("inital tags activity", "Failed to set image t", e);
        }





        // Set the onclick behavior for the refresh button
        Button refresh = (Button) findViewById(R.id.refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getTags();
            }

        });


        // Set the onclick behavior for the done button
        Button done = (Button) findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At least three tags must be selected before anything is sent to the server.
                if (clickedNames.size() >=3){

                    // Send the list of artist names off to the server
                    sendMetaData(clickedNames, context);

                    // If they have, close this activity
                    Intent myIntent = new Intent(context, Calrivik.class);
                    // Clears any activities above the existing Calrivik instance, so back does not
                    // return to this screen.
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    myIntent.putExtra("noPopup", true);
                    startActivity(myIntent);

                } else {
                    // Prompt them to click 3 first
                    holdUp();
                }


            }

        });


    }

    public void holdUp(){

        new SweetAlertDialog(InitialTagsActivity.this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.hold_up))
                .setContentText(getString(R.string.select_tags))
                .setConfirmText(getString(R.string.no_video_positive))
                .show();
    }

    public void showTags() throws ConcurrentModificationException{

        // Do once for each of the rows possible

        // create a row
        // while there is still space on the row
        // add the next tag that fits
        // once the row is full
        // insert into the root linear layout
        for (int i = 0; i< tagsHeight; i++){
            int takenWidth = 0;
            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            //
            // Positioning tags to fit
            //
            Iterator<String> iterator = tags.iterator();
            // Every row scans the whole remaining list, not just the next tag. A short tag further
            // down can fill a gap that a longer one skipped.
            while (iterator.hasNext()) {
                String tag = iterator.next();
                // This is a strict less-than against the space left in the row. A tag that exactly
                // fills the remaining width waits for a later row.
                if (measureTextSize(tag) < (availableWidth - takenWidth)) {
                    takenWidth = takenWidth +  measureTextSize(tag);
                    final TextView textview = new TextView(this);
                    textview.setText(tag);
                    textview.setTextSize(16);
                    Log.v("measured height", Integer.toString(textview.getMeasuredHeight()));
                    textview.setClickable(true);

                    // Adding buttons to the current row of tags
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(6, 5, 6, 5);
                    textview.setLayoutParams(params);   //causes layout update
                    textview.setBackgroundResource(R.drawable.button_grey_to_ror_red);
                    textview.setTag(grey);


                    textview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The view tag records the selected state. Comparing it with red
                            // decides whether this click deselects or selects.
                            if (v.getTag().equals(red)) {
                                v.setBackgroundResource(R.drawable.large_rounded_grey);
                                v.setTag(grey);
                                TextView t = (TextView) v;
                                t.setTextColor(0xFF000000);
                                removeFromList(t.getText().toString(), clickedNames);
                            } else {
                                v.setBackgroundResource(R.drawable.large_rounded_ror_red);
                                v.setTag(red);
                                TextView t = (TextView) v;
                                t.setTextColor(0xFFFFFFFF);
                                // Adds the name without checking for duplicates. The done button
                                // counts these entries, and removeFromList deletes every matching
                                // copy.
                                clickedNames.add(t.getText().toString());
                            }
                        }
                    });

                    linearLayout.addView(textview);
                    // Each placed tag is removed from the list through the iterator. Later rows
                    // only see the tags that have not been used yet. Tags that never fit in any
                    // row stay in the list.
                    iterator.remove();
                }

            }
            linearRoot.addView(linearLayout);

            // Apply the fade in animation
            Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein);
            linearRoot.startAnimation(fadeIn);
        }
    }

    public void hideLayout(){

        // With no rows shown, nothing is animated and showTags is not called again.
        if (linearRoot.getChildCount() > 0 ) {
            Animation fadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadeout);
            linearRoot.startAnimation(fadeOut);

            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The views are cleared only after the fade-out finishes, so the old rows stay
                    // visible while they animate.
                    linearRoot.removeAllViews();

                    // Now, pull in the tags into the linear root again
                    try {
                        showTags();
                    } catch (ConcurrentModificationException e) {
                        FlurryAgent.onError("inital tags activity", "Failed to set image t", e);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });


        }

    }



    public int measureTextSize(String text){
        return Math.round(paintMeasure.measureText(text));
    }


    /**
     * Counts how many of the three tags fit in order within availableWidth, adding each width only
     * when that tag fits. The result ranges from 0 to 3. The third width is never added, since
     * nothing is checked after it.
     */
    public int fitAmount(String tag_1, String tag_2, String tag_3){

        int numberOut = 0;

        int usedWidth = 0;

        // Find the width of the text
        text_width  = Math.round(paintMeasure.measureText(tag_1));

        if (( availableWidth) > (text_width + usedWidth)){
            // then there is space to fit another word
            numberOut++;
            usedWidth = usedWidth + text_width;

        }

        // Find the width of the text
        text_width  = Math.round(paintMeasure.measureText(tag_2));

        if (( availableWidth) > (text_width + usedWidth)){
            // then there is space to fit another word
            numberOut++;
            usedWidth = usedWidth + text_width;

        }

        // Find the width of the text
        text_width  = Math.round(paintMeasure.measureText(tag_3));

        if (( availableWidth) > (text_width + usedWidth)){
            // then there is space to fit another word
            numberOut++;

        }


        return numberOut;
    }


    public void addInitialTags(List<String> tags){
        tags.add("Eminem");
        tags.add("Katy Perry");
        tags.add("One Direction");
        tags.add("Rihanna");
        tags.add("Avicii");
        tags.add("Taylor Swift");
        tags.add("Drake");
        tags.add("Beyoncé");
        tags.add("Mumford & Sons");
        tags.add("Jay Z");
        tags.add("Kanye West");
        tags.add("Oasis");
        tags.add("Sam Smith");
        tags.add("Lana Del Rey");
        tags.add("Justin Timberlake");
        tags.add("Metallica");
        tags.add("Radiohead");
        tags.add("Nirvana");
        tags.add("Disclosure");
        tags.add("Aphex Twin");
        tags.add("Kendrick Lamar");
        tags.add("Ed Sheeran");
        tags.add("Hot Chip");
        tags.add("Johnny Cash");
        tags.add("Foo Fighters");
    }

    public void getTags(){
        String URL = getString(R.string.server_address);

        URL += "?type=20&resultstoreturn=30&userid=" + userID + "&usertoken=" + userToken;
        // The current time is appended as an extra query parameter. Each request URL is therefore
        // different from the last.
        URL = URL + "&" + Long.toString(System.currentTimeMillis());

        // This runs the get request and fetches a new set of tags

        Request request = new Request.Builder()
                .url(URL)
                .build();

        client.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.v("fail", "failed");
            }

            @Override
            public void onResponse(Response response) throws IOException {

                final String res = response.body().string();

                // Runs on the OkHttp worker thread, so the new tags are parsed into their own list
                // and only replace the shared one on the UI thread, where showTags iterates it.
                // Invalid JSON leaves the tags already shown.
                final List<String> fetched = new ArrayList<>();

                // Unpackage the JSON string into arrays
                try {
                    JSONArray tag = new JSONArray(res);

                    int i;
                    for (i = 0; i < tag.length(); i++) {
                        fetched.add(tag.getString(i));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                // View changes must happen on the UI thread, not on the network callback thread.
                InitialTagsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tags.clear();
                        tags.addAll(fetched);
                        linearRoot.removeAllViews();

                        // Now, pull in the new tags into the linear root again
                        try {
                            showTags();
                        } catch (ConcurrentModificationException e) {
                            FlurryAgent.onError("inital tags activity", "Failed to set image t", e);
                        }
                    }
                });
            }
            });
    }

    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Divides by density relative to 160 dpi. At 480 dpi, 1920 px becomes 640 dp.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    public void removeFromList(String toRemove, List<String> list){
        for (int i = 0; i < list.size(); i++){

            String tempName = list.get(i);

            if (tempName.equals(toRemove)){
                // After a removal, the next element shifts into index i, so i steps back to
                // visit it.
                list.remove(i);
                i--;

            }

        }
    }

    public void sendMetaData(List<String> artistNames, Context cont){

        SharedPreferences sharedPref = cont.getSharedPreferences("UserCred", Context.MODE_PRIVATE);
        String userID = sharedPref.getString("userID", "null");
        String userToken = sharedPref.getString("userToken", "null");

        JSONArray metaData = new JSONArray();


        if (artistNames != null){
            int i;
            // Turn the list into a JSON array

            for (i = 0; i < artistNames.size(); i++){
                String name = artistNames.get(i);
                // Skip the Facebook entry
                if (name != null && !name.equals("Facebook")) {
                    metaData.put(name);

                }
            }
        }


        String postUrl = getResources().getString(R.string.server_address);

        postUrl +=  "?type=22"+"&userid=" + userID + "&usertoken=" + userToken;

        RequestBody formBody = new FormEncodingBuilder().
                add("bundle", metaData.toString()).
                build();

        Request request = new Request.Builder()
                .url(postUrl)
                .post(formBody)
                .build();

        client.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
            }

            @Override
            public void onResponse(Response response) throws IOException {
                response.body().close();
                if (response.isSuccessful()) {

                    Log.v("send meta", "sent");
                }
            }

        });

    }


}
