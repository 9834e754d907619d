/*
 * Checks each way into the app, from the launch screen to the home feed, against the backend.
 * open() builds the launched activity and keeps its controller in first. A successful login makes
 * that activity start a new one; loggedIn() checks the stored credentials, and next() follows by
 * destroying first and starting the intent through AppTest.start. Accounts come from registered(),
 * which signs up through the backend and then clears the stored credentials. Failures and delays
 * are added to the login screen's own OkHttp client by offlineOnce() and slowNetwork(), which add
 * interceptors to its private client field.
 */
package com.calrivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dd.processbutton.iml.ActionProcessButton;
import com.facebook.login.DeviceLoginService;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;

import fragments.EmailLoginFragment;
import fragments.InfiniteList;
import fragments.LoginFragment;
import fragments.LoginFragmentChina;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

public class LoginTest extends AppTest {

    // the launched activity, which a login restarts (CLEAR_TOP ends it)
    private ActivityController<Calrivik> first;

    @After
    public void end() {
        if (first != null) {
            first.pause().stop().destroy();
        }
    }

    @Test
    public void loggedInSplashMovesOnToTheHomeFeed() throws Exception {
        // With credentials stored, the launch screen moves on by itself, with no taps.
        signedUp("Sam");
        Calrivik a = open();
        assertTrue(shown(a) instanceof LoginFragment);
        assertNull(shadowOf(a).peekNextStartedActivity());
        // Nothing is started at once; after 500 ms of looper time, the move to the home feed has
        // been asked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent intent = shadowOf(a).peekNextStartedActivity();
        assertTrue(intent.getBooleanExtra("noPopup", false));
        homeFeed(next(a));
    }

    @Test
    public void emailLoginStoresTheUserAndOpensTheHomeFeed() throws Exception {
        String email = registered("Mia");
        Calrivik a = open();
        a.findViewById(R.id.email_login).performClick();
        type(a, R.id.emailField, email);
        type(a, R.id.passwordField, "secret1");
        // Only the first click fails: the error dialog appears and the button's progress returns
        // to 0, and the second click then logs in.
        offlineOnce(shown(a));
        a.findViewById(R.id.btnLogin).performClick();
        idleUntil(() -> a.getSupportFragmentManager().findFragmentByTag("Error") != null);
        assertEquals(0, ((ActionProcessButton) a.findViewById(R.id.btnLogin)).getProgress());
        a.findViewById(R.id.btnLogin).performClick();
        Calrivik home = loggedIn(a, "Mia");
        // The email path is recorded in UserCred, and the login is logged under the FlurryAgent
        // tag.
        assertTrue(prefs().getBoolean("emailLogin", false));
        assertTrue(flurry().contains("Email Login"));
        homeFeed(home);
    }

    @Test
    public void signUpLogsTheNewAccountIn() throws Exception {
        String email = "ann" + System.nanoTime() + "@example.com";
        Calrivik a = open();
        type(a, R.id.emailField, email);
        type(a, R.id.passwordField, "secret2");
        // Sign-up from the launch screen opens the email form carrying the typed address.
        a.findViewById(R.id.btnSignIn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(a) instanceof EmailLoginFragment);
        assertEquals(email, ((TextView) a.findViewById(R.id.emailField)).getText().toString());
        type(a, R.id.nameField, "Ann");
        ((RadioButton) a.findViewById(R.id.female)).setChecked(true);
        ((RadioButton) a.findViewById(R.id.average)).setChecked(true);
        offlineOnce(shown(a));
        a.findViewById(R.id.btnSignIn).performClick();
        // A failed sign-up shows a toast, unlike the Error dialog the login button leads to.
        idleUntil(() -> a.getString(R.string.server_login_error).equals(ShadowToast.getTextOfLatestToast()));
        a.findViewById(R.id.btnSignIn).performClick();
        Calrivik home = loggedIn(a, "Ann");
        assertTrue(flurry().contains("Email Signup"));
        // A type 51 query with the new password returns, at index 1, the user id the app stored.
        JSONArray login = api("type=51&email=" + URLEncoder.encode(email, "utf-8"), "password=secret2");
        assertEquals(prefs().getString("userID", null), login.getString(1));
        homeFeed(home);
    }

    @Test
    public void refusedLoginsAndSignUpsLeaveTheUserOut() throws Exception {
        String email = registered("Kim");
        Calrivik a = open();
        type(a, R.id.emailField, "kim@");
        // Format checks answer without the network, so the toast is read with no idling.
        a.findViewById(R.id.btnLogin).performClick();
        assertEquals(a.getString(R.string.email_invalid), ShadowToast.getTextOfLatestToast());
        type(a, R.id.emailField, email);
        type(a, R.id.passwordField, "short");
        a.findViewById(R.id.btnLogin).performClick();
        assertEquals(a.getString(R.string.password_invalid), ShadowToast.getTextOfLatestToast());
        type(a, R.id.passwordField, "wrong-password");
        a.findViewById(R.id.btnLogin).performClick();
        // A password the backend refuses brings the Error dialog with the server login error text.
        idleUntil(() -> a.getSupportFragmentManager().findFragmentByTag("Error") != null);
        assertEquals(a.getString(R.string.server_login_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        a.findViewById(R.id.btnSignIn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Sign-up with a name the app refuses ends in the rude_name toast; with an accepted name,
        // the backend still refuses, because the email is already registered.
        type(a, R.id.nameField, "Crap Lord");
        type(a, R.id.passwordField, "secret3");
        a.findViewById(R.id.btnSignIn).performClick();
        idleUntil(() -> a.getString(R.string.rude_name).equals(ShadowToast.getTextOfLatestToast()));
        type(a, R.id.nameField, "Lee");
        a.findViewById(R.id.btnSignIn).performClick();
        idleUntil(() -> a.getString(R.string.server_login_error).equals(ShadowToast.getTextOfLatestToast()));
        // After every refusal the user is still logged out and no activity has been started.
        assertFalse(prefs().getBoolean("loggedIn", false));
        assertNull(shadowOf(a).peekNextStartedActivity());
    }

    @Test
    public void passwordResetAsksTheBackendForAMail() throws Exception {
        String email = registered("Ola");
        Calrivik a = open();
        a.findViewById(R.id.resetPassword).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(email);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reset has finished once the app logs "[0]" under the tag "response ", trailing space
        // included.
        idleUntil(() -> ShadowLog.getLogsForTag("response ").stream().anyMatch(l -> l.msg.equals("[0]")));
    }

    @Test
    public void googlePlusSignsInWithTheDeviceAccount() throws Exception {
        Calrivik a = open();
        a.findViewById(R.id.sign_in_button).performClick();
        // no Google account yet: the system's add-account screen
        Intent add = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_ADD_ACCOUNT, add.getAction());
        // The account is added and RESULT_OK delivered, as the add-account screen would on return,
        // so the sign-in goes on with that account.
        shadowOf(AccountManager.get(app)).addAccount(new Account("gus@example.com", "com.google"));
        shadowOf(a).receiveResult(add, Activity.RESULT_OK, null);
        Calrivik home = loggedIn(a, "gus "); // given and family name; the account has no family name
        assertTrue(prefs().getBoolean("gpLogin", false));
        assertTrue(flurry().contains("Google_Login"));
        // Google and Facebook logins also set previously_logged_in in the default preferences,
        // outside UserCred.
        assertTrue(stats().getBoolean("previously_logged_in", false));
        homeFeed(home);
    }

    @Test
    public void failedGooglePlusLoginTellsTheUser() throws Exception {
        shadowOf(AccountManager.get(app)).addAccount(new Account("gus@example.com", "com.google"));
        Calrivik a = open();
        // With the account already on the device, the click goes straight to the backend, and its
        // first request fails.
        offlineOnce(shown(a));
        a.findViewById(R.id.sign_in_button).performClick();
        idleUntil(() -> a.getSupportFragmentManager().findFragmentByTag("Error") != null);
        assertFalse(prefs().getBoolean("loggedIn", false));
    }

    @Test
    public void facebookLoginRunsInTheMainActivity() throws Exception {
        Calrivik a = open();
        a.findViewById(R.id.facebookLogin).performClick();
        // The click restarts the activity. The new activity asks for the login screen, and
        // DeviceLoginService.answer builds the result delivered to it, which carries the name
        // checked below.
        Calrivik fb = next(a);
        Intent request = shadowOf(fb).getNextStartedActivity();
        shadowOf(fb).receiveResult(request, Activity.RESULT_OK, DeviceLoginService.answer(fb, request));
        idleUntil(() -> shown(fb) instanceof InfiniteList);
        assertEquals("Local Tester", prefs().getString("userName", null));
        assertTrue(((BaseApplication) app).getFacebookLogin());
        assertTrue(flurry().contains("Facebook_Login"));
        assertTrue(stats().getBoolean("previously_logged_in", false));
        homeFeed(fb);
    }

    @Test
    public void chinaEmailLogin() throws Exception {
        Locale locale = Locale.getDefault();
        // Locale.CHINA as the default makes the launch show LoginFragmentChina; the finally block
        // restores the old default for later tests.
        Locale.setDefault(Locale.CHINA);
        try {
            String email = registered("Wei");
            Calrivik a = open();
            assertTrue(shown(a) instanceof LoginFragmentChina);
            type(a, R.id.emailField, email);
            type(a, R.id.passwordField, "secret1");
            offlineOnce(shown(a));
            a.findViewById(R.id.btnLogin).performClick();
            idleUntil(() -> a.getSupportFragmentManager().findFragmentByTag("Error") != null);
            assertEquals(0, ((ActionProcessButton) a.findViewById(R.id.btnLogin)).getProgress());
            a.findViewById(R.id.btnLogin).performClick();
            homeFeed(loggedIn(a, "Wei"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aLoginAnsweredAfterTheScreenIsLeftIsKept() throws Exception {
        String email = "ivy" + System.nanoTime() + "@example.com";
        Calrivik a = open();
        type(a, R.id.emailField, email);
        type(a, R.id.passwordField, "secret4");
        a.findViewById(R.id.btnSignIn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        type(a, R.id.nameField, "Ivy");
        // The sign-up request waits on the latch while the form is left.
        CountDownLatch answer = slowNetwork(shown(a));
        a.findViewById(R.id.btnSignIn).performClick();
        a.onBackPressed(); // back on the login screen before the sign-up is answered
        shadowOf(Looper.getMainLooper()).idle();
        // The backend gets the request only now; the stored user shows the answer was kept even
        // though its screen is gone.
        answer.countDown();
        idleUntil(() -> prefs().getBoolean("loggedIn", false));
        assertEquals("Ivy", prefs().getString("userName", null));

        // Clearing the credentials lets the same account log in again, this time on the China
        // screen.
        prefs().edit().clear().commit();
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.CHINA);
        try {
            Calrivik china = open();
            type(china, R.id.emailField, email);
            type(china, R.id.passwordField, "secret4");
            answer = slowNetwork(shown(china));
            china.findViewById(R.id.btnLogin).performClick();
            first.pause().stop().destroy(); // the app is left before the login is answered
            // Set to null so that end() doesn't destroy it a second time.
            first = null;
            answer.countDown();
            idleUntil(() -> prefs().getBoolean("loggedIn", false));
            assertEquals("Ivy", prefs().getString("userName", null));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aRefusalAnsweredWhileTheAppIsAwayShowsOnReturn() throws Exception {
        String email = registered("Rex");
        Calrivik a = open();
        type(a, R.id.emailField, email);
        type(a, R.id.passwordField, "wrong-password");
        CountDownLatch answer = slowNetwork(shown(a));
        a.findViewById(R.id.btnLogin).performClick();
        // Saving state and then stopping puts the activity in the background, as when another app
        // is used.
        first.pause().saveInstanceState(new Bundle()).stop(); // the user switches to another app
        answer.countDown();
        // Progress returning to 0 shows that the refusal arrived while the activity was stopped;
        // the Error fragment is looked for only after it resumes.
        idleUntil(() -> ((ActionProcessButton) a.findViewById(R.id.btnLogin)).getProgress() == 0);
        first.start().resume();
        idleUntil(() -> a.getSupportFragmentManager().findFragmentByTag("Error") != null);
    }

    /** The screen's next request fails, as on a phone without a network. */
    private static void offlineOnce(Fragment screen) {
        List<Interceptor> network = ((OkHttpClient) ReflectionHelpers.getField(screen, "client")).interceptors();
        network.add(chain -> {
            // Clearing the list before throwing makes the failure hit one request only; later
            // requests meet an empty interceptor list.
            network.clear();
            throw new IOException("offline");
        });
    }

    /** The screen's requests reach the backend once the latch is let go, as on a slow network. */
    private static CountDownLatch slowNetwork(Fragment screen) {
        CountDownLatch go = new CountDownLatch(1);
        ((OkHttpClient) ReflectionHelpers.getField(screen, "client")).interceptors().add(chain -> {
            try {
                // Blocks the client's network thread, not the test thread. The interceptor stays
                // installed, but once the latch is at zero, await returns at once and later
                // requests go through.
                go.await();
            } catch (InterruptedException e) {
                // An interceptor may only throw IOException, so an interrupt is wrapped.
                throw new IOException(e);
            }
            return chain.proceed(chain.request());
        });
        return go;
    }

    private Calrivik open() {
        // Kept in first rather than in AppTest's controller, since the login restart replaces this
        // activity.
        first = Robolectric.buildActivity(Calrivik.class,
                app.getPackageManager().getLaunchIntentForPackage("com.calrivik")).setup();
        return first.get();
    }

    /** Follows the restart the launched activity asked for. */
    private Calrivik next(Calrivik a) {
        // getNextStartedActivity takes the intent off the queue, unlike the peek used in
        // loggedIn().
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Calrivik.class.getName(), intent.getComponent().getClassName());
        end();
        first = null;
        return start(intent);
    }

    private Calrivik loggedIn(Calrivik a, String name) throws Exception {
        // peek leaves the intent for next() to take; the credentials are checked before the new
        // activity starts.
        idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertTrue(prefs().getBoolean("loggedIn", false));
        assertEquals(name, prefs().getString("userName", null));
        assertTrue(prefs().getString("userToken", "").length() > 0);
        return next(a);
    }

    private static void homeFeed(Calrivik a) {
        assertTrue(shown(a) instanceof InfiniteList);
        // The home feed is the list opened with type 17.
        assertEquals(17, shown(a).getArguments().getInt("type"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.navBar).getVisibility());
        assertTrue(a.getActionBar().isShowing());
    }

    private String registered(String name) throws Exception {
        signedUp(name);
        String email = prefs().getString("email", null);
        // The backend keeps the account with password secret1, as signedUp sends it, while the app
        // starts logged out.
        prefs().edit().clear().commit();
        return email;
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("UserCred", 0);
    }

    private SharedPreferences stats() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private static List<String> flurry() {
        // Messages logged under the FlurryAgent tag, in the order ShadowLog captured them.
        return ShadowLog.getLogsForTag("FlurryAgent").stream().map(l -> l.msg).collect(Collectors.toList());
    }
}
