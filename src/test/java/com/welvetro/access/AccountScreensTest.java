/*
 * Drives the login screen and the dialogs around it under Robolectric, with the app's control and
 * middleware URLs pointed at the backend from TestSupport. Each test starts from a provisioned
 * device with init id 101 and may mark the user as logged in through preferences. It then builds
 * an activity and fires broadcasts, clicks or back presses. Results are read from the next
 * activity that an activity or the application started, from the latest toast or dialog, and from
 * saved preferences. A login flag of 0 stands for a completed logout. waitFor takes a label and a
 * condition for results that arrive after background work.
 */
package com.welvetro.access;

import static com.welvetro.access.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.leanback.widget.VerticalGridView;

import com.google.gson.Gson;
import com.welvetro.access.activities.AllDeviceActivity;
import com.welvetro.access.activities.DialogActivity;
import com.welvetro.access.activities.LoginActivity;
import com.welvetro.access.activities.ResetFranchiseActivity;
import com.welvetro.access.activities.ShortCodeLoginActivity;
import com.welvetro.access.activities.TimeZoneMismatchDialogActivity;
import com.welvetro.access.app_update.AppUpdateDialogActivity;
import com.welvetro.access.comman.Constants;
import com.welvetro.access.comman.DecoderDialog;
import com.welvetro.access.comman.DeviceInfoDialog;
import com.welvetro.access.comman.MyApplication;
import com.welvetro.access.model.provisioning.ProvisioningModel;
import com.welvetro.access.preference.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;

/** The account screens and dialogs around the login. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    private Context app;

    @Before
    public void setUp() {
        // backend() is called before provision() reads its baseUrl.
        TestSupport.backend();
        TestSupport.asTv();
        app = RuntimeEnvironment.getApplication();
        provision("101");
    }

    /**
     * Saves a successful provisioning whose control and middleware URLs sit under the backend's
     * base URL, so the app's requests go there. initId picks the location: the forced-update test
     * passes 201, while the default 101 leads to an optional prompt.
     */
    private void provision(String initId) {
        String base = TestSupport.backend().baseUrl();
        AppPreferences.saveProvision(app, new Gson().fromJson("{\"init_status\":\"success\",\"init_name\":\"Welvetro Midtown\","
                + "\"init_id\":[{\"id\":\"" + initId + "\"}],\"franchise\":\"welvetro\",\"control\":\"" + base + "control\","
                + "\"middleware\":\"" + base + "middleware\"}", ProvisioningModel.class));
    }

    /**
     * Marks a session as active purely through preferences: login flag 1 plus a saved username and
     * password, which later screens read back, as the device-list intent's userName extra shows.
     */
    private void loggedIn() {
        AppPreferences.savePrefs(app, Constants.LOGIN_PREF, 1);
        AppPreferences.savePrefs(app, Constants.LOGIN_USERNAME, "jane@example.com");
        AppPreferences.savePrefs(app, Constants.LOGIN_PASSWORD, "secret1");
    }

    /**
     * peekNextStartedActivity leaves the intent queued, so a later getNextStartedActivity can
     * still read its extras. A missing intent, or one without a component, gives an empty string,
     * so the equals checks never meet null.
     */
    private static String started(Activity activity) {
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        return intent == null || intent.getComponent() == null ? "" : intent.getComponent().getClassName();
    }

    /**
     * Logout screens are started from the application context, not from the activity in front, so
     * they are looked for on the application's queue.
     */
    private String startedByApp() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        return intent == null || intent.getComponent() == null ? "" : intent.getComponent().getClassName();
    }

    @Test
    public void sessionNoticesReachTheScreenInFront() {
        loggedIn();
        LoginActivity front = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // setPackage keeps the broadcast inside this app's package, and the msg extra becomes the
        // toast text.
        front.sendBroadcast(new Intent(Constants.MAX_DEVICE_ACTION).setPackage(app.getPackageName()).putExtra("msg", "Too many devices"));
        waitFor("the device list", () -> started(front).equals(AllDeviceActivity.class.getName()));
        assertEquals("Too many devices", ShadowToast.getTextOfLatestToast());
        // This call consumes the intent that started() only peeked at.
        assertEquals("jane@example.com", shadowOf(front).getNextStartedActivity().getStringExtra("userName"));

        front.sendBroadcast(new Intent(Constants.LOGOUT_ACTION).setPackage(app.getPackageName()));
        waitFor("the login screen", () -> startedByApp().equals(ShortCodeLoginActivity.class.getName()));
        // The login flag that loggedIn saved as 1 must now read back as 0.
        assertEquals(0, AppPreferences.loadPrefs(app));
    }

    @Test
    public void guideFromAnotherTimeZoneForcesLogout() {
        loggedIn();
        // Picks a zone that always differs from the default: a device already in Honolulu gets
        // Paris and any other gets Honolulu, so the saved guide zone cannot match.
        String other = TimeZone.getDefault().getID().equals("Pacific/Honolulu") ? "Europe/Paris" : "Pacific/Honolulu";
        AppPreferences.savePrefs(app, Constants.EPG_LAST_SYNC_TIME_ZONE, other);
        LoginActivity front = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(TimeZoneMismatchDialogActivity.class.getName(), started(front));

        TimeZoneMismatchDialogActivity dialog = Robolectric.buildActivity(TimeZoneMismatchDialogActivity.class).setup().get();
        String message = ((TextView) dialog.findViewById(R.id.dialogMessage)).getText().toString();
        // The message must name the saved zone by its short standard-time name, the form
        // getDisplayName(false, SHORT) returns.
        assertTrue(message.contains(TimeZone.getTimeZone(other).getDisplayName(false, TimeZone.SHORT)));
        dialog.getOnBackPressedDispatcher().onBackPressed();
        // Back is swallowed here: the dialog stays open, and only the OK button leads on to
        // logout.
        assertFalse(dialog.isFinishing());
        dialog.findViewById(R.id.dialogOkay).performClick();
        waitFor("the login screen", () -> startedByApp().equals(ShortCodeLoginActivity.class.getName()));
        assertEquals(0, AppPreferences.loadPrefs(app));
    }

    @Test
    public void forcedUpdatePromptReplacesTheScreenAndHidesLater() {
        provision("201");
        loggedIn();
        AppPreferences.savePrefs(app, Constants.KEY_CHECK_FOR_APP_UPDATE, true);
        LoginActivity front = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor("the update prompt", () -> started(front).equals(AppUpdateDialogActivity.class.getName()));
        Intent prompt = shadowOf(front).getNextStartedActivity();
        assertTrue(prompt.getBooleanExtra("isForceUpdate", false));
        // After launching a forced prompt, the login screen finishes itself, and the update-check
        // flag is cleared.
        waitFor("the screen to give way", front::isFinishing);
        assertFalse(AppPreferences.getBoolean(app, Constants.KEY_CHECK_FOR_APP_UPDATE));

        // Built from the same intent, so isForceUpdate reaches the dialog and the Later button is
        // hidden.
        AppUpdateDialogActivity dialog = Robolectric.buildActivity(AppUpdateDialogActivity.class, prompt).setup().get();
        assertEquals(View.GONE, dialog.findViewById(R.id.dialogLater).getVisibility());
        // Back only closes a forced prompt; the app does not go on.
        dialog.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(dialog.isFinishing());
        assertEquals(null, shadowOf(dialog).getNextStartedActivity());
    }

    @Test
    public void optionalUpdateShowsOncePerDayAndLaterContinues() {
        loggedIn();
        AppPreferences.savePrefs(app, Constants.KEY_CHECK_FOR_APP_UPDATE, true);
        LoginActivity front = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor("the update prompt", () -> started(front).equals(AppUpdateDialogActivity.class.getName()));
        Intent prompt = shadowOf(front).getNextStartedActivity();
        assertFalse(prompt.getBooleanExtra("isForceUpdate", true));

        AppUpdateDialogActivity dialog = Robolectric.buildActivity(AppUpdateDialogActivity.class, prompt).setup().get();
        dialog.findViewById(R.id.dialogLater).performClick();
        // Later moves the app on to YFActivity and closes the prompt.
        assertEquals("com.welvetro.access.activities.YFActivity", shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
        assertTrue(dialog.isFinishing());

        // Setting the flag again forces a second check. Once it has run, which clears the flag,
        // nothing is started, because the optional prompt was already shown that day.
        AppPreferences.savePrefs(app, Constants.KEY_CHECK_FOR_APP_UPDATE, true);
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor("the check", () -> !AppPreferences.getBoolean(app, Constants.KEY_CHECK_FOR_APP_UPDATE));
        assertEquals("", started(again));
    }

    @Test
    public void resetFranchiseListsLocationsAndProvisionsTheChosenOne() {
        ResetFranchiseActivity activity = Robolectric.buildActivity(ResetFranchiseActivity.class).setup().get();
        VerticalGridView list = activity.findViewById(R.id.vgLocationSelection);
        // The location list fills asynchronously, so the test waits for an adapter holding both
        // locations.
        waitFor("the locations", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        assertEquals("Choose your location", ((TextView) activity.findViewById(R.id.txtMessage)).getText().toString());
        // Measured unspecified and laid out at 1000 by 1000 so the grid creates child views;
        // without a layout pass getChildAt finds nothing to click.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.getChildAt(1).performClick();
        waitFor("the home screen", () -> !started(activity).isEmpty());
        // Choosing the second location saves its init id 102 in place of 101 and sets the filter
        // preference to 1.
        assertEquals("102", AppPreferences.getInitId(app));
        assertEquals(1, AppPreferences.loadFilter(app));
    }

    @Test
    public void deviceInfoAndDecoderDialogs() {
        // The serial is saved under the preference key that the device id line is built from.
        AppPreferences.savePrefs(app, "KEY_SerialNumber", "INFOBOX");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        DeviceInfoDialog.showDeviceInfoDialog(activity);
        String info = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
        assertTrue(info, info.contains("Device Id: YONDOO.INFOBOX"));
        assertTrue(info.contains("Franchise: Welvetro Midtown"));

        // A one-element array lets the anonymous listener record which callback ran, since a
        // captured local must be effectively final.
        String[] chosen = {""};
        Dialog dialog = DecoderDialog.showDecoderChoiceDialog(activity, new DecoderDialog.DecoderChoiceListener() {
            @Override
            public void onSoftwareDecoderSelected() {
                chosen[0] = "software";
            }

            @Override
            public void onHardwareDecoderSelected() {
                chosen[0] = "hardware";
            }

            @Override
            public void onDefaultDecoderSelected() {
                chosen[0] = "default";
            }
        });
        // The dialog is shown first so its layout exists before its views are looked up.
        dialog.show();
        ((RadioButton) dialog.findViewById(R.id.rbSoftwareDecoder)).setChecked(true);
        dialog.findViewById(R.id.dialogSelect).performClick();
        assertEquals("software", chosen[0]);
        // Select reports the checked decoder and dismisses the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pushDialogShowsTextAndLogoutMessageLogsOut() {
        // A textonly payload shows its title and body, and OK simply finishes the screen.
        Intent text = new Intent(app, DialogActivity.class).putExtra(Constants.DATA,
                "{\"type\":\"textonly\",\"title\":\"Maintenance\",\"body\":\"Tonight at 2am\"}");
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, text).setup().get();
        assertEquals("Maintenance", ((TextView) dialog.findViewById(R.id.dialogTitle)).getText().toString());
        assertEquals("Tonight at 2am", ((TextView) dialog.findViewById(R.id.dialogMessage)).getText().toString());
        dialog.findViewById(R.id.dialogOK).performClick();
        assertTrue(dialog.isFinishing());

        loggedIn();
        // A Logout_User title turns the notice into a forced logout, here triggered by back, which
        // shows the other-device toast and reopens the login screen.
        Intent logout = new Intent(app, DialogActivity.class).putExtra(Constants.DATA,
                "{\"title\":\"Logout_User\",\"body\":\"You have been logged out by another device on your account.\"}");
        DialogActivity notice = Robolectric.buildActivity(DialogActivity.class, logout).setup().get();
        notice.getOnBackPressedDispatcher().onBackPressed();
        waitFor("the login screen", () -> startedByApp().equals(ShortCodeLoginActivity.class.getName()));
        assertEquals(app.getString(R.string.logout_from_another_device), ShadowToast.getTextOfLatestToast());
        assertEquals(0, AppPreferences.loadPrefs(app));
    }

    /**
     * Suppressed because NetworkInfo and CONNECTIVITY_ACTION are deprecated platform APIs.
     */
    @Test
    @SuppressWarnings("deprecation")
    public void offlineLoginShowsNoInternetDialogUntilTheNetworkReturns() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a disconnected Wi-Fi network, so the login click finds no connection.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.DISCONNECTED));
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.edtUsername)).setText("jane@example.com");
        ((TextView) activity.findViewById(R.id.edtPassword)).setText("secret1");
        activity.findViewById(R.id.btnLogin).performClick();
        // The no-internet dialog is held in a static field of MyApplication, which is how it is
        // reached here.
        assertNotNull(MyApplication.mNoInterNetDialog);
        assertTrue(MyApplication.mNoInterNetDialog.isShowing());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        // The connectivity broadcast tells the app the network is back; the dialog then closes and
        // the static field is reset to null.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("the dialog to close", () -> MyApplication.mNoInterNetDialog == null);
        assertNull(MyApplication.mNoInterNetDialog);
    }
}
