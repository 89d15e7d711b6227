/*
 * Stand-in for the Crashlytics crash reporter (not served here): it keeps the custom keys it is
 * given, so the host can read them.
 */
package com.crashlytics.android;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Crashlytics {

    public static final Map<String, String> keys = new ConcurrentHashMap<>();

    public static void setString(String key, String value) {
        keys.put(key, value);
    }
}
