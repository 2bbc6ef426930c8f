/*
 * Robolectric tests that drive the app's screens in a TV setup against a backend. They check which
 * home a saved or fresh login reaches for each location and skin, the header menu, the Live TV
 * screen's preview and buttons, the subscription landing's preview players and its handoff to the
 * full-screen player, and the profile screen's device checks. Each test provisions a location,
 * stores a login, and sometimes loads a style and the guide before it opens screens through the
 * shared Screens helper, which tearDown closes. Assertions read started intents from Robolectric's
 * shadows, where peeking leaves an intent queued and getNextStartedActivity removes it.
 */
package com.welvetro.access;

import static com.welvetro.access.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.google.gson.Gson;
import com.welvetro.access.activities.FinishActivity;
import com.welvetro.access.activities.FullScreenEPGPlayerActivity;
import com.welvetro.access.activities.HomeActivity;
import com.welvetro.access.activities.InitialScreenActivity;
import com.welvetro.access.activities.LiveTVActivity;
import com.welvetro.access.activities.LoginActivity;
import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.activities.ProfileActivity;
import com.welvetro.access.activities.ShortCodeLoginActivity;
import com.welvetro.access.activities.AllDeviceActivity;
import com.welvetro.access.activities.AppActivity;
import com.welvetro.access.activities.SearchActivity;
import com.welvetro.access.activities.SplashActivity;
import com.welvetro.access.activities.SubscriptionActivity;
import com.welvetro.access.activities.YFActivity;
import com.welvetro.access.comman.Constants;
import com.welvetro.access.database.DbManager;
import com.welvetro.access.hospitality.FreeAccessActivity;
import com.welvetro.access.model.login.LoginUserDatum;
import com.welvetro.access.model.provisioning.ProvisioningModel;
import com.welvetro.access.preference.AppPreferences;
import com.welvetro.access.snavigation.SNavigationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.BackendStub;

/** The homes per franchise and skin, the subscription and Live TV landings and the profile audit. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /**
     * The application context that every preference read and write in these tests goes through.
     */
    private Context app;
    private BackendStub backend;
    /**
     * JUnit builds a new test instance for each test method, so each test starts with its own
     * empty Screens, and tearDown closes only what that test opened.
     */
    private final TestSupport.Screens screens = new TestSupport.Screens();

    @Before
    public void setUp() throws Exception {
        // The backend is obtained first, before any later step in a test talks to the API.
        backend = TestSupport.backend();
        TestSupport.asTv();
        app = RuntimeEnvironment.getApplication();
        // These static fields outlive a single test in the same JVM. They are nulled so that no
        // style, channel or event from an earlier test leaks into the screens opened here.
        SplashActivity.mStyleModel = null;
        SubscriptionActivity.channelDataModel = null;
        SubscriptionActivity.channelDataModel1 = null;
        SubscriptionActivity.channelEvent = null;
        SubscriptionActivity.channelEvent1 = null;
        // As the screens that open the landing do.
        SubscriptionActivity.isRequiredToPause = true;
        TestSupport.resetWorkManager();
    }

    @After
    public void tearDown() {
        // Closing every opened screen stops activities and their players from running on into the
        // next test.
        screens.closeAll();
    }

    /** The location's provisioning, as the zip screen saves it. */
    private void provision(String initId) throws Exception {
        // Fetches the provisioning JSON for the init id and parses it with Gson into a
        // ProvisioningModel before saving it. For "101" the request path is
        // api/provisioning?init_id=101.
        AppPreferences.saveProvision(app, new Gson().fromJson(TestSupport.http("api/provisioning?init_id=" + initId, null, null), ProvisioningModel.class));
    }

    /** A login kept from an earlier run: token, user, skin, and the subscription the app fetched. */
    private void savedLogin(String user, String password, String skinId) throws Exception {
        // Authenticates first so a token exists. The preferences that follow then mark the session
        // as logged in with that user and skin.
        TestSupport.auth(user, password);
        // A LOGIN_PREF of 1 is the logged-in flag. The profile tests later expect loadPrefs to
        // read 0 after a forced logout and 1 when the session stays.
        AppPreferences.savePrefs(app, Constants.LOGIN_PREF, 1);
        AppPreferences.savePrefs(app, Constants.LOGIN_USERNAME, user);
        AppPreferences.savePrefs(app, Constants.SKINID, skinId);
        // Runs last, once the user and skin preferences are in place.
        TestSupport.checkSubscription();
    }

    /** The guide database filled through the real download, once per run. */
    private void guide() {
        // DbManager is a singleton whose data persists across tests. The download is skipped only
        // when both checks hold: six channels are stored and stream 101 is present.
        if (DbManager.getInstance().getAllChannels().size() == 6 && DbManager.getInstance().getLiveStream(101) != null) return;
        TestSupport.downloadGuide();
    }

    private static String started(Activity activity) {
        // Peeking leaves the intent queued, so a later getNextStartedActivity on the same activity
        // still returns it.
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        // Gives "" when nothing was started or the intent has no component, so callers can use
        // isEmpty or equals without null checks.
        return intent == null || intent.getComponent() == null ? "" : intent.getComponent().getClassName();
    }

    private static String uri(PlayerView view) {
        Player player = view.getPlayer();
        // Gives "" when the view has no player or nothing is loaded. Otherwise it gives the
        // current item's URI as a string, which the tests match by suffix or substring.
        return player == null || player.getCurrentMediaItem() == null ? "" : String.valueOf(player.getCurrentMediaItem().localConfiguration.uri);
    }

    // ----------------------------------------------------------------

    @Test
    public void launcherWithASavedLoginOpensTheHomeItsFranchiseSelects() throws Exception {
        // Each row holds the init id, the skin id and the expected home class. For example, init
        // id 301 with skin 2 must land on SNavigationActivity.
        String[][] cases = {{"101", "1", YFActivity.class.getName()}, {"301", "2", SNavigationActivity.class.getName()},
                {"202", "3", HomeActivity.class.getName()}};
        for (String[] c : cases) {
            provision(c[0]);
            savedLogin("jane@example.com", "secret1", c[1]);
            // Cleared on every pass so the splash loads the style for this row's location instead
            // of reusing the previous row's.
            SplashActivity.mStyleModel = null;
            InitialScreenActivity launcher = screens.open(InitialScreenActivity.class, null);
            // The launcher's started intent is consumed here and becomes the splash's intent.
            SplashActivity splash = screens.open(SplashActivity.class, shadowOf(launcher).getNextStartedActivity());
            // A one-element array, because the lambda can only capture effectively final locals
            // but must record the home it finds.
            String[] home = {""};
            waitFor("the home of location " + c[0], () -> {
                // Drains the splash's started intents one by one. It skips any that restart
                // SplashActivity and stops at the first one that names another class.
                for (Intent i = shadowOf(splash).getNextStartedActivity(); i != null && home[0].isEmpty(); i = shadowOf(splash).getNextStartedActivity()) {
                    if (!SplashActivity.class.getName().equals(i.getComponent().getClassName())) home[0] = i.getComponent().getClassName();
                }
                return !home[0].isEmpty();
            });
            assertEquals(c[2], home[0]);
        }
    }

    @Test
    public void loginAtAHospitalityLocationOpensItsHomeWhichLeadsToTheHospitalityScreens() throws Exception {
        provision("202");
        TestSupport.styleFrom("style_hospitality.json");
        LoginActivity login = screens.open(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.edtUsername)).setText("guest@harborinn.example");
        ((EditText) login.findViewById(R.id.edtPassword)).setText("guest1");
        login.findViewById(R.id.btnLogin).performClick();
        // started only peeks, so the same intent is still there for the assertion below.
        waitFor("the home", () -> !started(login).isEmpty());
        assertEquals(HomeActivity.class.getName(), started(login));
        // The login must have stored the skin type from the hospitality style.
        assertEquals("hospitality", AppPreferences.getPrefs(app, Constants.SKINType));

        HomeActivity home = screens.open(HomeActivity.class, null);
        assertEquals("Welcome to Harbor Inn", ((TextView) home.findViewById(R.id.homeWelcome)).getText().toString());
        home.findViewById(R.id.btnHomeTutorial).performClick();
        // Consumes the intent started by the tutorial button, so the checks below look at that
        // intent alone.
        Intent hospitality = shadowOf(home).getNextStartedActivity();
        assertEquals(FreeAccessActivity.class.getName(), hospitality.getComponent().getClassName());
        assertEquals("Tutorial", hospitality.getStringExtra("SELECTED_ID"));

        HomeActivity again = screens.open(HomeActivity.class, null);
        // Back on this home must not finish it. Instead it starts the FinishActivity confirmation.
        again.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(FinishActivity.class.getName(), started(again));
        // getNextStartedActivity returns the intent that started peeked at just above.
        FinishActivity exit = screens.open(FinishActivity.class, shadowOf(again).getNextStartedActivity());
        exit.findViewById(R.id.btnFinishCancel).performClick();
        // Cancel finishes only the confirmation screen, while the home underneath stays open.
        assertTrue(exit.isFinishing());
        assertFalse(again.isFinishing());
    }

    /** The clickable view holding the text, or null. */
    private static View clickable(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            View v = root;
            while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
            return v;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                View found = clickable(((android.view.ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void topNavigationHomeHeaderMenuReachesItsScreens() throws Exception {
        provision("101");
        TestSupport.styleFrom("style.json");
        savedLogin("jane@example.com", "secret1", "1");
        YFActivity home = screens.open(YFActivity.class, null);
        View root = home.getWindow().getDecorView();
        // The menu is built asynchronously, so the loop below runs only once the "Live TV" entry
        // can be clicked.
        waitFor("the header menu", () -> clickable(root, "Live TV") != null);
        String[][] items = {{"Search", SearchActivity.class.getName()}, {"Live TV", LiveTVActivity.class.getName()},
                {"Apps", AppActivity.class.getName()}};
        for (String[] item : items) {
            // Each click's intent is consumed straight away, so every iteration sees only the
            // intent its own item started.
            clickable(root, item[0]).performClick();
            assertEquals(item[1], shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        clickable(root, "Free Access").performClick();
        // All earlier intents were consumed, so null here shows that "Free Access" started no
        // activity.
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    // ----------------------------------------------------------------

    private LiveTVActivity liveTV() {
        // Opens Live TV with MODE 1, the same value the subscription landing's back press is
        // asserted to send.
        LiveTVActivity live = screens.open(LiveTVActivity.class, new Intent(app, LiveTVActivity.class).putExtra("MODE", 1));
        // A click listener on lnrXumo is the sign that the buttons are ready.
        waitFor("the buttons", () -> live.findViewById(R.id.lnrXumo).hasOnClickListeners());
        return live;
    }

    @Test
    public void liveTVLandingPlaysItsPreviewOffersTheButtonsAndHidesThem() throws Exception {
        provision("101");
        TestSupport.styleFrom("style.json");
        savedLogin("jane@example.com", "secret1", "1");
        LiveTVActivity live = liveTV();
        PlayerView preview = live.findViewById(R.id.player_view);
        assertTrue(uri(preview).endsWith("/streams/wvnews/index.m3u8"));
        // The preview plays at a volume of 0.15, checked with a tolerance of 0.001.
        assertEquals(0.15f, ((androidx.media3.exoplayer.ExoPlayer) preview.getPlayer()).getVolume(), 0.001f);

        live.findViewById(R.id.lnrPluto).performClick();
        Intent store = shadowOf(live).getNextStartedActivity();
        // The store button starts an intent whose data ends with the app package name.
        assertTrue(String.valueOf(store.getData()).endsWith("tv.pluto.android"));

        // The button row hides by itself some time after the store button is used.
        waitFor("the buttons to hide", () -> live.findViewById(R.id.linearContainer).getVisibility() == View.GONE);

        live.findViewById(R.id.lnrYondoo).performClick();
        waitFor("the subscription landing", () -> started(live).equals(SubscriptionActivity.class.getName()));
        // The landing is started with FOCUS_ON set to "PLAYER", the extra that landing() also
        // passes.
        assertEquals("PLAYER", shadowOf(live).getNextStartedActivity().getStringExtra("FOCUS_ON"));
    }

    @Test
    public void aLiveTVScreenClosedLateLeavesTheNextOnePlaying() throws Exception {
        provision("101");
        TestSupport.styleFrom("style.json");
        savedLogin("jane@example.com", "secret1", "1");
        // The first screen is set up and paused but stays alive while a second one opens. It is
        // stopped and destroyed only afterwards, so its teardown comes late.
        org.robolectric.android.controller.ActivityController<LiveTVActivity> first = org.robolectric.Robolectric.buildActivity(
                LiveTVActivity.class, new Intent(app, LiveTVActivity.class).putExtra("MODE", 1)).setup().pause();
        LiveTVActivity next = liveTV();
        first.stop().destroy();
        // The late teardown must not stop or clear the newer screen's preview.
        assertTrue(uri(next.findViewById(R.id.player_view)).endsWith("/streams/wvnews/index.m3u8"));
    }

    @Test
    public void liveTVBackReturnsHomeAndYondooWithoutSubscriptionSaysSo() throws Exception {
        provision("101");
        TestSupport.styleFrom("style.json");
        savedLogin("nosub@example.com", "secret6", "1");
        LiveTVActivity live = liveTV();
        live.findViewById(R.id.lnrYondoo).performClick();
        // A user without a subscription gets a dialog rather than a started landing.
        waitFor("the no-subscription screen", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(live.getString(R.string.no_subcription), ((TextView) dialog.findViewById(R.id.dialogMessage)).getText().toString());
        dialog.findViewById(R.id.dialogOK).performClick();

        live.getOnBackPressedDispatcher().onBackPressed();
        // Back starts YFActivity and also finishes Live TV.
        assertEquals(YFActivity.class.getName(), started(live));
        assertTrue(live.isFinishing());
    }

    // ----------------------------------------------------------------

    private SubscriptionActivity landing(String user, String password) throws Exception {
        // Runs in the order the landing needs: location, style, login, then the guide the previews
        // read from.
        provision("101");
        TestSupport.styleFrom("style.json");
        savedLogin(user, password, "1");
        guide();
        // Opened with the same FOCUS_ON extra that Live TV sends.
        return screens.open(SubscriptionActivity.class, new Intent(app, SubscriptionActivity.class).putExtra("FOCUS_ON", "PLAYER"));
    }

    @Test
    public void landingShowsTwoPreviewsTheSelectedChannelsInfoAndTheClock() throws Exception {
        SubscriptionActivity landing = landing("jane@example.com", "secret1");
        // The two-preview layout counts as ready once amazonLayout is visible and player2 is
        // playing a stream whose URI contains "metrowx".
        waitFor("two previews", () -> landing.findViewById(R.id.amazonLayout).getVisibility() == View.VISIBLE
                && uri(landing.findViewById(R.id.player2)).contains("metrowx"));
        assertTrue(uri(landing.findViewById(R.id.player1)).contains("wvnews"));
        // The five-preview layout stays hidden when two previews are shown.
        assertEquals(View.GONE, landing.findViewById(R.id.androidtvLayout).getVisibility());
        // The info window of the selected (second) preview's channel, from the stand-in.
        TextView genre = landing.findViewById(R.id.txtChannelGenre);
        waitFor("the info window", () -> genre.getText().toString().startsWith("Genre: Weather"));
        assertFalse(((TextView) landing.findViewById(R.id.txtChannelTitle)).getText().toString().isEmpty());
        // The clock text is two digits, a colon, two digits, a space and any suffix, such as
        // "14:05 PM".
        assertTrue(((TextView) landing.findViewById(R.id.currentTime)).getText().toString().matches("\\d\\d:\\d\\d .+"));
    }

    @Test
    public void fivePreviewLandingPlaysEachTileAndATileOpensThePlayer() throws Exception {
        SubscriptionActivity landing = landing("multi@example.com", "secret5");
        // This user gets the five-preview layout in androidtvLayout instead.
        waitFor("five previews", () -> landing.findViewById(R.id.androidtvLayout).getVisibility() == View.VISIBLE);
        String[] streams = {"wvnews", "metrowx", "classicmv", "kidscorner", "sports1"};
        // The tiles pair with the streams by position, so player3 plays wvnews and player5, the
        // third tile, plays classicmv.
        int[] tiles = {R.id.player3, R.id.player4, R.id.player5, R.id.player6, R.id.player7};
        for (int i = 0; i < tiles.length; i++) {
            assertTrue(uri(landing.findViewById(tiles[i])).endsWith("/streams/" + streams[i] + "/index.m3u8"));
        }
        landing.findViewById(R.id.player5).performClick();
        Intent player = shadowOf(landing).getNextStartedActivity();
        assertEquals(FullScreenEPGPlayerActivity.class.getName(), player.getComponent().getClassName());
        // Both MODE and INDEX are expected to be 4 for the third tile. The 0 default means a
        // missing extra would fail the check.
        assertEquals(4, player.getIntExtra("MODE", 0));
        assertEquals(4, player.getIntExtra("INDEX", 0));
        // The clicked tile's channel (the third) plays, not the first.
        assertTrue(((com.welvetro.access.model.subscription.SubscriptionChannel) player.getParcelableExtra("MOVIE")).getUri().contains("classicmv"));
    }

    @Test
    public void selectingAPreviewRemembersItAndAPressOpensTheFullPlayer() throws Exception {
        SubscriptionActivity landing = landing("jane@example.com", "secret1");
        waitFor("two previews", () -> uri(landing.findViewById(R.id.player2)).contains("metrowx"));
        landing.findViewById(R.id.player1).performClick();
        // Selecting player1 makes loadPlayer read 1.
        waitFor("player 1 selected", () -> AppPreferences.loadPlayer(app) == 1);
        // The channel id of the selected preview is saved as the last one played.
        assertEquals("101", AppPreferences.getPrefs(app, "LastPlayedChannelId"));
        assertTrue(landing.findViewById(R.id.player1).isSelected());

        // A long press on preview 2 opens it full screen; preview 1 becomes the previous channel.
        landing.findViewById(R.id.player2).performLongClick();
        // Taken right after the long press, so this is the full player's intent.
        Intent player = shadowOf(landing).getNextStartedActivity();
        assertEquals(FullScreenEPGPlayerActivity.class.getName(), player.getComponent().getClassName());
        // A long press opens the player with MODE 6 and COMEFROM "SubscriptionActivity", unlike
        // the tile click, which uses MODE 4.
        assertEquals(6, player.getIntExtra("MODE", 0));
        assertEquals("SubscriptionActivity", player.getStringExtra("COMEFROM"));
        assertEquals("101", AppPreferences.getPrefs(app, "PreviousPlayedChannelId"));
        // The landing finishes once it hands off to the full player.
        assertTrue(landing.isFinishing());
    }

    @Test
    public void backLeavesTheLandingForLiveTV() throws Exception {
        SubscriptionActivity landing = landing("jane@example.com", "secret1");
        waitFor("two previews", () -> uri(landing.findViewById(R.id.player2)).contains("metrowx"));
        landing.getOnBackPressedDispatcher().onBackPressed();
        Intent next = shadowOf(landing).getNextStartedActivity();
        assertEquals(LiveTVActivity.class.getName(), next.getComponent().getClassName());
        // Back returns to Live TV with MODE 1 and finishes the landing.
        assertEquals(1, next.getIntExtra("MODE", 0));
        assertTrue(landing.isFinishing());
        // The preview's player has been released from its view by the time the landing finishes.
        assertEquals(null, ((PlayerView) landing.findViewById(R.id.player1)).getPlayer());
    }

    // ----------------------------------------------------------------

    private void userData(String user, String deviceId, int limit) {
        // Builds the stored user data from JSON, with the limit written as a number under
        // max_login_limit.
        AppPreferences.setUserData(app, new Gson().fromJson("{\"email\":\"" + user + "\",\"device_id\":\"" + deviceId
                + "\",\"max_login_limit\":" + limit + "}", LoginUserDatum.class));
    }

    @Test
    public void profileLogsOutADeviceNoLongerActiveAndBackKeepsTheVisibleEntry() throws Exception {
        provision("101");
        savedLogin("jane@example.com", "secret1", "1");
        // Uses this device's id and a limit of 2.
        userData("jane@example.com", MasterActivity.getDeviceID(), 2);
        // KeyLastVisible 3 is passed in, and the back key is later expected to store it.
        ProfileActivity profile = screens.open(ProfileActivity.class, new Intent(app, ProfileActivity.class).putExtra("KeyLastVisible", 3));
        waitFor("the login screen", () -> {
            // Reads the application's shadow rather than the profile's, since the login screen is
            // expected among the application's started activities.
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return i != null && ShortCodeLoginActivity.class.getName().equals(i.getComponent().getClassName());
        });
        // The logout cleared the logged-in flag to 0.
        assertEquals(0, AppPreferences.loadPrefs(app));

        // Set to false first, so the assertion below shows that the back key set it to true again.
        SubscriptionActivity.isRequiredToPause = false;
        // Sent as a raw key event through dispatchKeyEvent, not through the back-press dispatcher.
        profile.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(3, AppPreferences.getIntPrefs(app, "KeyLastVisible"));
        assertTrue(SubscriptionActivity.isRequiredToPause);
    }

    @Test
    public void profileOverTheDeviceLimitSendsTheDeviceLimitNotice() throws Exception {
        // The serial number preference is saved before provisioning and login, so every later step
        // sees it.
        AppPreferences.savePrefs(app, "KEY_SerialNumber", "OVERLIMIT");
        provision("101");
        savedLogin("over@example.com", "secret7", "1");
        userData("over@example.com", MasterActivity.getDeviceID(), 1);
        ProfileActivity profile = screens.open(ProfileActivity.class, null);
        // The device list opening marks the end of the limit check.
        waitFor("the device list", () -> started(profile).equals(AllDeviceActivity.class.getName()));
        assertEquals(profile.getString(R.string.reach_to_max_device), ShadowToast.getTextOfLatestToast());
        // Unlike the first profile test, the logged-in flag stays 1 here.
        assertEquals(1, AppPreferences.loadPrefs(app));
    }
}
