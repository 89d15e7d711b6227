/*
 * Captures the current activity's windows into one down-scaled ARGB bitmap, covering secure
 * windows, registered sensitive views and web page form elements with yellow rectangles, and
 * painting map snapshots over map views. When called off the main thread, captureActivity first
 * runs a script in the web view and waits on hideLatch until JsBridge.hideViews has filled
 * hiddenViews. It then posts the draw to the main looper and blocks until it finishes.
 * getWindowInfos reads the window manager's private root and params lists, keeps shown roots,
 * shifts their bounds to a zero origin and reorders dialog windows. drawWindows then paints them
 * in list order and adds keyboard and date-time banners. The scale fields, map bitmaps, timestamps
 * and hiddenViews are static state shared across captures, and hiddenViews is cleared after each
 * capture.
 */
package userx;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import pro.userx.UserIdentity;
import pro.userx.server.model.response.VideoQuality;

public class ScreenshotUtils {

    /**
     * Web view scale divided by the view-height-to-content-height ratio, recomputed on every
     * script injection and reset to 1 when the content height changes.
     */
    static float scaleRatio = 1f;
    /**
     * Web view scale stored at injection time; scaleAndAddHiddenView overwrites it with 1 before
     * using it.
     */
    static float zoom = 0;
    static float scrollX = 0;
    static float scrollY = 0;
    /**
     * Last seen web content height; a change resets scaleRatio and zoom in injectHideScript.
     */
    static int contentHeight = 0;
    /**
     * Set once, from the first scaleRatio seen by scaleAndAddHiddenView, because it is only
     * assigned while still 0.
     */
    private static float baseScale = 0f;

    /**
     * A new latch is created for each evaluateHideScript call. It is released either by
     * JsBridge.hideViews or by a failed injection.
     */
    static CountDownLatch hideLatch;
    /**
     * Last screenshot returned by captureYandexMap; it is drawn on every frame until a throttled
     * refresh replaces it.
     */
    private static Bitmap yandexMapBitmap;

    /**
     * Written asynchronously by the snapshot callback proxy, and also handed back to snapshot as
     * its bitmap argument, so each draw uses whichever snapshot arrived last.
     */
    private static Bitmap googleMapBitmap;
    /**
     * Dynamic proxy built once in the static initializer; stays null when the Google Maps callback
     * class cannot be loaded.
     */
    private static Object googleMapCallback;

    /**
     * Any Throwable, including interruption while waiting for the main thread, is logged and
     * turned into a null result.
     */
    public static Bitmap captureActivity(Activity activity, boolean checkKeyboard, boolean drawDateTime, VideoQuality videoQuality, boolean captureImmediately, boolean maskSecureWindows) {
        try {
            return captureActivityInternal(activity, checkKeyboard, drawDateTime, videoQuality, captureImmediately, maskSecureWindows);
        } catch (Throwable e) {
            Logger.error("ScreenshotUtils", "Unable to take screenshot to bitmap of activity " + e.getMessage());
            return null;
        }
    }

    static int drawCount = 0;

    private static Bitmap captureActivityInternal(Activity activity, boolean checkKeyboard, boolean drawDateTime, VideoQuality videoQuality, boolean captureImmediately, boolean maskSecureWindows) throws InterruptedException {
        // One-element holder so the posted Runnable can hand its bitmap back to this thread.
        final Bitmap[] result = {null};
        // On the main thread, posting and then awaiting the main looper would block forever, so
        // the draw runs inline here without querying the page first.
        if (Looper.myLooper() == Looper.getMainLooper() || captureImmediately) {
            try {
                drawActivityToBitmap(result, videoQuality, checkKeyboard, drawDateTime, maskSecureWindows);
            } catch (Throwable ignored) {
            }
        } else {
            // The page's mask rectangles must be in hiddenViews before the draw is posted.
            // evaluateHideScript blocks until the page reports back, for at most 1000 ms.
            if (UserIdentity.getWebView() != null) {
                evaluateHideScript();
            }
            // countDown sits in finally so a throwing draw still releases the waiting thread;
            // await has no timeout and depends on the main looper running the post.
            final CountDownLatch latch = new CountDownLatch(1);
            Handler handler = new Handler(UserIdentity.getApplication().getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    try {
                        drawActivityToBitmap(result, videoQuality, checkKeyboard, drawDateTime, maskSecureWindows);
                    } catch (Throwable t) {
                    } finally {
                        latch.countDown();
                    }
                }
            });
            latch.await();
        }
        // Masks reported for one capture are dropped here so they are not painted on the next
        // frame.
        hiddenViews.clear();
        return result[0];
    }

    /**
     * WebView calls have to run on the main thread, so the injection is posted there while this
     * thread waits for the page's answer.
     */
    private static void evaluateHideScript() {
        try {
            hideLatch = new CountDownLatch(1);
            Handler handler = new Handler(UserIdentity.getApplication().getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    try {
                        injectHideScript(UserIdentity.getWebView());
                    } catch (Throwable ignored) {
                        // This only releases the latch when injection throws. After a successful
                        // injection, only JsBridge.hideViews releases it; a page that never
                        // reports, or a web view gone before this runs, ends the wait at 1000 ms.
                        hideLatch.countDown();
                    }
                }
            });
            // The await result is ignored: the capture proceeds after a report or after 1000 ms,
            // with whatever hiddenViews holds by then.
            hideLatch.await(1000, TimeUnit.MILLISECONDS);
            Logger.error(">>>>timetojs2", new Date().getTime() + "<<<<");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static void drawActivityToBitmap(Bitmap[] result, VideoQuality videoQuality, boolean checkKeyboard, boolean drawDateTime, boolean maskSecureWindows) {
        // Windows come from UserIdentity's current activity; their bounds have already been
        // shifted so the smallest left and top are 0.
        List<WindowInfo> windows = getWindowInfos(UserIdentity.getCurrentActivity());

        // The canvas must cover every window, so it takes the largest right and bottom edges. With
        // no windows both stay Integer.MIN_VALUE, createBitmap throws, and the callers catch it
        // and return null.
        int maxRight = Integer.MIN_VALUE;
        int maxBottom = Integer.MIN_VALUE;
        for (WindowInfo win : windows) {
            if (win.bounds.right > maxRight) {
                maxRight = win.bounds.right;
            }
            if (win.bounds.bottom > maxBottom) {
                maxBottom = win.bounds.bottom;
            }
        }
        // The divisor is the smaller of width/250 and the quality value, so the output is never
        // narrower than about 250 px. Example: width 1080 with quality 2 gives min(4.32, 2) = 2
        // and a 540 px bitmap; quality 8 gives 4.32 and a 250 px bitmap.
        float ratio = Math.min(maxRight * 1f / 250, videoQuality.getValue());

        result[0] = Bitmap.createBitmap((int) (maxRight / ratio), (int) (maxBottom / ratio), Bitmap.Config.ARGB_8888);

        // A non-null Flutter bitmap replaces the view drawing for every non-secure window.
        Bitmap flutterBitmap = getFlutterBitmap(UserIdentity.getCurrentActivity());

        drawWindows(windows, result[0], isKeyboardVisible(UserIdentity.getCurrentActivity(), checkKeyboard), drawDateTime, ratio, maskSecureWindows, flutterBitmap);
    }

    /**
     * Calls getFlutterView and then getBitmap by reflection. A missing Flutter class returns null
     * silently, while other failures are logged before returning null.
     */
    private static Bitmap getFlutterBitmap(Activity activity) {
        try {
            Class<?> clazz = Class.forName("io.flutter.app.FlutterActivity");
            if (clazz != null && clazz.isInstance(activity)) {
                Method getFlutterViewMethod = clazz.getMethod("getFlutterView");
                View flutterView = (View) getFlutterViewMethod.invoke(activity);
                if (flutterView != null) {
                    Method getBitmapMethod = flutterView.getClass().getMethod("getBitmap");
                    return (Bitmap) getBitmapMethod.invoke(flutterView);
                }
            }
        } catch (ClassNotFoundException ignored) {
        } catch (Exception e) {
            Logger.error("flutter", e);
        }
        return null;
    }

    /**
     * Lazily set to 100 dp in pixels from the first activity checked, then reused for every later
     * check.
     */
    private static int keyboardThreshold = 0;

    public static float dpToPx(Context context, float valueInDp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // 160 dpi is the baseline density; for example, 100 dp at 480 dpi is 100 × 3 = 300 px.
        return valueInDp * (displayMetrics.densityDpi / 160f);
    }

    /**
     * The keyboard counts as visible when the root view is taller than the visible display frame
     * by more than the threshold. Example: root 2400 and frame 1600 give a difference of 800,
     * which is above 300, so the result is true.
     */
    private static boolean isKeyboardVisible(Activity activity, boolean checkKeyboard) {
        if (!checkKeyboard || activity == null) {
            return false;
        }
        if (keyboardThreshold == 0) {
            keyboardThreshold = Math.round(dpToPx(activity, 100));
        }
        Rect r = new Rect();
        View rootView = DeviceUtils.getRootView(activity);
        if (rootView != null) {
            rootView.getWindowVisibleDisplayFrame(r);
            int heightDiff = rootView.getRootView().getHeight() - r.height();
            return heightDiff > keyboardThreshold;
        }
        return false;
    }

    private static boolean drawWindows(List<WindowInfo> windows, Bitmap screenMemoryBitmap, boolean drawKeyboard, boolean drawDateTime, float screenshotCompressionRatio, boolean maskSecureWindows, Bitmap flutterBitmap) {
        boolean anyDrawn = false;
        int rank = 0;
        for (WindowInfo windowInfo : windows) {
            // The owning Window is read from the root view's private fields, first as an
            // inner-class outer reference and then as mWindow. It is only needed to read
            // FLAG_SECURE.
            Object owner = DeviceUtils.getFieldValue("this$0", windowInfo.getView());
            if (owner == null) {
                owner = DeviceUtils.getFieldValue("mWindow", windowInfo.getView());
            }
            boolean isSecureWindow = false;
            // Secure masking applies only when the caller asked for it and the owner really is a
            // Window; otherwise the window is drawn normally.
            if (owner instanceof android.view.Window && maskSecureWindows) {
                Window window = (Window) owner;
                WindowManager.LayoutParams windowParams = window.getAttributes();
                int windowFlags = windowParams.flags;
                isSecureWindow = (windowFlags & WindowManager.LayoutParams.FLAG_SECURE) == WindowManager.LayoutParams.FLAG_SECURE;
            }
            // Only the first window in the reordered list gets the web element masks, through
            // isFirstWindow.
            boolean drawn = drawWindow(windowInfo, screenMemoryBitmap, screenshotCompressionRatio, isSecureWindow, flutterBitmap, rank == 0);
            anyDrawn = anyDrawn || drawn;
            rank++;
        }

        // Banners are drawn after all windows so they sit on top of everything.
        if (drawKeyboard) {
            drawKeyboardBanner(screenMemoryBitmap, screenshotCompressionRatio);
        }
        if (drawDateTime) {
            drawTopBanner(screenMemoryBitmap, screenshotCompressionRatio);
        }
        return anyDrawn;
    }

    private static boolean drawWindow(WindowInfo windowInfo, Bitmap screenMemoryBitmap, float screenshotCompressionRatio, boolean isSecureWindow, Bitmap flutterBitmap, boolean isFirstWindow) {
        boolean drawn = false;
        try {
            // FLAG_DIM_BEHIND darkens everything drawn so far, across the whole bitmap, before
            // this window is painted. Example: dimAmount 0.6 gives an alpha of 153.
            if ((windowInfo.params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) == WindowManager.LayoutParams.FLAG_DIM_BEHIND) {
                Canvas canvas = new Canvas(screenMemoryBitmap);
                int alpha = (int) (255 * windowInfo.params.dimAmount);
                canvas.drawARGB(alpha, 0, 0, 0);
            }
            int[] location = new int[2];
            windowInfo.getView().getLocationInWindow(location);
            Canvas canvas = new Canvas(screenMemoryBitmap);
            // Window bounds are divided by the ratio to find the window's spot in the small
            // bitmap, and the scale then lets the view draw in full-size pixels. Example: ratio 2
            // and top 100 give translateY 50.
            float translateX = windowInfo.bounds.left / screenshotCompressionRatio;
            // The view's in-window y offset is folded into the translation; the masks below
            // subtract it again through -location[1].
            float translateY = (windowInfo.bounds.top + location[1]) / screenshotCompressionRatio;
            canvas.translate(translateX, translateY);
            canvas.scale(1 / screenshotCompressionRatio, 1 / screenshotCompressionRatio);
            if (isSecureWindow) {
                // secure windows are covered instead of drawn
                Paint paint3 = new Paint();
                paint3.setStyle(Paint.Style.FILL);
                paint3.setColor(Color.YELLOW);
                // The yellow block spans the root view's width and height from its in-window
                // location, replacing the window's content.
                canvas.drawRect(location[0] + windowInfo.getView().getWidth(), location[1] + windowInfo.getView().getHeight(), location[0], location[1], paint3);
            } else {
                if (flutterBitmap != null) {
                    // Drawn at the translated origin of each window, not at the Flutter view's own
                    // position.
                    canvas.drawBitmap(flutterBitmap, 0, 0, null);
                } else {
                    windowInfo.view.draw(canvas);
                }
                // Maps come before the masks: their overlays redraw the views that follow the map,
                // and the masks must stay on top of those.
                long timeInMillis = System.currentTimeMillis();

                View mapView = UserIdentity.getMapView();
                // Runs when Google Maps capture is enabled and either a container id or a map view
                // is registered. A snapshot is requested at most once per getGoogleMapDelay
                // milliseconds, and only while the map is visible in this window.
                if (UserIdentity.isGoogleMapEnabled() && (UserIdentity.getContainerId() != -1 || mapView != null)) {
                    if ((timeInMillis - lastGoogleMapSnapshotTime) > UserIdentity.getGoogleMapDelay()) {
                        if (containsView(windowInfo.view, mapView)) {
                            // the map is visible on screen
                            takeGoogleMapSnapshot();
                            lastGoogleMapSnapshotTime = System.currentTimeMillis();
                        }
                    }
                    // The overlay draws the bitmap from an earlier asynchronous snapshot, because
                    // the one requested above arrives later through the callback. The fresh flag
                    // keeps a match in one window from affecting the next.
                    drawGoogleMapOverlay(windowInfo.view, mapView, new AtomicBoolean(false), canvas);
                }
                View yandexMapView = UserIdentity.getYandexMapView();
                if (UserIdentity.isYandexMapEnabled() && yandexMapView != null) {
                    // Unlike the Google path, the Yandex screenshot is synchronous, so a refreshed
                    // bitmap is already used in this same frame.
                    if ((timeInMillis - lastYandexMapTime) > UserIdentity.getYandexMapDelay()) {
                        if (containsView(windowInfo.view, yandexMapView)) {
                            captureYandexMap();
                            lastYandexMapTime = System.currentTimeMillis();
                        }
                    }
                    drawYandexMapOverlay(windowInfo.view, yandexMapView, new AtomicBoolean(false), canvas);
                }

                // Page masks are positioned relative to the web view, which the code assumes sits
                // in the first window.
                boolean maskWebElements = UserIdentity.getWebView() != null && isFirstWindow;
                if (maskWebElements) {
                    Iterator<Integer> hashCodes = hiddenViews.keySet().iterator();
                    while (hashCodes.hasNext()) {
                        int hash = hashCodes.next();
                        HiddenView hiddenView = hiddenViews.get(hash);
                        int[] jsLoc = hiddenView.location;
                        int offsetWidth = hiddenView.width;
                        int offsetHeight = hiddenView.height;
                        // Cancels the y offset already added in the canvas translation, so the
                        // page rectangle is measured from the window's top.
                        float offsetY = -location[1];
                        Paint paint3 = new Paint();
                        paint3.setStyle(Paint.Style.FILL);
                        paint3.setColor(Color.YELLOW);
                        int[] jsViewLocation = new int[2];
                        UserIdentity.getWebView().getLocationInWindow(jsViewLocation);
                        // The page rectangle is moved by the web view's in-window location.
                        // Example: page top 275, web view y 200 and root y 63 give a top of 275 −
                        // 63 + 200 = 412 before scaling.
                        canvas.drawRect(jsLoc[0] + jsViewLocation[0], jsLoc[1] + offsetY + jsViewLocation[1], jsLoc[0] + offsetWidth + jsViewLocation[0], jsLoc[1] + offsetHeight + offsetY + jsViewLocation[1], paint3);
                        Logger.error(">>>>>>>>>hide3", jsLoc[1] + offsetY + jsViewLocation[1] + "<<");
                    }
                }
                // Sensitive views are held weakly, so collected views are skipped. Each remaining
                // view is only covered if it is found inside this window's tree.
                Iterator<WeakReference<View>> iterator = UserIdentity.getSensitiveViews().iterator();
                while (iterator.hasNext()) {
                    WeakReference<View> weakReference = iterator.next();
                    View view = weakReference.get();
                    Logger.error("getSensitiveViewList>", view + "<<");
                    if (view != null) {
                        fillViewRect(windowInfo.view, view, new AtomicBoolean(false), canvas, -location[1]);
                    }
                }

            }
            // Reached only when no step threw; a partial draw that failed midway still leaves its
            // pixels in the bitmap but reports false.
            drawn = true;
        } catch (Throwable t) {
            Logger.error(">>>>drawRootToBitmap", t);
        }
        return drawn;

    }

    /**
     * Both timestamps start at 0, so the first eligible frame always refreshes its map image.
     */
    private static long lastGoogleMapSnapshotTime;
    private static long lastYandexMapTime;

    static {
        // Runs once at class load, so every Google Maps snapshot reuses the same callback proxy.
        googleMapCallback = createGoogleMapCallback();
    }

    /**
     * Calls GoogleMap.snapshot on UserIdentity's map by reflection, passing the previous bitmap.
     * The new image is delivered later to the callback, not returned here.
     */
    private static void takeGoogleMapSnapshot() {
        try {
            Class callbackClass = Class.forName("com.google.android.gms.maps.GoogleMap$SnapshotReadyCallback");
            Class clazz = Class.forName("com.google.android.gms.maps.GoogleMap");
            Method method = clazz.getDeclaredMethod("snapshot", callbackClass, Bitmap.class);
            method.invoke(UserIdentity.getGoogleMap(), googleMapCallback, googleMapBitmap);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed reflective call leaves the previous Yandex bitmap in place.
     */
    private static void captureYandexMap() {
        try {
            try {
                Class clazz = Class.forName("com.yandex.mapkit.mapview.MapView");
                Method getScreenshot = clazz.getDeclaredMethod("getScreenshot");
                yandexMapBitmap = (Bitmap) getScreenshot.invoke(UserIdentity.getYandexMapView());
            } catch (Exception ignored) {
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Keys are random UUID hashes, so repeated reports of the same element add separate entries
     * instead of replacing each other. drawWindow reads the map and captureActivityInternal clears
     * it.
     */
    public static HashMap<Integer, HiddenView> hiddenViews = new HashMap<>();
    public static HashMap<Integer, HiddenView> pendingHiddenViews = new HashMap<>();

    /**
     * Records the web view's scale, scroll and content height in the static fields before asking
     * the page for element rectangles. The page answers later through the bridge, not through this
     * call.
     */
    private static void injectHideScript(WebView webView) {
        if (webView != null) {
            if (contentHeight != webView.getContentHeight()) {
                // reset scaling when the content height changes
                contentHeight = webView.getContentHeight();

                scaleRatio = 1f;
                zoom = 0;
            }
            // Example: view height 2000 and content height 4000 give 0.5; a scale of 2.625 then
            // makes scaleRatio 5.25.
            float newScaleRatio = (webView.getHeight() * 1f / contentHeight);

            scaleRatio = webView.getScale() / newScaleRatio;

            float top = webView.getTop();
            float contentSize = webView.getContentHeight();
            scrollY = webView.getScrollY();
            scrollX = webView.getScrollX();
            zoom = webView.getScale();
            // The script reports every input, textarea and button as a JSON string holding
            // offsets, viewport rectangle and devicePixelRatio, then calls hideViews on the object
            // exposed as UserX. On any script error it still sends an empty array, so the Java
            // side releases the latch.
            webView.loadUrl("javascript:(function() { try{var selectors = 'input,textarea,button';var elements = document.querySelectorAll(selectors);var result = new Array();for (i = 0; i < elements.length; i++){var element = elements[i];if(element){var rect = element.getBoundingClientRect();var st = rect.top + (((t = document.documentElement) || (t = document.body.parentNode))  && typeof t.scrollTop == 'number' ? t : document.body).scrollTop;var info = {'id':element.id,'left':element.offsetLeft, 'top':element.offsetTop, 'width':element.offsetWidth, 'height':element.offsetHeight, 'rectLeft':rect.left, 'rectTop':rect.top,  'rectWidth':rect.width, 'rectHeight':rect.height, 'ratio':window.devicePixelRatio};result.push(JSON.stringify(info));}}UserX.hideViews(result);}catch(err){UserX.hideViews(new Array());}})()");
        }
    }

    /**
     * Receives the page's element list, parses each JSON string with Gson into ElementInfo, and
     * turns each one into a HiddenView.
     */
    public static class JsBridge {
        private Gson helper = new Gson();

        public void scaleAndAddHiddenView(String id, int left, int top, int width, int height, int rectLeft, int rectTop, int rectWidth, int rectHeight, float ratio) {
            // Rectangle values arrive in CSS pixels and are multiplied by display density,
            // truncated to int. Example: rectTop 100 at density 2.75 becomes 275.
            float density = DeviceUtils.getCurrentActivity().getResources().getDisplayMetrics().density;
            rectLeft = (int) (rectLeft * density);
            rectTop = (int) (rectTop * density);
            rectWidth = (int) (rectWidth * density);
            rectHeight = (int) (rectHeight * density);
            if (baseScale == 0f) {
                baseScale = scaleRatio;
            }
            float newZoom = zoom;
            if (baseScale > 0) {
                // newZoom compares the current scaleRatio with the first one seen; only the offset
                // values that addHiddenView logs depend on it.
                newZoom = scaleRatio / baseScale;
            }
            // With zoom forced to 1, the stored rectangle keeps its density-scaled values
            // unchanged.
            zoom = 1f;

            Logger.error(">>>>>>>>>hide", left + ";" + top + "<>" + scrollX + ";" + scrollY + ">>>>>>" + density + ";" + newZoom + ">>>" + baseScale + ";" + scaleRatio);
            addHiddenView(id, (int) (left * density * newZoom), (int) (top * density * newZoom), (int) (width * density * newZoom), (int) (height * density * newZoom), (int) (rectLeft * zoom), (int) (rectTop * zoom), (int) (rectWidth * zoom), (int) (rectHeight * zoom), newZoom);
        }

        @JavascriptInterface
        public void hideViews(String[] elements) {
            try {
                float density = DeviceUtils.getCurrentActivity().getResources().getDisplayMetrics().density;

                if (elements == null) {
                    hideLatch.countDown();
                } else {
                    Logger.error(">>>>>>>>>hide2", "---------");
                    for (String element : elements) {
                        ElementInfo obj = helper.fromJson(element, ElementInfo.class);
                        scaleAndAddHiddenView(obj.id, obj.left, obj.top, obj.width, obj.height, (int) obj.rectLeft, (int) obj.rectTop, (int) obj.rectWidth, (int) obj.rectHeight, 1);
                    }
                    hideLatch.countDown();
                }
            } catch (Throwable e) {
                hideLatch.countDown();
                e.printStackTrace();
            }
        }

    }

    /**
     * location holds the element's left and top in device pixels relative to the web view; offset
     * is always 0 as created in this class.
     */
    static class HiddenView {
        public HiddenView(int[] loc, float offset, int width, int height) {
            this.location = loc;
            this.offset = offset;
            this.width = width;
            this.height = height;
        }

        public int[] location;
        public float offset;
        public int width;
        public int height;
    }

    private static void addHiddenView(String elementId, int offsetLeft, int offsetTop, int width, int height, int rectLeft, int rectTop, int rectWidth, int rectHeight, float ratio) {
        Logger.error(">>>>>>>>>hide2", elementId + "::" + offsetLeft + ";" + offsetTop + "<<>>" + rectLeft + ";" + rectTop + "<>" + scrollX + ";" + scrollY);
        // Only the rectangle values are stored; the offset arguments and ratio appear only in the
        // log line.
        hiddenViews.put(UUID.randomUUID().hashCode(), new HiddenView(new int[]{rectLeft, rectTop}, 0, rectWidth, rectHeight));
    }

    /**
     * Implements the Maps SnapshotReadyCallback interface through a dynamic proxy, so no
     * compile-time Maps dependency is needed. Only onSnapshotReady stores anything, and it stores
     * the first argument as googleMapBitmap. Returns null if the interface class cannot be loaded.
     */
    private static Object createGoogleMapCallback() {
        Object outerInstance = null;
        try {
            Class callbackClass = Class.forName("com.google.android.gms.maps.GoogleMap$SnapshotReadyCallback");
            outerInstance = Proxy.newProxyInstance(callbackClass.getClassLoader(),
                    new Class<?>[]{callbackClass}, new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method m, Object[] args)
                                throws Throwable {
                            Object retValue = null;

                            try {
                                if (m.getName().equals("onSnapshotReady")) {
                                    // the snapshot bitmap is the only argument
                                    retValue = args[0];
                                    googleMapBitmap = (Bitmap) retValue;
                                }
                            } catch (Exception ex) {
                                Logger.error(">>>>>>in", ex.toString() + "<");
                            }
                            Logger.error(">>>>>>in", googleMapBitmap + "int");
                            return retValue;
                        }
                    });
        } catch (Throwable t) {
            Logger.error("initgooglemap", t);
        }
        return outerInstance;
    }

    /**
     * Depth-first walk. At the container or map view, the latest snapshot is drawn at the view's
     * in-window location and found is set. The loop over the remaining children keeps going, so
     * each later shown sibling is redrawn whole on top, which restores controls laid over the map.
     */
    private static void drawGoogleMapOverlay(View parent, View mapView, AtomicBoolean found, Canvas canvas) {
        if (((parent.getId() == UserIdentity.getContainerId() && parent.getId() != -1) || parent == mapView) && googleMapBitmap != null) {
            //fill map view in canvas
            int[] mapLocation = new int[2];
            parent.getLocationInWindow(mapLocation);
            canvas.drawBitmap(googleMapBitmap, mapLocation[0], mapLocation[1], null);
            found.set(true);
        } else if (parent.isShown()) {
            // Once the map is painted, later views are drawn entire without descending, because
            // their draw already covers their children.
            if (found.get()) {
                int[] location3 = new int[2];
                parent.getLocationInWindow(location3);
                canvas.save();
                canvas.translate(location3[0], location3[1]);
                parent.draw(canvas);
                canvas.restore();
            }
            if (parent instanceof ViewGroup && !found.get()) {
                ViewGroup group = (ViewGroup) parent;
                for (int i = 0; i < group.getChildCount(); i++) {
                    View child = group.getChildAt(i);
                    drawGoogleMapOverlay(child, mapView, found, canvas);
                }
            }
        }
    }

    private static void drawYandexMapOverlay(View parent, View mapView, AtomicBoolean found, Canvas canvas) {
        // Works like the Google overlay, but only the registered map view itself matches; no
        // container id is checked.
        if (parent == mapView && yandexMapBitmap != null) {
            //fill map view in canvas
            int[] mapLocation = new int[2];
            parent.getLocationInWindow(mapLocation);
            canvas.drawBitmap(yandexMapBitmap, mapLocation[0], mapLocation[1], null);
            found.set(true);
        } else if (parent.isShown()) {
            if (found.get()) {
                int[] location3 = new int[2];
                parent.getLocationInWindow(location3);
                canvas.save();
                canvas.translate(location3[0], location3[1]);
                parent.draw(canvas);
                canvas.restore();
            }
            if (parent instanceof ViewGroup && !found.get()) {
                ViewGroup group = (ViewGroup) parent;
                for (int i = 0; i < group.getChildCount(); i++) {
                    View child = group.getChildAt(i);
                    drawYandexMapOverlay(child, mapView, found, canvas);
                }
            }
        }
    }

    private static void drawTopBanner(Bitmap screenMemoryBitmap, float screenshotCompressionRatio) {
        Canvas canvas = new Canvas(screenMemoryBitmap);
        // Scaling lets the banner use full-size pixel coordinates: a 50 px translucent gray band
        // across the screen width, with the timestamp's baseline at 40 and its start 250 px left
        // of center.
        canvas.scale(1 / screenshotCompressionRatio, 1 / screenshotCompressionRatio);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GRAY);
        paint.setAlpha(150);

        canvas.drawRect(0, 0, DeviceUtils.getScreenWidth(), 50, paint);

        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(40f);

        String dateTime = TimeUtils.getFormattedTimestamp();
        canvas.drawText(dateTime, (DeviceUtils.getScreenWidth() / 2) - 250, 40, textPaint);
    }

    private static void drawKeyboardBanner(Bitmap screenMemoryBitmap, float screenshotCompressionRatio) {
        Canvas canvas = new Canvas(screenMemoryBitmap);
        canvas.scale(1 / screenshotCompressionRatio, 1 / screenshotCompressionRatio);

        Paint paint1 = new Paint();
        paint1.setStyle(Paint.Style.FILL);
        paint1.setColor(Color.GRAY);
        paint1.setAlpha(150);
        // Covers the bottom third of the screen using integer division. Example: height 2400 gives
        // a band from 1600 to 2400, with the label baseline at 2000.
        canvas.drawRect(0, DeviceUtils.getScreenHeight() - (DeviceUtils.getScreenHeight() / 3), DeviceUtils.getScreenWidth(), DeviceUtils.getScreenHeight(), paint1);

        Paint textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.BLACK);
        textPaint.setAlpha(200);
        textPaint.setTextSize(50f);

        canvas.drawText("Keyboard", (DeviceUtils.getScreenWidth() / 2) - 100, (DeviceUtils.getScreenHeight() - (DeviceUtils.getScreenHeight() / 6)), textPaint);
    }

    /**
     * Looks for the exact view instance, descending only into visible ViewGroups. After a match,
     * found stops further descent. offsetY cancels the in-window y offset already applied to the
     * canvas.
     */
    private static void fillViewRect(View parent, View sensitiveView, AtomicBoolean found, Canvas canvas, float offsetY) {
        if (parent == sensitiveView) {
            found.set(true);
            Paint paint3 = new Paint();
            paint3.setStyle(Paint.Style.FILL);
            paint3.setColor(Color.YELLOW);
            int[] location3 = new int[2];
            parent.getLocationInWindow(location3);
            canvas.drawRect(location3[0] + parent.getWidth(), location3[1] + parent.getHeight() + offsetY, location3[0], location3[1] + offsetY, paint3);
        } else if (parent.getVisibility() == View.VISIBLE && parent instanceof ViewGroup) {
            if (!found.get()) {
                ViewGroup group = (ViewGroup) parent;
                for (int i = 0; i < group.getChildCount(); i++) {
                    View child = group.getChildAt(i);
                    fillViewRect(child, sensitiveView, found, canvas, offsetY);
                }
            }
        }
    }

    /**
     * True only when the container or map view is shown and getGlobalVisibleRect reports a
     * non-empty visible area. The search stops at the first match.
     */
    private static boolean containsView(View parent, View mapView) {
        boolean isFound = false;
        if ((parent.getId() == UserIdentity.getContainerId() && parent.getId() != -1) || parent == mapView) {
            Rect visibleRect = new Rect();
            return parent.isShown() && parent.getGlobalVisibleRect(visibleRect);
        } else {
            if (parent instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) parent;
                for (int i = 0; !isFound && i < group.getChildCount(); i++) {
                    View child = group.getChildAt(i);
                    isFound = containsView(child, mapView);
                }
            }
            return isFound;
        }
    }


    static public List<WindowInfo> getWindowInfos(Activity activity) {
        // A null activity or window manager, or no shown roots, gives an immutable empty list.
        if (activity == null || activity.getWindowManager() == null) {
            return Collections.emptyList();
        }
        Object globalWindowManagerOrWindowManagerImpl;
        // The field holding the global window manager differs by platform level: mWindowManager up
        // to JELLY_BEAN, mGlobal afterwards.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            globalWindowManagerOrWindowManagerImpl = readField("mWindowManager", activity.getWindowManager());
        } else {
            globalWindowManagerOrWindowManagerImpl = readField("mGlobal", activity.getWindowManager());
        }
        // mRoots and mParams are parallel: the root at index i belongs with the layout params at
        // index i.
        Object windows = readField("mRoots", globalWindowManagerOrWindowManagerImpl);

        Object attachInfos = readField("mParams", globalWindowManagerOrWindowManagerImpl);

        Object[] rootArray;
        WindowManager.LayoutParams[] attachInfoArray;
        // From KITKAT both are lists; earlier levels store them as arrays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            List<Object> roots = (List<Object>) windows;
            rootArray = roots.toArray();
            List<WindowManager.LayoutParams> attachInfoList = (List<WindowManager.LayoutParams>) attachInfos;
            attachInfoArray = (WindowManager.LayoutParams[]) attachInfoList.toArray(new WindowManager.LayoutParams[attachInfoList.size()]);
        } else {
            rootArray = (Object[]) windows;
            attachInfoArray = (WindowManager.LayoutParams[]) attachInfos;
        }
        List<WindowInfo> visibleWindows = collectWindows(rootArray, attachInfoArray);
        if (visibleWindows.isEmpty()) {
            return Collections.emptyList();
        }
        // Offsets are normalized before reordering, so bounds are already zero-based when drawing
        // order changes.
        normalizeOffsets(visibleWindows);
        reorderDialogs(visibleWindows);
        return visibleWindows;
    }

    public static long getWindowHash(Activity activity) {
        if (activity == null || activity.getWindowManager() == null) {
            return 0;
        }
        Object globalWindowManagerOrWindowManagerImpl;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            globalWindowManagerOrWindowManagerImpl = readField("mWindowManager", activity.getWindowManager());
        } else {
            globalWindowManagerOrWindowManagerImpl = readField("mGlobal", activity.getWindowManager());
        }
        Object windows = readField("mRoots", globalWindowManagerOrWindowManagerImpl);

        Object attachInfos = readField("mParams", globalWindowManagerOrWindowManagerImpl);

        Object[] rootArray;
        WindowManager.LayoutParams[] attachInfoArray;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            List<Object> roots = (List<Object>) windows;
            rootArray = roots.toArray();
            List<WindowManager.LayoutParams> attachInfoList = (List<WindowManager.LayoutParams>) attachInfos;
            attachInfoArray = attachInfoList.toArray(new WindowManager.LayoutParams[attachInfoList.size()]);
        } else {
            rootArray = (Object[]) windows;
            attachInfoArray = (WindowManager.LayoutParams[]) attachInfos;
        }
        // Concatenates the hash codes of non-null roots as decimal text and hashes the string. The
        // same roots in the same order give the same value, while adding, removing or reordering
        // roots normally changes it.
        String v = "";
        for (Object view : rootArray) {
            if (view != null) {
                v += view.hashCode();
            }

        }

        return v.hashCode();
    }

    /**
     * Turns each shown root into a WindowInfo holding its screen bounds and the matching layout
     * params. Roots without a view, or whose view is not shown, are left out.
     */
    private static List<WindowInfo> collectWindows(Object[] roots, WindowManager.LayoutParams[] attachInfos) {
        List<WindowInfo> visibleWindows = new ArrayList<>();
        for (int i = 0; i < roots.length; i++) {
            Object root = roots[i];
            View view = (View) readField("mView", root);
            if (view == null) { // roots without a view are skipped
                Logger.error("ScreenshotUtils", "null View stored as root in Global window manager, skipping");
                continue;
            }
            if (!view.isShown()) {
                continue;
            }

            // Position comes from AttachInfo's mWindowTop and mWindowLeft, and size from
            // mWinFrame. Each falls back to the view's own values when readField returns null.
            Object attachInfo = readField("mAttachInfo", root);
            Object mWindowTopObj = readField("mWindowTop", attachInfo);
            int top = mWindowTopObj == null ? view.getTop() : ((Integer) mWindowTopObj).intValue();
            Object mWindowLeftObj = readField("mWindowLeft", attachInfo);
            int left = mWindowLeftObj == null ? view.getLeft() : ((Integer) mWindowLeftObj).intValue();
            Rect mWinFrame = (Rect) readField("mWinFrame", root);
            int width = mWinFrame == null ? view.getWidth() : mWinFrame.width();
            int height = mWinFrame == null ? view.getHeight() : mWinFrame.height();
            Rect bounds = new Rect(left, top, left + width, top + height);

            // Without mWindowTop, the bounds are rebuilt from the view's on-screen location and
            // size instead.
            if (mWindowTopObj == null) {
                int[] viewGroupLoc = new int[2];
                view.getLocationOnScreen(viewGroupLoc);
                bounds = new Rect(viewGroupLoc[0], viewGroupLoc[1], viewGroupLoc[0] + view.getWidth(), viewGroupLoc[1] + view.getHeight());
            }
            // Assumes the params array is at least as long as the roots array, since both are
            // indexed by i.
            WindowInfo windowInfo = new WindowInfo(view, bounds, attachInfos[i]);
            visibleWindows.add(windowInfo);
        }
        return visibleWindows;
    }

    /**
     * Shifts every window so the smallest left and smallest top become 0, each taken
     * independently. Example: tops 63 and 200 become 0 and 137.
     */
    private static void normalizeOffsets(List<WindowInfo> windows) {
        int minTop = Integer.MAX_VALUE;
        int minLeft = Integer.MAX_VALUE;
        for (WindowInfo windowInfo : windows) {
            minTop = windowInfo.bounds.top < minTop ? windowInfo.bounds.top : minTop;
            minLeft = windowInfo.bounds.left < minLeft ? windowInfo.bounds.left : minLeft;
        }
        for (WindowInfo windowInfo : windows) {
            windowInfo.bounds.offset(-minLeft, -minTop);
        }
    }

    /**
     * For each {@link WindowManager.LayoutParams#TYPE_APPLICATION} window it finds the
     * {@link WindowManager.LayoutParams#TYPE_BASE_APPLICATION} window of the same Activity further
     * down the list and moves it to that window's position, so the Activity is drawn before it.
     */
    private static void reorderDialogs(List<WindowInfo> windows) {
        // With one window or fewer there is nothing to reorder.
        if (windows.size() <= 1) {
            return;
        }
        for (int i = 0; i < windows.size() - 1; i++) {
            WindowInfo windowInfo = windows.get(i);

            if (windowInfo.isDialogWindow()) {
                Activity activity = getActivity(windowInfo.getContext());
                if (activity == null) {
                    // A dialog whose context has no Activity ends the whole pass, so later dialogs
                    // are left where they are.
                    return;
                }
                for (int j = i + 1; j < windows.size(); j++) {
                    WindowInfo activityWindow = windows.get(j);
                    if (activityWindow.isActivityWindow() && getActivity(activityWindow.getContext()) == activity) {
                        // After the move, the dialog sits at i + 1 and is checked again on the
                        // next loop step; by then its activity window comes before it.
                        windows.remove(activityWindow);
                        windows.add(i, activityWindow);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Unwraps the ContextWrapper chain until it reaches an Activity. It returns null at an
     * Application or at any context that is not a wrapper.
     */
    private static Activity getActivity(Context context) {
        while (context != null) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            if (context instanceof ContextWrapper && !(context instanceof Application)) {
                context = ((ContextWrapper) context).getBaseContext();
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Any exception gives null, including a null target, so chained reads on a missing object stay
     * null instead of throwing.
     */
    private static Object readField(String fieldName, Object target) {
        try {
            return readFieldOrThrow(fieldName, target);
        } catch (Exception ex) {
            return null;
        }
    }


    /**
     * Searches declared fields from the runtime class upward, so the most-derived match wins and
     * private fields are found. It throws only after reaching Object.
     */
    private static Field findField(String fieldName, Class originalClazz) throws NoSuchFieldException {
        Class clazz = originalClazz;
        while (clazz != Object.class) {
            for (Field field : clazz.getDeclaredFields()) {
                if (fieldName.equals(field.getName())) {
                    return field;
                }
            }
            clazz = clazz.getSuperclass();
        }

        throw new NoSuchFieldException("Field " + fieldName + " not found for class " + originalClazz);
    }

    private static Object readFieldOrThrow(String fieldName, Object target) throws IllegalAccessException, NoSuchFieldException {
        Field field = findField(fieldName, target.getClass());
        // Needed because the fields read here are private framework fields.
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * The bounds Rect is mutated in place by normalizeOffsets, even though the reference is final.
     */
    public static class WindowInfo {
        private final View view;
        private final Rect bounds;
        private final WindowManager.LayoutParams params;

        WindowInfo(View view, Rect bounds, WindowManager.LayoutParams params) {
            this.view = view;
            this.bounds = bounds;
            this.params = params;
        }

        /**
         * Any TYPE_APPLICATION window counts, and reorderDialogs moves its activity's base window
         * ahead of it.
         */
        boolean isDialogWindow() {
            return params.type == WindowManager.LayoutParams.TYPE_APPLICATION;
        }

        boolean isActivityWindow() {
            return params.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
        }

        Context getContext() {
            return view.getContext();
        }

        public View getView() {
            return view;
        }
    }

    /**
     * Field names match the keys the injected script writes, so Gson fills them by name; the ratio
     * key has no field and is ignored.
     */
    private class ElementInfo {
        private String id;
        private int left;
        private int top;
        private int width;
        private int height;

        private float rectLeft;
        private float rectTop;
        private float rectWidth;
        private float rectHeight;
    }
}
