/*
 * Checks the rules that decide when a redraw is saved as a frame. Each image line must have its
 * JPEG, and identical frames are skipped until screen comparison is turned off. The fps caps the
 * rate, and a moving finger holds redraws back until scroll rendering is on. A full cache stops
 * saving, and an on-demand screenshot closes the test. Each step counts the session's image lines
 * before and after a pump of the looper and clock.
 */
package pro.userx;

import android.graphics.Bitmap;
import android.view.View;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import userx.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FramesTest {

    @Test
    public void redrawsSaveFramesAtTheFpsWithinTheDuplicateAndSpaceRules() {
        Host.bootedAWhileAgo();
        Host.init(Host.KEY);
        Host.HostActivity activity = Host.start().get();
        String id = Host.sessionId();
        // a still screen: no blinking caret
        activity.field.setVisibility(View.GONE);
        Host.pump(2000);

        assertTrue(Host.frames(id).size() >= 1);
        for (JsonObject frame : Host.frames(id)) {
            assertTrue(new File(Host.screenshots(), frame.get("uniqueId").getAsString() + ".jpg").exists());
        }
        assertNotNull(Host.lastFrame(id));

        // identical frames are saved once, unless the console allows duplicates
        int still = Host.frames(id).size();
        Host.pump(2000);
        // Nothing on screen changed, so the comparison keeps the count where it was.
        assertEquals(still, Host.frames(id).size());
        Preferences.setScreensCompareDisabled(true);
        Host.pump(2000);
        // With comparison off, 2 s must add at least two frames although the screen is still the
        // same.
        assertTrue(Host.frames(id).size() >= still + 2);

        // the fps bounds how often a frame is taken
        UserX.setFps(1);
        int before = Host.frames(id).size();
        Host.pump(5000);
        int atOne = Host.frames(id).size() - before;
        UserX.setFps(5);
        before = Host.frames(id).size();
        Host.pump(5000);
        int atFive = Host.frames(id).size() - before;
        // Over 5 s, 1 fps allows about five frames; 5 fps must give more than twice as many, which
        // leaves room for timing jitter.
        assertTrue(atOne + " frames at 1 fps, " + atFive + " at 5 fps", atFive > 2 * atOne);

        // while a finger moves, redraws wait unless scroll rendering is on
        float[] pay = Host.centre(activity.button);
        long now = android.os.SystemClock.uptimeMillis();
        // No ACTION_UP is sent, so the finger stays down for the rest of the test, including the
        // cache and screenshot steps.
        activity.getWindow().getCallback().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, pay[0], pay[1], 0));
        activity.getWindow().getCallback().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_MOVE, pay[0], pay[1] + 50, 0));
        Host.pump(500);
        before = Host.frames(id).size();
        Host.pump(2000);
        assertEquals(before, Host.frames(id).size());
        UserX.setScrollRenderingEnabled(true);
        Host.pump(2000);
        assertTrue(Host.frames(id).size() > before);

        // no frame once the cache holds the maximum
        UserX.setMaxSpaceSize(1);
        Host.pump(500);
        before = Host.frames(id).size();
        Host.pump(2000);
        assertEquals(before, Host.frames(id).size());

        // a screenshot on demand is the whole screen
        Bitmap screenshot = UserX.getScreenshot();
        // The screenshot has the full decor-view width, not the scaled width of saved frames.
        assertEquals(activity.getWindow().getDecorView().getWidth(), screenshot.getWidth());
    }
}
