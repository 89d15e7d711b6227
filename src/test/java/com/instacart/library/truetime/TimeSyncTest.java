/*
 * Checks the SNTP sync in two ways with a local server on port 123. One test expects the SDK's
 * init to sync and stamp the session's first activity record with a sync time near the JVM clock.
 * The other expects a refused reply to leave TrueTime uninitialized and TimeUtils without a time.
 */
package com.instacart.library.truetime;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pro.userx.Host;
import pro.userx.stubs.SntpServer;
import userx.TimeUtils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TimeSyncTest {

    @Test
    public void initSyncsWithTheTimeHostAndStampsRecords() throws Exception {
        // TrueTime always uses port 123, so only the host is redirected.
        System.setProperty("userx.time.host", "127.0.0.1");
        try (SntpServer server = SntpServer.start(123, 1)) {
            Host.bootedAWhileAgo();
            Host.init(Host.KEY);
            Host.waitFor("sync", TrueTime::isInitialized);
            Host.start();
            JsonObject activity = Host.lines("activity", Host.sessionId()).get(0);
            long syncTime = activity.getAsJsonObject("startTimes").get("syncTime").getAsLong();
            // Allows up to 10 seconds between the stamped sync time and the JVM clock.
            assertTrue(Math.abs(syncTime - System.currentTimeMillis()) < 10000);
        }
    }

    @Test
    public void aReplyFromAnUnsynchronisedServerIsRefused() throws Exception {
        try (SntpServer server = SntpServer.start(123, 0)) {
            // A 2 second timeout makes a missing reply fail quickly instead of waiting the 30
            // second default.
            TrueTime client = TrueTime.build().withNtpHost("127.0.0.1").withConnectionTimeout(2000).withSharedPreferencesCache(Host.app());
            // build() gives the shared instance; clearing its cache keeps initialize from
            // returning early on a sync cached by an earlier test.
            TrueTime.clearCachedInfo();
            assertThrows(InvalidNtpServerResponseException.class, client::initialize);
            assertFalse(TrueTime.isInitialized());
            assertNull(TimeUtils.getTrueTimeMillisOrNull());
        }
    }
}
