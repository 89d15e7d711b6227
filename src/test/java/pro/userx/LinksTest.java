/*
 * Checks the URLs the SDK builds from its console address and ids, and that initGoogleAnalytics
 * sends one event carrying the device URL.
 */
package pro.userx;

import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import userx.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    @Test
    public void linksNameThisSessionRunAndDeviceAndGoThroughTheTracker() {
        Host.bootedAWhileAgo();
        Host.init(Host.KEY);
        Host.start();

        assertEquals("activity" + Host.sessionId() + ".txt", Host.files("activity").get(0).getName());
        // Dots in the console URL are escaped so the regex matches them literally; the crash id
        // must be 36 hex digits and dashes, and t must be a number.
        assertTrue(UserX.getCrashSessionUrl().matches(SdkPaths.getConsoleUrl().replace(".", "\\.")
                + "console/crash/details\\?externalId=[0-9a-f-]{36}&t=\\d+"));
        String deviceUrl = SdkPaths.getConsoleUrl() + "console/videosessions/byDevice?externalId=" + Preferences.getDeviceId();
        assertEquals(deviceUrl, UserX.getExternalAnalyticsUrl());

        Tracker tracker = new Tracker();
        UserX.initGoogleAnalytics(tracker, 3);
        // The tracker's first hit carries the event category, the action and custom dimension 3,
        // the index passed above.
        Map<String, String> hit = tracker.sent.get(0);
        assertEquals("UserX", hit.get("&ec"));
        assertEquals("Init", hit.get("&ea"));
        assertEquals(deviceUrl, hit.get("&cd3"));
    }
}
