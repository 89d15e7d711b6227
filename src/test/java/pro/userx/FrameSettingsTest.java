/*
 * Checks that the frame settings change what saved frames look like. Video quality sets the frame
 * width, and the date, keyboard and secure-window options change pixels. Background rendering
 * keeps frames coming while the main looper stays idle. The Config qualifier makes the screen 1080
 * px wide so the widths are exact. Each step changes one setting, then pumps or waits until the
 * latest saved JPEG shows it.
 */
package pro.userx;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp")
public class FrameSettingsTest {

    @Test
    public void settingsChangeWhatFramesShow() {
        Host.bootedAWhileAgo();
        Host.init(Host.KEY);
        Host.HostActivity activity = Host.start().get();
        String id = Host.sessionId();

        // video quality scales the 1080 px screen down by 3, 2 or not at all
        Host.waitFor("low", () -> Host.frames(id).size() > 0 && Host.lastFrame(id).getWidth() == 360);
        UserX.setMediumVideoQuality();
        Host.waitFor("medium", () -> Host.lastFrame(id).getWidth() == 540);
        UserX.setHighVideoQuality();
        Host.waitFor("high", () -> Host.lastFrame(id).getWidth() == 1080);
        UserX.setLowVideoQuality();
        Host.waitFor("low", () -> Host.lastFrame(id).getWidth() == 360);

        // the date banner greys the top, the keyboard banner the bottom while a keyboard shows
        int top = Host.lastFrame(id).getPixel(5, 5);
        // The height scales by the same 3 as the width, so y 635 lies in the bottom rows of the
        // frame.
        int bottom = Host.lastFrame(id).getPixel(5, 635);
        UserX.setTimeRenderingEnabled(true);
        UserX.setKeyboardRenderingEnabled(true);
        // Making the display shorter than the window is the test's way to have a keyboard show.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(1120);
        Host.pump(1500);
        assertTrue(Color.red(Host.lastFrame(id).getPixel(5, 5)) > Color.red(top) + 40);
        assertTrue(Color.red(Host.lastFrame(id).getPixel(5, 635)) < Color.red(bottom) - 40);

        // a secure window is painted over
        UserX.setHideSecureWindow(true);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        Host.pump(1500);
        // Point 180, 320 is the middle of the scaled frame, inside the secure window.
        assertTrue(Host.isYellow(Host.lastFrame(id).getPixel(180, 320)));

        // in background mode frames are drawn on the worker thread, with the main looper idle
        UserX.setRenderingInBackground(true);
        Host.pump(1000);
        int before = Host.frames(id).size();
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // The loop advances the fake clock and sleeps but never idles the main looper, so any new
        // frame must come from the worker thread.
        for (int i = 0; i < 20; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            Host.sleep(100);
        }
        assertTrue(Host.frames(id).size() > before);
    }
}
