/*
 * Robolectric tests that drive the side-navigation home activity on a landscape TV-sized screen.
 * setUp brings up the backend, saves the location's provisioning, logs in, checks the subscription
 * and loads the style, in that order. Each test then opens the activity through open() and drives
 * it with the menu, key and back helpers, each of which idles the main looper before returning.
 * The tests check which pane shows, the "KeyLastVisible" preference, started intents and toasts.
 * Static state held by YFActivity, SEPGFragment, SplashActivity and MyApplication is cleared in
 * both setUp and tearDown, so no test inherits another's selection, channel or pause flag.
 */
package com.welvetro.access;

import static com.welvetro.access.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.welvetro.access.activities.EmergencyAlertDialogActivity;
import com.welvetro.access.activities.FinishActivity;
import com.welvetro.access.activities.ProfileActivity;
import com.welvetro.access.activities.SplashActivity;
import com.welvetro.access.activities.YFActivity;
import com.welvetro.access.comman.Constants;
import com.welvetro.access.comman.MyApplication;
import com.welvetro.access.model.Franchise;
import com.welvetro.access.model.provisioning.ProvisioningModel;
import com.welvetro.access.preference.AppPreferences;
import com.welvetro.access.snavigation.SNavigationActivity;
import com.welvetro.access.snavigation.fragment.SAppFragment;
import com.welvetro.access.snavigation.fragment.SEPGFragment;
import com.welvetro.access.snavigation.fragment.SFreeAccessFragment;
import com.welvetro.access.snavigation.fragment.SSearchFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stub.BackendStub;

/**
 * The side-navigation home, its menu and its guide pane, for the stand-in's
 * side-navigation franchise (location 301, user viewer@riverside.example).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class SideNavigationJobsTest {

    /**
     * Application context, used for preferences and intents before any activity exists.
     */
    private Context app;
    private BackendStub backend;

    @Before
    public void setUp() throws Exception {
        // Obtained before any other TestSupport call, ahead of the HTTP fetch of the provisioning
        // below.
        backend = TestSupport.backend();
        TestSupport.asTv();
        app = RuntimeEnvironment.getApplication();
        TestSupport.resetWorkManager();
        // Cleared here as well as in tearDown, so a test starts clean even if an earlier class
        // left these statics filled.
        YFActivity.mAppList.clear();
        YFActivity.mAppChannelID.clear();
        YFActivity.selectedObj = null;
        MyApplication.mAppPause = false;
        // The location's provisioning and a logged-in session, as the start screens leave them.
        AppPreferences.saveProvision(app, new Gson().fromJson(TestSupport.http("api/provisioning?init_id=301", null, null), ProvisioningModel.class));
        TestSupport.login("viewer@riverside.example", "viewer1");
        TestSupport.checkSubscription();
        TestSupport.loadStyle();
    }

    /** The screens keep these in statics: leave none of this class's to the next test class. */
    @After
    public void tearDown() {
        // The homes' windows go too, so that no frame lays them out while the next test starts.
        new TestSupport.Screens().closeAll();
        SplashActivity.mStyleModel = null;
        YFActivity.selectedObj = null;
        YFActivity.mAppList.clear();
        YFActivity.mAppChannelID.clear();
        // The guide pane's channel statics; if one were left set, a later wait on the preview
        // channel could pass at once.
        SEPGFragment.channelDataModel = null;
        SEPGFragment.channelEvent = null;
        SEPGFragment.mChannelDataModel = null;
        MyApplication.mAppPause = false;
    }

    /**
     * setup() runs the activity through create, start, resume and visible. A null id leaves the
     * extra out so the home picks its default pane; the tests show "10" opening the guide and
     * "Tutorial" the tutorials.
     */
    private SNavigationActivity open(String selectedId) {
        Intent intent = new Intent(app, SNavigationActivity.class);
        if (selectedId != null) {
            intent.putExtra("SELECTED_ID", selectedId);
        }
        return Robolectric.buildActivity(SNavigationActivity.class, intent).setup().get();
    }

    /**
     * Read from the layout params, not the measured size, and compared with fractions of
     * SNavigationActivity.getWidth(). For a width of 1280, expanded is 256 and collapsed is 81,
     * since the int cast drops the .92.
     */
    private static int menuWidth(SNavigationActivity a) {
        return a.findViewById(R.id.menu_fragment).getLayoutParams().width;
    }

    /** OK on the menu entry with this label. */
    private static void chooseInMenu(SNavigationActivity a, String label) {
        VerticalGridView list = a.findViewById(R.id.menu_list);
        // findViewHolderForAdapterPosition gives null for entries that are not laid out, so only
        // bound rows can match. contentEquals compares the label with the CharSequence from
        // getText.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && label.contentEquals(((TextView) holder.itemView.findViewById(R.id.snavMenuLabel)).getText())) {
                holder.itemView.performClick();
                // Idled so the pane switch or started activity has happened before the caller
                // asserts.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached when no bound entry carries the label.
        throw new AssertionError("no menu entry " + label);
    }

    /** A key press on the focused view (Robolectric reports the activity's focus only when told). */
    private static void key(SNavigationActivity a, int keyCode) {
        // The focus is looked up afresh on every press, so after the menu opens the press goes to
        // the menu item that took focus.
        shadowOf(a).setCurrentFocus(a.getWindow().getDecorView().findFocus());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first in child order, the view itself first; returns null when the tree has no
     * RecyclerView. Used to reach a guide row's inner list of events.
     */
    private static RecyclerView firstList(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = firstList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void back(SNavigationActivity a) {
        // Goes through the dispatcher so the activity's registered back callbacks handle it, as a
        // real back press would.
        a.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static int lastVisible(Context c) {
        // Tests read this as the home's current pane: 0 live TV, 1 guide, 2 free access, 3 apps, 4
        // search, 6 tutorials.
        return AppPreferences.getIntPrefs(c, "KeyLastVisible");
    }

    @Test
    public void homeOpensOnLiveTvStartsTheGuideFillsTheAppsAndTheMenuOpensLeftClosesRight() {
        // With no selected id the home lands on live TV, saves the franchise's skin type, flags
        // the guide download as started and fills the apps cache.
        SNavigationActivity a = open(null);
        waitFor("the live TV pane", () -> a.getLiveTVFragment() != null && a.findViewById(R.id.livetv_container).isShown());
        assertEquals(0, lastVisible(a));
        assertEquals(Franchise.SNAVIGATION.skinLayout, AppPreferences.getPrefs(a, "DevSkinType"));
        assertTrue(AppPreferences.getBoolean(a, Constants.IS_EPG_DOWNLOAD_STARTED));
        waitFor("the apps cache", () -> !YFActivity.mAppList.isEmpty());

        View yondoo = a.findViewById(R.id.lnrYondoo);
        waitFor("focus on the first button", yondoo::hasFocus);
        // Left from the first button opens the menu to a fifth of the width and moves focus into
        // it; right closes it to 0.064 of the width and gives focus back.
        key(a, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals((int) (SNavigationActivity.getWidth() * 0.2), menuWidth(a));
        assertEquals(R.id.snavMenuItem, a.getWindow().getDecorView().findFocus().getId());
        // Each entry has its own icon, the only part of it that the collapsed menu shows.
        java.util.Set<Integer> icons = new java.util.HashSet<>();
        VerticalGridView list = a.findViewById(R.id.menu_list);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // getCreatedFromResId yields the drawable's resource id, so the set counts distinct
            // icons; two entries sharing one would bring the count below 7. Every position must be
            // laid out here, or the holder is null.
            icons.add(shadowOf(((android.widget.ImageView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.snavMenuIcon)).getDrawable()).getCreatedFromResId());
        }
        assertEquals(7, icons.size());
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals((int) (SNavigationActivity.getWidth() * 0.064), menuWidth(a));
        assertTrue(yondoo.hasFocus());
    }

    @Test
    public void aStillRunningSavedAlertReopensWhenTheHomeStarts() {
        // Seconds, matching the saved "start" and "end" fields.
        long now = System.currentTimeMillis() / 1000L;
        AppPreferences.savePrefs(app, Constants.KEY_EMERGENCY_ALERT_RESPONSE,
                "{\"title\":\"Flood warning\",\"start\":" + (now - 60) + ",\"end\":" + (now + 120) + ",\"duration\":180}");
        SNavigationActivity a = open(null);
        Intent alert = shadowOf(a).getNextStartedActivity();
        assertEquals(EmergencyAlertDialogActivity.class.getName(), alert.getComponent().getClassName());
        // The extra is the time left, not the saved duration: the alert ends 120 s after now, so
        // the value is at most 120, and the lower bound of 100 leaves room for time spent opening
        // the home.
        long left = alert.getLongExtra("duration", 0);
        assertTrue(left > 100 && left <= 120);

        AppPreferences.savePrefs(app, Constants.KEY_EMERGENCY_ALERT_RESPONSE,
                "{\"title\":\"Over\",\"start\":" + (now - 600) + ",\"end\":" + (now - 60) + "}");
        // An alert whose end has passed starts nothing, and the home clears the saved response to
        // an empty string.
        SNavigationActivity b = open(null);
        assertNull(shadowOf(b).getNextStartedActivity());
        assertEquals("", AppPreferences.getPrefs(app, Constants.KEY_EMERGENCY_ALERT_RESPONSE));
    }

    @Test
    public void aDownloadedStyleRestylesTheOpenHome() {
        // Taken and nulled so the home opens without the style; putting it back before the
        // broadcast means any colour seen can only come from the broadcast being handled.
        com.welvetro.access.model.style.StyleModel style = SplashActivity.mStyleModel;
        SplashActivity.mStyleModel = null;
        SNavigationActivity a = open(null);
        View shadow = a.findViewById(R.id.content_image_shadow);
        SplashActivity.mStyleModel = style;
        // setPackage makes the broadcast explicit to the app's own package.
        a.sendBroadcast(new Intent("com.welvetro.access.styleDownloaded").setPackage(a.getPackageName()));
        // The check is on the gradient's first colour only.
        waitFor("the body colour on the detail shadow", () -> shadow.getBackground() instanceof GradientDrawable
                && ((GradientDrawable) shadow.getBackground()).getColors()[0] == Color.parseColor("#102A1E"));
    }

    @Test
    public void selectedIdOpensTheGuideOrTheTutorials() {
        SNavigationActivity guide = open("10");
        waitFor("the guide pane", () -> guide.getEPGFragment() != null && guide.findViewById(R.id.tv_guide_container).isShown());
        assertEquals(1, lastVisible(guide));

        SNavigationActivity tutorials = open("Tutorial");
        waitFor("the tutorials pane", () -> tutorials.getTutorialFragment() != null);
        assertEquals(6, lastVisible(tutorials));
        assertTrue(tutorials.findViewById(R.id.tutorialContainer).isShown());
    }

    @Test
    public void menuSwitchesPanesStopsPlaybackAndBackPopsThenExits() {
        SNavigationActivity a = open(null);
        waitFor("the live TV pane", () -> a.getLiveTVFragment() != null);

        chooseInMenu(a, "Free Access");
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.yf_container) instanceof SFreeAccessFragment);
        assertEquals(2, lastVisible(a));
        // The live TV container is hidden while another pane fills the shared container.
        assertTrue(!a.findViewById(R.id.livetv_container).isShown());
        waitFor("the free-access rows and a title's details", () -> a.findViewById(R.id.yf_container).isShown()
                && YFActivity.videoUrl != null);

        chooseInMenu(a, "Apps");
        // Leaving free access clears the title's video URL.
        assertNull(YFActivity.videoUrl);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.yf_container) instanceof SAppFragment);
        assertEquals(3, lastVisible(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnMyList).getVisibility());

        chooseInMenu(a, "Search");
        assertTrue(a.getSearchFragment() instanceof SSearchFragment);
        assertEquals(4, lastVisible(a));
        RecyclerView keypad = a.findViewById(R.id.recyclerViewKP);
        waitFor("the keypad", () -> keypad.getChildCount() > 0);
        // The first keypad key followed by the space key gives "A ".
        keypad.getChildAt(0).performClick();
        a.findViewById(R.id.imgSpace).performClick();
        assertEquals("A ", ((EditText) a.findViewById(R.id.editText)).getText().toString());

        chooseInMenu(a, "Profile");
        // Profile opens as a separate activity carrying the pane it was chosen from (4, search) as
        // an extra.
        Intent profile = shadowOf(a).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(4, profile.getIntExtra("KeyLastVisible", -1));

        // Back goes through the visited panes (search, apps, free access, live TV), then leaves.
        back(a);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.yf_container) instanceof SAppFragment);
        back(a);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.yf_container) instanceof SFreeAccessFragment);
        back(a);
        assertTrue(a.getLiveTVFragment() != null);
        back(a);
        // Back on live TV, the last pane left, starts FinishActivity instead of popping.
        assertEquals(FinishActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void freeAccessDetailsFilterByGenreAndWatchNowFindsTheProviderApp() {
        SNavigationActivity a = open(null);
        waitFor("the live TV pane", () -> a.getLiveTVFragment() != null);
        chooseInMenu(a, "Free Access");
        // Waits until a free-access title is both selected and shown before reading its details.
        waitFor("a title's details", () -> YFActivity.selectedObj instanceof com.welvetro.access.model.yondoo.YondooResultModel
                && a.findViewById(R.id.yf_container).isShown());
        com.welvetro.access.model.yondoo.YondooResultModel title = (com.welvetro.access.model.yondoo.YondooResultModel) YFActivity.selectedObj;
        // The label is "Featured On: " followed by the title's service title.
        assertEquals("Featured On: " + title.getServiceTitle(), ((TextView) a.findViewById(R.id.content_type)).getText().toString());

        // Action (28) keeps one title of each of two sections; the third section has none.
        a.findViewById(R.id.rdoAction).performClick();
        SFreeAccessFragment rows = (SFreeAccessFragment) a.getSupportFragmentManager().findFragmentById(R.id.yf_container);
        // The rows adapter holds one row per section that still has a title, so two.
        assertEquals(2, rows.mRowsAdapter.size());
        assertTrue(a.findViewById(R.id.rdoAction).isSelected());

        // Watch Now looks the title's package up among the apps; StreamBox is not installed: its store page.
        a.findViewById(R.id.btnWatchNow).performClick();
        Intent store = shadowOf(a).getNextStartedActivity();
        assertTrue(store.getDataString().endsWith(title.getGooglePackage()));
        // The pause flag is set as the home hands off to the store.
        assertTrue(MyApplication.mAppPause);
    }

    @Test
    public void guideWithoutSubscriptionStaysOnTheCurrentPane() {
        // A subscription response with an empty list; the tests treat this as no subscription.
        AppPreferences.savePrefs(app, MyApplication.SUBSCRIPTION, "{\"response_object\":[]}");
        SNavigationActivity a = open(null);
        waitFor("the live TV pane", () -> a.getLiveTVFragment() != null);
        chooseInMenu(a, "TV Guide");
        // The guide is refused: no guide fragment, the pane number stays on live TV, and the
        // fragment stack still holds only its first entry.
        assertNull(a.getEPGFragment());
        assertEquals(0, lastVisible(a));
        assertEquals(1, a.fragmentStack.size());
    }

    @Test
    public void guidePanePreviewsFindsNumbersRefreshesThenSelectsAndGoesFullScreen() {
        TestSupport.downloadGuide();
        // Nulled after the download so the wait below sees the value the new guide pane sets, not
        // a leftover.
        SEPGFragment.mChannelDataModel = null;
        SNavigationActivity a = open("10");
        waitFor("the preview channel", () -> SEPGFragment.mChannelDataModel != null);
        assertEquals("true", SEPGFragment.channelDataModel.getSubscribed());
        SEPGFragment guide = a.getEPGFragment();
        waitFor("the grid", () -> guide.rcvFullGuide.getAdapter() != null && guide.rcvFullGuide.getAdapter().getItemCount() > 0);

        // Digits typed on the remote, then OK: an unknown number is reported.
        for (int key : new int[]{KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_9}) {
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        guide.handleOKForChannelSearch();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The toast uses the channel_not_found string filled with the typed digits.
        assertEquals(a.getString(R.string.channel_not_found, "999"), ShadowToast.getTextOfLatestToast());

        // Kept to compare identity: a successful guide update sets a new adapter on the grid
        // rather than changing the old one.
        RecyclerView.Adapter<?> before = guide.rcvFullGuide.getAdapter();
        a.sendBroadcast(new Intent(Constants.ACTION_EPG_CHANGED).setPackage(a.getPackageName()).putExtra("result", "success"));
        waitFor("the grid redrawn", () -> guide.rcvFullGuide.getAdapter() != before);
        // A failed update shows the broadcast's message as a toast.
        a.sendBroadcast(new Intent(Constants.ACTION_EPG_CHANGED).setPackage(a.getPackageName())
                .putExtra("result", "failure").putExtra("message", "Guide update failed"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Guide update failed", ShadowToast.getTextOfLatestToast());

        // OK on another channel's airing event switches the preview; a double click goes full screen.
        int previewed = SEPGFragment.channelDataModel.getChannelId();
        com.welvetro.access.adapter.ChannelAdapter rows = (com.welvetro.access.adapter.ChannelAdapter) guide.rcvFullGuide.getAdapter();
        waitFor("the rows laid out", () -> guide.rcvFullGuide.getChildCount() > 1);
        // Row 1 is taken when row 0 is already previewed, so the click always targets a different
        // channel.
        int row = rows.getmItem().get(0).getChannelId() == previewed ? 1 : 0;
        int chosen = rows.getmItem().get(row).getChannelId();
        RecyclerView events = firstList(guide.rcvFullGuide.getChildAt(row));
        waitFor("the row's events", () -> events.getChildCount() > 0);
        android.view.View cell = TestSupport.airingCell(events);
        cell.performClick();
        // The first OK on an airing event of another channel only moves the preview to that
        // channel.
        waitFor("the preview on the chosen channel", () -> SEPGFragment.channelDataModel.getChannelId() == chosen);
        // The next two clicks count as a double click and start the full-screen player with mode 5
        // and the chosen channel.
        cell.performClick();
        cell.performClick();
        Intent full = shadowOf(a).getNextStartedActivity();
        assertEquals(com.welvetro.access.activities.FullScreenEPGPlayerActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(5, full.getIntExtra("MODE", 0));
        assertEquals(chosen, ((com.welvetro.access.model.epg.ChannelDataModel) full.getSerializableExtra("CHANNEL")).getChannelId());
        // Going full screen pauses the pane, which hands the airing channel on.
        assertEquals(chosen, com.welvetro.access.comman.DataUtils.getInstance().getChannelInfo()
                .getChannelDataModel().getChannelId());
    }
}
