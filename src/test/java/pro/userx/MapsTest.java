/*
 * Checks that each way of registering a map makes the map's snapshot appear in saved frames, and
 * that a wrong type only logs. The four ways are a Google map by container id, by fragment or by
 * MapView, and a Yandex MapView. Four 100 px rows are added under the activity's views, followed
 * by a black view. Each map is then registered in turn, and the test waits until the centre of its
 * row in the latest frame has the expected colour. colourAt reduces a pixel to GREEN, BLUE or the
 * raw value so the checks can use equality.
 */
package pro.userx;

import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class MapsTest {

    @Test
    public void everyMapFormPutsTheMapSnapshotIntoFrames() {
        Host.bootedAWhileAgo();
        Host.init(Host.KEY);
        Host.HostActivity activity = Host.start().get();
        String id = Host.sessionId();
        LinearLayout layout = (LinearLayout) activity.button.getParent();
        FrameLayout container = new FrameLayout(activity);
        // The id 4242 is the one the first setGoogleMap call passes to find this container.
        container.setId(4242);
        FrameLayout fragmentView = new FrameLayout(activity);
        MapView mapView = new MapView(activity);
        com.yandex.mapkit.mapview.MapView yandexView = new com.yandex.mapkit.mapview.MapView(activity);
        View[] maps = {container, fragmentView, mapView, yandexView};
        for (View map : maps) {
            layout.addView(map, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100));
        }
        View after = new View(activity);
        after.setBackgroundColor(Color.BLACK);
        layout.addView(after, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 50));
        Host.pump(500);

        UserX.setGoogleMap(4242, new GoogleMap(container), 500);
        waitForColour(id, container, Color.GREEN);
        UserX.setGoogleMap(new SupportMapFragment(fragmentView), new GoogleMap(fragmentView));
        waitForColour(id, fragmentView, Color.GREEN);
        UserX.setGoogleMap(mapView, 500);
        waitForColour(id, mapView, Color.GREEN);
        UserX.setYandexMap(yandexView);
        waitForColour(id, yandexView, Color.BLUE);
        // a sensitive view after the maps stays painted over, though the map overlays redraw it
        UserX.addSensitiveView(after);
        Host.waitFor("mask", () -> Host.isYellow(Host.pixelAt(id, after, 10, 10)));

        // a wrong type only logs and leaves capture off
        UserX.setGoogleMap(new Object());
        UserX.setYandexMap(new Object());
        Host.pump(1500);
        // Fails if either row still shows its map colour: both captures must be off after the
        // wrong-type calls.
        assertFalse(colourAt(id, mapView) == Color.GREEN || colourAt(id, yandexView) == Color.BLUE);
        assertTrue(ShadowLog.getLogsForTag("UserX").stream().anyMatch(log -> log.msg.equals("googleMapView must be of type MapView")));
        assertTrue(ShadowLog.getLogsForTag("UserX").stream().anyMatch(log -> log.msg.equals("yandexMapView must be of type MapView")));
    }

    private static void waitForColour(String id, View map, int colour) {
        // Each check reads the latest frame again, for up to Host.waitFor's 30 s of real time.
        Host.waitFor("map snapshot", () -> colourAt(id, map) == colour);
    }

    /** Green, blue or another colour at the centre of the view in the latest frame. */
    private static int colourAt(String id, View view) {
        int pixel = Host.pixelAt(id, view, view.getWidth() / 2, view.getHeight() / 2);
        // Thresholds above 200 and below 80 accept near-pure green or blue despite JPEG
        // compression.
        boolean green = Color.green(pixel) > 200 && Color.red(pixel) < 80 && Color.blue(pixel) < 80;
        boolean blue = Color.blue(pixel) > 200 && Color.red(pixel) < 80 && Color.green(pixel) < 80;
        // A raw pixel that is exactly Color.GREEN or Color.BLUE would already pass the tests
        // above, so other colours can never be mistaken for a map.
        return green ? Color.GREEN : blue ? Color.BLUE : pixel;
    }
}
