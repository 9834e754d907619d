/*
 * Supplies the shared setup for the app's Robolectric tests, plus helpers that reach the backend
 * directly. A backend server is started once for the JVM. Before each test the media player, an
 * unbindable service action and touch mode are set; after it, the activity built by start() is
 * torn down and any proxy removed. broken() routes the device's HTTP traffic through a loopback
 * proxy whose relay thread forwards each request, unless its address holds a registered text, in
 * which case it writes an error page or nothing. idleUntil drives the main looper while network
 * threads answer.
 */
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

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/** The host for the app's tests: the backend stand-in, the device's media and the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private static BackendServer backend;
    /**
     * Read when the class loads, before any test swaps the selector, so finish() can put the
     * direct route back.
     */
    private static final ProxySelector DIRECT = ProxySelector.getDefault();
    protected Application app;
    private ActivityController<Calrivik> controller;
    /**
     * Concurrent because the relay thread reads it while the test thread adds entries.
     */
    private final Map<String, Integer> broken = new ConcurrentHashMap<>();
    private ServerSocket proxy;

    @BeforeClass
    public static void startBackend() throws IOException {
        try {
            // Static, so later test classes in the same class loader reuse the running server
            // instead of binding its port again.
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
        // Every media source reports a duration of 60000 ms and no preparation delay, so players
        // prepare at once.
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
            // Only the activity from the latest start() is tracked here, and it is taken down in
            // lifecycle order.
            controller.pause().stop().destroy();
        }
        if (proxy != null) {
            // The default selector is restored before the socket closes, so no later connection
            // goes to a closed proxy. Closing makes accept() throw, and the relay loop then ends
            // on isClosed().
            ProxySelector.setDefault(DIRECT);
            try {
                proxy.close();
            } catch (IOException e) {
                // closed already
            }
        }
    }

    /**
     * From now on the device reaches the network through a proxy that answers the requests whose
     * address holds the text with an HTML page of this status (0: closes without an answer).
     */
    protected void broken(String query, int status) throws IOException {
        // The text is recorded before the check, so a proxy that is already running sees it at its
        // next request; registering the same text again replaces its status.
        broken.put(query, status);
        if (proxy == null) {
            // Port 0 takes any free port, bound to the loopback address only.
            ServerSocket server = proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            ProxySelector.setDefault(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    // Any scheme that starts with http goes through the proxy; every other scheme
                    // connects directly.
                    return List.of(uri.getScheme().startsWith("http")
                            ? new Proxy(Proxy.Type.HTTP, server.getLocalSocketAddress()) : Proxy.NO_PROXY);
                }

                @Override
                public void connectFailed(URI uri, SocketAddress address, IOException e) {
                }
            });
            // A single daemon thread serves connections one at a time and does not keep the JVM
            // alive once the tests end.
            Thread relay = new Thread(() -> {
                while (!server.isClosed()) {
                    relay(server);
                }
            });
            relay.setDaemon(true);
            relay.start();
        }
    }

    private void relay(ServerSocket server) {
        try (Socket s = server.accept()) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            String[] request = in.readLine().split(" ");
            HttpURLConnection c = (HttpURLConnection) new URL(request[1]).openConnection(Proxy.NO_PROXY);
            c.setRequestMethod(request[0]);
            int length = 0;
            // Headers are copied until the blank line, and Content-Length is kept so that exactly
            // the following body is read. A connection closed early makes readLine return null,
            // which ends in the catch.
            for (String h; !(h = in.readLine()).isEmpty(); ) {
                String[] header = h.split(":\\s*", 2);
                length = header[0].equalsIgnoreCase("Content-Length") ? Integer.parseInt(header[1]) : length;
                c.setRequestProperty(header[0], header[1]);
            }
            byte[] body = new byte[length];
            in.readFully(body);
            Integer status = null;
            // Every text is tested; when several occur in the address, whichever the map visits
            // last decides.
            for (Map.Entry<String, Integer> b : broken.entrySet()) {
                status = request[1].contains(b.getKey()) ? b.getValue() : status;
            }
            OutputStream out = s.getOutputStream();
            if (status != null) {
                // After broken("type=11&", 500), a request for ...?type=11&current=0 gets status
                // 500 and the 18-byte page. Status 0 writes no bytes, so the client only sees the
                // socket close.
                out.write((status == 0 ? "" : "HTTP/1.1 " + status + " Broken\r\nContent-Type: text/html\r\n"
                        + "Content-Length: 18\r\nConnection: close\r\n\r\n<html>Error</html>").getBytes(StandardCharsets.US_ASCII));
                return;
            }
            // Only a request with a body gets an output stream on the forwarded connection.
            if (length > 0) {
                c.setDoOutput(true);
                c.getOutputStream().write(body);
            }
            // An error status from the server makes getInputStream throw, so the catch ends the
            // exchange with no answer. Otherwise the reply carries the server's status code and
            // Content-Type with a recomputed length.
            byte[] answer = c.getInputStream().readAllBytes();
            out.write(("HTTP/1.1 " + c.getResponseCode() + " OK\r\nContent-Type: " + c.getContentType()
                    + "\r\nContent-Length: " + answer.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(answer);
        } catch (IOException | RuntimeException e) {
            // a host this machine has not (the pictures' hosts), or the proxy closed at the test's end
        }
    }

    /** Signs a new user up with the backend and stores the credentials as the app's sign-up does. */
    protected void signedUp(String name) throws Exception {
        // The nanoTime suffix makes each address new, so repeated sign-ups with one name don't
        // collide on the backend.
        String email = name + System.nanoTime() + "@example.com";
        JSONArray r = api("type=50&email=" + URLEncoder.encode(email, "utf-8") + "&name=" + name
                + "&gender=other&age=18-25", "password=secret1");
        // Entries 1 and 2 of the answer are stored as userID and userToken. apply() updates the
        // in-memory values at once, so an activity started next reads them.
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
            // Every failure is rethrown unchecked, so callers declare nothing.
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
            // Writing the form sends it as the POST body, while the query stays in the address.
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
        // Absent keys give empty values, and the leading & lets the result be appended to a query.
        return "&userid=" + cred.getString("userID", "") + "&usertoken=" + cred.getString("userToken", "");
    }

    protected static Fragment shown(Calrivik a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected Calrivik start(Intent intent) {
        // setup() takes the activity through create, start and resume; the controller is kept for
        // finish().
        controller = Robolectric.buildActivity(Calrivik.class, intent).setup();
        return controller.get();
    }

    protected Calrivik launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage("com.calrivik"));
    }

    /** Runs the main looper, while the app's network threads work, until the condition holds. */
    protected void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The limit is 15 s of real time. Each round advances the main looper by 50 ms and then
        // sleeps 20 ms, so background threads can deliver. The condition is checked once more for
        // the assertion.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
