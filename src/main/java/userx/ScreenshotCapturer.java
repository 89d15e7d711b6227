/*
 * Takes Activity screenshots through ScreenshotUtils. captureIfSafe first checks the recording
 * preferences (canCapture) and the free heap, then captures through captureWithTiming. That method
 * stores in the caller's AtomicBoolean whether the capture took longer than 100 ms. captureScreen
 * skips both checks and uses HIGH quality with every option off.
 */
package userx;

import android.app.Activity;
import android.graphics.Bitmap;

import java.util.concurrent.atomic.AtomicBoolean;

import pro.userx.server.model.response.VideoQuality;

public class ScreenshotCapturer {

    public static Bitmap captureIfSafe(Activity activity, boolean checkKeyboard, boolean drawDateTime, VideoQuality quality, AtomicBoolean isScreenshotSlow, AtomicBoolean manualRecording, boolean captureImmediately, boolean maskSecureWindows) {
        Bitmap bitmap = null;

        // Null is returned when recording is not allowed or less than 10 MB of heap headroom is
        // left.
        if (canCapture(manualRecording) && getFreeMemoryMb() > 10) {
            bitmap = captureWithTiming(activity, checkKeyboard, drawDateTime, quality, isScreenshotSlow, captureImmediately, maskSecureWindows);
        }

        return bitmap;
    }

    public static double getFreeMemoryMb() {
        final Runtime runtime = Runtime.getRuntime();

        // whole megabytes, truncated
        final long usedMemMb = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
        // The headroom counts heap that can still grow. For example, max 256 MB, total 64 MB and
        // free 16 MB give 48 MB used and 208 MB free.
        final long freeMemMb = runtime.maxMemory() / (1024 * 1024) - usedMemMb;

        return freeMemMb;
    }

    /**
     * With auto recording on, capture when there is no manual flag or manual recording is off. With
     * manual recording on, only when the manual flag is set.
     */
    private static boolean canCapture(AtomicBoolean manualRecording) {
        if (Preferences.isAutoRecordingEnabled() && manualRecording == null) {
            return true;
        } else if (Preferences.isAutoRecordingEnabled() && !Preferences.isManualRecordingEnabled()) {
            return true;
        } else if (Preferences.isManualRecordingEnabled() && manualRecording != null && manualRecording.get()) {
            return true;
        } else {
            return false;
        }
    }

    public static Bitmap captureScreen(Activity activity) {
        return ScreenshotUtils.captureActivity(activity, false, false, VideoQuality.HIGH, false, false);
    }

    private static Bitmap captureWithTiming(Activity activity, boolean checkKeyboard, boolean drawDateTime, VideoQuality quality, AtomicBoolean isScreenshotSlow, boolean captureImmediately, boolean maskSecureWindows) {
        long startTime = System.currentTimeMillis();
        Bitmap bitmap = ScreenshotUtils.captureActivity(activity, checkKeyboard, drawDateTime, quality, captureImmediately, maskSecureWindows);
        // The duration is measured by wall clock, and the flag is overwritten on every capture, so
        // it reflects only the latest one; isScreenshotSlow must be non-null here.
        if (System.currentTimeMillis() - startTime > 100) {
            isScreenshotSlow.set(true);
        } else {
            isScreenshotSlow.set(false);
        }

        if (bitmap != null) {
            return bitmap;
        } else {
            return null;
        }
    }
}
