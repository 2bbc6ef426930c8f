/*
 * Shows a full program guide next to a small live preview player for the selected channel, and
 * keeps the guide, the info panel and the stream in step. onCreate wires the views, reads the
 * EVENT and CHANNEL extras and builds an EPGHelper whose listener callbacks feed updateChannel and
 * updateInfoWindow, which refresh the info panel and switch the ExoPlayer stream. The fields
 * channelDataModel and channelEvent hold the current selection, and isRunning gates panel and
 * player work. A scheduled executor ticks the clock. onResume and onPause start and stop the
 * clock, the guide's handler and the player when SubscriptionActivity.isRequiredToPause is set,
 * and they hand the selection to and from DataUtils as a ChannelInfo. A broadcast receiver reacts
 * to guide data changes and pause requests, and Back hands the selection to SubscriptionActivity.
 */
package com.welvetro.access.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.OptIn;
import androidx.core.app.ActivityOptionsCompat;
import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.VerticalGridView;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.util.EventLogger;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welvetro.access.EPGHelper;
import com.welvetro.access.ImageLoader;
import com.welvetro.access.R;
import com.welvetro.access.comman.Constants;
import com.welvetro.access.comman.DataUtils;
import com.welvetro.access.comman.ExceptionHandler;
import com.welvetro.access.comman.ExoPlayUtils;
import com.welvetro.access.comman.Loader;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.comman.PlayerErrorHandler;
import com.welvetro.access.comman.PlayerRecoveryCallback;
import com.welvetro.access.comman.SearchChannelNumberHelper;
import com.welvetro.access.database.DbManager;
import com.welvetro.access.model.epg.ChannelDataModel;
import com.welvetro.access.model.epg.ChannelEvent;
import com.welvetro.access.model.epg.ChannelEventCredit;
import com.welvetro.access.model.epg.ChannelInfo;
import com.welvetro.access.model.epg.StreamDataModel;
import com.welvetro.access.model.style.StyleBody;
import com.welvetro.access.model.style.StyleFullscreen;
import com.welvetro.access.model.style.StyleHeader;
import com.welvetro.access.model.style.StyleProgramguide;
import com.welvetro.access.model.style.navigation.StyleNavigation;
import com.welvetro.access.network.APIClient;
import com.welvetro.access.preference.AppPreferences;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class FullEPGActivity extends MasterActivity implements PlayerRecoveryCallback {

    private ImageView feventPoster, channel_logo;
    private TextView channel_name, channel_title, channel_description, currentTime, channel_genre, channel_cast, channel_wtve, channel_info, txtProgramFilter, nfChannelName1, nfChannelSubscribed1, txtProgramTime;
    /**
     * Preview player; null before initializePlayer and again after a successful releasePlayer, so
     * most player calls are guarded by a null check.
     */
    private ExoPlayer mPlayer;
    /**
     * Copy of the subscribed channel last sent down the playback paths of updateChannel and
     * updateInfoWindowBundle.
     */
    private ChannelDataModel mChannelDataModel = null;
    private PlayerView mPlayerView;
    private Loader loading;
    /**
     * Gates updateInfoWindow, initializePlayer and configPlayback. It is cleared by onPause when
     * the shared pause flag is set and by the pause broadcast, and set again in onCreate and in
     * onResume under the same flag.
     */
    private boolean isRunning = true;


    /**
     * Registered in onCreate for three actions and unregistered in destroy().
     */
    private final EPGDataReceiver epgDataReceiver = new EPGDataReceiver();


    /**
     * Runs on the scheduler thread once per second; getCurrentDateTime moves the actual text
     * change onto the UI thread.
     */
    private final Runnable mUpdateClockTask = this::getCurrentDateTime;
    /**
     * Starts false and is refreshed from the is4HoursEPGDownloaded extra of each successful
     * ACTION_EPG_CHANGED broadcast before being forwarded to epgHelper.
     */
    private boolean is4HoursEPGDownloaded = false;
    private View layGuideContainer = null;


    /**
     * Created lazily in startHandler; shut down and nulled by onPause, the pause broadcast and
     * destroy(), so a later startHandler builds a new one.
     */
    private ScheduledExecutorService scheduledExecutorService = null;
    private VerticalGridView rcvFullGuide;
    /**
     * Filter preference captured at creation; when leaving, it is compared with the stored
     * preference so DataUtils learns whether the filter changed while this screen was open.
     */
    private int filterIndex = 0;
    /**
     * Last event passed to updateInfoWindow, or null when that event had already ended; its
     * channel id picks the row showEPGGrid is given after a guide update, with -1 when null.
     */
    private ChannelEvent currentEvent = null;
    /**
     * Current selection, from the intent extras, updateChannel, updatePlayback or a guide update;
     * handed to SubscriptionActivity and DataUtils on leaving.
     */
    private ChannelDataModel channelDataModel;
    private ChannelEvent channelEvent;
    private LinearLayout fullScreenContainer, topHeader;
    private View separator;
    private ImageView bannerAds;
    private RelativeLayout nfContainer1;
    private RecyclerView hgvSmallTimebar;
    private EPGHelper epgHelper;
    private ExoPlayUtils exoPlayUtils;
    private TextView mTxtChannelChanger;
    private PlayerErrorHandler playerErrorHandler;
    private ImageView actionLogo;

    private SearchChannelNumberHelper searchChannelNumberHelper = null;

    /**
     * Returns false when no helper exists, so the OK key is not consumed and falls through to the
     * focused view.
     */
    public boolean handleOKForChannelSearch() {
        if (searchChannelNumberHelper != null) {
            return searchChannelNumberHelper.handleOKForChannelSearch();
        }
        return false;
    }

    /**
     * Shared by the player view, the filter label and the header grid. Back runs
     * handleOnBackPressed but still returns false, so the event is not marked consumed; centre
     * returns the channel search result.
     */
    private final View.OnKeyListener onKeyListener = (v, keyCode, event) -> {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            if (keyCode == KeyEvent.KEYCODE_BACK) {
                handleOnBackPressed();
            }

            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                return handleOKForChannelSearch();
            }
        }
        return false;
    };

    private long mLastKeyDownTime;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Wall-clock time of this event, compared with the time of the last event that was let
        // through.
        final long goneTime = System.currentTimeMillis();

        if (isNavigationKeyPressed(event.getKeyCode()) && isInputIgnoreRequired(goneTime, mLastKeyDownTime)) {
            // Swallow navigation keys that arrive too quickly
            return true;
        }
        // Updated for every event that gets past the check, including key-up and non-navigation
        // keys, while swallowed keys leave it untouched. The gap is therefore always measured from
        // the last accepted event, not from the last press.
        mLastKeyDownTime = goneTime;
        return super.dispatchKeyEvent(event);
    }

    @OptIn(markerClass = UnstableApi.class)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any player exists, because the player listener forwards state changes and
        // errors to it; it is given this activity, which implements PlayerRecoveryCallback.
        playerErrorHandler = new PlayerErrorHandler(this);
        setContentView(R.layout.activity_fullepg);
        exoPlayUtils = new ExoPlayUtils(this);

        generateScreenOpen("FullEPGGuide", getClass().getSimpleName());
        // The same receiver instance takes all three filters; onReceive acts on
        // ACTION_EPG_PLAYER_PAUSE and ACTION_EPG_CHANGED, and any other action, including
        // screen-on, matches neither branch.
        registerBroadcastReceiver(activity, epgDataReceiver, new IntentFilter("ACTION_EPG_CHANGED"));
        MasterActivity.registerBroadcastReceiver(activity, epgDataReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        MasterActivity.registerBroadcastReceiver(activity, epgDataReceiver, new IntentFilter("ACTION_EPG_PLAYER_PAUSE"));

        // Receives the number typed on the remote. Numbers whose decimal text is five characters
        // long go to handleSpecialCode; any other length jumps the guide to that channel, and a
        // toast names the number when the jump fails. For example, 10234 is a special code, while
        // 204 is looked up as a channel.
        searchChannelNumberHelper = new SearchChannelNumberHelper() {
            @Override
            public void searchChannel(int channelNumber) {
                // Fades the typed-number overlay out over 300 ms before acting on the number.
                mTxtChannelChanger.animate().alpha(0f).setDuration(300);
                int size = (channelNumber + "").length();

                if (size == 5) {
                    handleSpecialCode(channelNumber);
                } else {
                    boolean isChannelFound = epgHelper.jumpToSelectedChannel(channelNumber);
                    if (!isChannelFound) {
                        showMessageToUser(String.format(Locale.ENGLISH, getString(R.string.channel_not_found), ("" + channelNumber)));
                    }
                }

            }
        };
        // mTxtChannelChanger is only looked up further down, so the helper is handed the view
        // again through setmTxtChannelChanger once it has been found.
        setSearchChannelNumberHelper(searchChannelNumberHelper, mTxtChannelChanger);

        isRunning = true;
        fullScreenContainer = findViewById(R.id.fullScreenContainer);
        topHeader = findViewById(R.id.topHeader);
        HorizontalGridView horizontalGridView = findViewById(R.id.widget_grid_view);

        actionLogo = findViewById(R.id.actionLogo);
        ImageView menuButton = findViewById(R.id.menuButton);
        View menuSelector = findViewById(R.id.menuSelector);
        bannerAds = findViewById(R.id.bannerAds);
        separator = findViewById(R.id.separator);

        bannerAds.getLayoutParams().height = getViewHeight(77);


        mPlayerView = findViewById(R.id.player1);
        // FILL stretches the video to the view bounds, and the built-in controller is off so
        // remote keys reach the key listener instead of transport controls.
        mPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        mPlayerView.setUseController(false);

        loading = findViewById(R.id.loading1);

        currentTime = findViewById(R.id.currentTime);
        channel_name = findViewById(R.id.channel_name);
        channel_title = findViewById(R.id.channel_title);
        channel_description = findViewById(R.id.channel_description);
        channel_genre = findViewById(R.id.channel_genre);
        channel_cast = findViewById(R.id.channel_cast);
        channel_wtve = findViewById(R.id.channel_wtve);
        channel_info = findViewById(R.id.channel_info);
        channel_logo = findViewById(R.id.channel_logo);

        feventPoster = findViewById(R.id.feventPoster);
        nfContainer1 = findViewById(R.id.nfContainer1);
        nfChannelName1 = findViewById(R.id.nfChannelName1);
        nfChannelSubscribed1 = findViewById(R.id.nfChannelSubscribed1);
        txtProgramTime = findViewById(R.id.txtProgramTime);

        txtProgramFilter = findViewById(R.id.txtProgramFilter);
        hgvSmallTimebar = findViewById(R.id.hgvSmallTimebar);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        hgvSmallTimebar.setLayoutManager(layoutManager);

        rcvFullGuide = findViewById(R.id.rcvFullGuide);
        layGuideContainer = findViewById(R.id.layGuideContainer);
        mTxtChannelChanger = findViewById(R.id.txtChannelChanger);

        // Keeps the focused guide row at the alignment point while scrolling, except near the
        // first and last rows, which stay against the grid edges.
        rcvFullGuide.setWindowAlignment(BaseGridView.WINDOW_ALIGN_BOTH_EDGE);


        setHeaderMenuStyle(horizontalGridView,"3");
        setHeaderToasterStyle(menuButton,menuSelector);

        // The CHANNEL extra is needed: showEPGGrid below reads its channel id.
        // updateInfoWindowBundle here already starts the preview for a subscribed channel, because
        // isRunning is true at this point.
        if (getIntent().getExtras() != null) {
            channelEvent = (ChannelEvent) getIntent().getExtras().getSerializable("EVENT");
            channelDataModel = (ChannelDataModel) getIntent().getExtras().getSerializable("CHANNEL");
            updateInfoWindowBundle(channelDataModel, channelEvent);
        }

        searchChannelNumberHelper.setmTxtChannelChanger(mTxtChannelChanger);

        // setStyle works on a background thread, so the style may arrive after the rest of
        // onCreate has finished.
        setStyle();
        // Draws the clock once now; the per-second refresh only starts in onResume through
        // startHandler.
        getCurrentDateTime();

        channel_name.setTypeface(getFont());
        channel_title.setTypeface(getFont());
        channel_description.setTypeface(getFont());
        channel_genre.setTypeface(getFont());
        channel_cast.setTypeface(getFont());
        channel_info.setTypeface(getFont());
        nfChannelName1.setTypeface(getFont());
        nfChannelSubscribed1.setTypeface(getFont());
        txtProgramFilter.setTypeface(getFont());
        txtProgramTime.setTypeface(getFont());


        filterIndex = AppPreferences.loadFilter(activity);

        // The guide grid, time bar and progress view are all driven by EPGHelper; the sizes below
        // come from dimension resources, and the event font size is applied only when a style
        // model with globals and a program-guide section exists.
        epgHelper = new EPGHelper(activity, hgvSmallTimebar, rcvFullGuide, layGuideContainer, findViewById(R.id.layGuideProgress));
        epgHelper.setIs4HoursEPGDownloaded(is4HoursEPGDownloaded);
        epgHelper.setChannelHeight((int) getResources().getDimension(R.dimen.event_height));
        epgHelper.setChannelWidth((int) getResources().getDimension(R.dimen.channel_width));
        epgHelper.setEventWidth((int) getResources().getDimension(R.dimen.event_width));
        if (SplashActivity.mStyleModel != null && SplashActivity.mStyleModel.getGlobals() != null) {

            StyleProgramguide styleProgramguide = SplashActivity.mStyleModel.getProgramguide();
            if (styleProgramguide != null) {
                epgHelper.setEventFontSize(styleProgramguide.getEventFontSizeLarge());
            }
        }
        epgHelper.setLogoHeight(getViewHeight(66));
        // Routes guide events back here: focus leaving the grid goes to the filter label, metadata
        // changes refresh the panel, selection switches the stream, and a double click opens the
        // full-screen player.
        epgHelper.setEpgListener(new EPGHelper.EPGListener() {
            @Override
            public void onFocusLost() {
                txtProgramFilter.requestFocus();
            }

            @Override
            public void onFocusGain() {

            }

            @Override
            public void onEPGUpdate() {
                // A guide refresh re-reads the event airing now on the current channel and redraws
                // the panel.
                updatePlayerInfo();
            }

            @Override
            public void setCurrentEventIndex(int channelIndex) {
                epgHelper.setCurrentEventIndex(channelIndex);
            }

            @Override
            public void onUpdateMetaData(ChannelDataModel channelDataModel, ChannelEvent eventModel) {
                // Focus moved onto an event: the helper records it and the panel is refreshed
                // without touching the stream.
                epgHelper.setCurrentEvent(eventModel);
                updateInfoWindow(channelDataModel, eventModel);
            }

            @Override
            public void onEventDoubleClicked(ChannelDataModel channelDataModel, ChannelEvent eventModel) {
                // Hands the helper's playlist to SubscriptionActivity and sets the shared pause
                // flag so this screen's onPause tears everything down; the preview is released
                // before finishing so two players do not run at once.
                SubscriptionActivity.subscriptionPlaylist = epgHelper.playlistChannel;
                Intent intent = new Intent(activity, FullScreenEPGPlayerActivity.class);
                intent.putExtra("EVENT", eventModel);
                intent.putExtra("CHANNEL", channelDataModel);
                intent.putExtra("INDEX", 1);
                intent.putExtra("MODE", 5);
                SubscriptionActivity.isRequiredToPause = true;
                intent.putExtra("Source", "FullEpgActivity");
                intent.putExtra("COMEFROM", "FullEPGActivity");
                intent.putExtras(ActivityOptionsCompat.makeSceneTransitionAnimation(activity).toBundle());
                startActivity(intent);
                releasePlayer();
                finish();
            }

            @Override
            public void onEventSelected(ChannelDataModel channelDataModel, ChannelEvent eventModel) {
                // updateChannel switches the preview stream first; the helper is then told the
                // channel id, edge cache URL, name and number of the newly selected channel.
                updateChannel(channelDataModel, eventModel);
                StreamDataModel streamDataModel = getStreamData(channelDataModel.getChannelId());
                epgHelper.updateChannels(String.valueOf(channelDataModel.getChannelId()), getEdgeCacheUrl(streamDataModel), "1", channelDataModel.getChannelName(), String.valueOf(channelDataModel.getChannelNumber()));
            }

            @Override
            public void expandPlayer() {

            }

            @Override
            public void onSearchChannelNumber() {
                handleOKForChannelSearch();
            }
        });
        // Builds the grid around the channel from the intent extras.
        epgHelper.showEPGGrid(true, channelDataModel.getChannelId());
        if (epgHelper != null && epgHelper.getCustomScrollListener() != null) {
            // Attached only when the helper provides a scroll listener.
            rcvFullGuide.addOnScrollListener(epgHelper.getCustomScrollListener());
        }

        mPlayerView.setOnKeyListener(onKeyListener);
        txtProgramFilter.setOnKeyListener(onKeyListener);
        horizontalGridView.setOnKeyListener(onKeyListener);

        // Maps the stored filter to its label: 3 and 4 both show sort, 2 favorites, 1 subscribed
        // and 0 all; any other value keeps the layout's text.
        int filterVal = AppPreferences.loadFilter(activity);
        if (filterVal == 3) {
            txtProgramFilter.setText(R.string.sort);
        } else if (filterVal == 4) {
            txtProgramFilter.setText(R.string.sort);
        } else if (filterVal == 2) {
            txtProgramFilter.setText(R.string.favorites);
        } else if (filterVal == 1) {
            txtProgramFilter.setText(R.string.subscribed);
        } else if (filterVal == 0) {
            txtProgramFilter.setText(R.string.all);
        }

        txtProgramFilter.setTextColor(getResources().getColor(R.color.colorMidGray, getTheme()));
        // The label is mid-gray while unfocused and white while focused, so the user can see when
        // the remote is on it.
        txtProgramFilter.setOnFocusChangeListener((View v, boolean hasFocus) ->
        {
            if (hasFocus) {
                txtProgramFilter.setTextColor(getResources().getColor(R.color.colorWhite, getTheme()));
            } else {
                txtProgramFilter.setTextColor(getResources().getColor(R.color.colorMidGray, getTheme()));
            }

        });


        activity.uploadEPGuideLog();

    }

    /**
     * Linear search by channel_id that returns the position of the first match. It returns 0 when
     * there is no match, when the list is empty, or when a comparison throws (for example on a
     * null id), and the exception is only logged. So 0 cannot tell a miss from the first row.
     * Example: ids 7, 9 and 12 with target 12 give 2.
     */
    private int getSelectedChannelIndex(List<ChannelDataModel> allChannels, ChannelDataModel channelDataModel) {
        int selectedIndex = 0;

        try {
            for (ChannelDataModel dataModel : allChannels) {
                if (channelDataModel.getChannel_id().equals(dataModel.getChannel_id())) {
                    return selectedIndex;
                }
                selectedIndex++;
            }
        } catch (Exception e) {
            Logger.e(e);
        }
        return 0;
    }

    /**
     * Sorts a copy by channel name so the caller's list keeps its order, reverses it when
     * sortOrder is 1, then matches on channel number. Example: names B, A, C sort to A, B, C, or
     * C, B, A when descending; a target named B gives 1 either way. A miss or an exception yields
     * 0.
     */
    private int getSelectedChannelIndex(List<ChannelDataModel> allChannels, ChannelDataModel channelDataModel, int sortOrder) {
        ArrayList<ChannelDataModel> sortedArraylist = new ArrayList<>();
        sortedArraylist.addAll(allChannels);

        Collections.sort(sortedArraylist, new Comparator<ChannelDataModel>() {
            @Override
            public int compare(ChannelDataModel o1, ChannelDataModel o2) {
                return o1.getChannelName().compareTo(o2.getChannelName());
            }
        });


        if (sortOrder == 1) {//0 ascending =1 descending
            Collections.reverse(sortedArraylist);
        }

        try {
            for (int selectedIndex = 0; selectedIndex < sortedArraylist.size(); selectedIndex++) {
                if (sortedArraylist.get(selectedIndex).getChannelNumber().equals(channelDataModel.getChannelNumber())) {
                    return selectedIndex;
                }
            }
        } catch (Exception e) {
            Logger.e(e);
        }
        return 0;
    }

    /**
     * Applies the downloaded style on a one-off background executor and posts every view change to
     * the main looper. With body and header present, it styles and returns early. Otherwise it
     * asks APIClient for the style, and a successful reply runs setStyle again; the fallback
     * colours are posted right after the request, also after any exception, and a later successful
     * pass paints over them.
     */
    private void setStyle() {
        final Handler handler = new Handler(Looper.getMainLooper());
        Executor executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                if (SplashActivity.mStyleModel != null && SplashActivity.mStyleModel.getGlobals() != null) {
                    StyleBody styleBody = SplashActivity.mStyleModel.getGlobals().getBody();
                    StyleHeader styleHeader = SplashActivity.mStyleModel.getGlobals().getHeader();
                    StyleFullscreen styleFullscreen = SplashActivity.mStyleModel.getFullscreen();
                    if (styleFullscreen != null) {
                        // Banner loading is only posted when a fullscreen section exists,
                        // independent of whether body and header styling follows.
                        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);
                        handler.post(() -> {
                            ImageLoader.loadImage(FullEPGActivity.this, styleFullscreen.getBannerImage(), GenericTransitionOptions.with(R.anim.fade_in), options, bannerAds);
                        });
                    }
                    if (styleBody != null && styleHeader != null) {
                        handler.post(() -> {
                            separator.setBackgroundColor(Color.parseColor(checkValueIsNull(styleBody.getFocusColor(), "#ffffff")));
                            fullScreenContainer.setBackgroundColor(Color.parseColor(checkValueIsNull(styleBody.getBackgroundColor(), "#002856")));
                            topHeader.setBackgroundColor(Color.parseColor(checkValueIsNull(styleHeader.getBackgroundColor(), "#33284282")));
                            try {


                                // Keeps the first space-separated token and strips px: "80px auto"
                                // becomes 80, which is scaled by getViewHeight. A non-numeric
                                // value or a null height throws, and the catch below leaves the
                                // layout height in place.
                                if (styleHeader.getHeight().length() > 0) {
                                    final String headerHeight = styleHeader.getHeight().split(" ")[0].replace("px", "");
                                    topHeader.getLayoutParams().height = getViewHeight(Integer.parseInt(headerHeight));
                                } else {
                                    topHeader.getLayoutParams().height = getViewHeight(Constants.STATIC_HEADER_HEIGHT);
                                }

                                if (styleHeader.getImageHeight().length() > 0) {
                                    // Takes the text before the first px, so "40px" gives 40. An
                                    // empty value falls back to the static logo height.
                                    final int imageHeight = Integer.parseInt(styleHeader.getImageHeight().split("px")[0]);
                                    actionLogo.getLayoutParams().height = getViewHeight(imageHeight);
                                } else {
                                    actionLogo.getLayoutParams().height = getViewHeight(Constants.STATIC_LOGO_HEIGHT);
                                }

                            } catch (Exception e) {
                                Logger.e(e);
                            }

                            try {
                                // The logo is set only when the header has a navigation list; a
                                // headerLogo extra in the intent wins over the logo picked from
                                // that list.
                                List<StyleNavigation> styleNavigation = SplashActivity.mStyleModel.getGlobals().getHeader().getNavigation();
                                if(styleNavigation !=null) {
                                    if (getIntent().hasExtra("headerLogo")) {
                                        String headerLogo = getIntent().getStringExtra("headerLogo");
                                        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);
                                        ImageLoader.loadImage(activity, headerLogo,
                                                GenericTransitionOptions.with(R.anim.fade_in),
                                                options, actionLogo);
                                    } else {
                                        loadLogoImage(FullEPGActivity.this, actionLogo, styleNavigation);
                                    }
                                }
                            } catch (Exception e) {
                                Logger.e(e);
                                ExceptionHandler.recordException(e);
                            }
                        });
                        return;
                    }
                }
                // Reached when no style model exists or when body or header is missing. onRetry
                // progress is ignored, and onSuccess re-enters setStyle only when globals arrived.
                APIClient.getStyle(activity, new APIClient.StyleCallback() {
                    @Override
                    public void onSuccess() {
                        if (SplashActivity.mStyleModel.getGlobals() != null) {
                            setStyle();
                        }
                    }

                    @Override
                    public void onRetry(int secondsLeft) {
                    }
                });
            } catch (Exception e) {
                Logger.e(e);
            }

            // Fallback colours when no style could be applied
            handler.post(() -> {
                // Posted on every path that does not return early, including after an exception in
                // the block above.
                fullScreenContainer.setBackgroundColor(getResources().getColor(R.color.colorPrimary, getTheme()));
                topHeader.setBackgroundColor(getResources().getColor(R.color.colorActionBackground, getTheme()));
            });
        });
    }

    private void setPlayerInfo(ChannelDataModel channelDataModel, ChannelEvent event) {
        // Renders "number | name | title", e.g. "204 | News | Evening Report"; event must be
        // non-null because its title is read directly.
        stringDecode(channel_name, channelDataModel.getChannelNumber() + " | " + channelDataModel.getChannelName() + " | " + event.getTitle());
    }


    /**
     * df only supplies a Calendar, which holds the moment it was created; dateFormat then renders
     * that instant as "hh:mm a" in the device's default zone, since the GMT zone set on df does
     * not carry over to the second formatter. It runs on the scheduler thread, so the text change
     * is posted with runOnUiThread.
     */
    private void getCurrentDateTime() {
        final DateFormat df = DateFormat.getTimeInstance();
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        final Calendar calendar = df.getCalendar();
        SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a");
        activity.runOnUiThread(() -> {
            currentTime.setText(dateFormat.format(calendar.getTime()));
            currentTime.setTypeface(getFont());
        });
    }

    /**
     * With no selection yet, it falls back to the first subscribed channel from the database, and
     * it records a Crashlytics exception when that list is null or empty. It then looks up the
     * event airing now, and any failure, including a still-null channel, is only logged.
     */
    private void updatePlayerInfo() {

        if (channelDataModel == null) {

            ArrayList<ChannelDataModel> channelDataModels = (ArrayList<ChannelDataModel>) DbManager.getInstance().getSubscribedChannels();
            if (channelDataModels == null) {
                FirebaseCrashlytics.getInstance().recordException(new Exception("updatePlayerInfo: channelDataModel is null for EPGFragment"));
            } else if (channelDataModels.size() == 0) {
                FirebaseCrashlytics.getInstance().recordException(new Exception("updatePlayerInfo: channelDataModel is null for EPGFragment"));
            } else {
                channelDataModel = channelDataModels.get(0);
            }
        }

        try {
            ChannelEvent eventCurrent = DbManager.getInstance().getCurrentEvent(channelDataModel.getChannelId(), Calendar.getInstance().getTimeInMillis());
            showEPGInfo(channelDataModel, eventCurrent);
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        Logger.e("FullEPG OnResume =" + SubscriptionActivity.isRequiredToPause);
        // The shared flag decides whether this resume restarts the clock, the guide handler and
        // playback. It is reset to true at the end, so the next onPause tears down unless
        // something clears it first.
        if (SubscriptionActivity.isRequiredToPause) {

            Calendar calendarCurrent = Calendar.getInstance();
            // Minutes since the guide's start time. For example, a start at 10:00 and now 10:45
            // give 45, which is over 31 and rebuilds the grid; at 10:20 the result is 20 and the
            // grid stays.
            int scrollingDistance = (int) TimeUnit.MILLISECONDS.toMinutes(calendarCurrent.getTimeInMillis() - EPGHelper.generateStartTime());
            Logger.e("FullEPG OnResume scrollingDistance=" + scrollingDistance);
            if (scrollingDistance > 31) {
                epgHelper.updateEPGGrid();
            }
            isRunning = true;
            getCurrentDateTime();
            startHandler();
            // Restores the selection that onPause, or another screen, left in DataUtils and
            // restarts the stream for it.
            updatePlayback();
        }
        SubscriptionActivity.isRequiredToPause = true;
    }

    /**
     * Reuses the executor unless it is missing or shut down, then schedules the clock to tick
     * every second after a one-second delay and starts the guide's own handler.
     */
    private void startHandler() {
        if (scheduledExecutorService == null || scheduledExecutorService.isShutdown()) {
            scheduledExecutorService = Executors.newScheduledThreadPool(1);
        }
        scheduledExecutorService.scheduleWithFixedDelay(mUpdateClockTask, 1, 1, TimeUnit.SECONDS);
        if (epgHelper != null) {
            epgHelper.startHandler();
        }
    }


    /**
     * Consumes the ChannelInfo left in DataUtils: it adopts its channel and event, restarts
     * playback through updateInfoWindowBundle and clears the slot so the same info is applied
     * once. It does nothing when the slot is empty.
     */
    private void updatePlayback() {
        try {
            ChannelInfo channelInfo = DataUtils.getInstance().getChannelInfo();
            if (channelInfo != null) {
                channelDataModel = channelInfo.getChannelDataModel();
                channelEvent = channelInfo.getChannelEvent();
                updateInfoWindowBundle(channelDataModel, channelEvent);
                DataUtils.getInstance().setChannelInfo(null);
            }
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    public void setCurrentEventIndex(int index, int channelIndex) {

    }

    /**
     * Refreshes the panel for a focused event and returns immediately while paused. The first call
     * with no selection adopts this channel and event and starts playback; later calls only change
     * the text and images, not the stream.
     */
    public void updateInfoWindow(ChannelDataModel dataModel, ChannelEvent event) {
        if (!isRunning) {
            return;
        }
        channel_title.setText(event.getTitle());
        channel_description.setText(event.getDescription());
        if (channelDataModel == null || channelEvent == null) {
            channelEvent = event;
            channelDataModel = dataModel;
            updateInfoWindowBundle(channelDataModel, channelEvent);
        }
        if (isRunning) {
            try {
                DataUtils.getInstance().setChannelDataModel(dataModel.getChannelId());
            } catch (Exception e) {
                Logger.e(e);
            }
        }

        // Both schedule times are read as local "MM/dd/yyyy HH:mm:ss" text and shown as "hh:mm a".
        DateFormat srcDf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a");
        try {
            Date dateStart = srcDf.parse(event.getProgramstart());
            Date dateEnd = srcDf.parse(event.getProgramend());
            Date currentDate = new Date();
            // An event whose end time has passed leaves currentEvent null; if parsing fails,
            // currentEvent keeps its previous value.
            if (currentDate.after(dateEnd)) {
                currentEvent = null;
            } else {
                currentEvent = event;
            }
        } catch (Exception e) {
            Logger.e(e);
        }

        // The on-demand line shows only when YFActivity.mAppChannelID contains this channel's
        // epg_map_id text and the channel is subscribed.
        if (YFActivity.mAppChannelID.contains(String.valueOf(dataModel.getEpg_map_id())) && dataModel.getSubscribed().equalsIgnoreCase("true")) {
            channel_wtve.setText(R.string.on_demand_this_channel);
            channel_wtve.setVisibility(View.VISIBLE);
        } else {
            channel_wtve.setVisibility(View.GONE);
        }

        if (event.getEventCategory().size() > 0 && event.getEventCategoryString().trim().length() > 0) {
            // The list's toString gives "[Drama, Crime]"; the regex then strips every '[', ']' and
            // '.' character, giving "Drama, Crime". A dot inside a genre name is removed as well.
            final String genre = event.getEventCategory().toString().replace(", ", ", ").replaceAll("[\\[.\\]]", "");
            channel_genre.setText("Genre: " + genre);
            channel_genre.setVisibility(View.VISIBLE);
        } else {
            channel_genre.setVisibility(View.GONE);
        }

        if (event.getEventCredits().size() > 0) {
            List<String> actorList = new ArrayList<>();
            // Each credit contributes all of its names, so the cast line lists every name in
            // credit order.
            for (ChannelEventCredit credit : event.getEventCredits()) {
                actorList.addAll(credit.getName());
            }
            final String actor = actorList.toString().replace(", ", ", ").replaceAll("[\\[.\\]]", "");
            channel_cast.setText("Cast: " + actor);
            channel_cast.setVisibility(View.VISIBLE);
        } else {
            channel_cast.setVisibility(View.GONE);
        }

        try {

            Date dateStart = srcDf.parse(event.getProgramstart());
            Date dateEnd = srcDf.parse(event.getProgramend());

            // Day of week plus month/day of the start, e.g. "Tue 03/14"-style text.
            SimpleDateFormat currentFormat = new SimpleDateFormat("EEE MM/dd");
            txtProgramTime.setText(currentFormat.format(dateStart));

            // Duration split into whole hours and leftover minutes. For 18:30:00 to 20:15:00 the
            // gap is 6,300,000 ms, which is 1 h with 900,000 ms left, or 15 m, and %2d pads to "
            // 1h 15m". Leftover seconds are dropped.
            long different = dateEnd.getTime() - dateStart.getTime();
            long secondsInMilli = 1000;
            long minutesInMilli = secondsInMilli * 60;
            long hoursInMilli = minutesInMilli * 60;

            long elapsedHours = different / hoursInMilli;
            different = different % hoursInMilli;

            long elapsedMinutes = different / minutesInMilli;

            final String timeString = String.format("%2dh %2dm", elapsedHours, elapsedMinutes);

            channel_info.setText(String.valueOf(dateFormat.format(dateStart) + " - " + dateFormat.format(dateEnd) + " | " + timeString + " | " + event.getYear()));

        } catch (ParseException e) {
            Logger.e(e);
        }

        // The same bird drawable serves as placeholder and error image for both the channel logo
        // and the poster.
        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.ic_action_bird).error(R.drawable.ic_action_bird);
        ImageLoader.loadImage(this, getChannelLogoUrl(dataModel)
                , GenericTransitionOptions.with(R.anim.fade_in), options, channel_logo);
        ImageLoader.loadImage(this, event.getPoster()
                , GenericTransitionOptions.with(R.anim.fade_in), options, feventPoster);
    }


    /**
     * Null arguments are ignored. An existing mPlayer is stopped and cleared before switching, so
     * an unsubscribed channel leaves it idle with the banner shown; a missing one is built for a
     * subscribed channel.
     */
    public void updateChannel(ChannelDataModel channelDataModel, ChannelEvent channelEvent) {
        if (channelDataModel == null || channelEvent == null) {
            return;
        }
        this.channelDataModel = channelDataModel;
        this.channelEvent = channelEvent;
        if (isRunning) {
            try {
                DataUtils.getInstance().setChannelDataModel(channelDataModel.getChannelId());
            } catch (Exception e) {
                Logger.e(e);
            }
        }

        // Stopping and clearing before the branch means the old stream never keeps playing behind
        // the not-subscribed banner.
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.clearMediaItems();
        }

        if (channelDataModel.getSubscribed().equalsIgnoreCase("false")) {
            nfContainer1.setVisibility(View.VISIBLE);
            nfChannelName1.setText(channelDataModel.getChannelName());
            loading.setVisibility(View.GONE);
        } else if (mPlayer == null) {
            nfContainer1.setVisibility(View.GONE);
            mChannelDataModel = channelDataModel;
            initializePlayer();
        } else {
            nfContainer1.setVisibility(View.GONE);
            mChannelDataModel = channelDataModel;
            StreamDataModel streamDataModel = getStreamData(channelDataModel.getChannelId());
            Logger.e("Update Channel FullEPGPlayer: " + streamDataModel);
            // The stream URL stored here is what the guide-change receiver compares against fresh
            // stream data to decide whether the player must be rebuilt.
            channelDataModel.setPlaybackUrl(streamDataModel.getStream_url());
            // The same player instance is kept and only its media source is swapped.
            // Play-when-ready is set before prepare so video starts as soon as it is buffered.
            MediaItem mediaItem = exoPlayUtils.createMediaItem(getEdgeCacheUrl(streamDataModel), channelDataModel.getChannelName(), streamDataModel.getEncryption_url(), streamDataModel.getDrm_platform());
            mPlayer.setMediaSource(exoPlayUtils.createMediaSource(mediaItem));
            mPlayer.setPlayWhenReady(true);
            mPlayer.prepare();

        }
        showEPGInfo(channelDataModel, channelEvent);
    }

    /**
     * Unlike updateChannel, this path always tears the player down: an unsubscribed channel
     * releases it under the banner, and a subscribed one goes through configPlayback, which
     * releases and rebuilds it.
     */
    public void updateInfoWindowBundle(ChannelDataModel channelDataModel, ChannelEvent channelEvent) {
        if (channelDataModel == null || channelEvent == null) {
            return;
        }
        if (isRunning) {
            try {
                DataUtils.getInstance().setChannelDataModel(channelDataModel.getChannelId());
            } catch (Exception e) {
                Logger.e(e);
            }
        }

        if (channelDataModel.getSubscribed().equalsIgnoreCase("false")) {
            nfContainer1.setVisibility(View.VISIBLE);
            nfChannelName1.setText(channelDataModel.getChannelName());
            loading.setVisibility(View.GONE);
            releasePlayer();
        } else {
            nfContainer1.setVisibility(View.GONE);
            mChannelDataModel = channelDataModel;
            configPlayback(mChannelDataModel);
        }
        showEPGInfo(channelDataModel, channelEvent);
    }

    /**
     * The channel block first resets every text field to no_data_found and then fills logo and
     * on-demand line; the event block overwrites those fields with real data. Genre and cast
     * visibility is changed only in the event block, so an event without them keeps those views
     * hidden.
     */
    public void showEPGInfo(ChannelDataModel channelDataModel, ChannelEvent event) {
        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.ic_action_bird).error(R.drawable.ic_action_bird);
        if (channelDataModel != null) {
            setPlayerInfo(channelDataModel, event);
            ImageLoader.loadImage(this, getChannelLogoUrl(channelDataModel)
                    , GenericTransitionOptions.with(R.anim.fade_in), options, channel_logo);

            channel_title.setText(R.string.no_data_found);
            channel_description.setText(R.string.no_data_found);
            channel_info.setText(R.string.no_data_found);
            channel_genre.setText(R.string.no_data_found);
            channel_cast.setText(R.string.no_data_found);

            if (YFActivity.mAppChannelID.contains(String.valueOf(channelDataModel.getEpg_map_id())) && channelDataModel.getSubscribed().equalsIgnoreCase("true")) {
                channel_wtve.setText(R.string.on_demand_this_channel);
                channel_wtve.setVisibility(View.VISIBLE);
            } else {
                channel_wtve.setVisibility(View.GONE);
            }

        }

        if (event != null) {
            setPlayerInfo(channelDataModel, event);
            channel_title.setText(event.getTitle());
            channel_description.setText(event.getDescription());

            if (event.getEventCategory().size() > 0 && event.getEventCategoryString().trim().length() > 0) {
                final String genre = event.getEventCategory().toString().replace(", ", ", ").replaceAll("[\\[.\\]]", "");
                channel_genre.setText("Genre: " + genre);
                channel_genre.setVisibility(View.VISIBLE);
            } else {
                channel_genre.setVisibility(View.GONE);
            }

            if (event.getEventCredits().size() > 0) {
                List<String> actorList = new ArrayList<>();
                for (ChannelEventCredit credit : event.getEventCredits()) {
                    actorList.addAll(credit.getName());
                }
                final String actor = actorList.toString().replace(", ", ", ").replaceAll("[\\[.\\]]", "");
                channel_cast.setText("Cast: " + actor);
                channel_cast.setVisibility(View.VISIBLE);
            } else {
                channel_cast.setVisibility(View.GONE);
            }

            // Same parsing and duration format as updateInfoWindow, without the date label; a
            // parse failure leaves channel_info at no_data_found.
            DateFormat srcDf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a");
            try {
                Date dateStart = srcDf.parse(event.getProgramstart());
                Date dateEnd = srcDf.parse(event.getProgramend());

                long different = dateEnd.getTime() - dateStart.getTime();
                long secondsInMilli = 1000;
                long minutesInMilli = secondsInMilli * 60;
                long hoursInMilli = minutesInMilli * 60;

                long elapsedHours = different / hoursInMilli;
                different = different % hoursInMilli;

                long elapsedMinutes = different / minutesInMilli;

                final String timeString = String.format("%2dh %2dm", elapsedHours, elapsedMinutes);

                channel_info.setText(dateFormat.format(dateStart) + " - " + dateFormat.format(dateEnd) + " | " + timeString + " | " + event.getYear());

            } catch (ParseException e) {
                Logger.e(e);
            }

            ImageLoader.loadImage(this, event.getPoster()
                    , GenericTransitionOptions.with(R.anim.fade_in), options, feventPoster);
        }
    }

    /**
     * Builds a fresh player for channelDataModel and does nothing while paused. Any existing
     * player is released first so only one instance exists. Buffering and ended states show the
     * spinner and ready hides it, while errors go to playerErrorHandler.
     */
    public void initializePlayer() {
        if (!isRunning) {
            return;
        }
        if (mPlayer != null) {
            releasePlayer();
        }

        mPlayer = exoPlayUtils.buildExoplayer(new Player.Listener() {
            @Override
            public void onRenderedFirstFrame() {
                Player.Listener.super.onRenderedFirstFrame();
                exoPlayUtils.showTrackDetails(mPlayer);
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                Player.Listener.super.onPlaybackStateChanged(playbackState);
                playerErrorHandler.onPlaybackStateChanged(playbackState);

                if (playbackState == ExoPlayer.STATE_BUFFERING) {
                    loading.setVisibility(View.VISIBLE);
                } else if (playbackState == ExoPlayer.STATE_READY) {
                    loading.setVisibility(View.INVISIBLE);
                } else if (playbackState == ExoPlayer.STATE_ENDED) {
                    loading.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                Player.Listener.super.onPlayerError(error);
                Logger.e("FullEPGPlayer: " + error.getErrorCodeName() + " " + error.getMessage() + " cause=" + error.getCause());
                playerErrorHandler.handleError(error);
            }
        });
        // The logger subclass adds decoder-initialisation and dropped-frame lines to the app log
        // next to the standard EventLogger output.
        mPlayer.addAnalyticsListener(new EventLogger("FullEPGPlayer") {
            @Override
            public void onAudioDecoderInitialized(EventTime eventTime, String decoderName,
                                                  long initializedTimestampMs, long initializationDurationMs) {
                super.onAudioDecoderInitialized(
                        eventTime,
                        decoderName,
                        initializedTimestampMs,
                        initializationDurationMs
                );
                Logger.e("TopNav -> FullEPGPlayer Audio Decoder Initialize " + decoderName);
            }

            @Override
            public void onVideoDecoderInitialized(EventTime eventTime, String decoderName,
                                                  long initializedTimestampMs, long initializationDurationMs) {
                super.onVideoDecoderInitialized(
                        eventTime,
                        decoderName,
                        initializedTimestampMs,
                        initializationDurationMs
                );
                Logger.e("TopNav -> FullEPGPlayer Video Decoder Initialize " + decoderName);
            }

            @Override
            public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames,
                                             long elapsedMs) {
                super.onDroppedVideoFrames(eventTime, droppedFrames, elapsedMs);
                Logger.e("TopNav -> FullEPGPlayer VideoFrames Dropped: " + droppedFrames + " frames");
            }
        });

        mPlayer.setTrackSelectionParameters(exoPlayUtils.getTrackSelectionParameter(0));

        final AudioAttributes audioAttributes =
                new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .build();
        // The second argument lets the player manage audio focus itself, pausing or ducking when
        // another app takes focus.
        mPlayer.setAudioAttributes(audioAttributes, true);

        // The view is attached before the source is set so the first frame renders into it.
        mPlayerView.setPlayer(mPlayer);
        // The stream is looked up from the field channelDataModel, so callers must set that field
        // before calling.
        StreamDataModel streamDataModel = getStreamData(channelDataModel.getChannelId());

        Logger.e("play: " + streamDataModel);

        channelDataModel.setPlaybackUrl(streamDataModel.getStream_url());
        MediaItem mediaItem = exoPlayUtils.createMediaItem(getEdgeCacheUrl(streamDataModel), channelDataModel.getChannelName(), streamDataModel.getEncryption_url(), streamDataModel.getDrm_platform());

        mPlayer.setMediaSource(exoPlayUtils.createMediaSource(mediaItem));

        if (mPlayer != null) {
            mPlayer.setPlayWhenReady(true);
            mPlayer.prepare();
        }
    }

    /**
     * Releases unconditionally, then rebuilds unless the current channelDataModel is marked
     * unsubscribed; the check reads the field, and it returns early while paused.
     */
    public void configPlayback(ChannelDataModel model) {
        if (!isRunning) {
            return;
        }
        releasePlayer();
        if (!channelDataModel.getSubscribed().equalsIgnoreCase("false")) {
            initializePlayer();
        }
    }

    @Override
    public void handleOnBackPressed() {
        // Saves the selection and whether the filter changed into DataUtils and also passes it as
        // extras, so SubscriptionActivity can focus the same channel in its guide.
        ChannelInfo channelInfo = new ChannelInfo();
        channelInfo.setChannelDataModel(channelDataModel);
        int filterVal = AppPreferences.loadFilter(activity);

        channelInfo.setChannelEvent(channelEvent);
        DataUtils.getInstance().setFilterStatus(filterIndex != filterVal);
        DataUtils.getInstance().setChannelInfo(channelInfo);
        Intent intent = new Intent(FullEPGActivity.this, SubscriptionActivity.class);
        intent.putExtra("EVENT", channelEvent);
        intent.putExtra("CHANNEL", channelDataModel);
        intent.putExtra("isFocusOnEPG", true);
        intent.putExtra("channelId", channelDataModel.getChannelId());
        // Setting the shared flag makes this screen's onPause run the full teardown as it
        // finishes.
        SubscriptionActivity.isRequiredToPause = true;
        intent.putExtras(ActivityOptionsCompat.makeSceneTransitionAnimation(activity).toBundle());
        startActivity(intent);
        releasePlayer();
        finish();
    }


    /**
     * Delegates to ExoPlayUtils.releasePlayer. On success, the reference and the view's player are
     * cleared. On failure, the instance is paused and stopped but kept, so mPlayer stays non-null
     * and the next initializePlayer tries to release it again. Any exception is logged.
     */
    public void releasePlayer() {
        try {
            if (mPlayer != null) {
                boolean result = ExoPlayUtils.releasePlayer(mPlayer, mPlayerView);
                if (result) {
                    mPlayer = null;
                    mPlayerView.setPlayer(null);
                    Logger.e("FullEPGPlayer is Released");
                } else {
                    ExceptionHandler.recordException(new Exception("FullEPGPlayer is not released properly =>" + mPlayer));
                    if (mPlayer != null) {
                        try {
                            mPlayer.pause();
                            mPlayer.stop();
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

    @Override
    protected void onPause() {
        super.onPause();
        // Teardown runs only when the shared flag is set; onResume resets it to true, so clearing
        // it before leaving keeps the preview and clock running across this pause.
        if (SubscriptionActivity.isRequiredToPause) {
            isRunning = false;
            if (scheduledExecutorService != null) {
                scheduledExecutorService.shutdownNow();
                scheduledExecutorService = null;
            }
            releasePlayer();
            if (epgHelper != null) {
                epgHelper.stopHandler();
            }
        }

        // Saved on every pause so updatePlayback on the next resume can restore the same channel
        // and event.
        ChannelInfo channelInfo = new ChannelInfo();
        channelInfo.setChannelDataModel(channelDataModel);
        int filterVal = AppPreferences.loadFilter(activity);
        channelInfo.setChannelEvent(channelEvent);
        DataUtils.getInstance().setFilterStatus(filterIndex != filterVal);
        DataUtils.getInstance().setChannelInfo(channelInfo);
    }

    @Override
    public void destroy() {
        // Player release is left to onStop and onPause; this only detaches the receiver, clears
        // the player view's children and stops the clock and guide handler.
        if (epgDataReceiver != null) {
            unregisterReceiver(epgDataReceiver);
        }
        mPlayerView.removeAllViews();
        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdownNow();
            scheduledExecutorService = null;
        }
        if (epgHelper != null) {
            epgHelper.stopHandler();
        }
    }

    @Override
    protected void onDestroy() {
        // MasterActivity.onDestroy runs destroy(); a second run would unregister the receiver twice.
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs regardless of the shared flag, so even a preview kept alive through onPause is
        // freed once the screen is no longer visible.
        releasePlayer();
    }

    @Override
    public void onRetryPrepare() {
        // Retries the same source without rebuilding anything.
        if (mPlayer != null) {
            mPlayer.prepare();
            mPlayer.play();
        }
    }

    @Override
    public void onReloadMedia() {
        // Fetches fresh stream data for the current channel and swaps the media source on the
        // existing player, updating the stored playback URL used by the guide-change comparison.
        mPlayer.stop();
        StreamDataModel streamDataModel = getStreamData(channelDataModel.getChannelId());
        Logger.e("onReloadMedia: " + streamDataModel);
        channelDataModel.setPlaybackUrl(streamDataModel.getStream_url());
        MediaItem mediaItem = exoPlayUtils.createMediaItem(getEdgeCacheUrl(streamDataModel), channelDataModel.getChannelName(), streamDataModel.getEncryption_url(), streamDataModel.getDrm_platform());
        mPlayer.setMediaSource(exoPlayUtils.createMediaSource(mediaItem));
        if (mPlayer != null) {
            mPlayer.setPlayWhenReady(true);
            mPlayer.prepare();
        }
    }

    @Override
    public void onRecreatePlayer() {
        // Full rebuild; initializePlayer returns early while paused, so a recreate request at that
        // point leaves no player.
        releasePlayer();
        initializePlayer();
    }

    @Override
    public void onFatalError(PlaybackException error) {
        // detail stays "-" unless a media item was loaded, in which case it carries the channel
        // and its stream data for the Crashlytics custom field.
        String detail = "-";
        MediaItem currentItem = mPlayer.getCurrentMediaItem();
        if (currentItem != null) {
            detail = channelDataModel.toString();
            detail += "\n StreamData=" + getStreamData(channelDataModel.getChannel_id());
        }
        // Stopping and clearing leaves the player idle without releasing it.
        mPlayer.stop();
        mPlayer.clearMediaItems();

        setCustomeFieldCrashlytics(FirebaseCrashlytics.getInstance(), "Full EPG Activity Player", detail, this);
        FirebaseCrashlytics.getInstance().recordException(error);
    }

    public class EPGDataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The same teardown as onPause, applied without checking the shared flag.
            if (intent.getAction().equals("ACTION_EPG_PLAYER_PAUSE")) {
                isRunning = false;
                if (scheduledExecutorService != null) {
                    scheduledExecutorService.shutdownNow();
                    scheduledExecutorService = null;
                }
                if (epgHelper != null) {
                    epgHelper.stopHandler();
                }
                releasePlayer();
            } else if (intent.getAction()
                    .equals("ACTION_EPG_CHANGED")) {
                String result = intent.getStringExtra("result");
                // Only a "success" result is acted on; the result extra is expected to be present.
                if (result.equals("success")) {
                    try {
                        // Re-reads the current channel from the database; a null result is treated
                        // as the channel no longer being available, so it is marked unsubscribed,
                        // the banner shows and the preview stops.
                        ChannelDataModel channelDataModel = DbManager.getInstance().getChannelFromId(FullEPGActivity.this.channelDataModel.getChannelId());
                        if (channelDataModel == null) {
                            FullEPGActivity.this.channelDataModel.setSubscribed("false");
                            nfContainer1.setVisibility(View.VISIBLE);
                            nfChannelName1.setText(FullEPGActivity.this.channelDataModel.getChannelName());
                            nfChannelSubscribed1.setText(R.string.not_subscribed_msg);
                            releasePlayer();
                        } else {
                            StreamDataModel streamDataModel = getStreamData(FullEPGActivity.this.channelDataModel.getChannelId());
                            Logger.e("TopNav > Full EPG > EPG Update Received -> Old Value " + FullEPGActivity.this.channelDataModel + " New Value={" + channelDataModel + " Stream Data=" + streamDataModel + "}");
                            // With subscription status and stream URL unchanged, the running
                            // stream is kept and only the panel is refreshed, and only when the
                            // event airing now has an id above 0.
                            if (channelDataModel.getSubscribed().equals(FullEPGActivity.this.channelDataModel.getSubscribed()) &&
                                    streamDataModel.getStream_url().equals(FullEPGActivity.this.channelDataModel.getPlaybackUrl())) {
                                try {
                                    long now = Calendar.getInstance().getTimeInMillis();
                                    ChannelEvent eventCurrent = DbManager.getInstance().getCurrentEvent(FullEPGActivity.this.channelDataModel.getChannelId(), now);
                                    Logger.e("TopNav > Full EPG > EPG Update Received ->New Value=" + eventCurrent + " Old Value=" + currentEvent);
                                    if (eventCurrent.getEventId() > 0) {
                                        Logger.e("TopNav > Full EPG > EPG Update Received  Showing updated event ->New Value=" + eventCurrent);
                                        showEPGInfo(channelDataModel, eventCurrent);
                                    }
                                } catch (Exception e) {
                                    Logger.e(e);
                                }
                            } else {
                                try {
                                    // Otherwise the new model replaces the selection. An
                                    // unsubscribed channel gets the banner and no player; a
                                    // subscribed one hides the banner and rebuilds playback, which
                                    // configPlayback skips while paused.
                                    FullEPGActivity.this.channelDataModel = channelDataModel;
                                    if (FullEPGActivity.this.channelDataModel.getSubscribed().equalsIgnoreCase("false")) {
                                        nfContainer1.setVisibility(View.VISIBLE);
                                        nfChannelName1.setText(FullEPGActivity.this.channelDataModel.getChannelName());
                                        nfChannelSubscribed1.setText(R.string.not_subscribed_msg);
                                        releasePlayer();
                                    } else {
                                        nfContainer1.setVisibility(View.GONE);
                                        nfChannelName1.setText("");
                                        nfChannelSubscribed1.setText(R.string.not_subscribed_msg);
                                        releasePlayer();
                                        configPlayback(FullEPGActivity.this.channelDataModel);
                                    }
                                } catch (Exception e) {
                                    Logger.e(e);
                                }
                            }
                        }
                    } catch (Exception e) {
                        ExceptionHandler.recordException(e);
                    }
                    try {

                        Logger.e(intent.getAction() + " FullScreenEPGActivity Updating EPG");
                        // The grid is rebuilt after every successful update, centred on
                        // currentEvent's channel, or -1 when no live event is recorded.
                        is4HoursEPGDownloaded = intent.getBooleanExtra("is4HoursEPGDownloaded", false);
                        epgHelper.setIs4HoursEPGDownloaded(is4HoursEPGDownloaded);
                        epgHelper.showEPGGrid(true, currentEvent != null ? currentEvent.getChannelId() : -1);
                    } catch (Exception e) {
                        Logger.e(e);
                    }

                }
            }
        }
    }
}
