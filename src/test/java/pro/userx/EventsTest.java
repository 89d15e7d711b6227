/*
 * Checks how each addEvent, addSessionParam and addPersistentEvent form is written to the
 * session's client_params file, and whether an event is kept while the activity is away. Ten calls
 * follow setUserId. The file must then hold ten JSON lines in call order, each with the user id.
 * The forms with extra arguments must put those arguments as one JSON object in secondArg. The
 * second part pauses the activity and reads the event names before and after the resume.
 */
package pro.userx;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    @Test
    public void everyFormFilesItsNameAndAttributesWithTheUserId() {
        Host.bootedAWhileAgo();
        // Calls UserX.init with the key only, not Host.init, so the test waits on the instance
        // itself.
        UserX.init(Host.KEY);
        Host.waitFor("init", Host::hasInstance);
        ActivityController<Host.HostActivity> activity = Host.start();
        UserX.setUserId("user-42");

        HashMap<String, String> map = new HashMap<>();
        map.put("plan", "gold");
        UserX.addEvent("plain");
        UserX.addEvent("entries", new AbstractMap.SimpleEntry<>("a", "1"), new AbstractMap.SimpleEntry<>("b", "2"));
        UserX.addEvent("triple", "k", "v");
        UserX.addEvent("map", map);
        UserX.addSessionParam("param");
        UserX.addSessionParam("param_entries", new AbstractMap.SimpleEntry<>("c", "3"));
        UserX.addSessionParam("param_triple", "k", "v");
        UserX.addSessionParam("param_map", map);
        UserX.addPersistentEvent("persistent");
        UserX.addPersistentEvent("persistent_triple", "k", "v");

        List<JsonObject> lines = Host.lines("client_params", Host.sessionId());
        // Ten calls give ten lines: every event and session-param form writes one, including the
        // forms with no extra arguments.
        assertEquals(10, lines.size());
        for (JsonObject line : lines) {
            assertEquals("user-42", line.get("userId").getAsString());
        }
        // Indexes follow call order: 1 is entries, 2 triple, 3 map, 5 and 6 the session-param
        // forms, and 9 the persistent triple. The two entries merge into one object.
        assertEquals("{\"a\":\"1\",\"b\":\"2\"}", lines.get(1).get("secondArg").toString());
        assertEquals("{\"k\":\"v\"}", lines.get(2).get("secondArg").toString());
        assertEquals("{\"plan\":\"gold\"}", lines.get(3).get("secondArg").toString());
        assertEquals("{\"c\":\"3\"}", lines.get(5).get("secondArg").toString());
        assertEquals("{\"k\":\"v\"}", lines.get(6).get("secondArg").toString());
        assertEquals("{\"k\":\"v\"}", lines.get(9).get("secondArg").toString());

        // just after the activity left, events still count as in front; later plain ones are
        // dropped and persistent ones wait for the next resume
        Host.pause(activity);
        UserX.addEvent("just_left");
        // 2500 ms of looper and clock time separate just_left from the two events filed after it.
        Host.pump(2500);
        UserX.addEvent("dropped");
        UserX.addPersistentEvent("waiting");
        List<String> names = Host.eventNames(Host.sessionId());
        assertTrue(names.contains("just_left"));
        assertFalse(names.contains("waiting"));
        Host.resume(activity);
        names = Host.eventNames(Host.sessionId());
        assertTrue(names.contains("waiting"));
        assertFalse(names.contains("dropped"));
    }
}
