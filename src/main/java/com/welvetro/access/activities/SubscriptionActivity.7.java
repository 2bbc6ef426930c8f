package com.welvetro.access.activities;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.VerticalGridView;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.welvetro.access.EPGHelper;
import com.welvetro.access.comman.DataUtils;
import com.welvetro.access.comman.ExceptionHandler;
import com.welvetro.access.comman.ExoPlayUtils;
import com.welvetro.access.comman.Loader;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.comman.StillWatchFeatureHelper;
import com.welvetro.access.model.epg.ChannelDataModel;
import com.welvetro.access.model.epg.ChannelEvent;
import com.welvetro.access.model.style.StyleBody;
import com.welvetro.access.preference.AppPreferences;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Screen with two playable player views, chosen by the stored player slot (1 or 2), plus an info
 * window and a small EPG guide. It also holds views for players 3 to 7.
 */
public class SubscriptionActivity extends MasterActivity {
    //============ Variable : Subscription Player views  ===============
    private DefaultTrackSelector mTrackSelector;
    private ExoPlayer mPlayer1, mPlayer2;
    public PlayerView mPlayerView1, mPlayerView2, mPlayerView3, mPlayerView4, mPlayerView5, mPlayerView6, mPlayerView7;
    public ImageView imgChannelLogo;
    public TextView txtChannelTitle, txtChannelDescription, txtChannelGenre, txtChannelCast, txtChannelWTVE, txtExpand, mTxtChannelChanger, txtChannelInfo, txtProgramTime;
    public TextView txtVideoTitle1, txtVideoTitle2, txtVideoTitle3, txtVideoTitle4, txtVideoTitle5, txtVideoTitle6, txtVideoTitle7;
    private TextView currentTime;
    public TextView nfChannelName1, nfChannelName2, nfChannelSubscribed1, nfChannelSubscribed2;
    public RelativeLayout nfContainer1, nfContainer2;
    public ImageView btnExpand;
    public RecyclerView hgvSmallTimebar;
    public VerticalGridView rcvSmallGuide;
    public HorizontalGridView horizontalGridView;
    public ImageView eventPoster;
    public Loader loading1, loading2, loading3, loading4, loading5, loading6, loading7;
    private RelativeLayout subscriptionContainer;
    private LinearLayout expandContainer, androidtvLayout, topHeader, programTimeContainer, amazonLayout;

    //============= Variable : Other ================
    private final EPGDataReceiver epgDataReceiver = new EPGDataReceiver();
    private final StillWatchFeatureHelper watchFeatureHelper = new StillWatchFeatureHelper(this);
    public boolean isFocusOnEPG = false;
    private boolean is4HoursEPGDownloaded = false;
    // ================= EPG Data =========================
    protected EPGHelper epgHelper;
    // ====================================================
    private View layGuideContainer = null;
    private ScheduledExecutorService scheduledExecutorService = null;

    /**
     * Static flags shared across instances. isRequiredToPause decides whether onPause releases the
     * players, and isPause is set true on pause and on destroy.
     */
    public static boolean isRequiredToPause = true;
    public static boolean isPause = false;

    //=============== Variable :: EPG data =============
    public static ChannelDataModel channelDataModel;
    public static ChannelEvent channelEvent;
    public static ChannelDataModel channelDataModel1;
    public static ChannelEvent channelEvent1;
    //===================================================

    private void setData() {
        // The value -1 means no channel was requested; it reaches showEPGGrid unchanged when the
        // intent has no "channelId".
        int channelNo = -1;
        if (getIntent().getExtras() != null) {
            if (getIntent().hasExtra("EVENT") && getIntent().hasExtra("CHANNEL")) {
                // The stored player slot decides which static pair receives the intent's event and
                // channel. Any value other than 1 or 2 leaves both pairs unchanged and skips the
                // info window update.
                if (AppPreferences.loadPlayer(activity) == 1) {
                    channelEvent1 = (ChannelEvent) getIntent().getExtras().getSerializable("EVENT");
                    channelDataModel1 = (ChannelDataModel) getIntent().getExtras().getSerializable("CHANNEL");
                    updateInfoWindow(channelDataModel1, channelEvent1);
                } else if (AppPreferences.loadPlayer(activity) == 2) {
                    channelEvent = (ChannelEvent) getIntent().getExtras().getSerializable("EVENT");
                    channelDataModel = (ChannelDataModel) getIntent().getExtras().getSerializable("CHANNEL");
                    updateInfoWindow(channelDataModel, channelEvent);
                }
            }
            // These extras are read only when the intent has extras; otherwise isFocusOnEPG keeps
            // its current value and channelNo stays -1.
            isFocusOnEPG = getIntent().getBooleanExtra("isFocusOnEPG", false);
            channelNo = getIntent().getIntExtra("channelId", -1);
        }
        getCurrentDateTime();

        setHeaderMenuStyle(horizontalGridView, "3");
        ImageView menuButton = findViewById(com.welvetro.access.R.id.menuButton);
        View menuSelector = findViewById(com.welvetro.access.R.id.menuSelector);
        setHeaderToasterStyle(menuButton, menuSelector);

        btnExpand.setImageTintList(ColorStateList.valueOf(getResources().getColor(com.welvetro.access.R.color.colorMidGray, getTheme())));
        btnExpand.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (SplashActivity.mStyleModel != null) {
                        if (SplashActivity.mStyleModel.getGlobals() != null) {
                            StyleBody styleBody = SplashActivity.mStyleModel.getGlobals().getBody();
                            if (styleBody != null)
                                btnExpand.setImageTintList(ColorStateList.valueOf(Color.parseColor(checkValueIsNull(styleBody.getFocusColor(), "#ec7a08"))));
                            else
                                btnExpand.setImageTintList(ColorStateList.valueOf(getResources().getColor(com.welvetro.access.R.color.colorAccent, getTheme())));
                        }
                    } else
                        btnExpand.setImageTintList(ColorStateList.valueOf(getResources().getColor(com.welvetro.access.R.color.colorAccent, getTheme())));
                    highlightSelectedPlayer();
                } else {
                    btnExpand.setImageTintList(ColorStateList.valueOf(getResources().getColor(com.welvetro.access.R.color.colorMidGray, getTheme())));
                }
            }
        });
        btnExpand.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                epgHelper.expandPlayer();
            }
        });

        // The guide grids are emptied before a new EPGHelper is built, so no adapter from an
        // earlier run stays attached.
        hgvSmallTimebar.setAdapter(null);
        rcvSmallGuide.setAdapter(null);
        // This flag is the inverse of the stored "isSingleDayDataDownloaded" preference, so it is
        // true whenever that preference reads false.
        is4HoursEPGDownloaded = !AppPreferences.getBoolean(activity, "isSingleDayDataDownloaded");
        // layGuideContainer comes from Init; if Init has not run, null is passed here.
        epgHelper = new EPGHelper(activity, hgvSmallTimebar, rcvSmallGuide, layGuideContainer, findViewById(com.welvetro.access.R.id.layGuideProgress));
        epgHelper.setIs4HoursEPGDownloaded(is4HoursEPGDownloaded);
        epgHelper.setEpgListener(new EPGHelper.EPGListener() {
            @Override public void onFocusLost() {
                int player = AppPreferences.loadPlayer(activity);

                // Both player views are made focusable again before focus returns. Slot 1 gets
                // player 1, and every other value gets player 2.
                mPlayerView1.setFocusable(true);
                mPlayerView1.setFocusableInTouchMode(true);
                mPlayerView2.setFocusable(true);
                mPlayerView2.setFocusableInTouchMode(true);
                if (player == 1) {
                    mPlayerView1.requestFocus();
                } else {
                    mPlayerView2.requestFocus();
                }
            }

            @Override public void onEventDoubleClicked(ChannelDataModel channelDataModel, ChannelEvent eventModel) {
                moveToFullScreenEPG(eventModel, channelDataModel);
            }

            @Override
            public void onEventSelected(ChannelDataModel channelDataModel, ChannelEvent eventModel) {
                int player = AppPreferences.loadPlayer(activity);
                updateChannel(player, channelDataModel, eventModel);
            }

            @Override public void onEPGUpdate() {
                updatePlayerInfoOffline();
            }

            @Override public void onFocusGain() {
                highlightSelectedPlayer();
            }

            @Override public void expandPlayer() {
                try {
                    int player = AppPreferences.loadPlayer(activity);
                    // Slot 1 expands with the "1" pair and slot 2 with the unsuffixed pair. Other
                    // values do nothing, and any exception is logged and recorded instead of
                    // thrown.
                    if (player == 1) {
                        moveToFullScreenEPG(channelEvent1, channelDataModel1);
                    } else if (AppPreferences.loadPlayer(activity) == 2) {
                        moveToFullScreenEPG(channelEvent, channelDataModel);
                    }
                } catch (Exception e) {
                    Logger.e(e);
                    ExceptionHandler.recordException(e);
                }
            }

            @Override public void onUpdateMetaData(ChannelDataModel channelDataModel, ChannelEvent eventModel) {
                // The helper's current event is updated before the info window, so both show the
                // same event.
                epgHelper.setCurrentEvent(eventModel);
                updateInfoWindow(channelDataModel, eventModel);
            }

            @Override public void setCurrentEventIndex(int currentEventIndex) {
                epgHelper.setCurrentEventIndex(currentEventIndex);
            }

            @Override public void onSearchChannelNumber() {
                handleOKForChannelSearch();
            }
        });
        epgHelper.showEPGGrid(false, channelNo);
        // One key listener handles the two player views, the expand button and the header grid.
        mPlayerView1.setOnKeyListener(onKeyListener);
        mPlayerView2.setOnKeyListener(onKeyListener);
        btnExpand.setOnKeyListener(onKeyListener);
        horizontalGridView.setOnKeyListener(onKeyListener);
    }

    /**
     * Binds and styles the views. It must run before setData, which reads btnExpand, the guide
     * grids, layGuideContainer and the player views without null checks.
     */
    private void Init() {
        subscriptionContainer = findViewById(com.welvetro.access.R.id.subscriptionContainer);
        topHeader = findViewById(com.welvetro.access.R.id.topHeader);
        txtExpand = findViewById(com.welvetro.access.R.id.txtExpand);
        mTxtChannelChanger = findViewById(com.welvetro.access.R.id.txtChannelChanger);
        amazonLayout = findViewById(com.welvetro.access.R.id.amazonLayout);
        androidtvLayout = findViewById(com.welvetro.access.R.id.androidtvLayout);
        horizontalGridView = findViewById(com.welvetro.access.R.id.widget_grid_view);
        eventPoster = findViewById(com.welvetro.access.R.id.eventPoster);

        currentTime = findViewById(com.welvetro.access.R.id.currentTime);
        currentTime.setTypeface(getFont());

        mPlayerView1 = findViewById(com.welvetro.access.R.id.player1);
        mPlayerView1.setUseController(false);
        // FILL stretches the video to the view's bounds without keeping its aspect ratio.
        mPlayerView1.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        mPlayerView2 = findViewById(com.welvetro.access.R.id.player2);
        mPlayerView2.setUseController(false);
        mPlayerView2.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);

        loading1 = findViewById(com.welvetro.access.R.id.loading1);
        loading2 = findViewById(com.welvetro.access.R.id.loading2);

        txtVideoTitle1 = findViewById(com.welvetro.access.R.id.txtVideoTitle1);
        txtVideoTitle2 = findViewById(com.welvetro.access.R.id.txtVideoTitle2);
        txtVideoTitle1.setTypeface(getFont());
        txtVideoTitle2.setTypeface(getFont());

        mPlayerView3 = findViewById(com.welvetro.access.R.id.player3);
        mPlayerView4 = findViewById(com.welvetro.access.R.id.player4);
        mPlayerView5 = findViewById(com.welvetro.access.R.id.player5);
        mPlayerView6 = findViewById(com.welvetro.access.R.id.player6);
        mPlayerView7 = findViewById(com.welvetro.access.R.id.player7);

        loading3 = findViewById(com.welvetro.access.R.id.loading3);
        loading4 = findViewById(com.welvetro.access.R.id.loading4);
        loading5 = findViewById(com.welvetro.access.R.id.loading5);
        loading6 = findViewById(com.welvetro.access.R.id.loading6);
        loading7 = findViewById(com.welvetro.access.R.id.loading7);

        txtVideoTitle3 = findViewById(com.welvetro.access.R.id.txtVideoTitle3);
        txtVideoTitle4 = findViewById(com.welvetro.access.R.id.txtVideoTitle4);
        txtVideoTitle5 = findViewById(com.welvetro.access.R.id.txtVideoTitle5);
        txtVideoTitle6 = findViewById(com.welvetro.access.R.id.txtVideoTitle6);
        txtVideoTitle7 = findViewById(com.welvetro.access.R.id.txtVideoTitle7);
        txtVideoTitle3.setTypeface(getFont());
        txtVideoTitle4.setTypeface(getFont());
        txtVideoTitle5.setTypeface(getFont());
        txtVideoTitle6.setTypeface(getFont());
        txtVideoTitle7.setTypeface(getFont());

        txtChannelTitle = findViewById(com.welvetro.access.R.id.txtChannelTitle);
        txtChannelDescription = findViewById(com.welvetro.access.R.id.txtChannelDescription);
        txtChannelGenre = findViewById(com.welvetro.access.R.id.txtChannelGenre);
        txtChannelCast = findViewById(com.welvetro.access.R.id.txtChannelCast);
        txtChannelWTVE = findViewById(com.welvetro.access.R.id.txtChannelWTVE);
        txtChannelInfo = findViewById(com.welvetro.access.R.id.txtChannelInfo);
        txtProgramTime = findViewById(com.welvetro.access.R.id.txtProgramTime);
        imgChannelLogo = findViewById(com.welvetro.access.R.id.imgChannelLogo);
        nfContainer1 = findViewById(com.welvetro.access.R.id.nfContainer1);
        nfContainer2 = findViewById(com.welvetro.access.R.id.nfContainer2);
        nfChannelName1 = findViewById(com.welvetro.access.R.id.nfChannelName1);
        nfChannelName2 = findViewById(com.welvetro.access.R.id.nfChannelName2);
        nfChannelSubscribed1 = findViewById(com.welvetro.access.R.id.nfChannelSubscribed1);
        nfChannelSubscribed2 = findViewById(com.welvetro.access.R.id.nfChannelSubscribed2);

        txtChannelTitle.setTypeface(getFont());
        txtChannelDescription.setTypeface(getFont());
        txtChannelGenre.setTypeface(getFont());
        txtChannelCast.setTypeface(getFont());
        txtChannelWTVE.setTypeface(getFontBold());
        txtChannelInfo.setTypeface(getFont());
        nfChannelName1.setTypeface(getFont());
        nfChannelName2.setTypeface(getFont());
        nfChannelSubscribed1.setTypeface(getFont());
        nfChannelSubscribed2.setTypeface(getFont());

        //========= Smart EPG Bottom Workflow =================
        btnExpand = findViewById(com.welvetro.access.R.id.btnExpand);
        expandContainer = findViewById(com.welvetro.access.R.id.expandContainer);
        programTimeContainer = findViewById(com.welvetro.access.R.id.programTimeContainer);
        hgvSmallTimebar = findViewById(com.welvetro.access.R.id.hgvSmallTimebar);
        hgvSmallTimebar.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        rcvSmallGuide = findViewById(com.welvetro.access.R.id.rcvSmallGuide);
        rcvSmallGuide.setWindowAlignment(VerticalGridView.WINDOW_ALIGN_BOTH_EDGE);
        layGuideContainer = findViewById(com.welvetro.access.R.id.layGuideContainer);

        // epgHelper is first created in setData, so on a first call here it is still null and no
        // scroll listener is added. The listener is attached only when Init runs after setData.
        if (epgHelper != null) {
            if (epgHelper.getCustomScrollListener() != null)
                rcvSmallGuide.addOnScrollListener(epgHelper.getCustomScrollListener());
        }
    }

    /**
     * isPause is set before anything is released. Players are released before their views are
     * removed, and the receiver is unregistered last. unregisterReceiver throws if the receiver is
     * not registered.
     */
    @Override public void destroy() {
        isPause = true;
        releasePlayer();
        removeAllPlayerViews();
        watchFeatureHelper.stopHandlers();
        if (scheduledExecutorService != null)
            scheduledExecutorService.shutdownNow();
        if (epgHelper != null) {
            epgHelper.stopHandler();
        }
        if (epgDataReceiver != null) {
            unregisterReceiver(epgDataReceiver);
        }
    }

    @Override protected void onDestroy() {
        // super.onDestroy runs before this class's own cleanup.
        super.onDestroy();
        destroy();
    }

    @Override protected void onPause() {
        super.onPause();
        // The still-watching handlers stop on every pause. The observer removal and player release
        // happen only while isRequiredToPause is true.
        watchFeatureHelper.stopHandlers();
        if (isRequiredToPause) {
            isPause = true;
            DataUtils.getInstance().getFocusedChannel().removeObservers(this);
            releasePlayer();
        }
    }

    /**
     * Releases player 1 through ExoPlayUtils. On success it drops the player, its view binding and
     * the track selector. All exceptions are caught, so callers never see a failure.
     */
    public void releasePlayer1() {
        try {
            //Player 1
            if (mPlayer1 != null) {
                boolean result = ExoPlayUtils.releasePlayer(mPlayer1, mPlayerView1);
                if (result) {
                    mPlayer1 = null;
                    mPlayerView1.setPlayer(null);
                    // One track selector field serves both players, so releasing either player
                    // clears it for both.
                    mTrackSelector = null;
                    Logger.e("Subscription Player1 is released");
                } else {
                    // A failed release keeps mPlayer1 non-null, so a later call tries again; until
                    // then the player is only paused and stopped.
                    ExceptionHandler.recordException(new Exception("Subscription Player1 is not released properly =>" + mPlayer1));
                    if (mPlayer1 != null) {
                        try {
                            mPlayer1.pause();
                            mPlayer1.stop();
                        } catch (Exception e) {
                            ExceptionHandler.recordException(e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    /**
     * Releases player 2 through ExoPlayUtils. On success it drops the player, its view binding and
     * the track selector. All exceptions are caught, so callers never see a failure.
     */
    public void releasePlayer2() {
        try {
            //Player 2
            if (mPlayer2 != null) {
                boolean result = ExoPlayUtils.releasePlayer(mPlayer2, mPlayerView2);
                if (result) {
                    mPlayer2 = null;
                    mPlayerView2.setPlayer(null);
                    mTrackSelector = null;
                    Logger.e("Subscription Player2 is released");
                } else {
                    // A failed release keeps mPlayer2 non-null, so a later call tries again; until
                    // then the player is only paused and stopped.
                    ExceptionHandler.recordException(new Exception("Subscription Player2 is not released properly =>" + mPlayer2));
                    if (mPlayer2 != null) {
                        try {
                            mPlayer2.pause();
                            mPlayer2.stop();
                        } catch (Exception e) {
                            ExceptionHandler.recordException(e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(e);
        }
    }
}
