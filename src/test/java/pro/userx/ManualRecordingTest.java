/*
 * Checks manual recording with a key whose console configuration turns manual mode on. No frames
 * are saved before startScreenRecording or after stopScreenRecording. The start and stop must be
 * the only two events filed. The manualScreenRecording flag is read from the first line of the
 * session's activity file.
 */
package pro.userx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import pro.userx.stubs.ConsoleServer;
import userx.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ManualRecordingTest {

    @Test
    public void inManualModeFramesComeOnlyWhileRecording() throws Exception {
        try (ConsoleServer console = Host.startConsole()) {
            Host.bootedAWhileAgo();
            Host.init(DownloadTest.MANUAL_WIFI_KEY);
            ActivityController<Host.HostActivity> controller = Host.start();
            Host.runStartedServices();
            Host.waitFor("manual mode", () -> Preferences.isManualRecordingEnabled() && !Preferences.isAutoRecordingEnabled());
            String id = Host.sessionId();
            // This first pump lets a frame already due be saved, so the following count is a
            // settled baseline.
            Host.pump(1000);
            int before = Host.frames(id).size();
            Host.pump(2000);
            assertEquals(before, Host.frames(id).size());

            UserX.startScreenRecording();
            Host.pump(2000);
            assertTrue(Host.frames(id).size() > before);
            assertTrue(manualFlag(id));

            UserX.stopScreenRecording();
            Host.pump(1000);
            int stopped = Host.frames(id).size();
            Host.pump(2000);
            assertEquals(stopped, Host.frames(id).size());
            // List.of checks both the order and that no other event was filed.
            assertEquals(List.of("USERX_MANUAL_VIDEO_RECORD_START", "USERX_MANUAL_VIDEO_RECORD_STOP"), Host.eventNames(id));
            // the session record, saved again on pause, no longer says it is recording
            Host.pause(controller);
            assertFalse(manualFlag(id));
        }
    }

    private static boolean manualFlag(String id) {
        return Host.lines("activity", id).get(0).get("manualScreenRecording").getAsBoolean();
    }
}
