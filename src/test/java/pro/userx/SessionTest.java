package pro.userx;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static pro.userx.Host.lines;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Test
    public void resumedActivityStartsSessionAndFilesItsScreenAndWaitingEvents() {
        Host.bootedAWhileAgo();
        UserX.addEvent("too_early");
        Host.pump(6000);
        UserX.addEvent("before_init");
        Host.init(Host.KEY);
        ActivityController<Host.HostActivity> activity = Host.start();

        // one session for the launch's create, start and resume
        String id = Host.sessionId();
        assertEquals(1, Host.files("activity").size());
        assertTrue(new File(Host.sessions(), "activity" + id + ".txt").exists());
        List<JsonObject> screens = lines("screen_name", id);
        assertEquals(Host.HostActivity.class.getCanonicalName(), screens.get(0).get("className").getAsString());
        assertEquals("Checkout", screens.get(0).get("title").getAsString());
        // waiting events are filed when added within 5 s before the session started
        List<JsonObject> events = lines("client_params", id);
        assertEquals(1, events.size());
        assertEquals("before_init", events.get(0).get("firstArg").getAsString());

        // back within 3 s: the same session, which the send the stop scheduled for 4 s later
        // must not end
        Host.pause(activity);
        activity.stop();
        Host.pump(2000);
        activity.restart();
        Host.resume(activity);
        Host.pump(3000);
        assertEquals(id, Host.sessionId());

        // back after more than 3 s: a new session with its own file
        Host.pause(activity);
        Host.pump(3500);
        Host.resume(activity);
        String next = Host.sessionId();
        assertNotEquals(id, next);
        assertTrue(new File(Host.sessions(), "activity" + next + ".txt").exists());
        assertEquals(1, lines("screen_name", next).size());
    }
}
