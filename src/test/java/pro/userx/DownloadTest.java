/*
 * Checks that the first resume with a key makes the SDK download the console's configuration and
 * store it in Preferences, and that a quick pause and resume does not download again. The test
 * starts a local console server and inits with a key. It starts the activity, then has Host run
 * the service intents the SDK queued, so the download really reaches the console. It waits on one
 * stored flag before asserting the rest. The second half drains the started-service queue after a
 * resume and looks for a DownloadService intent.
 */
package pro.userx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pro.userx.server.DownloadService;
import pro.userx.server.model.response.SendingMethod;
import pro.userx.stubs.ConsoleServer;
import userx.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Shared with ManualRecordingTest; the assertions below expect the console to answer this key
     * with 5 fps, Wi-Fi-only sending, manual recording and screen comparison off.
     */
    static final String MANUAL_WIFI_KEY = "7b1c2d3e-4f5a-4b6c-9d7e-8f9a0b1c2d3e";

    @Test
    public void firstResumeStoresTheConsoleConfiguration() {
        try (ConsoleServer console = Host.startConsole()) {
            Host.bootedAWhileAgo();
            Host.init(MANUAL_WIFI_KEY);
            ActivityController<Host.HostActivity> activity = Host.start();
            // Robolectric only queues service intents, so without this step no request would reach
            // the console.
            Host.runStartedServices();
            Host.waitFor("configuration", Preferences::isScreensCompareDisabled);
            assertEquals(5, Preferences.getFps());

            assertEquals(SendingMethod.WIFI_ONLY, Preferences.getSendingMethod());
            assertTrue(Preferences.isManualRecordingEnabled());
            assertTrue(Preferences.isScreensCompareDisabled());
            assertTrue(Preferences.isDebugLoggingEnabled());
            assertFalse(Preferences.isAutoRecordingEnabled());
            assertFalse(UserX.isFullVideoRecording());
            assertTrue(Preferences.isAccountActive());

            // no second download within a minute
            Host.pause(activity);
            Host.resume(activity);
            Host.pump(500);
            boolean downloadAgain = false;
            android.content.Intent intent;
            while ((intent = shadowOf(Host.app()).getNextStartedService()) != null) {
                // The |= keeps the flag set once any queued intent names DownloadService, and the
                // loop empties the whole queue either way.
                downloadAgain |= intent.getComponent().getClassName().equals(DownloadService.class.getName());
            }
            assertFalse(downloadAgain);
        }
    }
}
