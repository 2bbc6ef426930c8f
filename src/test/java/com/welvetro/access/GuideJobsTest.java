/*
 * Drives the full programme guide screen, FullEPGActivity, and the screens reachable from it, on a
 * TV setup with a guide from the test backend in DbManager. setUp provisions and logs in, selects
 * filter 1, loads the style, downloads the guide only when the database lacks its 6 channels, and
 * clears static state an earlier test may have left. Helpers open the guide with a channel and its
 * airing event, find rows and event cells in the leanback grid, and send key presses; time passes
 * by running the main looper with idle. tearDown gives each channel back its downloaded
 * subscription, ids under 200 subscribed, so tests that lock channels do not leak.
 */
package com.welvetro.access;

import static com.welvetro.access.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.VerticalGridView;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.welvetro.access.activities.AppActivity;
import com.welvetro.access.activities.FullEPGActivity;
import com.welvetro.access.activities.FullScreenEPGPlayerActivity;
import com.welvetro.access.activities.InitialScreenActivity;
import com.welvetro.access.activities.LiveTVActivity;
import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.activities.ResetFranchiseActivity;
import com.welvetro.access.activities.SearchActivity;
import com.welvetro.access.activities.SplashActivity;
import com.welvetro.access.activities.SubscriptionActivity;
import com.welvetro.access.activities.WebActivity;
import com.welvetro.access.activities.YFActivity;
import com.welvetro.access.adapter.ChannelAdapter;
import com.welvetro.access.adapter.ChannelProgramAdapter;
import com.welvetro.access.comman.Constants;
import com.welvetro.access.database.DbManager;
import com.welvetro.access.model.epg.ChannelDataModel;
import com.welvetro.access.model.epg.ChannelEvent;
import com.welvetro.access.model.epg.StreamDataModel;
import com.welvetro.access.model.provisioning.ProvisioningModel;
import com.welvetro.access.model.style.navigation.StyleNavigation;
import com.welvetro.access.preference.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import stub.BackendStub;
import stub.GuideRoutes;

/** The programme guide against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GuideJobsTest {

    /**
     * Parses and formats the programme start and end strings; SimpleDateFormat is not thread-safe,
     * and it is used here only on the test thread.
     */
    private static final SimpleDateFormat EVENT_TIME = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.ENGLISH);
    private Context app;
    private BackendStub backend;
    /**
     * Holds the last guide opened through open, so a test can drive that screen through to
     * destroy.
     */
    private org.robolectric.android.controller.ActivityController<FullEPGActivity> controller;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
        // Switches to the TV device setup before any screen is built.
        TestSupport.asTv();
        app = RuntimeEnvironment.getApplication();
        TestSupport.resetWorkManager();
        String base = backend.baseUrl();
        AppPreferences.saveProvision(app, new Gson().fromJson("{\"init_status\":\"success\",\"init_id\":[{\"id\":\"101\"}],"
                + "\"franchise\":\"welvetro\",\"middleware\":\"" + base + "middleware\",\"control\":\"" + base + "control\","
                + "\"middleware_cdn\":\"" + base + "cdn\",\"edge_cache\":\"" + base + "edge\"}", ProvisioningModel.class));
        TestSupport.login("jane@example.com", "secret1");
        // Filter 1 is the default for these tests and shows 4 rows; the filter test shows 0 gives
        // all 6 channels and 2 gives favourites only.
        AppPreferences.saveFilter(app, Constants.FILTER_PREF, 1);
        AppPreferences.savePrefs(app, Constants.EPG_LAST_SYNC_TIME_ZONE, "");
        TestSupport.loadStyle();
        // Downloaded only when the database lacks the 6 channels, so a guide already in place is
        // reused.
        if (DbManager.getInstance().getAllChannels().size() != 6) {
            TestSupport.downloadGuide();
        }
        // Forced to Complete whether or not the download above ran.
        AppPreferences.savePrefs(app, Constants.IS_EPG_DOWNLOADED, "Complete");
        // Static fields: without clearing, an app channel added by one test would apply to the
        // next one.
        YFActivity.mAppChannelID.clear();
        SubscriptionActivity.isRequiredToPause = true;
        // A screen left before this test would otherwise hand its channel over.
        com.welvetro.access.comman.DataUtils.getInstance().setChannelInfo(null);
    }

    /** Subscriptions a test changed in the database come back as the download wrote them. */
    @After
    public void tearDown() {
        // Only channels whose flag differs are written back, in one updateChannels call; with
        // nothing changed the list stays empty.
        List<ChannelDataModel> changed = new ArrayList<>();
        for (ChannelDataModel c : DbManager.getInstance().getAllChannels()) {
            // Ids below 200 count as subscribed, e.g. 101 gives "true" and 201 gives "false".
            String subscribed = String.valueOf(c.getChannelId() < 200);
            if (!subscribed.equals(c.getSubscribed())) {
                c.setSubscribed(subscribed);
                changed.add(c);
            }
        }
        DbManager.getInstance().updateChannels(changed);
    }

    private static void idle(long ms) {
        // Advances the paused main looper by ms, running everything posted to fall due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The full guide as the player screens open it: the channel and its airing event. */
    private FullEPGActivity open(int channelId) {
        ChannelDataModel channel = DbManager.getInstance().getChannelFromId(channelId);
        ChannelEvent event = DbManager.getInstance().getCurrentEvent(channelId, System.currentTimeMillis());
        Intent intent = new Intent(app, FullEPGActivity.class).putExtra("EVENT", event).putExtra("CHANNEL", channel);
        controller = Robolectric.buildActivity(FullEPGActivity.class, intent).setup();
        FullEPGActivity guide = controller.get();
        // Waits until the adapter has rows and the grid has laid out children, then lets 1100 ms
        // more of posted work run.
        waitFor("the guide rows", () -> rowCount(guide) > 0 && grid(guide).getChildCount() > 0);
        idle(1100);
        return guide;
    }

    private static VerticalGridView grid(Activity guide) {
        return guide.findViewById(R.id.rcvFullGuide);
    }

    private static int rowCount(Activity guide) {
        RecyclerView.Adapter<?> adapter = grid(guide).getAdapter();
        // No adapter yet counts as zero rows, so waitFor can poll before the screen has built one.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    private static List<ChannelDataModel> rows(Activity guide) {
        return ((ChannelAdapter) grid(guide).getAdapter()).getmItem();
    }

    private static int rowIndex(Activity guide, int channelId) {
        List<ChannelDataModel> rows = rows(guide);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getChannelId() == channelId) return i;
        }
        throw new AssertionError("no row for channel " + channelId);
    }

    /** The cell of the first event of the channel's row that matches, scrolled into view. */
    private static View cell(Activity guide, int channelId, Predicate<ChannelEvent> which) {
        // A row's view only exists once it is on screen, hence the scroll and idle before
        // findViewByPosition.
        int row = rowIndex(guide, channelId);
        grid(guide).scrollToPosition(row);
        idle(100);
        View rowView = grid(guide).getLayoutManager().findViewByPosition(row);
        // The events list is found by an id derived from the row index, so it can only be found
        // inside a laid-out row.
        RecyclerView events = rowView.findViewById(row * 20000);
        ChannelProgramAdapter adapter = (ChannelProgramAdapter) events.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (which.test(adapter.getItem(i))) {
                events.scrollToPosition(i);
                idle(100);
                if (events.findViewHolderForAdapterPosition(i) == null) {
                    // The row scrolled back to keep its focused cell in view: scroll once more.
                    events.scrollToPosition(i);
                    idle(100);
                }
                // Still null if two scrolls were not enough, in which case the test fails with a
                // NullPointerException here.
                return events.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError("no such event for channel " + channelId);
    }

    private static boolean airing(ChannelEvent e) {
        try {
            // An event with an empty id counts as airing; otherwise now has to fall between its
            // parsed start and end.
            return e.getId().isEmpty() || MasterActivity.isNowInBetween(EVENT_TIME.parse(e.getProgramstart()), EVENT_TIME.parse(e.getProgramend()));
        } catch (Exception ex) {
            // A start or end that does not parse makes the event count as not airing.
            return false;
        }
    }

    private static String started(Activity activity) {
        // peek leaves the intent queued for a later get; no intent, or one with no component,
        // gives "".
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        return intent == null || intent.getComponent() == null ? "" : intent.getComponent().getClassName();
    }

    private static void key(Activity activity, int keyCode) {
        // A full press, down then up, since a screen may act on either half.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // ----------------------------------------------------------------

    @Test
    public void guideGridShowsTheFilteredChannelsOnAHalfHourTimebarThatGrowsToTheRight() throws Exception {
        FullEPGActivity guide = open(101);
        List<Integer> expected = new ArrayList<>();
        // getChannels is the filtered list; the rows must match it in order.
        for (ChannelDataModel c : DbManager.getInstance().getChannels()) expected.add(c.getChannelId());
        List<Integer> shown = new ArrayList<>();
        for (ChannelDataModel c : rows(guide)) shown.add(c.getChannelId());
        assertEquals(expected, shown);
        assertEquals(4, shown.size());
        RecyclerView timebar = guide.findViewById(R.id.hgvSmallTimebar);
        int slots = timebar.getAdapter().getItemCount();
        assertTrue(slots >= 2);
        // The static start time set when the guide opened must equal a freshly computed one.
        assertEquals(EPGHelper.generateStartTime(), EPGHelper.startingTime);
        assertEquals(View.VISIBLE, guide.findViewById(R.id.layGuideContainer).getVisibility());
        assertEquals(View.GONE, guide.findViewById(R.id.layGuideProgress).getVisibility());

        // The event in focus draws the now line: right of the channel column, event_width per hour.
        cell(guide, 101, GuideJobsTest::airing).requestFocus();
        idle(100);
        View now = guide.findViewById(R.id.verticalTimeLine);
        assertEquals(View.VISIBLE, now.getVisibility());
        // E.g. 45 minutes after the start with an event_width of 240 px per hour: perMinute is 4,
        // the margin channel_width + 180, and the tolerance 1 + 4 = 5 px allows for the clock
        // moving between readings.
        int minutes = (int) ((System.currentTimeMillis() - EPGHelper.generateStartTime()) / 60000);
        float perMinute = guide.getResources().getDimension(R.dimen.event_width) / 60f;
        assertEquals((int) guide.getResources().getDimension(R.dimen.channel_width) + (int) (perMinute * minutes),
                ((android.widget.RelativeLayout.LayoutParams) now.getLayoutParams()).leftMargin, 1 + (int) perMinute);

        // Reaching the last slot appends the next day.
        timebar.scrollToPosition(slots - 1);
        waitFor("more slots", () -> timebar.getAdapter().getItemCount() > slots);
        // Midnight gets its column: every slot follows the one before by 30 minutes.
        java.lang.reflect.Field helper = FullEPGActivity.class.getDeclaredField("epgHelper");
        helper.setAccessible(true);
        List<Long> times = ((EPGHelper) helper.get(guide)).timeSlot;
        // Any gap other than 30 minutes, such as 60 where midnight is missing, fails here.
        for (int i = 1; i < times.size(); i++) assertEquals(30 * 60000L, times.get(i) - times.get(i - 1));
    }

    @Test
    public void guideWithoutSubscribedChannelsSaysSo() {
        List<ChannelDataModel> all = DbManager.getInstance().getAllChannels();
        // Unsubscribing every channel empties the filtered list; tearDown restores them all
        // afterwards.
        for (ChannelDataModel c : all) c.setSubscribed("false");
        DbManager.getInstance().updateChannels(all);
        Intent intent = new Intent(app, FullEPGActivity.class).putExtra("CHANNEL", all.get(0))
                .putExtra("EVENT", DbManager.getInstance().getCurrentEvent(all.get(0).getChannelId(), System.currentTimeMillis()));
        // Built directly rather than with open, whose wait for rows would never end.
        FullEPGActivity guide = Robolectric.buildActivity(FullEPGActivity.class, intent).setup().get();
        idle(500);
        assertEquals(View.VISIBLE, guide.findViewById(R.id.layGuideProgress).getVisibility());
        assertEquals(app.getString(R.string.no_subcription), text(guide, R.id.epgLoaderMessage));
        assertEquals(View.VISIBLE, guide.findViewById(R.id.nfContainer1).getVisibility());
    }

    @Test
    public void guideFilterAsStoredPicksRowsAndLabel() {
        // Filter 0 shows all 6 channels under the all label.
        AppPreferences.saveFilter(app, Constants.FILTER_PREF, 0);
        FullEPGActivity all = open(101);
        assertEquals(6, rowCount(all));
        assertEquals(app.getString(R.string.all), text(all, R.id.txtProgramFilter));

        // Filter 2 shows favourites, here only channel 101.
        AppPreferences.saveFilter(app, Constants.FILTER_PREF, 2);
        FullEPGActivity favourites = open(101);
        assertEquals(1, rowCount(favourites));
        assertEquals(101, rows(favourites).get(0).getChannelId());
        assertEquals(app.getString(R.string.favorites), text(favourites, R.id.txtProgramFilter));

        // Back reports that the filter changed since the screen opened.
        AppPreferences.saveFilter(app, Constants.FILTER_PREF, 1);
        favourites.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(com.welvetro.access.comman.DataUtils.getInstance().getFilterStatus().getValue());
    }

    @Test
    public void fullGuideShowsHeaderClockInfoAndPreviewAndBackReturnsToTheLanding() {
        FullEPGActivity guide = open(101);
        HorizontalGridView header = guide.findViewById(R.id.widget_grid_view);
        // Four header items: the logo entry of the navigation list is not one of them.
        assertEquals(4, header.getAdapter().getItemCount());
        assertTrue(text(guide, R.id.currentTime).matches("\\d\\d:\\d\\d [AP]M"));
        ChannelEvent airing = DbManager.getInstance().getCurrentEvent(101, System.currentTimeMillis());
        // The channel line reads number, name and title; channel 101 carries number 2.
        assertEquals("2 | Welvetro News | " + airing.getTitle(), text(guide, R.id.channel_name));
        assertEquals(View.GONE, guide.findViewById(R.id.nfContainer1).getVisibility());
        // A subscribed channel gets a player on the preview.
        assertNotNull(((PlayerView) guide.findViewById(R.id.player1)).getPlayer());

        ChannelDataModel weather = DbManager.getInstance().getChannelFromId(102);
        // Locking 102 before opening makes the preview show the not-subscribed container with its
        // name and no player.
        weather.setSubscribed("false");
        DbManager.getInstance().updateChannels(weather);
        FullEPGActivity locked = open(102);
        assertEquals(View.VISIBLE, locked.findViewById(R.id.nfContainer1).getVisibility());
        assertEquals("Metro Weather", text(locked, R.id.nfChannelName1));
        assertNull(((PlayerView) locked.findViewById(R.id.player1)).getPlayer());

        // Back (the locked screen's) returns to the landing and the screen closes.
        guide = locked;
        guide.getOnBackPressedDispatcher().onBackPressed();
        // Back on the locked screen starts the landing screen focused on the guide at channel 102,
        // and hands that channel over through DataUtils.
        Intent back = shadowOf(guide).getNextStartedActivity();
        assertEquals(SubscriptionActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("isFocusOnEPG", false));
        assertEquals(102, back.getIntExtra("channelId", 0));
        assertTrue(guide.isFinishing());
        assertEquals(102, com.welvetro.access.comman.DataUtils.getInstance().getChannelInfo().getChannelDataModel().getChannelId());
        // The controller now holds the locked guide, which is driven through to destroy.
        controller.pause().stop().destroy();
        assertTrue(guide.isDestroyed());
    }

    // ----------------------------------------------------------------

    @Test
    public void selectingAnAiringEventSwitchesThePreviewAndPostsTheChoice() {
        FullEPGActivity guide = open(101);
        // Clicking the airing cell of 102 switches the preview and posts the choice to this user's
        // lineup on the backend at slot 1, with a stream URI under the edge cache address.
        cell(guide, 102, GuideJobsTest::airing).performClick();
        idle(400);
        assertTrue(text(guide, R.id.channel_name).startsWith("3 | Metro Weather | "));
        waitFor("the posted channel", () -> GuideRoutes.lineup("jane@example.com").containsKey(1)
                && "102".equals(GuideRoutes.lineup("jane@example.com").get(1).get("channel_id").getAsString()));
        assertEquals(backend.baseUrl() + "edge/streams/metrowx/index.m3u8",
                GuideRoutes.lineup("jane@example.com").get(1).get("uri").getAsString());
    }

    @Test
    public void anAiringEventChosenInALockedChannelsGuideStartsThePreview() {
        ChannelDataModel weather = DbManager.getInstance().getChannelFromId(102);
        weather.setSubscribed("false");
        DbManager.getInstance().updateChannels(weather);
        FullEPGActivity locked = open(102);
        cell(locked, 101, GuideJobsTest::airing).performClick();
        idle(400);
        assertNotNull(((PlayerView) locked.findViewById(R.id.player1)).getPlayer());
    }

    @Test
    public void upcomingEventOpensItsDialogAndAnEndedOneSaysSo() throws Exception {
        FullEPGActivity guide = open(101);
        long now = System.currentTimeMillis();
        // The first real event starting after now; its title appears in the dialog's title.
        View upcoming = cell(guide, 103, e -> !e.getId().isEmpty() && e.getEventStart() > now);
        String title = ((ChannelEvent) upcoming.getTag()).getTitle();
        upcoming.performClick();
        idle(400);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(app.getString(R.string.upcoming_program) + ": " + title,
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // The same cell once its programme is over.
        ChannelEvent event = (ChannelEvent) upcoming.getTag();
        // Moving the same event two hours and one hour into the past turns the next click into the
        // ended toast without reopening the guide.
        event.setProgramstart(EVENT_TIME.format(now - 7200000));
        event.setProgramend(EVENT_TIME.format(now - 3600000));
        upcoming.performClick();
        idle(400);
        assertEquals(app.getString(R.string.selected_event_ended), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void doubleClickOnTheAiringEventOpensTheFullScreenPlayer() {
        FullEPGActivity guide = open(101);
        View airing = cell(guide, 104, GuideJobsTest::airing);
        // The second click comes before any time passes, and only then are 50 ms run.
        airing.performClick();
        airing.performClick();
        idle(50);
        Intent player = shadowOf(guide).getNextStartedActivity();
        assertEquals(FullScreenEPGPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(5, player.getIntExtra("MODE", 0));
        assertEquals(1, player.getIntExtra("INDEX", 0));
        assertEquals("FullEPGActivity", player.getStringExtra("COMEFROM"));
        assertEquals(104, ((ChannelDataModel) player.getSerializableExtra("CHANNEL")).getChannelId());
        assertNotNull(player.getSerializableExtra("EVENT"));
        // The playlist handed to the player holds the 4 filtered channels.
        assertEquals(4, SubscriptionActivity.subscriptionPlaylist.size());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void longPressOnAnAppChannelOffersItsAppOrSaysNoneIsFound() {
        // Adding this id makes channel 102 an app channel whose cell takes a long press; channel
        // 103 is not listed, so its cells are not long-clickable.
        YFActivity.mAppChannelID.add("metrowx");
        FullEPGActivity guide = open(101);
        cell(guide, 102, GuideJobsTest::airing).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Yes tries to open the app; none is found, so a toast names the channel and its number 3.
        dialog.findViewById(R.id.buttonYes).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(String.format(app.getString(R.string.application_not_found_for_epg), "Metro Weather", "3"),
                ShadowToast.getTextOfLatestToast());
        assertFalse(cell(guide, 103, GuideJobsTest::airing).isLongClickable());
    }

    // ----------------------------------------------------------------

    @Test
    public void typedChannelNumberJumpsToItsRowOrSaysItIsNotFound() {
        FullEPGActivity guide = open(101);
        // A single 7 shows in the changer and, after CHANNEL_NUMBER_INPUT_DELAY, focuses the row
        // of channel 104.
        key(guide, KeyEvent.KEYCODE_7);
        assertEquals("7", text(guide, R.id.txtChannelChanger));
        idle(Constants.CHANNEL_NUMBER_INPUT_DELAY + 100);
        int row = rowIndex(guide, 104);
        assertTrue(grid(guide).getLayoutManager().findViewByPosition(row).hasFocus());

        // No channel has number 99, so the toast names it.
        key(guide, KeyEvent.KEYCODE_9);
        key(guide, KeyEvent.KEYCODE_9);
        idle(Constants.CHANNEL_NUMBER_INPUT_DELAY + 100);
        assertEquals(String.format(app.getString(R.string.channel_not_found), "99"), ShadowToast.getTextOfLatestToast());
    }

    private static void type(Activity activity, String digits) {
        // KEYCODE_0 to KEYCODE_9 are consecutive, so digit d maps to KEYCODE_0 + d.
        for (char c : digits.toCharArray()) key(activity, KeyEvent.KEYCODE_0 + (c - '0'));
    }

    @Test
    public void fiveDigitNumbersRunTheirServiceCodes() {
        FullEPGActivity guide = open(101);
        // Five digits run their code at once, with no input delay: this one shows a dialog holding
        // the device id.
        type(guide, "11121");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString().contains("Device Id:"));
        ShadowDialog.getLatestDialog().dismiss();

        // The program's start stored the brand's default; a choice made later is kept at the next start.
        assertEquals("Hardware", AppPreferences.getPrefs(app, Constants.MEDIA_DECODER));
        type(guide, "11112");
        Dialog decoder = ShadowDialog.getLatestDialog();
        ((android.widget.RadioGroup) decoder.findViewById(R.id.rgDecoder)).check(R.id.rbSoftwareDecoder);
        decoder.findViewById(R.id.dialogSelect).performClick();
        assertEquals("Software", AppPreferences.getPrefs(app, Constants.MEDIA_DECODER));
        type(guide, "11112");
        ((android.widget.RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.rgDecoder)).check(R.id.rbSystemDefaultDecoder);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogSelect).performClick();
        // Running the application's onCreate again must keep the system default choice rather than
        // restore Hardware.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals("", AppPreferences.getPrefs(app, Constants.MEDIA_DECODER));

        // This code opens the franchise reset screen.
        type(guide, "12111");
        assertEquals(ResetFranchiseActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());

        // This code writes the init id and the device id into Crashlytics custom keys.
        type(guide, "21111");
        assertEquals("101", FirebaseCrashlytics.getInstance().getCustomKeys().get("EPG_init_id"));
        assertEquals(MasterActivity.getDeviceID(), FirebaseCrashlytics.getInstance().getCustomKeys().get("EPG_deviceId"));

        // This code resets the app: the initial screen opens, the login state drops to 0 and the
        // init id is cleared.
        type(guide, "11211");
        assertEquals(InitialScreenActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, AppPreferences.loadPrefs(app));
        assertEquals("", AppPreferences.getInitId(app));
    }

    @Test
    public void navigationKeysThatComeTooFastAreDropped() throws Exception {
        FullEPGActivity guide = open(101);
        TextView filter = guide.findViewById(R.id.txtProgramFilter);
        filter.requestFocus();
        List<Integer> reached = new ArrayList<>();
        // The listener records which key downs reach the focused filter and consumes them.
        filter.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) reached.add(keyCode);
            return true;
        });
        // Thread.sleep waits real time, which the key throttle measures, unlike idle on the
        // looper.
        Thread.sleep(250);
        guide.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // Comes straight after the first one, so it is dropped and only one key down has arrived.
        guide.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(1, reached.size());
        Thread.sleep(250);
        guide.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(2, reached.size());
    }

    // ----------------------------------------------------------------

    @Test
    public void newGuideDataRebuildsTheGridAndRestartsOrStopsThePreview() {
        FullEPGActivity guide = open(101);
        PlayerView preview = guide.findViewById(R.id.player1);
        Object player = preview.getPlayer();
        Object rowsBefore = grid(guide).getAdapter();
        Intent changed = new Intent(Constants.ACTION_EPG_CHANGED).setPackage(app.getPackageName()).putExtra("result", "success");

        // The same data again rebuilds the grid adapter but keeps the very same player.
        guide.sendBroadcast(changed);
        waitFor("a rebuilt grid", () -> grid(guide).getAdapter() != rowsBefore);
        assertSame(player, preview.getPlayer());

        StreamDataModel stream = DbManager.getInstance().getLiveStream(101);
        String url = stream.getStream_url();
        // A changed stream URL for 101 makes the next broadcast replace the player; the URL is put
        // back afterwards so later tests see the original.
        stream.setStream_url(url + "?v=2");
        DbManager.getInstance().updateStreamData(stream);
        guide.sendBroadcast(changed);
        idle(100);
        assertNotNull(preview.getPlayer());
        assertNotSame(player, preview.getPlayer());
        stream.setStream_url(url);
        DbManager.getInstance().updateStreamData(stream);

        ChannelDataModel channel = DbManager.getInstance().getChannelFromId(101);
        // Unsubscribing 101 makes the next broadcast drop the player and show the not-subscribed
        // message.
        channel.setSubscribed("false");
        DbManager.getInstance().updateChannels(channel);
        guide.sendBroadcast(changed);
        idle(100);
        assertNull(preview.getPlayer());
        assertEquals(View.VISIBLE, guide.findViewById(R.id.nfContainer1).getVisibility());
        assertEquals(app.getString(R.string.not_subscribed_msg), text(guide, R.id.nfChannelSubscribed1));
    }

    // ----------------------------------------------------------------

    /** Clicks the header item with that title, scrolled into view (the logo entry is not in the row). */
    private static void clickHeader(Activity activity, String title) {
        HorizontalGridView header = activity.findViewById(R.id.widget_grid_view);
        List<StyleNavigation> navigation = SplashActivity.mStyleModel.getGlobals().getHeader().getNavigation();
        // The index in the navigation list minus one, because the logo entry is not in the row; a
        // title that is not there makes get throw.
        int position = navigation.indexOf(navigation.stream().filter(n -> n.getTitle().equals(title)).findFirst().get()) - 1;
        header.scrollToPosition(position);
        idle(100);
        // The click goes to the item's action_layout, not to the item view itself.
        header.getLayoutManager().findViewByPosition(position).findViewById(R.id.action_layout).performClick();
        idle(50);
    }

    @Test
    public void headerMenuOpensEachScreenAndSkipsTheOneShown() {
        List<StyleNavigation> navigation = SplashActivity.mStyleModel.getGlobals().getHeader().getNavigation();
        // Two extra entries with action 1: one with a URL opens the web page, one without shows
        // coming soon.
        navigation.add(new Gson().fromJson("{\"id\":\"5\",\"title\":\"On Demand\",\"img\":\"\",\"url\":\"https://ondemand.example/\","
                + "\"action\":\"1\",\"text_margin\":\"10px 5px 10px 5px\"}", StyleNavigation.class));
        navigation.add(new Gson().fromJson("{\"id\":\"6\",\"title\":\"Radio\",\"img\":\"\",\"url\":\"\",\"action\":\"1\","
                + "\"text_margin\":\"10px 5px 10px 5px\"}", StyleNavigation.class));
        FullEPGActivity guide = open(101);
        // Search pauses this screen's preview and opens the search for a result.
        clickHeader(guide, "Search");
        idle(100);
        // Search is started for a result and pauses the preview, so the player is taken off.
        assertEquals(SearchActivity.class.getName(), shadowOf(guide).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertNull(((PlayerView) guide.findViewById(R.id.player1)).getPlayer());
        clickHeader(guide, "Free Access");
        Intent free = shadowOf(guide).getNextStartedActivity();
        assertEquals(YFActivity.class.getName(), free.getComponent().getClassName());
        assertEquals(1, free.getIntExtra("MODE", 0));
        clickHeader(guide, "Apps");
        assertEquals(AppActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        clickHeader(guide, "On Demand");
        Intent web = shadowOf(guide).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://ondemand.example/", web.getStringExtra("URL"));
        clickHeader(guide, "Radio");
        assertEquals(app.getString(R.string.coming_soon), ShadowToast.getTextOfLatestToast());
        clickHeader(guide, "Live TV");
        assertEquals(LiveTVActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());

        // The screen already shown is not opened again.
        LiveTVActivity live = Robolectric.buildActivity(LiveTVActivity.class).setup().get();
        idle(100);
        // Drains what LiveTVActivity started itself during setup, so the check below sees only the
        // header click.
        while (shadowOf(live).getNextStartedActivity() != null) {
            // what the screen itself opened on start
        }
        clickHeader(live, "Live TV");
        assertNull(shadowOf(live).getNextStartedActivity());

        // On the web page the header is the same; the screen in front is compared by its
        // canonical name.
        WebActivity page = Robolectric.buildActivity(WebActivity.class, web).setup().get();
        // The screen in front is compared by canonical name; the header holds the 4 items plus the
        // two added above, 6 in all.
        assertEquals(WebActivity.class.getCanonicalName(), page.getCurrentActivity());
        assertEquals(6, ((HorizontalGridView) page.findViewById(R.id.widget_grid_view)).getAdapter().getItemCount());
    }

    @Test
    public void webPageLoadsItsUrlUnderTheHeaderAndBackLeavesIt() {
        // Any backend URL does here; the page is only checked to have loaded it.
        Intent intent = new Intent(app, WebActivity.class).putExtra("URL", backend.baseUrl() + "streams/wvnews/index.m3u8");
        WebActivity page = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        WebView web = page.findViewById(R.id.webNews);
        assertEquals(backend.baseUrl() + "streams/wvnews/index.m3u8", shadowOf(web).getLastLoadedUrl());
        // The page runs with JavaScript on and keeps the header above it.
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(View.VISIBLE, page.findViewById(R.id.topHeader).getVisibility());
        page.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(page.isFinishing());
    }
}
