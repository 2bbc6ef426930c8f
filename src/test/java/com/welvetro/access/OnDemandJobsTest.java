/*
 * Exercises on-demand browsing under Robolectric at a 1920x1080 landscape TV configuration:
 * YFActivity with its YFFragment rows, the details and cast screens, provider-app deep links, the
 * genre filter, focused-card trailer previews and voice-search results. setUp provisions region
 * 10, authenticates, marks the user logged in and resets YFActivity's and YFFragment's static
 * lists and selection, because those statics outlive any one activity and would otherwise carry
 * one test's data into the next. freeAccess builds the screen and waits for its rows; row, titles
 * and select then read and drive the Leanback rows adapter directly. Outcomes are checked on
 * views, toasts, started intents and application broadcasts.
 */
package com.welvetro.access;

import static com.welvetro.access.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.leanback.widget.BaseCardView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;

import com.google.gson.Gson;
import com.welvetro.access.activities.YFActivity;
import com.welvetro.access.activities.YFCastActivity;
import com.welvetro.access.activities.YFDetailsActivity;
import com.welvetro.access.alexa.reporter.DynamicCapabilityReporter;
import com.welvetro.access.comman.Constants;
import com.welvetro.access.fragment.YFFragment;
import com.welvetro.access.model.provisioning.ProvisioningModel;
import com.welvetro.access.model.yondoo.YondooResultModel;
import com.welvetro.access.preference.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** On-demand browse, watch, details, cast, genre filter, trailer previews and voice results. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class OnDemandJobsTest {

    private Context app;

    @Before
    public void setUp() throws Exception {
        TestSupport.backend();
        TestSupport.asTv();
        app = RuntimeEnvironment.getApplication();
        // Region 10 gives the two provider rows most tests expect;
        // rowsFollowTheRegionAndAnUnknownTitleSaysNoData switches to region 20 and gets a third.
        provision("10");
        TestSupport.auth("jane@example.com", "secret1");
        // The logged-in value is what DynamicCapabilityReporter looks at;
        // loggedOutAppOffersNoVoiceCapability sets it to 0 and gets an empty capability list.
        AppPreferences.savePrefs(app, Constants.LOGIN_PREF, 1);
        // Static lists reset here are filled by the screen;
        // watchNowOpensTheProviderAppOrSaysWhyNot waits for mAppList to become non-empty.
        YFActivity.mAppList = new ArrayList<>();
        YFActivity.mAppChannelID = new ArrayList<>();
        // select() compares against selectedObj, so a selection left over from an earlier test
        // must not remain.
        YFActivity.selectedObj = null;
        YFFragment.genreModelLst.clear();
    }

    /**
     * Overwrites the saved provisioning; rowsFollowTheRegionAndAnUnknownTitleSaysNoData calls it
     * again before opening the screen to change the region.
     */
    private void provision(String region) {
        String base = TestSupport.backend().baseUrl();
        AppPreferences.saveProvision(app, new Gson().fromJson("{\"init_status\":\"success\",\"init_id\":[{\"id\":\"101\"}],"
                + "\"franchise\":\"welvetro\",\"region_id\":\"" + region + "\",\"control\":\"" + base + "control\",\"middleware\":\""
                + base + "middleware\"}", ProvisioningModel.class));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static YFFragment rows(YFActivity activity) {
        // The rows fragment sits in yf_container; the cast fails if another fragment type is
        // placed there.
        return (YFFragment) activity.getSupportFragmentManager().findFragmentById(R.id.yf_container);
    }

    private static ListRow row(YFActivity activity, int index) {
        return (ListRow) rows(activity).mRowsAdapter.get(index);
    }

    /**
     * Joins the ids of a row's items with commas, for example "m1,m2,m3"; every item must be a
     * YondooResultModel or the cast throws.
     */
    private static String titles(ListRow row) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < row.getAdapter().size(); i++) {
            b.append(i > 0 ? "," : "").append(((YondooResultModel) row.getAdapter().get(i)).getId());
        }
        return b.toString();
    }

    /** The free-access screen as the header's "Free Access" item opens it, with its rows loaded. */
    private ActivityController<YFActivity> freeAccess(Intent intent) {
        // setup() takes the activity through create, start and resume before the wait.
        ActivityController<YFActivity> controller = Robolectric.buildActivity(YFActivity.class, intent).setup();
        YFActivity activity = controller.get();
        // Waits for both a non-empty rows adapter and a filled content_name, since the header text
        // appears only once a title is selected.
        waitFor("the on-demand rows", () -> rows(activity).mRowsAdapter != null && rows(activity).mRowsAdapter.size() > 0
                && text(activity, R.id.content_name).length() > 0);
        return controller;
    }

    private ActivityController<YFActivity> freeAccess() {
        return freeAccess(new Intent(app, YFActivity.class).putExtra("MODE", 1));
    }

    private static void select(YFActivity activity, int row, int column) {
        // Moves the Leanback selection to a row and column without animation, then waits until
        // selectedObj is that very adapter item, compared by identity.
        rows(activity).getRowsSupportFragment().setSelectedPosition(row, false, new ListRowPresenter.SelectItemViewHolderTask(column));
        waitFor("the selection", () -> YFActivity.selectedObj == row(activity, row).getAdapter().get(column));
    }

    /** Visibility of the favourites mark beside a row's cards. */
    private static int favoriteMark(YFActivity activity, int index) {
        // The favourites mark is looked up in the parent of the row's grid view, so it belongs to
        // that row alone.
        ListRowPresenter.ViewHolder holder = (ListRowPresenter.ViewHolder) rows(activity).getRowsSupportFragment().getRowViewHolder(index);
        return ((View) holder.getGridView().getParent()).findViewById(R.id.row_favorite).getVisibility();
    }

    @Test
    public void freeAccessShowsProviderRowsAndTheSelectedTitle() {
        YFActivity activity = freeAccess().get();
        // getGenre is called directly to fetch the genre names, five of them from the backend.
        activity.getGenre();
        waitFor("the genre names", () -> YFFragment.genreModelLst.size() == 5);
        assertEquals(2, rows(activity).mRowsAdapter.size());
        assertEquals("Most Popular on: StreamBox - Free Access", row(activity, 0).getHeaderItem().getName());
        // The header description packs the provider key and a Favorite field into one
        // "$"-separated string.
        assertEquals("streambox$Favorite=2$", row(activity, 0).getHeaderItem().getDescription());
        assertEquals("m1,m2,m3", titles(row(activity, 0)));
        assertEquals("m4,m5", titles(row(activity, 1)));
        // Only the first provider row shows the favourites mark; the second row's mark is GONE.
        assertEquals(View.VISIBLE, favoriteMark(activity, 0));

        select(activity, 1, 1);
        assertEquals(View.GONE, favoriteMark(activity, 1));
        assertEquals("Featured On: FlickFree", text(activity, R.id.content_type));
        assertEquals("Iron Harbor", text(activity, R.id.content_name));
        // Genre and year are joined by a double space before the bar.
        assertEquals("Action  | 2017", text(activity, R.id.content_other));
        // Loading the screen also sets the guide-downloaded preference.
        assertFalse(AppPreferences.getPrefs(app, Constants.IS_EPG_DOWNLOADED).isEmpty());

        select(activity, 0, 1);
        // Selecting a title with no trailer toasts movie_trailer_not_available.
        assertEquals(app.getString(R.string.movie_trailer_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void watchNowOpensTheProviderAppOrSaysWhyNot() {
        // A package is installed and an activity resolved for one deep link, so only that provider
        // counts as having an app.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.streambox";
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = "com.example.streambox";
        resolve.activityInfo.name = "com.example.streambox.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("streambox://watch/m1")).setPackage("com.example.streambox"), resolve);
        YFActivity activity = freeAccess().get();
        waitFor("the provider apps", () -> !YFActivity.mAppList.isEmpty());

        select(activity, 0, 0);
        activity.findViewById(R.id.btnWatchNow).performClick();
        // The started intent carries the title's deep-link data and is bound to the provider's
        // package.
        Intent watch = shadowOf(activity).getNextStartedActivity();
        assertEquals("streambox://watch/m1", watch.getDataString());
        assertEquals("com.example.streambox", watch.getPackage());

        // The main looper clock is advanced a second before each new selection and press, so every
        // press starts from a settled screen.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        select(activity, 0, 1);
        activity.findViewById(R.id.btnWatchNow).performClick();
        // A title without a deep-link URL toasts deep_linking_blank_url instead of starting
        // anything.
        assertEquals(app.getString(R.string.deep_linking_blank_url), ShadowToast.getTextOfLatestToast());

        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        select(activity, 1, 0);
        activity.findViewById(R.id.btnWatchNow).performClick();
        // A provider with no installed app is named in the refusal toast.
        assertEquals("App for provider FlickFree not found.", ShadowToast.getTextOfLatestToast());
    }

    private YFDetailsActivity details(Intent intent) {
        YFDetailsActivity detail = Robolectric.buildActivity(YFDetailsActivity.class, intent).setup().get();
        LinearLayout cast = detail.findViewById(R.id.detailCastList);
        // The cast list fills only after the details arrive from the backend, so its first child
        // marks a loaded screen.
        waitFor("the details", () -> cast != null && cast.getChildCount() > 0);
        return detail;
    }

    @Test
    public void moreInfoOpensTheDetailsWithTrailerAndBackReturnsOk() {
        YFActivity activity = freeAccess().get();
        // With nothing selected by hand, More Info acts on the default selection, the first title
        // of the first row.
        activity.findViewById(R.id.btnMoreInfo).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(YFDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("m1", intent.getStringExtra("MOVIE"));
        assertEquals("streambox", intent.getStringExtra("PROVIDER"));

        YFDetailsActivity detail = details(intent);
        assertEquals("Blackout City", text(detail, R.id.detailTitle));
        assertEquals("2019 | 112 min", text(detail, R.id.detailInfo));
        assertEquals(2, ((LinearLayout) detail.findViewById(R.id.detailCastList)).getChildCount());
        detail.findViewById(R.id.detailTrailer).performClick();
        String trailer = TestSupport.backend().baseUrl() + "control/ondemand/trailers/m1.m3u8";
        // The trailer URL is control plus "/ondemand/trailers/<id>.m3u8", loaded into the
        // backdrop's VideoCardView.
        waitFor("the trailer", () -> trailer.equals(((com.welvetro.access.videocard.VideoCardView) detail.findViewById(R.id.detailBackdrop)).getVideoUrl()));

        detail.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(detail.isFinishing());
        // Back finishes the details screen with RESULT_OK for the screen that opened it.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
    }

    @Test
    public void castShowsThePersonAndTheirTitles() {
        YondooResultModel movie = new Gson().fromJson("{\"id\":\"m4\",\"provider\":\"flickfree\",\"title\":\"Summer in Lisbon\"}", YondooResultModel.class);
        // This overload takes the title model itself;
        // rowsFollowTheRegionAndAnUnknownTitleSaysNoData uses the one taking a provider key.
        YFDetailsActivity detail = details(YFDetailsActivity.createIntentYondoo(app, "m4", movie));
        View first = ((LinearLayout) detail.findViewById(R.id.detailCastList)).getChildAt(0);
        assertEquals("Lena Ortiz", ((TextView) first.findViewById(R.id.castName)).getText().toString());
        first.performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(YFCastActivity.class.getName(), intent.getComponent().getClassName());
        // The cast screen is opened by person id, passed in the CAST extra.
        assertEquals("p1", intent.getStringExtra("CAST"));

        YFCastActivity cast = Robolectric.buildActivity(YFCastActivity.class, intent).setup().get();
        LinearLayout knownFor = cast.findViewById(R.id.castKnownForList);
        waitFor("the person", () -> knownFor.getChildCount() > 0);
        assertEquals("Lena Ortiz", text(cast, R.id.castPersonName));
        assertEquals("Born: 1985-04-12 Porto, Portugal", text(cast, R.id.castBorn));
        assertEquals(2, knownFor.getChildCount());
        // A title under the person's known-for list opens its details screen again, so details and
        // cast can chain back and forth.
        knownFor.getChildAt(0).performClick();
        Intent title = shadowOf(cast).getNextStartedActivity();
        assertEquals(YFDetailsActivity.class.getName(), title.getComponent().getClassName());
        assertEquals("m1", title.getStringExtra("MOVIE"));
        cast.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(cast.isFinishing());
    }

    @Test
    public void genreFilterKeepsTheTitlesOfThatGenre() {
        YFActivity activity = freeAccess().get();
        // Each genre button filters the rows in place: Action leaves one title in each row.
        activity.findViewById(R.id.rdoAction).performClick();
        assertTrue(activity.findViewById(R.id.rdoAction).isSelected());
        assertEquals("m1", titles(row(activity, 0)));
        assertEquals("m5", titles(row(activity, 1)));
        activity.findViewById(R.id.rdoFamily).performClick();
        // A row with no title of the chosen genre is dropped, so Family leaves a single row.
        assertEquals(1, rows(activity).mRowsAdapter.size());
        assertEquals("m3", titles(row(activity, 0)));
        activity.findViewById(R.id.rdoRomance).performClick();
        assertEquals("m2", titles(row(activity, 0)));
        assertEquals("m4", titles(row(activity, 1)));
        // All restores the full rows and clears the selection of the other genre buttons.
        activity.findViewById(R.id.rdoAll).performClick();
        assertEquals("m1,m2,m3", titles(row(activity, 0)));
        assertFalse(activity.findViewById(R.id.rdoRomance).isSelected());
    }

    /** A key as the platform delivers it: to the screen, and when the screen leaves it, focus moves that way. */
    private static void press(YFActivity activity, int code, int direction) {
        // Focus is moved by hand only when the screen does not consume the key down; the key up is
        // always sent, and the looper is run so that focus and selection changes take effect.
        if (!activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code))) {
            View focused = activity.getWindow().getCurrentFocus();
            View next = focused == null ? null : focused.focusSearch(direction);
            if (next != null) {
                next.requestFocus(direction);
            }
        }
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void focusedCardPlaysItsTrailerAfterTheDelayAndPauseStopsIt() throws Exception {
        ActivityController<YFActivity> controller = freeAccess();
        YFActivity activity = controller.get();
        // Up to ten presses down, stopping as soon as a card has focus; the assertion after it
        // fails if none did.
        for (int i = 0; i < 10 && !(activity.getWindow().getCurrentFocus() instanceof BaseCardView); i++) {
            press(activity, KeyEvent.KEYCODE_DPAD_DOWN, View.FOCUS_DOWN);
        }
        assertTrue(activity.getWindow().getCurrentFocus() instanceof BaseCardView);
        controller.pause();
        // While the screen is paused, 3.5 s of real time pass and the looper is run, yet no
        // trailer URL gets set.
        Thread.sleep(3500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(null, YFActivity.videoCardView.getVideoUrl());

        controller.resume();
        // Two presses right from the first card land on the third title of the row.
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT, View.FOCUS_RIGHT);
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT, View.FOCUS_RIGHT);
        assertEquals("m3", ((YondooResultModel) YFActivity.selectedObj).getId());
        long start = System.currentTimeMillis();
        String trailer = TestSupport.backend().baseUrl() + "control/ondemand/trailers/m3.m3u8";
        waitFor("the trailer preview", () -> trailer.equals(YFActivity.videoCardView.getVideoUrl())
                && YFActivity.videoCardView.getPreviewCardView().isPlaying());
        // The preview starts only after a delay: at least 2.5 s pass between the selection and
        // playback.
        assertTrue(System.currentTimeMillis() - start >= 2500);
        assertEquals(trailer, YFActivity.videoCardView.getPreviewCardView().getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        controller.pause();
        // Pausing the screen stops the preview player.
        assertFalse(YFActivity.videoCardView.getPreviewCardView().isPlaying());
    }

    @Test
    public void voiceResultsShowAsTheFirstRowAfterTheCapabilityReport() {
        Gson gson = new Gson();
        ArrayList<YondooResultModel> found = new ArrayList<>(Arrays.asList(
                gson.fromJson("{\"id\":\"m2\",\"provider\":\"streambox\",\"title\":\"Night Shift Doctors\"}", YondooResultModel.class)));
        // Voice results arrive as an intent with the search action, the spoken text and the found
        // titles as a parcelable list.
        Intent voice = new Intent(app, YFActivity.class).setAction("com.example.vskfiretv.ACTION_SEARCH_DISPLAY")
                .putExtra("searchText", "night").putParcelableArrayListExtra("searchedMovies", found);
        YFActivity activity = freeAccess(voice).get();
        // The results row is put first, ahead of the two provider rows, giving three rows.
        waitFor("the voice results", () -> rows(activity).mRowsAdapter.size() == 3);
        assertEquals("Results for: night", row(activity, 0).getHeaderItem().getName());
        assertEquals("m2", titles(row(activity, 0)));
        assertEquals("m1,m2,m3", titles(row(activity, 1)));

        // Opening the screen, with the user logged in, both requests a test directive and reports
        // capabilities that include SearchAndDisplayResults.
        waitFor("the capability report", () -> shadowOf((android.app.Application) app).getBroadcastIntents().stream()
                .anyMatch(i -> DynamicCapabilityReporter.ACTION_REQUEST_TEST_DIRECTIVE.equals(i.getAction())));
        Intent report = shadowOf((android.app.Application) app).getBroadcastIntents().stream()
                .filter(i -> DynamicCapabilityReporter.ACTION_REPORT_CAPABILITIES.equals(i.getAction())).findFirst().get();
        assertTrue(report.getStringExtra(DynamicCapabilityReporter.EXTRA_CAPABILITIES).contains("SearchAndDisplayResults"));
    }

    @Test
    public void loggedOutAppOffersNoVoiceCapability() {
        AppPreferences.savePrefs(app, Constants.LOGIN_PREF, 0);
        // Both calls are made directly so that the logged-out case can be checked without building
        // a screen.
        DynamicCapabilityReporter reporter = new DynamicCapabilityReporter(app);
        reporter.reportDynamicCapabilities();
        reporter.requestTestDirectiveFromVSKAgent();
        Intent report = shadowOf((android.app.Application) app).getBroadcastIntents().stream()
                .filter(i -> DynamicCapabilityReporter.ACTION_REPORT_CAPABILITIES.equals(i.getAction())).findFirst().get();
        // With the logged-in value at 0 the report carries an empty list and no test directive is
        // requested.
        assertEquals("[]", report.getStringExtra(DynamicCapabilityReporter.EXTRA_CAPABILITIES));
        assertFalse(shadowOf((android.app.Application) app).getBroadcastIntents().stream()
                .anyMatch(i -> DynamicCapabilityReporter.ACTION_REQUEST_TEST_DIRECTIVE.equals(i.getAction())));
    }

    @Test
    public void rowsFollowTheRegionAndAnUnknownTitleSaysNoData() {
        // Region 20 is provisioned before the screen is built, and the backend answers it with a
        // third provider row.
        provision("20");
        YFActivity activity = freeAccess().get();
        assertEquals(3, rows(activity).mRowsAdapter.size());
        assertEquals("Most Popular on: Local Stories - Free Access", row(activity, 2).getHeaderItem().getName());

        // An id the backend does not know ends in the no_data_found toast rather than a details
        // screen.
        Robolectric.buildActivity(YFDetailsActivity.class, YFDetailsActivity.createIntentYondoo(app, "m99", "streambox")).setup();
        waitFor("the notice", () -> app.getString(R.string.no_data_found).equals(ShadowToast.getTextOfLatestToast()));
    }
}
