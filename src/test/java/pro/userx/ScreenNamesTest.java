/*
 * Checks that every overload of UserX.addScreenName files a screen_name line in the current
 * session, holding the class name, an optional title, the parent class name and an optional parent
 * title.
 */
package pro.userx;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ScreenNamesTest {

    static class BasketFragment {
    }

    @Test
    public void everyFormFilesClassTitleAndParent() {
        Host.bootedAWhileAgo();
        Host.init(Host.KEY);
        Host.HostActivity activity = Host.start().get();
        String host = Host.HostActivity.class.getCanonicalName();
        String basket = BasketFragment.class.getCanonicalName();

        // The five overloads are called in this order, and the filed lines follow the same order.
        UserX.addScreenName(activity);
        UserX.addScreenName(activity, "Pay screen");
        UserX.addScreenName(BasketFragment.class);
        UserX.addScreenName(BasketFragment.class, "Basket");
        UserX.addScreenName(BasketFragment.class, "Basket", Host.HostActivity.class, "Shop");

        // the first line is the resumed activity's own
        List<JsonObject> lines = Host.lines("screen_name", Host.sessionId());
        // The activity's own line plus five calls make six lines, so indexes 1 to 5 map to the
        // calls in order.
        assertEquals(6, lines.size());
        assertScreen(lines.get(1), host, null, host, null);
        assertScreen(lines.get(2), host, "Pay screen", host, null);
        // A class given without a title gets its simple name as title, while the activity added
        // without a title files none; with no parent given, the parent is the resumed host
        // activity.
        assertScreen(lines.get(3), basket, "BasketFragment", host, null);
        assertScreen(lines.get(4), basket, "Basket", host, null);
        assertScreen(lines.get(5), basket, "Basket", host, "Shop");
    }

    private static void assertScreen(JsonObject line, String className, String title, String parent, String parentTitle) {
        assertEquals(className, line.get("className").getAsString());
        // A missing key reads as null, so a null expectation asserts the key is absent, not empty.
        assertEquals(title, line.has("title") ? line.get("title").getAsString() : null);
        assertEquals(parent, line.get("parentClassName").getAsString());
        assertEquals(parentTitle, line.has("parentTitle") ? line.get("parentTitle").getAsString() : null);
    }
}
