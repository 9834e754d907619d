/*
 * Runs the login screen: a looping background video, or a full-screen still image when the user is
 * already logged in or the video fails, together with email and password fields. A loggedIn flag
 * stored in the "UserCred" preferences picks the path. If it is set, the Calrivik activity is
 * started after a short delay. If not, login() checks the fields and posts them to the server on a
 * background thread; on success it writes the user's ID, token and name back to the same
 * preferences before starting that activity. Sign-up is handed to the activity, and password reset
 * goes through a dialog that sends its own request.
 */
package fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.dd.processbutton.iml.ActionProcessButton;
import com.flurry.android.FlurryAgent;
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

public class LoginFragmentChina extends Fragment {

    Context context;
    ImageView bg;

    private final OkHttpClient client = new OkHttpClient();
    /**
     * Message codes understood by quickToast; any other value shows nothing.
     */
    private static int GENERAL_ERROR = 1;
    private static int INVALID_EMAIL = 2;
    private static int INVALID_PASSWORD = 3;
    private static int INAPPROPRIATE_NAME = 4;
    private static int UNABLE_TO_LOGIN = 5;

    EditText email, password;
    ActionProcessButton emailLogin, emailSignUp;
    TextView resetPassword;

    VideoView videoView;
    Uri video;

    /**
     * Read once in onCreateView and reused by onResume to decide whether the video plays.
     */
    boolean loggedIn;

    Fragment login;

    /**
     * Full display size in pixels, used to stretch the still image over the whole screen.
     */
    Point size;

    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.login_screen_china, container, false);
        super.onCreate(savedInstanceState);

        context = getActivity();

        login = this;

        //Hide UI
        ((Calrivik) getActivity()).hideNavBar();

        ((Calrivik) getActivity()).showActionBar(false);

        // The display size is read before the image is laid out, so its layout params can be set
        // to cover the screen.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        size = new Point();
        display.getSize(size);

        //Check login state
        SharedPreferences sharedPref = context.getSharedPreferences(
                "UserCred", Context.MODE_PRIVATE);
        // Defaults to false when the key has never been written, which is the state before the
        // first successful login.
        loggedIn = sharedPref.getBoolean("loggedIn", false);

        //Set video view
        videoView = (VideoView) view.findViewById(R.id.videoView);
        // Builds an android.resource URI to the raw video bundled with the app, from the package
        // name and the resource id.
        String fileName = "android.resource://" + getActivity().getPackageName() + "/" + R.raw.chaimatte;
        video = Uri.parse(fileName);
        videoView.setVideoURI(video);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Looping can only be set once the player is prepared, since there is no
                // MediaPlayer to configure before then.
                mp.setLooping(true);
            }
        });

        bg = (ImageView) view.findViewById(R.id.bg);
        bg.getLayoutParams().width = size.x;
        bg.getLayoutParams().height = size.y;

        // If the video can't play, the still image is shown full-screen in its place; returning
        // true marks the error as handled, so VideoView shows no error dialog of its own.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                bg.setVisibility(View.VISIBLE);
                bg.getLayoutParams().width = size.x;
                bg.getLayoutParams().height = size.y;
                return true;
            }
        });


        // A logged-in user sees only the still image while the short delay runs; otherwise the
        // image is hidden and the video plays.
        if (loggedIn) {
            videoView.setVisibility(View.INVISIBLE);
        } else {
            bg.setVisibility(View.INVISIBLE);
        }

        if (!loggedIn) {
            videoView.start();
        }

        if (loggedIn) {
            //Transition to home screen if logged in

            int SPLASH_TIME_OUT = 500;
            // The Handler posts to the main thread, so the activity is started there after 500 ms;
            // CLEAR_TOP closes any activities above an existing Calrivik in the task, and noPopup
            // is passed for that activity to read.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    // This method will be executed once the timer is over
                    // Start your app main activity
                    Intent myIntent = new Intent(getActivity(), Calrivik.class);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    myIntent.putExtra("noPopup", true);
                    startActivity(myIntent);

                }
            }, SPLASH_TIME_OUT);

        }

        email = (EditText) view.findViewById(R.id.emailField);
        password = (EditText) view.findViewById(R.id.passwordField);

        emailLogin = (ActionProcessButton) view.findViewById(R.id.btnLogin);
        emailLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Puts the button into its progress state; every failure path in login sets it
                // back to 0.
                emailLogin.setProgress(50);
                login();


            }
        });

        emailSignUp = (ActionProcessButton) view.findViewById(R.id.btnSignIn);
        emailSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields that fail the checks are passed on as the literal string "null" rather
                // than a Java null, e.g. an email of "a@b" (only 3 characters) becomes "null".
                String e = "null";
                String r = email.getText().toString();
                if (r.length() > 4 && isValidEmail(r)) {
                    e = r;
                }

                String p = "null";
                r = password.getText().toString();
                // More than 5 characters is the same six-character minimum that login() enforces.
                if (r.length() > 5) {
                    p = r;
                }
                ((Calrivik) getActivity()).showEmailLogin(e, p);

            }
        });

        resetPassword = (TextView) view.findViewById(R.id.resetPassword);
        resetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResetDialog();
            }
        });

        return view;

    }


    /**
     * Validates the email, then the password, and stops at the first failure with a toast and a
     * reset button; only when both pass is the request sent asynchronously, so the method returns
     * before any reply.
     */
    public void login() {

        String emailF = email.getText().toString();

        if (!isValidEmail(emailF)) {
            quickToast(INVALID_EMAIL, getActivity());
            emailLogin.setProgress(0);
        } else {
            // Encoded because it goes into the query string; the raw text is still what gets saved
            // below.
            emailF = Strings.urlEncode(emailF);

            String passwordF = password.getText().toString();

            if (passwordF.length() < 6) {
                quickToast(INVALID_PASSWORD, getActivity());
                emailLogin.setProgress(0);
            } else {

                // the password goes in the POST body, so the URL (and the logs that keep it) holds none
                RequestBody formBody = new FormEncodingBuilder()
                        .add("password", passwordF)
                        .build();

                String url = getString(R.string.server_address_secure) + "?type=51&email=" + emailF;

                //Save email
                SharedPreferences sharedPref = getActivity().getSharedPreferences(
                        "UserCred", Context.MODE_PRIVATE);
                // Saved before the request is sent, so it is kept whether or not the login
                // succeeds.
                sharedPref.edit().putString("email", email.getText().toString()).apply();

                Request request = new Request.Builder()
                        .url(url)
                        .post(formBody)
                        .build();

                // Log the request without the password
                Log.v("response email", getString(R.string.server_address_secure) + "?type=51&email=" + emailF);

                // enqueue runs the call on OkHttp's worker thread, and both callbacks run there
                // too, not on the UI thread.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        Log.v("fail", "failed");
                        emailLoginFailed();
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {

                        try {
                            // A response body can be read only once, so it is held in res for
                            // parsing.
                            final String res = response.body().string();
                            JSONArray result = new JSONArray(res);

                            // Only the status is logged, the response holds the user token
                            Log.v("response email", String.valueOf(result.opt(0)));
                            // The reply is a JSON array whose first element is a status code: 0
                            // means success, and any other number is a failed login.
                            if (result.getInt(0) != 0) {
                                emailLoginFailed();
                            } else {

                                //Record successful login
                                FlurryAgent.logEvent("Email Login");

                                SharedPreferences sharedPref = context.getSharedPreferences(
                                        "UserCred", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPref.edit();

                                editor.putBoolean("loggedIn", true);

                                // Elements 1 to 3 are the user ID, token and name; a reply shorter
                                // than four elements throws JSONException here, before apply(), so
                                // no partial credentials are stored.
                                editor.putString("userID", result.getString(1));
                                editor.putString("userToken", result.getString(2));
                                editor.putString("userName", result.getString(3));
                                editor.putBoolean("emailLogin", true);
                                editor.apply();

                                // The fragment may be detached by the time the reply arrives, and
                                // without an activity there is nothing to start from.
                                if (getActivity() != null) {
                                    Intent myIntent = new Intent(getActivity(), Calrivik.class);
                                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    myIntent.putExtra("noPopup", true);
                                    startActivity(myIntent);
                                }

                                Log.v("response email", String.valueOf(result.opt(0)));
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

    /**
     * Maps a message code to its string resource and shows it as a long toast on the application
     * context; codes outside 1 to 5 show nothing.
     */
    public void quickToast(int toast, Context context) {

        if (toast == GENERAL_ERROR) {
            Toast.makeText(context.getApplicationContext(), getString(R.string.general_error),
                    Toast.LENGTH_LONG).show();
        } else if (toast == INVALID_EMAIL) {

            Toast.makeText(context.getApplicationContext(), getString(R.string.email_invalid),
                    Toast.LENGTH_LONG).show();
        } else if (toast == INVALID_PASSWORD) {
            Toast.makeText(context.getApplicationContext(), getString(R.string.password_invalid),
                    Toast.LENGTH_LONG).show();
        } else if (toast == INAPPROPRIATE_NAME) {
            Toast.makeText(context.getApplicationContext(), getString(R.string.rude_name),
                    Toast.LENGTH_LONG).show();
        } else if (toast == UNABLE_TO_LOGIN) {
            Toast.makeText(context.getApplicationContext(), getString(R.string.server_login_error),
                    Toast.LENGTH_LONG).show();
        }

    }


    /**
     * Enables or disables both fields and both buttons together; the reset-password link is left
     * as it is.
     */
    public void toggleViewsEnabled(boolean enabled) {
        password.setEnabled(enabled);
        email.setEnabled(enabled);

        emailLogin.setEnabled(enabled);
        emailSignUp.setEnabled(enabled);
    }

    /**
     * Returns the name of the first account of type com.google on the device, or null when there
     * is none.
     */
    static String getEmail(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Account account = getAccount(accountManager);

        if (account == null) {
            return null;
        } else {
            return account.name;
        }
    }

    private static Account getAccount(AccountManager accountManager) {
        // Only the first match is used when several accounts exist.
        Account[] accounts = accountManager.getAccountsByType("com.google");
        Account account;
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


    /**
     * Checks whether the permission is requested in this app's manifest, not whether it has been
     * granted; a failed lookup or a manifest with no permissions returns false.
     */
    public boolean hasPermission(String permission, Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_PERMISSIONS);

            // check if a specific permission is requested in manifest.
            if (info.requestedPermissions != null) {
                for (String p : info.requestedPermissions) {
                    if (p.equals(permission)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public void unableToLogin() {

        // Shown as a tagged fragment added without a container view.
        DialogFragment unableFrag = new FailedLoginDialogFragment();
        // the reply may come once the user has left the app, after its state is saved
        getFragmentManager().beginTransaction().add(unableFrag, "Error").commitAllowingStateLoss();

    }

    // From a request's thread: tells the user the email login failed and resets its button.
    private void emailLoginFailed() {
        // Does nothing once the fragment has no activity, since both the dialog and the UI-thread
        // reset need one.
        if (getActivity() != null) {
            unableToLogin();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The button is a view, so its progress is reset on the UI thread rather than
                    // on the callback's thread.
                    emailLogin.setProgress(0);
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Sets the video source again and restarts playback on every resume, including the first one
     * right after onCreateView; the video starts only when no login is stored, and the still image
     * is left as onCreateView set it.
     */
    @Override
    public void onResume() {
        super.onResume();

        ((Calrivik) getActivity()).showActionBar(false);

        //Set video view
        videoView = (VideoView) view.findViewById(R.id.videoView);
        String fileName = "android.resource://" + context.getPackageName() + "/" + R.raw.chaimatte;
        video = Uri.parse(fileName);
        videoView.setVideoURI(video);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
            }
        });

        if (!loggedIn) {
            videoView.start();
        }

    }


    /**
     * Asks the server by GET request to send a password reset for the given address, adding the
     * device's country and language, e.g. "US" and "en" for an English US locale; the email is
     * URL-encoded but not checked first.
     */
    public void resetEmail(String email) {

        String url = getString(R.string.server_address) + "?type=52&email=" + Strings.urlEncode(email) + "&country="
                + Locale.getDefault().getCountry() + "&language=" + Locale.getDefault().getLanguage();

        Request request = new Request.Builder()
                .url(url)
                .build();

        Log.v("response email", url);

        // The reply and any failure are only logged; the user is told nothing either way.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.v("fail", "failed");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                Log.v("response ", "response recieved");

                final String res = response.body().string();
                Log.v("response ", res);
                try {
                    JSONArray result = new JSONArray(res);
                    Log.v("response ", result.toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        });
    }

    /**
     * Builds a dialog with one text field for the email; the positive button passes whatever was
     * typed to resetEmail, and the negative one only closes the dialog.
     */
    public void showResetDialog() {



        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setMessage(getString(R.string.reset_password));
        final EditText input = new EditText(getActivity());
        input.setHintTextColor(Color.BLACK);
        input.setHint(R.string.email);
        alert.setView(input);

        alert.setPositiveButton(getString(R.string.no_video_positive), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                resetEmail(input.getText().toString());
            }
        });

        alert.setNegativeButton(getString(R.string.neg_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.show();
    }

}
