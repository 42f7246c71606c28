/*
 * Robolectric tests of the Clicks API against TrackerRule's local tracker: delivery with every
 * default filled in, keeping and resending undelivered events, keeping events launched
 * concurrently, and delivery when connectivity returns. Each launch goes through the shared
 * singleton and waits for its send threads before anything is asserted.
 */
package tr.com.jalrefen.clicks;

import static org.junit.Assert.assertEquals;
import static tr.com.jalrefen.clicks.TrackerRule.launchAndWait;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClicksTest {

    @Rule
    public final TrackerRule tracker = new TrackerRule();

    /**
     * The screen name doubles as page title, and the Config is returned so a test can compare the
     * event_time it carries with the one the tracker received.
     */
    private Config launch(String screen) throws InterruptedException {
        final Config config = new Config();
        config.setEventName(Config.EVENT_NAME_OPEN_SCREEN);
        config.setScreenName(screen);
        config.setPageTitle(screen);
        launchAndWait(() -> Clicks.getInstance(tracker.context).launchData(config));
        return config;
    }

    @Test
    public void sendsEventWithEachDefaultWhenOnline() throws Exception {
        Config config = launch("Home");

        JSONObject event = tracker.assertOneEventWithDefaults();
        assertEquals("PV", event.getString("eventName"));
        assertEquals("Home", event.getString("screen_name"));
        assertEquals(config.event_time, event.getString("event_time"));
        assertEquals("gb.635385166741173771-59ff38a3-4ae3-4631-a19a-4f5cada4bf15", event.getString("global_id"));
    }

    @Test
    public void keepsUndeliveredEventsAndSendsThemFirst() throws Exception {
        tracker.assertKeepsAndResends(this::launch);
    }

    @Test
    public void keepsEachOfEventsLaunchedTogether() throws Exception {
        // Each launch uses an empty Config, since only the number of kept events is checked.
        tracker.assertKeepsEventsLaunchedTogether(() -> Clicks.getInstance(tracker.context).launchData(new Config()));
    }

    @Test
    public void connectivityBroadcastSendsKeptEvents() throws Exception {
        // Only ConnectionChangeReceiver can deliver: the other API's tracker refuses.
        HCConstants.service_url = TrackerRule.CLOSED_PORT_URL;
        tracker.keepThenBroadcast(this::launch);

        assertEquals(Arrays.asList("Offline"), tracker.screens());
        assertEquals("Offline", tracker.events.get(0).getString("page_title"));
        // An empty store shows the receiver removed the kept event after the 200, not just that it
        // sent it.
        assertEquals("", tracker.kept());
    }
}
