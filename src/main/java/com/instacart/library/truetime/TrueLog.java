package com.instacart.library.truetime;

import android.util.Log;

class TrueLog {

    /**
     * Starts false and is never set in this class, so all three methods log nothing unless it is
     * changed.
     */
    private static boolean a = false;

    static void a(String tag, String message) {
        if (a) {
            Log.d(tag, message);
        }
    }

    static void b(String tag, String message) {
        if (a) {
            Log.i(tag, message);
        }
    }

    static void c(String tag, String message) {
        if (a) {
            Log.w(tag, message);
        }
    }
}
