/*
 * Drives the TV login screens under Robolectric against a local test backend: the short-code
 * screen, which shows a six-character code for a phone to approve, and the e-mail screen with its
 * blank checks, server refusals, device-limit path and recovery view. setUp provisions the app so
 * that its control and middleware calls reach that backend, and every screen is opened through the
 * shared Screens helper so tearDown can close it again. A phone approval is played by a plain HTTP
 * POST from the test itself. Results are read from widgets, toasts, dialogs, the next started
 * activity, saved preferences and the backend's device list, with waitFor used wherever the answer
 * depends on a network reply.
 */
package com.welvetro.access;

import static com.welvetro.access.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.welvetro.access.activities.AllDeviceActivity;
import com.welvetro.access.activities.LoginActivity;
import com.welvetro.access.activities.ShortCodeLoginActivity;
import com.welvetro.access.comman.Constants;
import com.welvetro.access.model.provisioning.ProvisioningModel;
import com.welvetro.access.preference.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import stub.BackendStub;

/** Login by short code and by e-mail, and what hangs on it, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    /**
     * Replaced in every setUp; request paths such as "api/shortcode/approve" are appended to its
     * baseUrl with no separator added.
     */
    private BackendStub backend;
    /**
     * Records each screen opened through it, which is what lets tearDown close them all.
     */
    private final TestSupport.Screens screens = new TestSupport.Screens();

    /** Closes the screens a test opened, so a short code cached by one test is not shown in the next. */
    @org.junit.After
    public void tearDown() {
        screens.closeAll();
    }

    @Before
    public void setUp() throws Exception {
        // Taken before provisioning because the provisioning JSON below embeds this backend's base
        // URL.
        backend = TestSupport.backend();
        TestSupport.asTv();
        android.content.Context app = RuntimeEnvironment.getApplication();
        String base = backend.baseUrl();
        // Control and middleware are baseUrl plus "control" and "middleware", so every call the
        // login screens make goes to the test backend.
        AppPreferences.saveProvision(app, new Gson().fromJson("{\"init_status\":\"success\",\"init_name\":\"Welvetro Midtown\","
                + "\"init_id\":[{\"id\":\"101\"}],\"region_id\":\"10\",\"franchise\":\"welvetro\",\"control\":\"" + base + "control\","
                + "\"middleware\":\"" + base + "middleware\"}", ProvisioningModel.class));
        TestSupport.styleFrom("style.json");
    }

    /** The call a phone makes to approve the code shown on the TV. */
    private int approve(String code, String user, String password) throws Exception {
        // Plays the phone's side of the short-code flow: a form POST the TV app never sees, so the
        // screen can only learn of the approval from the backend.
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "api/shortcode/approve").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // Only the user name is URL-encoded; the code and password go in raw, so they must contain
        // no form-reserved characters, which holds for the values these tests pass.
        String body = "short_code=" + code + "&username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + password;
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Returns the status without reading the body; phoneApprovalLogsInAndWelcomes expects 200
        // for an accepted approval.
        return c.getResponseCode();
    }

    /**
     * Peeks without consuming, so a later getNextStartedActivity still sees the same intent;
     * returns "" when nothing was started, which lets waits test isEmpty().
     */
    private static String started(Activity activity) {
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        return intent == null || intent.getComponent() == null ? "" : intent.getComponent().getClassName();
    }

    /**
     * Returns only once the code view holds exactly six characters, meaning a code has come back
     * from the backend, so callers can read it straight away.
     */
    private ShortCodeLoginActivity shortCodeScreen() {
        ShortCodeLoginActivity activity = screens.open(ShortCodeLoginActivity.class, null);
        TextView code = activity.findViewById(R.id.shortCodeTV);
        waitFor("a short code", () -> code.getText().length() == 6);
        return activity;
    }

    /**
     * Presses login once and returns without waiting; blank strings are passed through unchanged,
     * which is how the blank checks get tested.
     */
    private LoginActivity login(String user, String password) {
        LoginActivity activity = screens.open(LoginActivity.class, null);
        ((EditText) activity.findViewById(R.id.edtUsername)).setText(user);
        ((EditText) activity.findViewById(R.id.edtPassword)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
        return activity;
    }

    /**
     * A code expired on the backend must be noticed by the screen itself, which then shows a
     * different six-character code.
     */
    @Test
    public void shortCodeShowsCodeAndRenewsAnExpiredOne() {
        ShortCodeLoginActivity activity = shortCodeScreen();
        TextView code = activity.findViewById(R.id.shortCodeTV);
        String first = code.getText().toString();
        // The countdown and the QR image are awaited before the expiry so that both are known to
        // have been shown for the first code.
        waitFor("the countdown", () -> ((TextView) activity.findViewById(R.id.txtExpiresIn)).getText().toString().contains("Expires in"));
        waitFor("the QR code", () -> ((ImageView) activity.findViewById(R.id.qr_code_image)).getDrawable() != null);
        backend.expire(first);
        waitFor("a new code", () -> code.getText().length() == 6 && !code.getText().toString().equals(first));
    }

    @Test
    public void phoneApprovalLogsInAndWelcomes() throws Exception {
        // Emptied first so that the last wait proves this login filled the static genre list
        // again.
        com.welvetro.access.fragment.YFFragment.genreModelLst.clear();
        ShortCodeLoginActivity activity = shortCodeScreen();
        String code = ((TextView) activity.findViewById(R.id.shortCodeTV)).getText().toString();
        // After the backend accepts the approval the TV side reacts on its own; nothing else is
        // triggered from here.
        assertEquals(200, approve(code, "jane@example.com", "secret1"));
        TextView welcome = activity.findViewById(R.id.txtUserName);
        waitFor("the welcome", () -> welcome.getText().toString().equals("Welcome back, Jane!"));
        waitFor("the home screen", () -> !started(activity).isEmpty());
        // loadPrefs reads 0 before a login (see the refusal test) and 1 after one.
        assertEquals(1, AppPreferences.loadPrefs(activity));
        assertTrue(AppPreferences.loadToken(activity).startsWith("auth="));
        assertEquals("jane@example.com", AppPreferences.getUserData(activity).getEmail());
        // The login registers this TV's id, as MasterActivity reports it, among the account's
        // active devices on the backend.
        assertTrue(backend.activeDevices("jane@example.com").contains(MasterDevice.id()));
        // The login's emptied guide starts again from the default generations (deactive's fallback is 1).
        assertEquals(0, com.welvetro.access.database.DbManager.getInstance().getDeActiveGeneration());
        waitFor("the genre names", () -> !com.welvetro.access.fragment.YFFragment.genreModelLst.isEmpty());
    }

    @Test
    public void shortCodeLoginOfALockedAccountSaysSo() throws Exception {
        // The locked account's refusal reaches the short-code screen as a toast carrying the
        // backend's message, not as a dialog.
        ShortCodeLoginActivity activity = shortCodeScreen();
        String code = ((TextView) activity.findViewById(R.id.shortCodeTV)).getText().toString();
        approve(code, "locked@example.com", "secret2");
        waitFor("the locked toast", () -> "Your account is locked.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void emailLoginChecksBlanksAndShowsTheServersRefusal() {
        // Both fields blank: the user-name check runs first and toasts at once, with no network
        // call, so no wait is needed.
        LoginActivity activity = login("", "");
        assertEquals(activity.getString(R.string.blank_user_name), ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.edtUsername)).setText("jane@example.com");
        activity.findViewById(R.id.btnLogin).performClick();
        assertEquals(activity.getString(R.string.blank_password), ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.edtPassword)).setText("wrong");
        activity.findViewById(R.id.btnLogin).performClick();
        // Only once both fields are filled does a request go out, so the refusal toast needs a
        // wait.
        waitFor("the refusal", () -> "Invalid user name or password.".equals(ShadowToast.getTextOfLatestToast()));
        // A refused login leaves the logged-in value at 0.
        assertEquals(0, AppPreferences.loadPrefs(activity));
    }

    @Test
    public void emailLoginSetsUpTheSessionAndOpensTheHome() {
        com.welvetro.access.fragment.YFFragment.genreModelLst.clear();
        LoginActivity activity = login("jane@example.com", "secret1");
        waitFor("the home screen", () -> !started(activity).isEmpty());
        assertEquals(activity.getString(R.string.successful_logged_in), ShadowToast.getTextOfLatestToast());
        // Compared by class name because the started intent carries only its component.
        assertEquals("com.welvetro.access.activities.YFActivity", started(activity));
        assertEquals(1, AppPreferences.loadPrefs(activity));
        // Skin id and skin type are saved as strings; the type matches the franchise given in
        // setUp's provisioning.
        assertEquals("1", AppPreferences.getPrefs(activity, Constants.SKINID));
        assertEquals("welvetro", AppPreferences.getPrefs(activity, Constants.SKINType));
        assertEquals(1, AppPreferences.loadFilter(activity));
        assertFalse(AppPreferences.getPrefs(activity, "SUBSCRIPTION").isEmpty());
        // The login screen finishes itself once it has started the home screen.
        assertTrue(activity.isFinishing());
        waitFor("the genre names", () -> !com.welvetro.access.fragment.YFFragment.genreModelLst.isEmpty());
    }

    @Test
    public void deviceLimitLeadsToTheDeviceListWhereAnotherDeviceIsLoggedOut() {
        // This account is at its device limit, so login leads to the device list instead of the
        // home screen.
        LoginActivity activity = login("full@example.com", "secret3");
        waitFor("the device list", () -> started(activity).equals(AllDeviceActivity.class.getName()));
        // Consumes the intent that started() only peeked, and reuses it to open the device list so
        // its userName and deviceId extras carry over.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("full@example.com", intent.getStringExtra("userName"));
        assertNotNull(intent.getStringExtra("deviceId"));

        AllDeviceActivity devices = screens.open(AllDeviceActivity.class, intent);
        // A one-element array lets the waiting lambda hand the found view back out.
        TextView[] row = new TextView[1];
        waitFor("the other device's row", () -> {
            row[0] = findText(devices.getWindow().getDecorView(), "OTHERBOX");
            return row[0] != null;
        });
        ((View) row[0].getParent()).performClick();
        waitFor("the home screen", () -> !started(devices).isEmpty());
        // Picking the other device logs it out on the backend and lets this TV in, as the saved
        // logged-in value then shows.
        assertFalse(backend.activeDevices("full@example.com").contains("YONDOO.OTHERBOX"));
        assertEquals(1, AppPreferences.loadPrefs(devices));
    }

    @Test
    public void lockedAccountShowsUnableToLoginDialog() {
        LoginActivity activity = login("locked@example.com", "secret2");
        // On the e-mail screen a locked account gets a dialog titled with unable_login, whose
        // message is the backend's text.
        waitFor("the dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.dialogTitle);
        assertEquals(activity.getString(R.string.unable_login), title.getText().toString());
        assertEquals("Your account is locked.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogMessage)).getText().toString());
    }

    @Test
    public void recoveryShowsQrAndControlUrl() {
        LoginActivity activity = screens.open(LoginActivity.class, null);
        activity.findViewById(R.id.btnRecover).performClick();
        // Recovery swaps the login form for its own layout without starting a new screen.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutRecover).getVisibility());
        assertEquals(backend.baseUrl().replace("http://", "") + "control/login",
                ((TextView) activity.findViewById(R.id.txtQRCodeUrl)).getText().toString());
        waitFor("the QR code", () -> ((ImageView) activity.findViewById(R.id.qr_code_image)).getDrawable() != null);
        // Back on the recovery layout returns to the login form rather than leaving the screen.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutLogin).getVisibility());
    }

    @Test
    public void tryAgainAfterAnErrorGetsACode() {
        String domain = com.welvetro.access.comman.MyApplication.API_SUPPORT_DOMAIN;
        // API_SUPPORT_DOMAIN is a static, so pointing it at an unknown path makes the first code
        // request fail and show the error layout.
        com.welvetro.access.comman.MyApplication.API_SUPPORT_DOMAIN = domain + "unknown/";
        ShortCodeLoginActivity activity = screens.open(ShortCodeLoginActivity.class, null);
        waitFor("the error screen", () -> activity.findViewById(R.id.layError).getVisibility() == View.VISIBLE);
        // Put back before Try Again, so the retry reaches the working endpoint and later tests see
        // the normal domain.
        com.welvetro.access.comman.MyApplication.API_SUPPORT_DOMAIN = domain;
        activity.findViewById(R.id.btnTryAgain).performClick();
        TextView code = activity.findViewById(R.id.shortCodeTV);
        waitFor("a short code", () -> code.getText().length() == 6);
    }

    /**
     * Depth-first search for a TextView whose text equals the given string exactly; returns the
     * first match in child order, or null when there is none.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static final class MasterDevice {
        static String id() {
            // The id this TV registers with the backend is the one MasterActivity reports, which
            // the approval test looks for among the active devices.
            return com.welvetro.access.activities.MasterActivity.getDeviceID();
        }
    }
}
