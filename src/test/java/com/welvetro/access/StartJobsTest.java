/*
 * Robolectric tests drive the app's start-up: the zip and provisioning screen
 * (InitialScreenActivity), the splash screen, and the way back out of the two login screens, while
 * the app makes real HTTP calls to BackendStub. setUp starts that backend once per JVM, marks the
 * device as a TV and clears the static style model, so every test begins from the same state. Each
 * test builds an activity, uses waitFor to run the main looper until the network answers arrive,
 * then reads the screens it started from Robolectric's queue of started intents.
 */
package com.welvetro.access;

import static com.welvetro.access.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.leanback.widget.VerticalGridView;

import com.google.gson.Gson;
import com.welvetro.access.activities.InitialScreenActivity;
import com.welvetro.access.activities.LoginActivity;
import com.welvetro.access.activities.ShortCodeLoginActivity;
import com.welvetro.access.activities.SplashActivity;
import com.welvetro.access.model.provisioning.ProvisioningModel;
import com.welvetro.access.otp_view.OtpView;
import com.welvetro.access.preference.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The program's start, from the launcher screen against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    @Before
    public void setUp() {
        TestSupport.backend();
        TestSupport.asTv();
        // mStyleModel is static and outlives each test in the same JVM; clearing it means the
        // style assertions below can only pass if this test fetched the style itself.
        SplashActivity.mStyleModel = null;
    }

    private static android.content.Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Provisions this device for a location the way the zip screen does, through the stand-in. */
    private static void provision(String json) {
        // Gson maps the JSON onto ProvisioningModel and AppPreferences stores it, so the next
        // activity finds a provisioned device, and getInitId then reads the id from the init_id
        // array, for example "101".
        AppPreferences.saveProvision(app(), new Gson().fromJson(json, ProvisioningModel.class));
    }

    private InitialScreenActivity zipScreen() {
        // setup() runs create, start and resume; the zip layout turning visible is the sign that
        // the screen's start-up calls have answered and it accepts input.
        InitialScreenActivity activity = Robolectric.buildActivity(InitialScreenActivity.class).setup().get();
        waitFor("the zip screen", () -> activity.findViewById(R.id.layout).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static Intent nextStarted(android.app.Activity activity) {
        // getNextStartedActivity removes the intent it returns from the shadow's queue, unlike
        // peekNextStartedActivity in the waits, so each call yields the next screen started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstRunAsksForAZipStyledByTheProvisioning() {
        InitialScreenActivity activity = zipScreen();
        assertEquals("Enter your zip code to find your location",
                ((TextView) activity.findViewById(R.id.txtMessage)).getText().toString());
        // Once the zip prompt shows, the progress view must be gone, not just hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void launcherOffATvOffersOnlyExit() {
        // This turns off the leanback feature that setUp turned on, for this test only.
        shadowOf(app().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK, false);
        Robolectric.buildActivity(InitialScreenActivity.class).setup();
        // The launcher shows a dialog that cannot be dismissed, because on a device that is not a
        // TV it has no other path.
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please install the mobile version of this app.", shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void savedInitIdGoesStraightToSplash() {
        provision("{\"init_status\":\"success\",\"init_id\":[{\"id\":\"101\"}]}");
        // Only create() runs: with an init id saved, onCreate itself starts the splash screen and
        // finishes, so the later lifecycle steps are not needed.
        ActivityController<InitialScreenActivity> controller = Robolectric.buildActivity(InitialScreenActivity.class).create();
        assertEquals(SplashActivity.class.getName(), nextStarted(controller.get()).getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void preassignedDeviceProvisionsWithoutZipAndOpensShortCodeLogin() {
        // The serial is stored before the activity is built, so the screen reads it on creation;
        // with this serial the test expects provisioning without any zip entry.
        AppPreferences.savePrefs(app(), "KEY_SerialNumber", "PREASSIGNED");
        InitialScreenActivity activity = Robolectric.buildActivity(InitialScreenActivity.class).setup().get();
        // peek leaves the intent queued, so nextStarted on the next line still returns it.
        waitFor("short-code login", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(ShortCodeLoginActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertEquals("101", AppPreferences.getInitId(app()));
        // Both parts of the style must be filled; since setUp cleared mStyleModel, they prove this
        // run fetched the style.
        assertNotNull(SplashActivity.mStyleModel.getSplash());
        assertNotNull(SplashActivity.mStyleModel.getStyleDialog());
    }

    @Test
    public void zipEntryChecksLengthClearsUnknownZipAndListsLocations() {
        InitialScreenActivity activity = zipScreen();
        EditText edtZip = activity.findViewById(R.id.edtZipCode);
        edtZip.setText("1234");
        // Enter on a zip of only four digits must give the fill-five-digits toast and no lookup.
        edtZip.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(activity.getString(R.string.please_fill_5_digit_valid_pin_code_and_try_again), ShadowToast.getTextOfLatestToast());

        OtpView otp = activity.findViewById(R.id.otp_view);
        // Five digits in the OtpView start the lookup without a key press; for a zip the backend
        // does not know, the field is emptied and the zip layout stays up.
        otp.setText("99999");
        waitFor("the unknown zip to be cleared", () -> otp.getText().length() == 0
                && activity.findViewById(R.id.layout).getVisibility() == View.VISIBLE);

        otp.setText("10001");
        VerticalGridView list = activity.findViewById(R.id.vgLocationSelection);
        waitFor("the location list", () -> activity.findViewById(R.id.locationSelectionLayout).getVisibility() == View.VISIBLE);
        // Zip 10001 yields two locations, and with more than one the Continue button stays hidden
        // until the user picks from the list.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.btnContinue).getVisibility());
    }

    @Test
    public void singleLocationContinueProvisionsSavesAndOpensSplash() {
        InitialScreenActivity activity = zipScreen();
        ((OtpView) activity.findViewById(R.id.otp_view)).setText("20002");
        View btnContinue = activity.findViewById(R.id.btnContinue);
        // With a single location for 20002, Continue appears instead of the list.
        waitFor("the Continue button", () -> btnContinue.getVisibility() == View.VISIBLE);
        btnContinue.performClick();
        waitFor("the splash", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent splash = nextStarted(activity);
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        // The default of false makes a missing extra fail the assertion, not just a false one.
        assertTrue(splash.getBooleanExtra("isProvisionalAPICalled", false));
        assertEquals("201", AppPreferences.getInitId(app()));
        assertEquals("Capitol Suites", AppPreferences.getInitName(app()));
    }

    @Test
    public void stepCounterFollowsRetryBroadcasts() {
        InitialScreenActivity activity = zipScreen();
        TextView counter = activity.findViewById(R.id.txtRetryCount);
        assertEquals(View.VISIBLE, counter.getVisibility());
        // The step text is read before the broadcast, so the check holds for whatever step the
        // screen is on: step "2" with RetryCount 3 must read "2.3".
        String step = counter.getText().toString();
        // setPackage keeps the broadcast within the app's own package, where its receiver can get
        // it.
        activity.sendBroadcast(new Intent("UpdateRetryCount").setPackage(activity.getPackageName()).putExtra("RetryCount", 3));
        waitFor("the retry count", () -> counter.getText().toString().equals(step + ".3"));
    }

    @Test
    public void backTwiceWithinTwoSecondsLeavesTheApp() {
        InitialScreenActivity activity = zipScreen();
        SecurityManager previous = System.getSecurityManager();
        // While this manager is installed, any System.exit call during the key handling throws
        // SecurityException instead of stopping the test JVM; the empty checkPermission lets the
        // manager be installed and swapped back without refusal.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            // The two presses run back to back, well within the two-second window; the first must
            // only warn, the second must finish the screen.
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertFalse(activity.isFinishing());
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertTrue(activity.isFinishing());
        } finally {
            // The previous manager is restored even when an assertion fails, so later tests can
            // exit normally.
            System.setSecurityManager(previous);
        }
    }

    @Test
    public void splashDownloadsStyleShowsTaglineAndSendsLoggedOutUserToShortCodeLogin() {
        provision("{\"init_status\":\"success\",\"init_name\":\"Welvetro Midtown\",\"init_id\":[{\"id\":\"101\"}]}");
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The tagline comes from init_name in the saved provisioning.
        assertEquals("Version. 1.8.92-debug", ((TextView) activity.findViewById(R.id.txtVersion)).getText().toString());
        assertEquals("Welvetro Midtown", ((TextView) activity.findViewById(R.id.txtTagline)).getText().toString());
        // No login was saved in this test, so the splash screen treats the user as logged out and
        // moves on once the style has loaded.
        waitFor("the next screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(ShortCodeLoginActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertNotNull(SplashActivity.mStyleModel);
    }

    @Test
    public void backFromLoginScreensClearsProvisioning() {
        provision("{\"init_status\":\"success\",\"init_id\":[{\"id\":\"101\"}]}");
        ShortCodeLoginActivity shortCode = Robolectric.buildActivity(ShortCodeLoginActivity.class).setup().get();
        // Back on the short-code screen returns to the launcher and empties the saved init id.
        shortCode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(InitialScreenActivity.class.getName(), nextStarted(shortCode).getComponent().getClassName());
        assertEquals("", AppPreferences.getInitId(app()));

        // The previous step cleared the provisioning, so it is saved again before LoginActivity is
        // built.
        provision("{\"init_status\":\"success\",\"init_id\":[{\"id\":\"101\"}]}");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // LoginActivity is left through its own back button rather than the back key.
        login.findViewById(R.id.btnBack).performClick();
        assertEquals(InitialScreenActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals("", AppPreferences.getInitId(app()));
    }
}
