/*
 * Shows a video on a TextureView and moves it between an inline portrait container and the
 * activity's draggable panel as the device turns. onCreateView reads saved credentials, measures
 * the display into size, sizes the texture for portrait, starts an orientation listener and
 * anchors the media controller. The listener and toggleFullScreen both move the texture and its
 * underlay to a new parent and resize them with fullScreen or portraitMode. Both then re-anchor
 * the controller, and shouldRotate decides when the listener may act. The playback calls required
 * by the controller are forwarded to the hosting Calrivik activity, which also receives the
 * Surface built once the texture is available.
 */
package com.calrivik;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.okhttp.OkHttpClient;

import fragments.LoginDialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import utils.PhoneProfiler;

import video.DraggablePanel;
import video.OrientationUtils;
import video.VideoControllerView;

public class VideoFragment extends Fragment implements TextureView.SurfaceTextureListener, View.OnTouchListener, VideoControllerView.MediaPlayerControl {
    /**
     * Tolerance in degrees used by getOrientation: with 30, readings 60–120 count as RIGHT,
     * 240–300 as LEFT, and 329–359 or 0–30 as PORTRAIT.
     */
    int THRESHOLD = 30;
    /**
     * Built when the fragment is constructed, on that thread's looper; releaseOrientation posts
     * its delayed runnable here.
     */
    Handler handler = new Handler();

    /**
     * Gate read by the orientation listener: cleared in onPause and by toggleFullScreen, set again
     * in onCreateView, onResume and the releaseOrientation runnable.
     */
    private boolean shouldRotate = false;
    /**
     * Checked by the releaseOrientation runnable before it restores sensor rotation; the shown
     * code only ever sets it to true.
     */
    private boolean shouldRelease = false;

    PhoneProfiler.vRam virtualRam;
    PhoneProfiler.sQuality screenQuality;
    Context context;
    private int current = 0;

    private int amount = 30;
    private static final String ARG_POSITION = "position";
    private static final String ARG_TYPE = "type";
    private static final String ARG_ARTIST_NAME = "artist";
    private static final int INCREMENT_TOTAL_MINIMUM_SIZE = 15;
    private static final int BLOCK_SIZE = 30;
    private static final int LOAD_AHEAD_SIZE = 10;
    private final OkHttpClient client = new OkHttpClient();
    public String artistName;
    public boolean isConnected;
    boolean hasWifi;
    boolean wifiOnly;
    public int type;
    public String serverAddress;
    public JSONArray jsonArray;
    public String JSONValue;
    public String userID;
    public String userToken;
    public boolean isLoading = false;
    public boolean jsonLoaded = false;
    public boolean loggedIn = false;
    public boolean firstRun = true;
    public boolean shouldFlurry = true;
    View view;
    int position;
    boolean hasBio;
    private String url;
    ArrayList<ListElement> items;
    List<ListElement> singleItem;
    int avaliableWidth;
    int text_width;
    int width;
    int height;
    /**
     * The listener acts only when these differ, so each layout switch runs once per change instead
     * of on every sensor event; both start null, so an unmatched first reading triggers nothing.
     */
    Orientation currentOrientation;
    Orientation previousOrientation;
    TextView likeText;
    ImageButton likeButton;
    TextView tagText;
    ImageButton tagButton;
    Paint paintMeasure = new Paint();
    ListView listView;
    FrameLayout videoContainer;
    RelativeLayout relativeLayout;
    ImageView videoUnderlay;
    FrameLayout videoContainer2;
    TextureView myTexture;
    Surface surface;
    OrientationEventListener orientationListener;
    private int totalSizeToBe = 0;
    TextView shareText;
    ImageButton shareButton;
    private VideoControllerView mediaController;
    Display display;
    Point size;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        view = inflater.inflate(R.layout.video_fragment, container, false);
        context = getActivity();
        getPrefs();
        // Letting the activity follow the sensor keeps the real screen rotation in step with the
        // listener, whose branches also require OrientationUtils to report the matching
        // orientation.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        shouldRotate = true;
        shouldRelease = true;

        // Must come before portraitMode below, which resizes myTexture; the click listener it sets
        // only uses mediaController later, at tap time.
        setMyTexture();


        videoContainer = (FrameLayout) view.findViewById(R.id.videoContainer);
        relativeLayout = (RelativeLayout) view.findViewById(R.id.rootLayout);
        videoUnderlay = (ImageView) view.findViewById(R.id.videoUnderlay);

        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();
        size = new Point();

        // Fills size, which portraitMode reads on the next line, so this order is required.
        setDisplaySize();
        portraitMode(myTexture);

        orentationListner();

        setMediaControls(videoContainer);

        paintMeasure.setTypeface(Typeface.DEFAULT);
        paintMeasure.setTextSize(15);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;
        // Integer math on the rounded dp width: 411.4 dp rounds to 411, 411/100 is 4, 4*50 is 200,
        // giving 211.
        avaliableWidth = (Math.round(dpWidth) - ((Math.round(dpWidth) / 100) * 50));

        PhoneProfiler profiler = new PhoneProfiler();
        virtualRam = profiler.virtualSize(getActivity());
        screenQuality = profiler.screenQuality(getActivity());
        serverAddress = getString(R.string.server_address);

        return view;
    }

    /**
     * Each call builds a new controller and replaces the previous reference; passing this fragment
     * as the player routes the controller's calls to the forwarding methods below.
     */
    public void setMediaControls(ViewGroup anchor) {
        mediaController = new VideoControllerView(getActivity());
        mediaController.setMediaPlayer(this);
        mediaController.setAnchorView(anchor);
    }

    public void setMyTexture() {
        myTexture = (TextureView) view.findViewById(R.id.textureView);
        // A tap shows the controls and asks the activity to maximize its panel; any exception from
        // either call is caught and dropped.
        myTexture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    mediaController.show();
                    if (getActivity() != null) {
                        ((Calrivik) getActivity()).maximizePanel();
                    }
                } catch (Exception e) {

                }
            }
        });
        // Routes the texture's lifecycle callbacks here, so onSurfaceTextureAvailable can hand a
        // Surface to the activity.
        myTexture.setSurfaceTextureListener(this);
    }

    public void orentationListner() {
        // Readings arrive in degrees 0–359, or -1 when the angle is unknown; -1 falls in no range
        // in getOrientation and leaves currentOrientation unchanged.
        orientationListener = new OrientationEventListener(this.getActivity(), SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Sensor events can still arrive after the fragment detaches, when getActivity is
                // null and the casts below would fail.
                if (getActivity() != null) {
                    if (shouldRotate) {
                        getOrientation(orientation);
                        if (currentOrientation != previousOrientation) {

                            // The sensor reading and the activity's actual configuration must
                            // agree before the texture moves into the draggable panel at
                            // full-screen size.
                            if (currentOrientation == Orientation.RIGHT && OrientationUtils.isLandscape(getActivity())) {

                                ((Calrivik) getActivity()).hideNavBar();
                                ((Calrivik) getActivity()).showHideUI(true);
                                fullScreen(myTexture);

                                DraggablePanel dp = (((Calrivik) getActivity()).draggablePanel);

                                // A view that still has a parent throws IllegalStateException when
                                // added elsewhere, so both views leave their inline parents first.
                                videoContainer.removeView(myTexture);
                                relativeLayout.removeView(videoUnderlay);
                                videoUnderlay.setVisibility(View.VISIBLE);
                                try {
                                    // The NullPointerException catch covers a null draggablePanel
                                    // on the activity; previousOrientation is still recorded after
                                    // either catch.
                                    dp.addView(videoUnderlay);
                                    dp.addView(myTexture);
                                    setMediaControls(dp);
                                } catch (IllegalStateException e) {
                                    Log.d("TopFragment", e.toString());
                                } catch (NullPointerException e) {
                                    Log.d("TopFragment", e.toString());
                                }
                                previousOrientation = Orientation.RIGHT;
                            } else if (currentOrientation == Orientation.LEFT && OrientationUtils.isLandscape(getActivity())) {
                                ((Calrivik) getActivity()).hideNavBar();
                                ((Calrivik) getActivity()).showHideUI(true);
                                fullScreen(myTexture);

                                DraggablePanel dp = (((Calrivik) getActivity()).draggablePanel);

                                videoContainer.removeView(myTexture);
                                relativeLayout.removeView(videoUnderlay);
                                videoUnderlay.setVisibility(View.VISIBLE);
                                try {
                                    dp.addView(videoUnderlay);
                                    dp.addView(myTexture);
                                    setMediaControls(dp);
                                } catch (IllegalStateException e) {
                                    Log.d("TopFragment", e.toString());
                                } catch (NullPointerException e) {
                                    Log.d("TopFragment", e.toString());
                                }
                                previousOrientation = Orientation.LEFT;
                            } else if (currentOrientation == Orientation.PORTRAIT && OrientationUtils.isPortrait(getActivity())) {
                                Log.v("rotation issues", "portrait listner");
                                ((Calrivik) getActivity()).showNavBar();
                                ((Calrivik) getActivity()).showHideUI(true);
                                ((Calrivik) getActivity()).showActionBar(true);

                                portraitMode(myTexture);

                                DraggablePanel dp = (((Calrivik) getActivity()).draggablePanel);
                                // Unlike the landscape branches, a null panel is checked here, so
                                // the inline re-add still runs.
                                if (dp != null) {
                                    dp.getDragView();
                                    dp.removeView(myTexture);
                                    dp.removeView(videoUnderlay);
                                }

                                try {
                                    // The underlay goes back hidden, since in portrait only the
                                    // texture shows; re-adding a view that already has a parent is
                                    // caught and logged.
                                    relativeLayout.addView(videoUnderlay);
                                    videoUnderlay.setVisibility(View.INVISIBLE);
                                    videoContainer.addView(myTexture);
                                } catch (IllegalStateException e) {
                                    Log.d("TopFragment", e.toString());
                                }


                                // The controller is rebuilt on the inline container because the
                                // previous one was anchored to the panel.
                                setMediaControls(videoContainer);


                                previousOrientation = Orientation.PORTRAIT;
                            }
                        }
                    }
                }
            }
        };
        orientationListener.enable();

    }

    public void setDisplaySize(){
        try{
            // getRealSize includes system bars. On platforms without it, NoSuchMethodError is
            // caught and the deprecated getWidth/getHeight fill size instead. fullScreen and
            // portraitMode read size, not width/height.
            display.getRealSize(size);
            height=size.y;
            width=size.x;
        }catch(NoSuchMethodError e){
            height=display.getHeight();
            width=display.getWidth();
            size.set(width, height);
        }
        // size is kept in portrait axes (x the short side), also when measured in landscape.
        if(size.x > size.y){
            // Measured in landscape as 2340x1080, size becomes 1080x2340, while width and height
            // keep the unswapped values.
            size.set(size.y, size.x);
        }
    }

    /**
     * Shows LoginDialogFragment under the tag "login" with the like-login message passed in its
     * arguments.
     */
    public void askLogin() {
        Bundle bundle = new Bundle();
        bundle.putString("message", getString(R.string.login_to_like));
        DialogFragment loginFrag = new LoginDialogFragment();
        loginFrag.setArguments(bundle);

        loginFrag.show(getFragmentManager(), "login");
    }


    /**
     * Missing keys give false and the literal string "null", not a null reference, so userID and
     * userToken are non-null after this call.
     */
    public void getPrefs() {
        SharedPreferences sharedPref = getActivity().getSharedPreferences("UserCred", Context.MODE_PRIVATE);
        loggedIn = sharedPref.getBoolean("loggedIn", false);
        userID = sharedPref.getString("userID", "null");
        userToken = sharedPref.getString("userToken", "null");
    }

    public void fullScreen(TextureView textureView) {
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(textureView.getLayoutParams());
        // In landscape the texture is sized from size.y, the real display height in portrait
        // (see setDisplaySize), which becomes the landscape width. For a 1080x1920 screen that
        // gives 1920x1080, a 16:9 frame.
        textParams.width = (size.y);
        // Multiplication runs before the integer division: 1920*9/16 is exactly 1080, while
        // 2340*9/16 is 21060/16, truncated to 1316.
        textParams.height = ((size.y) * 9 / 16);
        textParams.gravity = Gravity.CENTER;
        textureView.setLayoutParams(textParams);

        // The underlay is 500 px larger than the texture in each dimension (1580 by 2420 for a
        // 1920 size.y); its params are edited in place and apply at the next layout.
        videoUnderlay.getLayoutParams().height = (((size.y) * 9 / 16) + 500);
        videoUnderlay.getLayoutParams().width = (size.y + 500);
    }

    /**
     * Sizes the texture to the short side at 16:9, with the underlay matching exactly: size.x 1080
     * gives 1080 by 607, since 9720/16 truncates from 607.5.
     */
    public void portraitMode(TextureView textureView) {
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(textureView.getLayoutParams());
        textParams.width = (size.x);
        textParams.height = ((size.x) * 9 / 16);
        textureView.setLayoutParams(textParams);
        videoUnderlay.getLayoutParams().height = ((size.x) * 9 / 16);
        videoUnderlay.getLayoutParams().width = (size.x);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // The Surface wraps the texture's buffer and goes to the activity through storeSurface;
        // when detached, it is kept only in this field.
        surface = new Surface(surfaceTexture);
       if(getActivity()!=null){
        ((Calrivik) getActivity()).storeSurface(surface);}

    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning false means TextureView does not release the SurfaceTexture itself; releasing
        // it is left to the application.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }


    /**
     * Each MediaPlayerControl method forwards to the hosting activity; when there is no activity,
     * queries return 0 or false and commands do nothing.
     */
    public void start() {
        if (getActivity() != null) {
            ((Calrivik) getActivity()).mcStart();
        }
    }

    public void pause() {
        if (getActivity() != null) {
            ((Calrivik) getActivity()).mcPause();
        }
    }

    public int getDuration() {
        if (getActivity() != null) {
            return ((Calrivik) getActivity()).mcGetDuration();
        }
        return 0;
    }

    public int getCurrentPosition() {
        if (getActivity() != null) {
            return ((Calrivik) getActivity()).mcGetCurrentPosition();
        }
        return 0;
    }

    public void seekTo(int pos) {
        if (getActivity() != null) {
            ((Calrivik) getActivity()).mcSeekTo(pos);
        }
    }

    public boolean isPlaying() {
        if (getActivity() != null) {
            return ((Calrivik) getActivity()).mcIsPlaying();
        }
        return false;
    }

    public int getBufferPercentage() {
        if (getActivity() != null) {
            return ((Calrivik) getActivity()).mcGetBufferPercentage();
        }
        return 0;
    }

    public boolean canPause() {
        if (getActivity() != null) {
            return ((Calrivik) getActivity()).mcCanPause();
        }
        return false;
    }

    public boolean canSeekBackward() {
        if (getActivity() != null) {
            return ((Calrivik) getActivity()).mcCanSeekBackward();
        }
        return false;
    }

    public boolean canSeekForward() {
        if (getActivity() != null) {
            return ((Calrivik) getActivity()).mcCanSeekForward();
        }
        return false;
    }

    /**
     * Judged from the activity's current configuration, not from which parent holds the texture;
     * with no activity, or neither orientation reported, the result is false.
     */
    public boolean isFullScreen() {
        boolean isFull = false;

        if (getActivity() != null) {
            if (OrientationUtils.isLandscape(getActivity())) {
                isFull = true;
            } else if (OrientationUtils.isPortrait(getActivity())) {
                isFull = false;

            }
        }
        return isFull;
    }

    /**
     * Forces the opposite orientation by hand; clearing shouldRotate stops the listener from
     * undoing the switch until releaseOrientation restores sensor rotation.
     */
    public void toggleFullScreen() {
        if (getActivity() != null) {
            if (OrientationUtils.isLandscape(getActivity())) {
                shouldRotate = false;
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                ((Calrivik) getActivity()).showNavBar();
                ((Calrivik) getActivity()).showHideUI(true);
                ((Calrivik) getActivity()).showActionBar(true);

                portraitMode(myTexture);

                DraggablePanel dp = (((Calrivik) getActivity()).draggablePanel);
                dp.removeView(myTexture);
                dp.removeView(videoUnderlay);

                try {
                    relativeLayout.addView(videoUnderlay);
                    videoUnderlay.setVisibility(View.INVISIBLE);
                    videoContainer.addView(myTexture);
                } catch (IllegalStateException e) {
                    Log.d("TopFragment", e.toString());
                }

                // Redraws the panel after its children changed.
                dp.invalidate();

                setMediaControls(videoContainer);
                // Recorded so that when the listener resumes, a portrait reading causes no second
                // switch.
                previousOrientation = Orientation.PORTRAIT;
                releaseOrientation();

            } else if (OrientationUtils.isPortrait(getActivity())) {
                shouldRotate = false;
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);


                ((Calrivik) getActivity()).hideNavBar();
                ((Calrivik) getActivity()).showHideUI(true);
                fullScreen(myTexture);

                DraggablePanel dp = (((Calrivik) getActivity()).draggablePanel);

                videoContainer.removeView(myTexture);
                relativeLayout.removeView(videoUnderlay);
                videoUnderlay.setVisibility(View.VISIBLE);
                try {
                    dp.addView(videoUnderlay);
                    dp.addView(myTexture);
                } catch (IllegalStateException e) {
                    Log.d("TopFragment", e.toString());
                }

                dp.invalidate();

                setMediaControls(videoContainer2);
                // Re-anchors the fresh controller on the draggable panel, the same anchor the
                // listener's landscape branches use.
                mediaController.setAnchorView(dp);
                // Recorded as LEFT, so once the listener resumes, a LEFT reading causes no switch,
                // while RIGHT or PORTRAIT does.
                previousOrientation = Orientation.LEFT;
                releaseOrientation();
            }
        }
    }

    /**
     * onHide and onShow only log.
     */
    public void onHide() {
        Log.v("panel showing test", "onHide");
    }

    public void onShow() {
        Log.v("panel showing test", "started to show");
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        mediaController.show();
        if (getActivity() != null) {
            ((Calrivik) getActivity()).maximizePanel();
        }
        // Returning false leaves the event unconsumed, so other handlers on the view still receive
        // it.
        return false;
    }

    /**
     * Worked cases: 75 gives RIGHT, 300 gives LEFT (the bound is inclusive), 345 gives PORTRAIT,
     * and 45 matches nothing, keeping the previous value.
     */
    private void getOrientation(int orientation) {

        if (orientation >= (90 - THRESHOLD) && orientation <= (90 + THRESHOLD)) {
            currentOrientation = Orientation.RIGHT;
        } else if (orientation >= (270 - THRESHOLD) && orientation <= (270 + THRESHOLD)) {
            currentOrientation = Orientation.LEFT;
        }

        if ((orientation >= (359 - THRESHOLD) && orientation <= 359) || (orientation >= 0 && orientation <= THRESHOLD)) {
            currentOrientation = Orientation.PORTRAIT;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops layout switching while paused; the listener stays enabled until onDestroyView.
        shouldRotate = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The next view enables a listener of its own.
        orientationListener.disable();
    }

    @Override
    public void onResume() {
        super.onResume();
        shouldRotate = true;
        // Re-registers this fragment for texture callbacks when the fragment resumes.
        myTexture.setSurfaceTextureListener(this);

    }

    /**
     * The three device postures the listener distinguishes, built from sensor angle ranges in
     * getOrientation.
     */
    enum Orientation {
        LEFT, PORTRAIT, RIGHT
    }

    /**
     * After 3000 ms the runnable hands rotation back to the sensor and the listener; runnables are
     * never cancelled, so two toggles within that window each post one.
     */
    public void releaseOrientation() {
        int RELEASE_TIMER = 3000;
        handler.postDelayed(new Runnable() {
            public void run() {
                if (shouldRelease) {
                    shouldRotate = true;
                    if (getActivity() != null) {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                }
            }
        }, RELEASE_TIMER);
    }
}
