/*
 * Stand-in for the Firebase Analytics SDK, used because the real library needs Google's build
 * plugins and servers and does not start under Robolectric. Here, events and the user id are
 * written to android.util.Log (tag "Analytics"); event names and the last user id are also kept
 * in memory so tests can read back what the app recorded. Nothing is sent anywhere. This is not
 * the vendor's code; only the members the app calls exist.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {

    private static final String TAG = "Analytics";
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private final List<String> loggedEvents = new ArrayList<>();
    private String userId;

    private FirebaseAnalytics() { }

    /** The process-wide instance; the context is not used. */
    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Any name is recorded here, null included, while the real SDK accepts only names of up to 40
     * letters, digits and underscores that start with a letter, and drops the rest.
     */
    public void logEvent(String name, Bundle params) {
        synchronized (this) {
            loggedEvents.add(name);
        }
        Log.i(TAG, "logEvent: " + name + " " + describe(params));
    }

    public void setUserId(String id) {
        synchronized (this) {
            userId = id;
        }
        Log.d(TAG, "setUserId: " + id);
    }

    /**
     * Read-back helper (not part of the real API): a snapshot of the names passed to logEvent,
     * oldest first, including repeats.
     */
    public synchronized List<String> getLoggedEvents() {
        return Collections.unmodifiableList(new ArrayList<>(loggedEvents));
    }

    /** Read-back helper (not part of the real API): the last id passed to setUserId, or null. */
    public synchronized String getUserId() {
        return userId;
    }

    @SuppressWarnings("deprecation")
    private static String describe(Bundle params) {
        if (params == null) {
            return "{}";
        }
        StringBuilder sb = new StringBuilder("{");
        for (String key : params.keySet()) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(key).append('=').append(params.get(key));
        }
        return sb.append('}').toString();
    }
}
