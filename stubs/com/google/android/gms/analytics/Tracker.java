/*
 * Stand-in for Google Analytics' tracker (not served here; nothing is sent anywhere): it keeps
 * every hit it is given.
 */
package com.google.android.gms.analytics;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Tracker {

    public final List<Map<String, String>> sent = new CopyOnWriteArrayList<>();

    public void send(Map<String, String> hit) {
        sent.add(hit);
    }
}
