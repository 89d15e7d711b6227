/*
 * Checks init. An empty key only logs an error and creates no instance, and a Config passes its
 * options to UserIdentity and Preferences. Init replaces the default uncaught-exception handler,
 * and the activity lifecycle is recorded in a session file. A second init is refused with a log
 * line.
 */
package pro.userx;

import android.content.BroadcastReceiver;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import pro.userx.server.model.response.VideoQuality;
import userx.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

    @Test
    public void initWithConfigSetsUpTheSdkOnceAndRefusesAnEmptyKey() {
        Host.bootedAWhileAgo();
        UserX.init(Host.app(), "");
        assertEquals("The key is empty", Host.lastErrorLog());
        Host.pump(500);
        // Half a second of pumping gives any background setup time to run, so a missing instance
        // shows init really stopped.
        assertFalse(Host.hasInstance());

        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        UserX.init(Host.app(), Host.KEY, new UserX.Config().setCatchExceptions(false).setKeyboardRenderingEnabled(true)
                .setScrollRecording(true).setVideoQuality(VideoQuality.HIGH).setMaxSpaceSize(1234567));
        // the connectivity receiver is the last thing init sets up
        Host.waitFor("init", () -> {
            for (ShadowApplication.Wrapper wrapper : shadowOf(Host.app()).getRegisteredReceivers()) {
                if (wrapper.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) return true;
            }
            return false;
        });
        // setCatchExceptions(false) reads back as crash handling off.
        assertFalse(UserIdentity.isCrashHandlingEnabled());
        assertTrue(UserIdentity.isKeyboardRenderingEnabled());
        assertTrue(UserIdentity.isScrollRenderingEnabled());
        assertEquals(VideoQuality.HIGH, UserIdentity.getVideoQuality());
        // The max space size reads back unchanged as the cache byte limit.
        assertEquals(1234567, UserIdentity.getMaxCacheBytes());
        assertEquals(Host.KEY, Preferences.getApiKey());
        assertNotSame(before, Thread.getDefaultUncaughtExceptionHandler());

        // the lifecycle is tracked
        Host.start();
        // One started activity gives one activity file.
        assertEquals(1, Host.files("activity").size());

        UserX.init(Host.app(), Host.KEY);
        assertEquals("SessionRec already initialized", Host.lastErrorLog());
    }
}
