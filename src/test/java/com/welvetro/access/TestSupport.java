package com.welvetro.access;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.function.BooleanSupplier;

import stub.BackendStub;

/** Runs the backend stand-in on the port the build names, and waits for the app's answers. */
public final class TestSupport {

    private static BackendStub backend;

    private TestSupport() {
    }

    public static synchronized BackendStub backend() {
        if (backend == null) {
            int port = URI.create(System.getProperty("welvetro.api")).getPort();
            backend = BackendStub.start(port, "stubs/data");
            // The app loads images over https: trust the stand-in's image certificate.
            System.setProperty("javax.net.ssl.trustStore", backend.trustStore().toString());
            System.setProperty("javax.net.ssl.trustStorePassword", BackendStub.trustStorePassword());
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        return backend;
    }

    /** The app runs on a TV: the launcher checks for the leanback feature. */
    public static void asTv() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
    }

    /** Runs the main looper until the condition holds, while the app talks to the stand-in. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
