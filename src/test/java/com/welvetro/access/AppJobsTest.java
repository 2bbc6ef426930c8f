/*
 * Robolectric tests for the app catalogue screens and the search. setUp provisions init id 101 in
 * region 10 against the stub backend, logs a test account in through TestSupport.auth, and empties
 * the static caches (app list, app channel ids, style model). Screens are driven by clicks and key
 * events, after a forced measure and layout where views must exist. Asynchronous loads are awaited
 * with waitFor. Outcomes are read from shadow intents, toasts, dialogs and the static rows adapter
 * of AppFragment.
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
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ListRow;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.welvetro.access.activities.AppActivity;
import com.welvetro.access.activities.AppDetailActivity;
import com.welvetro.access.activities.MarketPlaceActivity;
import com.welvetro.access.activities.SearchActivity;
import com.welvetro.access.activities.SplashActivity;
import com.welvetro.access.activities.SubscriptionActivity;
import com.welvetro.access.activities.TutorialsActivity;
import com.welvetro.access.activities.YFActivity;
import com.welvetro.access.activities.YFDetailsActivity;
import com.welvetro.access.comman.Constants;
import com.welvetro.access.comman.MyApplication;
import com.welvetro.access.fragment.AppFragment;
import com.welvetro.access.model.apps.ApplicationAppModel;
import com.welvetro.access.model.provisioning.ProvisioningModel;
import com.welvetro.access.model.style.StyleModel;
import com.welvetro.access.model.tutorials.Item;
import com.welvetro.access.preference.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

/** Apps landing, partner-app launch, app details, marketplace, tutorials and search. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    private Context app;

    @Before
    public void setUp() throws Exception {
        TestSupport.backend();
        TestSupport.asTv();
        app = RuntimeEnvironment.getApplication();
        String base = TestSupport.backend().baseUrl();
        AppPreferences.saveProvision(app, new Gson().fromJson("{\"init_status\":\"success\",\"init_id\":[{\"id\":\"101\"}],"
                + "\"franchise\":\"welvetro\",\"region_id\":\"10\",\"control\":\"" + base + "control\",\"middleware\":\""
                + base + "middleware\"}", ProvisioningModel.class));
        TestSupport.auth("jane@example.com", "secret1");
        // These lists are static and filled by the app's loads. Emptying them means a waitFor on a
        // non-empty list only succeeds once this test's load has finished.
        YFActivity.mAppList = new ArrayList<>();
        YFActivity.mAppChannelID = new ArrayList<>();
        SplashActivity.mStyleModel = null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String rowTitle(int index) {
        // Rows live in AppFragment's static adapter. Each one is a ListRow whose header name is
        // the row title.
        return ((ListRow) AppFragment.mRowsAdapter.get(index)).getHeaderItem().getName();
    }

    /** The device has the package, which answers VIEW intents on link (when not null). */
    private void install(String packageName, String link) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        // Without a link, only the package is registered and no VIEW intent resolves to it.
        if (link != null) {
            ResolveInfo resolve = new ResolveInfo();
            resolve.activityInfo = new ActivityInfo();
            resolve.activityInfo.packageName = packageName;
            resolve.activityInfo.name = packageName + ".Main";
            // The resolve entry is keyed on an intent aimed at the package, so only a VIEW intent
            // for link with that package set resolves.
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(packageName), resolve);
        }
    }

    private AppActivity appsLanding() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Three rows (favourites plus two categories) and a filled info text mark the landing as
        // loaded with its first card selected.
        waitFor("the app rows", () -> AppFragment.mRowsAdapter != null && AppFragment.mRowsAdapter.size() == 3
                && text(activity, R.id.content_info).length() > 0);
        return activity;
    }

    /** Clicks the header menu item at that position (the style's focusable navigation items in order). */
    private static void header(Activity activity, int position) {
        HorizontalGridView grid = activity.findViewById(R.id.widget_grid_view);
        // Exact measuring at 4000 by 100 px lays out the header items, so the wanted position has
        // a view holder to click.
        grid.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 4000, 100);
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.action_layout).performClick();
    }

    @Test
    public void headerMenuOpensTheAppsAndTheSearch() throws Exception {
        // The header items come from the style, so the stub style.json is loaded before the screen
        // is built.
        SplashActivity.mStyleModel = new Gson().fromJson(new String(Files.readAllBytes(Paths.get("stubs/data/style.json")),
                StandardCharsets.UTF_8), StyleModel.class);
        TutorialsActivity tutorials = Robolectric.buildActivity(TutorialsActivity.class).setup().get();
        // In this style, position 3 opens the apps landing and position 0 opens the search, which
        // is started for a result with request code 2.
        header(tutorials, 3);
        assertEquals(AppActivity.class.getName(), shadowOf(tutorials).getNextStartedActivity().getComponent().getClassName());
        header(tutorials, 0);
        ShadowActivity.IntentForResult search = shadowOf(tutorials).getNextStartedActivityForResult();
        assertEquals(SearchActivity.class.getName(), search.intent.getComponent().getClassName());
        assertEquals(2, search.requestCode);
    }

    @Test
    public void appsLandingShowsFavouritesThenCategoriesAndTheSelection() {
        AppActivity activity = appsLanding();
        assertEquals("My Favorites - Apps", rowTitle(0));
        assertEquals("Streaming Apps", rowTitle(1));
        assertEquals("Music Apps", rowTitle(2));
        ListRow favourites = (ListRow) AppFragment.mRowsAdapter.get(0);
        // Favourites keep their own order, radio app first and streaming app second. Selecting
        // that row names it with the my_favorites_apps label and shows its first app's
        // description.
        assertEquals("TuneIn Radio", ((ApplicationAppModel) favourites.getAdapter().get(0)).getAppName());
        assertEquals("StreamBox", ((ApplicationAppModel) favourites.getAdapter().get(1)).getAppName());
        assertEquals(app.getString(R.string.my_favorites_apps), text(activity, R.id.content_name));
        assertEquals("Radio & podcasts.", text(activity, R.id.content_info));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content_button).getVisibility());
        // The landing also fills the shared app cache with all three apps.
        assertEquals(3, YFActivity.mAppList.size());
    }

    @Test
    public void withoutAFavouritesRowTheFirstCategoryKeepsItsName() throws Exception {
        // This account has no favourites, so only two category rows come back.
        TestSupport.auth("full@example.com", "secret3");
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        waitFor("the app rows", () -> AppFragment.mRowsAdapter != null && AppFragment.mRowsAdapter.size() == 2
                && text(activity, R.id.content_info).length() > 0);
        assertEquals("Streaming Apps", rowTitle(0));
        // The details pane shows the category name, not the row's header title.
        assertEquals("Streaming", text(activity, R.id.content_name));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content_button).getVisibility());
    }

    @Test
    public void watchNowOpensTheInstalledAppOrItsStorePage() {
        String token = AppPreferences.loadToken(app);
        // An expired token leaves the landing empty, so Watch Now has no app to open and shows the
        // not-found toast.
        AppPreferences.savePrefs(app, Constants.LOGIN_TOKEN, "auth=expired");
        AppActivity empty = Robolectric.buildActivity(AppActivity.class).setup().get();
        empty.findViewById(R.id.btnAppWatchNow).performClick();
        assertEquals(app.getString(R.string.application_not_found), ShadowToast.getTextOfLatestToast());

        AppPreferences.savePrefs(app, Constants.LOGIN_TOKEN, token);
        // For an app installed with a deep link, Watch Now sends a VIEW intent for that link aimed
        // at the package, and marks the app as paused.
        install("com.example.radio", "radio://start");
        AppActivity activity = appsLanding();
        activity.findViewById(R.id.btnAppWatchNow).performClick();
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, launch.getAction());
        assertEquals("radio://start", launch.getDataString());
        assertEquals("com.example.radio", launch.getPackage());
        assertTrue(MyApplication.mAppPause);

        // An app that is not installed goes to its store page: the market URL followed by the
        // package name.
        activity.deepLinkingWinAppModel(activity.fetchAppModelFromPackageName("com.example.streambox"), null, false);
        assertEquals(Constants.GOOGLE_MARKET_URL + "com.example.streambox", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void moreInfoOpensTheAppDetailsAndBackReturnsOk() {
        AppActivity activity = appsLanding();
        activity.findViewById(R.id.btnMoreInfo).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), details.getComponent().getClassName());
        // The selected app's index travels as a string extra.
        assertEquals("0", details.getStringExtra("INDEX"));

        AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class, details).setup().get();
        assertEquals("Music", text(detail, R.id.app_category));
        assertEquals("Radio & podcasts.", text(detail, R.id.app_desc));
        detail.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(detail.isFinishing());
        // Back from the details hands RESULT_OK to the caller.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
    }

    @Test
    public void myFavouritesShowsTheNotice() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        activity.findViewById(R.id.btnMyFavorites).performClick();
        // The notice appears through the main looper, so the looper is idled before the latest
        // dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.app_landing_my_favorite_click_msg), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void appsCacheFeedsTheGuideChannelsAndDeepLinks() {
        ((MyApplication) app).getApps();
        waitFor("the apps cache", () -> !YFActivity.mAppList.isEmpty());
        // getApps fills the cache in the background, and all three stub apps arrive.
        assertEquals(3, YFActivity.mAppList.size());
        // Only one of the three apps has a guide channel. Its id is the key that getAppItem looks
        // up, and an unknown id gives null.
        assertEquals(1, YFActivity.mAppChannelID.size());
        assertEquals("STREAMBOX", YFActivity.mAppChannelID.get(0));
        assertEquals("StreamBox", ApplicationAppModel.getAppItem("STREAMBOX").getAppName());
        assertNull(ApplicationAppModel.getAppItem("OTHER"));
    }

    @Test
    public void hospitalitySkinKeepsOnlyHospitalityApps() {
        // With the hospitality skin, the apps landing load keeps the two apps flagged for
        // hospitality and drops the rest.
        AppPreferences.savePrefs(app, Constants.SKINType, Constants.HOSPITALITY_SKIN_TYPE);
        ((MyApplication) app).apiCallForAppsLanding();
        waitFor("the apps cache", () -> !YFActivity.mAppList.isEmpty());
        for (ApplicationAppModel model : YFActivity.mAppList) {
            assertTrue(model.getAppName(), model.isHospitality());
        }
        assertEquals(2, YFActivity.mAppList.size());
    }

    /** The card in the view tree that shows the app of that name. */
    private static View cardOf(View view, String appName) {
        // Depth-first search: a view tagged with a matching ApplicationAppModel wins before its
        // children are searched. The first match in child order is returned, or null when there is
        // none.
        if (view.getTag() instanceof ApplicationAppModel && appName.equals(((ApplicationAppModel) view.getTag()).getAppName())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = cardOf(((android.view.ViewGroup) view).getChildAt(i), appName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void marketplaceShowsRowsPricesAndComingSoon() {
        MarketPlaceActivity activity = Robolectric.buildActivity(MarketPlaceActivity.class).setup().get();
        // mSelectedItem is set once the marketplace rows have loaded and the first card is
        // selected.
        waitFor("the first item", () -> activity.mSelectedItem != null);
        assertEquals("CinemaPlus", activity.mSelectedItem.getAppName());
        // The title joins the apps label and the row name with a hyphen.
        assertEquals(app.getString(R.string.apps) + "-Premium", text(activity, R.id.content_name));
        assertEquals("From $4.99/month", text(activity, R.id.content_price));

        View card = cardOf(activity.getWindow().getDecorView(), "CinemaPlus");
        card.performClick();
        String trailer = ((ApplicationAppModel) card.getTag()).getTrailer();
        // The trailer URL points at the stub backend's control API, and clicking the card hands
        // that URL to the preview card.
        assertTrue(trailer, trailer.endsWith("/control/api/videos/cinemaplus.m3u8"));
        waitFor("the trailer", () -> trailer.equals(activity.videoCardView.getVideoUrl()));

        // OK on a card unfolds its row; OK again opens the app (here: its store page, as it is not installed).
        waitFor("the card's focus", () -> card.isFocused() || card.requestFocus());
        ((View) card.getParent()).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        // requestFocus is retried until the card can take focus. The OK key up sent to the card's
        // parent then shows row_layout in the selected row holder.
        waitFor("the unfolded row", () -> activity.selectedRowHolder.view.findViewById(R.id.row_layout).isShown());
        // The activity consumes this OK on the unfolded row and starts the app, so
        // dispatchKeyEvent returns true.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
        assertEquals(Constants.GOOGLE_MARKET_URL + "com.example.cinemaplus", shadowOf(activity).getNextStartedActivity().getDataString());

        // A model parsed from JSON with an empty price and no trailer. The price line hides, and
        // the trailer button can only show the toast.
        activity.onItemSelected(new Gson().fromJson("{\"app_name\":\"Free\",\"app_price\":\"\"}", ApplicationAppModel.class), 0, null);
        assertEquals(View.GONE, activity.findViewById(R.id.content_price).getVisibility());
        activity.findViewById(R.id.btnTrailer).performClick();
        assertEquals("Coming Soon !!!", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btnExit).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tutorialsShowTheSelectionThenPlayItsVideoAndBackCloses() {
        TutorialsActivity activity = Robolectric.buildActivity(TutorialsActivity.class).setup().get();
        waitFor("the first tutorial", () -> activity.mSelectedItem != null);
        // Kept, so the video check compares against the item that was selected at load.
        Item first = activity.mSelectedItem;
        assertEquals("Using the guide", first.getTitle());
        assertEquals("Using the guide", text(activity, R.id.content_name));
        assertEquals("Find what is on now and later.", text(activity, R.id.content_info));
        // The first tutorial's video is handed to the preview card as soon as that tutorial is
        // selected.
        waitFor("the tutorial video", () -> first.getVideo().equals(activity.videoCardView.getVideoUrl()));

        // Cleared first, so the assertion proves that leaving the tutorials set it.
        SubscriptionActivity.isRequiredToPause = false;
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(SubscriptionActivity.isRequiredToPause);
    }

    private static View key(SearchActivity activity, int position) {
        RecyclerView keypad = activity.findViewById(R.id.recyclerViewKP);
        // Measure and layout make the keypad create its key views. Without them,
        // findViewHolderForAdapterPosition has no holder to return.
        keypad.measure(0, 0);
        keypad.layout(0, 0, 600, 1200);
        return keypad.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void searchKeypadQueriesTheTitlesAndAResultOpensItsDetails() {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        for (int position : new int[]{13, 8, 6, 7, 19}) {   // N I G H T
            key(activity, position).performClick();
        }
        activity.imgSpace.performClick();
        // A hardware digit key pressed on a key view types that digit, after the space that
        // imgSpace added.
        key(activity, 0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7));
        assertEquals("NIGHT 7", activity.mEditText.getText().toString());
        // Each backspace removes one character: "NIGHT 7" loses the 7, then the space.
        activity.imgBackspace.performClick();
        activity.imgBackspace.performClick();
        assertEquals("NIGHT", activity.mEditText.getText().toString());

        RecyclerView results = activity.findViewById(R.id.searchResults);
        // Results arrive from the backend after the text changes. Every title shown must contain
        // the query, ignoring case.
        waitFor("the results", () -> results.getAdapter().getItemCount() > 0);
        results.measure(0, 0);
        results.layout(0, 0, 1200, 800);
        for (int i = 0; i < results.getAdapter().getItemCount(); i++) {
            String title = ((TextView) results.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.searchResultTitle)).getText().toString();
            assertTrue(title, title.toLowerCase().contains("night"));
        }

        View last = key(activity, 5);
        last.requestFocus();
        // The shadow is told which key holds focus, so the activity treats that key as current
        // when DPAD_RIGHT moves focus into the results.
        shadowOf(activity).setCurrentFocus(last);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        View focused = activity.getWindow().getDecorView().findFocus();
        assertEquals(R.id.searchResultParent, focused.getId());
        focused.performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(YFDetailsActivity.class.getName(), details.getComponent().getClassName());
        // A result opens the details screen with the item in the MOVIE extra.
        assertNotNull(details.getStringExtra("MOVIE"));

        activity.imgClear.performClick();
        assertEquals("", activity.mEditText.getText().toString());
        waitFor("the cleared results", () -> results.getAdapter().getItemCount() == 0);
        // An empty query clears the results without showing the no-result notice.
        assertEquals(View.GONE, activity.findViewById(R.id.searchNoResult).getVisibility());
    }

    @Test
    public void searchWithoutMatchesSaysSoAndBackGoesHome() {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // A query that nothing matches shows the no-result notice.
        activity.mEditText.setText("ZZQ");
        waitFor("the no-result notice", () -> activity.findViewById(R.id.searchNoResult).getVisibility() == View.VISIBLE);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Back goes to whichever home screen checkFranchiseSetIntent picks for this provisioning,
        // and finishes the search.
        assertEquals(MyApplication.checkFranchiseSetIntent(activity).getComponent(), shadowOf(activity).getNextStartedActivity().getComponent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedMicrophoneLeadsToTheAppSettings() {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // Request code 100 with the microphone permission denied brings up the explanation dialog.
        // Its positive button opens this app's details page in the system settings.
        activity.onRequestPermissionsResult(100, new String[]{"android.permission.RECORD_AUDIO"}, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.microphone_permission_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }
}
