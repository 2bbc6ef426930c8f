/*
 * Drives a TV browse screen with a header menu, a grid of free titles from YFFragment, a details
 * panel for the focused title and a delayed trailer preview. onCreate adds the fragment, binds
 * views in Init, then applies the downloaded style model and wires the buttons. The fragment
 * reports focus through onItemSelected, which fills the details panel and builds the trailer URL,
 * and the row presenters' focus callback later calls playMovieTrailer. Genre radio buttons and
 * onItemClick rebuild the fragment's rows from the selected title's service sections, keeping only
 * titles whose genre ids match the chosen position. Trailer state lives in static fields so static
 * helpers can stop or release playback without an instance, and a broadcast receiver stops the
 * trailer or reapplies the style.
 */
package com.welvetro.access.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Row;

import com.bumptech.glide.GenericTransitionOptions;
import com.welvetro.access.ImageLoader;
import com.welvetro.access.R;
import com.welvetro.access.alexa.reporter.DynamicCapabilityReporter;
import com.welvetro.access.comman.Constants;
import com.welvetro.access.comman.ExceptionHandler;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.comman.MyApplication;
import com.welvetro.access.comman.OneShotClickListener;
import com.welvetro.access.fragment.YFFragment;
import com.welvetro.access.model.EmergencyAlertHelper;
import com.welvetro.access.model.Franchise;
import com.welvetro.access.model.apps.ApplicationAppModel;
import com.welvetro.access.model.npr.FavoriteMovies;
import com.welvetro.access.model.style.StyleBody;
import com.welvetro.access.model.style.StyleHeader;
import com.welvetro.access.model.style.StyleWelcome;
import com.welvetro.access.model.style.navigation.StyleNavigation;
import com.welvetro.access.model.yondoo.YondooContentModel;
import com.welvetro.access.model.yondoo.YondooResultModel;
import com.welvetro.access.model.yondoo.YondooServiceModel;
import com.welvetro.access.network.APIClient;
import com.welvetro.access.preference.AppPreferences;
import com.welvetro.access.presenter.CustomListRowPresenterNew;
import com.welvetro.access.presenter.CustomRowHeaderPresenter;
import com.welvetro.access.presenter.YondooPresenter;
import com.welvetro.access.videocard.PreviewCardView;
import com.welvetro.access.videocard.VideoCardView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the listener for the browse fragment, the row header presenter and the six genre radio
 * buttons, which all call back into the methods below.
 */
public class YFActivity extends MasterActivity
        implements YFFragment.OnBrowseRowListener, CustomRowHeaderPresenter.OnHeaderRowListener, View.OnClickListener {

    /**
     * Pending trailer start task. It is static so the static stopTrailer can cancel it; null when
     * nothing is scheduled and reset to null after each cancel.
     */
    private static ScheduledFuture movieTrailerFuture = null;
    /**
     * One worker thread shared by every instance, so scheduled trailer starts run one at a time
     * and never on the UI thread.
     */
    private static final ScheduledExecutorService trailerExecutor = Executors.newSingleThreadScheduledExecutor();
    private LinearLayout topHeader;
    private ImageView menuButton;
    private RelativeLayout yfContainer;
    private View menuSelector;
    /**
     * Static so stopTrailer and realeseTrailer can reach the player. Init sets it, onDestroy and
     * realeseTrailer clear it, and onItemSelected looks it up again when it is null.
     */
    public static VideoCardView videoCardView = null;
    /**
     * Last item focused in the browse rows; the buttons, onItemClick and radioFilter act on it
     * only when it is a YondooResultModel.
     */
    public static Object selectedObj;
    /**
     * Trailer URL for the focused title, read by the scheduled task when it fires; empty when the
     * URL could not be built, null after release or destroy.
     */
    public static String videoUrl = null;

    /**
     * App lists kept across instances; getApps skips the landing apps request when both already
     * hold entries.
     */
    public static ArrayList<String> mAppChannelID = new ArrayList<>();
    public static ArrayList<ApplicationAppModel> mAppList = new ArrayList<>();
    /**
     * True from onCreate until onDestroy of this screen.
     */
    public static boolean mYondooPause = false;
    /**
     * Set false when a trailer is scheduled and true when the card reports that the video ended.
     */
    public static boolean isVideoComplete = false;
    public static HashMap<String, ArrayList<FavoriteMovies>> favoritesList = new HashMap<>();
    private YFFragment mBrowseFragment;
    private HorizontalGridView mHorizontalGridView;
    public Bundle bundle;
    private Button btnWatchNow, btnMoreInfo, btnMyList;

    public LinearLayout content_button, content_details, content_details_info;
    private ImageView actionLogo;
    private TextView content_type, content_name, content_info, content_other;
    private ImageView content_image_shadow;
    /**
     * Whether the header grid had focus at the previous key event; dispatchKeyEvent uses it to
     * pass one more event through default dispatch after focus leaves the grid.
     */
    boolean oldFocus = false;
    private RelativeLayout mTop;
    private RadioButton actionSelector1, actionSelector2, actionSelector3, actionSelector4, actionSelector5,
            actionSelector6;
    /**
     * One receiver object, registered under three filters in onCreate and unregistered in
     * onDestroy.
     */
    private final StyleReceiver styleReceiver = new StyleReceiver();

    /**
     * Stops playback and drops both static references, so the next onItemSelected looks the card
     * view up again and sets a new URL.
     */
    public static void realeseTrailer() {
        stopTrailer();
        videoCardView = null;
        videoUrl = null;
    }

    /**
     * Both steps are needed: cancelling the future stops a start that has not fired yet,
     * interrupting it if it is running, and stopVideo halts a trailer that is already playing.
     */
    public static void stopTrailer() {
        if (movieTrailerFuture != null) {
            movieTrailerFuture.cancel(true);
            movieTrailerFuture = null;
        }
        if (videoCardView != null) {
            videoCardView.stopVideo();
        }
    }

    /**
     * Instance form of stopTrailer with the same steps, used by the receiver and by the genre
     * buttons' focus listener.
     */
    public void stopMovieTrailer() {
        if (movieTrailerFuture != null) {
            movieTrailerFuture.cancel(true);
            movieTrailerFuture = null;
        }
        if (videoCardView != null) {
            videoCardView.stopVideo();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        generateScreenOpen("FreeAccess", getClass().getSimpleName());
        setContentView(R.layout.activity_yf);

        // The same receiver handles style downloads, the pause broadcast and screen-on;
        // StyleReceiver decides what each action does.
        MasterActivity.registerBroadcastReceiver(this, styleReceiver, new IntentFilter("com.welvetro.access.styleDownloaded"));
        MasterActivity.registerBroadcastReceiver(this, styleReceiver, new IntentFilter("ACTION_EPG_PLAYER_PAUSE"));
        MasterActivity.registerBroadcastReceiver(this, styleReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));

        mYondooPause = true;

        // On recreation the fragment manager restores the fragment itself, so a second one is not
        // added. On that path mBrowseFragment is assigned in onAttachFragment.
        if (savedInstanceState == null) {
            mBrowseFragment = new YFFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.yf_container, mBrowseFragment)
                    .commit();
        }
        // Clearing keep-screen-on lets the display sleep on this screen; onResume clears it again
        // after returning from another screen.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        AppPreferences.savePrefs(this, "DevSkinType", Franchise.WELVETRO.skinLayout);
        // Init must run before setStyle and setData, which read the views it binds; calling them
        // first would dereference null fields.
        Init();
        setupAlexa();

        setStyle();
        setData();
        getApps();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Checks for an emergency alert each time the screen becomes visible, including on return
        // from another activity.
        EmergencyAlertHelper.checkEmergencyAlert(this);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            // The EPG is loaded only when the stored preference value is 1; any failure in reading
            // it or loading is logged and the screen carries on.
            if (AppPreferences.loadPrefs(activity) == 1) {
                loadEPG();
            }
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    private void setupAlexa() {
        final MyApplication myApplication = MyApplication.getInstance();
        final DynamicCapabilityReporter dynamicCapabilityReporter = myApplication.getDynamicCapabilityReporter();

        // A new single-thread executor runs the two reporter calls off the UI thread in submission
        // order, so the second call starts only after the first returns.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(dynamicCapabilityReporter::reportDynamicCapabilities);
        executor.execute(dynamicCapabilityReporter::requestTestDirectiveFromVSKAgent);
    }

    public void showResults(final String searchTerm, final List<YondooResultModel> searchedMovies) {
        // Needs mBrowseFragment to be set; on a recreated activity it is set in onAttachFragment
        // before the intent is replayed.
        mBrowseFragment.displaySearchResults(searchTerm, searchedMovies);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof YFFragment) {
            mBrowseFragment = (YFFragment) fragment;
        }
        // Replays the launching intent each time a fragment attaches, so a search-display intent
        // that started the activity is shown once the fragment exists instead of being dropped.
        Intent intent = getIntent();
        if (intent != null) {
            onNewIntent(intent);
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        String intentAction = intent.getAction();
        // Only the search-display action is handled; both the search text and the result list must
        // be present, otherwise the intent is ignored.
        if ("com.example.vskfiretv.ACTION_SEARCH_DISPLAY".equals(intentAction)) {
            String searchText = (String) intent.getSerializableExtra("searchText");
            List<YondooResultModel> searchedMovies =
                    intent.getParcelableArrayListExtra("searchedMovies");

            if (searchText != null && searchedMovies != null) {
                showResults(searchText, searchedMovies);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops any pending or playing trailer whenever the screen leaves the foreground.
        stopTrailer();
    }

    /**
     * Routes by action: the pause action stops the trailer, and every other registered action
     * (style download, screen on) reapplies the style only on API level 24 and above.
     */
    private class StyleReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("ACTION_EPG_PLAYER_PAUSE")) {
                stopMovieTrailer();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                setStyle();
            }
        }
    }

    private void setStyle() {
        // Resource colours are applied first so the screen has a background even when no style
        // model is loaded or it lacks a body or header.
        yfContainer.setBackgroundColor(getResources().getColor(R.color.colorPrimary, getTheme()));
        topHeader.setBackgroundColor(getResources().getColor(R.color.colorActionBackground, getTheme()));

        if (SplashActivity.mStyleModel != null && SplashActivity.mStyleModel.getGlobals() != null) {
            StyleBody styleBody = SplashActivity.mStyleModel.getGlobals().getBody();
            StyleHeader styleHeader = SplashActivity.mStyleModel.getGlobals().getHeader();
            // Body and header are both required; if either is missing the resource colours set
            // above stay.
            if (styleBody != null && styleHeader != null)
                setYFStyle(styleBody, styleHeader);

            StyleWelcome styleWelcome = SplashActivity.mStyleModel.getGlobals().getWelcome();
            if (styleWelcome != null) {
                try {
                    // The welcome title size arrives as text in pixels, so "48px" becomes "48"
                    // before it reaches getCustomFontSize; a missing or non-numeric size is logged
                    // and skipped.
                    String fontSize = styleWelcome.getTitleFontSize().replace("px", "");
                    getCustomFontSize(content_name, fontSize);
                } catch (Exception e) {
                    Logger.e(e);
                }
            }
            // The header menu and toaster styles are applied whenever a globals object exists,
            // even when body or header is missing.
            setHeaderMenuStyle(mHorizontalGridView, "2");
            setHeaderToasterStyle(menuButton, menuSelector);
        } else {
            // With no style model, the style is fetched and setStyle runs again when the fetched
            // style has globals. onRetry does nothing.
            setStyleAgain();
        }
    }

    /**
     * Applies style-model colours, header and logo heights, the poster shadow and fonts.
     * Everything runs in one try, so a parse failure in an early step, such as a bad height, skips
     * every later step.
     */
    private void setYFStyle(StyleBody styleBody, StyleHeader styleHeader) {
        try {
            //region Main Layout
            yfContainer.setBackgroundColor(Color.parseColor(checkValueIsNull(styleBody.getBackgroundColor(), "#002856")));
            // Color.parseColor throws IllegalArgumentException on text that is not a colour, which
            // ends the method at this point.
            topHeader.setBackgroundColor(Color.parseColor(checkValueIsNull(styleHeader.getBackgroundColor(), "#33284282")));
            //endregion Main Layout

            //region Header
            if (!styleHeader.getHeight().isEmpty()) {
                // The height is the first space-separated token with px removed: "90px 0" gives
                // "90", which getViewHeight then scales. Only an empty string falls back to the
                // constant; a null height throws and ends the method.
                topHeader.getLayoutParams().height = getViewHeight(
                        Integer.parseInt(styleHeader.getHeight().split(" ")[0]
                                .replace("px", "")));
            } else {
                topHeader.getLayoutParams().height = getViewHeight(Constants.STATIC_HEADER_HEIGHT);
            }
            //endregion Header

            if (content_image_shadow.getBackground() instanceof LayerDrawable) {
                // A layered background is replaced as a whole by the left-to-right gradient built
                // below.
                LayerDrawable layerDrawable = (LayerDrawable) content_image_shadow.getBackground();
                GradientDrawable gradientDrawable1 = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.topLayer);
                GradientDrawable gradientDrawable2 = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.leftLayer);

                int[] colors1 = new int[]{
                        Color.parseColor(checkValueIsNull(styleBody.getBackgroundColor(), "#002856")),
                        getResources().getColor(R.color.colorTransparent, getTheme()),
                        getResources().getColor(R.color.colorTransparent, getTheme())
                };
                GradientDrawable gradientDrawable1new = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors1);
                gradientDrawable1new.setGradientCenter(0.10f, 0.0f);

                int[] colors2 = new int[]{
                        Color.parseColor(checkValueIsNull(styleBody.getBackgroundColor(), "#002856")),
                        getResources().getColor(R.color.colorTransparent, getTheme()),
                        getResources().getColor(R.color.colorTransparent, getTheme())
                };
                GradientDrawable gradientDrawable2new = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors2);
                // The gradient runs from the body colour on the left through transparent at its
                // centre, so the fade to transparent ends at 15% of the width and the poster
                // blends into the background on its left edge.
                gradientDrawable2new.setGradientCenter(0.15f, 1.0f);

                content_image_shadow.setBackground(gradientDrawable2new);
            } else if (content_image_shadow.getBackground() instanceof GradientDrawable) {
                GradientDrawable gradientDrawable2 = (GradientDrawable) content_image_shadow.getBackground();
                int[] colors2 = new int[]{
                        Color.parseColor(checkValueIsNull(styleBody.getBackgroundColor(), "#002856")),
                        getResources().getColor(R.color.colorTransparent, getTheme()),
                        getResources().getColor(R.color.colorTransparent, getTheme())
                };
                GradientDrawable gradientDrawable2new = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors2);
                gradientDrawable2new.setGradientCenter(0.15f, 1.0f);
                content_image_shadow.setBackground(gradientDrawable2new);
            }

            //region Action Logo
            int logoHeight = Constants.STATIC_LOGO_HEIGHT;
            if (styleHeader.getImageHeight().length() > 0) {
                logoHeight = Integer.parseInt(styleHeader.getImageHeight().split("px")[0]);
            }
            actionLogo.getLayoutParams().height = getViewHeight(logoHeight);
            try {
                List<StyleNavigation> styleNavigation = SplashActivity.mStyleModel.getGlobals().getHeader().getNavigation();

                if (styleNavigation != null)
                    runOnUiThread(() -> loadLogoImage(YFActivity.this, actionLogo, styleNavigation));

            } catch (Exception e) {
                Logger.e(e);
                ExceptionHandler.recordException(e);
            }

            // The body font family is applied to the four detail texts and all six genre buttons,
            // then each button gets the genre style.
            runOnUiThread(() -> {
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
            });
        } catch (Exception e) {
            Logger.e(e);
            ExceptionHandler.recordException(e);
        }
    }

    private void setStyleAgain() {
        APIClient.getStyle(activity, new APIClient.StyleCallback() {
            @Override
            public void onSuccess() {
                // The header menu style is applied even when the fetched model has no globals, in
                // which case setStyle is not called again.
                setHeaderMenuStyle(mHorizontalGridView, "2");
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
        // The lists are static, so once filled they outlive this activity and later instances skip
        // the request; if either is empty the whole landing request is made again.
        if (mAppList.size() > 0 && mAppChannelID.size() > 0)
            return;

        ((MyApplication) getApplication()).apiCallForAppsLanding();
    }

    private void setData() {
        // Extras may be null when the activity is launched without any.
        bundle = getIntent().getExtras();

        setNewButtonStyle(btnWatchNow);
        setNewButtonStyle(btnMoreInfo);
        setNewButtonStyle(btnMyList);

        btnWatchNow.setFocusable(true);
        btnWatchNow.setFocusableInTouchMode(true);
        // Watch Now takes focus first, so the details panel buttons hold focus when the screen
        // opens.
        btnWatchNow.requestFocus();

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenHeight = displaymetrics.heightPixels;
        int screenWidth = displaymetrics.widthPixels;
        int minWidth = getResources().getDimensionPixelSize(R.dimen.yondoo_big_poster_width);
        int minHeight = getResources().getDimensionPixelSize(R.dimen.yondoo_big_poster_height);

        // Integer division happens first: a 1920-pixel width gives 1920 / 100 = 19, times 45 =
        // 855, so the details column is about 45% of the screen width.
        int section1 = Math.round(((screenWidth / 100) * 45));

        // The card, its shadow and the details block are sized from the big-poster dimension
        // resources rather than from the screen metrics.
        videoCardView.setMainContainerDimensions(minHeight, minWidth);
        content_image_shadow.getLayoutParams().height = minWidth;
        content_image_shadow.getLayoutParams().width = minHeight;
        content_details.getLayoutParams().height = minWidth;
        content_details_info.getLayoutParams().width = section1;

        btnWatchNow.setOnClickListener(new OneShotClickListener() {
            @Override
            public void onClicked(View v) {
                // Only a focused YondooResultModel can be played; with nothing selected the click
                // does nothing.
                if (selectedObj != null && selectedObj instanceof YondooResultModel) {
                    try {
                        YondooResultModel resultModel = (YondooResultModel) selectedObj;
                        generateClickEvent("WatchNow", "FreeAccess", resultModel.getTitle());
                        String packageName = resultModel.getGooglePackage();
                        // Amazon devices use the Amazon package name, others the Google one; a
                        // null app model is treated as the provider not being available.
                        if (MasterActivity.checkAmazonDevice(activity))
                            packageName = resultModel.getAmazonPackage();
                        ApplicationAppModel appmodel = fetchAppModelFromPackageName(packageName);
                        String deeplink = resultModel.getVideo();
                        // The checks run in order: an app plus a non-empty link deep-links; a
                        // missing app shows the provider message even when the link is also empty;
                        // otherwise the link is empty. A null link throws, and the catch clears
                        // mAppPause again.
                        if (appmodel != null && deeplink.length() > 0) {
                            MyApplication.mAppPause = true;
                            deepLinkingWinAppModel(appmodel, deeplink, false);
                        } else if (appmodel == null) {
                            String provider = resultModel.getServiceTitle();
                            // A service title such as "Featured On: Service" is shortened to
                            // "Service" before it is formatted into the message.
                            if (provider.contains("Featured On"))
                                provider = provider.replace("Featured On: ", "");
                            showMessageToUser(String.format(Locale.ENGLISH,
                                    getString(R.string.provider_not_found), provider));
                        } else if (deeplink.length() == 0) {
                            showMessageToUser(R.string.deep_linking_blank_url);
                        }
                    } catch (Exception e) {
                        MyApplication.mAppPause = false;
                        Logger.e(e);
                        ExceptionHandler.recordException(e);
                    }
                }
            }
        });

        btnMyList.setOnClickListener(new OneShotClickListener() {
            @Override
            public void onClicked(View v) {
                generateClickEvent("My List", "FreeAccess");
                // My List only records the click and shows a coming-soon message.
                showMessageToUser(R.string.coming_soon);
            }
        });

        btnMoreInfo.setOnClickListener(new OneShotClickListener() {
            @Override
            public void onClicked(View v) {
                // More Info opens the details screen with the selected title's id and provider,
                // and only for a YondooResultModel.
                if (selectedObj != null && selectedObj instanceof YondooResultModel) {
                    generateClickEvent("MoreInfo", "FreeAccess");
                    startActivity(YFDetailsActivity.createIntentYondoo(getApplicationContext(), ((YondooResultModel) selectedObj).getId(), ((YondooResultModel) selectedObj).getProvider()));
                }
            }
        });
    }

    private void Init() {
        //region Main Layout
        yfContainer = findViewById(R.id.yfContainer);
        //endregion Main Layout

        //region Header
        topHeader = findViewById(R.id.topHeader);
        actionLogo = findViewById(R.id.actionLogo);
        menuButton = findViewById(R.id.menuButton);
        menuSelector = findViewById(R.id.menuSelector);
        mHorizontalGridView = findViewById(R.id.widget_grid_view);
        //endregion Header

        mTop = findViewById(R.id.top);
        btnWatchNow = findViewById(R.id.btnWatchNow);
        btnMoreInfo = findViewById(R.id.btnMoreInfo);
        btnMyList = findViewById(R.id.btnMyList);
        videoCardView = findViewById(R.id.videoCardView);
        // When a trailer ends, focus goes back to the view the browse fragment last reported as
        // focused; any error is only logged.
        videoCardView.setVideoListener(new PreviewCardView.VideoListener() {
            @Override
            public void onVideoEnded() {
                isVideoComplete = true;
                try {
                    if (mBrowseFragment != null && mBrowseFragment.getViewFocused() != null) {
                        mBrowseFragment.getViewFocused().requestFocus();
                    }
                } catch (Exception e) {
                    Logger.e(e);
                }
            }
        });
        content_button = findViewById(R.id.content_button);
        content_image_shadow = findViewById(R.id.content_image_shadow);
        content_type = findViewById(R.id.content_type);
        content_name = findViewById(R.id.content_name);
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

        // Moving focus onto any genre button stops the trailer, so a preview does not keep playing
        // while the filters are browsed.
        for (RadioButton radioButton : new RadioButton[]{actionSelector1, actionSelector2, actionSelector3, actionSelector4, actionSelector5, actionSelector6}) {
            radioButton.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus)
                    stopMovieTrailer();
            });
        }

        // Clicks are handled in onClick, which maps each button to a filter position.
        actionSelector1.setOnClickListener(this);
        actionSelector2.setOnClickListener(this);
        actionSelector3.setOnClickListener(this);
        actionSelector4.setOnClickListener(this);
        actionSelector5.setOnClickListener(this);
        actionSelector6.setOnClickListener(this);
    }

    @Override
    public void onItemSelected(Object item, long headerId) {
        // Stored statically so the buttons, onItemClick and radioFilter act on the last focused
        // item even after focus moves off the rows.
        selectedObj = item;

        content_image_shadow.setVisibility(View.VISIBLE);

        // The static card view is cleared by realeseTrailer and onDestroy, so it is looked up
        // again from this layout when missing.
        if (videoCardView == null) {
            videoCardView = findViewById(R.id.videoCardView);
        }

        if (videoCardView != null) {
            videoCardView.setVisibility(View.VISIBLE);
        }

        mTop.setVisibility(View.VISIBLE);

        if (item instanceof YondooResultModel) {

            content_button.setVisibility(View.VISIBLE);
            YondooResultModel yondooResult = (YondooResultModel) item;
            try {
                if (yondooResult != null) {
                    // A failure in building the URL, or a null result, leaves an empty URL, which
                    // the scheduled trailer task skips.
                    videoUrl = generateVideoURLForYondooAccessLanding(yondooResult);
                } else
                    videoUrl = "";
            } catch (Exception e) {
                videoUrl = "";
            }
            Logger.e("videoUrl=" + videoUrl);
            content_type.setText("Featured On: " + ((YondooResultModel) item).getServiceTitle());
            content_info.setMaxLines(3);
            stringDecode(content_info, yondooResult.getOverview());
            stringDecode(content_name, yondooResult.getTitle());
            StringBuilder genre = new StringBuilder();

            // Each genre id is looked up in YFFragment.genreModelLst and only the first matching
            // name is used; ids with no match add nothing.
            if (yondooResult.getGenreIds() != null) {
                for (Integer key : yondooResult.getGenreIds()) {
                    for (int i = 0; i < YFFragment.genreModelLst.size(); i++) {
                        if (YFFragment.genreModelLst.get(i).getId().equals(key)) {
                            genre.append(YFFragment.genreModelLst.get(i).getName()).append(", ");
                            break;
                        }
                    }
                }
            }
            if (yondooResult.getGenres() != null) {
                genre.append(yondooResult.getGenres()).append(", ");
            }

            // Removes only the last comma: names "Action" and "Drama" build "Action, Drama, ",
            // which becomes "Action, Drama " with its trailing space.
            if (genre.length() > 0) {
                genre.deleteCharAt(genre.lastIndexOf(","));
            }

            // A yyyy-MM-dd release date is reduced to its four-digit year; if parsing fails, for
            // example on a null or differently shaped value, the raw value is shown as it is.
            String date = yondooResult.getReleaseDate();
            try {
                String relDate = yondooResult.getReleaseDate();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                Date rDate = sdf.parse(relDate);

                DateFormat dateFormat = new SimpleDateFormat("yyyy");
                date = dateFormat.format(rDate);
            } catch (Exception e) {

            }
            content_other.setText(genre + " | " + date);
            try {
                // The backdrop image is loaded center-cropped with a fade-in into the card's main
                // image view; a failure is only logged.
                ImageLoader.loadImagecenterCrop(this, generateBackDropImageUrl(yondooResult),
                        GenericTransitionOptions.with(R.anim.fade_in), null, videoCardView.getMainImageView());
            } catch (Exception e) {
                Logger.e(e);
            }

            // A title without a trailer URL gets a message telling the user no trailer is
            // available.
            if (yondooResult.getTrailerURL().equalsIgnoreCase("")) {
                showMessageToUser(R.string.movie_trailer_not_available);
            }
        }
    }

    public void playMovieTrailer() {
        // Returns when the current activity reported by getCurrentActivity is a different class,
        // so a late focus event cannot queue a start behind another screen; a null result does not
        // block.
        String currentRunningClass = getCurrentActivity();
        if (currentRunningClass != null && !currentRunningClass.equalsIgnoreCase(YFActivity.class.getCanonicalName())) {
            return;
        }
        // isVideoComplete is reset for the new trailer; the card's end listener sets it again.
        isVideoComplete = false;

        if (movieTrailerFuture != null) {
            movieTrailerFuture.cancel(true);
            movieTrailerFuture = null;
        }

        // One shared single-thread scheduler runs the start task, and only the latest future
        // is kept for cancelling. The task runs off the UI thread three seconds later and reads
        // videoUrl at that moment, so it plays whatever item was selected last.
        movieTrailerFuture = trailerExecutor.schedule(() -> {
            if (videoCardView != null) {
                // An empty URL, as left by onItemSelected when the URL could not be built, skips
                // playback; errors from the card are logged.
                if (!videoUrl.isEmpty()) {
                    try {
                        videoCardView.setVideoUrl(videoUrl, "TopNavYFVideoCardView");
                        videoCardView.startVideo();
                    } catch (Exception e) {
                        Logger.e(e);
                    }
                }
            }
        }, Constants.TIMER_PREVIEW_DELAY, TimeUnit.MILLISECONDS);
    }

    /**
     * Rebuilds the fragment's rows from the selected title's service sections for the given filter
     * position, the same way radioFilter does: position 0 keeps every non-null result, positions 1
     * to 5 keep results whose genre ids match that position.
     */
    @Override
    public void onItemClick(String tag, long headerId, int position, Row row) {
        if (selectedObj != null) {
            int index = 0;
            ArrayObjectAdapter sampleAdapter = new ArrayObjectAdapter(new CustomListRowPresenterNew(this, 0));

            if (selectedObj instanceof YondooResultModel) {
                for (YondooServiceModel yondooServiceList : ((YondooResultModel) selectedObj).getParentSectionSize()) {
                    YondooPresenter mGridPresenter = new YondooPresenter(this);
                    mGridPresenter.setYondooListener(viewFocused -> playMovieTrailer());

                    ArrayObjectAdapter arrayObjectAdapter = new ArrayObjectAdapter(mGridPresenter);
                    for (YondooContentModel res : yondooServiceList.getContent()) {
                        for (YondooResultModel resultModel : res.getResults()) {
                            // Position 0 is the unfiltered view, so the genre checks are skipped.
                            if (position == 0 && resultModel != null) {
                                arrayObjectAdapter.add(resultModel);
                                continue;
                            }
                            try {
                                if (resultModel != null && resultModel.getGenreIds() != null) {
                                    for (Object key : resultModel.getGenreIds()) {

                                        if (key == null) {
                                            continue;
                                        }
                                        // Each genre id matches exactly one filter position. A
                                        // result whose id list repeats a matching id is added once
                                        // per repeat.
                                        int keyGenre = (int) key;
                                        if (keyGenre == 28 && position == 1) {
                                            arrayObjectAdapter.add(resultModel);
                                        } else if (keyGenre == 35 && position == 2) {
                                            arrayObjectAdapter.add(resultModel);
                                        } else if (keyGenre == 18 && position == 3) {
                                            arrayObjectAdapter.add(resultModel);
                                        } else if (keyGenre == 10751 && position == 4) {
                                            arrayObjectAdapter.add(resultModel);
                                        } else if (keyGenre == 10749 && position == 5) {
                                            arrayObjectAdapter.add(resultModel);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Logger.e(e);
                            }
                        }
                    }
                    // A service with no matching results gets no row, and index grows only for
                    // added rows, so header ids stay consecutive from 0: if the second of three
                    // services is empty, the rows get ids 0 and 1.
                    if (arrayObjectAdapter.size() > 0) {
                        HeaderItem gridHeader = new HeaderItem(index, "Most Popular on: " + yondooServiceList.getTitle() + " - Free Access");
                        // The provider and favorites value are packed into the header description
                        // between $ markers, and the shortcut URL goes in the content description.
                        gridHeader.setDescription(yondooServiceList.getProvider() + "$Favorite=" + yondooServiceList.getFavorites() + "$");
                        gridHeader.setContentDescription(yondooServiceList.getShortcutUrl());
                        sampleAdapter.add(index++, new ListRow(gridHeader, arrayObjectAdapter));
                    }
                }
            }

            // The cast assumes yf_container holds a YFFragment; setItems with a null diff callback
            // swaps all rows at once.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.yf_container);
            ((YFFragment) fragment).mRowsAdapter.setItems(sampleAdapter.unmodifiableList(), null);


        }
    }

    /**
     * Back first returns the current row to its first item; only when it is already there, or the
     * lookup fails, does it open FinishActivity.
     */
    @Override
    public void handleOnBackPressed() {
        boolean isBack = false;
        try {
            // Any null or cast failure in the row lookup lands in the catch with isBack still
            // false, so the press falls through to FinishActivity.
            int rowSelectedPosition = mBrowseFragment.getRowsSupportFragment().getSelectedPosition();
            final ListRowPresenter.ViewHolder selectedRowViewHolder =
                    (ListRowPresenter.ViewHolder) mBrowseFragment.getRowsSupportFragment().getRowViewHolder(rowSelectedPosition);

            final int selectedColumn = selectedRowViewHolder.getSelectedPosition();
            isBack = false;
            if (selectedColumn != 0) {
                isBack = true;
                mBrowseFragment.getRowsSupportFragment().setSelectedPosition(rowSelectedPosition, true,
                        new ListRowPresenter.SelectItemViewHolderTask(0));
                // setFirstPosterView runs 200 ms after the selection request to the first item.
                new Handler().postDelayed(() -> {
                    mBrowseFragment.setFirstPosterView();
                }, 200);
            }
        } catch (Exception e) {
            Logger.e(e);
        }
        // A DPAD_DOWN press is sent half a second later on every back press, and it goes through
        // this activity's dispatchKeyEvent.
        new Handler().postDelayed(() -> {
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        }, 500);
        if (!isBack) {
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this);
            Intent openFinish = new Intent(this, FinishActivity.class);
            startActivity(openFinish, options.toBundle());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fade transition replaces the default animation when the screen comes back.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Splits key handling between the header grid, the browse fragment and the details buttons,
     * using oldFocus to remember where focus was at the previous event.
     */
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        final boolean newFocus = mHorizontalGridView.hasFocus();
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.yf_container);
        // Example: with the grid focused, a press passes to default dispatch and sets oldFocus
        // true; the next event also passes, and oldFocus becomes whether the grid still has focus.
        // Otherwise DPAD_DOWN, press or release, goes to the fragment, and an UP press on Watch
        // Now or More Info moves to the header item instead.
        if ((newFocus && event.getAction() == KeyEvent.ACTION_DOWN) || oldFocus) {
            oldFocus = newFocus;
            return super.dispatchKeyEvent(event);
        } else {
            oldFocus = newFocus;
            if (fragment instanceof YFFragment && KeyEvent.KEYCODE_DPAD_DOWN == event.getKeyCode()) {
                return ((YFFragment) fragment).dispatchKeyEvent(event);
            } else if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_DPAD_UP == event.getKeyCode()) {
                View v = this.getCurrentFocus();
                if (v != null && (v.getId() == R.id.btnWatchNow || v.getId() == R.id.btnMoreInfo)) {
                    focusOnWelveTro();
                    return true;
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    private void focusOnWelveTro() {
        // Selects header item "2" in the header grid, the same key setStyle uses for the header
        // menu style.
        setHeaderSelection(mHorizontalGridView, "2");
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // After returning from a request coded 1 or 2, focus goes back to the fragment's last
        // focused view; posting defers the request to a later pass of the UI thread instead of
        // running it inside the result callback.
        if (requestCode == 1 || requestCode == 2) {
            try {
                Fragment f = getSupportFragmentManager().findFragmentById(R.id.yf_container);

                if (f instanceof YFFragment) {
                    ((YFFragment) f).getVerticalGridView().
                            post(() -> {
                                try {
                                    ((YFFragment) f).getViewFocused().requestFocus();
                                } catch (Exception e) {
                                    Logger.e(e);
                                }
                            });
                }
            } catch (Exception e) {
                Logger.e(e);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        final RelativeLayout.LayoutParams yfParams = (RelativeLayout.LayoutParams) findViewById(R.id.yf_container).getLayoutParams();
        yfParams.topMargin = 0;
        // Static trailer state is cleared here so the next instance starts with no player or URL,
        // and mYondooPause goes back to false.
        mYondooPause = false;
        if (videoCardView != null) {
            videoCardView.stopVideo();
        }
        videoUrl = null;
        videoCardView = null;
        try {
            if (styleReceiver != null) {
                unregisterReceiver(styleReceiver);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onClick(View v) {
        // Maps each genre button to a filter position, 0 for All through 5 for Romance, after
        // logging the click; the positions must match the genre table in radioFilter and
        // onItemClick.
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
        }
    }

    private void radioFilter(int position) {
        // Exactly one button is marked selected for a position from 0 to 5; any other value clears
        // all six.
        actionSelector1.setSelected(position == 0);
        actionSelector2.setSelected(position == 1);
        actionSelector3.setSelected(position == 2);
        actionSelector4.setSelected(position == 3);
        actionSelector5.setSelected(position == 4);
        actionSelector6.setSelected(position == 5);

        // With no focused item the buttons change state but the rows stay as they are.
        if (selectedObj != null) {
            int index = 0;
            ArrayObjectAdapter sampleAdapter = new ArrayObjectAdapter(new CustomListRowPresenterNew(this, 0));

            if (selectedObj instanceof YondooResultModel) {
                for (YondooServiceModel yondooServiceList : ((YondooResultModel) selectedObj).getParentSectionSize()) {
                    YondooPresenter mGridPresenter = new YondooPresenter(activity);
                    mGridPresenter.setYondooListener(viewFocused -> playMovieTrailer());

                    ArrayObjectAdapter arrayObjectAdapter = new ArrayObjectAdapter(mGridPresenter);
                    for (YondooContentModel res : yondooServiceList.getContent()) {
                        for (YondooResultModel resultModel : res.getResults()) {
                            if (position == 0 && resultModel != null) {
                                arrayObjectAdapter.add(resultModel);
                                continue;
                            }
                            try {
                                if (resultModel != null && resultModel.getGenreIds() != null) {
                                    for (Object key : resultModel.getGenreIds()) {
                                        if (key == null) {
                                            continue;
                                        }
                                        int keyGenre = (int) key;
                                        // The same genre-id-to-position table as in onItemClick.
                                        if (keyGenre == 28 && position == 1) {
                                            arrayObjectAdapter.add(resultModel);
                                        } else if (keyGenre == 35 && position == 2) {
                                            arrayObjectAdapter.add(resultModel);
                                        } else if (keyGenre == 18 && position == 3) {
                                            arrayObjectAdapter.add(resultModel);
                                        } else if (keyGenre == 10751 && position == 4) {
                                            arrayObjectAdapter.add(resultModel);
                                        } else if (keyGenre == 10749 && position == 5) {
                                            arrayObjectAdapter.add(resultModel);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Logger.e(e);
                            }
                        }
                    }
                    if (arrayObjectAdapter.size() > 0) {
                        HeaderItem gridHeader = new HeaderItem(index, "Most Popular on: " + yondooServiceList.getTitle() + " - Free Access ");
                        gridHeader.setDescription(yondooServiceList.getProvider() + "$Favorite=" + yondooServiceList.getFavorites() + "$");
                        gridHeader.setContentDescription(yondooServiceList.getShortcutUrl());
                        sampleAdapter.add(index++, new ListRow(gridHeader, arrayObjectAdapter));
                    }
                }
            }

            // Replacing the items resets every row the fragment shows; the cast assumes the
            // container holds a YFFragment.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.yf_container);
            ((YFFragment) fragment).mRowsAdapter.setItems(sampleAdapter.unmodifiableList(), null);
        }
    }
}
