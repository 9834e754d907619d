/*
 * Runs the app's login screen: a looping background video, a Facebook button that hands off to the
 * Calrivik activity, a native Google+ sign-in, and an email form behind a ViewSwitcher. The Google
 * path goes from a button press through GoogleApiClient connection and, if needed, a resolution
 * whose result comes back in onActivityResult, then onConnected, getProfileInformation, a
 * background token fetch, createUrl and finally getLoginToken, which exchanges the token with the
 * server. Email login goes through login(), which posts the password with OkHttp. Successful
 * logins write the user's ID, token and name to the "UserCred" preferences and relaunch Calrivik
 * with CLEAR_TOP. onCreateView reads "loggedIn" from the same file to skip the screen. OkHttp
 * callbacks arrive off the UI thread, so most of them check getActivity() before touching the UI.
 */
package fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import android.widget.ViewSwitcher;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.dd.processbutton.iml.ActionProcessButton;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.calrivik.R;
import com.calrivik.Calrivik;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Locale;

import org.droidparts.util.Strings;
import org.json.JSONArray;
import org.json.JSONException;

import utils.BitmapUtils;
import utils.LoginStats;

/**
 *
 * This is the main login screen of the App, where users can choose between login via:
 * a) Google + (Native)
 * b) Facebook (handled by the Calrivik activity)
 * c) Email
 *
 */
public class LoginFragment extends Fragment implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    // These are the possible "Taps" to send to our LoginStats object
    private static int TRY_WITHOUT_LOGIN = 0;
    /**
     * Of these tap codes, this class sends GOOGLE_PLUS from the Google button and FACEBOOK from
     * the Facebook button.
     */
    private static int GOOGLE_PLUS = 1;
    private static int FACEBOOK = 2;
    private static int TWITTER = 3;

    // These are the possible "Error" codes
    private static int GENERAL_ERROR = 1;
    /**
     * quickToast compares its argument against these codes to pick a string resource. The values
     * differ, so exactly one branch of its if-chain matches. login() passes INVALID_EMAIL and
     * INVALID_PASSWORD.
     */
    private static int INVALID_EMAIL = 2;
    private static int INVALID_PASSWORD = 3;
    private static int INAPPROPRIATE_NAME = 4;
    private static int UNABLE_TO_LOGIN = 5;

    // our OkHtttp object
    private final OkHttpClient client = new OkHttpClient();

    //Google + related
    final static private int PROFILE_PIC_SIZE = 300; // Size of profile picture
    /**
     * Request code given to startResolutionForResult. onActivityResult only acts on results that
     * carry it.
     */
    private static final int RC_SIGN_IN = 0; // Stating sign in activity
    /**
     * Set just before a resolution intent is launched. It is cleared when its result returns or
     * when launching fails. While it is set, onConnectionFailed does not store a new result or
     * start another resolution.
     */
    private boolean mIntentInProgress; // Boolean to check if there's a sign in in progress
    /**
     * Records that the user pressed the Google button, so that a later onConnected or
     * onConnectionFailed carries the sign-in forward. onConnected clears it, and so does a
     * resolution result other than RESULT_OK.
     */
    private boolean mSignInClicked;
    /**
     * Latest failure that has a resolution, kept by onConnectionFailed so resolveSignInError can
     * start it later.
     */
    private ConnectionResult mConnectionResult;
    /**
     * Built in onCreateView, connected in every onStart and disconnected in onStop if connected.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Filled by getProfileInformation and read by its token thread. They start empty, so createUrl
     * gets "" for any field the profile never supplied.
     */
    String familyName ="";  //google plus related strings
    String givenName ="";
    String personPhotoUrl ="";
    String email ="";
    String gender = "";
    String ageRange = "";
    String googleId = "";
    /**
     * Read from resources in onCreateView. createUrl uses it as the base of the Google login URL.
     */
    String serverAddress = "";


    // Handler related (for login screen timeout)
    private static int SPLASH_TIME_OUT = 500;

    // Objects to be initialized later.
    Uri video;
    VideoView videoView;
    View view;
    Context context;
    Fragment login;
    ImageView bg;
    /**
     * Read once in onCreateView from "UserCred". It decides whether the video plays, which views
     * are hidden, and whether the screen forwards straight to Calrivik.
     */
    boolean loggedIn;
    /**
     * Display size in pixels, used to stretch the static background over the whole screen.
     */
    Point size;
    TextView resetPassword;
    EditText emailEdit;
    EditText password;
    /**
     * Holds the main buttons and the email form. showNext slides between its children with the
     * animations set below.
     */
    ViewSwitcher mViewSwitcher;
    ActionProcessButton emailLogin;
    ActionProcessButton emailSignUp;
    // Stats related
    LoginStats lS;

    // Intent actions
    final static String ACTION_WITHOUT = "com.calrivik.intent.action.FROMLOGIN";
    /**
     * Action of the intent the Facebook button sends to Calrivik, which performs that login
     * itself.
     */
    final static String ACTION_FBLOGIN = "com.calrivik.intent.action.FBLOGIN";



    /**
     * Inflates the screen, wires every button and builds the Google client. When the stored state
     * says the user is logged in, it shows the static background and forwards to Calrivik after
     * SPLASH_TIME_OUT.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.login_screen, container, false);

        super.onCreate(savedInstanceState);
        // Kept in a field because OkHttp callbacks and the token thread read it away from the
        // fragment's lifecycle methods.
        context = getActivity();
        login = this;
        ((Calrivik)getActivity()).hideNavBar();
        ((Calrivik)getActivity()).showActionBar(false);
        lS = new LoginStats();
        serverAddress = getString(R.string.server_address);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
         size = new Point();
        display.getSize(size);


        // Every login path here shares this file. getLoginToken writes "gpLogin", and both
        // getLoginToken and login write "loggedIn".
        SharedPreferences sharedPref = context.getSharedPreferences("UserCred", Context.MODE_PRIVATE);
        loggedIn = sharedPref.getBoolean("loggedIn", false);
        boolean gpluslog = sharedPref.getBoolean("gpLogin", false);



        videoView = (VideoView) view.findViewById(R.id.videoView);
        // Addresses the bundled raw video by its resource id under this package, in the
        // android.resource scheme.
        String fileName = "android.resource://" + getActivity().getPackageName() + "/" + R.raw.chaimatte;
        video = Uri.parse(fileName);
        videoView.setVideoURI(video);
        // Looping is set in onPrepared because the MediaPlayer is only handed over once the video
        // is prepared.
        videoView.setOnPreparedListener( new MediaPlayer.OnPreparedListener()  {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
            }
        });
        // A logged-in user never sees the video play, because the screen forwards to Calrivik
        // shortly after.
        if (!loggedIn) {
            videoView.start();
        }

        bg = (ImageView) view.findViewById(R.id.bg);

        // The background is sized to the full display so it covers the screen whenever it replaces
        // the video.
        bg.getLayoutParams().width = size.x;
        bg.getLayoutParams().height = size.y;
        ImageButton fbLogin = (ImageButton) view.findViewById(R.id.facebookLogin);

        // If the user is logged in, hide the facebook button!
        if (loggedIn) {
            fbLogin.setVisibility(View.INVISIBLE);
            videoView.setVisibility(View.INVISIBLE);
        }
        else {
            // When not logged in, the video is the backdrop and the static image stays hidden
            // unless the video fails.
            bg.setVisibility(View.INVISIBLE);
        }

        // On a playback error, the static background is shown in the video's place. Returning true
        // marks the error as handled by this listener.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                bg.setVisibility(View.VISIBLE);
                bg.getLayoutParams().width = size.x;
                bg.getLayoutParams().height = size.y;
                return true;
            }
        });


        // Logs the tap, then relaunches Calrivik with ACTION_FBLOGIN. CLEAR_TOP removes any
        // activities above an existing Calrivik instance.
        fbLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                lS.SendStats(FACEBOOK, getActivity());
                Intent myIntent = new Intent(getActivity(), Calrivik.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                myIntent.setAction(ACTION_FBLOGIN);
                myIntent.putExtra("noPopup", true);
                startActivity(myIntent);
            }
        });


        mViewSwitcher = (ViewSwitcher) view.findViewById(R.id.viewSwitcher);
        Animation animIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_from_right);
        Animation animOut = AnimationUtils
                .loadAnimation(context, R.anim.slide_out_left);

        mViewSwitcher.setInAnimation(animIn);
        mViewSwitcher.setOutAnimation(animOut);



        ImageButton emailLoginMain = (ImageButton) view.findViewById(R.id.email_login);
        emailLoginMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewSwitcher.showNext();

            }
        });

        emailEdit = (EditText) view.findViewById(R.id.emailField);
        password = (EditText) view.findViewById(R.id.passwordField);
        // This button checks the email and password and logs in with them
        emailLogin = (ActionProcessButton) view.findViewById(R.id.btnLogin);
        // A progress of 50 shows the button as working. Each failure path in login() sets it back
        // to 0.
        emailLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailLogin.setProgress(50);
                login();
            }
        });
        // This tells the activity the details that are in the textfields. Everything else is handled
        // by the activity
        emailSignUp = (ActionProcessButton) view.findViewById(R.id.btnSignIn);
        emailSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String e = emailEdit.getText().toString();
                String eB = "null";
                if ((e.length() > 4) &&  (isValidEmail(e))) {
                    eB = e;
                }
                String p = password.getText().toString();
                String pB = "null";
                if (p.length() > 5) {
                    pB = p;
                }

                ((Calrivik)getActivity()).showEmailLogin(eB, pB);
            }
        });
        resetPassword = (TextView) view.findViewById(R.id.resetPassword);
        resetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResetDialog();
            }
        });


        if (loggedIn) {
            // Forwarding waits SPLASH_TIME_OUT (500 ms) so the background shows briefly before
            // Calrivik opens.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent myIntent = new Intent(getActivity(), Calrivik.class);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    myIntent.putExtra("noPopup", true);
                    startActivity(myIntent);
                }
            }, SPLASH_TIME_OUT);
        }

        // Requests the Plus API with the login scope. This fragment receives both the connection
        // and the failure callbacks.
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN).build();

        if (!gpluslog) {

            signOutFromGplus();

        }

        // Google button clicked
        view.findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // If the client is already connected, the profile is read immediately. If it is
                // not mid-connect, the click is recorded and resolveSignInError runs. That method
                // does nothing until onConnectionFailed has stored a failure with a resolution, so
                // the flag lets the next callback carry on instead.
                lS.SendStats(GOOGLE_PLUS, getActivity());
                if (mGoogleApiClient.isConnected()) {
                    Log.v("G+ ", "already connected");
                    getProfileInformation();

                }
                if (!mGoogleApiClient.isConnecting()) {
                    Log.v("G+ ", "try to connect");
                    mSignInClicked = true;
                    resolveSignInError();
                }
            }
        });


        return view;
    }

    /**
     * Method to resolve any signin errors
     * */
    private void resolveSignInError() {
        // Starts the stored resolution, such as account choice, from the host activity with
        // RC_SIGN_IN. If the intent cannot be sent, the in-progress flag is cleared and connect is
        // retried, which can lead to a fresh onConnectionFailed.
        if (mConnectionResult != null && mConnectionResult.hasResolution()) {
            try {
                mIntentInProgress = true;
                mConnectionResult.startResolutionForResult(getActivity(), RC_SIGN_IN);

            } catch (IntentSender.SendIntentException e) {
                Log.v("G+ ", "resolve sign in error");
                mIntentInProgress = false;
                mGoogleApiClient.connect();
            }
        }
    }

    public void onConnectionSuspended(int cause) {
        // A suspended connection is reconnected straight away.
        mGoogleApiClient.connect();
    }

    /**
     * Method to resolve any signin errors
     * */
    public void onConnectionFailed(ConnectionResult result) {
        Log.v("G+ ", "connection failed");
        // With no resolution, Google Play services' own error dialog is shown. With one, the
        // result is stored unless a resolution is already running, and it is started right away
        // only if the user pressed the Google button.
        if (!result.hasResolution()) {
            GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(),
                    getActivity(), 0).show();
            Log.v("G+ ", "dialog shown");
        } else if (!mIntentInProgress) {
            mConnectionResult = result;

            if (mSignInClicked) {
                resolveSignInError();
            }
        }
    }


    /**
     * Sign-out from google
     * */
    private void signOutFromGplus() {
        // Clears the default account and revokes access before disconnecting. The reconnect that
        // follows therefore starts without a chosen account. The result callback ignores the
        // revoke status.
        if (mGoogleApiClient.isConnected()) {
            Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
            Plus.AccountApi.revokeAccessAndDisconnect(mGoogleApiClient)
                    .setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {

                        }

                    });
            mGoogleApiClient.disconnect();
            mGoogleApiClient.connect();
        }
    }


    /**
     * Handles the result of the sign in resolution
     * */
    public void onActivityResult(int requestCode, int responseCode,
                                 Intent intent) {
        // A result other than RESULT_OK drops the pending click, so the next connection failure
        // does not reopen the resolution. The in-progress flag is cleared either way, then connect
        // runs unless a connect is already under way.
        if (requestCode == RC_SIGN_IN) {
            Log.v("G+ ", "activity result");
            if (responseCode != Activity.RESULT_OK) {
                mSignInClicked = false;
            }

            mIntentInProgress = false;

            if (!mGoogleApiClient.isConnecting()) {
                mGoogleApiClient.connect();
            }
        }
    }

    /**
     * Requests a login token from the server and stores the user's credentials.
     * @param url
     * The url we call to get the login token.
     * @param name
     * The user name to store.
     */
    public void getLoginToken(String url, String name) {
        final String Name = name;
        Log.v("G+", "requesting login token");
        Request request = new Request.Builder()
                .url(url)
                .build();
        // enqueue returns at once and runs these callbacks on an OkHttp worker thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.v("fail", "failed to get login token");
                if (getActivity() != null) {
                    unableToLogin();
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {

                // A non-2xx reply shows the failure dialog, then throws, which ends the callback
                // before the body is read.
                if (!response.isSuccessful()) {
                    if (getActivity() != null) {
                        unableToLogin();
                    }
                    throw new IOException("Unexpected code " + response);
                }
                try {
                    // The reply is a JSON array with the user ID at index 1 and the token at index
                    // 2. A shorter array makes getString throw JSONException, which is handled
                    // below.
                    JSONArray jsonArray = new JSONArray(response.body().string());



                    Log.v("G+", "login token received");

                    // Uses the activity captured in onCreateView rather than getActivity(), which
                    // can be null on this thread.
                    SharedPreferences sharedPref = context.getSharedPreferences("UserCred", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("loggedIn", true);
                    editor.putBoolean("gpLogin", true);
                    // The stored ID and token are what mark the user as logged in for Calrivik.
                    // The name stored is the one built in createUrl.
                    editor.putString("userID", jsonArray.getString(1));
                    editor.putString("userToken", jsonArray.getString(2));
                    editor.putString("userName", Name);
                    editor.apply();

                    Log.v("G+ token", "userid: " + jsonArray.getString(1));

                    Intent myIntent = new Intent(context, Calrivik.class);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    myIntent.putExtra("noPopup", true);
                    // Relaunches Calrivik with CLEAR_TOP once the credentials are queued for
                    // saving.
                    context.startActivity(myIntent);
                } catch (JSONException e) {
                    Log.v("G+", "Failed");
                    e.printStackTrace();
                    if (getActivity() != null) {
                        unableToLogin();
                    }
                }
            }
        });
    }



    /**
     * Once connected, fetches the user's profile if sign in was clicked
     * */
    @Override
    public void onConnected(Bundle connectionHint) {


        // The profile is fetched only for sign-ins the user started. The flag is then cleared, so
        // a reconnect from onStart does not fetch it again.
        if (mSignInClicked) {
            getProfileInformation();
        }
        mSignInClicked = false;
    }

    /**
     * Fetching user's information name, email, profile pic
     * */
    private void getProfileInformation() {
        // Copies name parts, photo URL, account email, language, gender, age range and ID from the
        // current Person into fields. It starts the photo download, then fetches an OAuth token on
        // a new thread and passes everything to createUrl. Any exception thrown here is printed
        // and the sign-in stops.
        try {

            if (Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) != null) {
                Person currentPerson = Plus.PeopleApi
                        .getCurrentPerson(mGoogleApiClient);
                if (currentPerson.getName().hasFamilyName()) {
                    familyName = currentPerson.getName().getFamilyName() ;

                }
                if (currentPerson.getName().hasGivenName()) {
                    givenName = currentPerson.getName().getGivenName();
                }

                if (currentPerson.getImage().hasUrl()) {
                    personPhotoUrl = currentPerson.getImage().getUrl();
                }

                if (Plus.AccountApi.getAccountName(mGoogleApiClient) != null) {
                    email = Plus.AccountApi.getAccountName(mGoogleApiClient);
                }

                final String locale = currentPerson.getLanguage();

                if (currentPerson.hasGender()) {
                    int genderNum =  currentPerson.getGender();
                    gender = "";
                    // Maps the profile's gender code: 0 gives "male", 1 gives "female", and any
                    // other value gives "other".
                    if (genderNum == 0) {
                        gender = "male";
                    }
                    else if (genderNum == 1) {
                        gender = "female";
                    }
                    else {
                        gender = "other";
                    }
                }
                if (currentPerson.hasAgeRange()) {
                    ageRange = "";
                    if (currentPerson.getAgeRange() != null) {
                        // Produces "min-max". For example, a minimum of 18 and a maximum of 20
                        // give "18-20".
                        int ageMax = currentPerson.getAgeRange().getMax();  // AgeRange
                        int ageMin = currentPerson.getAgeRange().getMin();
                        ageRange = Integer.toString(ageMin) + "-" + Integer.toString(ageMax);
                    }
                }


                if (currentPerson.hasId()) {
                    googleId = currentPerson.getId();

                }

                // Replaces the last two characters of the photo URL with 300. For example, a URL
                // ending in "50" ends in "300" instead.
                personPhotoUrl = personPhotoUrl.substring(0,
                        personPhotoUrl.length() - 2)
                        + PROFILE_PIC_SIZE;

               getProfileImage(personPhotoUrl);
                // GoogleAuthUtil.getToken blocks on the network and may not run on the main
                // thread, so it runs on its own thread. createUrl and the request it starts are
                // called from here.
                Thread thread = new Thread(){
                    @Override
                    public void run() {
                        try {
                            String scope = "oauth2:https://www.googleapis.com/auth/plus.login";
                            String accessToken = GoogleAuthUtil.getToken(
                                    context,
                                    email,
                                    scope);
                            Log.v("G+", "access token received");
                            createUrl(accessToken, email, gender, locale, ageRange, givenName, familyName, googleId);
                        } catch (IOException | UserRecoverableAuthException transientEx) {
                        } catch (GoogleAuthException authEx) {
                        }
                        catch(Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                };
                thread.start();
                personPhotoUrl = personPhotoUrl.substring(0,
                        personPhotoUrl.length() - 2)
                        + PROFILE_PIC_SIZE;

            } else {
                if (getActivity() != null) {
                    // Shown when the client is connected but returns no Person.
                    Toast.makeText(getActivity(), "Person information is null",
                            Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the GET URL of the type=1 request from serverAddress, the access token and the
     * profile fields, and saves the email. Only the token, the age range and the name go through
     * Strings.urlEncode; the other values are appended as they are. Nothing is sent if the
     * fragment has detached.
     */
    public void createUrl(String accessToken, String email, String gender, String locale, String ageRange, String givenName, String familyName, String googleid) {
        String url = serverAddress + "?type=1&accesstoken=" + Strings.urlEncode(accessToken);

        if (getActivity() != null) {
                    SharedPreferences sharedPref = getActivity().getSharedPreferences("UserCred", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("email", email);
                    editor.apply();

                    // The name is the given and family names joined by a space. For example, "Ana"
                    // with no family name gives "Ana ".
                    String name = givenName + " " + familyName;
                    url += "&email=" + email + "&gender=" + gender + "&locale=" + locale
                            + "&age=" + Strings.urlEncode(ageRange)
                            + "&logintype=googleplus&fbuserid=" + googleid
                            + "&name=" + Strings.urlEncode(name);
                    Log.v("G+", "login url created");
                    getLoginToken(url, name);

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The client is connected on every start and disconnected in onStop, so callbacks only
        // arrive while the fragment is visible.
        mGoogleApiClient.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }
    /**
     * Sets the video URI and looping again on every resume, and restarts playback unless the user
     * is logged in.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((Calrivik)getActivity()).showActionBar(false);
        videoView = (VideoView) view.findViewById(R.id.videoView);
        String fileName = "android.resource://" + context.getPackageName() + "/" + R.raw.chaimatte;
        video = Uri.parse(fileName);
        videoView.setVideoURI(video);
        videoView.setOnPreparedListener( new MediaPlayer.OnPreparedListener()  {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
            }
        });
        if (!loggedIn) {
            videoView.start();
        }

    }



    public void getProfileImage(String url) {
        // Asks Glide for the image as a bitmap sized for a 500 by 500 target. The callback drops
        // it if the fragment has detached.
        Glide.with(this).load(url).asBitmap().into(new SimpleTarget<Bitmap>(500,500) {

            @Override
            public void onResourceReady(final Bitmap resource, GlideAnimation glideAnimation) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On the UI thread, the bitmap is cropped to a square, scaled to 500
                            // by 500 and saved as a JPEG named "profilePicture" under "Calrivik"
                            // by BitmapUtils.
                            BitmapUtils bu = new BitmapUtils();
                            Bitmap bm = resource;
                            bm = bu.squareBitmap(bm);
                            bm = bu.getResizedBitmap(bm, 500, 500);
                            try {
                                bu.saveAsJpeg(bm, "Calrivik", "profilePicture");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }

        });
    }

    /**
     * Checks the email with isValidEmail and the password for at least 6 characters. Either
     * failure shows a toast and resets the button. Otherwise it posts a type=51 request and reads
     * a JSON array reply: status at index 0, where 0 means success, then ID, token and user name
     * at indexes 1 to 3.
     */
    public void login() {
        String emailF = emailEdit.getText().toString();
        if (!isValidEmail(emailF)) {
            quickToast(INVALID_EMAIL, getActivity());
            emailLogin.setProgress(0);
        }
        else {
            emailF = Strings.urlEncode(emailF);
            String passwordF = password.getText().toString();
            // A 5-character password like "abc12" is rejected here; 6 characters pass.
            if (passwordF.length() < 6) {
                quickToast(INVALID_PASSWORD, getActivity());
                emailLogin.setProgress(0);
            }
            else {
                // the password goes in the POST body, so the URL (and the logs that keep it) holds none
                RequestBody formBody = new FormEncodingBuilder()
                        .add("password", passwordF)
                        .build();
                String url = getString(R.string.server_address_secure) + "?type=51&email=" + emailF;
                SharedPreferences sharedPref = getActivity().getSharedPreferences("UserCred", Context.MODE_PRIVATE);
                // Stores the email as typed, not the URL-encoded copy used in the query. It is
                // saved before the server has answered.
                sharedPref.edit().putString("email", emailEdit.getText().toString()).apply();
                Request request = new Request.Builder()
                        .url(url)
                        .post(formBody)
                        .build();

                Log.v("response email", "sending email login request");
                // Callbacks run on an OkHttp worker thread. emailLoginFailed posts the button
                // reset back to the UI thread.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        Log.v("fail","failed");
                        emailLoginFailed();
                    }
                    @Override
                    public void onResponse(Response response) throws IOException {
                        try {
                            String res = response.body().string();
                            JSONArray r = new JSONArray(res);
                            Log.v("response email", "status: " + r.getInt(0));
                           // Any nonzero status counts as a failed login. A body that is not a
                           // JSON array lands in the JSONException branch.
                           if (r.getInt(0) != 0) {
                               emailLoginFailed();
                           }
                            else {
                               // Records a successful email login as an analytics event.
                               FlurryAgent.logEvent("Email Login");
                               SharedPreferences sharedPref = context.getSharedPreferences("UserCred", Context.MODE_PRIVATE);
                               SharedPreferences.Editor editor = sharedPref.edit();
                               editor.putBoolean("loggedIn", true);
                               editor.putString("userID", r.getString(1));
                               editor.putString("userToken", r.getString(2));
                               editor.putString("userName", r.getString(3));
                               // "emailLogin" marks which path signed in, alongside "gpLogin" from
                               // the Google path.
                               editor.putBoolean("emailLogin", true);
                               editor.apply();

                               // The credentials are saved even if the fragment has detached; only
                               // the relaunch needs the activity.
                               if (getActivity() != null) {
                                   Intent myIntent = new Intent(getActivity(), Calrivik.class);
                                   myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                   myIntent.putExtra("noPopup", true);
                                   startActivity(myIntent);
                               }
                               Log.v("response email", "logged in as user " + r.getString(1));
                           }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            emailLoginFailed();
                        }
                    }
                });
            }
        }
    }



    // Shows a toast for the given error code.
    public void quickToast(final int toast, Context context) {
        try {
            // Uses the application context for the toast. A null context throws
            // NullPointerException at getApplicationContext, which is caught, so nothing shows. A
            // code with no branch also shows nothing.
            if (toast == GENERAL_ERROR) {
                Toast.makeText(context.getApplicationContext(), this.getString(R.string.general_error), Toast.LENGTH_LONG).show();
            } else if (toast == INVALID_EMAIL) {
                Toast.makeText(context.getApplicationContext(), this.getString(R.string.email_invalid), Toast.LENGTH_LONG).show();
            } else if (toast == INVALID_PASSWORD) {
                Toast.makeText(context.getApplicationContext(), this.getString(R.string.password_invalid), Toast.LENGTH_LONG).show();
            } else if (toast == INAPPROPRIATE_NAME) {
                Toast.makeText(context.getApplicationContext(), this.getString(R.string.rude_name), Toast.LENGTH_LONG).show();
            }  else if (toast == UNABLE_TO_LOGIN) {
                Toast.makeText(context.getApplicationContext(), getString(R.string.server_login_error), Toast.LENGTH_LONG).show();

            }

        } catch (NullPointerException e) {

        }
    }

    // Enables or disables the email login views.
    public void toggleViewsEnabled(boolean enabled) {
        // Switches all four email-form controls on or off together.
        password.setEnabled(enabled);
        emailEdit.setEnabled(enabled);
        emailLogin.setEnabled(enabled);
        emailSignUp.setEnabled(enabled);
    }

    // Get the name of the first Google account.
    static String getEmail(Context context) {
        // Returns the name of the first account whose type is "com.google", or null when there is
        // none.
        AccountManager accountManager = AccountManager.get(context);
        Account account = getAccount(accountManager);

        if (account == null) {
            return null;
        } else {
            return account.name;
        }
    }

    private static Account getAccount(AccountManager accountManager) {
        Account[] accounts = accountManager.getAccountsByType("com.google");
        Account account;
        // The first account in AccountManager's returned order is taken.
        if (accounts.length > 0) {
            account = accounts[0];
        } else {
            account = null;
        }
        return account;
    }

    public static boolean isValidEmail(CharSequence target) {
        return target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public boolean hasPermission(final String perm, Context context){
        // Checks the permissions this app's manifest requests, not whether they are granted. Any
        // exception, or a manifest with no requested permissions, gives false.
        try {
            PackageInfo info=context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String p : info.requestedPermissions) {
                    if (p.equals(perm)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return false;
    }
    // Shows a dialog telling the user the login failed.
    public void unableToLogin() {
        // Each call adds a new FailedLoginDialogFragment under the tag "Error".
        DialogFragment unableFrag = new FailedLoginDialogFragment();
        // the reply may come once the user has left the app, after its state is saved
        getFragmentManager().beginTransaction().add(unableFrag, "Error").commitAllowingStateLoss();
    }

    // From a request's thread: tells the user the email login failed and resets its button.
    private void emailLoginFailed() {
        // Does nothing once the fragment has detached. Otherwise it shows the failure dialog and
        // puts the button back to its idle state.
        if (getActivity() != null) {
            unableToLogin();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    emailLogin.setProgress(0);
                }
            });
        }
    }

    /**
     * Sends a type=52 GET with the URL-encoded email and the default locale. For example, an en_US
     * device adds country=US&language=en. The reply is only logged, so the user gets no result on
     * screen.
     */
    public void resetEmail(String email) {
        String url = getString(R.string.server_address)
                + "?type=52&email=" + Strings.urlEncode(email)
                + "&country=" + Locale.getDefault().getCountry()
                + "&language=" + Locale.getDefault().getLanguage();
        Request request = new Request.Builder()
                .url(url)
                .build();
        Log.v("response email", url);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.v("fail", "failed");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                Log.v("response ", "response recieved");
                String res = response.body().string();
                Log.v("response ", res);
                try {
                    JSONArray r = new JSONArray(res);
                    Log.v("response ", r.toString());


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void showResetDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setMessage(getString(R.string.reset_password));


        // The text typed here goes to resetEmail unchecked, so an empty entry still sends a
        // request.
        final EditText input = new EditText(getActivity());
        input.setHintTextColor(Color.BLACK);
        input.setHint(R.string.email);
        alert.setView(input);

        // The positive button sends the reset request; the negative button only closes the dialog.
        alert.setPositiveButton(getString(R.string.no_video_positive),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        resetEmail(input.getText().toString());
                    }
                });

        alert.setNegativeButton(getString(R.string.neg_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();
    }
}
