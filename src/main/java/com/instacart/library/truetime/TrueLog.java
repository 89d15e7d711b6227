/*
 * Forwards debug, info and warning messages to Android's Log, but only while the static
 * loggingEnabled flag is true; it starts false, so calls are dropped until it changes.
 */
package com.instacart.library.truetime;

import android.util.Log;

class TrueLog {

    private static boolean loggingEnabled = false;

    static void d(String tag, String message) {
        if (loggingEnabled) {
            Log.d(tag, message);
        }
    }

    static void i(String tag, String message) {
        if (loggingEnabled) {
            Log.i(tag, message);
        }
    }

    static void w(String tag, String message) {
        if (loggingEnabled) {
            Log.w(tag, message);
        }
    }
}
