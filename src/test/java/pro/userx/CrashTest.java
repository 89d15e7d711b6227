/*
 * Installs a recording default handler before init, then calls the default handler directly. The
 * test expects each crash to be handed on to the recording handler, and to be saved as a crash
 * file only while catching is on. It checks that the crash URL and the Crashlytics key agree up to
 * "&t=". Once the started services run, it waits for the console to receive the crash and for the
 * file to be deleted.
 */
package pro.userx;

import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pro.userx.stubs.ConsoleServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CrashTest {

    @Test
    public void uncaughtExceptionIsSavedHandedOnAndUploaded() throws Exception {
        try (ConsoleServer console = Host.startConsole()) {
            List<Throwable> handedOn = new CopyOnWriteArrayList<>();
            // Set before init, so the handler installed afterwards has this one to pass crashes on
            // to; the list counts what arrives.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
            Host.bootedAWhileAgo();
            Host.init(Host.KEY);

            UserX.setCatchExceptions(true);
            // Calling the handler directly instead of throwing keeps the test thread alive.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            assertEquals(1, handedOn.size());
            List<File> crashes = Host.files("crash");
            assertEquals(1, crashes.size());
            JsonObject crash = JsonParser.parseString(new String(Files.readAllBytes(crashes.get(0).toPath()))).getAsJsonObject();
            assertTrue(crash.get("crashLog").getAsString().contains("IllegalStateException: boom"));
            String crashUrl = UserX.getCrashSessionUrl();
            // The URL must carry the saved crash's externalId followed by "&t=".
            assertTrue(crashUrl.contains("externalId=" + crash.get("externalId").getAsString() + "&t="));

            // with crash catching off, the crash is only handed on
            UserX.setCatchExceptions(false);
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("quiet"));
            assertEquals(2, handedOn.size());
            // Still exactly one file: the second crash was not saved.
            assertEquals(1, Host.files("crash").size());

            UserX.initCrashlytics();
            String key = Crashlytics.keys.get("UserXUrl");
            // Compared only up to "&t=", leaving out whatever follows.
            assertEquals(crashUrl.substring(0, crashUrl.indexOf("&t=")), key.substring(0, key.indexOf("&t=")));

            // the crash upload that the start asked for, while no screen is in front, sends it and
            // deletes it
            Host.runStartedServices();
            // Waits until the console has received exactly one uploadCrash request.
            Host.waitFor("crash upload", () -> Host.received(console, Host.KEY, "uploadCrash").size() == 1);
            JsonObject sent = Host.received(console, Host.KEY, "uploadCrash").get(0).getAsJsonArray("crashes").get(0).getAsJsonObject();
            assertTrue(sent.get("crashLog").getAsString().contains("boom"));
            // Deletion follows the upload on another thread, so the test waits for it.
            Host.waitFor("deleted", () -> !crashes.get(0).exists());
            assertFalse(crashes.get(0).exists());
        }
    }
}
