/*
 * Checks how touches on the activity's window are filed: a tap on the button, a short drag, a long
 * drag, and a tap on a view marked sensitive. Host.touch gives each gesture's start and end
 * points, and Host.waitFor polls until the expected number of click or swipe lines is filed. The
 * click's point and bounds are compared with the button's on-screen position.
 */
package pro.userx;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TouchesTest {

    @Test
    public void tapsAndDragsOnTheWindowFileClicksAndSwipes() {
        Host.bootedAWhileAgo();
        Host.init(Host.KEY);
        Host.HostActivity activity = Host.start().get();
        String id = Host.sessionId();

        float[] pay = Host.centre(activity.button);
        Host.touch(activity, pay[0], pay[1], pay[0], pay[1]);
        Host.waitFor("click", () -> Host.lines("click", id).size() == 1);
        JsonObject click = Host.lines("click", id).get(0);
        assertEquals("android.widget.Button", click.get("viewClassName").getAsString());
        assertEquals("Pay", click.get("viewTitle").getAsString());
        // The x coordinate is filed as a float, so it is compared within half a pixel.
        assertEquals(pay[0], click.get("pointX").getAsFloat(), 0.5f);
        int[] location = new int[2];
        activity.button.getLocationOnScreen(location);
        JsonObject bounds = click.getAsJsonObject("bounds");
        // The bounds match the button's on-screen top, and that top plus its height, so they are
        // in screen coordinates.
        assertEquals(location[1], bounds.get("y1").getAsInt());
        assertEquals(location[1] + activity.button.getHeight(), bounds.get("y2").getAsInt());

        // under 10 px of travel is still a click, more is a swipe with both points and times
        Host.touch(activity, pay[0], pay[1], pay[0] + 6, pay[1] + 5);
        // This drag moves 15 px across and 300 px down, far beyond the threshold, so it is the one
        // swipe; the 6 by 5 px drag just before adds the second click.
        Host.touch(activity, pay[0], pay[1], pay[0] + 15, pay[1] + 300);
        Host.waitFor("swipe", () -> Host.lines("swipe", id).size() == 1);
        assertEquals(2, Host.lines("click", id).size());
        JsonObject swipe = Host.lines("swipe", id).get(0);
        assertEquals(pay[1], swipe.get("startPointY").getAsFloat(), 0.5f);
        assertEquals(pay[1] + 300, swipe.get("endPointY").getAsFloat(), 0.5f);
        // The stop time may equal the start time when both points are taken within one tick.
        assertTrue(swipe.get("tickStop").getAsLong() >= swipe.get("tickStart").getAsLong());

        // a sensitive view's clicks carry no text
        UserX.addSensitiveView(activity.secret);
        float[] secret = Host.centre(activity.secret);
        Host.touch(activity, secret[0], secret[1], secret[0], secret[1]);
        // The sensitive view's tap is the third click, at index 2.
        Host.waitFor("click", () -> Host.lines("click", id).size() == 3);
        JsonObject hidden = Host.lines("click", id).get(2);
        assertEquals("", hidden.get("viewTitle").getAsString());
        // The sensitive view is a plain View; its class name is still filed, while its title is
        // empty.
        assertEquals("android.view.View", hidden.get("viewClassName").getAsString());
    }
}
