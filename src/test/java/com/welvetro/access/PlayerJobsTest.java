/*
 * Drives the app's players under Robolectric: the full-screen guide player opened with the intents
 * the guide, subscription list and multiview send, the plain video player, the playback screen,
 * and PlayerErrorHandler's sorting of errors. setUp provisions against the test backend, logs in,
 * stores a user whose PIN is 1234 and, only on its first run (a static flag), downloads the guide
 * into DbManager; every test then gets SubscriptionActivity.subscriptionPlaylist filled with all
 * guide channels, which is the list the player zaps through. Helpers build intents from guide
 * rows, read the PlayerView's current media URI, send key pairs and advance the main looper clock,
 * since the player's click guards, delays and countdowns run on it. tearDown closes screens and
 * clears both static playlists.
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
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.source.BehindLiveWindowException;
import androidx.media3.ui.PlayerView;

import com.google.gson.Gson;
import com.welvetro.access.activities.FullEPGActivity;
import com.welvetro.access.activities.FullScreenEPGPlayerActivity;
import com.welvetro.access.activities.FullScreenVideoPlayerActivity;
import com.welvetro.access.activities.PlaybackActivity;
import com.welvetro.access.activities.ProfileActivity;
import com.welvetro.access.activities.SubscriptionActivity;
import com.welvetro.access.activities.YFDetailsActivity;
import com.welvetro.access.comman.Constants;
import com.welvetro.access.comman.DataUtils;
import com.welvetro.access.comman.PlayerErrorHandler;
import com.welvetro.access.comman.PlayerRecoveryCallback;
import com.welvetro.access.comman.ToggleButtonBase;
import com.welvetro.access.database.DbManager;
import com.welvetro.access.fragment.YFFragment;
import com.welvetro.access.model.epg.ChannelDataModel;
import com.welvetro.access.model.login.LoginUserDatum;
import com.welvetro.access.model.playlist.PlaylistChannel;
import com.welvetro.access.model.playlist.PlaylistSubscription;
import com.welvetro.access.model.provisioning.ProvisioningModel;
import com.welvetro.access.model.subscription.SubscriptionChannel;
import com.welvetro.access.multiplayer.MultiPlayerActivity;
import com.welvetro.access.multiplayer.MyExoPlayer;
import com.welvetro.access.preference.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stub.BackendStub;
import stub.GuideRoutes;

/** The players: each screen started from its intent, against the stand-in's guide and streams. */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {

    /**
     * Static so the guide download happens only in the first setUp; later tests rely on DbManager
     * still holding those channels and events.
     */
    private static boolean guideLoaded;
    private Context app;
    /**
     * Stream URIs the tests compare against are this base plus "streams/<name>/index.m3u8".
     */
    private String base;
    private final TestSupport.Screens screens = new TestSupport.Screens();

    @Before
    public void setUp() throws Exception {
        BackendStub backend = TestSupport.backend();
        TestSupport.asTv();
        app = RuntimeEnvironment.getApplication();
        base = backend.baseUrl();
        AppPreferences.saveProvision(app, new Gson().fromJson("{\"init_status\":\"success\",\"init_id\":[{\"id\":\"101\"}],"
                + "\"franchise\":\"welvetro\",\"middleware\":\"" + base + "middleware\",\"control\":\"" + base + "control\"}",
                ProvisioningModel.class));
        TestSupport.login("jane@example.com", "secret1");
        // The stored PIN 1234 is the one enterPin gives to the PIN-protected channel 103; any
        // other value is refused.
        AppPreferences.setUserData(app, new Gson().fromJson("{\"user_id\":\"u1\",\"pin\":\"1234\"}", LoginUserDatum.class));
        TestSupport.styleFrom("style.json");
        if (!guideLoaded) {
            // The guide DB through the real download (channel list, then the events), as after login.
            TestSupport.resetWorkManager();
            TestSupport.downloadGuide();
            guideLoaded = true;
        }
        // The guide hands the player its channel list, here every channel (filter "all").
        SubscriptionActivity.subscriptionPlaylist = new PlaylistChannel();
        // Every guide channel is added, so channel up, down and number entry can reach all of
        // them, subscribed or not.
        SubscriptionActivity.subscriptionPlaylist.add(DbManager.getInstance().getAllChannels());
    }

    @After
    public void tearDown() {
        screens.closeAll();
        // Both playlists are statics the player reads; clearing them keeps one test's list from
        // reaching the next.
        SubscriptionActivity.subscriptionPlaylist = null;
        YFFragment.mPlaylistSubscribe = null;
    }

    // ---------------------------------------------------------------- helpers

    /** The full-screen player on a channel of the guide, as the guide opens it. */
    private FullScreenEPGPlayerActivity player(int mode, int channelId, String from) {
        // The channel row and the event on air now are read from the guide DB, so an empty DB
        // leaves nothing to open.
        ChannelDataModel channel = DbManager.getInstance().getChannelFromId(channelId);
        // COMEFROM and Source are both set to the caller's name, which decides where back goes:
        // FullEPGActivity returns to the guide, YFActivity starts nothing.
        Intent intent = new Intent(app, FullScreenEPGPlayerActivity.class)
                .putExtra("MODE", mode).putExtra("INDEX", 1).putExtra("COMEFROM", from).putExtra("Source", from)
                .putExtra("CHANNEL", channel)
                .putExtra("EVENT", DbManager.getInstance().getCurrentEvent(channelId, System.currentTimeMillis()));
        return screens.open(FullScreenEPGPlayerActivity.class, intent);
    }

    private static Player playerOf(Activity activity, int viewId) {
        return ((PlayerView) activity.findViewById(viewId)).getPlayer();
    }

    /** The URI of the item the player was given ("" for an empty item), null without one. */
    private static String uri(Activity activity) {
        Player p = playerOf(activity, R.id.player_view);
        // String.valueOf turns a null URI into the text "null" instead of throwing.
        return p == null || p.getCurrentMediaItem() == null ? null : String.valueOf(p.getCurrentMediaItem().localConfiguration.uri);
    }

    private void waitUri(Activity activity, String part) {
        // Matches by substring, so part can be a stream name or a query fragment such as
        // "catchup=30".
        waitFor("a stream with " + part, () -> uri(activity) != null && uri(activity).contains(part));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void key(Activity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        // 50 ms of looper time after the key pair lets the player's posted reactions run before
        // the test reads the screen.
        idle(50);
    }

    /** A key on the focused player view (its key listener zaps while the controller shows). */
    private static void zap(Activity activity, int code) {
        // The key listener sits on the player view, so without this focus the channel keys would
        // not zap.
        activity.findViewById(R.id.player_view).requestFocus();
        key(activity, code);
    }

    private static void idle(long ms) {
        // Advances the Robolectric main looper clock by ms, running every task due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Clicks a control, past the one-click guard of the previous click. */
    private static void click(Activity activity, int id) {
        idle(1100);
        activity.findViewById(id).performClick();
        // The half second after the click lets the UI updates it posted run.
        idle(500);
    }

    private static Dialog pinDialog() {
        // Requiring edtPin tells the PIN dialog apart from the still-watching and
        // device-information dialogs.
        waitFor("the PIN dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.edtPin) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static void enterPin(String pin) {
        Dialog dialog = pinDialog();
        ((EditText) dialog.findViewById(R.id.edtPin)).setText(pin);
        // A wrong PIN leaves the dialog showing with an error, so callers do not assume it has
        // closed.
        dialog.findViewById(R.id.dialogSubmit).performClick();
        idle(50);
    }

    private String title(int channelId, long secondsBack) {
        // getCurrentEvent returns null when no event covers that moment, so callers must know one
        // exists; the timeshift test checks before calling this.
        return DbManager.getInstance().getCurrentEvent(channelId, System.currentTimeMillis() - secondsBack * 1000).getTitle();
    }

    // ----------------------------------------------------------------

    @Test
    public void liveChannelPlaysWithItsOverlayAndAnUnsubscribedOneShowsTheMessage() {
        FullScreenEPGPlayerActivity activity = player(5, 101, "FullEPGActivity");
        // Channel 101 opened from the guide plays its live stream at once, with no PIN.
        waitUri(activity, "streams/wvnews/index.m3u8");
        assertEquals(base + "streams/wvnews/index.m3u8", uri(activity));
        assertEquals(title(101, 0), text(activity, R.id.player_title));
        // The number field reads channel name, " - ", then channel number.
        assertEquals("Welvetro News - 2", text(activity, R.id.player_number));
        assertTrue(text(activity, R.id.player_timeslot).matches("\\d\\d:\\d\\d [AP]M - \\d\\d:\\d\\d [AP]M"));
        assertEquals("LIVE", text(activity, R.id.player_streaming_type));
        // Playing a channel saves its id as the last played channel.
        assertEquals("101", AppPreferences.getPrefs(app, Constants.KEY_LAST_PLAYED_CHANNEL_ID));
        int progress = ((android.widget.SeekBar) activity.findViewById(R.id.exo_seekbar)).getProgress();
        assertTrue(progress >= 0 && progress <= 100);

        FullScreenEPGPlayerActivity other = player(6, 201, "SubscriptionActivity");
        // Channel 201 has no package for this user: its number and the message appear, but its
        // stream is never loaded.
        waitFor("the message", () -> other.findViewById(R.id.channelNotSubscribed).getVisibility() == View.VISIBLE);
        assertEquals("Sports One - 20", text(other, R.id.player_number));
        assertFalse(String.valueOf(uri(other)).contains("sports1"));
        assertEquals(app.getString(R.string.not_subscribed_msg), text(other, R.id.channelNotSubscribed));
    }

    @Test
    public void subscriptionItemPlaysItsUriAndBackLeavesWithoutAChannel() {
        // A subscription item carries its own stream URI, title and number, so the player uses
        // these instead of a guide row.
        SubscriptionChannel item = new Gson().fromJson("{\"channel_id\":\"102\",\"channel_num\":\"3\",\"title\":\"Metro Weather\",\"uri\":\""
                + base + "streams/metrowx/index.m3u8\"}", SubscriptionChannel.class);
        YFFragment.mPlaylistSubscribe = new PlaylistSubscription();
        YFFragment.mPlaylistSubscribe.add(item);
        Bundle bundle = new Bundle();
        bundle.putParcelable("MOVIE", item);
        bundle.putInt("INDEX", 2);
        bundle.putInt("MODE", 4);
        FullScreenEPGPlayerActivity activity = screens.open(FullScreenEPGPlayerActivity.class,
                new Intent(app, FullScreenEPGPlayerActivity.class).putExtra("COMEFROM", "SubscriptionActivity").putExtras(bundle));
        waitUri(activity, "metrowx");
        assertEquals("Metro Weather", text(activity, R.id.player_title));
        assertEquals("3", text(activity, R.id.player_number));
        // Playing the item sets the subscription playlist's channel id to the item's.
        assertEquals("102", YFFragment.mPlaylistSubscribe.getChannelId());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
        // Opened from the subscription list, back finishes and starts SubscriptionActivity.
        assertEquals(SubscriptionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noGuideDataShowsTheFetchingMessageWithoutAPlayer() {
        // NO_DATA opens the screen without a channel: it shows fetching_guide_data, hides the
        // controller and creates no player.
        FullScreenEPGPlayerActivity activity = screens.open(FullScreenEPGPlayerActivity.class,
                new Intent(app, FullScreenEPGPlayerActivity.class).putExtra("NO_DATA", true));
        idle(500);
        assertEquals(app.getString(R.string.fetching_guide_data), text(activity, R.id.channelNotSubscribed));
        assertEquals(View.GONE, activity.findViewById(R.id.fullScreenEPGController).getVisibility());
        assertNull(playerOf(activity, R.id.player_view));
    }

    // ----------------------------------------------------------------

    @Test
    public void channelUpAndDownZapThroughThePlaylist() {
        FullScreenEPGPlayerActivity activity = player(5, 101, "FullEPGActivity");
        waitUri(activity, "wvnews");
        // From channel number 2, channel up moves to the next channel in the playlist, number 3.
        zap(activity, KeyEvent.KEYCODE_CHANNEL_UP);
        waitUri(activity, "metrowx");
        assertEquals("Metro Weather - 3", text(activity, R.id.player_number));
        // The first down returns to number 2, the second wraps around past the start.
        zap(activity, KeyEvent.KEYCODE_CHANNEL_DOWN);
        zap(activity, KeyEvent.KEYCODE_CHANNEL_DOWN);
        // Down from the first channel wraps to the last one, which this user has no package for.
        waitFor("the last channel", () -> "Sports Two - 21".equals(text(activity, R.id.player_number)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.channelNotSubscribed).getVisibility());
    }

    @Test
    public void digitsTuneByNumberOrTellWhyNot() {
        FullScreenEPGPlayerActivity activity = player(5, 101, "FullEPGActivity");
        waitUri(activity, "wvnews");
        // A digit is shown in txtChannelChanger until OK tunes to it.
        key(activity, KeyEvent.KEYCODE_3);
        assertEquals("3", text(activity, R.id.txtChannelChanger));
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        waitUri(activity, "metrowx");
        key(activity, KeyEvent.KEYCODE_9);
        // Left alone, an entered number is acted on by itself within 3.1 s; 9 matches no channel
        // and toasts that.
        idle(3100);
        assertEquals("Channel 9 not found.", ShadowToast.getTextOfLatestToast());
        key(activity, KeyEvent.KEYCODE_2);
        key(activity, KeyEvent.KEYCODE_0);
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        // Channel 20 exists but is not subscribed, so the toast says so and the current stream
        // keeps playing.
        assertEquals("Channel 20 is not subscribed.", ShadowToast.getTextOfLatestToast());
        assertTrue(uri(activity).contains("metrowx"));
        // Five digits are a service code: 11121 shows the device information.
        for (int digit : new int[]{1, 1, 1, 2, 1}) {
            key(activity, KeyEvent.KEYCODE_0 + digit);
        }
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void lastChannelKeyReturnsToThePreviousChannel() {
        FullScreenEPGPlayerActivity activity = player(5, 101, "FullEPGActivity");
        waitUri(activity, "wvnews");
        zap(activity, KeyEvent.KEYCODE_CHANNEL_UP);
        waitUri(activity, "metrowx");
        // The last-channel key goes back to the channel played before the zap, channel 101.
        key(activity, KeyEvent.KEYCODE_LAST_CHANNEL);
        waitUri(activity, "wvnews");
        // A previous channel kept by another screen wins over the one in memory.
        AppPreferences.savePrefs(app, Constants.KEY_PREVIOUS_PLAYED_CHANNEL_ID, "104");
        key(activity, KeyEvent.KEYCODE_LAST_CHANNEL);
        waitUri(activity, "kidscorner");
        // Cleared again so the saved previous channel does not reach later tests.
        AppPreferences.savePrefs(app, Constants.KEY_PREVIOUS_PLAYED_CHANNEL_ID, "");
    }

    // ----------------------------------------------------------------

    @Test
    public void timeshiftAsksForCatchUpStreamsUpToFourHoursAndLiveReturns() {
        FullScreenEPGPlayerActivity activity = player(5, 103, "FullEPGActivity");
        // Channel 103 asks for the PIN before it plays, and asks again each time a new stream is
        // loaded.
        enterPin("1234");
        waitUri(activity, "classicmv");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.controllerView).getVisibility());
        assertEquals("CATCHUP", text(activity, R.id.player_streaming_type));
        // One press of the remote's rewind key is one 30 s step (key down only).
        key(activity, KeyEvent.KEYCODE_MEDIA_REWIND);
        enterPin("1234");
        // Each catch-up stream names its offset in seconds in the URI, here 30 s behind live.
        waitUri(activity, "catchup=30");
        // Once behind live, the live button shows and fast-forward is enabled.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.exo_live).getVisibility());
        assertFalse(((ToggleButtonBase) activity.findViewById(R.id.exo_fforward)).isDisabled());
        // The five-minute rewind adds 300 s: 30 + 300 = 330.
        click(activity, R.id.exo_rewind5M);
        enterPin("1234");
        waitUri(activity, "catchup=330");
        // Three hours more leave less than one hour of the four: the hour button goes away.
        for (int i = 0; i < 3; i++) {
            // Each press goes back one more hour: 330 + 3 × 3600 = 11130 s, with one PIN asked
            // after the three presses.
            activity.findViewById(R.id.exo_previous).performClick();
        }
        idle(500);
        enterPin("1234");
        waitUri(activity, "catchup=11130");
        // The guide holds today from midnight: just after midnight the event 3 h back is not in it.
        if (DbManager.getInstance().getCurrentEvent(103, System.currentTimeMillis() - 11130000L) != null) {
            waitFor("the event then on air", () -> title(103, 11130).equals(text(activity, R.id.player_title)));
        }
        idle(1600);
        // Four hours are 14400 s; 14400 − 11130 = 3270 s left, less than an hour, so the hour-back
        // button hides, while 3270 s still allow the 300 s rewind.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.exo_previous).getVisibility());
        assertFalse(((ToggleButtonBase) activity.findViewById(R.id.exo_rewind5M)).isDisabled());
        click(activity, R.id.pause);
        assertFalse(playerOf(activity, R.id.player_view).getPlayWhenReady());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(activity, R.id.exo_live);
        enterPin("1234");
        // Live again means the plain index.m3u8 with no catch-up offset, and fast-forward becomes
        // disabled.
        waitFor("live again", () -> (base + "streams/classicmv/index.m3u8").equals(uri(activity)));
        assertTrue(((ToggleButtonBase) activity.findViewById(R.id.exo_fforward)).isDisabled());
    }

    @Test
    public void pinProtectedChannelPlaysOnlyWithTheRightPin() {
        FullScreenEPGPlayerActivity activity = player(5, 103, "FullEPGActivity");
        Dialog dialog = pinDialog();
        // A wrong PIN keeps the dialog open with the error text and loads no stream.
        enterPin("0000");
        assertEquals("Incorrect PIN. Try again.", ((TextView) dialog.findViewById(R.id.txtResult)).getText().toString());
        assertTrue(dialog.isShowing());
        assertNull(uri(activity));
        // Cancelling the PIN dialog toasts that a PIN is needed and leaves the channel unplayed.
        dialog.findViewById(R.id.dialogCancel).performClick();
        assertEquals("PIN is required to access this channel", ShadowToast.getTextOfLatestToast());
        // Tuning by number 5 reaches channel 103 again, which asks for the PIN once more; the
        // right one plays it and closes the dialog.
        key(activity, KeyEvent.KEYCODE_5);
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        enterPin("1234");
        waitUri(activity, "classicmv");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // ----------------------------------------------------------------

    @Test
    public void captionsToggleAndKeepTheChoiceAndTheStylePanelSavesItsStyle() {
        // Starts from captions off so that each toggle below has a known result.
        AppPreferences.savePrefs(app, Constants.KEY_CLOSED_CAPTION_FLAG, false);
        FullScreenEPGPlayerActivity activity = player(5, 101, "FullEPGActivity");
        waitUri(activity, "wvnews");
        click(activity, R.id.exo_caption);
        assertTrue(AppPreferences.getBoolean(app, Constants.KEY_CLOSED_CAPTION_FLAG));
        // The extra idle clears the one-click guard before the key, as click() does for buttons.
        idle(1100);
        key(activity, KeyEvent.KEYCODE_CAPTIONS);
        assertFalse(AppPreferences.getBoolean(app, Constants.KEY_CLOSED_CAPTION_FLAG));
        // The style button turns captions on as it opens the panel, and hides the player
        // controller while the panel shows.
        click(activity, R.id.exo_captionStyle);
        assertTrue(AppPreferences.getBoolean(app, Constants.KEY_CLOSED_CAPTION_FLAG));
        ViewGroup panel = activity.findViewById(R.id.linearSubtitle);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fullScreenEPGController).getVisibility());
        clickText(panel, app.getString(R.string.cc_size_large));
        clickText(panel, app.getString(R.string.cc_color_yellow));
        assertEquals("large", AppPreferences.getPrefs(app, Constants.KEY_CLOSED_CAPTION_SIZE));
        // The chosen colour is saved as the first "|"-separated field of the caption style value.
        assertTrue(AppPreferences.getPrefs(app, Constants.KEY_CLOSED_CAPTION_STYLE).startsWith("#FFFF00|"));
        // Done hides the panel and brings the controller back.
        clickText(panel, app.getString(R.string.cc_done));
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fullScreenEPGController).getVisibility());
    }

    private static boolean clickText(View view, String label) {
        // Depth-first; a TextView with the label that is not clickable is passed over so the
        // search can reach a clickable one.
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText()) && view.isClickable()) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), label)) return true;
            }
        }
        return false;
    }

    @Test
    public void trackSettingsDebugInfoAndLockLabel() {
        FullScreenEPGPlayerActivity activity = player(5, 101, "FullEPGActivity");
        waitUri(activity, "wvnews");
        click(activity, R.id.settings);
        // The settings button adds a TrackSelectionDialog to the fragment manager rather than
        // starting a screen.
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof TrackSelectionDialog));
        click(activity, R.id.exo_information);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.debugTextView).getVisibility());
        // The information button toggles the debug view: visible on the first click, GONE on the
        // second.
        click(activity, R.id.exo_information);
        assertEquals(View.GONE, activity.findViewById(R.id.debugTextView).getVisibility());
        click(activity, R.id.exo_lock);
        // Locking switches the button's description to the unlock label.
        assertEquals(app.getString(R.string.unlock), ((ToggleButtonBase) activity.findViewById(R.id.exo_lock)).mDescView.getText().toString());
    }

    // ----------------------------------------------------------------

    @Test
    public void watchedChannelIsReportedFiveSecondsAfterItStarts() {
        AppPreferences.savePlayer(app, "PLAYER_PREF", 1);
        // Entry 1 of the backend lineup is recorded first so any change to it can be seen.
        String before = String.valueOf(GuideRoutes.lineup("jane@example.com").get(1));
        FullScreenEPGPlayerActivity activity = player(5, 104, "FullEPGActivity");
        waitUri(activity, "kidscorner");
        idle(4000);
        // After 4000 ms of looper time nothing is reported yet.
        assertEquals(before, String.valueOf(GuideRoutes.lineup("jane@example.com").get(1)));
        // 4000 + 1100 = 5100 ms, past five seconds, after which entry 1 names channel 104.
        idle(1100);
        waitFor("the report", () -> GuideRoutes.lineup("jane@example.com").get(1) != null
                && GuideRoutes.lineup("jane@example.com").get(1).get("channel_id").getAsString().equals("104"));
    }

    @Test
    public void stillWatchingAsksAfterTheDelayCountsDownAndRemembersTheAnswer() throws Exception {
        AppPreferences.savePrefs(app, Constants.KEY_DONT_ASK_AGAIN, false);
        // A reset delay of 3 × 3600000 ms, three hours, appears in the checkbox text as "3 hours".
        AppPreferences.savePrefs(app, Constants.KEY_RESET_DONT_ASK_AGAIN_DELAY, 3 * 3600000L);
        AppPreferences.savePrefs(app, Constants.KEY_STILL_WATCHING_DELAY, 300);
        FullScreenEPGPlayerActivity activity = player(5, 101, "FullEPGActivity");
        waitFor("the question", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.txtCountDownTime) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.are_you_still_watching), ((TextView) dialog.findViewById(R.id.txtMsg)).getText().toString());
        // The countdown text shows the time left before the player pauses.
        waitFor("the countdown", () -> ((TextView) dialog.findViewById(R.id.txtCountDownTime)).getText().toString().startsWith("Video will pause in: 0"));
        CheckBox remember = dialog.findViewById(R.id.chkDontAskAgain);
        assertEquals("Remember selection for 3 hours.", remember.getText().toString());
        remember.setChecked(true);
        dialog.findViewById(R.id.dialogYes).performClick();
        assertFalse(dialog.isShowing());
        // Yes with the box checked saves the don't-ask flag and a non-zero timestamp.
        assertTrue(AppPreferences.getBoolean(app, Constants.KEY_DONT_ASK_AGAIN));
        assertTrue(AppPreferences.getLong(app, Constants.KEY_DONT_ASK_AGAIN_TIMESTEMP) > 0);
        // Both values are put back so later tests in this JVM do not meet the question.
        AppPreferences.savePrefs(app, Constants.KEY_DONT_ASK_AGAIN, false);
        AppPreferences.savePrefs(app, Constants.KEY_STILL_WATCHING_DELAY, 0);
    }

    @Test
    public void stillWatchingWithoutAnAnswerLeavesThePlayer() throws Exception {
        AppPreferences.savePrefs(app, Constants.KEY_DONT_ASK_AGAIN, false);
        AppPreferences.savePrefs(app, Constants.KEY_STILL_WATCHING_DELAY, 300);
        FullScreenEPGPlayerActivity activity = player(5, 101, "SubscriptionActivity");
        waitFor("the question", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.txtCountDownTime) != null);
        AppPreferences.savePrefs(app, Constants.KEY_STILL_WATCHING_DELAY, 0);
        // The two minutes have run out.
        Field helper = FullScreenEPGPlayerActivity.class.getDeclaredField("watchFeatureHelper");
        helper.setAccessible(true);
        Field countdown = helper.getType().getDeclaredField("countdownTime");
        countdown.setAccessible(true);
        countdown.setLong(helper.get(activity), 120000L);
        waitFor("the player to close", activity::isFinishing);
        // Without an answer the player finishes and returns to the screen named in COMEFROM.
        assertEquals(SubscriptionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backPublishesTheChannelAndReturnsToTheGuide() {
        FullScreenEPGPlayerActivity activity = player(5, 102, "FullEPGActivity");
        waitUri(activity, "metrowx");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
        // Back from the guide's player publishes the channel's number, 3, as the focused channel,
        // and the channel itself in DataUtils.
        assertEquals(Integer.valueOf(3), DataUtils.getInstance().getFocusedChannel().getValue());
        assertEquals(102, DataUtils.getInstance().getChannelInfo().getChannelDataModel().getChannelId());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullEPGActivity.class.getName(), next.getComponent().getClassName());
        // The guide is reopened marked as coming from LiveTVActivity, carrying the channel.
        assertEquals("LiveTVActivity", next.getStringExtra("COMEFROM"));
        assertEquals(102, ((ChannelDataModel) next.getSerializableExtra("CHANNEL")).getChannelId());

        FullScreenEPGPlayerActivity elsewhere = player(5, 102, "YFActivity");
        waitUri(elsewhere, "metrowx");
        elsewhere.getOnBackPressedDispatcher().onBackPressed();
        // Opened from YFActivity, back clears the focused channel to -1 and starts nothing.
        assertEquals(Integer.valueOf(-1), DataUtils.getInstance().getFocusedChannel().getValue());
        assertNull(shadowOf(elsewhere).getNextStartedActivity());
    }

    @Test
    public void pauseBroadcastReleasesThePlayers() {
        FullScreenEPGPlayerActivity activity = player(5, 101, "FullEPGActivity");
        waitUri(activity, "wvnews");
        FullScreenVideoPlayerActivity video = screens.open(FullScreenVideoPlayerActivity.class, new Intent(app, FullScreenVideoPlayerActivity.class)
                .putExtra("PLAYBACK_URL", base + "streams/sports1/index.m3u8"));
        // One broadcast reaches both open players and releases them, while the guide player's
        // screen stays open.
        app.sendBroadcast(new Intent(Constants.ACTION_EPG_PLAYER_PAUSE).setPackage(app.getPackageName()));
        idle(100);
        assertNull(playerOf(activity, R.id.player_view));
        assertNull(playerOf(video, R.id.player_view));
        assertFalse(activity.isFinishing());
        // Forward and rewind leave the released player alone.
        click(video, R.id.exo_fforward);
        click(video, R.id.exo_rewind);
    }

    // ----------------------------------------------------------------

    @Test
    public void multiviewPlaysTilesSelectsSwapsAndReturnsToThePlayer() {
        FullScreenEPGPlayerActivity activity = player(5, 101, "FullEPGActivity");
        waitUri(activity, "wvnews");
        click(activity, R.id.exo_multiplayer);
        Intent toMulti = shadowOf(activity).getNextStartedActivity();
        assertEquals(MultiPlayerActivity.class.getName(), toMulti.getComponent().getClassName());
        MultiPlayerActivity multi = screens.open(MultiPlayerActivity.class, toMulti);
        idle(50);
        // Tile 0 shows the channel that was playing, with full volume.
        assertEquals("2 | Welvetro News", ((TextView) tile(multi, 0).findViewById(R.id.txtChannelNameBelowPlayer)).getText().toString());
        for (int i = 1; i < 4; i++) {
            assertEquals(app.getString(R.string.add_here), ((TextView) tile(multi, i).findViewById(R.id.status)).getText().toString());
        }
        assertEquals(1f, tilePlayer(multi, 0).getVolume(), 0f);
        // Double click on the empty tile 2: back to the player, which fills tile 2 on return.
        tap(tile(multi, 1));
        // A click then a long click on the empty second tile returns to the player with
        // selectedPlayer "2", counted from 1.
        tile(multi, 1).performLongClick();
        Intent back = shadowOf(multi).getNextStartedActivity();
        assertEquals("MultiPlayerActivity", back.getStringExtra("COMEFROM"));
        assertEquals("2", back.getStringExtra("selectedPlayer"));
        FullScreenEPGPlayerActivity again = screens.open(FullScreenEPGPlayerActivity.class, back);
        waitUri(again, "wvnews");
        zap(again, KeyEvent.KEYCODE_CHANNEL_UP);
        waitUri(again, "metrowx");
        click(again, R.id.exo_multiplayer);
        MultiPlayerActivity two = screens.open(MultiPlayerActivity.class, shadowOf(again).getNextStartedActivity());
        idle(50);
        // The channel chosen on return fills tile 2 and takes the sound, while tile 0 is muted.
        assertEquals(0f, tilePlayer(two, 0).getVolume(), 0f);
        assertEquals(1f, tilePlayer(two, 1).getVolume(), 0f);
        assertTrue(uriOf(tilePlayer(two, 1)).contains("metrowx"));
        // OK on the selected tile, then on another: the two channels swap.
        tap(tile(two, 1));
        // OK on the selected tile marks it swap_this and the other tile with_this.
        assertEquals(app.getString(R.string.swap_this), ((TextView) tile(two, 1).findViewById(R.id.status)).getText().toString());
        assertEquals(app.getString(R.string.with_this), ((TextView) tile(two, 0).findViewById(R.id.status)).getText().toString());
        tap(tile(two, 0));
        assertTrue(uriOf(tilePlayer(two, 0)).contains("metrowx"));
        assertTrue(uriOf(tilePlayer(two, 1)).contains("wvnews"));
        // After the swap the sound follows the channel to tile 0.
        assertEquals(1f, tilePlayer(two, 0).getVolume(), 0f);
        two.getOnBackPressedDispatcher().onBackPressed();
        Intent last = shadowOf(two).getNextStartedActivity();
        // Back from multiview returns the channel with sound, 102, and keeps the original parent
        // FullEPGActivity.
        assertEquals(102, ((ChannelDataModel) last.getSerializableExtra("CHANNEL")).getChannelId());
        assertEquals("FullEPGActivity", last.getStringExtra("parent"));
    }

    private static MyExoPlayer tile(MultiPlayerActivity activity, int index) {
        // Index 0 to 3 picks a tile container; its first child must be a MyExoPlayer.
        int[] ids = {R.id.multiTile1, R.id.multiTile2, R.id.multiTile3, R.id.multiTile4};
        return (MyExoPlayer) ((FrameLayout) activity.findViewById(ids[index])).getChildAt(0);
    }

    private static Player tilePlayer(MultiPlayerActivity activity, int index) {
        return ((PlayerView) tile(activity, index).findViewById(R.id.player)).getPlayer();
    }

    private static String uriOf(Player player) {
        return String.valueOf(player.getCurrentMediaItem().localConfiguration.uri);
    }

    private static void tap(View view) {
        view.performClick();
        // 400 ms of looper time let the tile's click handling finish before the next step.
        idle(400);
    }

    // ----------------------------------------------------------------

    @Test
    public void failingStreamIsRetriedThenStoppedAlsoOnARecreatedPlayer() {
        FullScreenVideoPlayerActivity video = screens.open(FullScreenVideoPlayerActivity.class, new Intent(app, FullScreenVideoPlayerActivity.class)
                .putExtra("PLAYBACK_URL", base + "streams/nochannel/index.m3u8"));
        // A fresh player gets the failing item again, and it too gives the stream up, leaving no
        // item.
        video.onRecreatePlayer();
        assertNotNull(playerOf(video, R.id.player_view).getCurrentMediaItem());
        waitFor("the stream to be given up", () -> playerOf(video, R.id.player_view).getCurrentMediaItem() == null);
    }

    @Test
    public void errorsAreSortedIntoRetryReloadRecreateAndFatal() {
        List<String> steps = new ArrayList<>();
        PlayerErrorHandler handler = new PlayerErrorHandler(new PlayerRecoveryCallback() {
            @Override
            public void onRetryPrepare() {
                steps.add("retry");
            }

            @Override
            public void onReloadMedia() {
                steps.add("reload");
            }

            @Override
            public void onRecreatePlayer() {
                steps.add("recreate");
            }

            @Override
            public void onFatalError(PlaybackException error) {
                steps.add("fatal");
            }
        });
        // Four network failures in a row: three retries, then the fourth is fatal.
        for (int i = 0; i < 4; i++) {
            handler.handleError(new PlaybackException("io", null, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED));
        }
        // Reaching STATE_READY resets the count, so the next network failure is retried again.
        handler.onPlaybackStateChanged(Player.STATE_READY);
        handler.handleError(new PlaybackException("io", null, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED));
        // Falling behind the live window reloads the media.
        handler.handleError(new PlaybackException("live", new BehindLiveWindowException(), PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW));
        // Decoder failures recreate the player twice, and the third is fatal.
        for (int i = 0; i < 3; i++) {
            handler.handleError(new PlaybackException("decoder", null, PlaybackException.ERROR_CODE_DECODER_INIT_FAILED));
        }
        // A malformed container is fatal at once, with no retry.
        handler.handleError(new PlaybackException("parse", null, PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED));
        assertEquals(List.of("retry", "retry", "retry", "fatal", "retry", "reload", "recreate", "recreate", "fatal", "fatal"), steps);
    }

    // ----------------------------------------------------------------

    @Test
    public void videoPlayerPlaysTheUrlAndBackOpensTheSettings() {
        String url = base + "streams/sports1/index.m3u8";
        FullScreenVideoPlayerActivity video = screens.open(FullScreenVideoPlayerActivity.class, new Intent(app, FullScreenVideoPlayerActivity.class)
                .putExtra("PLAYBACK_URL", url).putExtra("TITLE", "Help"));
        assertEquals(url, String.valueOf(playerOf(video, R.id.player_view).getCurrentMediaItem().localConfiguration.uri));
        assertEquals("Help", text(video, R.id.player_title));
        // The video player starts with its controller hidden and plays the given URL under the
        // given title.
        assertEquals(View.GONE, video.findViewById(R.id.fullScreenVideoController).getVisibility());
        video.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(video.isFinishing());
        // With no COMEFROM, back opens ProfileActivity; from TutorialsActivity it only finishes.
        assertEquals(ProfileActivity.class.getName(), shadowOf(video).getNextStartedActivity().getComponent().getClassName());

        FullScreenVideoPlayerActivity tutorial = screens.open(FullScreenVideoPlayerActivity.class, new Intent(app, FullScreenVideoPlayerActivity.class)
                .putExtra("PLAYBACK_URL", url).putExtra("COMEFROM", "TutorialsActivity"));
        tutorial.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(tutorial.isFinishing());
        assertNull(shadowOf(tutorial).getNextStartedActivity());
    }

    @Test
    public void playbackBackClosesOrReturnsToTheDetails() {
        PlaybackActivity favorite = screens.open(PlaybackActivity.class, new Intent(app, PlaybackActivity.class).putExtra("isFavoriteList", true));
        // The favourites playback finishes on back without starting another screen.
        favorite.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(favorite.isFinishing());
        assertNull(shadowOf(favorite).getNextStartedActivity());
        PlaybackActivity npr = screens.open(PlaybackActivity.class, new Intent(app, PlaybackActivity.class)
                .putExtra("isNPRProvider", true).putExtra("_Id", "42").putExtra("provider", "npr"));
        npr.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(npr.isFinishing());
        // An NPR-provider playback returns to YFDetailsActivity on back.
        Intent details = shadowOf(npr).getNextStartedActivity();
        assertEquals(YFDetailsActivity.class.getName(), details.getComponent().getClassName());
    }
}
