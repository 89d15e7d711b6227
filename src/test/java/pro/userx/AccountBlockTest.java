/*
 * With a key that the console treats as inactive, expects the SDK to store the block and its
 * period and to stop filing events. Init is then expected to be refused until the period has run
 * from its stored start, or until the app's version code changes.
 */
package pro.userx;

import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pro.userx.stubs.ConsoleServer;
import userx.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountBlockTest {

    static final String INACTIVE_KEY = "9e8d7c6b-5a4f-4e3d-a2c1-b0a9f8e7d6c5";

    @Test
    public void inactiveAccountStopsRecordingAndBlocksInitForItsPeriod() {
        try (ConsoleServer console = Host.startConsole()) {
            Host.bootedAWhileAgo();
            Host.init(INACTIVE_KEY);
            Host.start();
            Host.runStartedServices();
            Host.waitFor("block", () -> !Preferences.isAccountActive());
            // 3600000 ms is one hour.
            assertEquals(3600000, Preferences.getInactiveMillis());

            // recording stopped: events are no longer filed
            String id = Host.sessionId();
            UserX.addEvent("after_block");
            assertTrue(Host.lines("client_params", id).isEmpty());

            // init is refused while the period lasts, for this app version
            UserX.init(Host.app(), INACTIVE_KEY);
            assertEquals("The account is not active", Host.lastErrorLog());
            // Moving the start back by the period plus 1 ms ends the block; init then goes ahead
            // and reports that it is already initialized.
            Preferences.setInactiveSinceMillis(System.currentTimeMillis() - 3600001);
            UserX.init(Host.app(), INACTIVE_KEY);
            assertEquals("SessionRec already initialized", Host.lastErrorLog());
            // A start time of now makes the full hour apply again.
            Preferences.setInactiveSinceMillis(System.currentTimeMillis());
            UserX.init(Host.app(), INACTIVE_KEY);
            assertEquals("The account is not active", Host.lastErrorLog());
            PackageInfo info = shadowOf(Host.app().getPackageManager()).getInternalMutablePackageInfo(Host.app().getPackageName());
            // Raising the version code lets init through even though the block is current.
            info.setLongVersionCode(info.getLongVersionCode() + 1);
            UserX.init(Host.app(), INACTIVE_KEY);
            assertEquals("SessionRec already initialized", Host.lastErrorLog());
            // The stored flag stays inactive; letting init through does not clear it.
            assertFalse(Preferences.isAccountActive());
        }
    }
}
