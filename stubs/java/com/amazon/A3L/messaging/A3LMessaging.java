/*
 * Stand-in for the Amazon A3L messaging SDK, which no package registry serves. Here init answers
 * at once with a token derived from the device's ANDROID_ID (stable per device), delivered on
 * the main looper; getCurrentPlatform reports "ADM_PLATFORM" on Amazon devices (the value the
 * app compares against) and "FCM_PLATFORM" otherwise. No network, no registration. This is not
 * the vendor's code.
 */
package com.amazon.A3L.messaging;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.amazon.A3L.messaging.exception.PlatformNotSupportedException;
import com.amazon.A3L.messaging.registration.InitCallbackResponse;
import com.amazon.A3L.messaging.registration.OnInitCallback;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class A3LMessaging {

    private A3LMessaging() { }

    /**
     * Builds the response on the calling thread and posts callback.onReady to the main looper,
     * so the callback runs after the caller's current main-thread work (e.g. after onCreate).
     * The token is "a3l-" plus a name-based UUID of ANDROID_ID ("unknown" when the id is
     * unavailable). A null context gives an unsuccessful response with a null token; a null
     * callback is ignored. Never actually throws PlatformNotSupportedException.
     */
    public static void init(Context context, OnInitCallback callback) throws PlatformNotSupportedException {
        if (callback == null) {
            return;
        }
        final InitCallbackResponse response = context == null
                ? new InitCallbackResponse(false, null)
                : new InitCallbackResponse(true, tokenFor(context));
        new Handler(Looper.getMainLooper()).post(() -> callback.onReady(response));
    }

    /** "ADM_PLATFORM" when Build.MANUFACTURER is "Amazon" (any case), else "FCM_PLATFORM". */
    public static String getCurrentPlatform(Context context) {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER) ? "ADM_PLATFORM" : "FCM_PLATFORM";
    }

    private static String tokenFor(Context context) {
        String androidId = null;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (RuntimeException ignored) {
            // fall through to the fixed seed
        }
        if (androidId == null || androidId.isEmpty()) {
            androidId = "unknown";
        }
        return "a3l-" + UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8));
    }
}
