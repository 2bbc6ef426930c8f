/*
 * Runs a TV browse screen whose collapsible side menu switches between sections. Menu callbacks
 * reach loadFragment, which swaps a fragment into one of several containers, toggles the sibling
 * layouts, stores a KeyLastVisible preference and pushes the section id on fragmentStack for back
 * navigation. Browse fragments report the focused item to onItemSelected, which fills the shared
 * detail panel and stores the item in the static YFActivity.selectedObj; the Watch Now, More Info
 * and genre filter handlers read that value afterwards. Trailer previews are delayed through a
 * single-thread scheduled executor driving the shared YFActivity.videoCardView, and pausing, menu
 * expansion, section switches and an EPG pause broadcast stop them. dispatchKeyEvent and
 * expandMenu move D-pad focus between content edges, the menu and the on-screen search keypad, and
 * remember the view that opened the menu in isBackToWatchNow.
 */
package com.welvetro.access.hospitality;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.BaseCardView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.welvetro.access.ImageLoader;
import com.welvetro.access.R;
import com.welvetro.access.activities.AppActivity;
import com.welvetro.access.activities.AppDetailActivity;
import com.welvetro.access.activities.FullScreenEPGPlayerActivity;
import com.welvetro.access.activities.HomeActivity;
import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.activities.ProfileActivity;
import com.welvetro.access.activities.SplashActivity;
import com.welvetro.access.activities.SubscriptionActivity;
import com.welvetro.access.activities.YFActivity;
import com.welvetro.access.activities.YFDetailsActivity;
import com.welvetro.access.adapter.KeypadAdapter;
import com.welvetro.access.comman.Constants;
import com.welvetro.access.comman.ExceptionHandler;
import com.welvetro.access.comman.Loader;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.comman.MyApplication;
import com.welvetro.access.comman.OneShotClickListener;
import com.welvetro.access.database.DbManager;
import com.welvetro.access.fragment.YFFragment;
import com.welvetro.access.hospitality.fragment.AppFragment;
import com.welvetro.access.hospitality.fragment.EPGFragment;
import com.welvetro.access.hospitality.fragment.FreeAccessFragment;
import com.welvetro.access.hospitality.fragment.LiveFragment;
import com.welvetro.access.hospitality.fragment.MenuFragment;
import com.welvetro.access.hospitality.fragment.PodcastFragment;
import com.welvetro.access.hospitality.fragment.SearchFragment;
import com.welvetro.access.hospitality.fragment.TutorialsFragment;
import com.welvetro.access.listener.MenuListener;
import com.welvetro.access.listener.RowListener;
import com.welvetro.access.model.HeaderItem;
import com.welvetro.access.model.apps.ApplicationAppModel;
import com.welvetro.access.model.epg.ChannelDataModel;
import com.welvetro.access.model.epg.ChannelEvent;
import com.welvetro.access.model.playlist.PlaylistChannel;
import com.welvetro.access.model.podcast.PodcastResultModel;
import com.welvetro.access.model.style.StyleHeader;
import com.welvetro.access.model.style.StyleWelcome;
import com.welvetro.access.model.style.navigation.StyleHospitalityNavigation;
import com.welvetro.access.model.yondoo.YondooContentModel;
import com.welvetro.access.model.yondoo.YondooResultModel;
import com.welvetro.access.model.yondoo.YondooServiceModel;
import com.welvetro.access.network.APIClient;
import com.welvetro.access.preference.AppPreferences;
import com.welvetro.access.presenter.CustomListRowPresenterNew;
import com.welvetro.access.presenter.CustomRowHeaderPresenter;
import com.welvetro.access.presenter.YondooPresenter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the callback target for every menu, row, search, header, focus and click interface it
 * implements, so fragments and views report selections, focus changes and keys straight into this
 * activity, which owns the shared detail panel, the search keypad and section switching.
 */
public class FreeAccessActivity extends MasterActivity implements RowListener, MenuListener, PodcastFragment.OnBrowseRowListener, FreeAccessFragment.OnBrowseRowListener, AppFragment.OnBrowseRowListener, SearchFragment.OnSearchListener, CustomRowHeaderPresenter.OnHeaderRowListener, View.OnFocusChangeListener, View.OnClickListener, TutorialsFragment.OnBrowseRowListener {
    /**
     * Set to the newest instance in onCreate and left in place afterwards; this class uses it as
     * the context for preference reads, image loads, presenters and the live-TV launch, including
     * from the background task in setStyle.
     */
    public static MasterActivity activity = null;
    /**
     * Set true at the end of onCreate and back to false in onDestroy.
     */
    public static boolean mYondooPause = false;
    public ImageView appLogo;
    public Bundle bundle;
    public Loader mLoading;
    /**
     * Holds section ids (menu strIds) pushed by loadFragment when a section is opened from the
     * menu; the top entry is the section on screen. Back navigation finishes to HomeActivity while
     * it holds zero or one entry and otherwise pops one entry through popFragment.
     */
    public Stack<String> fragmentStack;
    /**
     * Search text buffer shared by the on-screen keypad, hardware digit keys and the space,
     * backspace and clear icons; each edit rewrites mEditText with the whole buffer, so typing A,
     * B, space and then backspace leaves the field showing AB followed by nothing else.
     */
    public StringBuilder stringBuilderValue = new StringBuilder();
    /**
     * Last section handed to loadFragment that reached the fragment swap. A repeat selection of
     * the same strId then only refocuses, loadFragment and stopVideo use it to tell whether the
     * guide (strId 10) was showing, and onResume re-highlights its menu entry.
     */
    HeaderItem prevMenu = null;
    /**
     * Turns remote or keyboard digit presses on keypad keys and on the three search icons into
     * search text: on ACTION_DOWN, KEYCODE_0 to KEYCODE_9 become the matching digit character and
     * go through search(); key-up events and all other keys leave value empty and add nothing.
     */
    View.OnKeyListener keyListener = (v, keyCode, event) -> {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            String value = "";
            switch (keyCode) {
                case KeyEvent.KEYCODE_0:
                    value = "0";
                    break;
                case KeyEvent.KEYCODE_1:
                    value = "1";
                    break;
                case KeyEvent.KEYCODE_2:
                    value = "2";
                    break;
                case KeyEvent.KEYCODE_3:
                    value = "3";
                    break;
                case KeyEvent.KEYCODE_4:
                    value = "4";
                    break;
                case KeyEvent.KEYCODE_5:
                    value = "5";
                    break;
                case KeyEvent.KEYCODE_6:
                    value = "6";
                    break;
                case KeyEvent.KEYCODE_7:
                    value = "7";
                    break;
                case KeyEvent.KEYCODE_8:
                    value = "8";
                    break;
                case KeyEvent.KEYCODE_9:
                    value = "9";
                    break;
            }
            // Only a mapped digit passes this check, so letters, D-pad and back keys add no text.
            if (!value.trim().isEmpty()) {
                search(value);
            }
        }
        // Returning false leaves the key unconsumed, so the same press still reaches normal view
        // handling such as focus movement or a click.
        return false;
    };
    /**
     * Used for writes of KeyLastVisible; reads in this class go through the static
     * AppPreferences.getIntPrefs instead.
     */
    private final AppPreferences appPreferences = new AppPreferences();
    /**
     * Registered in onCreate for ACTION_EPG_PLAYER_PAUSE and unregistered in onDestroy, so it
     * lives exactly as long as the activity.
     */
    private final EPGPlayerPauseReceiver receiver = new EPGPlayerPauseReceiver();
    public TextView movieName, usaRating, movieInfo;
    public View searchContainer;
    public EditText mEditText;
    public ImageView imgClear, imgSpace, imgBackspace, imgVoice;
    private RelativeLayout mTop;
    private TextView content_type, content_name, content_info, content_other;
    private Button btnWatchNow, btnMoreInfo, btnMyList;
    private LinearLayout content_button;
    private ImageView content_logo, content_image_shadow;
    private View isBackToWatchNow;
    private RadioButton actionSelector1, actionSelector2, actionSelector3, actionSelector4, actionSelector5, actionSelector6;
    public LinearLayout content_details, content_details_info;
    /**
     * Last ApplicationAppModel shown in the detail panel. While the apps fragment occupies
     * yf_container, Watch Now reports application not found when it is null and More Info then
     * does nothing.
     */
    private ApplicationAppModel appResult;
    private RecyclerView mRecyclerView;
    private YondooResultModel yondooResult;
    private PodcastResultModel podcastResult;
    private MenuFragment menuFragment;
    /**
     * Time of the previous key that passed the guide-mode throttle in dispatchKeyEvent; a
     * navigation key that isInputIgnoreRequired rejects against it is swallowed and does not
     * update this value.
     */
    private long mLastKeyDownTime;
    /**
     * Scheduled by playMovieTrailer on movieTrailerExecutor, so it runs off the UI thread after
     * the preview delay. It starts the trailer only while KeyLastVisible is 2, the value
     * loadFragment stores for sections 2 and 12, and only when a non-empty YFActivity.videoUrl and
     * the shared video card both exist at that moment; the card itself is driven from the UI
     * thread.
     */
    private final Runnable movieTrailerRunnable = () -> {
        if (AppPreferences.getIntPrefs(FreeAccessActivity.activity, "KeyLastVisible") == 2) {
            runOnUiThread(() -> {
                if (YFActivity.videoUrl != null && !YFActivity.videoUrl.isEmpty() && YFActivity.videoCardView != null) {
                    YFActivity.videoCardView.setVideoUrl(YFActivity.videoUrl, "BannerNavYFVideoCardView");
                    YFActivity.videoCardView.startVideo();
                }
            });
        }
    };

    /**
     * Width of the whole device display taken from system resources, independent of this window.
     * expandMenu and closeNavigationView size the menu as a fraction of it: on a 1920-pixel-wide
     * display the collapsed menu is (int) 122.88 = 122 pixels and the expanded one 384.
     */
    public static int getWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    // LifeCycle Methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content frame already exists at this point, so assist blocking set on it covers the
        // layout that setContentView inflates into it next.
        View rootContent = findViewById(android.R.id.content);
        setAssistBlocked(rootContent, true);
        // The stack must exist before the Tutorial launch path below calls loadFragment, which
        // pushes onto it.
        fragmentStack = new Stack<>();
        setContentView(R.layout.activity_freeaccess);
        // Assigned before setStyle starts its background task, which reads this static field to
        // load the logo on the UI thread.
        activity = this;
        //register receiver for EPG player pause
        registerBroadcastReceiver(this, receiver, new IntentFilter("ACTION_EPG_PLAYER_PAUSE"));
        // Init Fragment View Objects
        Init();
        // Check and Update Style from Local Store or API response
        setStyle();
        // Set Data to View Objects including keypad
        setData();

        //API call for Apps
        getApps();
        // Fetched before the Tutorial branch because expandMenu and closeNavigationView call
        // menuFragment directly.
        menuFragment = (MenuFragment) getSupportFragmentManager().findFragmentById(R.id.menu_fragment);

        try {
            // A SELECTED_ID extra equal to Tutorial, ignoring case, opens the tutorial section
            // straight away with the menu collapsed; setSelectedId runs in a post on menu_list so
            // it happens after the list has been laid out.
            if (getIntent().hasExtra("SELECTED_ID") && getIntent().getStringExtra("SELECTED_ID").equalsIgnoreCase("Tutorial")) {
                HeaderItem headerItem = new HeaderItem();
                headerItem.setStrId("Tutorial");
                headerItem.setName("Tutorial");
                loadFragment(headerItem, true);
                expandMenu(false);
                VerticalGridView verticalGridView = findViewById(R.id.menu_list);
                if (verticalGridView != null) {
                    verticalGridView.post(() -> menuFragment.setSelectedId("2"));
                }
            }
        } catch (Exception ex) {
            // Any failure here, such as a present extra with a null value, is only logged and
            // creation continues.
            Logger.e(ex);
        }

        mYondooPause = true;
    }

    /**
     * Collapses the menu to 6.4 percent of the display width and clears menu focus, but unlike
     * expandMenu(false) it does not move focus back into the content.
     */
    public void closeNavigationView() {
        try {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) findViewById(R.id.menu_fragment).getLayoutParams();
            params.width = (int) (FreeAccessActivity.getWidth() * .064);
            findViewById(R.id.menu_fragment).setLayoutParams(params);
            menuFragment.clearFocus();
        } catch (Exception ex) {
            Logger.e(ex);
        }
    }

    /**
     * Leaving the screen cancels the pending trailer and stops playback; stopVideo also pauses the
     * tutorial, live, guide or search player.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopMovieTrailer();
        stopVideo();
    }

    /**
     * Runs on a fresh single-thread executor, so the style model is read off the UI thread and
     * each view change is posted back with runOnUiThread. When SplashActivity.mStyleModel or its
     * globals are missing, setStyleAgain fetches the style and calls this method again once
     * globals exist.
     */
    private void setStyle() {
        Executors.newSingleThreadExecutor().execute(() -> {
            if (SplashActivity.mStyleModel != null) {
                if (SplashActivity.mStyleModel.getGlobals() != null) {
                    com.welvetro.access.model.style.StyleBody styleBody = SplashActivity.mStyleModel.getGlobals().getBody();
                    StyleHeader styleHeader = SplashActivity.mStyleModel.getGlobals().getHeader();
                    // setYFStyle needs both body and header; the logo loop below needs only the
                    // header.
                    if (styleBody != null && styleHeader != null) {
                        setYFStyle(styleBody, styleHeader);
                    }
                    if (styleHeader != null) {
                        // Walks the hospitality navigation entries in order and stops at the first
                        // whose action string contains 1 and whose id equals 0; that entry's
                        // top-left logo url is handed to ImageLoader for appLogo. If no entry
                        // matches, appLogo is left untouched.
                        for (int i = 0; i < styleHeader.getHospitalityNavigation().size(); i++) {
                            if (styleHeader.getHospitalityNavigation().get(i).getAction().contains("1")) {
                                if (styleHeader.getHospitalityNavigation().get(i).getId().equals("0")) {
                                    StyleHospitalityNavigation title = styleHeader.getHospitalityNavigation().get(i);
                                    activity.runOnUiThread(() -> ImageLoader.loadImage(activity, title.getTop_left_logo(), null, null, appLogo));
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // Globals missing on an existing model also triggers a refetch rather than
                    // styling with defaults.
                    setStyleAgain();
                }
            } else
                setStyleAgain();
        });
    }

    /**
     * Repaints the poster shadow with a gradient from the style body background color, or the
     * fallback string checkValueIsNull chooses, to transparent, then applies the body font to the
     * info texts and genre buttons. Color.parseColor throws on a malformed color string; that and
     * any other failure are logged and recorded through ExceptionHandler, which skips the
     * remaining font and genre steps.
     */
    private void setYFStyle(com.welvetro.access.model.style.StyleBody styleBody, StyleHeader styleHeader) {
        runOnUiThread(() -> {
            try {
                // When the layout background is a layer list, it is replaced by the new
                // left-to-right gradient alone; when it is already a single gradient, that is
                // replaced the same way. Any other background type keeps its drawable and only
                // fonts and genre styles change.
                if (content_image_shadow.getBackground() instanceof LayerDrawable) {
                    LayerDrawable layerDrawable = (LayerDrawable) content_image_shadow.getBackground();
                    GradientDrawable topLayer = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.topLayer);
                    GradientDrawable leftLayer = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.leftLayer);
                    topLayer = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                            new int[]{Color.parseColor(MasterActivity.checkValueIsNull(styleBody.getBackgroundColor(), "#002856")),
                                    getResources().getColor(R.color.colorTransparent, getTheme()),
                                    getResources().getColor(R.color.colorTransparent, getTheme())});
                    topLayer.setGradientCenter(.1f, 0f);
                    leftLayer = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                            new int[]{Color.parseColor(MasterActivity.checkValueIsNull(styleBody.getBackgroundColor(), "#002856")), getResources().getColor(R.color.colorTransparent, getTheme()),
                                    getResources().getColor(R.color.colorTransparent, getTheme())});
                    // With three colors, the centre moves the middle, transparent stop to 15
                    // percent of the width, so the solid color fades out across the leftmost 15
                    // percent of the shadow.
                    leftLayer.setGradientCenter(.15f, 1f);
                    content_image_shadow.setBackground(leftLayer);
                } else if (content_image_shadow.getBackground() instanceof GradientDrawable) {
                    GradientDrawable gradientDrawable = (GradientDrawable) content_image_shadow.getBackground();
                    gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                            new int[]{Color.parseColor(MasterActivity.checkValueIsNull(styleBody.getBackgroundColor(), "#002856")), getResources().getColor(R.color.colorTransparent, getTheme()),
                                    getResources().getColor(R.color.colorTransparent, getTheme())});
                    gradientDrawable.setGradientCenter(.15f, 1f);
                    content_image_shadow.setBackground(gradientDrawable);
                }

                getCustomFont(content_type, styleBody.getFontFamily());
                getCustomFont(content_name, styleBody.getFontFamily());
                getCustomFont(content_info, styleBody.getFontFamily());
                getCustomFont(content_other, styleBody.getFontFamily());
                getCustomFont(actionSelector1, styleBody.getFontFamily());
                getCustomFont(actionSelector2, styleBody.getFontFamily());
                getCustomFont(actionSelector3, styleBody.getFontFamily());
                getCustomFont(actionSelector4, styleBody.getFontFamily());
                getCustomFont(actionSelector5, styleBody.getFontFamily());
                getCustomFont(actionSelector6, styleBody.getFontFamily());

                setGenreStyle(actionSelector1);
                setGenreStyle(actionSelector2);
                setGenreStyle(actionSelector3);
                setGenreStyle(actionSelector4);
                setGenreStyle(actionSelector5);
                setGenreStyle(actionSelector6);

            } catch (Exception ex) {
                Logger.e(ex);
                ExceptionHandler.recordException(ex);
            }
        });
    }

    /**
     * Asks APIClient for the style again. On success setStyle is re-entered only when the model
     * now has globals, so a response without globals ends the attempt, while one with globals
     * restarts the whole styling pass.
     */
    private void setStyleAgain() {
        APIClient.getStyle(activity, new APIClient.StyleCallback() {
            @Override
            public void onSuccess() {
                if (SplashActivity.mStyleModel.getGlobals() != null) {
                    setStyle();
                }
            }

            // Retry notifications are ignored; only onSuccess acts on the outcome.
            @Override
            public void onRetry(int retryCount) {

            }
        });
    }

    // Fetch apps only when the cached app lists are empty
    private void getApps() {
        // The fetch is skipped only when both YFActivity.mAppList and YFActivity.mAppChannelID
        // already hold entries; if either list is empty, apiCallForAppsLanding runs again.
        if (!(YFActivity.mAppList.size() > 0 && YFActivity.mAppChannelID.size() > 0)) {
            ((MyApplication) getApplication()).apiCallForAppsLanding();
        }
    }

    private void setData() {
        // Wires the detail-panel buttons, sizes the poster area and builds the search keypad;
        // every view used here must already be bound by Init.
        bundle = getIntent().getExtras();

        // Button
        setNewButtonStyle(btnWatchNow);
        setNewButtonStyle(btnMoreInfo);
        setNewButtonStyle(btnMyList);

        // Custom D-pad moves for More Info: RIGHT goes to My List when it is shown and otherwise
        // wraps to Watch Now, LEFT returns to Watch Now; both return true so the key is consumed
        // and the default focus search does not pick another view.
        btnMoreInfo.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if (btnMyList.isShown()) {
                        btnMyList.requestFocus();
                    } else {
                        btnWatchNow.requestFocus();
                    }
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    btnWatchNow.requestFocus();
                    return true;
                }
            }
            return false;
        });

        // Metrics of the window's default display give the screen width used for the details
        // column.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);

        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        int widthResize = getResources().getDimensionPixelSize(R.dimen.yondoo_big_poster_width);
        int heightResize = getResources().getDimensionPixelSize(R.dimen.yondoo_big_poster_height);
        // Integer division runs before the multiplication, so a 1920-pixel width gives 19 * 45 =
        // 855 pixels and 1280 gives 12 * 45 = 540, a little under 45 percent in both cases.
        int detailsWidth = Math.round((width / 100) * 45);


        // The video card and poster shadow are sized from the yondoo_big_poster dimens; the shadow
        // takes the width dimen as its height and the height dimen as its width, and
        // content_details shares that same height so panel and shadow line up.
        YFActivity.videoCardView.setMainContainerDimensions(heightResize, widthResize);
        content_image_shadow.getLayoutParams().height = widthResize;
        content_image_shadow.getLayoutParams().width = heightResize;

        content_details.getLayoutParams().height = widthResize;
        content_details_info.getLayoutParams().width = detailsWidth;
        // The card, shadow and detail panels are made non-focusable so D-pad navigation passes
        // over them to the buttons and rows.
        YFActivity.videoCardView.setFocusable(false);
        content_image_shadow.setFocusable(false);

        content_details.setFocusable(false);

        content_details_info.setFocusable(false);
        // Watch Now acts on whichever fragment sits in yf_container: for the apps fragment it
        // hands appResult to deepLinkingWinAppModel; for the free-access fragment it opens the
        // provider app for YFActivity.selectedObj, a Yondoo result or a podcast. With no fragment
        // it returns, and other fragment types fall through with no action.
        btnWatchNow.setOnClickListener(new OneShotClickListener() {
            @Override
            public void onClicked(View v) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.yf_container);
                if (fragment == null) {
                    return;
                }
                if (fragment instanceof AppFragment) {
                    if (appResult != null) {
                        generateClickEvent("WatchNow", "App", appResult.getAppName());
                        // MyApplication.mAppPause is set before handing off to another app and
                        // reset to false when a hand-off in these handlers throws.
                        MyApplication.mAppPause = true;
                        deepLinkingWinAppModel(appResult, null, false);
                    } else {
                        generateClickEvent("WatchNow", "App");
                        showMessageToUser(R.string.application_not_found);
                    }
                } else if (fragment instanceof FreeAccessFragment) {
                    if (YFActivity.selectedObj != null) {
                        if (YFActivity.selectedObj instanceof YondooResultModel) {
                            try {
                                MyApplication.mAppPause = true;
                                YondooResultModel model = (YondooResultModel) YFActivity.selectedObj;
                                generateClickEvent("WatchNow", "FreeAccess", model.getTitle());
                                String provider = model.getServiceTitle();
                                // Used only for the error text: a service title of the form
                                // Featured On: Example is reduced to Example before being named in
                                // the provider-not-found message.
                                if (provider.contains("Featured On")) {
                                    provider = provider.replace("Featured On: ", "");
                                }
                                // The package to look for is getGooglePackage, replaced by
                                // getAmazonPackage when checkAmazonDevice returns true;
                                // fetchAppModelFromPackageName then maps it to an app entry.
                                String packageName = model.getGooglePackage();
                                if (checkAmazonDevice(FreeAccessActivity.activity))
                                    packageName = model.getAmazonPackage();

                                ApplicationAppModel appmodel = fetchAppModelFromPackageName(packageName);
                                String data = model.getVideo();
                                // Deep-links only when an app entry was found and the video string
                                // is non-empty. No app entry yields the provider message, an empty
                                // video string the blank-url message, and a null video string with
                                // an app found throws into the catch, which resets mAppPause.
                                if (appmodel != null && data.length() > 0) {
                                    MyApplication.mAppPause = true;
                                    deepLinkingWinAppModel(appmodel, data, false);
                                } else if (appmodel == null) { // App for the provider not found in app list.
                                    String err = String.format(Locale.ENGLISH, getString(R.string.provider_not_found), provider);
                                    showMessageToUser(err);
                                } else if (data.length() == 0)
                                    showMessageToUser(R.string.deep_linking_blank_url);

                            } catch (Exception ex) {
                                MyApplication.mAppPause = false;
                                Logger.e(ex);
                            }
                        } else if (YFActivity.selectedObj instanceof PodcastResultModel) {
                            generateClickEvent("WatchNow", "Podcast");
                            try {
                                MyApplication.mAppPause = true;
                                PodcastResultModel model = (PodcastResultModel) YFActivity.selectedObj;
                                // Podcasts use Watch Now for the first provider key string and
                                // More Info for the second; onItemSelected labels the two buttons
                                // with getProvider1 and getProvider2 to match.
                                deepLinkingPodcast(model, "spotify");
                            } catch (Exception ex) {
                                MyApplication.mAppPause = false;
                                Logger.e(ex);
                            }
                        } else {
                            showMessageToUser(R.string.application_not_found);
                        }
                    } else {
                        showMessageToUser(R.string.application_not_found);
                    }
                }
            }
        });

        // More Info opens a detail screen for the kind of result: request code 20 for an app and
        // 21 for a Yondoo result, both answered in onActivityResult by refocusing this button; a
        // podcast deep-links with the second provider key instead of opening a screen.
        btnMoreInfo.setOnClickListener(new OneShotClickListener() {
            @Override
            public void onClicked(View v) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.yf_container);
                if (fragment == null) {
                    return;
                }
                if (fragment instanceof AppFragment) {
                    generateClickEvent("MoreInfo", "App");
                    if (appResult != null) {
                        // A null appResult skips the detail screen without a message, unlike Watch
                        // Now.
                        startActivityForResult(AppDetailActivity.createIntent(getApplicationContext(), appResult, "0"), 20);
                    }
                } else if (fragment instanceof FreeAccessFragment) {
                    if (YFActivity.selectedObj != null) {
                        if (YFActivity.selectedObj instanceof YondooResultModel) {
                            generateClickEvent("MoreInfo", "FreeAccess");
                            startActivityForResult(YFDetailsActivity.createIntentYondoo(getApplicationContext(), ((YondooResultModel) YFActivity.selectedObj).getId(), ((YondooResultModel) YFActivity.selectedObj).getProvider()), 21);
                        }
                        if (YFActivity.selectedObj instanceof PodcastResultModel) {
                            generateClickEvent("MoreInfo", "Podcast");
                            try {
                                MyApplication.mAppPause = true;
                                PodcastResultModel model = (PodcastResultModel) YFActivity.selectedObj;
                                deepLinkingPodcast(model, "youtube");
                            } catch (Exception ex) {
                                MyApplication.mAppPause = false;
                                Logger.e(ex);
                            }
                        }
                    }
                }
            }
        });

        // My List only shows an informational dialog, whose action returns focus to this button.
        btnMyList.setOnClickListener(new OneShotClickListener() {
            @Override
            public void onClicked(View v) {
                generateClickEvent("MyList", "App");
                showCommonDialog("My Favorites", getString(R.string.app_landing_my_favorite_click_msg), view -> btnMyList.requestFocus());
            }
        });

        // The key list is built on a background executor and the adapter attached through a
        // main-looper handler, because RecyclerView may only be changed on the UI thread.
        Executor executor = Executors.newSingleThreadExecutor();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            StringBuilder alphabet = new StringBuilder();
            // Produces A to Z then 0 to 9, each followed by a comma that the next step trims from
            // the end, so the split yields 36 keys: letters at positions 0 to 25 and digits at 26
            // to 35. On the six-column grid from Init that is six rows, and dispatchKeyEvent
            // treats position % 6 == 0 as the left column and 5 as the right.
            for (char i = 'A'; i <= 'Z'; ++i) {
                alphabet.append(i).append(",");
            }
            for (char i = '0'; i <= '9'; ++i) {
                alphabet.append(i).append(",");
            }
            if (alphabet.length() > 0)
                alphabet.deleteCharAt(alphabet.lastIndexOf(","));
            List<String> keyList = new ArrayList<>(Arrays.asList(alphabet.toString().split(",")));
            // The adapter also receives keyListener so each key accepts hardware digit presses.
            mainHandler.post(() -> {
                KeypadAdapter keyPadAdapter = new KeypadAdapter(this, keyList, keyListener);
                mRecyclerView.setAdapter(keyPadAdapter);
                keyPadAdapter.notifyDataSetChanged();
                keyPadAdapter.setOnItemClickListener(new KeypadAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // A key click appends that key's text; position 26, for example, appends
                        // 0.
                        search(keyList.get(position));
                    }

                    @Override
                    public void onFocusChange(View view) {
                        // Moving focus across the keypad stops any search preview video.
                        SearchFragment searchFragment = getSearchFragment();
                        if (searchFragment != null) {
                            searchFragment.stopVideo();
                        }
                    }
                });
            });
        });

        // The clear, space and backspace icons report focus and clicks to this activity's
        // onFocusChange and onClick.
        imgClear.setOnFocusChangeListener(this);
        imgSpace.setOnFocusChangeListener(this);
        imgBackspace.setOnFocusChangeListener(this);

        imgClear.setOnClickListener(this);
        imgSpace.setOnClickListener(this);
        imgBackspace.setOnClickListener(this);
    }

    /**
     * Appends and redisplays the whole buffer, so mEditText mirrors stringBuilderValue after every
     * key.
     */
    private void search(String value) {
        stringBuilderValue.append(value);
        mEditText.setText(stringBuilderValue.toString());
    }

    /**
     * Adds or clears FLAG_KEEP_SCREEN_ON on this window; loadFragment turns it on for home,
     * subscribed live TV, guide, search, profile and podcasts, and off for free access, apps and
     * tutorials.
     */
    public void stayWakeFeature(boolean isRequiredToEnable) {
        if (isRequiredToEnable) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public SearchFragment getSearchFragment() {
        // Returns null when search_container is empty or holds another fragment type, since
        // instanceof is false for null; the tutorial and live-TV getters below follow the same
        // rule for their containers.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.search_container);
        if (!(fragment instanceof SearchFragment)) {
            return null;
        }
        return (SearchFragment) fragment;
    }

    public TutorialsFragment getTutorialFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.containerTutorial);
        if (!(fragment instanceof TutorialsFragment)) {
            return null;
        }
        return (TutorialsFragment) fragment;
    }

    public LiveFragment getLiveTVFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.livetv_framelayout);
        if (!(fragment instanceof LiveFragment)) {
            return null;
        }
        return (LiveFragment) fragment;
    }

    private void Init() {
        // Binds every view field; setData, setYFStyle and onItemSelected rely on these being set
        // first.
        mTop = findViewById(R.id.top);
        btnWatchNow = findViewById(R.id.btnWatchNow);
        btnMoreInfo = findViewById(R.id.btnMoreInfo);
        btnMyList = findViewById(R.id.btnMyList);
        appLogo = findViewById(R.id.appLogo);
        // The shared static video card is bound here and used by YFActivity and this class alike.
        // Its completion listener marks the video complete and returns focus to the free-access
        // fragment's focused view; when yf_container holds another fragment or nothing, the failed
        // cast or call is only logged.
        YFActivity.videoCardView = findViewById(R.id.videoCardView);
        YFActivity.videoCardView.setVideoListener(() -> {
            YFActivity.isVideoComplete = true;
            try {
                FreeAccessFragment mBrowseFragment = (FreeAccessFragment) getSupportFragmentManager().findFragmentById(R.id.yf_container);
                mBrowseFragment.getViewFocused().requestFocus();
            } catch (Exception ex) {
                Logger.e(ex);
            }
        });

        content_button = findViewById(R.id.content_button);
        content_image_shadow = findViewById(R.id.content_image_shadow);
        content_type = findViewById(R.id.content_type);
        content_name = findViewById(R.id.content_name);
        content_logo = findViewById(R.id.content_logo);
        content_info = findViewById(R.id.content_info);
        content_other = findViewById(R.id.content_other);
        content_details = findViewById(R.id.content_details);
        content_details_info = findViewById(R.id.content_details_info);
        // The six genre radio buttons map, in this order, to filter indexes 0 to 5 in onClick and
        // radioFilter.
        actionSelector1 = findViewById(R.id.rdoAll);
        actionSelector2 = findViewById(R.id.rdoAction);
        actionSelector3 = findViewById(R.id.rdoComedy);
        actionSelector4 = findViewById(R.id.rdoDrama);
        actionSelector5 = findViewById(R.id.rdoFamily);
        actionSelector6 = findViewById(R.id.rdoRomance);

        actionSelector1.setOnClickListener(this);
        actionSelector2.setOnClickListener(this);
        actionSelector3.setOnClickListener(this);
        actionSelector4.setOnClickListener(this);
        actionSelector5.setOnClickListener(this);
        actionSelector6.setOnClickListener(this);

        mRecyclerView = findViewById(R.id.recyclerViewKP);
        mLoading = findViewById(R.id.mLoading);
        searchContainer = findViewById(R.id.linearSearch);

        // Six columns give the 36-key keypad six rows; the position % 6 edge tests in
        // dispatchKeyEvent depend on this column count.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 6);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(true);

        mEditText = findViewById(R.id.editText);
        imgClear = findViewById(R.id.imgClear);
        imgSpace = findViewById(R.id.imgSpace);
        imgBackspace = findViewById(R.id.imgBackspace);
        imgVoice = findViewById(R.id.imgVoice);

        TextView title = findViewById(R.id.title);
        title.setText(R.string.search_title);

        // The digit listener on the icons lets number keys type while an icon has focus.
        imgClear.setOnKeyListener(keyListener);
        imgSpace.setOnKeyListener(keyListener);
        imgBackspace.setOnKeyListener(keyListener);

        movieName = findViewById(R.id.movie_name);
        usaRating = findViewById(R.id.txtUSARating);
        movieInfo = findViewById(R.id.movie_info);
    }

    /**
     * Callback for when an item has been selected.
     */
    @Override
    public void onItemSelected(Object item, long headerItem) {
        // The selection goes into the shared YFActivity.selectedObj, read later by Watch Now, More
        // Info and radioFilter. The panel is then reset: the video card is re-bound if it was
        // cleared by an onDestroy, and button labels return to their defaults because the podcast
        // branch overwrites them.
        YFActivity.selectedObj = item;
        content_image_shadow.setVisibility(View.VISIBLE);
        if (YFActivity.videoCardView == null) {
            YFActivity.videoCardView = findViewById(R.id.videoCardView);
        }
        if (YFActivity.videoCardView != null) {
            YFActivity.videoCardView.setVisibility(View.VISIBLE);
        }
        mTop.setVisibility(View.VISIBLE);
        btnWatchNow.setText(getString(R.string.watch_now));
        btnMoreInfo.setText(getString(R.string.more_info));
        btnMyList.setText(getString(R.string.my_list));

        // The logo stays hidden unless the item turns out to be an app.
        content_logo.setVisibility(View.GONE);

        if (item instanceof YondooResultModel) {
            StyleWelcome styleWelcome = SplashActivity.mStyleModel.getGlobals().getWelcome();
            if (styleWelcome != null)
                try {
                    // A title size such as 32px becomes 32 before getCustomFontSize applies it; a
                    // null size or any failure there is logged and the rest of the panel is still
                    // filled.
                    String fontSize = styleWelcome.getTitleFontSize();
                    fontSize = fontSize.replace("px", "");
                    getCustomFontSize(content_name, fontSize);
                } catch (Exception ex) {
                    Logger.e(ex);
                }

            content_logo.setImageDrawable(null);
            content_other.setVisibility(View.VISIBLE);
            content_button.setVisibility(View.VISIBLE);
            yondooResult = (YondooResultModel) item;
            try {
                if (yondooResult != null) {
                    // YFActivity.videoUrl falls back to an empty string when no URL can be
                    // generated, which the trailer runnable treats as nothing to play.
                    YFActivity.videoUrl = generateVideoURLForYondooAccessLanding(yondooResult);
                } else {
                    YFActivity.videoUrl = "";
                }
            } catch (Exception e) {
                YFActivity.videoUrl = "";
            }
            content_type.setText("Featured On: " + ((YondooResultModel) item).getServiceTitle());

            content_info.setMaxLines(3);
            stringDecode(content_info, yondooResult.getOverview());
            stringDecode(content_name, yondooResult.getTitle());
            // Builds the genre text by looking each genre id up in YFFragment.genreModelLst and
            // taking the first matching name, then appending getGenres when present. Each part
            // ends in a comma and space and only the last comma is removed, so ids named Action
            // and Drama give Action, Drama followed by one space. Ids with no match add nothing.
            List<Integer> genreList = yondooResult.getGenreIds();
            StringBuilder genreCSV = new StringBuilder();
            for (Integer genre : genreList) {
                for (int i = 0; i < YFFragment.genreModelLst.size(); i++) {
                    if (YFFragment.genreModelLst.get(i).getId().equals(genre)) {
                        genreCSV.append(YFFragment.genreModelLst.get(i).getName()).append(", ");
                        break;
                    }
                }
            }
            if (yondooResult.getGenres() != null) {
                genreCSV.append(yondooResult.getGenres()).append(", ");
            }
            // Guards the comma removal so an item with no genres keeps an empty string rather than
            // deleting at index -1.
            if (genreCSV.length() > 0) {
                genreCSV.deleteCharAt(genreCSV.lastIndexOf(","));
            }
            // A release date in yyyy-MM-dd form is shown as its four-digit year; when parsing
            // fails, the raw string returned by getReleaseDate is kept.
            String releaseDate = yondooResult.getReleaseDate();
            try {
                String relDate = yondooResult.getReleaseDate();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date rDate = dateFormat.parse(relDate);
                DateFormat relDateFormat = new SimpleDateFormat("yyyy");
                releaseDate = relDateFormat.format(rDate);
            } catch (Exception e) {
                //log message if required after finalization
            }
            // The other-info line reads genres, a pipe, then the year.
            content_other.setText(genreCSV + " | " + releaseDate);
            // The backdrop from generateBackDropImageUrl fades into the video card's main image
            // view.
            ImageLoader.loadImagecenterCrop(activity, generateBackDropImageUrl(yondooResult), GenericTransitionOptions.with(R.anim.fade_in), null, YFActivity.videoCardView.getMainImageView());
        }

        // Podcast items hide the genre line and relabel Watch Now and More Info with getProvider1
        // and getProvider2, the two destinations those buttons open. The backdrop url is the
        // poster CDN prefix joined directly to the backdrop path, with no separator added.
        if (item instanceof PodcastResultModel) {
            content_logo.setImageDrawable(null);
            content_other.setVisibility(View.GONE);
            content_button.setVisibility(View.VISIBLE);
            podcastResult = (PodcastResultModel) item;
            StyleWelcome styleWelcome = SplashActivity.mStyleModel.getGlobals().getWelcome();
            if (styleWelcome != null)
                try {
                    String fontSize = styleWelcome.getTitleFontSize();
                    fontSize = fontSize.replace("px", "");
                    getCustomFontSize(content_name, fontSize);
                } catch (Exception ex) {
                    Logger.e(ex);
                }

            btnWatchNow.setText(((PodcastResultModel) item).getProvider1());
            btnMoreInfo.setText(((PodcastResultModel) item).getProvider2());
            content_type.setText("Featured On: " + ((PodcastResultModel) item).getServiceTitle());
            stringDecode(content_info, podcastResult.getOverview());
            stringDecode(content_name, podcastResult.getTitle());
            ImageLoader.loadImagecenterCrop(activity, podcastResult.getPosterCDN() + podcastResult.getBackdropPath(), GenericTransitionOptions.with(R.anim.fade_in), null, YFActivity.videoCardView.getMainImageView());
        }

        // For apps, the selected row id goes into AppActivity.mSelectedIndex. Row 0 titles the
        // panel with the category name under the hospitality skin or the favourites string
        // otherwise, keeping the buttons and three info lines; other rows show the category name,
        // hide the buttons and allow five info lines.
        if (item instanceof ApplicationAppModel) {
            AppActivity.mSelectedIndex = headerItem;
            content_logo.setVisibility(View.VISIBLE);
            content_other.setVisibility(View.GONE);
            content_button.setVisibility(View.VISIBLE);
            btnMyList.setText(getString(R.string.my_fav));
            appResult = (ApplicationAppModel) item;
            content_type.setText(R.string.apps);
            if (headerItem == 0) {
                if (MyApplication.isSkinTypeHospitality(activity)) {
                    content_name.setText(appResult.getAppCategoryName());
                } else {
                    content_name.setText(R.string.my_favorites_apps);
                }
                content_button.setVisibility(View.VISIBLE);
                content_info.setMaxLines(3);

            } else {
                content_name.setText(appResult.getAppCategoryName());
                content_button.setVisibility(View.GONE);
                content_info.setMaxLines(5);
            }

            // An empty description clears the text instead of passing an empty string to
            // stringDecode.
            if (appResult.getAppDescription().equalsIgnoreCase("")) {
                content_info.setText("");
            } else {
                stringDecode(content_info, appResult.getAppDescription());
            }

            ImageLoader.loadImagecenterCrop(activity, appResult.getAppPoster(), GenericTransitionOptions.with(R.anim.fade_in), null, YFActivity.videoCardView.getMainImageView());
            // The logo is loaded only for a non-empty url, so an app without one leaves
            // content_logo showing whatever image it already had.
            if (!appResult.getAppLogo().equalsIgnoreCase("")) {
                ImageLoader.loadImage(activity, appResult.getAppLogo(), GenericTransitionOptions.with(R.anim.fade_in), null, content_logo);
            }
        }
    }

    /**
     * Restarts the preview countdown: the pending trailer is cancelled and the card stopped before
     * a new run is scheduled Constants.TIMER_PREVIEW_DELAY milliseconds out, so quick focus moves
     * across cards start only the last card's trailer. radioFilter attaches this method to each
     * YondooPresenter it builds.
     */
    public void playMovieTrailer() {
        YFActivity.isVideoComplete = false;
        stopMovieTrailer();
        movieTrailerFuture = movieTrailerExecutor
                .schedule(movieTrailerRunnable, Constants.TIMER_PREVIEW_DELAY, TimeUnit.MILLISECONDS);
    }

    /**
     * Single worker thread for trailer countdowns; onDestroy shuts it down with shutdownNow.
     */
    private final ScheduledExecutorService movieTrailerExecutor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Handle to the most recent countdown, cancelled with interruption by stopMovieTrailer.
     */
    private ScheduledFuture movieTrailerFuture = null;

    /**
     * Back first releases the search preview. With the tutorial shown it releases the tutorial
     * trailer and finishes at once. In a browse fragment whose focused row is past its first item,
     * back scrolls that row to item 0 and refocuses the first poster, staying on the screen.
     * Otherwise it leaves for HomeActivity when fragmentStack holds at most one section, or pops
     * to the previous one.
     */
    @Override
    public void handleOnBackPressed() {
        boolean hasBack = false;
        try {
            SearchFragment searchFragment = getSearchFragment();
            if (searchFragment != null)
                searchFragment.releaseVideo();
        } catch (Exception ex) {
            Logger.e(ex);
        }

        try {
            if (findViewById(R.id.containerTutorial).isShown()) {
                Fragment fragment = getTutorialFragment();
                if (fragment instanceof TutorialsFragment) {
                    TutorialsFragment titleFragment = (TutorialsFragment) fragment;
                    titleFragment.releaseTrailer();
                    finish();
                    return;
                }
            }
            if (findViewById(R.id.yf_container).isShown()) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.yf_container);
                if (fragment instanceof FreeAccessFragment) {
                    final FreeAccessFragment mBrowseFragment = (FreeAccessFragment) fragment;
                    // If the row view holder is missing, the call throws before hasBack is set, so
                    // it stays false and back falls through to section navigation.
                    int rowPos = mBrowseFragment.getRowsSupportFragment().getSelectedPosition();
                    ListRowPresenter.ViewHolder mRowHolder = (ListRowPresenter.ViewHolder) mBrowseFragment.getRowsSupportFragment().getRowViewHolder(rowPos);
                    int itemPos = mRowHolder.getSelectedPosition();
                    if (itemPos == 0) {
                        hasBack = false;
                    } else {
                        hasBack = true;
                        // SelectItemViewHolderTask(0) moves the row's selection to its first item
                        // with smooth scrolling; focus on the first poster is requested 200 ms
                        // after the scroll starts.
                        mBrowseFragment.getRowsSupportFragment().setSelectedPosition(rowPos, true, new ListRowPresenter.SelectItemViewHolderTask(0));
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mBrowseFragment.setFocusOnFirstPoster();
                            }
                        }, 200);

                    }
                } else if (fragment instanceof AppFragment) {
                    final AppFragment mAppFragment = (AppFragment) fragment;
                    int rowPos = mAppFragment.getRowsSupportFragment().getSelectedPosition();
                    ListRowPresenter.ViewHolder mRowHolder = (ListRowPresenter.ViewHolder) mAppFragment.getRowsSupportFragment().getRowViewHolder(rowPos);
                    int itemPos = mRowHolder.getSelectedPosition();
                    if (itemPos == 0) {
                        hasBack = false;
                    } else {
                        hasBack = true;
                        mAppFragment.getRowsSupportFragment().setSelectedPosition(rowPos, true, new ListRowPresenter.SelectItemViewHolderTask(0));
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mAppFragment.setFocusOnFirstPoster();
                            }
                        }, 200);

                    }
                } else if (fragment instanceof PodcastFragment) {
                    final PodcastFragment podcastFragment = (PodcastFragment) fragment;
                    int rowPos = podcastFragment.getRowsSupportFragment().getSelectedPosition();
                    ListRowPresenter.ViewHolder mRowHolder = (ListRowPresenter.ViewHolder) podcastFragment.getRowsSupportFragment().getRowViewHolder(rowPos);
                    int itemPos = mRowHolder.getSelectedPosition();
                    if (itemPos == 0) {
                        hasBack = false;
                    } else {
                        hasBack = true;
                        podcastFragment.getRowsSupportFragment().setSelectedPosition(rowPos, true, new ListRowPresenter.SelectItemViewHolderTask(0));
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                podcastFragment.setFocusOnFirstPoster();
                            }
                        }, 200);

                    }
                }
            }
        } catch (Exception e) {
            Logger.e(e);
        }

        // A synthetic D-pad DOWN is sent through this activity's dispatchKeyEvent 500 ms after
        // each back press that did not end in the tutorial branch.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
            }
        }, 500);

        // For example, a stack of 2 then 4 (free access, then apps) with the row at item 0 pops
        // back to 2, while a stack holding only 2 starts HomeActivity with a scene transition and
        // finishes.
        if (!hasBack) {
            if (fragmentStack.isEmpty()) {
                Bundle bndlanimation =
                        ActivityOptionsCompat.makeSceneTransitionAnimation(FreeAccessActivity.this).toBundle();
                Intent intent = new Intent(FreeAccessActivity.this, HomeActivity.class);
                startActivity(intent, bndlanimation);
                finish();
            } else if (fragmentStack.size() == 1) {
                Bundle bndlanimation =
                        ActivityOptionsCompat.makeSceneTransitionAnimation(FreeAccessActivity.this).toBundle();
                Intent intent = new Intent(FreeAccessActivity.this, HomeActivity.class);
                startActivity(intent, bndlanimation);
                finish();
            } else {
                popFragment();
            }
        }
    }

    public void popFragment() {
        // Needs at least two stack entries: it discards the current section, reads the new top
        // without removing it, highlights that id in the menu and reloads it with isPopped true so
        // it is not pushed twice. A stack of 2, 1, 4 becomes 2, 1 with section 1 on screen; with a
        // single entry the lookup at index -1 throws and is only logged.
        try {
            expandMenu(false);
            String prevTag = fragmentStack.pop();
            HeaderItem headerItemToLoad = new HeaderItem();
            MenuFragment fragment = (MenuFragment) getSupportFragmentManager().findFragmentById(R.id.menu_fragment);

            headerItemToLoad.setStrId(fragmentStack.get(fragmentStack.size() - 1));
            if (fragment != null) {
                fragment.setSelectedId(headerItemToLoad.getStrId());
            }
            loadFragment(headerItemToLoad, true);
        } catch (Exception ex) {
            Logger.e(ex);
        }
    }

    /**
     * Returning to this screen resumes the visible player by calling the live-TV or guide
     * fragment's onResume directly, records KeyLastVisible 1 for the guide, and re-highlights
     * prevMenu in the menu so the selection matches the section on screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        if (findViewById(R.id.livetv_framelayout).isShown()) {
            Fragment fragment = getLiveTVFragment();
            fragment.onResume();
        }

        if (findViewById(R.id.tv_guide_framelayout).isShown()) {
            appPreferences.savePrefs(this, "KeyLastVisible", 1);
            EPGFragment fragment = getEPGFragment();
            fragment.onResume();
        }

        MenuFragment fragment = (MenuFragment) getSupportFragmentManager().findFragmentById(R.id.menu_fragment);
        if (fragment != null) {
            fragment.onResume();
        }
        if (fragment != null && prevMenu != null)
            fragment.setSelectedId(prevMenu.getStrId());
    }

    /**
     * Works in two modes. With the guide visible, LEFT from the program filter or the menu list
     * opens the menu, and navigation keys are throttled against mLastKeyDownTime. Otherwise LEFT
     * opens the menu from the left edge of whichever container is showing, and RIGHT leaves the
     * keypad's right edge for the search results. Unmatched keys go to super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (findViewById(R.id.tv_guide_framelayout).isShown()) {
            View view;
            long curTime = System.currentTimeMillis();
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                view = getCurrentFocus();
                EPGFragment fragment = getEPGFragment();
                if (fragment != null && fragment instanceof EPGFragment) {
                    // The focused view is remembered in isBackToWatchNow so that collapsing the
                    // menu can hand focus back to it.
                    if (view.getId() == R.id.txtProgramFilter) {
                        isBackToWatchNow = view;
                        expandMenu(true);
                        return true;
                    } else if (view.getId() == R.id.menu_list) {
                        isBackToWatchNow = view;
                        expandMenu(true);
                        return true;
                    } else {
                        return super.dispatchKeyEvent(event);
                    }
                }
            }
            // A navigation key that isInputIgnoreRequired rejects is consumed without updating the
            // timestamp, so the throttle keeps measuring from the last accepted key.
            if (activity.isNavigationKeyPressed(event.getKeyCode())) {
                if (activity.isInputIgnoreRequired(curTime, mLastKeyDownTime)) {
                    return true;
                }
            }
            mLastKeyDownTime = curTime;
            return super.dispatchKeyEvent(event);

        } else {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                    View view = getCurrentFocus();
                    // With neither the search container nor the no-results layout showing, the
                    // visible content container decides whether LEFT opens the menu.
                    if (!findViewById(R.id.search_container).isShown() && !findViewById(R.id.noSearchResultLayout).isShown()) {
                        if (findViewById(R.id.yf_container).isShown()) {
                            // Only Watch Now and the All genre button count as the left edge of
                            // the free-access panel; the event is not consumed here and continues
                            // to the first-row check and then super.
                            if (view.getId() == R.id.btnWatchNow || view.getId() == R.id.rdoAll) {
                                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.yf_container);
                                isBackToWatchNow = view;
                                expandMenu(true);
                            }
                        } else if (findViewById(R.id.containerTutorial).isShown()) {
                            try {
                                // In tutorials the menu opens only when the focused row is on its
                                // first item; any failure reading the row also opens the menu.
                                TutorialsFragment mBrowseFragment = getTutorialFragment();
                                int rowPos = mBrowseFragment.getRowsSupportFragment().getSelectedPosition();
                                ListRowPresenter.ViewHolder mRowHolder = (ListRowPresenter.ViewHolder) mBrowseFragment.getRowsSupportFragment().getRowViewHolder(rowPos);
                                int itemPos = mRowHolder.getSelectedPosition();
                                if (itemPos == 0) {
                                    expandMenu(true);
                                }
                            } catch (Exception exception) {
                                Logger.e(exception);
                                expandMenu(true);
                            }
                        } else if (findViewById(R.id.livetv_container).isShown()) {
                            Fragment fragment = getLiveTVFragment();
                            if (fragment != null && fragment instanceof LiveFragment) {
                                if (view.getId() == R.id.lnrYondoo) {
                                    isBackToWatchNow = view;
                                    expandMenu(true);
                                    return true;
                                } else {
                                    return super.dispatchKeyEvent(event);
                                }
                            }
                        } else if (findViewById(R.id.errorContainer).isShown()) {
                            // In the error layout, LEFT from its button opens the menu and LEFT
                            // from More Info jumps to that button; every LEFT is consumed here.
                            if (view.getId() == R.id.button) {
                                isBackToWatchNow = view;
                                expandMenu(true);
                            } else if (view.getId() == R.id.btnMoreInfo) {
                                findViewById(R.id.button).requestFocus();
                            }
                            return true;
                        } else {
                            // No recognised container is visible, so LEFT just opens the menu.
                            expandMenu(true);
                        }
                    } else {
                        Fragment fragment = getSearchFragment();
                        if (fragment != null && fragment instanceof SearchFragment) {
                            if (view.getId() == R.id.keypadParent) {
                                // Keypad keys carry their position as tag and the cast requires an
                                // Integer there. Positions 0, 6, 12, 18, 24 and 30 form the left
                                // column, from which LEFT opens the menu and is consumed; the G
                                // key at position 6 is one of them.
                                final int position = (int) view.getTag();
                                Logger.e("position: " + position);
                                if (position % 6 == 0) {
                                    expandMenu(true);
                                    return true;
                                } else {
                                    return super.dispatchKeyEvent(event);
                                }
                            } else if (view.getId() == R.id.imgClear) {
                                expandMenu(true);
                                return true;
                            } else if (view.getId() == R.id.suggestionParent) {
                                expandMenu(true);
                                return true;
                            } else if (view.getId() == R.id.imgVoice) {
                                expandMenu(true);
                                return true;
                            } else {
                                return super.dispatchKeyEvent(event);
                            }
                        }
                    }
                    // isFirstRow comes from changeFocus. On the first browse row, LEFT from a card
                    // or image opens the menu, except for a Yondoo card flagged has_favorite:
                    // focus then goes 100 ms later to the row's visible favorite icon, tagged with
                    // the card, and the method returns false instead of calling super. If that
                    // icon is absent or hidden the menu opens instead.
                    if (isFirstRow && (view instanceof BaseCardView || view instanceof ImageView)) {

                        if (view instanceof BaseCardView && view.getTag() != null && view.getTag() instanceof YondooResultModel) {
                            YondooResultModel yondooResultModel = (YondooResultModel) view.getTag();
                            if (yondooResultModel.isHas_favorite()) {
                                FreeAccessFragment mBrowseFragment = (FreeAccessFragment) getSupportFragmentManager().findFragmentById(R.id.yf_container);

                                int rowPos = mBrowseFragment.getRowsSupportFragment().getSelectedPosition();
                                ListRowPresenter.ViewHolder mRowHolder = (ListRowPresenter.ViewHolder) mBrowseFragment.getRowsSupportFragment().getRowViewHolder(rowPos);

                                View parentView = (View) mRowHolder.getGridView().getParent();
                                if (parentView != null) {
                                    ImageView favoriteIcon = parentView.findViewById(R.id.row_favorite);
                                    if (favoriteIcon != null && favoriteIcon.isShown()) {
                                        favoriteIcon.setFocusable(true);
                                        favoriteIcon.setTag(view);
                                        new Handler().postDelayed(() -> {
                                            favoriteIcon.requestFocus();
                                        }, 100);
                                    } else {
                                        isBackToWatchNow = view;
                                        expandMenu(true);
                                    }
                                    return false;
                                }
                            }
                        }
                        isBackToWatchNow = view;
                        expandMenu(true);
                    }

                } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    View view = getCurrentFocus();
                    SearchFragment mSearchFragment = getSearchFragment();
                    if (mSearchFragment != null && view != null) {
                        // On RIGHT, keypad positions 5, 11, 17, 23, 29 and 35 form the right
                        // column; from there, or from backspace or voice, focus moves into the
                        // search fragment through setFocus and the key is consumed.
                        if (view.getId() == R.id.keypadParent) {

                            final int position = (int) view.getTag();
                            if (position % 6 == 5) {
                                mSearchFragment.setFocus();
                                return true;
                            } else {
                                return super.dispatchKeyEvent(event);
                            }
                        } else if (view.getId() == R.id.imgBackspace) {
                            mSearchFragment.setFocus();
                            return true;
                        } else if (view.getId() == R.id.imgVoice) {
                            mSearchFragment.setFocus();
                            return true;
                        } else {
                            return super.dispatchKeyEvent(event);
                        }
                    }
                }
            }

            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Returns the fragment in tv_guide_framelayout, or a new EPGFragment not added to the manager
     * when the container is empty, so callers get a non-null value then; null comes back only when
     * another fragment type occupies the container.
     */
    public EPGFragment getEPGFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.tv_guide_framelayout);
        if (fragment == null) {
            fragment = new EPGFragment();
        }
        if (!(fragment instanceof EPGFragment)) {
            return null;
        }
        return (EPGFragment) fragment;
    }

    /**
     * Menu key callback: RIGHT collapses the menu through expandMenu(false), which moves focus
     * back into the content, and is reported as handled; other keys return false.
     */
    @Override
    public boolean onKeyDown(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {

            expandMenu(false);
            return true;
        }

        return false;
    }

    /**
     * Request 20 comes from the app detail screen and 21 from the Yondoo detail screen; each
     * returns focus to More Info after 1000 ms or 500 ms when the matching fragment is still in
     * yf_container. Request 23 comes from ProfileActivity and collapses the menu. Requests 1 and 2
     * refocus the free-access fragment's focused view in a post on its grid. The result code is
     * not checked.
     */
    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {

        try {
            if (reqCode == 1 || reqCode == 2) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.yf_container);
                if (fragment instanceof FreeAccessFragment && ((FreeAccessFragment) fragment).getVerticalGridView() != null) {
                    ((FreeAccessFragment) fragment).getVerticalGridView().post(() -> {
                        try {
                            ((FreeAccessFragment) fragment).getViewFocused().requestFocus();
                        } catch (Exception ex) {
                            Logger.e(ex);
                        }
                    });

                }
            } else if (reqCode == 20) {
                if (findViewById(R.id.yf_container).isShown()) {
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.yf_container);
                    if (fragment instanceof AppFragment) {
                        new Handler().postDelayed(() -> {
                            btnMoreInfo.requestFocus();
                        }, 1000);
                    }
                }
            } else if (reqCode == 21) {
                if (findViewById(R.id.yf_container).isShown()) {
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.yf_container);
                    if (fragment instanceof FreeAccessFragment) {
                        new Handler().postDelayed(() -> {
                            btnMoreInfo.requestFocus();
                        }, 500);
                    }
                }
            } else if (reqCode == 23) {
                expandMenu(false);
            }

        } catch (Exception ex) {
            Logger.e(ex);
        }
        super.onActivityResult(reqCode, resultCode, data);
    }

    /**
     * Clears the static video url and card shared with YFActivity so they stop pointing at this
     * instance's views, stops the trailer thread, and unregisters the receiver; an unregister
     * failure is only logged.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mYondooPause = false;
        movieTrailerExecutor.shutdownNow();
        YFActivity.videoUrl = null;
        YFActivity.videoCardView = null;
        try {
            if (receiver != null) {
                this.unregisterReceiver(receiver);
            }
        } catch (Exception ex) {
            Logger.e(ex);
        }
    }

    /**
     * RowListener callback reporting whether focus is on the first row; dispatchKeyEvent reads the
     * flag for LEFT handling.
     */
    @Override
    public void changeFocus(boolean state) {
        this.isFirstRow = state;
    }

    private boolean isFirstRow = false;

    /**
     * The viewLoaded callback moves focus into the content through setFocus.
     */
    @Override
    public void viewLoaded() {
        setFocus();
    }

    /**
     * Cancels the pending countdown, interrupting the runnable if it has started, and stops the
     * shared card; each step is skipped when its target is null.
     */
    public void stopMovieTrailer() {
        if (movieTrailerFuture != null)
            movieTrailerFuture.cancel(true);
        if (YFActivity.videoCardView != null)
            YFActivity.videoCardView.stopVideo();
    }

    /**
     * Stops the trailer, then if the tutorial is visible stops only its video and returns, leaving
     * live, guide and search players alone. Otherwise it pauses the live-TV fragment by calling
     * its onPause directly, pauses the guide, and releases the search preview, each in its own try
     * so one failure does not skip the rest.
     */
    private void stopVideo() {
        stopMovieTrailer();
        try {
            if (findViewById(R.id.containerTutorial).isShown()) {
                Fragment fragment = getTutorialFragment();
                if (fragment instanceof TutorialsFragment) {
                    TutorialsFragment titleFragment = (TutorialsFragment) fragment;
                    titleFragment.stopVideo();
                    return;
                }
            }
        } catch (Exception ex) {
            Logger.e(ex);
        }
        Fragment fragment = getLiveTVFragment();
        if (fragment != null) {
            fragment.onPause();
        }
        try {
            EPGFragment epgFragment = getEPGFragment();
            if (epgFragment != null) {
                epgFragment.pause();
            }
            if (prevMenu != null && prevMenu.getStrId().equals("10") && epgFragment != null) {
                epgFragment.pause();
            }
        } catch (Exception e) {
            Logger.e(e);
        }

        try {
            SearchFragment searchFragment = getSearchFragment();
            if (searchFragment != null) {
                searchFragment.releaseVideo();
            }
        } catch (Exception ex) {
            Logger.e(ex);
        }
    }

    public void loadFragment(HeaderItem headerItem, boolean isPopped) {
        // Central section switch for menu ids. A repeat of prevMenu only refocuses. Otherwise it
        // hides the error layout, pauses the guide if it was showing and stops all video, then
        // either leaves the screen (0 home, 3 live player, 11 profile) without touching prevMenu
        // or the stack, or picks a fragment and container, shows the matching layout group, stores
        // KeyLastVisible and pushes the id unless isPopped.
        Logger.e("FreeAccessActivity LoadFragment Selected ->" + headerItem.getStrId() + "," + headerItem.getName() + " Previously Selected=>" + prevMenu);
        try {
            if (prevMenu != null && prevMenu.getStrId().equals(headerItem.getStrId())) {
                setFocus();
                return;
            }
            findViewById(R.id.errorContainer).setVisibility(View.GONE);
            int id = R.id.yf_container;
            Fragment fragment = new Fragment();
            if (prevMenu != null && prevMenu.getStrId().equals("10")) {
                EPGFragment epgFragment = getEPGFragment();
                if (epgFragment != null) {
                    Logger.e("loadFragment()");
                    epgFragment.pause();
                }
            }
            stopVideo();
            // Id 0 returns home: KeyLastVisible 0, HomeActivity started with
            // FLAG_ACTIVITY_SINGLE_TOP, then this activity finishes.
            if (headerItem.getStrId().equals("0")) {
                appPreferences.savePrefs(this, "KeyLastVisible", 0);
                Intent intent = new Intent(this, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                stayWakeFeature(true);
                return;
            } else if (headerItem.getStrId().equals("3")) {

                // Id 3 opens the full-screen live player only when isSubscribed returns true and
                // otherwise the no-subscription screen; no fragment changes either way.
                if (isSubscribed()) {
                    handleLiveTVClickEvents();
                    stayWakeFeature(true);
                } else {
                    openNoSubscriptionScreen();
                }
                return;
            } else if (headerItem.getStrId().equals("10")) {
                if (!isSubscribed()) {
                    openNoSubscriptionScreen();
                    return;
                }
                // The static channel and event on EPGFragment are cleared before the new guide
                // fragment is created.
                EPGFragment.channelDataModel = null;
                EPGFragment.channelEvent = null;
                appPreferences.savePrefs(this, "KeyLastVisible", 1);
                id = R.id.tv_guide_framelayout;
                if (!isPopped)
                    fragmentStack.push(headerItem.getStrId());
                fragment = new EPGFragment();
                findViewById(R.id.linearSearch).setVisibility(View.GONE);
                findViewById(R.id.tv_guide_container).setVisibility(View.VISIBLE);
                findViewById(R.id.livetv_container).setVisibility(View.GONE);
                findViewById(R.id.lienarFA).setVisibility(View.GONE);
                findViewById(R.id.tutorialContainer).setVisibility(View.GONE);
                findViewById(R.id.btnMyList).setVisibility(View.GONE);
                stayWakeFeature(true);
            } else if (headerItem.getStrId().equals("2")) {
                // KeyLastVisible values per section: 10 stores 1, 2 stores 2, 4 stores 3, 1 stores
                // 4, Tutorial stores 6 and 12 stores 2. Value 2 is the one movieTrailerRunnable
                // requires, so trailers can start on free access and podcasts.
                appPreferences.savePrefs(this, "KeyLastVisible", 2);
                if (!isPopped)
                    fragmentStack.push(headerItem.getStrId());
                fragment = new FreeAccessFragment();
                findViewById(R.id.linearSearch).setVisibility(View.GONE);
                findViewById(R.id.livetv_container).setVisibility(View.GONE);
                findViewById(R.id.tv_guide_container).setVisibility(View.GONE);
                findViewById(R.id.lienarFA).setVisibility(View.GONE);
                findViewById(R.id.btnMyList).setVisibility(View.GONE);
                findViewById(R.id.tutorialContainer).setVisibility(View.GONE);
                findViewById(R.id.loading).setVisibility(View.VISIBLE);
                stayWakeFeature(false);
            } else if (headerItem.getStrId().equals("4")) {
                appPreferences.savePrefs(this, "KeyLastVisible", 3);
                if (!isPopped)
                    fragmentStack.push(headerItem.getStrId());
                fragment = new AppFragment();
                findViewById(R.id.linearSearch).setVisibility(View.GONE);
                findViewById(R.id.livetv_container).setVisibility(View.GONE);
                findViewById(R.id.tv_guide_container).setVisibility(View.GONE);
                findViewById(R.id.lienarFA).setVisibility(View.GONE);
                findViewById(R.id.btnMyList).setVisibility(View.VISIBLE);
                findViewById(R.id.tutorialContainer).setVisibility(View.GONE);
                findViewById(R.id.loading).setVisibility(View.VISIBLE);
                stayWakeFeature(false);
            } else if (headerItem.getStrId().equals("Tutorial")) {
                appPreferences.savePrefs(this, "KeyLastVisible", 6);
                if (!isPopped)
                    fragmentStack.push(headerItem.getStrId());
                id = R.id.containerTutorial;
                fragment = new TutorialsFragment();
                findViewById(R.id.linearSearch).setVisibility(View.GONE);
                findViewById(R.id.livetv_container).setVisibility(View.GONE);
                findViewById(R.id.tv_guide_container).setVisibility(View.GONE);
                findViewById(R.id.lienarFA).setVisibility(View.GONE);
                findViewById(R.id.tutorialContainer).setVisibility(View.VISIBLE);
                findViewById(R.id.loading).setVisibility(View.GONE);
                stayWakeFeature(false);
            } else if (headerItem.getStrId().equals("1")) {
                appPreferences.savePrefs(this, "KeyLastVisible", 4);
                id = R.id.search_container;
                if (!isPopped)
                    fragmentStack.push(headerItem.getStrId());
                fragment = new SearchFragment();
                findViewById(R.id.linearSearch).setVisibility(View.VISIBLE);
                findViewById(R.id.livetv_container).setVisibility(View.GONE);
                findViewById(R.id.tv_guide_container).setVisibility(View.GONE);
                findViewById(R.id.lienarFA).setVisibility(View.GONE);
                findViewById(R.id.tutorialContainer).setVisibility(View.GONE);
                findViewById(R.id.btnMyList).setVisibility(View.GONE);
                appPreferences.savePrefs(this, "KeyLastVisible", 4);
                stayWakeFeature(true);
            } else if (headerItem.getStrId().equals("11")) {
                // Id 11 opens ProfileActivity for result 23 and passes the current KeyLastVisible;
                // this screen stays underneath, and onActivityResult collapses the menu on return.
                Intent intent = new Intent(this, ProfileActivity.class);
                int value = AppPreferences.getIntPrefs(this, "KeyLastVisible");
                intent.putExtra("KeyLastVisible", value);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent, 23);
                stayWakeFeature(true);
                return;
            } else if (headerItem.getStrId().equals("12")) {
                appPreferences.savePrefs(this, "KeyLastVisible", 2);
                if (!isPopped)
                    fragmentStack.push(headerItem.getStrId());
                fragment = new PodcastFragment();
                findViewById(R.id.linearSearch).setVisibility(View.GONE);
                findViewById(R.id.livetv_container).setVisibility(View.GONE);
                findViewById(R.id.tv_guide_container).setVisibility(View.GONE);
                findViewById(R.id.tutorialContainer).setVisibility(View.GONE);
                findViewById(R.id.lienarFA).setVisibility(View.GONE);
                findViewById(R.id.btnMyList).setVisibility(View.GONE);
                findViewById(R.id.loading).setVisibility(View.VISIBLE);
                stayWakeFeature(true);
            }

            FragmentManager fragmentManager = getSupportFragmentManager();
            // An id that matched no branch still reaches this swap and replaces yf_container with
            // the plain Fragment created above. commitAllowingStateLoss lets the swap run even
            // after state has been saved, at the cost of it not being part of saved state.
            fragmentManager.beginTransaction().replace(id, fragment).commitAllowingStateLoss();

            // prevMenu changes only after the swap has been committed, so a selection that threw
            // earlier is not treated as current and is retried in full next time.
            prevMenu = headerItem;

        } catch (Exception ex) {
            Logger.e(ex);
        }
    }

    /**
     * Builds the full-screen player launch. With no channels in DbManager, NO_DATA is set.
     * Otherwise the last played channel id from preferences is looked up; when parsing or lookup
     * throws, or yields null, the first channel is used. The full channel list becomes the static
     * SubscriptionActivity.subscriptionPlaylist, and EVENT, CHANNEL, INDEX 1 and MODE 5 are added
     * only when a current event exists for that channel.
     */
    private void handleLiveTVClickEvents() {
        Intent i = new Intent(activity, FullScreenEPGPlayerActivity.class);
        String lastPlayedChannelId = AppPreferences.getPrefs(activity, "LastPlayedChannelId");
        Logger.e("Stored LastWatchedChannel=" + lastPlayedChannelId + " (channelId)");
        ArrayList<ChannelDataModel> mChannelList = (ArrayList<ChannelDataModel>) DbManager.getInstance().getChannels();

        if (DbManager.getInstance().getChannelCount() == 0) {
            i.putExtra("NO_DATA", true);
        } else {
            ChannelDataModel mDataItem = null;
            try {
                mDataItem = DbManager.getInstance().getChannelFromId(Integer.parseInt(lastPlayedChannelId));
            } catch (Exception e) {
                Logger.e(e);
            }
            SubscriptionActivity.subscriptionPlaylist = new PlaylistChannel();
            SubscriptionActivity.subscriptionPlaylist.add(mChannelList);
            if (mDataItem == null) {
                mDataItem = mChannelList.get(0);
            }
            ChannelEvent programEvent = DbManager.getInstance().getCurrentEvent(mDataItem.getChannelId(), Calendar.getInstance().getTimeInMillis());
            i.putExtras(ActivityOptionsCompat.makeSceneTransitionAnimation(activity).toBundle());
            if (programEvent != null && mDataItem != null) {
                i.putExtra("EVENT", programEvent);
                i.putExtra("CHANNEL", mDataItem);
                i.putExtra("INDEX", 1);
                i.putExtra("MODE", 5);
            }

        }
        i.putExtra("Source", "freeAccessActivity");
        i.putExtra("COMEFROM", "FreeAccessActivity");
        // Source and COMEFROM are set on every launch, with or without channel data, and the
        // player starts with FLAG_ACTIVITY_NEW_TASK and FLAG_ACTIVITY_SINGLE_TOP.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(i);
    }

    /**
     * Focusing a menu header loads its section at once, pushing it onto the stack, and then
     * collapses the menu.
     */
    @Override
    public void headerFocused(HeaderItem headerItem) {
        Logger.e("Header Clicked" + headerItem);
        loadFragment(headerItem, false);
        expandMenu(false);
    }

    private void setFocus() {
        // Moves focus into the content: Watch Now for free access, the first poster for apps, the
        // search fragment, the visible tutorial and the live fragment. The checks are independent,
        // so when several fragments are present the last focus request made takes effect.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.yf_container);

        if (fragment instanceof FreeAccessFragment) {
            if (btnWatchNow != null) {
                btnWatchNow.setFocusable(true);
                btnWatchNow.requestFocus();
            }

        }
        if (fragment instanceof AppFragment) {
            ((AppFragment) fragment).setFocusOnFirstPoster();
        }
        if (getSearchFragment() instanceof SearchFragment) {
            getSearchFragment().setFocus();


        }
        if (findViewById(R.id.containerTutorial) != null && findViewById(R.id.containerTutorial).isShown()) {
            fragment = getTutorialFragment();
            if (fragment instanceof TutorialsFragment) {
                ((TutorialsFragment) fragment).setFocusOnFirstPoster();
            }
        }
        if (getLiveTVFragment() instanceof LiveFragment) {
            getLiveTVFragment().setFocus();

        }
    }

    /**
     * Sets the menu width to 20 percent of the display when expanding and 6.4 percent when
     * collapsing, 384 or 122 pixels on a 1920-wide screen. Expanding animates the menu, stops the
     * trailer and resets menu focus. Collapsing clears menu focus and hands focus back through the
     * first visible container in this order: guide, live TV, search, tutorial, browse container,
     * error layout.
     */
    public void expandMenu(boolean isExpand) {
        try {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) findViewById(R.id.menu_fragment).getLayoutParams();
            params.width = (int) (FreeAccessActivity.getWidth() * (isExpand ? 0.2 : .064));
            findViewById(R.id.menu_fragment).setLayoutParams(params);
            if (isExpand) {
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.navigation);
                findViewById(R.id.menu_fragment).startAnimation(animation);
                animation.setFillAfter(true);
                stopMovieTrailer();
                menuFragment.resetFocus();
            } else {
                menuFragment.clearFocus();
                if (findViewById(R.id.tv_guide_container).isShown()) {
                    if (isBackToWatchNow != null)
                        isBackToWatchNow.requestFocus();
                } else if (findViewById(R.id.livetv_framelayout).isShown()) {
                    Fragment fragment = getLiveTVFragment();
                    if (fragment != null && fragment instanceof LiveFragment) {
                        try {
                            // Live focus goes to LiveFragment.lnrYondoo; if that throws, the same
                            // request is repeated once after 1000 ms.
                            LiveFragment.lnrYondoo.requestFocus();

                        } catch (Exception e) {
                            Logger.e(e);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    LiveFragment.lnrYondoo.requestFocus();
                                }
                            }, 1000);
                        }
                    }
                } else if (findViewById(R.id.search_container).isShown() || findViewById(R.id.noSearchResultLayout).isShown()) {
                    Fragment fragment = getSearchFragment();
                    if (fragment != null && fragment instanceof SearchFragment) {
                        try {
                            // Focus goes to the first attached keypad child; if the keypad has no
                            // children yet, the call throws and is repeated once after 1000 ms.
                            mRecyclerView.getChildAt(0).requestFocus();
                        } catch (Exception e) {
                            Logger.e(e);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mRecyclerView.getChildAt(0).requestFocus();
                                }
                            }, 1000);
                        }

                    }
                } else if (findViewById(R.id.containerTutorial).isShown()) {
                    Fragment fragment = getTutorialFragment();
                    if (fragment != null && fragment instanceof TutorialsFragment) {
                        ((TutorialsFragment) fragment).setFocusOnFirstPoster();
                    }
                } else if (findViewById(R.id.yf_container).isShown()) {
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.yf_container);
                    if (fragment instanceof FreeAccessFragment) {
                        FreeAccessFragment mBrowseFragment = (FreeAccessFragment) fragment;
                        // Returning to the Watch Now or All button that opened the menu refocuses
                        // it. Any other remembered view lands on the first poster, with Watch Now
                        // non-focusable for 1000 ms so it cannot take focus meanwhile. With no
                        // view remembered yet, isBackToWatchNow is null, the call throws and the
                        // outer catch logs it.
                        if (isBackToWatchNow.getId() == btnWatchNow.getId()) {
                            btnWatchNow.setFocusable(true);
                            btnWatchNow.requestFocus();
                            return;
                        } else {
                            if (isBackToWatchNow.getId() == R.id.rdoAll) {
                                actionSelector1.setFocusable(true);
                                actionSelector1.requestFocus();
                                return;
                            }
                        }
                        btnWatchNow.setFocusable(false);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                btnWatchNow.setFocusable(true);
                            }
                        }, 1000);
                        mBrowseFragment.setFocusOnFirstPoster();
                    } else if (fragment instanceof AppFragment) {
                        AppFragment mAppFragment = (AppFragment) fragment;
                        if (isBackToWatchNow.getId() == btnWatchNow.getId()) {
                            btnWatchNow.setFocusable(true);
                            btnWatchNow.requestFocus();
                            return;
                        }
                        btnWatchNow.setFocusable(false);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                btnWatchNow.setFocusable(true);
                            }
                        }, 1000);
                        mAppFragment.setFocusOnFirstPoster();
                    } else if (fragment instanceof PodcastFragment) {
                        PodcastFragment podcastFragment = (PodcastFragment) fragment;
                        if (isBackToWatchNow.getId() == btnWatchNow.getId()) {
                            btnWatchNow.setFocusable(true);
                            btnWatchNow.requestFocus();
                            return;
                        }
                        btnWatchNow.setFocusable(false);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                btnWatchNow.setFocusable(true);
                            }
                        }, 1000);
                        podcastFragment.setFocusOnFirstPoster();
                    }
                } else if (findViewById(R.id.errorContainer).isShown()) {
                    isBackToWatchNow.requestFocus();
                }
            }
        } catch (Exception ex) {
            Logger.e(ex);
        }

    }

    @Override
    public boolean onSearchRequested() {
        return super.onSearchRequested();
    }

    /**
     * Any focus change on the clear, space or backspace icon stops the search preview, then tints
     * that icon black while focused and white otherwise.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        try {
            SearchFragment mSearchFragment = getSearchFragment();
            if (mSearchFragment != null)
                mSearchFragment.stopVideo();
        } catch (Exception e) {
            Logger.e(e);
        }
        if (v.getId() == R.id.imgClear) {
            ImageView img = findViewById(R.id.imgClear);
            if (hasFocus) {
                img.setImageTintList(ColorStateList.valueOf(Color.BLACK));
            } else {
                img.setImageTintList(ColorStateList.valueOf(Color.WHITE));
            }
        } else if (v.getId() == R.id.imgSpace) {
            ImageView img = findViewById(R.id.imgSpace);
            if (hasFocus) {
                img.setImageTintList(ColorStateList.valueOf(Color.BLACK));
            } else {
                img.setImageTintList(ColorStateList.valueOf(Color.WHITE));
            }
        } else if (v.getId() == R.id.imgBackspace) {
            ImageView img = findViewById(R.id.imgBackspace);
            if (hasFocus) {
                img.setImageTintList(ColorStateList.valueOf(Color.BLACK));
            } else {
                img.setImageTintList(ColorStateList.valueOf(Color.WHITE));
            }
        }
    }

    /**
     * Genre buttons pass their index, 0 for All through 5 for Romance, to radioFilter after
     * generateClickEvent. Clear cancels any running API request before emptying the buffer. Space
     * appends one space; backspace removes the last character only when the buffer is non-empty,
     * so AB becomes A and an empty buffer stays empty.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rdoAll) {
            generateClickEvent("All", "FreeAccess");
            radioFilter(0);
        } else if (v.getId() == R.id.rdoAction) {
            generateClickEvent("Action", "FreeAccess");
            radioFilter(1);
        } else if (v.getId() == R.id.rdoComedy) {
            generateClickEvent("Comedy", "FreeAccess");
            radioFilter(2);
        } else if (v.getId() == R.id.rdoDrama) {
            generateClickEvent("Drama", "FreeAccess");
            radioFilter(3);
        } else if (v.getId() == R.id.rdoFamily) {
            generateClickEvent("Family", "FreeAccess");
            radioFilter(4);
        } else if (v.getId() == R.id.rdoRomance) {
            generateClickEvent("Romance", "FreeAccess");
            radioFilter(5);
        } else if (v.getId() == R.id.imgClear) {
            try {
                APIClient.cancelAPIRequest();
            } catch (Exception e) {
                Logger.e(e);
            }
            stringBuilderValue.setLength(0);
            mEditText.setText(stringBuilderValue.toString());
        } else if (v.getId() == R.id.imgSpace) {
            mEditText.setText(stringBuilderValue.append(" "));
        } else if (v.getId() == R.id.imgBackspace) {
            if (!(stringBuilderValue.length() == 0))
                mEditText.setText(stringBuilderValue.deleteCharAt(stringBuilderValue.length() - 1));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request 100 granted re-clicks the voice icon so the voice flow starts again; any other
        // outcome, including a denial, an empty result array or a different request code, shows
        // the microphone dialog whose action calls moveToPermission.
        if (requestCode == 100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            imgVoice.performClick();
        } else {
            String msg = getString(R.string.microphone_permission_message);
            showMessageDialog(msg, getString(R.string.microphone_permission_tittle), v -> moveToPermission());
        }
    }

    /**
     * Marks only the chosen genre button selected, then rebuilds the free-access rows from the
     * sections of YFActivity.selectedObj and replaces FreeAccessFragment's rows with them; the
     * cast at the end requires a FreeAccessFragment in yf_container. When selectedObj is not a
     * Yondoo result the empty adapter replaces all rows, and when it is null only the button
     * states change.
     */
    private void radioFilter(int index) {
        actionSelector1.setSelected(index == 0);
        actionSelector2.setSelected(index == 1);
        actionSelector3.setSelected(index == 2);
        actionSelector4.setSelected(index == 3);
        actionSelector5.setSelected(index == 4);
        actionSelector6.setSelected(index == 5);

        if (YFActivity.selectedObj != null) {
            List<YondooServiceModel> serviceModel;
            int indexParent = 0;
            ArrayObjectAdapter mRowsAdapter = new ArrayObjectAdapter(new CustomListRowPresenterNew(this, 0));
            if (YFActivity.selectedObj instanceof YondooResultModel) {
                serviceModel = ((YondooResultModel) YFActivity.selectedObj).getParentSectionSize();
                for (YondooServiceModel yondooServiceModel : serviceModel) {
                    YondooPresenter mGridPresenter = new YondooPresenter(activity);
                    // Each rebuilt card presenter restarts the trailer countdown through
                    // playMovieTrailer.
                    mGridPresenter.setYondooListener(view -> playMovieTrailer());
                    ArrayObjectAdapter gridRowAdapter = new ArrayObjectAdapter(mGridPresenter);
                    for (YondooContentModel cardSize : yondooServiceModel.getContent()) {
                        for (YondooResultModel yondooResultModel : cardSize.getResults()) {
                            // Index 0 keeps each non-null result. Other indexes keep a result when
                            // its genre id list contains the number paired with that index: 1 with
                            // 28, 2 with 35, 3 with 18, 4 with 10751, 5 with 10749. A result is
                            // added once per matching id, so a repeated id adds it again.
                            if (index == 0 && yondooResultModel != null) {
                                gridRowAdapter.add(yondooResultModel);
                                continue;
                            }
                            try {
                                if (yondooResultModel != null && yondooResultModel.getGenreIds() != null) {
                                    for (Integer genre : yondooResultModel.getGenreIds()) {
                                        if (genre == null) {
                                            continue;
                                        }
                                        if (genre == 28 && index == 1) {
                                            gridRowAdapter.add(yondooResultModel);
                                        } else if (genre == 35 && index == 2) {
                                            gridRowAdapter.add(yondooResultModel);
                                        } else if (genre == 18 && index == 3) {
                                            gridRowAdapter.add(yondooResultModel);
                                        } else if (genre == 10751 && index == 4) {
                                            gridRowAdapter.add(yondooResultModel);
                                        } else if (genre == 10749 && index == 5) {
                                            gridRowAdapter.add(yondooResultModel);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Logger.e(e);
                            }
                        }
                    }
                    // Sections with no kept results get no row, and indexParent grows only for
                    // added rows, so header ids stay consecutive: sections with 3, 0 and 1 matches
                    // become rows 0 and 1.
                    if (gridRowAdapter.size() > 0) {
                        androidx.leanback.widget.HeaderItem gridHeader = new androidx.leanback.widget.HeaderItem(indexParent, "Most Popular on: " + yondooServiceModel.getTitle() + " - Free Access ");
                        // The description packs provider and favorites as
                        // provider$Favorite=value$, and the content description carries the
                        // section's shortcut url.
                        gridHeader.setDescription(yondooServiceModel.getProvider() + "$" + "Favorite=" + yondooServiceModel.getFavorites() + "$");
                        gridHeader.setContentDescription(yondooServiceModel.getShortcutUrl());
                        mRowsAdapter.add(indexParent++, new ListRow(gridHeader, gridRowAdapter));
                    }
                }
            }
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.yf_container);
            ((FreeAccessFragment) fragment).mRowsAdapter.setItems(mRowsAdapter.unmodifiableList(), null);
        }
    }

    /*#################################################
                    private Methods
    #################################################*/
    private void setAssistBlocked(View view, boolean assistBlocked) {
        // Looks up View.setAssistBlocked(boolean) by reflection and calls it; if the method is
        // absent, inaccessible or throws, the error is logged and the view is left as it was.
        try {
            Method method = View.class.getMethod("setAssistBlocked", boolean.class);
            method.invoke(view, assistBlocked);
        } catch (NoSuchMethodException e) {
            Logger.e(e);
        } catch (InvocationTargetException e) {
            Logger.e(e);
        } catch (IllegalAccessException e) {
            Logger.e(e);
        }
    }

    /**
     * The single-argument selection callback does nothing; selections are handled by the
     * two-argument onItemSelected.
     */
    @Override
    public void onItemSelected(Object item) {
    }

    /**
     * Row clicks reported through this callback are ignored.
     */
    @Override
    public void onItemClick(String headerTitle, long headerId, int index, Row row) {
    }

    /*#################################################
                 class EPGPlayerPauseReceiver
    #################################################*/
    private class EPGPlayerPauseReceiver extends BroadcastReceiver {
        /**
         * Stops the trailer and all fragment players when the ACTION_EPG_PLAYER_PAUSE broadcast
         * arrives.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_EPG_PLAYER_PAUSE")) {
                stopMovieTrailer();
                stopVideo();
            }
        }
    }


}
