package pro.userx;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import userx.ScreenshotUtils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class MaskingTest {

    @Test
    public void sensitiveViewsAndReportedPageElementsArePaintedOver() {
        Host.bootedAWhileAgo();
        Host.init(Host.KEY);
        Host.HostActivity activity = Host.start().get();
        String id = Host.sessionId();

        UserX.addSensitiveView(activity.secret);
        Host.pump(1500);
        assertTrue(Host.isYellow(Host.pixelAt(id, activity.secret, 10, 10)));
        UserX.removeSensitiveView(activity.secret);
        Host.pump(1500);
        assertFalse(Host.isYellow(Host.pixelAt(id, activity.secret, 10, 10)));

        WebView webView = new WebView(activity);
        // in a holder away from the window's left edge, so the masks must carry the web view's x as
        // well as its y (Robolectric gives a WebView itself no frame, so the holder places it)
        FrameLayout holder = new FrameLayout(activity);
        holder.addView(webView);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200);
        params.leftMargin = 100;
        ((LinearLayout) activity.button.getParent()).addView(holder, params);
        UserX.setWebView(webView);
        ScreenshotUtils.JsBridge bridge = (ScreenshotUtils.JsBridge) shadowOf(webView).getJavascriptInterface("UserX");
        // the page's part: once the SDK's script has run, it reports one input's rectangle
        waitForScript(webView);
        int frames = Host.frames(id).size();
        bridge.hideViews(new String[]{"{\"id\":\"card\",\"left\":0,\"top\":0,\"width\":100,\"height\":50,"
                + "\"rectLeft\":20,\"rectTop\":30,\"rectWidth\":100,\"rectHeight\":50,\"ratio\":1}"});
        Host.waitFor("frame", () -> Host.frames(id).size() > frames);
        assertTrue(Host.isYellow(Host.pixelAt(id, webView, 20 + 50, 30 + 25)));
        assertFalse(Host.isYellow(Host.pixelAt(id, webView, 20 + 150, 30 + 25)));

        // the next frame without a report has no mask
        waitForScript(webView);
        int next = Host.frames(id).size();
        bridge.hideViews(new String[0]);
        Host.waitFor("frame", () -> Host.frames(id).size() > next);
        assertFalse(Host.isYellow(Host.pixelAt(id, webView, 20 + 50, 30 + 25)));

        // a page that never reports holds the next frame back for a moment only
        int unanswered = Host.frames(id).size();
        activity.button.setText("Paid");
        Host.waitFor("frame without a report", () -> Host.frames(id).size() > unanswered);
        UserX.setWebView(null);
    }

    /** Waits until the SDK's script has been loaded into the page for the next frame. */
    private static void waitForScript(WebView webView) {
        webView.loadUrl("about:blank");
        Host.waitFor("script", () -> shadowOf(webView).getLastLoadedUrl().startsWith("javascript:"));
    }
}
