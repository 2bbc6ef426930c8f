/*
 * Runs a TV screen with a collapsible side menu. The menu decides which content fragment fills the
 * rest of the window: live TV, a programme guide, free-access titles, apps, search or tutorials.
 * Menu callbacks reach loadFragment, which stops playback, empties every content frame, swaps in
 * the new fragment, shows the matching containers and pushes the menu id onto fragmentStack so
 * that back presses can walk it in reverse. Selections from the browse fragments fill a shared
 * detail header and preview card kept in static fields of YFActivity, and playMovieTrailer starts
 * a delayed trailer on that card. dispatchKeyEvent moves focus between the content and the menu,
 * and expandMenu resizes the menu and restores focus.
 */
package com.welvetro.access.snavigation;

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
import android.os.Build;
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
import android.widget.FrameLayout;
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
import androidx.leanback.widget.HorizontalGridView;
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
import com.welvetro.access.activities.FinishActivity;
import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.activities.ProfileActivity;
import com.welvetro.access.activities.SplashActivity;
import com.welvetro.access.activities.YFActivity;
import com.welvetro.access.activities.YFDetailsActivity;
import com.welvetro.access.adapter.KeypadAdapter;
import com.welvetro.access.comman.Constants;
import com.welvetro.access.comman.ExceptionHandler;
import com.welvetro.access.comman.Loader;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.comman.MyApplication;
import com.welvetro.access.comman.OneShotClickListener;
import com.welvetro.access.fragment.YFFragment;
import com.welvetro.access.hospitality.fragment.TutorialsFragment;
import com.welvetro.access.listener.MenuListener;
import com.welvetro.access.listener.RowListener;
import com.welvetro.access.model.EmergencyAlertHelper;
import com.welvetro.access.model.Franchise;
import com.welvetro.access.model.HeaderItem;
import com.welvetro.access.model.apps.ApplicationAppModel;
import com.welvetro.access.model.style.StyleBody;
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
import com.welvetro.access.snavigation.fragment.SAppFragment;
import com.welvetro.access.snavigation.fragment.SEPGFragment;
import com.welvetro.access.snavigation.fragment.SFreeAccessFragment;
import com.welvetro.access.snavigation.fragment.SLiveFragment;
import com.welvetro.access.snavigation.fragment.SMenuFragment;
import com.welvetro.access.snavigation.fragment.SSearchFragment;
import com.welvetro.access.videocard.VideoCardView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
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
 * Implements the menu, browse-row, search and header-presenter listener interfaces, so the
 * fragments hosted here report selection, focus and loading back to this activity.
 */
public class SNavigationActivity extends MasterActivity implements RowListener, MenuListener, SFreeAccessFragment.OnBrowseRowListener, SAppFragment.OnBrowseRowListener, SSearchFragment.OnSearchListener, CustomRowHeaderPresenter.OnHeaderRowListener, View.OnFocusChangeListener, View.OnClickListener, TutorialsFragment.OnBrowseRowListener {


    /**
     * Set in onCreate before any other setup, so the style task, image loads and preference calls
     * in this class can reach the live instance through it.
     */
    public static MasterActivity activity = null;
    /**
     * Raised at the end of onCreate and lowered in onDestroy, so it is true for as long as this
     * screen exists.
     */
    public static boolean mYondooPause = false;
    public ImageView appLogo;
    public LinearLayout content_button;
    public LinearLayout content_details;
    public LinearLayout content_details_info;
    public ImageView imgBackspace, imgClear, imgSpace, imgVoice;
    public Bundle bundle;
    public View searchContainer;
    public Loader mLoading;
    public EditText mEditText;
    public TextView txtCaption;
    private final int index = 1;
    private HorizontalGridView mHorizontalGridView;
    /**
     * Registered in onResume and unregistered in onPause, so a downloaded style is reapplied only
     * while the screen is in the foreground.
     */
    private final StyleReceiver styleReceiver = new StyleReceiver();
    /**
     * Registered in onCreate and unregistered in onDestroy, so EPG pause broadcasts stop playback
     * for the whole life of the screen.
     */
    private final EPGPAUSERECEIVER epgPauseReceiver = new EPGPAUSERECEIVER();
    private RelativeLayout mTop;
    private RadioButton actionSelector1, actionSelector2,
            actionSelector3, actionSelector4, actionSelector5, actionSelector6;
    private RecyclerView mRecyclerView;
    /**
     * Holds menu ids in the order their screens were opened. loadFragment pushes an id unless it
     * is called while popping, and handleOnBackPressed pops only while more than one entry
     * remains. The profile id "11" is never pushed, because its branch returns before the push.
     */
    public Stack<String> fragmentStack = new Stack<>();
    /**
     * Holds the only record of the typed search text. Every keypad key, remote digit, space,
     * backspace and clear action edits it first and then copies the whole text into mEditText.
     */
    public StringBuilder stringBuilderValue = new StringBuilder();
    private Button btnWatchNow, btnMoreInfo, btnMyList;
    private TextView content_name, content_info, content_other, content_type;
    private ImageView content_image_shadow, content_logo;
    private ApplicationAppModel appResult;
    /**
     * Stores the view that held focus when a left press opened the menu. expandMenu(false)
     * compares its id or requests focus on it to return the user to the same spot. It stays null
     * until a left press opens the menu from one of those places.
     */
    private View isBackToWatchNow;
    /**
     * Holds the header that was loaded last. loadFragment uses it to skip reloading the same id,
     * and stopVideo uses it to decide whether the guide or the live player needs pausing.
     */
    HeaderItem prevMenu = null;
    /**
     * Holds the time of the last key event let through while the guide is visible, and is used to
     * throttle navigation keys there.
     */
    private long mLastKeyDownTime;

    /**
     * Shared by the keypad adapter and by the clear, space and backspace icons, so remote digit
     * keys type into the search box whichever of them has focus. Only ACTION_DOWN of keys 0 to 9
     * adds a character; for example, pressing 7 appends "7". Any other key leaves number empty and
     * is ignored. The listener always returns false, so the event still goes on to the view's
     * normal handling.
     */
    View.OnKeyListener keyListener = (v, keyCode, event) -> {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            String number = "";
            switch (keyCode) {
                case KeyEvent.KEYCODE_0:
                    number = "0";
                    break;
                case KeyEvent.KEYCODE_1:
                    number = "1";
                    break;
                case KeyEvent.KEYCODE_2:
                    number = "2";
                    break;
                case KeyEvent.KEYCODE_3:
                    number = "3";
                    break;
                case KeyEvent.KEYCODE_4:
                    number = "4";
                    break;
                case KeyEvent.KEYCODE_5:
                    number = "5";
                    break;
                case KeyEvent.KEYCODE_6:
                    number = "6";
                    break;
                case KeyEvent.KEYCODE_7:
                    number = "7";
                    break;
                case KeyEvent.KEYCODE_8:
                    number = "8";
                    break;
                case KeyEvent.KEYCODE_9:
                    number = "9";
                    break;
            }
            if (!number.trim().isEmpty()) {
                search(number);
            }
        }
        return false;
    };

    /**
     * Reads the system resources' display metrics rather than this window's. expandMenu and
     * closeNavigationView size the menu from this value.
     */
    public static int getWidth() {

        return Resources.getSystem().getDisplayMetrics().widthPixels;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View rootContent = findViewById(android.R.id.content);
        // Blocks assist capture for the whole content root before the layout is inflated. The call
        // goes through reflection in setAssistBlocked.
        setAssistBlocked(rootContent, true);
        // The EPG pause receiver is registered this early so broadcasts are caught even during
        // setup; onDestroy is the only place it is unregistered.
        MasterActivity.registerBroadcastReceiver(SNavigationActivity.this, epgPauseReceiver, new IntentFilter("ACTION_EPG_PLAYER_PAUSE"));


        setContentView(R.layout.activity_sfreeaccess);

        // Must come before loadEPG and the calls after it, since later code, including the
        // background style task, reads activity.
        activity = this;
        loadEPG();
        // Init has to run before setStyle and setData, because both use the views Init looks up.
        // setData also relies on YFActivity.videoCardView, which Init assigns.
        Init();
        setStyle();
        setData();
        getApps();

        Logger.e("SNavigationActivity -> " + getResources().getString(R.string.density_name));

        Logger.e("SNavigationActivity -> " + getResources().getDimension(R.dimen.search_margin) + " --> " + getResources().getDimensionPixelSize(R.dimen.search_margin));

        AppPreferences.savePrefs(activity, "DevSkinType", Franchise.SNAVIGATION.skinLayout);


        // Kept for expandMenu and closeNavigationView. It can only be found after setContentView
        // has inflated the layout.
        menuFragment = (SMenuFragment) getSupportFragmentManager().findFragmentById(R.id.menu_fragment);

        try {

            // A SELECTED_ID extra of "Tutorial" opens the tutorials screen straight away with the
            // menu collapsed. The menu highlight is posted to the menu list so it runs after the
            // list is laid out, and the id it selects is "2".
            if (getIntent().hasExtra("SELECTED_ID") && getIntent().getStringExtra("SELECTED_ID").equalsIgnoreCase("Tutorial")) {

                HeaderItem headerItem = new HeaderItem();
                headerItem.setStrId("Tutorial");
                headerItem.setName("Tutorial");

                loadFragment(headerItem, true);

                expandMenu(false);

                VerticalGridView verticalGridView = findViewById(R.id.menu_list);
                if (verticalGridView != null) {
                    verticalGridView.post(() -> {
                        menuFragment.setSelectedId("2");
                    });
                }

            } else if (getIntent().hasExtra("SELECTED_ID") && getIntent().getStringExtra("SELECTED_ID").equalsIgnoreCase("10")) {
                HeaderItem headerItem = new HeaderItem();
                headerItem.setStrId("10");

                loadFragment(headerItem, true);

                expandMenu(false);

                VerticalGridView verticalGridView = findViewById(R.id.menu_list);
                if (verticalGridView != null) {
                    verticalGridView.post(() -> {
                        menuFragment.setSelectedId("10");
                    });
                }
            }

        } catch (Exception e) {
            // Any failure while reading the extras is logged, and the screen keeps whatever
            // content the layout shows by default.
            Logger.e(e);
        }

        mYondooPause = true;

    }

    private SMenuFragment menuFragment;


    /**
     * Shrinks the menu to its collapsed width without the focus restoring that expandMenu(false)
     * performs. On a screen 1920 pixels wide the menu becomes (int)(1920 × 0.064) = 122 pixels.
     */
    public void closeNavigationView() {
        try {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) findViewById(R.id.menu_fragment).getLayoutParams();

            layoutParams.width = (int) (SNavigationActivity.getWidth() * 0.064);

            findViewById(R.id.menu_fragment).setLayoutParams(layoutParams);

            menuFragment.clearFocus();


        } catch (Exception e) {
            Logger.e(e);
        }
    }


    @Override
    protected void onPause() {
        // Pairs with onResume: it unregisters the style receiver, cancels a pending trailer and
        // stops the preview card. stopVideo also sets the shared card and URL to null, so
        // onItemSelected has to look the card up again afterwards.
        super.onPause();

        if (styleReceiver != null) {
            unregisterReceiver(styleReceiver);
        }

        if (movieTrailerFuture != null) {
            movieTrailerFuture.cancel(true);
        }

        if (YFActivity.videoCardView != null)
            YFActivity.videoCardView.stopVideo();

        stopVideo();
    }


    /**
     * Applies the downloaded style on a background thread.
     */
    private void setStyle() {
        // Each call creates its own single-thread executor. The task reads
        // SplashActivity.mStyleModel off the main thread and posts every view change back through
        // runOnUiThread.
        Executor executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            if (SplashActivity.mStyleModel != null) {
                if (SplashActivity.mStyleModel.getGlobals() != null) {
                    StyleBody mBody = SplashActivity.mStyleModel.getGlobals().getBody();
                    StyleHeader mHeader = SplashActivity.mStyleModel.getGlobals().getHeader();

                    // Body colours and fonts are applied only when both the body and the header
                    // are present.
                    if (mBody != null && mHeader != null) {
                        setYFStyle(mBody);
                    }

                    if (mHeader != null) {
                        // The first navigation entry whose action contains "1" and whose id is "0"
                        // supplies the top-left logo. The loop returns right after loading it, so
                        // later matches are ignored, and nothing is loaded when no entry matches.
                        for (int i = 0; i < mHeader.getHospitalityNavigation().size(); i++) {
                            if ((mHeader.getHospitalityNavigation().get(i).getAction().contains("1")) && mHeader.getHospitalityNavigation().get(i).getId().equals("0")) {
                                StyleHospitalityNavigation title = mHeader.getHospitalityNavigation().get(i);
                                activity.runOnUiThread(() -> ImageLoader.loadImage(activity, title.getTop_left_logo(), null, null, appLogo));
                                return;
                            }
                        }
                    }
                } else {
                    // Without globals the style is fetched again, and setStyle runs again when
                    // the fetched style has globals. onRetry does nothing.
                    setStyleAgain();
                }
            }
        });
    }


    private void setYFStyle(StyleBody mBody) {
        // Runs on the UI thread because setStyle calls it from a background executor.
        runOnUiThread(() -> {
            content_image_shadow.setVisibility(View.VISIBLE);
            try {

                if (content_image_shadow.getBackground() instanceof LayerDrawable) {
                    GradientDrawable gradient1 = new GradientDrawable(
                            GradientDrawable.Orientation.TOP_BOTTOM,
                            new int[]{
                                    Color.parseColor(MasterActivity.checkValueIsNull(mBody.getBackgroundColor(), "#002856")),
                                    getResources().getColor(R.color.colorTransparent, getTheme()),
                                    getResources().getColor(R.color.colorTransparent, getTheme())
                            });

                    gradient1.setGradientCenter(0.1f, 0f);

                    GradientDrawable gradient = new GradientDrawable(
                            GradientDrawable.Orientation.LEFT_RIGHT,
                            new int[]{
                                    Color.parseColor(MasterActivity.checkValueIsNull(mBody.getBackgroundColor(), "#002856")),
                                    getResources().getColor(R.color.colorTransparent, getTheme()),
                                    getResources().getColor(R.color.colorTransparent, getTheme())
                            });

                    // The three stops are the style colour and two transparent ones, and the
                    // centre at 0.15 puts the middle stop at 15 percent of the width. On a shadow
                    // 1000 pixels wide, the colour therefore fades out over the first 150 pixels
                    // and the rest is transparent.
                    gradient.setGradientCenter(0.15f, 1);

                    content_image_shadow.setBackground(gradient);
                } else if (content_image_shadow.getBackground() instanceof GradientDrawable) {
                    GradientDrawable gradient = new GradientDrawable(
                            GradientDrawable.Orientation.LEFT_RIGHT,
                            new int[]{
                                    Color.parseColor(MasterActivity.checkValueIsNull(mBody.getBackgroundColor(), "#002856")),
                                    getResources().getColor(R.color.colorTransparent, getTheme()),
                                    getResources().getColor(R.color.colorTransparent, getTheme())
                            });

                    gradient.setGradientCenter(0.15f, 1);

                    content_image_shadow.setBackground(gradient);
                }


                // Applies the style's font family to the four detail texts and the six genre
                // selectors, then the genre look to the selectors.
                getCustomFont(content_type, mBody.getFontFamily());
                getCustomFont(content_name, mBody.getFontFamily());
                getCustomFont(content_info, mBody.getFontFamily());
                getCustomFont(content_other, mBody.getFontFamily());

                getCustomFont(actionSelector1, mBody.getFontFamily());
                getCustomFont(actionSelector2, mBody.getFontFamily());
                getCustomFont(actionSelector3, mBody.getFontFamily());
                getCustomFont(actionSelector4, mBody.getFontFamily());
                getCustomFont(actionSelector5, mBody.getFontFamily());
                getCustomFont(actionSelector6, mBody.getFontFamily());

                setGenreStyle(actionSelector1);
                setGenreStyle(actionSelector2);
                setGenreStyle(actionSelector3);
                setGenreStyle(actionSelector4);
                setGenreStyle(actionSelector5);
                setGenreStyle(actionSelector6);
            } catch (Exception e) {
                // An unparsable colour makes Color.parseColor throw. The catch then skips all font
                // and genre styling for this call.
                Logger.e(e);
            }
        });
    }


    private void setStyleAgain() {
        APIClient.getStyle(activity, new APIClient.StyleCallback() {
            @Override
            public void onSuccess() {
                if (SplashActivity.mStyleModel.getGlobals() != null) {
                    setStyle();
                }
            }

            @Override
            public void onRetry(int retryCount) {
            }
        });

    }

    private void getApps() {
        // Requests the app landing data through the application object when either YFActivity's
        // app list or its app channel id is still empty. When both are already filled, no request
        // is made.
        if ((YFActivity.mAppList.isEmpty()) || (YFActivity.mAppChannelID.isEmpty())) {
            ((MyApplication) getApplication()).apiCallForAppsLanding();
        }
    }


    /**
     * Sets up the buttons, poster dimensions and the search keypad.
     */
    private void setData() {

        // Keeps the launch extras in the public bundle field.
        bundle = getIntent().getExtras();

        setNewButtonStyle(btnWatchNow);
        setNewButtonStyle(btnMoreInfo);
        setNewButtonStyle(btnMyList);

        // Right from More Info goes to My List when that button is shown, and otherwise to Watch
        // Now; left always goes to Watch Now. Both cases consume the key, and every other key
        // falls through.
        btnMoreInfo.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View arg0, int keyCode, KeyEvent event) {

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
            }
        });


        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // The text column is 45 percent of the display width: for example, 1920 pixels gives
        // round(19.2 × 45) = 864.
        int width = metrics.widthPixels;


        int imageHeight = this.getResources().getDimensionPixelSize(R.dimen.yondoo_big_poster_width);
        int imageWidth = this.getResources().getDimensionPixelSize(R.dimen.yondoo_big_poster_height);
        int textWidth = Math.round((width / 100.0f) * 45.0f);


        // The preview card and its shadow get the same poster size, and the details block takes
        // the same height, so these layers line up.
        YFActivity.videoCardView.setMainContainerDimensions(imageWidth, imageHeight);

        content_image_shadow.getLayoutParams().height = imageHeight;
        content_image_shadow.getLayoutParams().width = imageWidth;
        content_details.getLayoutParams().height = imageHeight;
        content_details_info.getLayoutParams().width = textWidth;

        // None of these views can take focus, so D-pad focus stays on the buttons and rows.
        YFActivity.videoCardView.setFocusable(false);
        content_image_shadow.setFocusable(false);
        content_details.setFocusable(false);
        content_details_info.setFocusable(false);


        // Acts on whichever fragment fills yf_container. On the app screen it deep-links into the
        // selected app; on the free-access screen it deep-links to the selected title's video
        // inside its provider's app. With no fragment there, the click does nothing.
        btnWatchNow.setOnClickListener(new OneShotClickListener() {
            @Override
            public void onClicked(View view_) {

                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.yf_container);

                if (fragment == null)
                    return;

                if (fragment instanceof SAppFragment) {
                    if (appResult != null) {

                        generateClickEvent("WatchNow", "App", appResult.getAppName());
                        MyApplication.mAppPause = true;
                        deepLinkingWinAppModel(appResult, null, false);

                    } else {
                        generateClickEvent("WatchNow", "App");
                        showMessageToUser(R.string.application_not_found);
                    }
                } else if (fragment instanceof SFreeAccessFragment) {

                    if (YFActivity.selectedObj != null) {
                        if (YFActivity.selectedObj instanceof YondooResultModel) {
                            try {
                                MyApplication.mAppPause = true;
                                YondooResultModel data = (YondooResultModel) YFActivity.selectedObj;
                                generateClickEvent("WatchNow", "FreeAccess", data.getTitle());


                                // A service title of the form "Featured On: X" is cut down to "X",
                                // so the not-found message names only the provider.
                                String provider = data.getServiceTitle();
                                if (provider.contains("Featured On")) {
                                    provider = provider.replace("Featured On: ", "");
                                }
                                String packageName = data.getGooglePackage();

                                // Amazon devices use the title's Amazon package name and other
                                // devices its Google one. The installed-app model is then looked
                                // up by that name.
                                if (checkAmazonDevice(activity)) {
                                    packageName = data.getAmazonPackage();
                                }
                                ApplicationAppModel appmodel = fetchAppModelFromPackageName(packageName);
                                String data_ = data.getVideo();


                                // There are three outcomes: an app with a video link deep-links
                                // into it, no app shows the provider-not-found message with the
                                // provider name, and an app with an empty link shows the blank-URL
                                // message.
                                if (appmodel != null && !data_.isEmpty()) {
                                    MyApplication.mAppPause = true;
                                    deepLinkingWinAppModel(appmodel, data_, false);
                                } else if (appmodel == null) {
                                    showMessageToUser(String.format(Locale.ENGLISH, getString(R.string.provider_not_found), provider));
                                } else if (data_.isEmpty()) {
                                    showMessageToUser(R.string.deep_linking_blank_url);
                                }
                            } catch (Exception ex) {
                                // mAppPause is lowered again on failure, since no app was opened.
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

        // The app screen opens the app's detail page with request code 20, and free-access titles
        // open the detail page by id and provider with code 21. onActivityResult uses these codes
        // to put focus back on this button. Nothing opens when there is no selection.
        btnMoreInfo.setOnClickListener(new OneShotClickListener() {
            @Override
            public void onClicked(View view_) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.yf_container);

                if (fragment == null)
                    return;

                if (fragment instanceof SAppFragment) {

                    generateClickEvent("MoreInfo", "App");
                    if (appResult != null) {
                        startActivityForResult(AppDetailActivity.createIntent(getApplicationContext(), appResult, "0"), 20);
                    }


                } else if (fragment instanceof SFreeAccessFragment) {
                    generateClickEvent("MoreInfo", "FreeAccess");
                    if (YFActivity.selectedObj != null) {
                        if (YFActivity.selectedObj instanceof YondooResultModel) {
                            startActivityForResult(YFDetailsActivity.createIntentYondoo(getApplicationContext(), ((YondooResultModel) YFActivity.selectedObj).getId(), ((YondooResultModel) YFActivity.selectedObj).getProvider()), 21);
                        }
                    }
                }
            }
        });

        // Only shows an informational dialog, and returns focus to the button when the dialog's
        // action runs.
        btnMyList.setOnClickListener(new OneShotClickListener() {
            @Override
            public void onClicked(View view_) {
                generateClickEvent("MyList", "App");
                showCommonDialog("My Favorites", getString(R.string.app_landing_my_favorite_click_msg), view -> {
                    btnMyList.requestFocus();
                });
            }
        });


        // The keypad labels are built on a worker thread, and the adapter is attached through a
        // main-looper handler, because the RecyclerView must only be touched on the UI thread.
        Executor myExecutor = Executors.newSingleThreadExecutor();
        Handler myHandler = new Handler(Looper.getMainLooper());


        myExecutor.execute(() -> {

            // Builds "A,B,…,Z,0,…,9,", drops the trailing comma and splits it, giving 36 keys.
            // Indices 0 to 25 are letters and 26 to 35 are digits, laid out six per row by the
            // grid manager set up in Init.
            StringBuilder dummyList = new StringBuilder();

            for (char a = 'A'; a <= 'Z'; a++) {
                dummyList.append(a).append(",");
            }

            for (char a = '0'; a <= '9'; a++) {
                dummyList.append(a).append(",");
            }

            if (dummyList.length() > 0) {
                dummyList.deleteCharAt(dummyList.lastIndexOf(","));
            }

            final List<String> keyList = new ArrayList<>(Arrays.asList(dummyList.toString().split(",")));
            myHandler.post(() -> {
                KeypadAdapter keyPadAdapter = new KeypadAdapter(this, keyList, keyListener);
                mRecyclerView.setAdapter(keyPadAdapter);
                keyPadAdapter.notifyDataSetChanged();

                keyPadAdapter.setOnItemClickListener(new KeypadAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // A click appends the key's label; for example, position 26 appends "0".
                        search(keyList.get(position));
                    }

                    @Override
                    public void onFocusChange(View view) {
                        // Moving focus across the keypad stops the search result preview.
                        SSearchFragment mSearchFragment = getSearchFragment();
                        if (mSearchFragment != null) {
                            mSearchFragment.stopVideo();
                        }
                    }
                });
            });
        });

        // The three icons share this activity's focus and click handlers, which tint the icons and
        // edit the text. They also share the digit key listener, so numbers can be typed while
        // they hold focus.
        imgClear.setOnFocusChangeListener(this);
        imgSpace.setOnFocusChangeListener(this);
        imgBackspace.setOnFocusChangeListener(this);

        imgClear.setOnClickListener(this);
        imgSpace.setOnClickListener(this);
        imgBackspace.setOnClickListener(this);

        imgClear.setOnKeyListener(keyListener);
        imgSpace.setOnKeyListener(keyListener);
        imgBackspace.setOnKeyListener(keyListener);
    }


    /**
     * Only edits text: it appends the input to the shared builder and replaces the whole box text.
     * Typing "A" and then "7" shows "A7".
     */
    private void search(String inputValue) {
        stringBuilderValue.append(inputValue);
        mEditText.setText(stringBuilderValue.toString());
    }

    public SSearchFragment getSearchFragment() {
        // Returns null when search_container is empty or holds another fragment type, and callers
        // check for that before use. The next three getters follow the same pattern for the live
        // TV, tutorial and guide frames.
        Fragment mSearchFragment = getSupportFragmentManager().findFragmentById(R.id.search_container);
        if (!(mSearchFragment instanceof SSearchFragment)) {
            return null;
        }
        return (SSearchFragment) mSearchFragment;
    }

    public SLiveFragment getLiveTVFragment() {
        Fragment mLiveFragment = getSupportFragmentManager().findFragmentById(R.id.livetv_framelayout);
        if (!(mLiveFragment instanceof SLiveFragment)) {
            return null;
        }
        return (SLiveFragment) mLiveFragment;
    }

    public TutorialsFragment getTutorialFragment() {
        Fragment mLiveFragment = getSupportFragmentManager().findFragmentById(R.id.containerTutorial);
        if (!(mLiveFragment instanceof TutorialsFragment)) {
            return null;
        }
        return (TutorialsFragment) mLiveFragment;
    }

    public SEPGFragment getEPGFragment() {
        Fragment mLiveFragment = getSupportFragmentManager().findFragmentById(R.id.tv_guide_framelayout);
        if (!(mLiveFragment instanceof SEPGFragment)) {
            return null;
        }
        return (SEPGFragment) mLiveFragment;
    }

    /**
     * Initialization
     */
    private void Init() {
        mHorizontalGridView = findViewById(R.id.widget_grid_view);
        mTop = findViewById(R.id.top);
        txtCaption = findViewById(R.id.txtCaption);
        btnWatchNow = findViewById(R.id.btnWatchNow);
        btnMoreInfo = findViewById(R.id.btnMoreInfo);
        btnMyList = findViewById(R.id.btnMyList);
        appLogo = findViewById(R.id.appLogo);
        // The card is stored in YFActivity's static field, which this class and its fragments
        // share. stopVideo sets the field back to null.
        YFActivity.videoCardView = findViewById(R.id.videoCardView);

        // When a preview finishes, focus returns to the view the free-access fragment reports as
        // focused. Any exception, such as when another fragment fills the container, is logged.
        YFActivity.videoCardView.setVideoListener(() -> {
            YFActivity.isVideoComplete = true;
            try {
                SFreeAccessFragment mBrowseFragment = (SFreeAccessFragment) getSupportFragmentManager().findFragmentById(R.id.yf_container);
                mBrowseFragment.getViewFocused().requestFocus();
            } catch (Exception e) {
                Logger.e(e);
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

        actionSelector1 = findViewById(R.id.rdoAll);
        actionSelector2 = findViewById(R.id.rdoAction);
        actionSelector3 = findViewById(R.id.rdoComedy);
        actionSelector4 = findViewById(R.id.rdoDrama);
        actionSelector5 = findViewById(R.id.rdoFamily);
        actionSelector6 = findViewById(R.id.rdoRomance);

        // All six genre selectors route to onClick, which maps them to filter indices 0 to 5 in
        // this order.
        actionSelector1.setOnClickListener(this);
        actionSelector2.setOnClickListener(this);
        actionSelector3.setOnClickListener(this);
        actionSelector4.setOnClickListener(this);
        actionSelector5.setOnClickListener(this);
        actionSelector6.setOnClickListener(this);


        searchContainer = findViewById(R.id.linearSearch);
        mRecyclerView = findViewById(R.id.recyclerViewKP);
        mLoading = findViewById(R.id.mLoading);
        // Six columns match the modulo-6 column checks that dispatchKeyEvent applies to keypad
        // tags.
        GridLayoutManager lm = new GridLayoutManager(this, 6);
        lm.setOrientation(GridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(lm);
        mRecyclerView.setHasFixedSize(true);
        mEditText = findViewById(R.id.editText);
        imgClear = findViewById(R.id.imgClear);
        imgSpace = findViewById(R.id.imgSpace);
        imgBackspace = findViewById(R.id.imgBackspace);
        imgVoice = findViewById(R.id.imgVoice);


        TextView title = findViewById(R.id.title);
        title.setText(R.string.search_title);

    }

    /**
     * Checks for an emergency alert.
     */
    @Override
    protected void onStart() {
        super.onStart();
        EmergencyAlertHelper.checkEmergencyAlert(this);
    }


    /**
     * Shows the details of the selected poster.
     *
     * @param item  selected item.
     * @param index position of the item.
     */

    @Override
    public void onItemSelected(Object item, long index) {
        // Stored in YFActivity, so the Watch Now, More Info and genre filter handlers act on the
        // latest selection.
        YFActivity.selectedObj = item;

        content_image_shadow.setVisibility(View.VISIBLE);
        // stopVideo may have set the shared card to null, so it is looked up again here.
        if (YFActivity.videoCardView == null) {
            YFActivity.videoCardView = findViewById(R.id.videoCardView);
        }

        if (YFActivity.videoCardView != null) {
            YFActivity.videoCardView.setVisibility(View.VISIBLE);
        }

        mTop.setVisibility(View.VISIBLE);

        content_logo.setVisibility(View.GONE);

        // The third button reads my_list for titles; the app branch below relabels it my_fav.
        btnMyList.setText(R.string.my_list);
        if (item instanceof YondooResultModel) {
            try {
                StyleWelcome mWelcome = SplashActivity.mStyleModel.getGlobals().getWelcome();
                if (mWelcome != null) {
                    try {
                        // The title size comes from the welcome style with its "px" suffix
                        // removed, so "32px" becomes "32". A missing style or a bad value is
                        // logged, and the size stays as it was.
                        String fontSize = mWelcome.getTitleFontSize().replace("px", "");
                        getCustomFontSize(content_name, fontSize);
                    } catch (Exception e) {
                        Logger.e(e);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            content_logo.setImageDrawable(null);
            content_other.setVisibility(View.VISIBLE);
            content_button.setVisibility(View.VISIBLE);
            YondooResultModel data = (YondooResultModel) item;
            try {
                // The preview URL is derived from the title. Any failure leaves an empty URL,
                // which playMovieTrailer treats as nothing to play.
                if (data != null) {
                    YFActivity.videoUrl = generateVideoURLForYondooAccessLanding(data);
                } else {
                    YFActivity.videoUrl = "";
                }

            } catch (Exception ex) {
                YFActivity.videoUrl = "";
            }
            content_type.setText("Featured On: " + ((YondooResultModel) item).getServiceTitle());

            content_info.setMaxLines(3);
            stringDecode(content_info, data.getOverview());
            stringDecode(content_name, data.getTitle());
            // Each genre id is matched against YFFragment.genreModelLst, taking the first name
            // that matches. The title's own genres text is then added, and the last comma is
            // removed so the list does not end with one.
            StringBuilder Gen = new StringBuilder();
            for (Integer gen : data.getGenreIds()) {
                for (int i = 0; i < YFFragment.genreModelLst.size(); i++) {
                    if (YFFragment.genreModelLst.get(i).getId().equals(gen)) {
                        Gen.append(YFFragment.genreModelLst.get(i).getName()).append(", ");
                        break;
                    }
                }
            }
            if (data.getGenres() != null) {
                Gen.append(data.getGenres()).append(", ");
            }
            if (Gen.length() > 0) {
                Gen.deleteCharAt(Gen.lastIndexOf(","));
            }
            // The release date is cut to its year when it parses as yyyy-MM-dd, so "2019-07-04"
            // shows as "2019". Otherwise the raw value is kept, and the line reads genres, then "
            // | ", then the date.
            String relDate = data.getReleaseDate();
            try {
                relDate = data.getReleaseDate();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                Date rDate = dateFormat.parse(relDate);
                DateFormat outDate = new SimpleDateFormat("yyyy");
                relDate = outDate.format(rDate);
            } catch (Exception ignored) {

            }
            content_other.setText(Gen + " | " + relDate);


            if (YFActivity.videoCardView != null) {
                // Loads the backdrop into the preview card's main image with a fade-in, only when
                // the card exists.
                ImageLoader.loadImagecenterCrop(activity, generateBackDropImageUrl(data), GenericTransitionOptions.with(R.anim.fade_in)
                        , null, YFActivity.videoCardView.getMainImageView());
            }
        }
        if (item instanceof ApplicationAppModel) {
            // For apps, the index is also stored in AppActivity.mSelectedIndex. Index 0 shows the
            // buttons with three description lines and either the category name or the favourites
            // label, depending on the skin. Any other index hides the buttons and allows five
            // lines.
            AppActivity.mSelectedIndex = index;
            content_logo.setVisibility(View.VISIBLE);
            content_other.setVisibility(View.GONE);
            content_button.setVisibility(View.VISIBLE);
            appResult = (ApplicationAppModel) item;

            btnMyList.setText(R.string.my_fav);
            getCustomFontSize(content_name, "20");
            content_type.setText(R.string.apps);

            if (index == 0) {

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
            // An empty description clears the text directly instead of decoding it.
            if (appResult.getAppDescription().equalsIgnoreCase("")) {
                content_info.setText("");
            } else {
                stringDecode(content_info, appResult.getAppDescription());
            }

            ImageLoader.loadImage(activity, appResult.getAppPoster(), GenericTransitionOptions.with(R.anim.fade_in)
                    , null, YFActivity.videoCardView.getMainImageView());

            if (!appResult.getAppLogo().equalsIgnoreCase("")) {
                ImageLoader.loadImage(activity, appResult.getAppLogo(), GenericTransitionOptions.with(R.anim.fade_in)
                        , null, content_logo);
            }


        }
    }

    /**
     * Holds the single pending trailer start. Every play request or stop cancels it first, so at
     * most one delayed start is waiting at a time.
     */
    private ScheduledFuture movieTrailerFuture = null;

    /**
     * Runs the delayed trailer starts until onDestroy shuts it down.
     */
    private final ScheduledExecutorService trailerExecutor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Cancels any pending start and stops the card. Unlike stopVideo, it keeps the shared URL and
     * card, so a later playMovieTrailer can reuse them.
     */
    public void stopMovieTrailer() {
        if (movieTrailerFuture != null) {
            movieTrailerFuture.cancel(true);
        }

        if (YFActivity.videoCardView != null) {
            YFActivity.videoCardView.stopVideo();
        }
    }

    /**
     * Waits Constants.TIMER_PREVIEW_DELAY milliseconds on the trailer thread, so moving quickly
     * across posters plays only the last one. Playback starts only while KeyLastVisible is 2, the
     * value loadFragment saves for the free-access screen "2", and only when the URL is non-empty.
     */
    public void playMovieTrailer() {

        YFActivity.isVideoComplete = false;

        if (movieTrailerFuture != null) {
            movieTrailerFuture.cancel(true);
        }
        movieTrailerFuture = trailerExecutor.schedule(() -> {

            if (YFActivity.videoCardView != null && AppPreferences.getIntPrefs(activity, "KeyLastVisible") == 2 && !YFActivity.videoUrl.isEmpty()) {

                if (YFActivity.videoCardView != null) {
                    YFActivity.videoCardView.setVideoUrl(YFActivity.videoUrl, "SideNavYFVideoCardView");
                    YFActivity.videoCardView.startVideo();
                }
            }
        }, Constants.TIMER_PREVIEW_DELAY, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onItemClick(String headerTitle, long headerId, int subId, Row row) {

    }


    @Override
    public void handleOnBackPressed() {

        boolean isConsumed = false;
        try {

            // The search preview is released on every back press, whatever screen is showing.
            SSearchFragment searchFragment = getSearchFragment();
            if (searchFragment != null) {
                searchFragment.releaseVideo();
            }
        } catch (Exception e) {
            Logger.e(e);
        }

        try {
            // On the tutorials screen, back releases the trailer and closes the activity at once,
            // without using the stack.
            if (findViewById(R.id.containerTutorial).isShown()) {

                Fragment trailerFragment = getTutorialFragment();

                if (trailerFragment instanceof TutorialsFragment) {
                    TutorialsFragment mBrowseFragment = (TutorialsFragment) trailerFragment;
                    mBrowseFragment.releaseTrailer();
                    finish();
                    return;
                }

            }

            // On a free-access or app screen, back first moves the current row to its first item
            // and refocuses the first poster after 200 ms. Only when that item is already selected
            // does the press fall through to the stack handling below.
            if (findViewById(R.id.yf_container).isShown()) {
                Fragment mLiveFragment = getSupportFragmentManager().findFragmentById(R.id.yf_container);

                if (mLiveFragment instanceof SFreeAccessFragment) {
                    SFreeAccessFragment mBrowseFragment = (SFreeAccessFragment) mLiveFragment;
                    int rowSelectPosition = mBrowseFragment.getRowsSupportFragment().getSelectedPosition();
                    ListRowPresenter.ViewHolder viewHolder = (ListRowPresenter.ViewHolder) mBrowseFragment.getRowsSupportFragment().getRowViewHolder(rowSelectPosition);

                    int selectedPosition = viewHolder.getSelectedPosition();


                    if (selectedPosition != 0) {
                        isConsumed = true;
                        mBrowseFragment.getRowsSupportFragment().setSelectedPosition(rowSelectPosition, true, new ListRowPresenter.SelectItemViewHolderTask(0));
                        new Handler().postDelayed(() -> mBrowseFragment.setFocusOnFirstPoster(), 200);
                    } else {
                        isConsumed = false;
                    }

                } else if (mLiveFragment instanceof SAppFragment) {
                    SAppFragment mAppFragment = (SAppFragment) mLiveFragment;
                    int rowSelectPosition = mAppFragment.getRowsSupportFragment().getSelectedPosition();


                    ListRowPresenter.ViewHolder viewHolder = (ListRowPresenter.ViewHolder) mAppFragment.getRowsSupportFragment().getRowViewHolder(rowSelectPosition);

                    int selectedPosition = viewHolder.getSelectedPosition();
                    if (selectedPosition != 0) {
                        isConsumed = true;
                        mAppFragment.getRowsSupportFragment().setSelectedPosition(rowSelectPosition, true, new ListRowPresenter.SelectItemViewHolderTask(0));
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mAppFragment.setFocusOnFirstPoster();
                            }
                        }, 200);
                    } else {
                        isConsumed = false;
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(e);
        }
        // Every back press that gets this far injects a D-pad down press 500 ms later, whether or
        // not the press was consumed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
            }
        }, 500);
        // With 0 or 1 entries on the stack, back opens FinishActivity with a scene transition.
        // With two or more, the previous screen is restored: for example, the stack ["2","4"] pops
        // "4" and reloads "2".
        if (!isConsumed) {
            if (fragmentStack.isEmpty()) {
                Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle();
                Intent intent = new Intent(this, FinishActivity.class);
                startActivity(intent, bundle);
            } else if (fragmentStack.size() == 1) {
                Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle();
                Intent intent = new Intent(this, FinishActivity.class);
                startActivity(intent, bundle);
            } else {
                popFragment();
            }
        }
    }

    public void popFragment() {
        // Collapses the menu, removes the current id and reloads the id now on top with
        // isPopBackStack true, so it is not pushed again. The menu highlight moves to match. At
        // least two entries are needed, which handleOnBackPressed checks.
        expandMenu(false);
        String popped = fragmentStack.pop();
        HeaderItem item = new HeaderItem();
        SMenuFragment sideMenuFragment = (SMenuFragment) getSupportFragmentManager().findFragmentById(R.id.menu_fragment);
        item.setStrId(fragmentStack.get(fragmentStack.size() - 1));
        if (sideMenuFragment != null) {
            sideMenuFragment.setSelectedId(item.getStrId());
        }
        loadFragment(item, true);
    }


    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Paired with the unregister in onPause.
            MasterActivity.registerBroadcastReceiver(this, styleReceiver, new IntentFilter("com.welvetro.access.styleDownloaded"));
        } catch (Exception e) {
            Logger.e(e);
        }

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        // Records which of the live and guide screens is visible as KeyLastVisible 0 or 1, the
        // same codes loadFragment saves. It then calls that fragment's onResume directly.
        if (findViewById(R.id.livetv_framelayout).isShown()) {
            AppPreferences.savePrefs(activity, "KeyLastVisible", 0);
            SLiveFragment mSearchFragment = getLiveTVFragment();
            mSearchFragment.onResume();
        }
        if (findViewById(R.id.tv_guide_framelayout).isShown()) {
            AppPreferences.savePrefs(activity, "KeyLastVisible", 1);
            SEPGFragment mSearchFragment = getEPGFragment();
            mSearchFragment.onResume();
        }
        SMenuFragment mSearchFragment = (SMenuFragment) getSupportFragmentManager().findFragmentById(R.id.menu_fragment);
        if (mSearchFragment != null) {
            mSearchFragment.onResume();
        }

        // Restores the menu highlight to the header that was loaded last.
        if (mSearchFragment != null && prevMenu != null) {
            mSearchFragment.setSelectedId(prevMenu.getStrId());
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // While the guide is shown, a left press from the programme filter or the menu list opens
        // the menu. Other left presses with the guide fragment present go straight to super, and
        // all remaining keys pass the throttle below.
        if (findViewById(R.id.tv_guide_framelayout).isShown()) {
            final long curTime = System.currentTimeMillis();
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                Fragment mSearchFragment = getEPGFragment();
                View currentFocus = getCurrentFocus();
                if (mSearchFragment != null && mSearchFragment instanceof SEPGFragment) {
                    if (currentFocus.getId() == R.id.txtProgramFilter) {
                        isBackToWatchNow = currentFocus;
                        expandMenu(true);
                        return true;
                    } else if (currentFocus.getId() == R.id.menu_list) {
                        isBackToWatchNow = currentFocus;
                        expandMenu(true);
                        return true;
                    } else {
                        return super.dispatchKeyEvent(event);
                    }
                }
            }
            // Navigation keys are swallowed when isInputIgnoreRequired, given the current time and
            // the last accepted time, returns true. Only events that get past it update
            // mLastKeyDownTime.
            if (activity.isNavigationKeyPressed(event.getKeyCode()) && activity.isInputIgnoreRequired(curTime, mLastKeyDownTime)) {
                return true;
            }

            mLastKeyDownTime = curTime;
            return super.dispatchKeyEvent(event);
        }


        // Outside the guide, only key-down left and right are handled here; everything else goes
        // to super.
        if ((event.getAction() == KeyEvent.ACTION_DOWN)) {

            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                View currentFocus = getCurrentFocus();
                // When neither search view is shown, the visible content area decides whether a
                // left press opens the menu.
                if ((!findViewById(R.id.search_container).isShown()) && (!findViewById(R.id.noSearchResultLayout).isShown())) {
                    if (findViewById(R.id.yf_container).isShown()) {

                        // On the free-access screen, left opens the menu only from Watch Now or
                        // the All genre selector, and remembers that view.
                        if ((currentFocus.getId() == R.id.btnWatchNow || (currentFocus.getId() == R.id.rdoAll))) {
                            isBackToWatchNow = currentFocus;
                            expandMenu(true);
                        }
                    } else if (findViewById(R.id.containerTutorial).isShown()) {
                        // On the tutorials screen, left opens the menu only from the first item of
                        // the selected row. If the row cannot be read, the menu opens anyway.
                        try {
                            TutorialsFragment mBrowseFragment = getTutorialFragment();
                            int rowSelectPosition = mBrowseFragment.getRowsSupportFragment().getSelectedPosition();
                            ListRowPresenter.ViewHolder viewHolder = (ListRowPresenter.ViewHolder) mBrowseFragment.getRowsSupportFragment().getRowViewHolder(rowSelectPosition);

                            int selectedPosition = viewHolder.getSelectedPosition();

                            if (selectedPosition == 0) {
                                expandMenu(true);
                            }
                        } catch (Exception e) {
                            Logger.e(e);
                            expandMenu(true);
                        }
                    } else if (findViewById(R.id.livetv_container).isShown()) {
                        // On live TV, left from the lnrYondoo view opens the menu. From any view
                        // other than the player, the fragment handles the key itself.
                        SLiveFragment mSearchFragment = getLiveTVFragment();
                        if (mSearchFragment != null && mSearchFragment instanceof SLiveFragment) {
                            if (currentFocus.getId() == R.id.lnrYondoo) {
                                isBackToWatchNow = currentFocus;
                                expandMenu(true);
                                return true;
                            } else if (currentFocus.getId() != R.id.player_view) {
                                mSearchFragment.performKeyEvent();
                            }
                        }
                    } else if (findViewById(R.id.errorContainer).isShown()) {

                        // On the error screen the key is always consumed. Left from the action
                        // button opens the menu, and left from More Info moves focus to that
                        // button.
                        if (currentFocus.getId() == R.id.button) {
                            isBackToWatchNow = currentFocus;
                            expandMenu(true);
                        } else if (currentFocus.getId() == R.id.btnMoreInfo) {
                            View btnAction = findViewById(R.id.button);
                            btnAction.requestFocus();
                        }

                        return true;
                    } else {

                        // Any other content opens the menu on every left press.
                        expandMenu(true);
                    }

                } else {
                    // In search, left opens the menu from the first keypad column, the clear and
                    // voice icons and the suggestion list. For example, tag 12 gives 12 % 6 = 0
                    // and opens the menu, while tag 13 moves inside the grid.
                    SSearchFragment mSearchFragment = getSearchFragment();
                    if (mSearchFragment instanceof SSearchFragment) {


                        if (currentFocus.getId() == R.id.keypadParent) {
                            int tag = (int) currentFocus.getTag();

                            // Keys in the first keypad column open the menu.
                            if (tag % 6 == 0) {
                                expandMenu(true);
                            } else {
                                return super.dispatchKeyEvent(event);
                            }
                            return true;
                        } else if (currentFocus.getId() == R.id.imgClear) {
                            expandMenu(true);
                            return true;
                        } else if (currentFocus.getId() == R.id.suggestionParent) {
                            expandMenu(true);
                            return true;
                        } else if (currentFocus.getId() == R.id.imgVoice) {
                            expandMenu(true);
                            return true;
                        } else {
                            return super.dispatchKeyEvent(event);
                        }
                    }
                }

                // After those checks, a left press on a card or image in the first row, as
                // reported through changeFocus, opens the menu. The exception is a free-access
                // card whose title has a favourite and whose row shows the favourite icon: focus
                // moves to that icon after 100 ms, the card is kept in the icon's tag and false is
                // returned.
                if (isFirstRow && (currentFocus instanceof BaseCardView || currentFocus instanceof ImageView)) {


                    if ((currentFocus instanceof BaseCardView) && currentFocus.getTag() != null && currentFocus.getTag() instanceof YondooResultModel) {
                        YondooResultModel responseModel = (YondooResultModel) currentFocus.getTag();
                        if (responseModel.isHas_favorite()) {
                            SFreeAccessFragment mBrowseFragment = (SFreeAccessFragment) getSupportFragmentManager().findFragmentById(R.id.yf_container);
                            int rowSelectPosition = mBrowseFragment.getRowsSupportFragment().getSelectedPosition();
                            ListRowPresenter.ViewHolder viewHolder = (ListRowPresenter.ViewHolder) mBrowseFragment.getRowsSupportFragment().getRowViewHolder(rowSelectPosition);
                            View horizontalGridView1 = (View) viewHolder.getGridView().getParent();

                            if (horizontalGridView1 != null) {
                                ImageView image = horizontalGridView1.findViewById(R.id.row_favorite);
                                if (image != null && image.isShown()) {
                                    image.setFocusable(true);
                                    image.setTag(currentFocus);
                                    new Handler().postDelayed(() -> image.requestFocus(), 100);
                                } else {

                                    isBackToWatchNow = currentFocus;
                                    expandMenu(true);

                                }
                                return false;
                            }
                        }

                    }


                    isBackToWatchNow = currentFocus;
                    expandMenu(true);
                }

            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // Right from the last keypad column, backspace or voice moves focus to the search
                // results; for example, tag 17 gives 17 % 6 = 5. Other keypad keys move within the
                // grid normally.
                View currentFocus = getCurrentFocus();
                SSearchFragment mSearchFragment = getSearchFragment();
                if (mSearchFragment != null && currentFocus != null) {
                    if (currentFocus.getId() == R.id.keypadParent) {
                        int tag = (int) currentFocus.getTag();

                        // Keys in the last keypad column move focus to the results.
                        if (tag % 6 == 5) {
                            mSearchFragment.setFocus();
                            return true;
                        } else {
                            return super.dispatchKeyEvent(event);
                        }

                    } else if (currentFocus.getId() == R.id.imgBackspace) {
                        mSearchFragment.setFocus();
                        return true;
                    } else if (currentFocus.getId() == R.id.imgVoice) {
                        mSearchFragment.setFocus();
                        return true;
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }


    @Override
    public boolean onKeyDown(int keyCode) {
        // As a menu callback, right collapses the menu and restores focus; other keys are reported
        // as unhandled.
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            expandMenu(false);
            return true;
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Codes 1 and 2 refocus the free-access fragment's remembered view once its grid has
            // run its queued work. Codes 20 and 21 return focus to More Info after 1000 or 500 ms
            // if the same kind of screen is still showing, and code 23 from the profile screen
            // collapses the menu.
            if (requestCode == 1 || requestCode == 2) {
                Fragment fragCurr = getSupportFragmentManager().findFragmentById(R.id.yf_container);
                if (fragCurr instanceof SFreeAccessFragment) {
                    ((SFreeAccessFragment) fragCurr).getVerticalGridView().post(() -> {
                        try {
                            ((SFreeAccessFragment) fragCurr).getViewFocused().requestFocus();
                        } catch (Exception e) {
                            Logger.e(e);
                        }
                    });

                }
            } else if (requestCode == 20) {

                if (findViewById(R.id.yf_container).isShown()) {
                    Fragment fragCurr = getSupportFragmentManager().findFragmentById(R.id.yf_container);
                    if (fragCurr instanceof SAppFragment) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                btnMoreInfo.requestFocus();
                            }
                        }, 1000);
                    }
                }
            } else if (requestCode == 21) {
                if (findViewById(R.id.yf_container).isShown()) {
                    Fragment fragCurr = getSupportFragmentManager().findFragmentById(R.id.yf_container);
                    if (fragCurr instanceof SFreeAccessFragment) {

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                btnMoreInfo.requestFocus();
                            }
                        }, 500);
                    }
                }
            } else if (requestCode == 23) {
                expandMenu(false);
            }
        } catch (Exception e) {
            Logger.e(e);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Lowers the pause flag, unregisters the EPG receiver, stops all playback and shuts down
        // the trailer executor, interrupting a start that is running.
        super.onDestroy();
        mYondooPause = false;
        try {
            unregisterReceiver(epgPauseReceiver);
        } catch (Exception e) {
            Logger.e(e);
        }


        stopVideo();
        trailerExecutor.shutdownNow();

    }

    @Override
    public void changeFocus(boolean firstRow) {
        // Records whether focus is in the first row; dispatchKeyEvent reads this to decide whether
        // a left press opens the menu.
        isFirstRow = firstRow;
    }

    @Override
    public void viewLoaded() {
        // Called by fragments once their views are loaded, so focus lands on their first target.
        setFocus();

    }


    /**
     * Goes further than stopMovieTrailer. It also sets the shared URL and card to null, pauses the
     * live fragment, stops the tutorial and search previews, and, based on the last loaded id,
     * pauses the guide ("10") or releases the live player ("3"). Each step has its own try so one
     * failure does not skip the rest.
     */
    private void stopVideo() {

        if (movieTrailerFuture != null) {
            movieTrailerFuture.cancel(true);
        }
        if (YFActivity.videoCardView != null) {
            YFActivity.videoCardView.stopVideo();
        }

        YFActivity.videoUrl = null;

        YFActivity.videoCardView = null;

        try {
            Fragment liveTVFragment = getLiveTVFragment();
            if (liveTVFragment != null) {
                // onPause is called directly on the fragment here, apart from the fragment
                // manager's own lifecycle calls.
                liveTVFragment.onPause();
            }

        } catch (Exception e) {
            Logger.e(e);
        }

        try {
            if (findViewById(R.id.containerTutorial).isShown()) {

                Fragment trailerFragment = getTutorialFragment();

                if (trailerFragment instanceof TutorialsFragment) {
                    TutorialsFragment mBrowseFragment = (TutorialsFragment) trailerFragment;
                    mBrowseFragment.stopVideo();

                }

            }
        } catch (Exception e) {
            Logger.e(e);
        }

        try {

            SSearchFragment searchFragment = getSearchFragment();
            if (searchFragment != null) {
                searchFragment.releaseVideo();
            }
        } catch (Exception e) {
            Logger.e(e);
        }

        try {
            if (prevMenu != null && prevMenu.getStrId().equals("10")) {
                SEPGFragment mSearchFragment = getEPGFragment();
                if (mSearchFragment != null) {
                    mSearchFragment.pause();
                }
            }
        } catch (Exception e) {
            Logger.e(e);
        }

        try {
            if (prevMenu != null && prevMenu.getStrId().equals("3")) {
                SLiveFragment mSearchFragment = getLiveTVFragment();
                if (mSearchFragment != null) {
                    mSearchFragment.releasePlayer();
                }
            }
        } catch (Exception e) {
            Logger.e(e);
            ExceptionHandler.recordException(e);
        }
    }

    private boolean isFirstRow = false;
    public void loadFragment(HeaderItem headerItem, boolean isPopBackStack) {

        Logger.e("SNavigationActivity LoadFragment Selected ->" + headerItem.getStrId() + "," + headerItem.getName() + " Previously Selected=>" + prevMenu);

        try {
            // Choosing the id that is already loaded only moves focus into its content.
            if (prevMenu != null && prevMenu.getStrId().equals(headerItem.getStrId())) {
                setFocus();
                return;
            }
            findViewById(R.id.errorContainer).setVisibility(View.GONE);
            // yf_container is the default target, used by the free-access ("2") and app ("4")
            // screens. An id matching no branch loads a plain Fragment there.
            int container = R.id.yf_container;
            Fragment toLoad = new Fragment();

            if (prevMenu != null && prevMenu.getStrId().equals("10")) {
                SEPGFragment mSearchFragment = getEPGFragment();
                if (mSearchFragment != null) {
                    mSearchFragment.pause();
                }
            }

            // Every switch that passes the checks above first stops all playback.
            stopVideo();
            // Each branch follows the same steps: save the KeyLastVisible code (live 0, guide 1,
            // free access 2, apps 3, search 4, tutorials 6), empty all five frames, push the id
            // unless popping, choose the fragment and frame, set container visibility and set
            // keep-screen-on.
            if (headerItem.getStrId().equals("3")) {
                AppPreferences.savePrefs(activity, "KeyLastVisible", 0);
                container = R.id.livetv_framelayout;

                ((FrameLayout) findViewById(R.id.livetv_framelayout)).removeAllViews();
                ((FrameLayout) findViewById(R.id.yf_container)).removeAllViews();
                ((FrameLayout) findViewById(R.id.tv_guide_framelayout)).removeAllViews();
                ((FrameLayout) findViewById(R.id.containerTutorial)).removeAllViews();
                ((FrameLayout) findViewById(R.id.search_container)).removeAllViews();
                if (!isPopBackStack) {
                    fragmentStack.push(headerItem.getStrId());
                }
                toLoad = new SLiveFragment();
                findViewById(R.id.linearSearch).setVisibility(View.GONE);
                findViewById(R.id.tv_guide_container).setVisibility(View.GONE);
                findViewById(R.id.lienarFA).setVisibility(View.GONE);
                findViewById(R.id.btnMyList).setVisibility(View.GONE);
                findViewById(R.id.tutorialContainer).setVisibility(View.GONE);
                findViewById(R.id.loading).setVisibility(View.GONE);

                findViewById(R.id.livetv_container).setVisibility(View.VISIBLE);

                stayWakeFeature(true);
            } else if (headerItem.getStrId().equals("Tutorial")) {
                AppPreferences.savePrefs(activity, "KeyLastVisible", 6);
                ((FrameLayout) findViewById(R.id.livetv_framelayout)).removeAllViews();
                ((FrameLayout) findViewById(R.id.yf_container)).removeAllViews();
                ((FrameLayout) findViewById(R.id.tv_guide_framelayout)).removeAllViews();
                ((FrameLayout) findViewById(R.id.containerTutorial)).removeAllViews();
                ((FrameLayout) findViewById(R.id.search_container)).removeAllViews();
                if (!isPopBackStack) {
                    fragmentStack.push(headerItem.getStrId());
                }

                container = R.id.containerTutorial;
                toLoad = new TutorialsFragment();

                findViewById(R.id.linearSearch).setVisibility(View.GONE);
                findViewById(R.id.livetv_container).setVisibility(View.GONE);
                findViewById(R.id.tv_guide_container).setVisibility(View.GONE);
                findViewById(R.id.lienarFA).setVisibility(View.GONE);

                findViewById(R.id.tutorialContainer).setVisibility(View.VISIBLE);
                findViewById(R.id.loading).setVisibility(View.GONE);

                stayWakeFeature(true);
            } else if (headerItem.getStrId().equals("10")) {

                // The guide needs a subscription. Without one, the no-subscription screen opens
                // and neither the stack nor prevMenu changes, though stopVideo has already run.
                if (!isSubscribed()) {

                    openNoSubscriptionScreen();
                    return;
                }
                AppPreferences.savePrefs(activity, "KeyLastVisible", 1);
                container = R.id.tv_guide_framelayout;
                ((FrameLayout) findViewById(R.id.tv_guide_framelayout)).removeAllViews();
                ((FrameLayout) findViewById(R.id.livetv_framelayout)).removeAllViews();
                ((FrameLayout) findViewById(R.id.yf_container)).removeAllViews();
                ((FrameLayout) findViewById(R.id.containerTutorial)).removeAllViews();
                ((FrameLayout) findViewById(R.id.search_container)).removeAllViews();

                // Clears the guide's static channel and event, so the new fragment starts without
                // a remembered selection.
                SEPGFragment.channelDataModel = null;
                SEPGFragment.channelEvent = null;

                if (!isPopBackStack) {
                    fragmentStack.push(headerItem.getStrId());
                }
                toLoad = new SEPGFragment();

                findViewById(R.id.linearSearch).setVisibility(View.GONE);
                findViewById(R.id.livetv_container).setVisibility(View.GONE);
                findViewById(R.id.lienarFA).setVisibility(View.GONE);
                findViewById(R.id.btnMyList).setVisibility(View.GONE);
                findViewById(R.id.tutorialContainer).setVisibility(View.GONE);

                findViewById(R.id.tv_guide_container).setVisibility(View.VISIBLE);

                stayWakeFeature(true);
            } else if (headerItem.getStrId().equals("2")) {
                AppPreferences.savePrefs(activity, "KeyLastVisible", 2);
                toLoad = new SFreeAccessFragment();
                ((FrameLayout) findViewById(R.id.tv_guide_framelayout)).removeAllViews();
                ((FrameLayout) findViewById(R.id.livetv_framelayout)).removeAllViews();
                ((FrameLayout) findViewById(R.id.yf_container)).removeAllViews();
                ((FrameLayout) findViewById(R.id.containerTutorial)).removeAllViews();
                ((FrameLayout) findViewById(R.id.search_container)).removeAllViews();
                if (!isPopBackStack) {
                    fragmentStack.push(headerItem.getStrId());
                }


                findViewById(R.id.linearSearch).setVisibility(View.GONE);
                findViewById(R.id.livetv_container).setVisibility(View.GONE);
                findViewById(R.id.tv_guide_container).setVisibility(View.GONE);
                findViewById(R.id.lienarFA).setVisibility(View.GONE);
                findViewById(R.id.tutorialContainer).setVisibility(View.GONE);
                findViewById(R.id.btnMyList).setVisibility(View.GONE);
                // The loading view is shown for the free-access and app screens, and hidden for
                // live TV and tutorials.
                findViewById(R.id.loading).setVisibility(View.VISIBLE);

                // The browse screens clear keep-screen-on, while the live, guide, tutorial and
                // search screens set it.
                stayWakeFeature(false);
            } else if (headerItem.getStrId().equals("4")) {
                AppPreferences.savePrefs(activity, "KeyLastVisible", 3);
                ((FrameLayout) findViewById(R.id.tv_guide_framelayout)).removeAllViews();
                ((FrameLayout) findViewById(R.id.livetv_framelayout)).removeAllViews();
                ((FrameLayout) findViewById(R.id.yf_container)).removeAllViews();
                ((FrameLayout) findViewById(R.id.containerTutorial)).removeAllViews();
                ((FrameLayout) findViewById(R.id.search_container)).removeAllViews();

                toLoad = new SAppFragment();
                if (!isPopBackStack) {
                    fragmentStack.push(headerItem.getStrId());
                }
                findViewById(R.id.linearSearch).setVisibility(View.GONE);
                findViewById(R.id.livetv_container).setVisibility(View.GONE);
                findViewById(R.id.tv_guide_container).setVisibility(View.GONE);
                findViewById(R.id.lienarFA).setVisibility(View.GONE);
                findViewById(R.id.btnMyList).setVisibility(View.VISIBLE);
                findViewById(R.id.tutorialContainer).setVisibility(View.GONE);
                findViewById(R.id.loading).setVisibility(View.VISIBLE);

                stayWakeFeature(false);
            } else if (headerItem.getStrId().equals("1")) {
                AppPreferences.savePrefs(activity, "KeyLastVisible", 4);
                ((FrameLayout) findViewById(R.id.tv_guide_framelayout)).removeAllViews();
                ((FrameLayout) findViewById(R.id.livetv_framelayout)).removeAllViews();
                ((FrameLayout) findViewById(R.id.yf_container)).removeAllViews();
                ((FrameLayout) findViewById(R.id.containerTutorial)).removeAllViews();
                ((FrameLayout) findViewById(R.id.search_container)).removeAllViews();
                container = R.id.search_container;
                toLoad = new SSearchFragment();
                if (!isPopBackStack) {
                    fragmentStack.push(headerItem.getStrId());
                }
                findViewById(R.id.livetv_container).setVisibility(View.GONE);
                findViewById(R.id.lienarFA).setVisibility(View.GONE);
                findViewById(R.id.tv_guide_container).setVisibility(View.GONE);
                findViewById(R.id.btnMyList).setVisibility(View.GONE);
                findViewById(R.id.tutorialContainer).setVisibility(View.GONE);

                findViewById(R.id.linearSearch).setVisibility(View.VISIBLE);

                AppPreferences.savePrefs(activity, "KeyLastVisible", 4);
                stayWakeFeature(true);
            } else if (headerItem.getStrId().equals("11")) {

                // Profile opens as its own activity and receives the current KeyLastVisible. It
                // does not touch the stack or prevMenu, and onActivityResult code 23 collapses the
                // menu on return.
                Intent page = new Intent(SNavigationActivity.this, ProfileActivity.class);
                int lastVisibility = AppPreferences.getIntPrefs(SNavigationActivity.this, "KeyLastVisible");
                page.putExtra("KeyLastVisible", lastVisibility);
                page.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(page, 23);
                stayWakeFeature(true);
                return;
            }
            FragmentManager fm = getSupportFragmentManager();
            // commitAllowingStateLoss lets the swap go through even after state has been saved, at
            // the cost of losing it on restore. prevMenu changes only when this point is reached
            // without an exception.
            fm.beginTransaction().replace(container, toLoad).commitAllowingStateLoss();
            prevMenu = headerItem;
        } catch (Exception e) {

            Logger.e(e);
            ExceptionHandler.recordException(e);
        }
    }

    @Override
    public void headerFocused(HeaderItem headerItem) {
        // Loads the header's screen as a new stack entry, then collapses the menu and restores
        // focus.
        loadFragment(headerItem, false);
        expandMenu(false);
    }

    public void stayWakeFeature(boolean keepScreenOn) {
        if (keepScreenOn) {
            // Setting the flag keeps the display on while this window is visible; clearing it
            // allows the normal timeout.
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void setFocus() {
        try {

            // Tries each possible content area in turn: Watch Now for free access, the first
            // poster for apps and tutorials, and setFocus on the search and live fragments. If
            // more than one is attached, the last request wins.
            Fragment fragCurr = getSupportFragmentManager().findFragmentById(R.id.yf_container);
            if (fragCurr instanceof SFreeAccessFragment) {
                if (btnWatchNow != null) {
                    btnWatchNow.setFocusable(true);
                    btnWatchNow.requestFocus();
                }
            }

            if (fragCurr instanceof SAppFragment) {
                ((SAppFragment) fragCurr).setFocusOnFirstPoster();
            }


            if (findViewById(R.id.containerTutorial).isShown()) {
                Fragment fragment = getTutorialFragment();

                if (fragment instanceof TutorialsFragment) {
                    ((TutorialsFragment) fragment).setFocusOnFirstPoster();
                }
            }

            Fragment fragmentSearch = getSearchFragment();
            if (fragmentSearch instanceof SSearchFragment) {
                getSearchFragment().setFocus();
            }

            Fragment liveSearch = getLiveTVFragment();
            if (liveSearch instanceof SLiveFragment) {
                ((SLiveFragment) liveSearch).setFocus();
            }
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    public void expandMenu(boolean isExpand) {


        try {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) findViewById(R.id.menu_fragment).getLayoutParams();

            // The menu is 20 percent of the screen width when open and 6.4 percent when closed: at
            // 1920 pixels that is 384 or 122 pixels.
            layoutParams.width = (int) (SNavigationActivity.getWidth() * (isExpand ? 0.2 : 0.064));

            findViewById(R.id.menu_fragment).setLayoutParams(layoutParams);

            if (isExpand) {


                Animation animation = AnimationUtils.loadAnimation(SNavigationActivity.this, R.anim.navigation);
                findViewById(R.id.menu_fragment).startAnimation(animation);
                // setFillAfter keeps the menu at the animation's end state.
                animation.setFillAfter(true);

                // Opening the menu stops any trailer and hands focus to the menu.
                stopMovieTrailer();

                menuFragment.resetFocus();


            } else {

                // Closing clears menu focus and returns focus to the visible content, using
                // isBackToWatchNow where a left press came from a remembered view.
                menuFragment.clearFocus();
                if (findViewById(R.id.tv_guide_container).isShown()) {
                    isBackToWatchNow.requestFocus();
                } else if (findViewById(R.id.livetv_framelayout).isShown()) {
                    SLiveFragment mSearchFragment = getLiveTVFragment();

                    if (mSearchFragment != null) {
                        mSearchFragment.backFocusFromSideMenu();
                    }
                } else if (findViewById(R.id.search_container).isShown() || findViewById(R.id.noSearchResultLayout).isShown()) {
                    SSearchFragment mSearchFragment = getSearchFragment();
                    if (mSearchFragment != null) {
                        try {
                            // Focuses the first keypad key. If the grid has no children yet, the
                            // attempt is repeated after one second.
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
                    if (fragment instanceof SFreeAccessFragment) {
                        SFreeAccessFragment mBrowseFragment = (SFreeAccessFragment) fragment;

                        if (isBackToWatchNow.getId() == btnWatchNow.getId()) {
                            btnWatchNow.setFocusable(true);
                            btnWatchNow.requestFocus();
                        } else if (isBackToWatchNow.getId() == R.id.rdoAll) {
                            actionSelector1.setFocusable(true);
                            actionSelector1.requestFocus();
                        } else {
                            // Watch Now is made unfocusable for one second, so focus lands on the
                            // first poster instead of the button.
                            btnWatchNow.setFocusable(false);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    btnWatchNow.setFocusable(true);
                                }
                            }, 1000);
                            mBrowseFragment.setFocusOnFirstPoster();
                        }
                    } else if (fragment instanceof SAppFragment) {
                        SAppFragment mAppFragment = (SAppFragment) fragment;
                        try {


                            if (isBackToWatchNow.getId() == btnWatchNow.getId()) {
                                btnWatchNow.setFocusable(true);
                                btnWatchNow.requestFocus();
                            } else {

                                btnWatchNow.setFocusable(false);

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        btnWatchNow.setFocusable(true);
                                    }
                                }, 1000);
                                mAppFragment.setFocusOnFirstPoster();
                            }


                        } catch (Exception e) {
                            Logger.e(e);
                        }
                    }
                } else if (findViewById(R.id.errorContainer).isShown()) {
                    isBackToWatchNow.requestFocus();
                }
            }

        } catch (Exception e) {


            Logger.e(e);
        }
    }

    @Override
    public boolean onSearchRequested() {
        return super.onSearchRequested();
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        // Handles the clear, space and backspace icons. Any focus change stops the search preview.
        try {
            SSearchFragment mSearchFragment = getSearchFragment();
            if (mSearchFragment != null) {
                mSearchFragment.stopVideo();
            }
        } catch (Exception e) {
            Logger.e(e);
        }

        int viewId = view.getId();
        if (viewId == R.id.imgClear) {
            ImageView imgClear = findViewById(R.id.imgClear);
            // The icon is tinted black while focused and white otherwise.
            if (b) {
                imgClear.setImageTintList(ColorStateList.valueOf(Color.BLACK));
            } else {
                imgClear.setImageTintList(ColorStateList.valueOf(Color.WHITE));
            }
        } else if (viewId == R.id.imgSpace) {
            ImageView imgSpace = findViewById(R.id.imgSpace);
            if (b) {
                imgSpace.setImageTintList(ColorStateList.valueOf(Color.BLACK));
            } else {
                imgSpace.setImageTintList(ColorStateList.valueOf(Color.WHITE));
            }
        } else if (viewId == R.id.imgBackspace) {
            ImageView imgBackspace = findViewById(R.id.imgBackspace);
            if (b) {
                imgBackspace.setImageTintList(ColorStateList.valueOf(Color.BLACK));
            } else {
                imgBackspace.setImageTintList(ColorStateList.valueOf(Color.WHITE));
            }
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Each genre button logs a click event and passes its index 0 to 5 to radioFilter.
        if (viewId == R.id.rdoAll) {
            generateClickEvent("All", "FreeAccess");
            radioFilter(0);
        } else if (viewId == R.id.rdoAction) {
            generateClickEvent("Action", "FreeAccess");
            radioFilter(1);
        } else if (viewId == R.id.rdoComedy) {
            generateClickEvent("Comedy", "FreeAccess");
            radioFilter(2);
        } else if (viewId == R.id.rdoDrama) {
            generateClickEvent("Drama", "FreeAccess");
            radioFilter(3);
        } else if (viewId == R.id.rdoFamily) {
            generateClickEvent("Family", "FreeAccess");
            radioFilter(4);
        } else if (viewId == R.id.rdoRomance) {
            generateClickEvent("Romance", "FreeAccess");
            radioFilter(5);
        } else if (viewId == R.id.imgClear) {
            try {
                // Clear cancels any running request before emptying the text.
                APIClient.cancelAPIRequest();
            } catch (Exception e) {
                Logger.e(e);
            }
            stringBuilderValue.setLength(0);
            mEditText.setText(stringBuilderValue.toString());
        } else if (viewId == R.id.imgSpace) {
            mEditText.setText(stringBuilderValue.append(" "));
        } else if (viewId == R.id.imgBackspace) {
            // Backspace does nothing on empty text; otherwise "AB" becomes "A".
            if (stringBuilderValue.length() != 0) {
                mEditText.setText(stringBuilderValue.deleteCharAt(stringBuilderValue.length() - 1));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request code 100 with its first permission granted repeats the voice button click. Every
        // other outcome, including other request codes, shows the microphone message, whose action
        // calls moveToPermission.
        if (requestCode == 100) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                imgVoice.performClick();
                return;
            }
        }
        String message = getString(R.string.microphone_permission_message);

        showMessageDialog(message, getString(R.string.microphone_permission_tittle), v -> {
            moveToPermission();
        });
    }


    private void radioFilter(int filter) {
        // Only the chosen selector is marked selected. The free-access rows are then rebuilt from
        // the selected title's sections, and only when a title is selected.
        actionSelector1.setSelected(filter == 0 ? true : false);
        actionSelector2.setSelected(filter == 1 ? true : false);
        actionSelector3.setSelected(filter == 2 ? true : false);
        actionSelector4.setSelected(filter == 3 ? true : false);
        actionSelector5.setSelected(filter == 4 ? true : false);
        actionSelector6.setSelected(filter == 5 ? true : false);
        if (YFActivity.selectedObj != null) {
            ArrayObjectAdapter mRowsAdapter;
            int indexParent = 0;

            mRowsAdapter = new ArrayObjectAdapter(new CustomListRowPresenterNew(SNavigationActivity.this, 0));
            if (YFActivity.selectedObj instanceof YondooResultModel) {
                for (YondooServiceModel model : ((YondooResultModel) YFActivity.selectedObj).getParentSectionSize()) {
                    YondooPresenter mGridPresenter = new YondooPresenter(SNavigationActivity.activity);
                    mGridPresenter.setYondooListener(viewFocused -> {
                        playMovieTrailer();
                    });

                    ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(mGridPresenter);

                    for (YondooContentModel yModel : model.getContent()) {
                        for (YondooResultModel data : yModel.getResults()) {
                            // Filter 0 keeps every non-null title. Filters 1 to 5 keep titles
                            // whose genre ids include 28, 35, 18, 10751 or 10749 respectively,
                            // matching the Action to Romance buttons in the order onClick passes
                            // them.
                            if (filter == 0 && data != null) {
                                listRowAdapter.add(data);
                            } else {
                                try {
                                    if (data != null) {
                                        if (data.getGenreIds() != null) {
                                            for (Integer genre : data.getGenreIds()) {
                                                if (genre != null) {
                                                    if (genre == 28 && filter == 1) {
                                                        listRowAdapter.add(data);
                                                    } else if (genre == 35 && filter == 2) {
                                                        listRowAdapter.add(data);
                                                    } else if (genre == 18 && filter == 3) {
                                                        listRowAdapter.add(data);
                                                    } else if (genre == 10751 && filter == 4) {
                                                        listRowAdapter.add(data);
                                                    } else if (genre == 10749 && filter == 5) {
                                                        listRowAdapter.add(data);
                                                    }
                                                }
                                            }
                                        }

                                    }
                                } catch (Exception e) {
                                    Logger.e(e);
                                }

                            }

                        }
                    }

                    //Adding only rows having elements.
                    if (listRowAdapter.size() > 0) {
                        // Rows are numbered by indexParent among non-empty rows only, so the ids
                        // stay consecutive. The description packs the provider and favourites as
                        // "provider$Favorite=value$".
                        androidx.leanback.widget.HeaderItem gridHeader = new androidx.leanback.widget.HeaderItem(indexParent, "Most Popular on: " + model.getTitle() + " - Free Access ");
                        gridHeader.setDescription(model.getProvider() + "$Favorite=" + model.getFavorites() + "$");
                        gridHeader.setContentDescription(model.getShortcutUrl());
                        mRowsAdapter.add(indexParent++, new ListRow(gridHeader, listRowAdapter));
                    }
                }
            }

            // The new rows replace the items of the free-access fragment's existing adapter.
            Fragment fragCurr = getSupportFragmentManager().findFragmentById(R.id.yf_container);
            ((SFreeAccessFragment) fragCurr).mRowsAdapter.setItems(mRowsAdapter.unmodifiableList(), null);
        }
    }


    private void setAssistBlocked(View view, boolean blocked) {
        try {
            // Looks the method up by reflection at run time. If it is absent or fails, the error
            // is logged and the screen carries on without the block.
            Method method = View.class.getMethod("setAssistBlocked", boolean.class);
            method.invoke(view, blocked);
        } catch (NoSuchMethodException e) {
            Logger.e(e);
        } catch (InvocationTargetException e) {
            Logger.e(e);
        } catch (IllegalAccessException e) {
            Logger.e(e);
        }
    }

    @Override
    public void onItemSelected(Object item) {

    }

    /**
     * Reapplies the style once it has been downloaded.
     */
    private class StyleReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reapplies the style only on API level 24 (N) and above.
            if (intent.getAction().equals("com.welvetro.access.styleDownloaded")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    setStyle();
                }
            }
        }
    }

    private class EPGPAUSERECEIVER extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stops both the pending trailer and all video, including setting the shared preview
            // card to null.
            if (intent.getAction().equals("ACTION_EPG_PLAYER_PAUSE")) {
                stopMovieTrailer();
                stopVideo();
            }
        }
    }
}
