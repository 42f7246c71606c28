/*
 * Gives each Robolectric test a local tracker on a free port, along with reusable scenarios that
 * work for both APIs. A test changes what the next launch meets through setOnline, setUrl or
 * status, then runs the launch through launchAndWait so its send threads finish. It then reads
 * what the server recorded in events and contentTypes and what the SDK left in kept(). The
 * scenario helpers take the launch as a lambda, so one sequence checks Clicks and HCClicks alike.
 */
package tr.com.jalrefen.clicks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * A tracker on 127.0.0.1 for the tests, which both APIs' service_url point at: it keeps each
 * POSTed event and answers with {@link #status}. Each test starts with fresh SDK singletons, an
 * empty store, the network up and the device three hours east of UTC.
 */
class TrackerRule extends ExternalResource {

    /** A URL on this machine where nothing listens, so each send to it fails with an exception. */
    static final String CLOSED_PORT_URL = "http://127.0.0.1:1/request";

    /**
     * Appended on the server's threads and read on the test thread, hence copy-on-write lists.
     */
    final List<JSONObject> events = new CopyOnWriteArrayList<>();
    final List<String> contentTypes = new CopyOnWriteArrayList<>();
    /**
     * volatile so that a status a test sets is seen by the server thread on the next request.
     */
    volatile int status = 200;
    Context context;
    private HttpServer server;
    /**
     * The connected network at start, saved so setOnline(true) can put it back.
     */
    private NetworkInfo network;
    private String url;
    private final TimeZone zone = TimeZone.getDefault();

    @Override
    protected void before() throws Exception {
        // Clearing both singletons makes getInstance build fresh ones; the Clicks field is set by
        // reflection because it isn't reachable directly.
        HCClicks.mInstance = null;
        Field clicks = Clicks.class.getDeclaredField("mInstance");
        clicks.setAccessible(true);
        clicks.set(null, null);
        // A non-UTC zone leaves any event_time written in local time three hours off, which fails
        // the one-minute check.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
        context = RuntimeEnvironment.getApplication();
        network = connectivity().getActiveNetworkInfo();
        // Port 0 has the system pick a free port, which is read back below to build url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                // A body that isn't a JSON object throws before anything is recorded for that
                // request.
                events.add(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            contentTypes.add(exchange.getRequestHeaders().getFirst("Content-Type"));
            // -1 means no response body, so only the status tells the SDK whether the send was
            // accepted.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/request";
        setUrl(url);
    }

    @Override
    protected void after() {
        server.stop(0);
        TimeZone.setDefault(zone);
    }

    /** Points both APIs at the given tracker URL. */
    void setUrl(String url) {
        HCConstants.service_url = url;
        Config.service_url = url;
    }

    void setOnline(boolean online) {
        // A null active network is what HCUtil.getConnectivityStatus treats as offline.
        shadowOf(connectivity()).setActiveNetworkInfo(online ? network : null);
    }

    /** The undelivered events as the SDK keeps them. */
    String kept() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("HttpCacheJson", "");
    }

    int keptCount() throws Exception {
        // The kept text is parsed as the body of a JSON array: {…},{…} counts 2 and "" counts 0.
        return new JSONArray("[" + kept() + "]").length();
    }

    List<String> screens() throws Exception {
        List<String> screens = new ArrayList<>();
        for (JSONObject event : events) {
            screens.add(event.getString("screen_name"));
        }
        return screens;
    }

    /**
     * The one event sent, once what both APIs fill in is checked: a JSON body, the event time in
     * UTC, the defaults of the empty fields, and nothing kept after the 200.
     */
    JSONObject assertOneEventWithDefaults() throws Exception {
        assertEquals(1, events.size());
        assertEquals("application/json", contentTypes.get(0));
        JSONObject event = events.get(0);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long sentAt = utc.parse(event.getString(HCConstants.KEY_EVENT_TIME)).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - sentAt) < 60000);
        DisplayMetrics display = context.getResources().getDisplayMetrics();
        assertEquals(Locale.getDefault().getLanguage(), event.getString(HCConstants.KEY_LANGUAGE));
        assertEquals("307173786684870", event.getString(HCConstants.KEY_SESSION_ID));
        assertEquals(display.widthPixels + "x" + display.heightPixels, event.getString(HCConstants.KEY_RESOLUTION));
        assertEquals("1", event.getString(HCConstants.KEY_VERSION));
        assertEquals("", kept());
        return event;
    }

    interface Launch {
        void send(String screen) throws Exception;
    }

    /**
     * Offline, then with the tracker's port closed, then refused with 500, then delivered: each
     * undelivered event is kept once and goes out before the next new one, and nothing is kept
     * after a delivery.
     */
    void assertKeepsAndResends(Launch launch) throws Exception {
        setOnline(false);
        launch.send("Reader's list");
        assertTrue(events.isEmpty());
        assertEquals(1, keptCount());

        setOnline(true);
        setUrl(CLOSED_PORT_URL);
        launch.send("Unreachable");
        assertEquals(2, keptCount());

        setUrl(url);
        status = 500;
        launch.send("Refused");
        // Launching Refused first resent the two kept events as separate POSTs ahead of it; all
        // three got 500 and stay kept, so the count is 3.
        assertEquals(Arrays.asList("Reader's list", "Unreachable", "Refused"), screens());
        assertEquals(3, keptCount());

        status = 200;
        // Cleared so the list shows the next launch resending all three kept events, in order,
        // before Next.
        events.clear();
        launch.send("Next");
        assertEquals(Arrays.asList("Reader's list", "Unreachable", "Refused", "Next"), screens());
        assertEquals("", kept());
    }

    /** Fifty events launched at once while offline are each kept. */
    void assertKeepsEventsLaunchedTogether(Runnable launch) throws Exception {
        setOnline(false);
        // One launchAndWait around the whole loop lets the fifty send threads overlap and then
        // joins them all; a store write lost to a race leaves fewer than 50.
        launchAndWait(() -> {
            for (int i = 0; i < 50; i++) {
                launch.run();
            }
        });
        assertEquals(50, keptCount());
    }

    /** Keeps one event offline, then sends CONNECTIVITY_CHANGE through the manifest's receivers. */
    void keepThenBroadcast(Launch launch) throws Exception {
        setOnline(false);
        launch.send("Offline");
        setOnline(true);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the queued broadcast on Robolectric's main looper so the receivers act before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Runs launch, then waits for the send threads that it started to end. */
    static void launchAndWait(Runnable launch) throws InterruptedException {
        // A snapshot of the live threads, so only those that launch starts are joined.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        launch.run();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Default names such as Thread-3 mark threads made with new Thread(), and each one is
            // joined for at most 30 seconds.
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(30000);
            }
        }
    }
}
