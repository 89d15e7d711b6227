package pro.userx;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import pro.userx.server.DownloadService;
import pro.userx.server.UploadService;
import pro.userx.stubs.ConsoleServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host app's part in tests: an activity with a labelled button, a text field and a sensitive
 * view; lifecycle, touches and a main looper pumped while the SDK's threads wait on it.
 */
public class Host {

    public static final String KEY = "3f2a4b5c-1d2e-4f3a-8b4c-5d6e7f8a9b0c";

    public static class HostActivity extends Activity {
        public Button button;
        public EditText field;
        public TextView secret;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            button = new Button(this);
            button.setText("Pay");
            button.setOnClickListener(v -> { });
            field = new EditText(this);
            secret = new TextView(this);
            secret.setText("4111 1111 1111 1111");
            layout.addView(button, new LinearLayout.LayoutParams(-1, 200));
            layout.addView(field, new LinearLayout.LayoutParams(-1, 200));
            layout.addView(secret, new LinearLayout.LayoutParams(-1, 200));
            setContentView(layout);
            setTitle("Checkout");
        }
    }

    /** Starts the console stand-in on a free port and points the SDK at it. */
    public static ConsoleServer startConsole() {
        try {
            ConsoleServer console = ConsoleServer.start(0, Paths.get("stubs/accounts.txt"), Files.createTempDirectory("console"));
            System.setProperty("userx.console.url", console.url());
            return console;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** What the console kept of one kind of request for a key, oldest first. */
    public static List<JsonObject> received(ConsoleServer console, String key, String kind) {
        List<JsonObject> result = new ArrayList<>();
        File[] files = console.dataDir().resolve(key).toFile().listFiles((dir, name) -> name.startsWith(kind + "-"));
        if (files != null) {
            Arrays.sort(files, Comparator.comparingInt(file -> Integer.parseInt(file.getName().replaceAll("\\D", ""))));
            for (File file : files) {
                try {
                    result.add(JsonParser.parseString(new String(Files.readAllBytes(file.toPath()))).getAsJsonObject());
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        return result;
    }

    /** The host starts each service intent the SDK sent, as Android would. */
    public static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(DownloadService.class.getName())) {
                Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
            } else {
                Robolectric.buildService(UploadService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A device has been up for a while before the app starts. */
    public static void bootedAWhileAgo() {
        shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
    }

    /** Lets time pass: the fake clock and the main looper move on, the SDK's threads run. */
    public static void pump(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            sleep(100);
        }
    }

    /** Pumps until the condition holds, failing after 30 s of real time. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                sleep(50);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Inits with the key and waits until the SDK has set itself up in the background. */
    public static void init(String key) {
        UserX.init(app(), key);
        waitFor("init", () -> UserIdentity.getApplication() != null && hasInstance());
    }

    static boolean hasInstance() {
        try {
            java.lang.reflect.Field field = UserIdentity.class.getDeclaredField("instance");
            field.setAccessible(true);
            return field.get(null) != null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static ActivityController<HostActivity> start() {
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
        pump(1000);
        return controller;
    }

    /**
     * Robolectric's controller leaves the framework's activity record unpaused; the host marks it
     * as Android's ActivityThread does once onPause has run.
     */
    public static void pause(ActivityController<? extends Activity> controller) {
        controller.pause();
        markPaused(controller.get(), true);
    }

    public static void resume(ActivityController<? extends Activity> controller) {
        controller.resume();
        markPaused(controller.get(), false);
    }

    private static void markPaused(Activity activity, boolean paused) {
        try {
            Class<?> threadClass = Class.forName("android.app.ActivityThread");
            Object thread = threadClass.getMethod("currentActivityThread").invoke(null);
            java.lang.reflect.Field activities = threadClass.getDeclaredField("mActivities");
            activities.setAccessible(true);
            for (Object record : ((java.util.Map<?, ?>) activities.get(thread)).values()) {
                java.lang.reflect.Field activityField = record.getClass().getDeclaredField("activity");
                activityField.setAccessible(true);
                if (activityField.get(record) == activity) {
                    java.lang.reflect.Field pausedField = record.getClass().getDeclaredField("paused");
                    pausedField.setAccessible(true);
                    pausedField.setBoolean(record, paused);
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static File sessions() {
        return new File(app().getCacheDir(), "UserX/Sessions");
    }

    public static File screenshots() {
        return new File(app().getCacheDir(), "UserX/Screenshots");
    }

    /** Names of the session files with this prefix, such as "activity" or "click". */
    public static List<File> files(String prefix) {
        List<File> result = new ArrayList<>();
        File[] all = sessions().listFiles();
        if (all != null) {
            for (File file : all) {
                if (file.getName().startsWith(prefix)) {
                    result.add(file);
                }
            }
        }
        return result;
    }

    /** The JSON lines of a session's file, such as lines("click", id). */
    public static List<JsonObject> lines(String prefix, String sessionId) {
        List<JsonObject> result = new ArrayList<>();
        File file = new File(sessions(), prefix + sessionId + ".txt");
        try {
            if (file.exists()) {
                for (String line : Files.readAllLines(file.toPath())) {
                    result.add(JsonParser.parseString(line).getAsJsonObject());
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return result;
    }

    /** The image lines of a session, one per saved frame. */
    public static List<JsonObject> frames(String sessionId) {
        return lines("image", sessionId);
    }

    /** The JPEG of a session's latest frame. */
    public static Bitmap lastFrame(String sessionId) {
        List<JsonObject> frames = frames(sessionId);
        String name = frames.get(frames.size() - 1).get("uniqueId").getAsString();
        try {
            byte[] jpeg = Files.readAllBytes(new File(screenshots(), name + ".jpg").toPath());
            return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The latest frame's pixel at a point inside a view, given in the view's own pixels. */
    public static int pixelAt(String sessionId, View view, int x, int y) {
        Bitmap frame = lastFrame(sessionId);
        float ratio = view.getRootView().getWidth() / (float) frame.getWidth();
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return frame.getPixel((int) ((location[0] + x) / ratio), (int) ((location[1] + y) / ratio));
    }

    /** The yellow the SDK paints over what it must not show. */
    public static boolean isYellow(int pixel) {
        return Color.red(pixel) > 200 && Color.green(pixel) > 200 && Color.blue(pixel) < 80;
    }

    /** The names of a session's events, in the order they were filed. */
    public static List<String> eventNames(String sessionId) {
        List<String> names = new ArrayList<>();
        for (JsonObject line : lines("client_params", sessionId)) {
            names.add(line.get("firstArg").getAsString());
        }
        return names;
    }

    /** The message of the SDK's latest error log line. */
    public static String lastErrorLog() {
        List<ShadowLog.LogItem> logs = new ArrayList<>();
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("UserX")) {
            if (log.type == android.util.Log.ERROR) {
                logs.add(log);
            }
        }
        return logs.get(logs.size() - 1).msg;
    }

    public static String sessionId() {
        String url = UserX.getSessionUrl();
        return url == null ? null : url.substring(url.indexOf("activityId=") + "activityId=".length());
    }

    /** A finger down at one point and up at another, through the window's callback. */
    public static void touch(Activity activity, float x1, float y1, float x2, float y2) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x1, y1, 0);
        activity.getWindow().getCallback().dispatchTouchEvent(down);
        if (x1 != x2 || y1 != y2) {
            MotionEvent move = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x2, y2, 0);
            activity.getWindow().getCallback().dispatchTouchEvent(move);
        }
        MotionEvent up = MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x2, y2, 0);
        activity.getWindow().getCallback().dispatchTouchEvent(up);
    }

    /** The centre of a view in window coordinates. */
    public static float[] centre(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new float[]{location[0] + view.getWidth() / 2f, location[1] + view.getHeight() / 2f};
    }
}
