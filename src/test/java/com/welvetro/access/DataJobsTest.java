/*
 * Exercises background work: the guide download into the local database and the Android TV
 * provider, the BackgroundServices version and profile polls, push messages handled by
 * MyA3LMessagingService, and Logger encryption. setUp points a successful provisioning at the
 * TestSupport backend, resets WorkManager and logs in. It also registers two receivers that append
 * every ACTION_EPG_CHANGED intent to guideChanges and every logout or max-device intent to
 * notices, and the tests inspect both lists. Pushes are delivered by building the service with the
 * message as extras and calling startCommand. Tests that create BackgroundServices end with its
 * static stopService.
 */
package com.welvetro.access;

import static com.welvetro.access.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.gson.Gson;
import com.welvetro.access.activities.DialogActivity;
import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.comman.BackgroundServices;
import com.welvetro.access.comman.Constants;
import com.welvetro.access.comman.MyA3LMessagingService;
import com.welvetro.access.database.DbManager;
import com.welvetro.access.model.provisioning.ProvisioningModel;
import com.welvetro.access.preference.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import stub.BackendStub;

/** Local data and background work against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DataJobsTest {

    private Context app;
    private BackendStub backend;
    /**
     * Kept in arrival order, so index 0 is the first broadcast of a download and the last element
     * is its final outcome.
     */
    private final List<Intent> guideChanges = new ArrayList<>();
    private final List<Intent> notices = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
        app = RuntimeEnvironment.getApplication();
        TestSupport.resetWorkManager();
        String base = backend.baseUrl();
        AppPreferences.saveProvision(app, new Gson().fromJson("{\"init_status\":\"success\",\"init_id\":[{\"id\":\"101\"}],"
                + "\"middleware\":\"" + base + "middleware\",\"control\":\"" + base + "control\"}", ProvisioningModel.class));
        TestSupport.login("jane@example.com", "secret1");
        // Turned on so the download reports its progress by broadcast, which the guide test reads
        // from guideChanges.
        AppPreferences.savePrefs(app, "isNotifyEPGDownloadComplete", true);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                guideChanges.add(intent);
            }
        }, new IntentFilter(Constants.ACTION_EPG_CHANGED), Context.RECEIVER_NOT_EXPORTED);
        // One receiver takes both session actions, so notices keeps them in the order they
        // arrived.
        IntentFilter session = new IntentFilter(Constants.LOGOUT_ACTION);
        session.addAction(Constants.MAX_DEVICE_ACTION);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notices.add(intent);
            }
        }, session, Context.RECEIVER_NOT_EXPORTED);
    }

    @Test
    public void guideDownloadFillsTheDatabaseDayByDayThenANewVersionSwapsGenerations() {
        DbManager db = DbManager.getInstance();
        TestSupport.downloadGuide();
        assertEquals("Complete", AppPreferences.getPrefs(app, Constants.IS_EPG_DOWNLOADED));
        assertEquals("1.0.3", AppPreferences.getPrefs(app, Constants.EPG_VERSION_PREF));
        assertEquals(6, db.getAllChannels().size());
        assertEquals(4, db.getChannelCount());
        assertNotNull(db.getLiveStream(101));
        long now = Calendar.getInstance().getTimeInMillis();
        // A programme is on air on channel 101 right now, so the current event must not be the
        // no-broadcasting placeholder.
        assertFalse(db.getCurrentEvent(101, now).getTitle().equals(app.getString(R.string.no_broadcasting)));
        // Day-by-day filling: the first broadcast marks the first four hours as downloaded, and
        // the last one reports success with that flag off.
        assertTrue(guideChanges.get(0).getBooleanExtra("is4HoursEPGDownloaded", false));
        Intent last = guideChanges.get(guideChanges.size() - 1);
        assertEquals("success", last.getStringExtra("result"));
        assertFalse(last.getBooleanExtra("is4HoursEPGDownloaded", true));
        // The TV provider gets one row per channel, numbered as the guide numbers it, and every
        // programme.
        org.robolectric.shadows.ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // Each matching insert overwrites numbered, so the last channel insert named Welvetro News
        // decides the result.
        boolean numbered = false;
        for (org.robolectric.shadows.ShadowContentResolver.InsertStatement insert : resolver.getInsertStatements()) {
            if (insert.getUri().equals(android.media.tv.TvContract.Channels.CONTENT_URI)
                    && "Welvetro News".equals(insert.getContentValues().getAsString(android.media.tv.TvContract.Channels.COLUMN_DISPLAY_NAME))) {
                numbered = "2".equals(insert.getContentValues().getAsString(android.media.tv.TvContract.Channels.COLUMN_DISPLAY_NUMBER));
            }
        }
        assertTrue(numbered);
        // Programmes are checked through the batched operations recorded for the TV authority.
        assertFalse(resolver.getContentProviderOperations(android.media.tv.TvContract.AUTHORITY).isEmpty());
        // Generation numbers let a new download fill fresh rows while reads stay on the active
        // set.
        long firstGeneration = db.getActiveGeneration();

        // The operator publishes a new guide: the version poll downloads it into a new generation
        // while the guide keeps reading the active one.
        guideChanges.clear();
        backend.setEpgVersion("1.0.4");
        BackgroundServices service = Robolectric.buildService(BackgroundServices.class).create().get();
        // Called directly on the created service so the version poll runs now, after the backend
        // starts reporting 1.0.4.
        service.checkEPGVersion();
        // Midway, the download generation is one ahead of the active one, while the channel count
        // still shows the six active channels.
        waitFor("a new generation", () -> db.getDownloadGeneration() == firstGeneration + 1);
        assertEquals(6, db.getAllChannels().size());
        waitFor("the new guide", () -> TestSupport.guideDownloaded() && db.getActiveGeneration() == firstGeneration + 1);
        assertEquals("1.0.4", AppPreferences.getPrefs(app, Constants.EPG_VERSION_PREF));
        // Removing inactive rows after the swap leaves the six channels of the new active
        // generation.
        db.removeDeActiveRecords();
        assertEquals(6, db.getAllChannels().size());
        BackgroundServices.stopService();
    }

    @Test
    public void profilePollLogsOutADeviceDroppedElsewhere() throws Exception {
        AppPreferences.savePrefs(app, Constants.LOGIN_PREF, 1);
        // The saved profile carries this device's id and a limit of two logins.
        com.welvetro.access.model.login.LoginUserDatum user = new Gson().fromJson(
                "{\"device_id\":\"" + MasterActivity.getDeviceID() + "\",\"max_login_limit\":2}", com.welvetro.access.model.login.LoginUserDatum.class);
        AppPreferences.setUserData(app, user);
        // Logs this device out on the backend directly, using the saved token without its auth=
        // prefix, so the next profile poll finds the device gone.
        TestSupport.http("middleware/apiv2/logout", "device_id=" + MasterActivity.getDeviceID(), AppPreferences.loadToken(app).replace("auth=", ""));
        // Creating the service is enough to start the profile poll; no start command is sent.
        Robolectric.buildService(BackgroundServices.class).create();
        waitFor("the logout notice", () -> !notices.isEmpty());
        assertEquals(Constants.LOGOUT_ACTION, notices.get(0).getAction());
        // The same poll also fills the SUBSCRIPTION preference.
        waitFor("the subscription", () -> !AppPreferences.getPrefs(app, "SUBSCRIPTION").isEmpty());
        BackgroundServices.stopService();
    }

    @Test
    public void profilePollWarnsOfALockedAccount() throws Exception {
        // Logging in as the locked account makes the profile poll report a locked status.
        TestSupport.auth("locked@example.com", "secret2");
        AppPreferences.savePrefs(app, Constants.LOGIN_USERNAME, "locked@example.com");
        Robolectric.buildService(BackgroundServices.class).create();
        waitFor("the locked notice", () -> !notices.isEmpty());
        // The locked warning travels as the msg extra of the notice.
        assertEquals(app.getString(R.string.account_locked), notices.get(0).getStringExtra("msg"));
        BackgroundServices.stopService();
    }

    @Test
    public void pushMessagesAreDroppedLoggedOutAndShownAsDialogsLoggedIn() {
        Intent message = new Intent(app, MyA3LMessagingService.class).putExtra("title", "Maintenance").putExtra("body", "Tonight");
        // With the login flag at 0, the message is dropped and no activity is started.
        AppPreferences.savePrefs(app, Constants.LOGIN_PREF, 0);
        Robolectric.buildService(MyA3LMessagingService.class, message).create().startCommand(0, 1);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        AppPreferences.savePrefs(app, Constants.LOGIN_PREF, 1);
        Robolectric.buildService(MyA3LMessagingService.class, message).create().startCommand(0, 2);
        waitFor("the message dialog", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent dialog = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        // The title and body reach DialogActivity together as one JSON string under
        // Constants.DATA.
        assertTrue(dialog.getStringExtra(Constants.DATA).contains("Tonight"));
    }

    private void push(android.os.Bundle data) {
        Intent message = new Intent(app, MyA3LMessagingService.class).putExtras(data);
        Robolectric.buildService(MyA3LMessagingService.class, message).create().startCommand(0, 1);
    }

    @Test
    public void pushedSubscriptionChangeFetchesTheSubscriptionAgain() {
        TestSupport.Screens screens = new TestSupport.Screens();
        screens.open(com.welvetro.access.activities.ResetFranchiseActivity.class, null);
        // Emptied first, so a non-empty value shows that the push caused a new fetch.
        AppPreferences.savePrefs(app, "SUBSCRIPTION", "");
        android.os.Bundle data = new android.os.Bundle();
        data.putString("title", "Subscription_Added");
        data.putString("body", "Sports");
        push(data);
        waitFor("the subscription fetched again", () -> !AppPreferences.getPrefs(app, "SUBSCRIPTION").isEmpty());
        // A screen left open would be laid out again while the next test starts.
        screens.closeAll();
    }

    @Test
    public void pushedChannelDetailRefreshesTheChannelWithItsStreams() {
        DbManager db = DbManager.getInstance();
        db.updateDownloadGeneration(0); // no guide download left running by an earlier test
        com.welvetro.access.model.epg.ChannelDataModel channel = new com.welvetro.access.model.epg.ChannelDataModel();
        channel.setChannel_id(201);
        channel.setChannel_number(99);
        channel.setChannel_name("Old name");
        channel.setSubscribed("true");
        // Placed in the active generation so channel lookups find it before the push.
        channel.generationId = db.getActiveGeneration();
        db.addChannel(channel);
        android.os.Bundle data = new android.os.Bundle();
        data.putString("title", "Channel_Detail");
        data.putString("body", "{\"channel_id\":201}");
        push(data);
        // The push body carries only the channel id; the new name, number 20, subscribed false and
        // the live stream all come from the backend's channel detail.
        waitFor("the refreshed channel", () -> "Sports One".equals(db.getChannelFromId(201).getChannel_name()));
        assertEquals(Integer.valueOf(20), db.getChannelFromId(201).getChannelNumber());
        assertEquals("false", db.getChannelFromId(201).getSubscribed());
        assertNotNull(db.getLiveStream(201));
    }

    @Test
    public void pushedAccountLockLogsOut() {
        android.os.Bundle data = new android.os.Bundle();
        data.putString("title", "Account");
        data.putString("body", "Account Locked");
        push(data);
        // An Account Locked push starts the login screen from the application, and the login flag
        // drops to 0.
        waitFor("the login screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(com.welvetro.access.activities.ShortCodeLoginActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, AppPreferences.loadPrefs(app));
    }

    /**
     * Builds an emergency alert payload whose flags choose how it is shown; every field is a
     * string, with JSON text inside where the alert expects objects.
     */
    private android.os.Bundle alert(String flags) {
        // Times are in epoch seconds: with now at 1000000 the alert runs from 1000000 to 1000600,
        // ten minutes, so it is still active when the countdown is read.
        long now = System.currentTimeMillis() / 1000;
        android.os.Bundle data = new android.os.Bundle();
        data.putString("eventFlags", flags);
        data.putString("audio_urls", "{\"file\":\"\"}");
        data.putString("timing", "{\"startTime\":\"" + now + "\",\"endTime\":\"" + (now + 600) + "\",\"duration\":\"600\",\"gmtStartTimeStr\":\"\"}");
        data.putString("message", "Flood warning");
        data.putString("translation", "{\"text\":\"Flood warning for the county\"}");
        data.putString("alert_type", "FLW");
        return data;
    }

    @Test
    public void pushedEmergencyAlertsOpenTheAlertScreenOrTheBanner() {
        // SW_flag opens the full alert screen, with the payload passed under DATA.
        push(alert("{\"SW_flag\":true}"));
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(com.welvetro.access.activities.EmergencyAlertDialogActivity.class.getName(), screen.getComponent().getClassName());
        assertTrue(screen.getStringExtra("DATA").contains("Flood warning for the county"));
        com.welvetro.access.activities.EmergencyAlertDialogActivity alertScreen = Robolectric.buildActivity(com.welvetro.access.activities.EmergencyAlertDialogActivity.class, screen).setup().get();
        assertEquals("Flood warning for the county", ((android.widget.TextView) alertScreen.findViewById(R.id.dialogMessage)).getText().toString());
        // The countdown text is filled after setup, so the test waits for its "end in " prefix.
        waitFor("the countdown", () -> ((android.widget.TextView) alertScreen.findViewById(R.id.txtCountDownTime)).getText().toString().startsWith("end in "));
        alertScreen.getOnBackPressedDispatcher().onBackPressed();
        // Back does not dismiss the alert screen.
        assertFalse(alertScreen.isFinishing());

        // SI_flag shows a banner window instead, so an activity is opened first to be in front.
        android.app.Activity front = Robolectric.buildActivity(com.welvetro.access.activities.ResetFranchiseActivity.class).setup().get();
        push(alert("{\"SI_flag\":true}"));
        android.view.WindowManager windows = (android.view.WindowManager) front.getSystemService(Context.WINDOW_SERVICE);
        // The banner is a view added through the window manager and is found by scanning those
        // views for the alert text.
        waitFor("the banner", () -> {
            for (android.view.View view : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(windows)).getViews()) {
                android.widget.TextView banner = view.findViewById(R.id.tvMessage);
                if (banner != null && banner.getText().toString().equals("Flood warning for the county")) {
                    return true;
                }
            }
            return false;
        });
        // The banner's window would outlive the test and be laid out while the next one starts.
        for (android.view.View view : new java.util.ArrayList<>(((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(windows)).getViews())) {
            if (view.findViewById(R.id.tvMessage) != null) windows.removeViewImmediate(view);
        }
    }

    @Test
    public void loggerEncryptsEqualMessagesApartAndDecryptsThem() throws Exception {
        // A fresh AES key for each run: equal plaintexts must give different ciphertexts under one
        // key, and decrypt must reverse encrypt.
        javax.crypto.SecretKey key = javax.crypto.KeyGenerator.getInstance("AES").generateKey();
        String first = com.welvetro.access.comman.Logger.encrypt("same message", key);
        assertFalse(first.equals(com.welvetro.access.comman.Logger.encrypt("same message", key)));
        assertEquals("same message", com.welvetro.access.comman.Logger.decrypt(first, key));
    }
}
