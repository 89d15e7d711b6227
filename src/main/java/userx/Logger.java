/*
 * Wraps android Log with a fixed tag prefix. The two-argument error and info overloads log only
 * when debug logging is enabled, while info(String), error(String) and errorWithTag always log.
 */
package userx;

import android.util.Log;

public class Logger {

    /**
     * The flag is read once, when the class loads, so later changes to the preference have no
     * effect.
     */
    private final static boolean enabled = Preferences.isDebugLoggingEnabled();

    public static void error(String tag, Throwable throwable) {
        if (enabled) {
            Log.e("UserX " +tag, "", throwable);
        }
    }

    public static void error(String tag, String message) {
        if (enabled) {
            Log.e("UserX " + tag, message);
        }
    }

    public static void info(String tag, String message) {
        if (enabled) {
            Log.i("UserX " + tag, message);
        }
    }

    public static void info(String str){
        Log.i("UserX", str);
    }

    public static void error(String str){
        Log.e("UserX",str);
    }

    public static void errorWithTag(String tag, String str){
        Log.e(tag,str);
    }
}
