/*
 * Stand-in for the Firebase Crashlytics SDK, used because the real library needs Google's
 * build plugins and servers and does not start under Robolectric. Here, logs, custom keys and
 * exceptions are written to android.util.Log (tag "Crashlytics"); custom keys and the last
 * user id are also kept in memory so tests can read back what the app recorded. Nothing is
 * sent anywhere. This is not the vendor's code; only the members the app calls exist.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class FirebaseCrashlytics {

    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final Map<String, Object> customKeys = new LinkedHashMap<>();
    private String userId;

    private FirebaseCrashlytics() { }

    /** The process-wide instance. */
    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /**
     * Goes only to Logcat, while the real SDK also keeps these lines and attaches them to the next
     * crash report.
     */
    public void log(String message) {
        Log.i(TAG, "log: " + message);
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, "recordException: " + throwable, throwable);
    }

    /** Nothing is queued in this stand-in, so this only logs. */
    public void sendUnsentReports() {
        Log.d(TAG, "sendUnsentReports");
    }

    public void setUserId(String id) {
        synchronized (this) {
            userId = id;
        }
        Log.d(TAG, "setUserId: " + id);
    }

    public void setCustomKey(String key, String value) {
        putKey(key, value);
    }

    public void setCustomKey(String key, int value) {
        putKey(key, value);
    }

    public void setCustomKey(String key, long value) {
        putKey(key, value);
    }

    public void setCustomKey(String key, boolean value) {
        putKey(key, value);
    }

    public void setCustomKey(String key, double value) {
        putKey(key, value);
    }

    public void setCustomKey(String key, float value) {
        putKey(key, value);
    }

    /**
     * Read-back helper (not part of the real API): a snapshot of the custom keys set so far, in
     * first-set order, each value boxed as passed (String, Integer, Long, Boolean, Double,
     * Float; a String value may be null). Later calls with the same key overwrite the value.
     */
    public synchronized Map<String, Object> getCustomKeys() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(customKeys));
    }

    /** Read-back helper (not part of the real API): the last id passed to setUserId, or null. */
    public synchronized String getUserId() {
        return userId;
    }

    /**
     * Every key is kept, with its full value, while the real SDK keeps at most 64 custom keys and
     * cuts each value to 1 kB.
     */
    private void putKey(String key, Object value) {
        if (key == null) {
            Log.w(TAG, "setCustomKey ignored: null key");
            return;
        }
        synchronized (this) {
            customKeys.put(key, value);
        }
        Log.d(TAG, "setCustomKey: " + key + "=" + value);
    }
}
