package com.calrivik;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;

import backend.BackendServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The host for the app's tests: the backend stand-in, the device's media and the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private static BackendServer backend;
    protected Application app;
    private ActivityController<Calrivik> controller;

    @BeforeClass
    public static void startBackend() throws IOException {
        try {
            if (backend == null) {
                backend = BackendServer.start();
            }
        } catch (BindException running) {
            // started by an earlier sandbox of this run
        }
    }

    @Before
    public void host() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // as on a device without Google's advertising-id service, which the Facebook SDK binds to
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // a touch screen: lists keep no selection that data arriving would scroll to
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
    }

    @After
    public void finish() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Signs a new user up with the backend and stores the credentials as the app's sign-up does. */
    protected void signedUp(String name) throws Exception {
        String email = name + System.nanoTime() + "@example.com";
        JSONArray r = api("type=50&email=" + URLEncoder.encode(email, "utf-8") + "&name=" + name
                + "&gender=other&age=18-25", "password=secret1");
        app.getSharedPreferences("UserCred", 0).edit().putBoolean("loggedIn", true)
                .putString("userID", r.getString(1)).putString("userToken", r.getString(2))
                .putString("userName", name).putString("email", email).putBoolean("hasScanned", true).apply();
    }

    /** The backend's answer to the query. */
    protected static JSONArray api(String query) {
        String url = RuntimeEnvironment.getApplication().getString(R.string.server_address) + "?" + query;
        try (InputStream in = new URL(url).openStream()) {
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The backend's answer to the query with the form (such as the password) in a POST body. */
    protected static JSONArray api(String query, String form) {
        String url = RuntimeEnvironment.getApplication().getString(R.string.server_address) + "?" + query;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            try (InputStream in = c.getInputStream()) {
                return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stored user's credentials as the app sends them. */
    protected String me() {
        SharedPreferences cred = app.getSharedPreferences("UserCred", 0);
        return "&userid=" + cred.getString("userID", "") + "&usertoken=" + cred.getString("userToken", "");
    }

    protected static Fragment shown(Calrivik a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected Calrivik start(Intent intent) {
        controller = Robolectric.buildActivity(Calrivik.class, intent).setup();
        return controller.get();
    }

    protected Calrivik launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage("com.calrivik"));
    }

    /** Runs the main looper, while the app's network threads work, until the condition holds. */
    protected void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
