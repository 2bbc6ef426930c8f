/*
 * Builds a TV screen that previews tutorial videos. A TutorialsFragment is added as the browse UI
 * and calls notifyItem when an item is selected. notifyItem fills in the poster, title and
 * subtitle and asks playTrailer to schedule the video. That scheduled start is cancelled by
 * stopTrailer, which runs on every new selection, on pause, on back, on destroy and on a
 * player-pause broadcast. setStyle applies colours, fonts, header sizes and preview margins from
 * SplashActivity.mStyleModel, and fetches the style first when that model is still null.
 */
package com.welvetro.access.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.Row;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.welvetro.access.ImageLoader;
import com.welvetro.access.R;
import com.welvetro.access.comman.Constants;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.comman.MyApplication;
import com.welvetro.access.fragment.TutorialsFragment;
import com.welvetro.access.model.style.StyleBody;
import com.welvetro.access.model.style.StyleHeader;
import com.welvetro.access.model.style.StyleTutorials;
import com.welvetro.access.model.style.navigation.StyleNavigation;
import com.welvetro.access.model.tutorials.Item;
import com.welvetro.access.network.APIClient;
import com.welvetro.access.preference.AppPreferences;
import com.welvetro.access.presenter.CustomRowHeaderPresenter;
import com.welvetro.access.videocard.VideoCardView;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TutorialsActivity extends MasterActivity implements TutorialsFragment.OnBrowseRowListener, CustomRowHeaderPresenter.OnHeaderRowListener {

    /**
     * Written by notifyItem and read later by movieTrailerRunnable, so the runnable plays
     * whichever item was selected last when the delay runs out.
     */
    public Item mSelectedItem = null;
    public Button btnWatchNow;
    public LinearLayout content_details_info;
    public ImageView content_image_shadow;
    public VideoCardView videoCardView = null;
    private TextView content_type, content_name, content_info;
    private HorizontalGridView mHorizontalGridView;
    private final StateReceiver receiver = new StateReceiver();
    /**
     * Runs on the trailerExecutor thread once the preview delay has passed. It checks for nulls
     * again because the selection or view may have changed since it was scheduled.
     */
    private final Runnable movieTrailerRunnable = () -> {
        if (videoCardView != null && mSelectedItem != null) {
            videoCardView.setVideoUrl(mSelectedItem.getVideo(), "TutorialVideoCardView");
            videoCardView.startVideo();
        }
    };
    /**
     * Holds only the most recent scheduled start, so stopTrailer can cancel it. playTrailer
     * replaces it each time.
     */
    private ScheduledFuture tutorialTrailerFuture = null;
    /**
     * Uses a single thread, so scheduled starts run one after another. onDestroy shuts it down.
     */
    private final ScheduledExecutorService trailerExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * True only between onResume and onPause. playTrailer checks it so no video is scheduled while
     * the screen is not in front.
     */
    private boolean isRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        generateScreenOpen("Tutorial", this.getClass().getSimpleName());
        setContentView(R.layout.activity_tutorials);

        // Both filters go to the same receiver, but onReceive only acts on the pause action.
        // Screen-on broadcasts arrive but do nothing there.
        registerBroadcastReceiver(this, receiver, new IntentFilter("ACTION_EPG_PLAYER_PAUSE"));
        registerBroadcastReceiver(this, receiver, new IntentFilter(Intent.ACTION_SCREEN_ON));

        // Init must run before setStyle, because setStyle reads content_image_shadow,
        // videoCardView and mHorizontalGridView, which Init assigns.
        Init();
        setStyle();
        setData();

        // When the activity is recreated, the fragment manager restores the fragment itself.
        // Adding one only on a fresh start avoids a second copy.
        if (savedInstanceState == null) {
            TutorialsFragment mBrowseFragment = new TutorialsFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, mBrowseFragment).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isRunning = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isRunning = false;
        // Cancels any pending start and stops a playing preview, since isRunning now blocks a new
        // one.
        stopTrailer();
    }

    /**
     * Sets the default theme colours first, then overwrites them from the style model when it and
     * its parts are present. If the model is null, it fetches the style and calls itself again on
     * success; retries are ignored.
     */
    private void setStyle() {
        findViewById(R.id.container).setBackgroundColor(getResources().getColor(R.color.colorPrimary, getTheme()));
        findViewById(R.id.topHeader).setBackgroundColor(getResources().getColor(R.color.colorActionBackground, getTheme()));
        if (SplashActivity.mStyleModel != null) {

            if (SplashActivity.mStyleModel.getGlobals() != null) {
                StyleBody styleBody = SplashActivity.mStyleModel.getGlobals().getBody();
                StyleHeader styleHeader = SplashActivity.mStyleModel.getGlobals().getHeader();

                if (styleBody != null && styleHeader != null) {
                    View topHeader = findViewById(R.id.topHeader);
                    findViewById(R.id.container).setBackgroundColor(Color.parseColor(checkValueIsNull(styleBody.getBackgroundColor(), "#002856")));
                    topHeader.setBackgroundColor(Color.parseColor(checkValueIsNull(styleHeader.getBackgroundColor(), "#33284282")));

                    // The header is hidden first. It becomes visible only in the
                    // WelveTro-franchise branch, and only after its height parses.
                    topHeader.setVisibility(View.GONE);
                    if (styleHeader.getHeight().length() > 0) {

                        if (MyApplication.isWelveTroFranchise(AppPreferences.loadProvision(this).getFranchise(),
                                MyApplication.getSelectedSkinId(), MyApplication.getSelectedSkinLayout().trim())) {
                            // Takes the first space-separated token and strips "px", e.g. "80px 0"
                            // gives 80, before scaling. A non-numeric value is logged and the header
                            // stays hidden.
                            String headerHeight = styleHeader.getHeight().split(" ")[0].replace("px", "");
                            try {
                                topHeader.getLayoutParams().height = getViewHeight(Float.parseFloat(headerHeight));
                                topHeader.setVisibility(View.VISIBLE);
                            } catch (NumberFormatException e) {
                                Logger.e(e);
                            }
                        }
                    }

                    if (styleHeader.getImageHeight().length() > 0) {
                        // The text before the first "px" must be an integer, e.g. "40px" gives 40,
                        // which getViewHeight then scales.
                        String headerImageHeight = styleHeader.getImageHeight().split("px")[0];
                        int imageHeight = Integer.parseInt(headerImageHeight);
                        (findViewById(R.id.actionLogo)).getLayoutParams().height = getViewHeight(imageHeight);
                    }

                    try {
                        List<StyleNavigation> styleNavigation = SplashActivity.mStyleModel.getGlobals().getHeader().getNavigation();
                        if (styleNavigation != null) {
                            // runOnUiThread runs the block at once when already on the UI thread
                            // and posts it otherwise. This keeps the logo load on the UI thread
                            // whichever thread re-enters setStyle.
                            runOnUiThread(() -> loadLogoImage(TutorialsActivity.this, (ImageView) findViewById(R.id.actionLogo), styleNavigation));
                        }
                    } catch (Exception e) {
                        Logger.e(e);
                    }

                    // Replaces the shadow with a left-to-right gradient: the body background
                    // colour, then transparent twice. The centre at 0.15 makes it fade to
                    // transparent about 15% across. Any other kind of background is left
                    // unchanged.
                    if (content_image_shadow.getBackground() instanceof LayerDrawable) {
                        GradientDrawable transparentEndDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                                new int[]{Color.parseColor(checkValueIsNull(styleBody.getBackgroundColor(), "#002856")), getResources().getColor(R.color.colorTransparent, getTheme()),
                                        getResources().getColor(R.color.colorTransparent, getTheme())});

                        transparentEndDrawable.setGradientCenter(0.15F, 1);
                        content_image_shadow.setBackground(transparentEndDrawable);
                    } else if (content_image_shadow.getBackground() instanceof GradientDrawable) {
                        GradientDrawable transparentEndDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                                new int[]{Color.parseColor(checkValueIsNull(styleBody.getBackgroundColor(), "#002856")), getResources().getColor(R.color.colorTransparent, getTheme()),
                                        getResources().getColor(R.color.colorTransparent, getTheme())});

                        transparentEndDrawable.setGradientCenter(0.15F, 1);
                        content_image_shadow.setBackground(transparentEndDrawable);
                    }
                }

                // These run whenever globals exist, even if body or header is missing.
                setHeaderMenuStyle(mHorizontalGridView, "2");
                setHeaderToasterStyle((ImageView) findViewById(R.id.menuButton), findViewById(R.id.menuSelector));
            }

            StyleTutorials tutorials = SplashActivity.mStyleModel.getTutorials();
            if (tutorials != null) {
                getCustomFont(content_type, tutorials.getHeading2FontFamily());
                getCustomFontSize(content_type, tutorials.getHeading2FontSize());
                getCustomFontColor(content_type, tutorials.getHeading2FontColor());

                getCustomFont(content_name, tutorials.getHeading1FontFamily());
                getCustomFontSize(content_name, tutorials.getHeading1FontSize());
                getCustomFontColor(content_name, tutorials.getHeading1FontColor());

                getCustomFont(content_info, tutorials.getTextFontFamily());
                getCustomFontSize(content_info, tutorials.getTextFontSize());
                getCustomFontColor(content_info, tutorials.getTextFontColor());

                getCustomFont(btnWatchNow, tutorials.getActionFontFamily());
                getCustomFontSize(btnWatchNow, tutorials.getActionFontSize());
                getCustomFontColor(btnWatchNow, tutorials.getActionFontColor());

                // A blank action message keeps the button text from the layout.
                if (tutorials.getActionTextMessage().trim().length() > 0) {
                    stringDecode(btnWatchNow, tutorials.getActionTextMessage());
                }
                // Each margin is parsed by getMarginSize into whole pixels, with no scaling, and
                // applied to the preview container. Any exception in this block is logged and
                // leaves the layout margins as they were.
                try {
                    String preview_left_margin = tutorials.getPreview_left_margin();
                    String preview_right_margin = tutorials.getPreview_right_margin();
                    String preview_top_margin = tutorials.getPreview_top_margin();
                    String preview_bottom_margin = tutorials.getPreview_bottom_margin();

                    int preview_left_margin_int = getMarginSize(preview_left_margin);
                    int preview_right_margin_int = getMarginSize(preview_right_margin);
                    int preview_top_margin_int = getMarginSize(preview_top_margin);
                    int preview_bottom_margin_int = getMarginSize(preview_bottom_margin);

                    RelativeLayout parentView = findViewById(R.id.layVideoCardViewContainer);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) parentView.getLayoutParams();
                    layoutParams.setMargins(preview_left_margin_int, preview_top_margin_int, preview_right_margin_int, preview_bottom_margin_int);
                    parentView.setLayoutParams(layoutParams);
                    videoCardView.setBackgroundColor(getResources().getColor(R.color.colorTransparent, getTheme()));

                } catch (Exception e) {
                    Logger.e(e);
                }

            }

        } else {
            APIClient.getStyle(activity, new APIClient.StyleCallback() {
                @Override
                public void onSuccess() {
                    setStyle();
                }

                @Override
                public void onRetry(int retryCount) {

                }

            });
        }
    }

    /**
     * Takes the first space-separated token, strips "px" and truncates toward zero. For example,
     * "12.7px 0" gives 12, an empty string gives 0, and a non-numeric token is logged and gives 0.
     */
    public int getMarginSize(String mMarginValue) {
        if (mMarginValue.length() > 0) {
            String[] mMarginArray = mMarginValue.split(" ");
            float mMarginValueFloat;
            try {
                mMarginValueFloat = Float.parseFloat(mMarginArray[0].replace("px", ""));
            } catch (NumberFormatException e) {
                Logger.e(e);
                mMarginValueFloat = 0;
            }
            return (int) mMarginValueFloat;

        }
        return 0;
    }

    /**
     * Looks up the views and sizes the preview card, its shadow, its container and the details row
     * to the same poster dimension resources. It also sets the info column to 45% of the screen
     * width.
     */
    private void Init() {

        btnWatchNow = findViewById(R.id.btnWatchNow);
        // The button is not focusable, so remote-control focus stays in the browse fragment.
        btnWatchNow.setFocusable(false);
        btnWatchNow.setFocusableInTouchMode(false);

        content_type = findViewById(R.id.content_type);
        content_name = findViewById(R.id.content_name);
        content_info = findViewById(R.id.content_info);
        content_details_info = findViewById(R.id.content_details_info);
        videoCardView = findViewById(R.id.videoCardView);

        content_image_shadow = findViewById(R.id.content_image_shadow);
        RelativeLayout parentView = findViewById(R.id.layVideoCardViewContainer);

        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;

        // Each dimension is taken from the resource exactly as named here, and the pair is then
        // used for every preview-related view below.
        int height = getResources().getDimensionPixelSize(R.dimen.yondoo_big_poster_width);
        int width = getResources().getDimensionPixelSize(R.dimen.yondoo_big_poster_height);
        // 45% of the screen width, e.g. 1920 gives 864.
        int detailsInfoWidth = Math.round((float) screenWidth / 100.0f * 45.0f);
        videoCardView.setMainContainerDimensions(width, height);

        (content_image_shadow).getLayoutParams().height = height;
        (content_image_shadow).getLayoutParams().width = width;

        parentView.getLayoutParams().width = width;
        parentView.getLayoutParams().height = height;

        findViewById(R.id.content_details).getLayoutParams().height = height;
        content_details_info.getLayoutParams().width = detailsInfoWidth;

        mHorizontalGridView = findViewById(R.id.widget_grid_view);
    }

    private void setData() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        // Recomputes the same 45% width as Init, e.g. 1280 gives 576.
        content_details_info.getLayoutParams().width = Math.round((float) screenWidth / 100.0f * 45.0f);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any scheduled start first. shutdownNow then stops the executor so nothing else is
        // scheduled on it.
        stopTrailer();
        trailerExecutor.shutdownNow();
        // Any exception from unregistering is logged and not rethrown, so destruction goes on.
        try {
            if (receiver != null) {
                unregisterReceiver(receiver);
            }
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    // Preview starts
    public void notifyItem(Item mSelectedItem) {

        // Sets the item first so the trailer runnable scheduled at the end reads this item.
        this.mSelectedItem = mSelectedItem;
        RequestOptions requestOptions = new RequestOptions().placeholder(R.drawable.ic_action_no_poster_vertical).diskCacheStrategy(DiskCacheStrategy.ALL);
        try {
            // A failure to load the poster is logged and does not stop the text and trailer
            // updates below.
            ImageLoader.loadImagecenterCrop(activity, mSelectedItem.getPoster(), GenericTransitionOptions.with(R.anim.fade_in), requestOptions, videoCardView.getMainImageView());
        } catch (Exception e) {
            Logger.e(e);
        }
        stringDecode(content_info, mSelectedItem.getSubtitle());
        stringDecode(content_name, mSelectedItem.getTitle());
        stringDecode(content_type, "Tutorials");
        playTrailer();
    }

    /**
     * Always cancels the previous start before scheduling, so moving quickly through items plays
     * only the last one. That one plays after Constants.TIMER_PREVIEW_DELAY milliseconds.
     */
    public void playTrailer() {
        stopTrailer();
        if (isRunning) {
            tutorialTrailerFuture = trailerExecutor.schedule(movieTrailerRunnable, Constants.TIMER_PREVIEW_DELAY, TimeUnit.MILLISECONDS);
        }
    }

    public void stopTrailer() {
        if (tutorialTrailerFuture != null) {
            // The true argument interrupts the executor thread if the runnable is already running.
            tutorialTrailerFuture.cancel(true);
        }
        if (videoCardView != null) {
            videoCardView.stopVideo();
        }
    }

    @Override
    public void onItemSelected(Object item, long row) {
        content_image_shadow.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemClick(String HeaderTitle, long HeaderId, int rowPosition, Row currentHeaderrow) {

    }

    @Override
    public void handleOnBackPressed() {
        // Stops this screen's preview, sets SubscriptionActivity.isRequiredToPause, and calls
        // YFActivity's static stopTrailer before closing.
        stopTrailer();
        SubscriptionActivity.isRequiredToPause = true;
        YFActivity.stopTrailer();
        finish();
    }

    private class StateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Compares without regard to case. The screen-on action does not match, so it is
            // ignored here.
            if (intent.getAction().equalsIgnoreCase("ACTION_EPG_PLAYER_PAUSE")) {
                stopTrailer();
            }
        }
    }
}
