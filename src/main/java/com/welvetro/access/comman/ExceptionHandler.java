/*
 * Two static entry points pass an exception to Crashlytics; only recordException also writes it to
 * the log first.
 */
package com.welvetro.access.comman;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/** Sends caught exceptions to the crash reports and the log. */
public class ExceptionHandler {

    public static void recordException(Exception e) {
        Logger.e("Recorded exception", e);
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    public static void handleException(Exception e) {
        FirebaseCrashlytics.getInstance().recordException(e);
    }
}
