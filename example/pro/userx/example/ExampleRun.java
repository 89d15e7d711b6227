/*
 * Drives the example app end to end under Robolectric, using a local console on port 8089 and an
 * SNTP server on port 123 that are started once for the class. The test resumes ExampleActivity,
 * taps its button, sends the app to the background and waits for an upload file for the app key.
 * Robolectric records service starts instead of running them, so startServices plays the host's
 * part after each step. pump moves the main looper and real time forward together.
 */
package pro.userx.example;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import pro.userx.server.DownloadService;
import pro.userx.server.UploadService;
import pro.userx.stubs.ConsoleServer;
import pro.userx.stubs.SntpServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example app under Robolectric against the stand-in console and time server: the
 * activity is resumed, its button tapped, the app sent to the background, and what the console
 * received is printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleRun {

    static ConsoleServer console;
    static SntpServer timeServer;

    @BeforeClass
    public static void startStandIns() throws Exception {
        console = ConsoleServer.start(8089, Paths.get("stubs/accounts.txt"), Files.createTempDirectory("console"));
        System.setProperty("userx.console.url", console.url());
        // Port 123 is required: TrueTime always sends to its fixed NTP port, so only the host can
        // be pointed elsewhere, which the next line does.
        timeServer = SntpServer.start(123, 1);
        System.setProperty("userx.time.host", "127.0.0.1");
    }

    @AfterClass
    public static void stopStandIns() {
        console.close();
        timeServer.close();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the device has been up a while when the user opens the app
        pump(5000);
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // button is laid out and has a position before it is tapped.
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        startServices(app);
        pump(1500);

        ExampleActivity activity = controller.get();
        int[] location = new int[2];
        activity.buy.getLocationInWindow(location);
        // Centre of the button in window coordinates; a 200 by 100 button at (0, 0) is touched at
        // (100, 50).
        float x = location[0] + activity.buy.getWidth() / 2f;
        float y = location[1] + activity.buy.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Sending down and up through the window's callback follows the route a real touch takes
        // from the window, rather than calling performClick; the up is stamped 80 ms after the
        // down.
        activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0));
        pump(2000);

        controller.pause().stop();
        pump(500);
        // The trim-memory signal for a hidden UI is sent by hand once the activity is stopped, and
        // any services the SDK then asked for are run.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        startServices(app);
        Path sessions = console.dataDir().resolve(ExampleApplication.KEY);
        // Polls at most 300 times with pump(100), about 30 seconds, and stops as soon as an upload
        // file exists; print reports what was found either way.
        for (int i = 0; i < 300 && !hasSession(sessions); i++) {
            pump(100);
        }
        print(sessions);
    }

    private static boolean hasSession(Path folder) {
        // File.listFiles answers null while the folder does not exist, which counts as no session.
        File[] files = folder.toFile().listFiles((dir, name) -> name.startsWith("uploadSession-"));
        return files != null && files.length > 0;
    }

    private static void print(Path folder) throws Exception {
        File[] files = folder.toFile().listFiles((dir, name) -> name.startsWith("uploadSession-"));
        // Only a missing folder gives this message; an existing folder with no matching file
        // prints nothing.
        if (files == null) {
            System.out.println("The console received no session.");
            return;
        }
        for (File file : files) {
            JsonObject upload = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()))).getAsJsonObject();
            JsonArray activities = upload.getAsJsonArray("activities");
            // The first activity's uniqueId names the session; an upload with no activities gets a
            // fixed label instead.
            String id = activities.size() > 0 ? activities.get(0).getAsJsonObject().get("uniqueId").getAsString() : "(more frames)";
            System.out.println("Console received session " + id + ": "
                    + upload.getAsJsonArray("clicks").size() + " clicks, "
                    + upload.getAsJsonArray("clientParams").size() + " events, "
                    + upload.getAsJsonArray("screenNames").size() + " screen names, "
                    + upload.getAsJsonArray("images").size() + " frames");
            JsonArray images = upload.getAsJsonArray("images");
            if (images.size() > 0) {
                // Only the last frame is decoded and saved, as its uniqueId plus .jpg next to the
                // upload; that name lacks the uploadSession- prefix, so the listings above skip
                // it.
                JsonObject image = images.get(images.size() - 1).getAsJsonObject();
                File frame = new File(folder.toFile(), image.get("uniqueId").getAsString() + ".jpg");
                Files.write(frame.toPath(), Base64.decode(image.get("base64").getAsString(), Base64.DEFAULT));
                System.out.println("  one frame: " + frame.getAbsolutePath());
            }
        }
    }

    /** The host's part: Android starts each service intent the SDK sends. */
    private static void startServices(Application app) {
        Intent intent;
        // Drains every service start recorded so far and runs each; any intent not for
        // DownloadService is run as an UploadService start.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(DownloadService.class.getName())) {
                Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
            } else {
                Robolectric.buildService(UploadService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    /** Time passes: the clock and the main looper move on while the SDK's threads run. */
    private static void pump(long millis) throws InterruptedException {
        // Steps in 100 ms slices, so the total rounds up to a multiple of 100: pump(150) runs two
        // slices, 200 ms.
        for (long t = 0; t < millis; t += 100) {
            // Idling the main looper advances Robolectric's clock and runs due main-thread work,
            // while the sleep gives real threads the same time.
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
    }
}
