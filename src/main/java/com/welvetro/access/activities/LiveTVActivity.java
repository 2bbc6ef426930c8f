/*
 * Runs the live TV screen. It binds the header views, styles them, and builds a LiveTVHelper on
 * the container whose callbacks lead to the free-access screen, the subscription or
 * no-subscription screen, header focus, or an external app. The helper sits in a static field so
 * that the static release() and the broadcast receiver can stop playback. ownHelper remembers
 * which helper this instance made. Styling uses SplashActivity.mStyleModel when its globals are
 * loaded, and otherwise fetches the style and styles the screen again. Lifecycle callbacks pass
 * pause and resume on to the helper.
 */
package com.welvetro.access.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.leanback.widget.HorizontalGridView;

import com.welvetro.access.LiveTVHelper;
import com.welvetro.access.R;
import com.welvetro.access.comman.Constants;
import com.welvetro.access.comman.DataUtils;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.comman.MyApplication;
import com.welvetro.access.model.livetv.LiveTVButton;
import com.welvetro.access.model.style.StyleBody;
import com.welvetro.access.model.style.StyleHeader;
import com.welvetro.access.model.style.navigation.StyleNavigation;
import com.welvetro.access.network.APIClient;

import java.util.List;

public class LiveTVActivity extends MasterActivity {

    /**
     * Shared by every instance; the most recent onCreate overwrites it, so release() always acts
     * on the newest screen's helper.
     */
    private static LiveTVHelper liveTVHelper;
    /**
     * The helper this instance created, used in onDestroy to tell whether the static field still
     * points at it.
     */
    private LiveTVHelper ownHelper;
    private RelativeLayout livetvContainer;
    private LinearLayout topHeader;
    private ImageView actionLogo;
    private ImageView menuButton;
    private View menuSelector;
    private final PausePlayerReceiver receiver = new PausePlayerReceiver();
    private HorizontalGridView horizontalGridView;

    /**
     * Handles the pause action and screen-off by releasing the player; on screen-off it first
     * closes the watch-feature dialog. ACTION_SCREEN_ON also arrives here but matches neither
     * branch, so it has no effect.
     */
    public class PausePlayerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equals("ACTION_EPG_PLAYER_PAUSE")) {
                    release();
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    Logger.d("Received =>" + intent.getAction());
                    if (liveTVHelper != null && liveTVHelper.getWatchFeatureHelper() != null) {
                        liveTVHelper.getWatchFeatureHelper().closeDialog();
                    }
                    release();
                }
            }
        }
    }

    /**
     * Does nothing until onCreate has assigned a helper, or after onDestroy has cleared it.
     */
    public static void release() {
        if (liveTVHelper != null) liveTVHelper.releasePlayer();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        generateScreenOpen("LiveTV", this.getClass().getSimpleName());
        setContentView(R.layout.activity_livetv);
        registerBroadcastReceiver(this, receiver, new IntentFilter("ACTION_EPG_PLAYER_PAUSE"));
        registerBroadcastReceiver(this, receiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        registerBroadcastReceiver(this, receiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        // Init must run first, because setData, the helper and setStyle all use the views it
        // binds.
        Init();
        setData();
        liveTVHelper = new LiveTVHelper(findViewById(R.id.livetvContainer), this, new LiveTVHelper.LiveTVHelperListener() {
            @Override
            public void launchFreeAccessScreen() {
                Intent i = new Intent(LiveTVActivity.this, YFActivity.class);
                startActivity(i);
                finish();
            }

            @Override
            public void launchEPGGuideScreen() {
                // A subscribed user goes to SubscriptionActivity with focus on the player; anyone
                // else gets the no-subscription screen.
                if (isSubscribed())
                    moveToSubscriptionActivity();
                else openNoSubscriptionScreen();
            }

            @Override
            public void yondooIconFocusChange(boolean hasFocus) {

            }

            @Override
            public void moveFocusUpDirection() {
                setHeaderSelection(horizontalGridView, "3");
            }

            @Override
            public void launchThirdPartyApplication(int category, LiveTVButton liveTVButton) {
                openApplication(liveTVButton);
            }
        });
        ownHelper = liveTVHelper;
        setStyle();
    }

    private void setData() {
        setHeaderMenuStyle(horizontalGridView, "3");
        setHeaderToasterStyle(menuButton, menuSelector);
    }

    private void setStyle() {
        livetvContainer.setBackgroundColor(getResources().getColor(R.color.colorPrimary, getTheme()));
        topHeader.setBackgroundColor(getResources().getColor(R.color.colorActionBackground, getTheme()));
        // A missing model or missing globals triggers a fetch; loaded globals with a null body or
        // header keep the colour-resource backgrounds.
        if (SplashActivity.mStyleModel != null && SplashActivity.mStyleModel.getGlobals() != null) {
            StyleBody styleBody = SplashActivity.mStyleModel.getGlobals().getBody();
            StyleHeader styleHeader = SplashActivity.mStyleModel.getGlobals().getHeader();
            if (styleBody != null && styleHeader != null) {
                setLTVStyle(styleBody, styleHeader);
            }
        } else setLTVStyleAgain();
    }

    private void setLTVStyleAgain() {
        APIClient.getStyle(activity, new APIClient.StyleCallback() {
            @Override
            public void onSuccess() {
                setHeaderMenuStyle(horizontalGridView, "3");
                // setStyle runs again only when globals exist, since otherwise it would call
                // setLTVStyleAgain and fetch again.
                if (SplashActivity.mStyleModel.getGlobals() != null) {
                    setStyle();
                }
            }

            @Override
            public void onRetry(int interval) {

            }
        });
    }

    private void setLTVStyle(StyleBody styleBody, StyleHeader styleHeader) {
        // Each background goes through checkValueIsNull with a hex fallback before
        // Color.parseColor.
        livetvContainer.setBackgroundColor(Color.parseColor(checkValueIsNull(styleBody.getBackgroundColor(), "#002856")));
        topHeader.setBackgroundColor(Color.parseColor(checkValueIsNull(styleHeader.getBackgroundColor(), "#33284282")));
        try {
            if (!styleHeader.getHeight().isEmpty()) {
                // A height like "60px 0" splits on space to "60px", drops "px" to give 60, and
                // then getViewHeight(60) is applied. A value that is not a number throws and is
                // caught below, leaving any sizes already set.
                topHeader.getLayoutParams().height = getViewHeight(Integer.parseInt(styleHeader.getHeight().split(" ")[0].replace("px", "")));
            } else topHeader.getLayoutParams().height = getViewHeight(Constants.STATIC_HEADER_HEIGHT);
            if (!styleHeader.getImageHeight().isEmpty()) {
                // Here the value is split on "px", so "40px" gives 40.
                actionLogo.getLayoutParams().height = getViewHeight(Integer.parseInt(styleHeader.getImageHeight().split("px")[0]));
            } else actionLogo.getLayoutParams().height = getViewHeight(Constants.STATIC_LOGO_HEIGHT);
        } catch (Exception e) {
            Logger.e(e);
        }
        try {
            // This sits in its own try, so a failed height parse does not stop the logo from
            // loading.
            List<StyleNavigation> styleNavigation = SplashActivity.mStyleModel.getGlobals().getHeader().getNavigation();
            if (styleNavigation != null) {
                loadLogoImage(this.activity, actionLogo, styleNavigation);
            }
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    private void moveToSubscriptionActivity() {
        // Clears the chosen channel, sets the channel model index to -1 and turns the filter off,
        // so the subscription screen starts without a selection.
        DataUtils.getInstance().setChannelInfo(null);
        DataUtils.getInstance().setChannelDataModel(-1);
        DataUtils.getInstance().setFilterStatus(false);
        SubscriptionActivity.isRequiredToPause = true;
        startActivity(new Intent(this, SubscriptionActivity.class).putExtra("FOCUS_ON", "PLAYER"));
        finish();
    }

    private void Init() {
        livetvContainer = findViewById(R.id.livetvContainer);
        topHeader = findViewById(R.id.topHeader);
        horizontalGridView = findViewById(R.id.widget_grid_view);
        actionLogo = findViewById(R.id.actionLogo);
        menuButton = findViewById(R.id.menuButton);
        menuSelector = findViewById(R.id.menuSelector);
    }

    @Override
    public void handleOnBackPressed() {
        // Runs the franchise check, then stops playback before the activity finishes.
        MyApplication.checkFranchiseLoadScreen(this);
        release();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) LiveTVActivity.this.unregisterReceiver(receiver);
        if (ownHelper != null) ownHelper.destroy();
        // Clears the static field only if it is still this instance's helper; if a newer
        // LiveTVActivity has stored its own helper, that one is kept.
        if (liveTVHelper == ownHelper) liveTVHelper = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (liveTVHelper != null) liveTVHelper.pause();
    }

    /**
     * Despite its name, this releases the player rather than pausing it, just like the static
     * release().
     */
    public void pause() {
        if (liveTVHelper != null) liveTVHelper.releasePlayer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        // Resumes playback after the fade transition; the helper must survive onPause for this to
        // work.
        if (liveTVHelper != null) liveTVHelper.resume();
    }

    private void openApplication(LiveTVButton liveTVButton) {
        Logger.e("openApplication -> " + liveTVButton);
        // The app-pause flag is set before the external app or store opens.
        MyApplication.mAppPause = true;
        // On Amazon devices the Amazon package and deep link are used, and on others the Google
        // package and deep link. If the app is missing, the matching store page opens.
        if (checkAmazonDevice(this)) {
            if (appInstalledOrNot(liveTVButton.getAmazonPackage())) {
                startAppForAmazon(liveTVButton.getAmazonPackage(), liveTVButton.getDeepLinkAmazon(), null);
            } else moveToAmazonStore(liveTVButton.getAmazonPackage());
        } else {
            if (appInstalledOrNot(liveTVButton.getGooglePackage())) {
                startAppForPlayStore(liveTVButton.getGooglePackage(), liveTVButton.getDeepLink(), null);
            } else moveToPlayStore(liveTVButton.getGooglePackage());
        }
    }
}
