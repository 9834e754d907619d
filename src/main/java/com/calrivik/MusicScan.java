/*
 * Shows an animated scanning screen while a background thread walks external storage for .mp3 and
 * .m4a files, keeps tracks longer than 90 seconds, and collects their artist names and round
 * covers of the first few, then hands off to InitialTagsActivity. Three more threads share the
 * activity's fields: one cycles the covers through the fade view every second, one forces the
 * hand-off at the latest six seconds in, and one checks every twelve seconds and ends the scan if
 * no music file was seen. scanComplete runs its hand-off once, guarded by scanCompCalled. Pausing
 * or destroying the activity stops the loops and posts the collected artist names to the server.
 */
package com.calrivik;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import utils.FadeView;

public class MusicScan extends Activity
{
    /**
     * Embedded picture bytes of the track being read in the cover loop; null when the file has
     * none.
     */
    byte[] art;
    MediaMetadataRetriever metaRetriver;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_music);
        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            // Opened from settings: the hand-off later starts InitialTagsActivity without the
            // tags-dialog action.
            if (extras.containsKey("fromSettings"))
            {
                shouldTags = false;
            }
        }
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        size = new Point();
        display.getSize(size);
        context = this;
        Button close = (Button) findViewById(R.id.button);
        ViewGroup.LayoutParams closeParams = close.getLayoutParams();
        // The close button takes a third of the screen width, and tapping it ends the scan early
        // through the same once-only hand-off.
        closeParams.width = size.x/3;
        close.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                scanComplete();
            }
        });
        ImageView fore = (ImageView) findViewById(R.id.imageView2);
        RotateAnimation rotateAnimation1 = new RotateAnimation(
                0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation1.setInterpolator(new LinearInterpolator());
        rotateAnimation1.setDuration(3000);
        // Spins the foreground image once every three seconds; 100 repeats give 101 runs, about
        // five minutes.
        rotateAnimation1.setRepeatCount(100);
        fore.startAnimation(rotateAnimation1);
        fadeView = (FadeView) findViewById(R.id.fview);
        if (fadeView != null)
        {
            fadeView.setFadeDelay(1000);
        }
        imageView = (ImageView) findViewById(R.id.pulse);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The recursive scan starts at the external storage root, and getListFiles also
                // clears noneFound on the first match.
                File dir = new File(Environment.getExternalStorageDirectory(),"");
                files = getListFiles(new File(dir.toString()));
                if(files != null)
                {
                    artistNames = new ArrayList<String>();
                    int i;
                    // One retriever reads every file in turn, as the cover loop below does
                    metaRetriver = new MediaMetadataRetriever();
                    for(i = 0; i < files.size(); i++)
                    {
                        try
                        {
                            metaRetriver.setDataSource(files.get(i).toString());
                            // A missing duration makes parseInt throw, so the catch below drops
                            // such files. The artist is recorded before the length check, so short
                            // tracks still add their artist while unreadable ones add none.
                            int temp = Integer.parseInt(metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                            String tempName = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                            artistNames.add(tempName);
                            // Drop tracks of 90 seconds or less
                            if(temp <= 90000)
                            {
                                files.remove(i);
                                // Step back so the element that shifted into index i is read next.
                                // For example, with [a, b, c] and b removed at i = 1, i becomes 0
                                // and then 1, which is now c.
                                i--;
                            }
                        }
                        catch (Exception e)
                        {
                            files.remove(i);
                            i--;
                        }
                    }
                    // Collect rounded cover art of up to five tracks, skipping repeats of the same artist
                    String previousArtist = "";
                    String currentArtist = "";
                    metaRetriver = new MediaMetadataRetriever();
                    // Reads only the first five remaining files, so there are fewer than five
                    // covers when some lack art or repeat the artist.
                    for (int i1 = 0; i1 < files.size() && i1 < 5; i1++)
                    {
                        // previousArtist becomes null below when a file has no artist tag, so it
                        // is reset before the comparison.
                        if(previousArtist == null)
                        {
                            previousArtist = "";
                        }
                        try
                        {
                            metaRetriver.setDataSource(files.get(i1).toString());
                            currentArtist = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                            if(currentArtist == null)
                            {
                                currentArtist = "";
                            }
                            // Only consecutive repeats are skipped: the previous artist changes
                            // only when a cover was actually added, so the first cover repeats none.
                            if(thumbnails.isEmpty() || !currentArtist.equals(previousArtist))
                            {
                                art = metaRetriver.getEmbeddedPicture();
                                if (art != null)
                                {
                                    Bitmap songImage = BitmapFactory.decodeByteArray(art, 0, art.length);
                                    songImage = getRoundedShape(songImage);
                                    thumbnails.add(songImage);
                                    previousArtist = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                // Set even when nothing was found, which lets the watchdog thread hand off at
                // once.
                scanFinished = true;
            }
        }).start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The watchdog hands off right away once the scan has finished, otherwise after a
                // six-second wait whatever the scan's state. Later iterations do nothing because
                // scanComplete runs its body only once, and the loop lasts until shouldRun is
                // cleared.
                while(shouldRun)
                {
                    timeup = true;
                    if (scanFinished)
                    {
                        scanComplete();
                    }
                    else
                    {
                        try
                        {
                            Thread.sleep(6000);
                            scanComplete();
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
        anim();
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                while(shouldRun)
                {
                    try {
                        Thread.sleep(12000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // noneFound starts true and is cleared only when a music file is found, so
                    // this ends the scan on a device with no .mp3 or .m4a files.
                    if(noneFound)
                    {
                        scanComplete();
                    }
                }
            }
        }).start();
    }
    FadeView fadeView;
    List<File> files;
    ImageView imageView;
    Drawable currentDrawable;
    Drawable defaultDrawable;
    /**
     * Filled by the scan thread and read by the anim thread, which shows each cover in turn.
     */
    List<Bitmap> thumbnails = new ArrayList<Bitmap>();
    /**
     * Every second, picks the next cover, or defaultDrawable while there are none, and posts it to
     * the UI thread for the fade view along with a fresh pulse animation.
     */
    public void anim()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int i = 0;
                while (shouldRun)
                {
                    if(thumbnails.size() > 0)
                    {
                        if (i < thumbnails.size())
                        {
                            currentDrawable = new BitmapDrawable(getResources(), thumbnails.get(i));
                            i++;
                        }
                        else
                        {
                            // On the wrap tick currentDrawable is left unchanged, so the last
                            // cover shows twice: with two covers the sequence is 0, 1, 1, 0, 1, 1.
                            i = 0;
                        }
                    }
                    else
                    {
                        currentDrawable = defaultDrawable;
                    }
                    // Views may only be touched on the UI thread, so the drawable is shown and the
                    // pulse started from there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fadeView.ShowImage(currentDrawable);
                            Animation pulse = AnimationUtils.loadAnimation(context, R.anim.pulse);
                            imageView.startAnimation(pulse);
                        }
                    });
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }
    /**
     * Shared flag that stays true until getListFiles meets the first music file.
     */
    boolean noneFound = true;
    /**
     * Returns the .mp3 and .m4a files under parentDir, recursing into subdirectories; for an
     * unreadable directory listFiles gives null, so the result is an empty list.
     */
    private List<File> getListFiles(File parentDir)
    {
        ArrayList<File> inFiles = new ArrayList<File>();
        File[] files = parentDir.listFiles();
        if(files != null)
        {
            for (File file : files)
            {
                if (file.isDirectory())
                {
                    // The 250 cap counts only this call's list, so subdirectories are skipped once
                    // this level holds 250 files, but files directly in the directory are still
                    // added.
                    if (inFiles.size() < 250)
                    {
                        inFiles.addAll(getListFiles(file));
                    }
                }
                else
                {
                    // The suffix match is case-sensitive, so names ending in .MP3 are not picked
                    // up.
                    if (file.getName().endsWith(".mp3") || file.getName().endsWith(".m4a") )
                    {
                        if(noneFound)
                        {
                            noneFound = false;
                        }
                        inFiles.add(file);
                    }
                }
            }
        }
        return inFiles;
    }
    /**
     * Draws the whole source stretched into a 250 by 250 square clipped to a circle, leaving the
     * corners transparent; a null source yields a blank 200 by 200 bitmap instead.
     */
    public Bitmap getRoundedShape(Bitmap scaleBitmapImage)
    {
        Bitmap targetBitmap = null;
        if (scaleBitmapImage != null)
        {
            int targetWidth = 250;
            int targetHeight = 250;
            targetBitmap = Bitmap.createBitmap(targetWidth,
                    targetHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(targetBitmap);
            Path path = new Path();
            // The centre is (249/2, 249/2) = (124.5, 124.5) and the radius is 250/2 = 125.
            path.addCircle(((float) targetWidth - 1) / 2, ((float) targetHeight - 1) / 2, (Math.min(((float) targetWidth), ((float) targetHeight)) / 2), Path.Direction.CCW);
            canvas.clipPath(path);
            Bitmap sourceBitmap = scaleBitmapImage;
            canvas.drawBitmap(sourceBitmap, new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight()), new Rect(0, 0, targetWidth, targetHeight), null);
        }
        else
        {
            targetBitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        }
        return targetBitmap;
    }
    /**
     * Only the first call, whether from a thread, the close button or the server response, does
     * the hand-off: it records hasScanned, logs the stop event and opens InitialTagsActivity, with
     * the tags action unless the screen was opened from settings.
     */
    private void scanComplete()
    {
        if(!scanCompCalled)
        {
            SharedPreferences sharedPref = getSharedPreferences("UserCred", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("hasScanned", true);
            editor.apply();
            FlurryAgent.logEvent("Music_Scanner_Stopped");
            Intent myIntent = new Intent(MusicScan.this, InitialTagsActivity.class);
            if (shouldTags)
            {
                myIntent.setAction(ACTION_TAGS);
            }
            // CLEAR_TOP reuses an InitialTagsActivity already in the task and finishes the
            // activities above it.
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            myIntent.putExtra("noPopup", true);
            startActivity(myIntent);
        }
        // Set on every call, so later calls from the timers or the upload response do nothing.
        scanCompCalled = true;
    }

    boolean scanFinished;
    Context context;
    boolean timeup;
    /**
     * Cleared in onPause and onDestroy to end the loops of the timer and anim threads.
     */
    boolean shouldRun = true;
    Point size;
    boolean scanCompCalled = false;
    /**
     * Action set on the hand-off intent unless the screen was opened from settings.
     */
    static final String ACTION_TAGS = "com.calrivik.intent.action.TAGDIALOG";
    boolean shouldTags = true;
    /**
     * Artist of each file whose duration parsed, including tracks later dropped as short; null
     * until the scan thread sets it.
     */
    List<String> artistNames;
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Posts the non-null artist names, minus the exact name Facebook, as a JSON array in the form
     * field bundle, with the stored user ID and token in the query. A null list posts [], and
     * missing credentials are sent as the text null.
     */
    public void sendMetaData(List<String> artistNames, Context cont)
    {
        SharedPreferences sharedPref = cont.getSharedPreferences("UserCred", MODE_PRIVATE);
        String userID = sharedPref.getString("userID", "null");
        String userToken = sharedPref.getString("userToken", "null");
        final org.json.JSONArray metaData = new org.json.JSONArray();
        String postUrl = "";
        if(artistNames != null)
        {
            for (int i = 0; i < artistNames.size(); i++)
            {
                String name = artistNames.get(i);
                if(name != null)
                {
                    if (!name.equals("Facebook"))
                    {
                        metaData.put(name);
                    }
                }
            }
        }
        postUrl = getResources().getString(R.string.server_address) +
                "?type=22&userid=" + userID + "&usertoken=" + userToken;
        RequestBody formBody = new FormEncodingBuilder()
                .add("bundle", metaData.toString())
                .build();
        Request request = new Request.Builder()
                .url(postUrl)
                .post(formBody)
                .build();
        // Enqueued so the request runs off the caller's thread. Failures are ignored, and a
        // successful reply calls scanComplete on the UI thread, which does nothing if the hand-off
        // already ran.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e)
            {
            }
            @Override
            public void onResponse(Response response) throws IOException
            {
                response.body().close();
                if (response.isSuccessful())
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            scanComplete();
                        }
                    });
                }
            }
        });
    }
    @Override
    public void onPause()
    {
        super.onPause();
        // Stops the loops and uploads the artists; onDestroy repeats both steps.
        shouldRun = false;
        sendMetaData(artistNames, this);
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        shouldRun = false;
        sendMetaData(artistNames, this);
    }
    @Override
    protected void onStart()
    {
        super.onStart();
        // Opens the analytics session before logging the start event; onStop ends it.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.logEvent("Music_Scanner_Start");
    }
    @Override
    protected void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
