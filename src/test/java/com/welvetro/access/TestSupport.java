/*
 * Helpers shared by the Robolectric tests: they start BackendStub once per JVM, drive the main
 * looper while the app's network calls finish, and reproduce the app's own steps for sign-in,
 * subscription, style, WorkManager and guide download. Most helpers call into the app (APIClient,
 * MyApplication, MasterActivity, DbManager), then block in waitFor until a callback flag or saved
 * preference shows the work has ended. State shared across tests lives in statics: the backend
 * here, and in the app SplashActivity.mStyleModel and the WorkManager singleton, which callers
 * reset explicitly. Screens records the activities a test builds, so its @After can tear them down
 * along with any stray windows.
 */
package com.welvetro.access;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.work.impl.WorkManagerImpl;

import com.google.gson.Gson;

import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.activities.SplashActivity;
import com.welvetro.access.comman.Constants;
import com.welvetro.access.comman.MyApplication;
import com.welvetro.access.database.DbManager;
import com.welvetro.access.model.style.StyleModel;
import com.welvetro.access.network.APIClient;
import com.welvetro.access.preference.AppPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.BackendStub;

/**
 * Runs the backend stand-in on the port the build names, and waits for the app's answers; the
 * set-up the test classes share (session, style, subscription, guide download, WorkManager).
 */
public final class TestSupport {

    /**
     * Created on the first call to backend() and kept for the rest of the JVM, so every test class
     * shares one server.
     */
    private static BackendStub backend;

    private TestSupport() {
    }

    /**
     * synchronized so that parallel first calls cannot start two servers on the same port.
     */
    public static synchronized BackendStub backend() {
        if (backend == null) {
            // The port comes from the welvetro.api system property; without it URI.create gets
            // null and throws, so the build must set it.
            int port = URI.create(System.getProperty("welvetro.api")).getPort();
            backend = BackendStub.start(port, "stubs/data");
            // The app loads images over https: trust the stand-in's image certificate.
            System.setProperty("javax.net.ssl.trustStore", backend.trustStore().toString());
            // These properties must be set before the first https connection in the JVM, because
            // the default SSL context reads them only once, when it is first built.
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
        // The deadline is 20 seconds of wall-clock time, since the answers come from real sockets,
        // not from the paused looper clock.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Idling advances the looper's clock by 50 ms and runs due tasks such as posted
            // callbacks; the real 20 ms sleep gives the network threads time to deliver.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** A request to the stand-in: a POST of the form when there is one, else a GET; the token goes as the auth cookie. */
    public static String http(String path, String form, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend().baseUrl() + path).openConnection();
        // With a null token no cookie is sent; the header carries the same "auth=" form that
        // auth() stores.
        if (token != null) {
            c.setRequestProperty("Cookie", "auth=" + token);
        }
        // With a null form the connection keeps HttpURLConnection's default GET.
        if (form != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Reading getInputStream throws IOException for an error status, so a refused call fails
        // the test instead of returning a body.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The user's form for the stand-in's auth and login calls, from this device. */
    public static String credentials(String user, String password) throws Exception {
        // The device id comes from MasterActivity, so the backend sees the same device the app
        // reports.
        return "username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + password + "&device_id=" + MasterActivity.getDeviceID();
    }

    /** Signs the user in at the stand-in (auth only) and keeps the token as the app does; returns the token. */
    public static String auth(String user, String password) throws Exception {
        // The auth call's body is the token itself; it is sent with no cookie because none exists
        // yet.
        String token = http("middleware/apiv2/auth", credentials(user, password), null);
        // The preference keeps the "auth=" prefix while the method returns the bare token, which
        // http() expects.
        AppPreferences.savePrefs(RuntimeEnvironment.getApplication(), Constants.LOGIN_TOKEN, "auth=" + token);
        return token;
    }

    /** A full login at the stand-in (auth, then login), kept as the login screen keeps it; returns the token. */
    public static String login(String user, String password) throws Exception {
        String token = auth(user, password);
        // The login call sends the token from auth as its cookie; its response is not read.
        http("middleware/apiv2/login", credentials(user, password), token);
        Context app = RuntimeEnvironment.getApplication();
        // LOGIN_PREF set to 1 and the user name are what the login screen saves after a full
        // login.
        AppPreferences.savePrefs(app, Constants.LOGIN_PREF, 1);
        AppPreferences.savePrefs(app, Constants.LOGIN_USERNAME, user);
        return token;
    }

    /** Fetches the account's subscription as the app does after login, and waits for the answer. */
    public static void checkSubscription() {
        // A one-element array, because the anonymous callback can only change a final variable
        // through its contents.
        boolean[] done = {false};
        MyApplication.getInstance().checkSubscription(new APIClient.APICallback() {
            @Override
            public void onSuccess(String response) {
                done[0] = true;
            }

            @Override
            public void onFailure(String error, int code, String url) {
                // A failure also ends the wait: the test only needs the call to finish, not to
                // succeed.
                done[0] = true;
            }
        });
        waitFor("the subscription", () -> done[0]);
    }

    /** Fetches the location's style as the splash screen does, and waits for it. */
    public static void loadStyle() {
        // Cleared first, so a model from an earlier test cannot satisfy the wait below.
        SplashActivity.mStyleModel = null;
        boolean[] styled = {false};
        APIClient.getStyle(RuntimeEnvironment.getApplication(), new APIClient.StyleCallback() {
            @Override
            public void onSuccess() {
                styled[0] = true;
            }

            @Override
            public void onRetry(int retryCount) {
            }
        });
        // Both the callback and the static model are checked, since the model must be in place for
        // the screens that read it; onRetry is ignored, so retries just keep the wait going.
        waitFor("the style", () -> styled[0] && SplashActivity.mStyleModel != null);
    }

    /** The style the splash screen would fetch, read from the stand-in's data file. */
    public static void styleFrom(String file) throws Exception {
        // The path is relative to the working directory, the same data folder that backend()
        // passes to BackendStub.
        SplashActivity.mStyleModel = new Gson().fromJson(new String(Files.readAllBytes(Paths.get("stubs/data/" + file)),
                StandardCharsets.UTF_8), StyleModel.class);
        // The dialog style is copied from the globals onto the model, so code that calls
        // getStyleDialog finds it filled.
        SplashActivity.mStyleModel.setStyleDialog(SplashActivity.mStyleModel.getGlobals().getStyleDialog());
    }

    /** WorkManager is a process singleton: lets it start again with this test's application. */
    public static void resetWorkManager() throws Exception {
        // Reflection clears the static default instance so the next WorkManager initialisation
        // binds to this test's application, not a previous one; call it before anything touches
        // WorkManager in the test.
        java.lang.reflect.Field defaultInstance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        defaultInstance.setAccessible(true);
        defaultInstance.set(null, null);
        WorkManagerImpl.setDelegate(null);
    }

    /** The device is online: tells WorkManager's network listeners, as the system would (true, for conditions). */
    public static boolean online() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The capabilities mark the network as internet, validated, unrestricted and Wi-Fi, which
        // covers a connected-network constraint.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        Network network = cm.getActiveNetwork();
        // The callbacks are copied first, because a callback may register or unregister others
        // while it runs and change the list being iterated.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            callback.onAvailable(network);
            callback.onCapabilitiesChanged(network, caps);
        }
        // Always true, so it can serve as a waitFor condition that keeps announcing the network on
        // every poll.
        return true;
    }

    /** The guide download chain has ended with the generation swap (the device kept online meanwhile). */
    public static boolean guideDownloaded() {
        // Called on each poll so that workers with network constraints that are enqueued while the
        // download runs still see a connection.
        online();
        // The download counts as done only when the flag reads "Complete" and the generation is
        // back at 0, after the swap.
        return "Complete".equals(AppPreferences.getPrefs(RuntimeEnvironment.getApplication(), Constants.IS_EPG_DOWNLOADED))
                && DbManager.getInstance().getDownloadGeneration() == 0;
    }

    /** Empties the guide database and fills it through the real download (channel list, then the events). */
    public static void downloadGuide() {
        DbManager db = DbManager.getInstance();
        // Channels and events are deleted before the default generation is created, so the
        // download starts from an empty, valid database.
        db.deleteChannelsData();
        db.deleteEventsData();
        db.createDefaultGeneration();
        MasterActivity.downloadEPGData(RuntimeEnvironment.getApplication());
        waitFor("the guide", TestSupport::guideDownloaded);
    }

    /** The screens a test opens, each built up to resumed; closeAll (in the test's @After) closes them again. */
    public static final class Screens {
        /**
         * Controllers in the order opened; closeAll clears the list so a second call does not tear
         * them down again.
         */
        private final List<ActivityController<?>> opened = new ArrayList<>();

        public <T extends Activity> T open(Class<T> type, Intent intent) {
            // setup() takes the screen to resumed and visible before it is recorded and returned.
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            opened.add(controller);
            return controller.get();
        }

        /**
         * Dismisses the dialogs still showing, then pauses, stops and destroys every screen opened
         * (one that finished itself is passed over): nothing is left to lay out while the next test starts.
         */
        public void closeAll() {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
            for (ActivityController<?> controller : opened) {
                try {
                    // A screen that finished itself can throw on these transitions; that is
                    // swallowed so the rest still close.
                    controller.pause().stop().destroy();
                } catch (RuntimeException alreadyGone) {
                    // the screen finished itself
                }
            }
            opened.clear();
            // Windows of screens built elsewhere, banners and popups go too.
            try {
                // WindowManagerGlobal is hidden from the SDK, so it and its mViews list are
                // reached by reflection; each view is removed with immediate set to true.
                Object windows = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
                java.lang.reflect.Field views = windows.getClass().getDeclaredField("mViews");
                views.setAccessible(true);
                // The list is copied because removeView takes entries out of mViews during the
                // loop.
                for (Object view : new ArrayList<>((List<?>) views.get(windows))) {
                    windows.getClass().getMethod("removeView", android.view.View.class, boolean.class).invoke(windows, view, true);
                }
            } catch (ReflectiveOperationException e) {
                // A reflective failure becomes an AssertionError, so a failed teardown cannot go
                // unnoticed.
                throw new AssertionError(e);
            }
        }
    }

    /** The cell of the event airing now (or the row's placeholder) in a guide row, scrolled into view. */
    public static android.view.View airingCell(androidx.recyclerview.widget.RecyclerView events) {
        com.welvetro.access.adapter.ChannelProgramAdapter adapter = (com.welvetro.access.adapter.ChannelProgramAdapter) events.getAdapter();
        // This pattern must match the start and end strings the events carry; an event whose times
        // do not parse is skipped.
        java.text.SimpleDateFormat time = new java.text.SimpleDateFormat("MM/dd/yyyy HH:mm:ss", java.util.Locale.ENGLISH);
        for (int i = 0; i < adapter.getItemCount(); i++) {
            com.welvetro.access.model.epg.ChannelEvent e = adapter.getItem(i);
            try {
                // An empty id marks the row's placeholder, which is accepted at once without
                // checking its times.
                if (e.getId().isEmpty() || MasterActivity.isNowInBetween(time.parse(e.getProgramstart()), time.parse(e.getProgramend()))) {
                    events.scrollToPosition(i);
                    // Idling after the scroll lets the RecyclerView lay out and bind the holder at
                    // that position before it is looked up.
                    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                    return events.findViewHolderForAdapterPosition(i).itemView;
                }
            } catch (java.text.ParseException ex) {
                // not this one
            }
        }
        // Reached only when no event in the row is airing now and the row has no placeholder.
        throw new AssertionError("no airing event in the row");
    }
}
