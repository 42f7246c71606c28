/*
 * Robolectric tests of the HCClicks API, with events built through ConfigInformation's builder and
 * sent to TrackerRule's local tracker. Besides the cases it shares with ClicksTest, it checks two
 * things. Events kept by Clicks while offline must go out ahead of HCClicks's next event, so both
 * APIs must read the same store. The SDK must also write to the HCClicks log tag only after
 * setLogsEnabled(true).
 */
package tr.com.jalrefen.clicks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tr.com.jalrefen.clicks.TrackerRule.launchAndWait;

import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HCClicksTest {

    @Rule
    public final TrackerRule tracker = new TrackerRule();

    private void launch(String screen, String pageTitle) throws InterruptedException {
        final ConfigInformation event = new ConfigInformation.Builder()
                .setEventName(HCConstants.EVENT_NAME_OPEN_SCREEN).setScreenName(screen)
                .setPageTitle(pageTitle).build();
        launchAndWait(() -> HCClicks.getInstance(tracker.context).launchData(event));
    }

    @Test
    public void sendsEventWithDefaultsWhenOnline() throws Exception {
        launch("Home", "Welcome");

        JSONObject event = tracker.assertOneEventWithDefaults();
        assertEquals("PV", event.getString(HCConstants.KEY_EVENT_NAME));
        assertEquals("Home", event.getString(HCConstants.KEY_SCREEN_NAME));
        assertEquals("Welcome", event.getString(HCConstants.KEY_PAGE_TITLE));
        // Only the format is checked here, because assertOneEventWithDefaults already compares the
        // instant with the clock to within a minute.
        assertTrue(event.getString(HCConstants.KEY_EVENT_TIME).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
    }

    @Test
    public void keepsUndeliveredEventsAndSendsThemFirst() throws Exception {
        // The page title is null here, because the shared scenario checks only screen names and
        // kept counts.
        tracker.assertKeepsAndResends(screen -> launch(screen, null));
    }

    @Test
    public void keepsEachOfEventsLaunchedTogether() throws Exception {
        tracker.assertKeepsEventsLaunchedTogether(
                () -> HCClicks.getInstance(tracker.context).launchData(new ConfigInformation.Builder().build()));
    }

    @Test
    public void sendsEventsThatClicksKeptFirst() throws Exception {
        // Clicks keeps its event while offline, and the HCClicks launch made once back online must
        // send it before Home.
        tracker.setOnline(false);
        final Config config = new Config();
        config.setScreenName("Kept by Clicks");
        launchAndWait(() -> Clicks.getInstance(tracker.context).launchData(config));
        tracker.setOnline(true);
        launch("Home", null);

        assertEquals(Arrays.asList("Kept by Clicks", "Home"), tracker.screens());
    }

    @Test
    public void connectivityBroadcastSendsKeptEvents() throws Exception {
        // Only HCConnectionChangeReceiver can deliver: the other API's tracker refuses.
        Config.service_url = TrackerRule.CLOSED_PORT_URL;
        tracker.keepThenBroadcast(screen -> launch(screen, "Kept"));

        assertEquals(Arrays.asList("Offline"), tracker.screens());
        assertEquals("Kept", tracker.events.get(0).getString(HCConstants.KEY_PAGE_TITLE));
        assertEquals("", tracker.kept());
    }

    @Test
    public void logsOnlyWhileEnabled() throws Exception {
        // An unparsable URL makes each send fail with MalformedURLException, which gives something
        // to log both with logging off and with it on.
        HCConstants.service_url = "not a url";
        launch("Quiet", null);
        // Logging starts off on the fresh singleton, so the failing Quiet send must write nothing
        // under the tag.
        assertTrue(ShadowLog.getLogsForTag("HCClicks").isEmpty());

        HCClicks.getInstance(tracker.context).setLogsEnabled(true);
        launch("Loud", null);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("HCClicks");
        assertTrue(logs.stream().anyMatch(log -> log.throwable instanceof MalformedURLException));
        // The match needs a space after the colon, which is how the SDK's logged body must be laid
        // out.
        assertTrue(logs.stream().anyMatch(log -> log.msg.contains("\"screen_name\": \"Loud\"")));
    }
}
