/*
 * Provides timestamps. TrueTime's network-synced time is used when it is initialized; otherwise
 * the code falls back to the device clock or to null. It also gives monotonic elapsed time since
 * boot and a formatted local time string.
 */
package userx;

import android.os.SystemClock;

import com.instacart.library.truetime.TrueTime;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {

    public static long getTrueTimeMillis() {
        try {
            if (TrueTime.isInitialized()) {
                return TrueTime.now().getTime();
            }
        } catch (Exception e) {
        }
        // Reached when TrueTime is not initialized or its call throws.
        return System.currentTimeMillis();
    }

    public static long getSystemTimeMillis() {
        return System.currentTimeMillis();
    }

    public static Long getTrueTimeMillisOrNull() {
        try {
            if (TrueTime.isInitialized()) {
                return TrueTime.now().getTime();
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static long getElapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    public static String getFormattedTimestamp() {
        // The pattern uses the default locale and time zone, and a new formatter is made on each
        // call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss z");
        return sdf.format(new Date());
    }
}
