/*
 * Runs the email sign-up screen. The user enters a name, email, password, age band and gender, and
 * the fragment checks them and posts them to the secure server address. onCreateView fills in the
 * email from the arguments or the device's first Google account, then wires the button to
 * processLoginInfo. processLoginInfo validates the input in order and builds the URL for login.
 * login handles the JSON reply on OkHttp's thread. It either saves the returned user ID and token
 * in the "UserCred" preferences and restarts Calrivik, or shows an error through quickToast.
 */
package fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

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

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.IOException;
import java.util.Locale;

import org.droidparts.util.Strings;
import org.json.JSONArray;
import org.json.JSONException;

public class EmailLoginFragment extends Fragment {

    private final OkHttpClient client = new OkHttpClient();

    RadioButton young, average, old;

    RadioButton female, male, other;

    /**
     * Message codes that quickToast maps to string resources. They are compared by value.
     */
    private static int GENERAL_ERROR = 1;

    private static int INVALID_EMAIL = 2;

    private static int INVALID_PASSWORD = 3;

    private static int INAPPROPRIATE_NAME = 4;

    private static int UNABLE_TO_LOGIN = 5;

    Context context;

    EditText name, email, password;

    SegmentedGroup ageGroup, genderGroup;

    Uri video;

    View view;

    ActionProcessButton emailLogin;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The cast assumes the host activity is Calrivik. Any other host throws
        // ClassCastException.
        view = inflater.inflate(R.layout.fragment_email_login, container, false);
        ((Calrivik) getActivity()).hideNavBar();
        ((Calrivik) getActivity()).showActionBar(false);

        context = getActivity();

        // The fragment needs an arguments bundle, because a null one throws on containsKey.
        Bundle args = getArguments();

        // The text "null" marks an absent value, so an argument whose value really is "null" is
        // also treated as missing.
        String emailB = "null";

        if(args.containsKey("email")) {
            emailB = args.getString("email");
        }

        String passwordB = "null";

        if(args.containsKey("password")) {
            passwordB = args.getString("password");
        }


        emailLogin = (ActionProcessButton) view.findViewById(R.id.btnSignIn);
        // Endless mode, so the progress values set later only mark the button as working (50) or
        // idle (0).
        emailLogin.setMode(ActionProcessButton.Mode.ENDLESS);

        name = (EditText) view.findViewById(R.id.nameField);

        email = (EditText) view.findViewById(R.id.emailField);

        password = (EditText) view.findViewById(R.id.passwordField);

        genderGroup = (SegmentedGroup) view.findViewById(R.id.genderGroup);
        genderGroup.setTintColor(Color.parseColor("#696969"));
        young = (RadioButton) view.findViewById(R.id.young);
        average = (RadioButton) view.findViewById(R.id.average);
        old = (RadioButton) view.findViewById(R.id.old);

        female = (RadioButton) view.findViewById(R.id.female);
        male = (RadioButton) view.findViewById(R.id.male);
        other = (RadioButton) view.findViewById(R.id.other);

        ageGroup = (SegmentedGroup) view.findViewById(R.id.ageGroup);
        ageGroup.setTintColor(Color.parseColor("#696969"));

        if(emailB.equals("null")) {
            // Checks only that the manifest requests the permission, not that it was granted at
            // run time.
            if (hasPermission("android.permission.GET_ACCOUNTS", getActivity())) {
                String emailTemp = getEmail(getActivity());
                if (emailTemp != null) {
                    email.setText(emailTemp);
                }
            }
        } else {
            email.setText(emailB);
        }

        if(!passwordB.equals("null")) {
            password.setText(passwordB);
        }

        emailLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before validation. Every rejection path in processLoginInfo resets it to 0
                // through quickToast.
                emailLogin.setProgress(50);

                processLoginInfo();

                Log.v("radio group check", Integer.toString(genderGroup.getCheckedRadioButtonId()));
            }
        });

        return view;
    }

    public void processLoginInfo(){

        // Checks run in the order name, email present, email format, then password length. The
        // first failure shows one toast and stops the rest.
        String nameText = name.getText().toString();

        if(nameText == null || nameText.equals("")) {
            Log.v("name","null");
            quickToast(GENERAL_ERROR, getActivity());
            toggleViewsEnabled(true);
        } else {

            String emailText = email.getText().toString();

            if (emailText == null || emailText.equals("")) {
                Log.v("name","null");
                quickToast(GENERAL_ERROR, getActivity());
                toggleViewsEnabled(true);
            } else {
                if (!isValidEmail(emailText)) {
                    quickToast(INVALID_EMAIL, getActivity());
                    toggleViewsEnabled(true);
                } else {

                    // Maps the checked button of each group to the text the server receives. With
                    // nothing checked, the value stays empty and is still sent.
                    int[] ageCodes = {R.id.young, R.id.average, R.id.old};
                    int[] genderCodes = {R.id.female, R.id.male, R.id.other};

                    String genderText = "";

                    if (genderGroup.getCheckedRadioButtonId() == genderCodes[0]) {
                        genderText = "female";
                    } else if (genderGroup.getCheckedRadioButtonId() == genderCodes[1]) {
                        genderText = "male";
                    } else if (genderGroup.getCheckedRadioButtonId() == genderCodes[2]) {
                        genderText = "other";
                    }

                    String ageText = "";

                    if (ageGroup.getCheckedRadioButtonId() == ageCodes[0]) {
                        ageText = "<18";
                    } else if (ageGroup.getCheckedRadioButtonId() == ageCodes[1]) {
                        ageText = "18-25";
                    } else if (ageGroup.getCheckedRadioButtonId() == ageCodes[2]) {
                        ageText = "26+";
                    }


                    String passwordText = password.getText().toString();

                    // A password needs at least 6 characters: "abcde" (length 5) is rejected and
                    // "abcdef" passes.
                    if (passwordText == null || passwordText.length() <= 5) {
                        Log.v("password", "to short");
                        quickToast(INVALID_PASSWORD, getActivity());
                    } else {
                        String url = getString(R.string.server_address_secure) + "?type=50";

                        url += "&email=" + Strings.urlEncode(emailText);
                        url += "&name=" + Strings.urlEncode(nameText);
                        url += "&gender=" + Strings.urlEncode(genderText);
                        url += "&age=" + Strings.urlEncode(ageText);


                        // The device locale's three-letter language and two-letter country, for
                        // example "eng" and "GB".
                        url += "&language=" + Strings.urlEncode(Locale.getDefault().getISO3Language());
                        url += "&country=" + Strings.urlEncode(Locale.getDefault().getCountry());

                        SharedPreferences settings = getActivity().getSharedPreferences("UserCred", Context.MODE_PRIVATE);
                        // Saved before the request is made, so the address stays stored even if
                        // sign-up fails.
                        settings.edit().putString("email", emailText).apply();

                        login(url);
                    }
                }
            }
        }
    }


    /**
     * Takes the finished URL and reads the password field again at this point, so the body holds
     * whatever the field contains at send time.
     */
    public void login(String URL){

        Log.v("fail", "login request");

        // the password goes in the POST body, so the URL (and the logs that keep it) holds none
        RequestBody formBody = new FormEncodingBuilder()
                .add("password", password.getText().toString())
                .build();

        Request request = new Request.Builder()
                .url(URL)
                .post(formBody)
                .build();

        // Failures that produce no response go to loginFailed. Both callbacks run off the main
        // thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.v("fail", "failed");
                loginFailed();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                Log.v("response email", "response");

                try {

                    String res = response.body().string();
                    JSONArray r = new JSONArray(res);
                    // Element 0 is a status code. A reply that is not a JSON array, or a non-int
                    // at index 0, throws JSONException and ends in loginFailed.
                    Log.v("response email", Integer.toString(r.getInt(0)));

                    if(r.getInt(0) != 0){

                        // Status 3 shows the rude-name message. Every other nonzero status shows
                        // the generic login error.
                        if(r.getInt(0) == 3){
                            if(getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        quickToast(INAPPROPRIATE_NAME, context);
                                        emailLogin.setProgress(0);
                                    }
                                });
                            }
                        } else {
                            loginFailed();
                        }
                    } else {


                        FlurryAgent.logEvent("Email Signup");

                        // Uses the context saved at view creation rather than getActivity. The
                        // array must hold the user ID at index 1 and the token at index 2, or
                        // JSONException sends this to loginFailed.
                        SharedPreferences settings = context.getSharedPreferences("UserCred", Context.MODE_PRIVATE);

                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("loggedIn", true);
                        editor.putString("userID", r.getString(1));
                        editor.putString("userToken", r.getString(2));
                        editor.putString("userName", name.getText().toString());
                        // Marks the session as an email login. apply writes the preferences in the
                        // background.
                        editor.putBoolean("emailLogin", true);

                        editor.apply();

                        if(getActivity() != null) {
                            // CLEAR_TOP brings back an existing Calrivik instance and drops the
                            // activities above it. The "noPopup" extra is passed as true.
                            Intent myIntent = new Intent(getActivity(), Calrivik.class);
                            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            myIntent.putExtra("noPopup", true);
                            startActivity(myIntent);
                        }
                        Log.v("response email", "logged in");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    loginFailed();
                }
                // Logged once the reply has been handled, whatever its status.
                Log.v("response email", Integer.toString(response.code()));
            }
        });
    }

    // From a request's thread: tells the user the login failed and resets its button.
    private void loginFailed() {
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    quickToast(UNABLE_TO_LOGIN, context);
                    emailLogin.setProgress(0);
                }
            });
        }
    }

    /**
     * Unknown codes show no toast, but the button is always reset to idle with its log-in text.
     * getString needs the fragment to be attached.
     */
    public void quickToast(int toast, Context context){
        if(toast == GENERAL_ERROR){
            Toast.makeText(context.getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
        } else if(toast == INVALID_EMAIL){
            Toast.makeText(context.getApplicationContext(), getString(R.string.email_invalid), Toast.LENGTH_LONG).show();
        } else if(toast == INVALID_PASSWORD){
            Toast.makeText(context.getApplicationContext(), getString(R.string.password_invalid), Toast.LENGTH_LONG).show();
        } else if(toast == INAPPROPRIATE_NAME){
            Toast.makeText(context.getApplicationContext(), getString(R.string.rude_name), Toast.LENGTH_LONG).show();
        } else if(toast == UNABLE_TO_LOGIN){
            Toast.makeText(context.getApplicationContext(), getString(R.string.server_login_error), Toast.LENGTH_LONG).show();
        }
        emailLogin.setProgress(0);
        emailLogin.setText(getString(R.string.log_in));
    }


    /**
     * Leaves the sign-in button as it is.
     */
    public void toggleViewsEnabled(boolean enabled) {
        name.setEnabled(enabled);
        email.setEnabled(enabled);
        password.setEnabled(enabled);
        young.setEnabled(enabled);
        average.setEnabled(enabled);
        old.setEnabled(enabled);
        female.setEnabled(enabled);
        male.setEnabled(enabled);
        other.setEnabled(enabled);
    }


    /**
     * Returns the name of the first Google account, or null when the device has none.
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
        // Only accounts of type "com.google" count. When there are several, the first in the
        // returned array wins.
        Account[] accounts = accountManager.getAccountsByType("com.google");
        Account account;
        if (accounts.length > 0) {
            account = accounts[0];
        } else {
            account = null;
        }
        return account;
    }

    public static final boolean isValidEmail(CharSequence target) {
        if (target == null)
            return false;


        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }


    /**
     * Any exception during the lookup is printed and treated as the permission not being
     * requested.
     */
    public boolean hasPermission(String permission, Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_PERMISSIONS);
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

    /**
     * Hides the action bar again on every resume, not only when the view is first created.
     */
    @Override
    public void onResume(){
        super.onResume();
        ((Calrivik) getActivity()).showActionBar(false);
    }


}
