/*
 * Robolectric tests drive the hospitality home (FreeAccessActivity) on a landscape TV-sized
 * configuration, with a backend stub serving its data. Before every test, setUp provisions the
 * device from the stub, logs in, loads the style and checks the subscription, so each test starts
 * from the same state. Each test opens the activity the way HomeActivity does, through
 * openFromHome. It then picks menu entries by string id with choose and checks the fragments in
 * the activity's containers, the "KeyLastVisible" preference, the intents the activity started and
 * the toasts it showed. Work that finishes asynchronously is polled with waitFor rather than
 * assumed done after one looper idle.
 */
package com.welvetro.access;

import static com.welvetro.access.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.ListRow;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.welvetro.access.activities.FullScreenEPGPlayerActivity;
import com.welvetro.access.activities.HomeActivity;
import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.activities.ProfileActivity;
import com.welvetro.access.activities.YFActivity;
import com.welvetro.access.database.DbManager;
import com.welvetro.access.hospitality.FreeAccessActivity;
import com.welvetro.access.hospitality.fragment.AppFragment;
import com.welvetro.access.hospitality.fragment.EPGFragment;
import com.welvetro.access.hospitality.fragment.FreeAccessFragment;
import com.welvetro.access.hospitality.fragment.MenuFragment;
import com.welvetro.access.hospitality.fragment.PodcastFragment;
import com.welvetro.access.hospitality.fragment.SearchFragment;
import com.welvetro.access.hospitality.fragment.TutorialsFragment;
import com.welvetro.access.model.HeaderItem;
import com.welvetro.access.model.podcast.PodcastResultModel;
import com.welvetro.access.model.provisioning.ProvisioningModel;
import com.welvetro.access.preference.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stub.BackendStub;

/**
 * The hospitality home for a device provisioned at a hospitality location
 * (Capitol Suites, region 20) of the stand-in, with a logged-in user and the location's style.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class HospitalityJobsTest {

    /**
     * Replaced by a fresh stub from TestSupport.backend() in every setUp, so no stub state carries
     * from one test to the next.
     */
    private BackendStub backend;
    private Context app;
    /**
     * Records every activity a test opens through it, so tearDown can close them all; JUnit builds
     * a new test instance per method, so each test gets its own list.
     */
    private final TestSupport.Screens screens = new TestSupport.Screens();

    @Before
    public void setUp() throws Exception {
        // setUp runs these steps in order before any screen is opened: backend, TV mode,
        // provisioning, login, style, then the subscription check.
        backend = TestSupport.backend();
        TestSupport.asTv();
        app = RuntimeEnvironment.getApplication();
        // The provisioning JSON is fetched from the stub with init_id 201 and this device's id,
        // parsed with Gson into a ProvisioningModel and saved, so the activity reads a hospitality
        // provisioning on its first start.
        AppPreferences.saveProvision(app, new Gson().fromJson(
                TestSupport.http("api/provisioning?init_id=201&device_id=" + MasterActivity.getDeviceID(), null, null), ProvisioningModel.class));
        TestSupport.login("jane@example.com", "secret1");
        TestSupport.loadStyle();
        TestSupport.checkSubscription();
    }

    @After
    public void tearDown() {
        // Closes every activity opened through screens, so no activity or its receivers outlive
        // the test.
        screens.closeAll();
    }

    /** The hospitality home as the home screen opens it (Enter, or Tutorials). */
    private FreeAccessActivity openFromHome(int button) {
        // The home is opened through screens so tearDown closes it as well; clicking the button
        // only records a started intent, which Robolectric does not launch by itself.
        HomeActivity home = screens.open(HomeActivity.class, null);
        home.findViewById(button).performClick();
        // The home stays behind: Back from the tutorials (which only finishes) returns to it.
        assertFalse(home.isFinishing());
        // getNextStartedActivity removes the intent from the shadow's queue, so later calls in a
        // test see only intents started after this point.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(FreeAccessActivity.class.getName(), intent.getComponent().getClassName());
        // The started intent is reused as it is, so any extras the chosen button put on it reach
        // FreeAccessActivity.
        return screens.open(FreeAccessActivity.class, intent);
    }


    private static View focused(Activity activity) {
        // Searches the whole window for the focused view and returns null when nothing has focus,
        // which is why callers check for null before calling getId.
        return activity.getWindow().getDecorView().findFocus();
    }

    private static MenuFragment menu(FreeAccessActivity activity) {
        // The fragment is looked up again on every call rather than cached, so the caller always
        // gets the one currently attached at R.id.menu_fragment.
        return (MenuFragment) activity.getSupportFragmentManager().findFragmentById(R.id.menu_fragment);
    }

    /** OK on the menu entry with this id. */
    private static void choose(FreeAccessActivity activity, String id) {
        MenuFragment menu = menu(activity);
        RecyclerView list = activity.findViewById(R.id.menu_list);
        // The loop does not stop at a match, so if two entries shared an id the last one would be
        // chosen; -1 means not found and fails the assertion below.
        int position = -1;
        for (int i = 0; i < menu.getItems().size(); i++) {
            if (menu.getItems().get(i).getStrId().equals(id)) {
                position = i;
            }
        }
        assertTrue("menu entry " + id, position >= 0);
        // Scrolling and then idling lets the RecyclerView lay out the row, so
        // findViewHolderForAdapterPosition returns a holder instead of null for an entry that was
        // off screen.
        list.scrollToPosition(position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // A second idle runs the fragment transactions and posted work started by the click before
        // the caller asserts on the containers.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static Fragment inContainer(FreeAccessActivity activity, int container) {
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    private static int lastVisible() {
        // The activity writes this preference when it shows a pane, and the tests compare it with
        // the number each entry produces.
        return AppPreferences.getIntPrefs(RuntimeEnvironment.getApplication(), "KeyLastVisible");
    }

    private static List<String> rowTitles(androidx.leanback.widget.ObjectAdapter rows) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            // Every row is cast to ListRow, so a row of another type would throw
            // ClassCastException; the titles keep the adapter's order for comparison as one
            // string.
            titles.add(((ListRow) rows.get(i)).getHeaderItem().getName());
        }
        return titles;
    }

    @Test
    public void homeOpensTheHospitalityHomeWithItsStyledMenuAndFillsTheAppCaches() {
        // Both static caches are emptied first, so the later wait on mAppList shows that this
        // opening filled them again and not an earlier test.
        YFActivity.mAppList.clear();
        YFActivity.mAppChannelID.clear();
        FreeAccessActivity activity = openFromHome(R.id.btnHomeEnter);
        List<String> names = new ArrayList<>();
        for (HeaderItem item : menu(activity).getItems()) {
            names.add(item.getName());
        }
        assertEquals("[Home, Live TV, TV Guide, Free Access, Apps, Podcasts, Tutorials, Search, Profile]", names.toString());
        // Focus moves to a menu item after layout, so it is polled rather than checked once.
        waitFor("the menu to take the focus", () -> focused(activity) != null && focused(activity).getId() == R.id.hospMenuItem);
        waitFor("the app caches", () -> YFActivity.mAppList.size() > 0);
    }

    @Test
    public void tutorialFromHomeOpensTheTutorialRowsOfTheRegionAndBackFinishes() {
        FreeAccessActivity activity = openFromHome(R.id.btnHomeTutorial);
        // Opening from the Tutorials button sets the last visible screen to 6 and shows the
        // tutorial container instead of a menu pane.
        assertEquals(6, lastVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tutorialContainer).getVisibility());
        TutorialsFragment tutorials = (TutorialsFragment) inContainer(activity, R.id.containerTutorial);
        waitFor("the tutorial rows", () -> tutorials.getRowsAdapter().size() > 0);
        // Region 20 has only the "Getting started" tutorials.
        assertEquals("[Getting started]", rowTitles(tutorials.getRowsAdapter()).toString());
        assertEquals(2, ((ListRow) tutorials.getRowsAdapter().get(0)).getAdapter().size());
        // Back from here finishes the activity without starting HomeActivity, unlike Back from the
        // last pane in the next test.
        activity.handleOnBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuOpensEachPaneKeepsTheLastVisibleScreenAndBackPopsThenGoesHome() {
        FreeAccessActivity activity = openFromHome(R.id.btnHomeEnter);
        // Traced: entry "2" puts FreeAccessFragment in yf_container and stores 2, "4" replaces it
        // with AppFragment and stores 3, and "1" puts SearchFragment in its own container and
        // stores 4.
        choose(activity, "2");
        assertTrue(inContainer(activity, R.id.yf_container) instanceof FreeAccessFragment);
        assertEquals(2, lastVisible());
        choose(activity, "4");
        assertTrue(inContainer(activity, R.id.yf_container) instanceof AppFragment);
        assertEquals(3, lastVisible());
        choose(activity, "1");
        assertTrue(inContainer(activity, R.id.search_container) instanceof SearchFragment);
        assertEquals(4, lastVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearSearch).getVisibility());

        choose(activity, "11");
        // Entry "11" shows no pane; it starts ProfileActivity and passes the current last visible
        // value, 4, as the KeyLastVisible extra.
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(4, profile.getIntExtra("KeyLastVisible", -1));

        // Back pops search (apps shows again), then apps; with one screen left Back goes home.
        activity.handleOnBackPressed();
        // The idle lets the back-stack pop finish before the container is inspected.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(inContainer(activity, R.id.yf_container) instanceof AppFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.linearSearch).getVisibility());
        activity.handleOnBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(inContainer(activity, R.id.yf_container) instanceof FreeAccessFragment);
        activity.handleOnBackPressed();
        // The third Back, with only the first pane left, starts HomeActivity and finishes this
        // activity.
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void homeEntryReturnsHomeAndLiveTvWithoutGuideDataOpensThePlayerWithNoData() {
        // Removing the stored channel data is what makes the player intent below carry NO_DATA set
        // to true.
        DbManager.getInstance().deleteChannelsData();
        FreeAccessActivity activity = openFromHome(R.id.btnHomeEnter);
        choose(activity, "3");
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullScreenEPGPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertTrue(player.getBooleanExtra("NO_DATA", false));
        assertEquals("FreeAccessActivity", player.getStringExtra("COMEFROM"));

        // Entry "0" stores 0 as the last visible screen, starts HomeActivity and finishes this
        // activity.
        choose(activity, "0");
        assertEquals(0, lastVisible());
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void guidePaneStartsOnTheLandingsFirstChannelAndADoubleClickOpensItFullScreen() throws Exception {
        // The work manager is reset and the guide downloaded before opening, so the guide grid has
        // channels and programmes to show.
        TestSupport.resetWorkManager();
        TestSupport.downloadGuide();
        // The stored channel loses to the landing's first preview when it has two players.
        AppPreferences.savePrefs(app, "LastPlayedChannelId", "102");
        FreeAccessActivity activity = openFromHome(R.id.btnHomeEnter);
        choose(activity, "10");
        // Entry "10" stores 1 and shows tv_guide_container, which holds the EPGFragment.
        assertEquals(1, lastVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_guide_container).getVisibility());
        EPGFragment guide = (EPGFragment) inContainer(activity, R.id.tv_guide_framelayout);
        waitFor("the guide grid", () -> guide.rcvFullGuide.getAdapter() != null && guide.rcvFullGuide.getAdapter().getItemCount() > 0);
        waitFor("the start channel's info", () -> guide.channel_name.getText().toString().contains("Welvetro News"));

        // A double click on the airing programme of the first row opens it full screen.
        waitFor("the first row", () -> guide.rcvFullGuide.findViewHolderForAdapterPosition(0) != null);
        // The adapter renumbers each row's programme list: it is the row's second child.
        RecyclerView row = (RecyclerView) ((android.view.ViewGroup) guide.rcvFullGuide.findViewHolderForAdapterPosition(0).itemView).getChildAt(1);
        waitFor("the first row's programmes", () -> row.getChildCount() > 0);
        // TestSupport.airingCell picks the cell in the row whose programme is airing now.
        View cell = TestSupport.airingCell(row);
        // The two clicks in a row make the double click; the intent it starts carries COMEFROM set
        // to EPGFragment and MODE set to 5.
        cell.performClick();
        cell.performClick();
        Intent full = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullScreenEPGPlayerActivity.class.getName(), full.getComponent().getClassName());
        assertEquals("EPGFragment", full.getStringExtra("COMEFROM"));
        assertEquals(5, full.getIntExtra("MODE", 0));

        // After a pause and a resume the pane still hears of guide updates.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        // setPackage keeps the broadcast inside this app; a "failure" result with a message is
        // expected to be shown to the user as that message.
        activity.sendBroadcast(new Intent(com.welvetro.access.comman.Constants.ACTION_EPG_CHANGED).setPackage(activity.getPackageName())
                .putExtra("result", "failure").putExtra("message", "Guide update failed"));
        // The idle delivers the broadcast on the main looper before the toast is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Guide update failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void freeAccessRowsShowTheRegionsSectionsAndTheGenreFilterKeepsMatchingTitles() {
        FreeAccessActivity activity = openFromHome(R.id.btnHomeEnter);
        choose(activity, "2");
        FreeAccessFragment rows = (FreeAccessFragment) inContainer(activity, R.id.yf_container);
        // Rows load asynchronously, so the test waits until at least one row is present before
        // comparing the titles.
        waitFor("the free-access rows", () -> rows.mRowsAdapter.size() > 0);
        assertEquals("[Most Popular on: StreamBox - Free Access , Most Popular on: FlickFree - Free Access , "
                + "Most Popular on: Local Stories - Free Access ]", rowTitles(rows.mRowsAdapter).toString());
        // The details panel fills once the first title becomes the selected object.
        waitFor("the first title's details", () -> YFActivity.selectedObj != null);
        assertEquals("Blackout City", ((TextView) activity.findViewById(R.id.content_name)).getText().toString());
        assertEquals("Featured On: StreamBox", ((TextView) activity.findViewById(R.id.content_type)).getText().toString());

        // The genre filter reduces the three rows to two, and each remaining row keeps its
        // matching title first.
        activity.findViewById(R.id.rdoAction).performClick();
        assertEquals(2, rows.mRowsAdapter.size());
        assertEquals("Blackout City", ((com.welvetro.access.model.yondoo.YondooResultModel)
                ((ListRow) rows.mRowsAdapter.get(0)).getAdapter().get(0)).getTitle());
        assertEquals("Iron Harbor", ((com.welvetro.access.model.yondoo.YondooResultModel)
                ((ListRow) rows.mRowsAdapter.get(1)).getAdapter().get(0)).getTitle());
    }

    @Test
    public void appsPaneListsTheHospitalityAppsByCategory() {
        FreeAccessActivity activity = openFromHome(R.id.btnHomeEnter);
        choose(activity, "4");
        AppFragment apps = (AppFragment) inContainer(activity, R.id.yf_container);
        waitFor("the app rows", () -> apps.getRowsAdapter().size() > 0);
        assertEquals("[Streaming, Music]", rowTitles(apps.getRowsAdapter()).toString());
        // The My List button is expected to be visible while the apps pane is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnMyList).getVisibility());
    }

    @Test
    public void searchKeypadTypesTheQueryAndShowsTheMatchingTitles() {
        FreeAccessActivity activity = openFromHome(R.id.btnHomeEnter);
        choose(activity, "1");
        SearchFragment search = activity.getSearchFragment();
        RecyclerView keypad = activity.findViewById(R.id.recyclerViewKP);
        waitFor("the keypad", () -> keypad.getAdapter() != null && keypad.getChildCount() > 0);
        // Keys are A..Z then 0..9: I, R, O, N.
        for (int key : new int[]{8, 17, 14, 13}) {
            keypad.findViewHolderForAdapterPosition(key).itemView.performClick();
        }
        assertEquals("IRON", activity.mEditText.getText().toString());
        // The search runs asynchronously from the typed query, so the results are polled.
        waitFor("the search results", () -> search.getResults().size() > 0);
        assertEquals("Iron Harbor", search.getResults().get(0).getTitle());
        // The clear button empties the query.
        activity.findViewById(R.id.imgClear).performClick();
        assertEquals("", activity.mEditText.getText().toString());
    }

    @Test
    public void podcastsPaneLabelsTheButtonsWithItsProvidersAndWatchNowOpensTheLink() {
        ComponentName viewer = new ComponentName(app, "com.example.Viewer");
        // A viewer activity with an https ACTION_VIEW filter is registered, so the link intent the
        // watch button builds has a matching activity in the shadow package manager.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        try {
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        } catch (Exception e) {
            // addIntentFilterForActivity throws a checked exception; wrapping it in AssertionError
            // fails the test with the cause.
            throw new AssertionError(e);
        }
        FreeAccessActivity activity = openFromHome(R.id.btnHomeEnter);
        choose(activity, "12");
        PodcastFragment podcasts = (PodcastFragment) inContainer(activity, R.id.yf_container);
        waitFor("the podcast rows", () -> podcasts.mRowsAdapter.size() > 0);
        assertEquals("[Featured Podcasts, Capitol Picks]", rowTitles(podcasts.mRowsAdapter).toString());
        waitFor("the first podcast's details", () -> YFActivity.selectedObj instanceof PodcastResultModel);
        Button watch = activity.findViewById(R.id.btnWatchNow);
        Button more = activity.findViewById(R.id.btnMoreInfo);
        // Both buttons are labelled with provider names taken from the first podcast, which is the
        // selected object.
        assertEquals("spotify", watch.getText().toString());
        assertEquals("youtube", more.getText().toString());
        assertEquals("City Stories", ((TextView) activity.findViewById(R.id.content_name)).getText().toString());

        watch.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // Watch now starts an ACTION_VIEW intent whose data is that podcast's link for the first
        // provider.
        assertEquals("https://open.spotify.example/show/city-stories", open.getDataString());
    }

    @Test
    public void podcastWithoutTheProvidersLinkIsToldSo() {
        FreeAccessActivity activity = openFromHome(R.id.btnHomeEnter);
        choose(activity, "12");
        PodcastFragment podcasts = (PodcastFragment) inContainer(activity, R.id.yf_container);
        waitFor("the podcast rows", () -> podcasts.mRowsAdapter.size() > 0);
        // "Travel Light" has a Spotify link only: its second button opens nothing.
        activity.onItemSelected(((ListRow) podcasts.mRowsAdapter.get(0)).getAdapter().get(1), 0);
        activity.findViewById(R.id.btnMoreInfo).performClick();
        // With no link for the second provider, More info starts nothing and shows the
        // deep_linking_blank_url string as a toast.
        assertEquals(activity.getString(R.string.deep_linking_blank_url), ShadowToast.getTextOfLatestToast());
    }
}
