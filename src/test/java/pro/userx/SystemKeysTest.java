/*
 * Checks that back and home key presses are filed as client_params events only after
 * setCatchSystemKeys(true), and that a connectivity broadcast files the active network's type.
 * Each event line is flattened to its firstArg plus the raw JSON of any secondArg, and the whole
 * list is compared in order.
 */
package pro.userx;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SystemKeysTest {

    @Test
    public void systemKeysAndNetworkChangesAreFiledAsEvents() {
        Host.bootedAWhileAgo();
        Host.init(Host.KEY);
        Host.HostActivity activity = Host.start().get();
        String id = Host.sessionId();

        // This first round goes out before catching is on, and the expected list holds one back
        // and one home only, so these presses must file nothing.
        pressBackAndHome(activity);
        UserX.setCatchSystemKeys(true);
        pressBackAndHome(activity);
        ConnectivityManager connectivity = Host.app().getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // newInstance takes no type name, so the field is set by reflection; the event's value
        // WIFI comes from it.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Gives the broadcast time to be handled before the session's file is read.
        Host.pump(200);

        List<String> events = Host.lines("client_params", id).stream()
                .map(line -> line.get("firstArg").getAsString() + (line.has("secondArg") ? line.get("secondArg").toString() : ""))
                .collect(Collectors.toList());
        assertEquals(List.of("USERX_KEY_BACK", "USERX_KEY_HOME", "USERX_NETWORK_TYPE{\"value\":\"WIFI\"}"), events);
    }

    private static void pressBackAndHome(Host.HostActivity activity) {
        // Each key is dispatched as a down event followed by an up event through the window's
        // callback.
        for (int code : new int[]{KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME}) {
            activity.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            activity.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
    }
}
