/*
 * Manual run that feeds the same screen names through both tracking APIs in turn, with each send
 * waited on before the next starts.
 */
package tr.com.jalrefen.clicks;

import static tr.com.jalrefen.clicks.TrackerRule.launchAndWait;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Does an app's part, with Robolectric as the Android host: for each screen name in
 * -Dclicks.screens (comma-separated) it sends one page view through HCClicks and one through
 * Clicks to the tracker at -Dclicks.url, with the SDK's logs on. Not part of the default test run:
 * see the README for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class ClicksExample {

    @Test
    public void sendPageViews() throws Exception {
        // Sends Robolectric's Log output to the console so the enabled SDK logs can be read.
        ShadowLog.stream = System.out;
        final Context app = RuntimeEnvironment.getApplication();
        // A missing -Dclicks.url leaves both URLs null.
        HCConstants.service_url = System.getProperty("clicks.url");
        Config.service_url = System.getProperty("clicks.url");
        HCClicks.getInstance(app).setLogsEnabled(true);
        Clicks.getInstance(app).setLogsEnabled(true);

        // Without -Dclicks.screens, getProperty gives null and split throws; "Home,Cart" sends
        // four events, two per screen.
        for (String screen : System.getProperty("clicks.screens").split(",")) {
            final ConfigInformation information = new ConfigInformation.Builder()
                    .setEventName(HCConstants.EVENT_NAME_OPEN_SCREEN).setScreenName(screen).build();
            // launchAndWait joins the send threads this call starts, so the Clicks event for the
            // same screen comes after it.
            launchAndWait(() -> HCClicks.getInstance(app).launchData(information));

            final Config config = new Config();
            config.setEventName(Config.EVENT_NAME_OPEN_SCREEN);
            config.setScreenName(screen);
            launchAndWait(() -> Clicks.getInstance(app).launchData(config));
        }
    }
}
