/*
 * Runs the upload path end to end against a local ConsoleServer. One session records a click, a
 * swipe, an event, a screen and enough random-noise frames to pass 1 MB of JPEG. Leaving the app
 * starts a second session and lets UploadService send the first one in several requests. The
 * accepted files are deleted and the app icon is sent. Last, Wi-Fi-only sending is set, and the
 * test checks that a third session's event stays on disk and that no further upload arrives.
 */
package pro.userx;

import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import pro.userx.server.UploadService;
import pro.userx.server.model.request.ThirdPartyId;
import pro.userx.server.model.response.SendingMethod;
import pro.userx.stubs.ConsoleServer;
import userx.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    @Test
    public void leavingTheScreenSendsEarlierSessionsAndDeletesWhatWasAccepted() {
        // The try-with-resources stops the server even when an assertion fails.
        try (ConsoleServer console = Host.startConsole()) {
            // the host app's launcher icon
            Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
            icon.eraseColor(Color.RED);
            // Registers a red 48x48 icon, so uploadAppIcon has a non-empty image to send.
            shadowOf(Host.app().getPackageManager()).setApplicationIcon(Host.app().getPackageName(), new BitmapDrawable(Host.app().getResources(), icon));
            Host.bootedAWhileAgo();
            Host.init(Host.KEY);
            UserX.setUserId("user-7");
            UserX.setService(ThirdPartyId.APPSFLYER, "af-1");
            ActivityController<Host.HostActivity> controller = Host.start();
            Host.HostActivity activity = controller.get();
            // Runs the services started so far; the next wait expects exactly one app event to
            // reach the console.
            Host.runStartedServices();
            Host.waitFor("app event", () -> Host.received(console, Host.KEY, "appevent").size() == 1);
            String first = Host.sessionId();

            float[] pay = Host.centre(activity.button);
            Host.touch(activity, pay[0], pay[1], pay[0], pay[1]);
            // A tap, then a 100 px horizontal drag: one click and one swipe, as the uploaded
            // session later shows.
            Host.touch(activity, pay[0], pay[1], pay[0] + 100, pay[1]);
            UserX.addEvent("bought");
            // frames of noise, so that they need more than one batch of 1 MB
            ImageView noise = new ImageView(activity);
            ((LinearLayout) activity.button.getParent()).addView(noise, 0, new LinearLayout.LayoutParams(-1, 300));
            UserX.setHighVideoQuality();
            // The fixed seed makes the noise, and so the frame sizes, the same on every run.
            Random random = new Random(7);
            // Loops until the filed frames add up to more than 1200 KB (1,228,800 bytes). Each
            // pass draws a fresh 320x300 image of random pixels, which compress poorly, then pumps
            // 700 ms so that a frame can be taken.
            while (jpegBytes(first) < 1200 * 1024) {
                Bitmap bitmap = Bitmap.createBitmap(320, 300, Bitmap.Config.ARGB_8888);
                for (int y = 0; y < 300; y++) {
                    for (int x = 0; x < 320; x++) {
                        // Full alpha, ORed with a random 24-bit RGB value.
                        bitmap.setPixel(x, y, 0xff000000 | random.nextInt(0xffffff));
                    }
                }
                noise.setImageBitmap(bitmap);
                Host.pump(700);
            }

            Host.pause(controller);
            controller.stop();
            // frames already under way are filed first
            Host.pump(1000);
            // Counted after frames under way are filed and before the trim that ends the session,
            // so every one of these frames must appear in the uploads.
            int frames = Host.frames(first).size();
            Host.app().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
            // After the trim callback, sessionId gives a new session, which keeps recording and
            // must not be sent.
            String second = Host.sessionId();
            Host.runStartedServices();
            // The upload counts as finished once the first session's image index file is deleted.
            Host.waitFor("upload", () -> !new File(Host.sessions(), "image" + first + ".txt").exists());

            List<JsonObject> uploads = Host.received(console, Host.KEY, "uploadSession");
            // At least two requests, because the frames exceed a single batch.
            assertTrue(uploads.size() >= 2);
            JsonObject session = uploads.get(0);
            assertEquals(first, session.getAsJsonArray("activities").get(0).getAsJsonObject().get("uniqueId").getAsString());
            assertEquals(1, session.getAsJsonArray("clicks").size());
            assertEquals(1, session.getAsJsonArray("swipes").size());
            JsonObject event = session.getAsJsonArray("clientParams").get(0).getAsJsonObject();
            assertEquals("bought", event.get("firstArg").getAsString());
            // The event carries the user id that was set before the session started.
            assertEquals("user-7", event.get("userId").getAsString());
            assertEquals(1, session.getAsJsonArray("screenNames").size());
            assertEquals("af-1", session.getAsJsonObject("thirdPartyIds").get("APPSFLYER").getAsString());
            assertEquals(Preferences.getDeviceId(), session.get("externalDeviceId").getAsString());
            assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(Host.app()).getId(), session.get("googleAid").getAsString());

            // images go in batches of about 1 MB; the overflow follows without the activity again
            Set<String> images = new HashSet<>();
            for (JsonObject upload : uploads) {
                // Only the first request carries the activity; every later batch carries none.
                assertEquals(upload == session ? 1 : 0, upload.getAsJsonArray("activities").size());
                for (JsonElement image : upload.getAsJsonArray("images")) {
                    assertFalse(image.getAsJsonObject().get("base64").getAsString().isEmpty());
                    images.add(image.getAsJsonObject().get("uniqueId").getAsString());
                    // Each sent frame's JPEG is gone from the screenshots folder.
                    assertFalse(new File(Host.screenshots(), image.getAsJsonObject().get("uniqueId").getAsString() + ".jpg").exists());
                }
            }
            // Counting distinct ids against the frame count shows that every frame was sent; a
            // frame sent in two batches still counts once.
            assertEquals(frames, images.size());
            assertFalse(new File(Host.sessions(), "activity" + first + ".txt").exists());
            assertFalse(new File(Host.sessions(), "click" + first + ".txt").exists());
            // the session still recording stays
            assertTrue(new File(Host.sessions(), "activity" + second + ".txt").exists());
            // No request mentions the second session's id anywhere.
            assertFalse(uploads.toString().contains(second));
            Host.waitFor("icon", () -> Host.received(console, Host.KEY, "uploadAppIcon").size() == 1);
            assertFalse(Host.received(console, Host.KEY, "uploadAppIcon").get(0).get("iconBase64").getAsString().isEmpty());

            // Wi-Fi only and no Wi-Fi: 4 s after the last stop, nothing is sent
            Preferences.setSendingMethod(SendingMethod.WIFI_ONLY);
            controller.restart();
            Host.resume(controller);
            String third = Host.sessionId();
            UserX.addEvent("kept");
            Host.pause(controller);
            controller.stop();
            // 4500 ms passes the 4 s after the stop, so by now the upload service has been
            // started, as the next assertion shows.
            Host.pump(4500);
            assertEquals(UploadService.class.getName(), shadowOf(Host.app()).peekNextStartedService().getComponent().getClassName());
            Host.runStartedServices();
            // Waits before the count is compared, so a late send would show up.
            Host.sleep(8000);
            assertEquals(uploads.size(), Host.received(console, Host.KEY, "uploadSession").size());
            // The third session's event file is still on disk, unsent.
            assertTrue(new File(Host.sessions(), "client_params" + third + ".txt").exists());
        }
    }

    /**
     * Adds up the size field of every frame line filed for the session; the noise loop stops on
     * this total.
     */
    private static long jpegBytes(String sessionId) {
        long bytes = 0;
        for (JsonObject frame : Host.frames(sessionId)) {
            bytes += frame.get("size").getAsLong();
        }
        return bytes;
    }
}
