package tr.com.jalrefen.clicks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * A tracker on 127.0.0.1 for the tests, which both APIs' service_url point at: it keeps each
 * POSTed event and answers with {@link #status}. Each test starts with fresh SDK singletons, an
 * empty store and the network up.
 */
class TrackerRule extends ExternalResource {

    final List<JSONObject> events = new CopyOnWriteArrayList<>();
    final List<String> contentTypes = new CopyOnWriteArrayList<>();
    volatile int status = 200;
    Context context;
    private HttpServer server;
    private NetworkInfo network;

    @Override
    protected void before() throws Exception {
        HCClicks.mInstance = null;
        Field clicks = Clicks.class.getDeclaredField("mInstance");
        clicks.setAccessible(true);
        clicks.set(null, null);
        context = RuntimeEnvironment.getApplication();
        network = connectivity().getActiveNetworkInfo();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                events.add(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            contentTypes.add(exchange.getRequestHeaders().getFirst("Content-Type"));
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/request";
        HCConstants.service_url = url;
        Config.service_url = url;
    }

    @Override
    protected void after() {
        server.stop(0);
    }

    void setOnline(boolean online) {
        shadowOf(connectivity()).setActiveNetworkInfo(online ? network : null);
    }

    /** The undelivered events as the SDK keeps them. */
    String kept() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("HttpCacheJson", "");
    }

    List<String> screens() throws Exception {
        List<String> screens = new ArrayList<>();
        for (JSONObject event : events) {
            screens.add(event.getString("screen_name"));
        }
        return screens;
    }

    /**
     * The one event sent, once what both APIs fill in is checked: a JSON body, the defaults of the
     * empty fields, and nothing kept after the 200.
     */
    JSONObject assertOneEventWithDefaults() throws Exception {
        assertEquals(1, events.size());
        assertEquals("application/json", contentTypes.get(0));
        JSONObject event = events.get(0);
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
     * Offline, then refused with 500, then delivered: each undelivered event is kept and goes out
     * before the next new one, and nothing is kept after a delivery.
     */
    void assertKeepsAndResends(Launch launch) throws Exception {
        setOnline(false);
        launch.send("Offline");
        assertTrue(events.isEmpty());
        assertFalse(kept().isEmpty());

        setOnline(true);
        status = 500;
        launch.send("Refused");
        assertEquals(Arrays.asList("Offline", "Refused"), screens().subList(0, 2));

        status = 200;
        events.clear();
        launch.send("Next");
        List<String> screens = screens();
        assertEquals("Next", screens.get(screens.size() - 1));
        assertTrue(screens.containsAll(Arrays.asList("Offline", "Refused")));
        assertEquals("", kept());
    }

    /** Keeps one event offline, then sends CONNECTIVITY_CHANGE through the manifest's receivers. */
    void keepThenBroadcast(Launch launch) throws Exception {
        setOnline(false);
        launch.send("Offline");
        setOnline(true);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Runs launch, then waits for the send threads that it started to end. */
    static void launchAndWait(Runnable launch) throws InterruptedException {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        launch.run();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(30000);
            }
        }
    }
}
