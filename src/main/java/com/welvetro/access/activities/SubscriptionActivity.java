package com.welvetro.access.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.VerticalGridView;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welvetro.access.EPGHelper;
import com.welvetro.access.R;
import com.welvetro.access.comman.ExceptionHandler;
import com.welvetro.access.comman.ExoPlayUtils;
import com.welvetro.access.comman.Loader;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.comman.PlayerErrorHandler;
import com.welvetro.access.comman.PlayerRecoveryCallback;
import com.welvetro.access.comman.SearchChannelNumberHelper;
import com.welvetro.access.comman.StillWatchFeatureHelper;
import com.welvetro.access.model.epg.ChannelDataModel;
import com.welvetro.access.model.epg.ChannelEvent;
import com.welvetro.access.model.epg.StreamDataModel;
import com.welvetro.access.model.playlist.PlaylistChannel;
import com.welvetro.access.model.style.StyleBody;
import com.welvetro.access.model.style.StyleHeader;
import com.welvetro.access.model.style.StyleProgramguide;
import com.welvetro.access.model.style.navigation.StyleNavigation;
import com.welvetro.access.model.subscription.SubscriptionModel;
import com.welvetro.access.network.APIClient;
import com.welvetro.access.preference.AppPreferences;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class SubscriptionActivity extends MasterActivity {
    /**
     * Static state is shared between instances of this screen and with other classes;
     * channelDataModel1 and channelEvent1 pair with player 1.
     */
    public static boolean isPause = false;
    public static PlaylistChannel subscriptionPlaylist;
    public static ChannelDataModel channelDataModel, channelDataModel1;
    public static ChannelEvent channelEvent, channelEvent1;
    public static boolean isRequiredToPause = true;
    public RecyclerView hgvSmallTimebar;
    public TextView txtChannelDescription, txtChannelGenre, txtChannelInfo, txtChannelTitle;
    public RelativeLayout nfContainer1, nfContainer2;
    public HorizontalGridView horizontalGridView;
    public TextView nfChannelName1, nfChannelName2;
    public TextView nfChannelSubscribed1, nfChannelSubscribed2;
    public TextView txtVideoTitle1, txtVideoTitle2, txtVideoTitle3, txtVideoTitle4, txtVideoTitle5, txtVideoTitle6, txtVideoTitle7;
    public PlayerView mPlayerView1, mPlayerView2, mPlayerView3, mPlayerView4, mPlayerView5, mPlayerView6, mPlayerView7;
    public VerticalGridView rcvSmallGuide;
    public Loader loading1, loading2, loading3, loading4, loading5, loading6, loading7;
    public TextView mTxtChannelChanger;
    public SubscriptionModel subscriptionModel;
    protected EPGHelper epgHelper;
    public TextView txtProgramTime;
    public TextView txtExpand;
    public ImageView btnExpand;
    public ImageView eventPoster;
    private LinearLayout topHeader;
    public ImageView imgChannelLogo;
    public TextView txtChannelCast;
    public TextView txtChannelWTVE;
    public String videoChannelID, videoChannelID1;
    private final EPGDataReceiver epgDataReceiver = new EPGDataReceiver();
    private final StillWatchFeatureHelper watchFeatureHelper = new StillWatchFeatureHelper(this);
    private ExoPlayUtils exoPlayUtils;
    private String videoUrl;
    private String videoUrl1;
    private ExoPlayer mPlayer1, mPlayer2, mPlayer3, mPlayer4, mPlayer5, mPlayer6, mPlayer7;
    private DefaultTrackSelector mTrackSelector;
    private PlayerErrorHandler player1ErrorHandler, player2ErrorHandler;
    public boolean isFocusOnEPG = false;
    private boolean is4HoursEPGDownloaded = false;
    private View layGuideContainer = null;

    /**
     * Without a search helper, OK is reported as not handled so the key is not swallowed.
     */
    public boolean handleOKForChannelSearch() {
        if (searchChannelNumberHelper != null) {
            return searchChannelNumberHelper.handleOKForChannelSearch();
        }
        return false;
    }

    public void startWatchHandler() {
        watchFeatureHelper.startHandler();
    }

    private final Runnable mUpdateClockTask = this::getCurrentDateTime;
    private ScheduledExecutorService scheduledExecutorService = null;
    private float player1Volume = -1.0f, player2Volume = -1.0f;
    private SearchChannelNumberHelper searchChannelNumberHelper = null;
    private long mLastKeyDownTime;
    private RelativeLayout subscriptionContainer;
    private LinearLayout expandContainer, programTimeContainer;
    private TextView currentTime;
    private LinearLayout androidtvLayout;
    private LinearLayout amazonLayout;
    private final View.OnKeyListener onKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            try {
                // Only key-down events are handled, so each press acts once and the matching
                // key-up passes through untouched.
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                startWatchHandler();
                if (keyCode == KeyEvent.KEYCODE_BACK)
                    handleOnBackPressed();
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    if (v.getId() == R.id.player1) {
                        horizontalGridView.setFocusable(true);
                        horizontalGridView.setFocusableInTouchMode(true);
                        horizontalGridView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                        horizontalGridView.requestFocus();
                        setHeaderSelection(horizontalGridView, "3");
                    }
                }
                // OK is consumed only when the channel search handles it; otherwise it falls back
                // to normal focus handling.
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
                    return handleOKForChannelSearch();
                if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) && (v.equals(btnExpand))) {
                    try {
                        // Player setting 1 means the focused stream is channelDataModel1; any
                        // other value uses channelDataModel. The EPG focus is reset to that
                        // channel.
                        if (AppPreferences.loadPlayer(activity) == 1)
                            epgHelper.resetEPGFocus(channelDataModel1.getChannelId());
                        else
                            epgHelper.resetEPGFocus(channelDataModel.getChannelId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Every other key, including Back, returns false so default focus movement still runs
            // after the side effects above.
            return false;
        }
    };
    private boolean isAPICalled = false;
    private ChannelEvent currentEvent = null;
    private int currentEventIndex = -1;
    private boolean isgetSubscriptionChannelCalled = false;
    /**
     * Recovery for player 1, which always plays channelDataModel1. Player 2's callback uses
     * channelDataModel, so the two must not be swapped.
     */
    private final PlayerRecoveryCallback player1RecoveryCallback = new PlayerRecoveryCallback() {
        @Override
        public void onRetryPrepare() {
            if (mPlayer1 != null) {
                mPlayer1.prepare();
                mPlayer1.play();
            }
        }

        @Override
        public void onReloadMedia() {
            // Stops the old stream before a freshly built media source replaces it, then prepares
            // and plays through onRetryPrepare.
            mPlayer1.stop();
            StreamDataModel streamDataModel = getStreamData(channelDataModel1.getChannelId());
            MediaItem mediaItem = exoPlayUtils.createMediaItem(getEdgeCacheUrl(streamDataModel),
                    channelDataModel1.getChannelName(), streamDataModel.getEncryption_url(),
                    streamDataModel.getDrm_platform());
            mPlayer1.setMediaSource(exoPlayUtils.createMediaSource(mediaItem));
            onRetryPrepare();
        }

        @Override
        public void onRecreatePlayer() {
            // A recreated player has no media and no view. It is released, rebuilt and reattached
            // to mPlayerView1 before the stream is loaded again.
            releasePlayer1();
            initializePlayer1();
            mPlayerView1.setPlayer(mPlayer1);
            onReloadMedia();
        }

        @Override
        public void onFatalError(PlaybackException error) {
            mPlayer1.stop();
            mPlayer1.clearMediaItems();
            String detail = "-";
            MediaItem currentItem = mPlayer1.getCurrentMediaItem();
            if (currentItem != null) {
                detail = channelDataModel1.toString();
                detail = detail + "\n StreamData=" + getStreamData(channelDataModel1.getChannel_id());
            }
            Logger.e("Subscription Player1 Error: " + detail);
            setCustomeFieldCrashlytics(FirebaseCrashlytics.getInstance(), "Subscription Activity Player1", detail, SubscriptionActivity.this);
            FirebaseCrashlytics.getInstance().recordException(error);
        }
    };
    private final PlayerRecoveryCallback player2RecoveryCallback = new PlayerRecoveryCallback() {
        @Override
        public void onRetryPrepare() {
            if (mPlayer2 != null) {
                mPlayer2.prepare();
                mPlayer2.play();
            }
        }

        @Override
        public void onReloadMedia() {
            mPlayer2.stop();
            StreamDataModel streamDataModel = getStreamData(channelDataModel.getChannelId());
            MediaItem mediaItem = exoPlayUtils.createMediaItem(getEdgeCacheUrl(streamDataModel),
                    channelDataModel.getChannelName(), streamDataModel.getEncryption_url(),
                    streamDataModel.getDrm_platform());
            mPlayer2.setMediaSource(exoPlayUtils.createMediaSource(mediaItem));
            if (mPlayer2 != null) {
                mPlayer2.setPlayWhenReady(true);
                mPlayer2.prepare();
            }
        }

        @Override
        public void onRecreatePlayer() {
            // Same rebuild order as player 1: release, initialise, attach to mPlayerView2, then
            // reload the stream.
            releasePlayer2();
            initializePlayer2();
            mPlayerView2.setPlayer(mPlayer2);
            onReloadMedia();
        }

        @Override
        public void onFatalError(PlaybackException error) {
            mPlayer2.stop();
            mPlayer2.clearMediaItems();
            String detail = "-";
            MediaItem currentItem = mPlayer2.getCurrentMediaItem();
            if (currentItem != null) {
                detail = channelDataModel.toString();
                detail = detail + "\n StreamData=" + getStreamData(channelDataModel.getChannel_id());
            }
            Logger.e("Subscription Player2 Error: " + detail);
            setCustomeFieldCrashlytics(FirebaseCrashlytics.getInstance(), "Subscription Activity Player2", detail, SubscriptionActivity.this);
            FirebaseCrashlytics.getInstance().recordException(error);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each player gets its own error handler bound to its own recovery callback, created
        // before any view setup.
        player1ErrorHandler = new PlayerErrorHandler(player1RecoveryCallback);
        player2ErrorHandler = new PlayerErrorHandler(player2RecoveryCallback);
        // isPause is static and outlives earlier instances of this screen, so it is cleared on
        // every creation.
        isPause = false;
        generateScreenOpen("EpgGuide", getClass().getSimpleName());
        setContentView(R.layout.activity_subscription);
        exoPlayUtils = new ExoPlayUtils(this);
        // One receiver handles EPG changes, EPG pause requests and screen on/off. Each action is
        // registered with its own filter.
        registerBroadcastReceiver(this, epgDataReceiver, new IntentFilter("ACTION_EPG_CHANGED"));
        registerBroadcastReceiver(this, epgDataReceiver, new IntentFilter("ACTION_EPG_PLAYER_PAUSE"));
        registerBroadcastReceiver(this, epgDataReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        registerBroadcastReceiver(this, epgDataReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));

        searchChannelNumberHelper = new SearchChannelNumberHelper() {
            @Override
            public void searchChannel(int number) {
                mTxtChannelChanger.animate()
                        .alpha(0f)
                        .setDuration(300);
                // Digits in the typed number decide the path. A five-digit entry such as 12345 is
                // a special code, and any other length is a channel number to jump to.
                int length = ("" + number).length();
                if (length == 5) {
                    handleSpecialCode(number);
                } else {
                    try {
                        boolean isChannelFound = epgHelper.jumpToSelectedChannel(number);
                        if (!isChannelFound) {
                            // A number with no matching channel only shows a message; the typed
                            // value is inserted into the localised text.
                            showMessageToUser(String.format(Locale.ENGLISH, getString(R.string.channel_not_found), "" + number));
                        }
                    } catch (Exception e) {
                        Logger.e(e);
                        ExceptionHandler.recordException(e);
                    }
                }
            }


        };

        setSearchChannelNumberHelper(searchChannelNumberHelper, mTxtChannelChanger);
        watchFeatureHelper.setStillWatchFeatureListener(new StillWatchFeatureHelper.StillWatchFeatureListener() {
            @Override
            public void onStillWatching() {
            }

            @Override
            public void onNoUserInput() {
                Logger.e("No Input from user - subscriptionActivity");
                // With no user input for the watch period, the screen is left as if Back was
                // pressed.
                handleOnBackPressed();
            }
        });
        Init();
        setStyle();
        setData();

        // FOCUS_ON of "PLAYER" keeps focus on the player; any other value focuses the EPG. Without
        // the extra, isFocusOnEPG stays false.
        if (getIntent().hasExtra("FOCUS_ON")) {
            isFocusOnEPG = !getIntent().getStringExtra("FOCUS_ON").equals("PLAYER");
        }

        // The text view is passed to the helper again after Init() and setData() have run, so it
        // holds the view reference as it is now.
        searchChannelNumberHelper.setmTxtChannelChanger(mTxtChannelChanger);

        activity.uploadEPGuideLog();
    }


    private void setStyle() {
        Handler handler = new Handler(Looper.getMainLooper());
        // Style parsing runs off the main thread on its own single-thread executor.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                if(SplashActivity.mStyleModel != null) {
                    if (SplashActivity.mStyleModel.getGlobals() != null) {
                        StyleBody styleBody = SplashActivity.mStyleModel.getGlobals().getBody();
                        StyleHeader styleHeader = SplashActivity.mStyleModel.getGlobals().getHeader();
                        StyleProgramguide styleProgramguide = SplashActivity.mStyleModel.getProgramguide();
                        if(styleBody != null && styleHeader != null) {
                            // Views may only be touched on the main thread, so all styling from
                            // this worker is posted back with runOnUiThread.
                            runOnUiThread(() -> {
                                findViewById(R.id.separator).setBackgroundColor(Color.parseColor(MasterActivity.checkValueIsNull(styleBody.getFocusColor(), "#ffffff")));
                                subscriptionContainer.setBackgroundColor(Color.parseColor(MasterActivity.checkValueIsNull(styleBody.getBackgroundColor(), "#002856")));
                                // The eight-digit default is read by Color.parseColor as
                                // #AARRGGBB, so "#33284282" is the colour 284282 at alpha 0x33.
                                topHeader.setBackgroundColor(Color.parseColor(MasterActivity.checkValueIsNull(styleHeader.getBackgroundColor(), "#33284282")));

                                ImageView actionLogo = findViewById(R.id.actionLogo);
                                if(styleHeader.getHeight().length() > 0 && styleHeader.getImageHeight().length() > 0) {
                                    // Height takes the first space-separated token and strips
                                    // "px". For example, "92px 0px" gives "92px", then "92".
                                    String headerHeight = styleHeader.getHeight().split(" ")[0].replace("px", "");
                                    topHeader.getLayoutParams().height = getViewHeight(Integer.parseInt(headerHeight));

                                    // Image height keeps everything before the first "px". For
                                    // example, "60px" gives "60".
                                    int imageHeight = Integer.parseInt(styleHeader.getImageHeight().split("px")[0]);
                                    actionLogo.getLayoutParams().height = getViewHeight(imageHeight);
                                }else {
                                    // Default header and logo heights apply when either style
                                    // height string is empty; both still go through getViewHeight
                                    // like the styled values.
                                    String headerHeight = "92";
                                    topHeader.getLayoutParams().height = getViewHeight(Integer.parseInt(headerHeight));

                                    int imageHeight = 60;
                                    actionLogo.getLayoutParams().height = getViewHeight(imageHeight);
                                }

                                try {
                                    List<StyleNavigation> styleNavigation = SplashActivity.mStyleModel.getGlobals().getHeader().getNavigation();
                                    if (styleNavigation != null) {
                                        loadLogoImage(this, actionLogo, styleNavigation);
                                    }
                                }catch (Exception e) {
                                    Logger.e(e);
                                    ExceptionHandler.recordException(e);
                                }
                                setHeaderMenuStyle(horizontalGridView, "3");
                                getTimebarStyle(expandContainer, styleProgramguide);
                                getTimebarStyle(programTimeContainer, styleProgramguide);
                                getCustomFont(txtExpand, styleProgramguide.getTimebarFontFamily());
                                getCustomFontColor(txtExpand, styleProgramguide.getTimebarTextColor());
                            });
                            // Returning here skips the fallback colours below, so they are applied
                            // only when the styled branch was not taken.
                            return;
                        }
                    }
                }else {
                    // With no style model loaded yet, the style is fetched and this method runs
                    // again on success, so the styled branch can apply on the second pass.
                    APIClient.getStyle(activity, new APIClient.StyleCallback() {
                        @Override
                        public void onRetry(int retryCount) {

                        }
                        @Override
                        public void onSuccess() {
                            setStyle();
                        }
                    });
                }
            }catch (Exception e) {
                Logger.e(e);
                ExceptionHandler.recordException(e);
            }
            // Fallback colours run whenever the early return above was not reached: style missing,
            // globals or body/header missing, an exception, or a style fetch just started. The
            // fetch's onSuccess calls setStyle again and overwrites these defaults.
            handler.post(() -> {
                subscriptionContainer.setBackgroundColor(getResources().getColor(R.color.colorPrimary, getTheme()));
                topHeader.setBackgroundColor(getResources().getColor(R.color.colorActionBackground, getTheme()));
            });
        });

    }

}
