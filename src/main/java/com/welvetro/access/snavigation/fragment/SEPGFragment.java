/*
 * Runs a program-guide screen: a channel/event grid managed by EPGHelper, an info panel for the
 * focused event, a clock label, and an ExoPlayer preview of the chosen channel. When resumed with
 * the KeyLastVisible preference at 1, it starts a one-second clock task and the helper's handler,
 * then asks the host for subscription data to pick the channel to preview. pause() stops the
 * player, clock and EPG handler and saves the current channel and event to DataUtils. Grid events
 * arrive through EPGHelper.EPGListener and reach updateChannel and updateInfoWindow, which share
 * the static channelDataModel/channelEvent and the mChannelDataModel field with the player code. A
 * broadcast receiver rebuilds playback when a refreshed EPG changes the channel's subscription or
 * stream URL, and PlayerErrorHandler calls back through the PlayerRecoveryCallback methods to
 * retry, reload, rebuild or give up.
 */
package com.welvetro.access.snavigation.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.VerticalGridView;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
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
import com.welvetro.access.activities.FullScreenEPGPlayerActivity;
import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.activities.SplashActivity;
import com.welvetro.access.activities.SubscriptionActivity;
import com.welvetro.access.activities.YFActivity;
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
import com.welvetro.access.model.subscription.SubscriptionModel;
import com.welvetro.access.preference.AppPreferences;
import com.welvetro.access.snavigation.SNavigationActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Implements PlayerRecoveryCallback so the PlayerErrorHandler built in onCreate can call back into
 * it; the static fields below are shared by every instance and keep their values after the
 * fragment is gone.
 */
public class SEPGFragment extends Fragment implements PlayerRecoveryCallback {
    /**
     * Channel and event last chosen by updatePlayback, updateChannel or updateInfoWindow;
     * onEPGUpdate reads channelDataModel to refresh the title line, and a null value there ends in
     * the logged exception.
     */
    public static ChannelEvent channelEvent;
    public static ChannelDataModel channelDataModel;
    /**
     * Channel whose stream the preview player was last built for; set by updateInfoWindowBundle
     * and, for subscribed channels only, by updateChannel. initializePlayer, onReloadMedia,
     * pause() and the receiver all read it, so it must be non-null before a player is built.
     */
    public static ChannelDataModel mChannelDataModel = null;
    /**
     * Header logo from the last successful subscription response in getSubscription.
     */
    public static String headerLogo = "";
    /**
     * Registered for both the EPG-changed action and screen-on; onReceive only acts on the
     * EPG-changed one.
     */
    private final EPGDataReceiver epgDataReceiver = new EPGDataReceiver();
    /**
     * Shared by the player view and the filter label. On key-down, DPAD_CENTER goes to the
     * channel-number search and its result is returned; DPAD_UP on the filter label moves focus
     * back into the guide grid. Every other case returns false so normal focus handling still
     * runs.
     */
    private final View.OnKeyListener onKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    return handleOKForChannelSearch();
                } else if (v.getId() == txtProgramFilter.getId()) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        rcvFullGuide.requestFocus();
                    }
                }
            }
            return false;
        }
    };
    public TextView channel_name, channel_title, channel_description, channel_genre,
            channel_cast, channel_wtve, channel_info, nfChannelName1, currentTime,
            txtProgramFilter, nfChannelSubscribed1, txtProgramTime, mTxtChannelChanger;
    /**
     * Spinner shown while the player buffers or has ended, hidden when it is ready or when the
     * not-subscribed overlay is shown.
     */
    public Loader loading;
    public RecyclerView hgvSmallTimebar;
    public VerticalGridView rcvFullGuide;
    public RelativeLayout nfContainer1;
    public View separator;
    private LinearLayout SEPGFragmentContainer;
    private ImageView bannerAds, channel_logo, feventPoster;
    /**
     * True from onResume (with the visibility preference at 1) until pause(); gates player
     * creation, publishing the channel number to DataUtils, and whether the receiver refreshes
     * anything.
     */
    private boolean isRunning = false;
    private EPGHelper epgHelper;
    private PlayerView mPlayerView;
    private ExoPlayer mPlayer;
    private SearchChannelNumberHelper searchChannelNumberHelper = null;
    private PlayerErrorHandler playerErrorHandler;
    private View layGuideContainer = null;
    /**
     * One-thread scheduler for mUpdateClockTask; pause() shuts it down and nulls it so
     * startHandler creates a fresh one, since a shut-down executor accepts no new tasks.
     */
    private ScheduledExecutorService scheduledExecutorService = null;
    /**
     * Set once the receiver is registered in onCreateView; onDestroy unregisters only when it is
     * true.
     */
    private boolean isEPGReceiverRegistered = false;
    /**
     * Event shown in the info panel, or null once that event had already ended when
     * updateInfoWindow ran; pause() saves it with mChannelDataModel and the receiver uses its
     * channel id to refocus the grid.
     */
    private ChannelEvent currentEvent = null;
    /**
     * Runs on the scheduler's worker thread every second; getCurrentDateTime posts the label
     * change to the UI thread.
     */
    private final Runnable mUpdateClockTask = () -> getCurrentDateTime();
    private MasterActivity activity;
    private ExoPlayUtils exoPlayUtils;
    /**
     * Read from the saved preference in Init and replaced by the broadcast extra on each
     * successful EPG update; handed straight to EPGHelper.
     */
    private boolean is4HoursEPGDownloaded = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MasterActivity; any other host fails here with a ClassCastException.
        activity = (MasterActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any view exists; the handler is given this fragment as its
        // PlayerRecoveryCallback, so its recovery requests come back through the four callback
        // methods near the end of the class.
        playerErrorHandler = new PlayerErrorHandler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.epg_fragment, container, false);

        activity = (MasterActivity) getActivity();
        exoPlayUtils = new ExoPlayUtils(activity);
        // The same receiver instance is registered under two filters; screen-on intents reach
        // onReceive but fall past its action check.
        MasterActivity.registerBroadcastReceiver(activity, epgDataReceiver,
                new IntentFilter("ACTION_EPG_CHANGED"));

        MasterActivity.registerBroadcastReceiver(activity, epgDataReceiver,
                new IntentFilter(Intent.ACTION_SCREEN_ON));

        // Receives the number typed on the remote; the helper is told which label to animate once
        // Init has created it.
        searchChannelNumberHelper = new SearchChannelNumberHelper() {
            @Override
            public void searchChannel(final int number) {
                // Fades the typed-number label out over 300 ms before acting on the number.
                mTxtChannelChanger.animate().alpha(0).setDuration(300);

                // five-digit numbers are special codes, not channel numbers
                if (("" + number).length() == 5) {
                    // Length is counted on the decimal text, so 12345 goes to handleSpecialCode
                    // while 123 is looked up in the grid; a negative such as -1234 also has five
                    // characters and takes this branch.
                    activity.handleSpecialCode(number);
                } else {

                    // jumpToSelectedChannel returns false when no grid channel has the number; the
                    // user then sees the number through the channel_not_found format string,
                    // formatted with an English locale.
                    boolean isChannelFound = epgHelper.jumpToSelectedChannel(number);
                    if (!isChannelFound) {
                        activity.showMessageToUser(String.format(
                                Locale.ENGLISH,
                                getString(R.string.channel_not_found),
                                "" + number));
                    }
                }
            }
        };

        // Recorded after the two registrations above so onDestroy knows to unregister.
        isEPGReceiverRegistered = true;
        // Init must run before setmTxtChannelChanger, because mTxtChannelChanger is only assigned
        // inside Init.
        Init(view);

        searchChannelNumberHelper.setmTxtChannelChanger(mTxtChannelChanger);

        // This local shadows the activity field and casts the host to SNavigationActivity, so the
        // host must be castable to that class as well as to MasterActivity.
        SNavigationActivity activity = (SNavigationActivity) getActivity();
        if (activity != null) {
            activity.generateScreenOpen("EpgGuide", this.getClass().getSimpleName());
        }
        activity.uploadEPGuideLog();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The activity routes number keys to this helper only while the fragment is started;
        // onStop clears it again.
        activity.setSearchChannelNumberHelper(searchChannelNumberHelper, mTxtChannelChanger);
    }

    @Override
    public void onStop() {
        super.onStop();
        activity.setSearchChannelNumberHelper(null, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing below runs unless KeyLastVisible holds 1, so otherwise isRunning stays false and
        // no player, clock or subscription request is started.
        if (AppPreferences.getIntPrefs(getActivity(),
                "KeyLastVisible") == 1) {
            isRunning = true;
            Calendar calendar = Calendar.getInstance();
            // The grid is refreshed only when more than 31 whole minutes separate now from
            // EPGHelper.generateStartTime(): 32 minutes triggers updateEPGGrid, exactly 31 does
            // not. The subscription callback then leads to updatePlayback.
            if ((int) TimeUnit.MILLISECONDS.toMinutes(calendar.getTimeInMillis()
                    - EPGHelper.generateStartTime()) > 31) {
                epgHelper.updateEPGGrid();
            }
            startHandler();
            getSubscription();
        }
    }

    /**
     * Returns whether the search helper consumed OK; false when no helper exists, so the key
     * listener lets the key go on.
     */
    public boolean handleOKForChannelSearch() {
        if (searchChannelNumberHelper != null)
            return searchChannelNumberHelper.handleOKForChannelSearch();
        else return false;
    }

    /**
     * Picks the preview channel off the main thread. The API channel id wins when it is not -1,
     * then the id saved under LastPlayedChannelId, then the first database channel. The event
     * airing now on it, or a generated no-broadcasting event spanning DbManager's start and end
     * times around now, is then applied on the UI thread.
     */
    private void updatePlayback(int lastChannelIdFromApi) {
        try {
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            executorService.execute(() -> {

                String lastPlayedChannelId = AppPreferences.getPrefs(activity, "LastPlayedChannelId");

                Logger.e("Stored LastWatchedChannel=" + lastPlayedChannelId + " (channelId) FromAPI=" + lastChannelIdFromApi);

                // An empty channel table ends the task before any lookup, leaving the static
                // fields as they were.
                if (DbManager.getInstance().getChannelCount() == 0) return;
                if (lastChannelIdFromApi != -1) {
                    lastPlayedChannelId = "" + lastChannelIdFromApi;
                }

                // A blank stored id skips the lookup, so channelDataModel keeps whatever static
                // value it had and only null falls back to the first channel; e.g. stored "" with
                // API -1 and no earlier channel yields getChannels().get(0).
                if (lastPlayedChannelId.trim().length() > 0) {
                    channelDataModel = DbManager.getInstance().getChannelFromId(Integer.parseInt(lastPlayedChannelId));
                }
                if (channelDataModel == null) {
                    channelDataModel = DbManager.getInstance().getChannels().get(0);
                }
                channelEvent = DbManager.getInstance().getCurrentEvent(channelDataModel.getChannelId(), Calendar.getInstance().getTimeInMillis());

                // With no event in the database for this moment, MasterActivity supplies a
                // placeholder event so the info panel still has content.
                if (channelEvent == null) {
                    long currentTime = Calendar.getInstance().getTimeInMillis();
                    channelEvent = MasterActivity.generateNoBroadcastingEvent(activity,
                            DbManager.getStartTime(currentTime), DbManager.getEndTime(currentTime), channelDataModel.getChannelId());
                }

                if (channelEvent != null && channelDataModel != null) {
                    // View updates and EPGHelper focus must run on the UI thread; the channel info
                    // saved in DataUtils by pause() is cleared once the new channel is applied.
                    activity.runOnUiThread(() -> {
                        updateInfoWindowBundle(channelDataModel, channelEvent);
                        epgHelper.resetEPGFocus(channelDataModel.getChannelId());
                        DataUtils.getInstance().setChannelInfo(null);
                    });
                }
            });
        } catch (Exception exception) {
            Logger.e(exception);
        }
    }

    /**
     * The scheduler is created only when none exists; the clock task first runs after one second
     * and then one second after each run ends. EPGHelper's own handler is started alongside.
     */
    private void startHandler() {
        if (scheduledExecutorService == null) {
            scheduledExecutorService = Executors.newScheduledThreadPool(1);
        }
        if (!scheduledExecutorService.isShutdown()) {
            scheduledExecutorService.scheduleWithFixedDelay(mUpdateClockTask, 1, 1, TimeUnit.SECONDS);
        }
        if (epgHelper != null)
            epgHelper.startHandler();
    }

    /**
     * Binds views, applies styling and fonts, configures EPGHelper with sizes and the listener,
     * then asks it to draw the grid; setStyle and getCurrentDateTime run only after the views they
     * touch are found.
     */
    private void Init(View view) {
        SEPGFragmentContainer = view.findViewById(R.id.fullScreenContainer);
        bannerAds = view.findViewById(R.id.bannerAds);

        separator = view.findViewById(R.id.separator);

        mPlayerView = view.findViewById(R.id.player1);
        // Fill mode stretches the video to the view bounds, and the built-in controller is off
        // because remote keys go through onKeyListener.
        mPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        mPlayerView.setUseController(false);
        loading = view.findViewById(R.id.loading1);

        currentTime = view.findViewById(R.id.currentTime);
        channel_name = view.findViewById(R.id.channel_name);
        channel_title = view.findViewById(R.id.channel_title);
        channel_description = view.findViewById(R.id.channel_description);
        channel_genre = view.findViewById(R.id.channel_genre);
        channel_cast = view.findViewById(R.id.channel_cast);
        channel_wtve = view.findViewById(R.id.channel_wtve);
        channel_info = view.findViewById(R.id.channel_info);
        channel_logo = view.findViewById(R.id.channel_logo);
        feventPoster = view.findViewById(R.id.feventPoster);
        nfContainer1 = view.findViewById(R.id.nfContainer1);
        nfChannelName1 = view.findViewById(R.id.nfChannelName1);
        nfChannelSubscribed1 = view.findViewById(R.id.nfChannelSubscribed1);
        txtProgramTime = view.findViewById(R.id.txtProgramTime);
        txtProgramFilter = view.findViewById(R.id.txtProgramFilter);
        hgvSmallTimebar = view.findViewById(R.id.hgvSmallTimebar);
        // Horizontal list for the time bar above the grid.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        hgvSmallTimebar.setLayoutManager(layoutManager);
        rcvFullGuide = view.findViewById(R.id.rcvFullGuide);
        layGuideContainer = view.findViewById(R.id.layGuideContainer);
        // Keeps up to five off-screen rows cached before they are recycled.
        rcvFullGuide.setItemViewCacheSize(5);

        mTxtChannelChanger = view.findViewById(R.id.txtChannelChanger);

        // Leanback's both-edge alignment keeps the grid from scrolling past its first and last
        // rows as focus moves.
        rcvFullGuide.setWindowAlignment(VerticalGridView.WINDOW_ALIGN_BOTH_EDGE);
        bannerAds.getLayoutParams().height = activity.getViewHeight(77.0f);
        setStyle();
        getCurrentDateTime();
        channel_name.setTypeface(activity.getFont());
        channel_title.setTypeface(activity.getFont());
        channel_description.setTypeface(activity.getFont());
        channel_genre.setTypeface(activity.getFont());
        channel_cast.setTypeface(activity.getFont());
        channel_info.setTypeface(activity.getFont());
        nfChannelName1.setTypeface(activity.getFont());
        nfChannelSubscribed1.setTypeface(activity.getFont());
        txtProgramFilter.setTypeface(activity.getFont());
        txtProgramTime.setTypeface(activity.getFont());
        // The isSingleDayDataDownloaded preference seeds the is4HoursEPGDownloaded flag until a
        // broadcast replaces it.
        is4HoursEPGDownloaded = AppPreferences.getBoolean(activity, "isSingleDayDataDownloaded");

        epgHelper = new EPGHelper(activity, hgvSmallTimebar, rcvFullGuide, layGuideContainer,
                view.findViewById(R.id.layGuideProgress));
        epgHelper.setIs4HoursEPGDownloaded(is4HoursEPGDownloaded);
        // Row height, channel column width and event width come from dimension resources,
        // truncated from float pixels to int.
        epgHelper.setChannelHeight((int) getResources().getDimension(R.dimen.event_height));
        epgHelper.setChannelWidth((int) getResources().getDimension(R.dimen.channel_width));
        epgHelper.setEventWidth((int) getResources().getDimension(R.dimen.event_width));

        // The event font size is set only when the style model, its globals and its program-guide
        // section all exist; otherwise it is not set here.
        if (SplashActivity.mStyleModel != null && SplashActivity.mStyleModel.getGlobals() != null) {
            StyleProgramguide nav = SplashActivity.mStyleModel.getProgramguide();
            if (nav != null) {
                epgHelper.setEventFontSize(nav.getEventFontSizeLarge());
            }
        }

        epgHelper.setLogoHeight(activity.getViewHeight(66.0f));
        epgHelper.setEpgListener(new EPGHelper.EPGListener() {
            @Override
            public void onFocusLost() {

                // When the grid loses focus it goes to the filter label, whose DPAD_UP handling
                // sends it back.
                txtProgramFilter.requestFocus();

            }

            @Override
            public void onFocusGain() {

            }

            @Override
            public void onSearchChannelNumber() {
                // Same path as an OK key press; the boolean result is not used here.
                handleOKForChannelSearch();
            }

            @Override
            public void onEPGUpdate() {
                try {
                    // Reloads the event airing now on the static channel and rewrites the title
                    // line; any failure, including a null channel, is only logged.
                    channelEvent = DbManager.getInstance().getCurrentEvent(channelDataModel.getChannelId(), Calendar.getInstance().getTimeInMillis());
                    setPlayerInfo(channelDataModel, channelEvent);
                } catch (Exception e) {
                    Logger.e(e);
                }
            }

            @Override
            public void setCurrentEventIndex(int eventIndex) {
                // Passes the index straight back to EPGHelper.
                epgHelper.setCurrentEventIndex(eventIndex);
            }

            @Override
            public void onUpdateMetaData(ChannelDataModel dataModel, ChannelEvent event) {
                // The helper's current event is set before the info panel is redrawn from the same
                // event.
                epgHelper.setCurrentEvent(event);
                updateInfoWindow(dataModel, event);
            }

            @Override
            public void expandPlayer() {

            }

            @Override
            public void onEventDoubleClicked(ChannelDataModel dataModel, ChannelEvent channelEvent) {
                // The playlist travels through a static field on SubscriptionActivity rather than
                // the intent. The flags bring an existing FullScreenEPGPlayerActivity forward
                // instead of stacking another, and the scene-transition bundle is merged into the
                // intent's extras.
                SubscriptionActivity.subscriptionPlaylist = epgHelper.playlistChannel;
                Intent intent = new Intent(activity, FullScreenEPGPlayerActivity.class);
                intent.putExtra("EVENT", channelEvent);
                intent.putExtra("CHANNEL", dataModel);
                intent.putExtra("INDEX", 1);
                intent.putExtra("MODE", 5);
                intent.putExtra("Source", "bannerNavEpgFragment");
                intent.putExtra("COMEFROM", "EPGFragment");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtras(ActivityOptionsCompat.makeSceneTransitionAnimation(activity).toBundle());

                startActivity(intent);
                // Playback is halted first, then pause() releases the player, stops the clock and
                // EPG handler, and saves the current channel and event to DataUtils.
                setPlayPause(false);
                pause();
            }

            @Override
            public void onEventSelected(ChannelDataModel dataModel, ChannelEvent channelEvent) {
                // updateChannel switches the preview and info panel; EPGHelper then gets the
                // channel id, edge-cache URL, the literal "1", name and number, all as strings.
                updateChannel(dataModel, channelEvent);
                StreamDataModel streamDataModel = activity.getStreamData(dataModel.getChannelId());
                epgHelper.updateChannels("" + dataModel.getChannelId(), activity.getEdgeCacheUrl(streamDataModel), "1",
                        dataModel.getChannelName(), "" + dataModel.getChannelNumber());
            }
        });

        // First draw of the grid with no channel to focus (-1); successful EPG broadcasts redraw
        // it with true and the current event's channel.
        epgHelper.showEPGGrid(false, -1);

        // The scroll listener is attached only when EPGHelper offers one.
        if (epgHelper != null && epgHelper.getCustomScrollListener() != null)
            rcvFullGuide.addOnScrollListener(epgHelper.getCustomScrollListener());

        mPlayerView.setOnKeyListener(onKeyListener);
        txtProgramFilter.setOnKeyListener(onKeyListener);

        // Maps the saved filter index to the label: 0 all, 1 subscribed, 2 favorites, 3 and 4 both
        // sort; any other value leaves the label text from the layout.
        int index = AppPreferences.loadFilter(activity);
        if (index == 3) {
            txtProgramFilter.setText(R.string.sort);
        } else if (index == 4) {
            txtProgramFilter.setText(R.string.sort);
        } else if (index == 2) {
            txtProgramFilter.setText(R.string.favorites);
        } else if (index == 1) {
            txtProgramFilter.setText(R.string.subscribed);
        } else if (index == 0) {
            txtProgramFilter.setText(R.string.all);
        }
        txtProgramFilter.setTextColor(
                getResources().getColor(R.color.colorMidGray, activity.getTheme()));
        // White while focused, mid-gray otherwise, the same gray set just above as the starting
        // color.
        txtProgramFilter.setOnFocusChangeListener((v, hasFocus) -> {

            if (hasFocus) {
                txtProgramFilter
                        .setTextColor(getResources().getColor(R.color.colorWhite, activity.getTheme()));

            } else {
                txtProgramFilter
                        .setTextColor(getResources().getColor(R.color.colorMidGray, activity.getTheme()));
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Unregisters only when registration was recorded; a failure, such as a receiver that
            // is no longer registered, is logged rather than thrown.
            if (epgDataReceiver != null && activity != null && isEPGReceiverRegistered) {
                try {
                    activity.unregisterReceiver(epgDataReceiver);
                } catch (Exception e) {
                    Logger.e(e);
                }
            }

        } catch (Exception e) {
            Logger.e(e);
        }
    }

    /**
     * Stops the player, the clock scheduler and EPGHelper's handler. When both an unexpired event
     * and a played channel are known, they are saved to DataUtils as a ChannelInfo along with the
     * channel number.
     */
    public void pause() {
        isRunning = false;
        if (mPlayer != null) {
            releasePlayer();
        }

        if (scheduledExecutorService != null) {
            // don't call any handler from here. this handler only updates current time at 1
            // second interval
            scheduledExecutorService.shutdownNow();
            // Nulled so the next startHandler builds a new scheduler; shutdownNow also interrupts
            // a clock run in progress.
            scheduledExecutorService = null;
        }

        if (epgHelper != null) {
            epgHelper.stopHandler();
        }

        if (currentEvent != null && mChannelDataModel != null) {
            ChannelInfo channelInfo = new ChannelInfo();
            channelInfo.setChannelEvent(currentEvent);
            channelInfo.setChannelDataModel(mChannelDataModel);
            DataUtils.getInstance().setChannelInfo(channelInfo);
            DataUtils.getInstance().setChannelDataModel(mChannelDataModel.getChannelNumber());
        }
    }

    /**
     * Reads the style model on a background thread and posts every view change to the main looper.
     * A missing style piece or an exception falls back to the colorPrimary background, and the
     * banner loads only while activity.isActivityRunning is true.
     */
    private void setStyle() {

        Handler handler = new Handler(Looper.getMainLooper());
        Executors.newSingleThreadExecutor().execute(() -> {
            try {

                if (SplashActivity.mStyleModel != null && SplashActivity.mStyleModel.getGlobals() != null) {
                    StyleBody body = SplashActivity.mStyleModel.getGlobals().getBody();
                    StyleHeader style = SplashActivity.mStyleModel.getGlobals().getHeader();
                    StyleFullscreen navFullScreen = SplashActivity.mStyleModel.getFullscreen();

                    if (navFullScreen != null) {
                        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);

                        if (activity.isActivityRunning) {
                            handler.post(() ->
                                    ImageLoader.loadImage(bannerAds.getContext(), navFullScreen.getBannerImage(), GenericTransitionOptions.with(R.anim.fade_in), options, bannerAds));
                        }
                    }
                    // Separator and background colors come from the body section, each passed with
                    // a literal default to MasterActivity.checkValueIsNull; the header section is
                    // only checked for null.
                    if (body != null && style != null) {
                        handler.post(() -> {
                            separator.setBackgroundColor(Color.parseColor(MasterActivity.checkValueIsNull(body.getFocusColor(), "#ffffff")));
                            SEPGFragmentContainer.setBackgroundColor(Color.parseColor(MasterActivity.checkValueIsNull(body.getBackgroundColor(), "#002856")));
                        });
                    } else {

                        handler.post(() ->
                                SEPGFragmentContainer.setBackgroundColor(getResources().getColor(R.color.colorPrimary, activity.getTheme()))
                        );
                    }
                } else {
                    handler.post(() ->
                            SEPGFragmentContainer.setBackgroundColor(getResources().getColor(R.color.colorPrimary, activity.getTheme()))
                    );
                }
            } catch (Exception exception) {
                Logger.e(exception);
                handler.post(() -> SEPGFragmentContainer.setBackgroundColor(getResources().getColor(R.color.colorPrimary, activity.getTheme())));

            }
        });
    }

    @SuppressLint("SetTextI18n")
    private void setNextEPGRefreshTime(long startTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startTime);

        int minutes = calendar.get(Calendar.MINUTE);
        if (minutes >= 30 && minutes <= 59) {
            // set to next hour
            calendar.add(Calendar.HOUR_OF_DAY, 1);
            calendar.set(Calendar.MINUTE, 1);
        } else {
            // set to half past the current hour
            calendar.set(Calendar.MINUTE, 31);
        }
    }

    public void setCurrentEventIndex(int index, int channelIndex) {

    }

    /**
     * Writes "number | name | title" into channel_name through the host's stringDecode; the event
     * must be non-null because its title is read.
     */
    @SuppressLint("SetTextI18n")
    private void setPlayerInfo(ChannelDataModel dataModel, ChannelEvent event) {
        activity.stringDecode(channel_name,
                dataModel.getChannelNumber() + " | " + dataModel.getChannelName() + " | " + event.getTitle());
    }

    /**
     * Makes a channel the playing one: publishes its number while running, rebuilds the player
     * through configPlayback, shows or hides the not-subscribed overlay, then refreshes the info
     * panel. Nothing happens unless both arguments are non-null.
     */
    public void updateInfoWindowBundle(ChannelDataModel channelDataModel, ChannelEvent channelEvent) {
        if (channelDataModel != null && channelEvent != null) {
            if (isRunning) {

                try {
                    DataUtils.getInstance().setChannelDataModel(channelDataModel.getChannelNumber());
                } catch (Exception exception) {
                    Logger.e(exception);
                }
            }

            mChannelDataModel = channelDataModel;
            // configPlayback runs before the subscription check, so for an unsubscribed channel
            // the player it builds is stopped and emptied just below; while not running it builds
            // nothing.
            configPlayback();

            // checking whether need to show unsubscribed view or not starts
            if (channelDataModel.getSubscribed().equalsIgnoreCase("false")) {
                // Only the text false, in any case, counts as unsubscribed; any other value hides
                // the overlay.
                nfContainer1.setVisibility(View.VISIBLE);
                nfChannelName1.setText(channelDataModel.getChannelName());
                loading.setVisibility(View.GONE);
                // stop playback
                if (mPlayer != null) {
                    mPlayer.stop();
                    mPlayer.clearMediaItems();
                }
            } else {
                nfContainer1.setVisibility(View.GONE);
            }

            showEPGInfo(channelDataModel, channelEvent);
        }
    }

    /**
     * Resets every detail field to no_data_found, then fills them from the event when there is
     * one, so a missing event or an unparsable time leaves that placeholder. Logo and poster use
     * the bird drawable as both placeholder and error image.
     */
    private void showEPGInfo(ChannelDataModel channelDataModel, ChannelEvent channelEvent) {
        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.ic_action_bird).error(R.drawable.ic_action_bird);

        if (channelDataModel != null) {
            setPlayerInfo(channelDataModel, channelEvent);
            ImageLoader.loadImage(channel_logo.getContext(), activity
                            .getChannelLogoUrl(channelDataModel), GenericTransitionOptions.with(R.anim.fade_in),
                    options, channel_logo);
            channel_title.setText(R.string.no_data_found);
            channel_description.setText(R.string.no_data_found);
            channel_info.setText(R.string.no_data_found);
            channel_genre.setText(R.string.no_data_found);
            channel_cast.setText(R.string.no_data_found);

            // The on-demand line shows only when YFActivity.mAppChannelID contains this channel's
            // epg_map_id as text and the channel is subscribed ("true", any case).
            if(YFActivity.mAppChannelID.contains(String.valueOf(channelDataModel.getEpg_map_id()))
                    && channelDataModel.getSubscribed().equalsIgnoreCase("true")) {
                channel_wtve.setText(R.string.on_demand_this_channel);
                channel_wtve.setVisibility(View.VISIBLE);
            } else {
                channel_wtve.setVisibility(View.GONE);
            }
        }

        if (channelEvent != null) {
            setPlayerInfo(channelDataModel, channelEvent);
            channel_title.setText(channelEvent.getTitle());
            channel_description.setText(channelEvent.getDescription());

            if (channelEvent.getEventCategory().size() > 0
                    && channelEvent.getEventCategoryString().trim().length() > 0) {
                // Genres come from the list's toString, and the regex strips every '[', ']' and
                // '.', so [Drama, Sci.Fi] becomes "Drama, SciFi". The line is hidden when the list
                // or its joined string is empty.
                String genres = channelEvent.getEventCategory().toString().replace(", ", ", ").replaceAll("[\\[.\\]]", "");
                channel_genre.setText("Genre: " + genres);
                channel_genre.setVisibility(View.VISIBLE);
            } else
                channel_genre.setVisibility(View.GONE);

            if (channelEvent.getEventCredits().size() > 0) {
                List<String> CastList = new ArrayList<>();
                // Names from all credits are flattened into one list in credit order and cleaned
                // the same way as genres.
                for (ChannelEventCredit credit : channelEvent.getEventCredits()) {
                    CastList.addAll(credit.getName());
                }
                String Casts = CastList.toString().replace(", ", ", ").replaceAll("[\\[.\\]]", "");
                channel_cast.setText("Cast: " + Casts);
                channel_cast.setVisibility(View.VISIBLE);
            } else
                channel_cast.setVisibility(View.GONE);

            // Program times are parsed as MM/dd/yyyy HH:mm:ss in the device's zone and shown in
            // 12-hour hh:mm a form.
            DateFormat logformatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            DateFormat formatter1 = new SimpleDateFormat("hh:mm a");
            try {
                Date Programes = logformatter.parse(channelEvent.getProgramstart());
                Date Programee = logformatter.parse(channelEvent.getProgramend());
                long different = Programee.getTime() - Programes.getTime();

                long secondsInMilli = 1000;
                long minutesInMilli = secondsInMilli * 60;
                long hoursInMilli = minutesInMilli * 60;

                // Runtime is whole hours, then whole minutes of the remainder: a 20:00:00 to
                // 21:30:00 event gives 5,400,000 ms, 1 hour, 1,800,000 ms left, 30 minutes, shown
                // as " 1h 30m" since %2d pads to two places.
                long elapsedHours = different / hoursInMilli;
                different = different % hoursInMilli;

                long elapsedMinutes = different / minutesInMilli;
                String runtime = String.format("%2dh %2dm", elapsedHours, elapsedMinutes);

                channel_info.setText(formatter1.format(Programes) + " - " + formatter1.format(Programee)
                        + " | " + runtime + " | " + channelEvent.getYear());

            } catch (ParseException e) {
                // A bad time string leaves channel_info at no_data_found; the poster still loads
                // below.
                Logger.e(e);
            }
            ImageLoader.loadImage(feventPoster.getContext(), channelEvent.getPoster(),
                    GenericTransitionOptions.with(R.anim.fade_in), options, feventPoster);
        }
    }

    /**
     * Switches the preview to a channel chosen in the grid. The static channel and event are
     * replaced and the current stream stopped; only a subscribed channel becomes mChannelDataModel
     * and gets a new stream, while an unsubscribed one shows the overlay and leaves
     * mChannelDataModel on the previous channel.
     */
    public void updateChannel(ChannelDataModel channelDataModel, ChannelEvent channelEvent) {
        if (channelDataModel != null && channelEvent != null) {

            SEPGFragment.channelDataModel = channelDataModel;
            SEPGFragment.channelEvent = channelEvent;

            if (isRunning) {
                try {
                    DataUtils.getInstance().setChannelDataModel(channelDataModel.getChannelNumber());
                } catch (Exception exception) {
                    Logger.e(exception);
                }
            }
            // When a player exists, this method swaps the media source on it instead of building
            // a new one; a missing one is built for a subscribed channel.
            if (mPlayer != null) {
                mPlayer.stop();
                mPlayer.clearMediaItems();
            }

            // checking whether need to show unsubscribed view or not starts
            if (channelDataModel.getSubscribed().equalsIgnoreCase("false")) {
                nfContainer1.setVisibility(View.VISIBLE);
                nfChannelName1.setText(channelDataModel.getChannelName());
                loading.setVisibility(View.GONE);
            } else {
                nfContainer1.setVisibility(View.GONE);
                mChannelDataModel = channelDataModel;
                StreamDataModel streamDataModel = activity.getStreamData(channelDataModel.getChannelId());

                mChannelDataModel.setPlaybackUrl(streamDataModel.getStream_url());

                Logger.e("Update Channel for SEPGFragmentPlayer : " + streamDataModel);

                // The item uses the edge-cache URL plus the stream's encryption URL and DRM
                // platform. When no player exists, initializePlayer builds its own item from
                // mChannelDataModel, set to this channel just above, and does nothing if the
                // fragment is not running.
                MediaItem mediaItem = exoPlayUtils.createMediaItem(activity.getEdgeCacheUrl(streamDataModel), channelDataModel.getChannelName(), streamDataModel.getEncryption_url(), streamDataModel.getDrm_platform());

                if (mPlayer == null) {
                    initializePlayer();
                } else {
                    mPlayer.setMediaSource(exoPlayUtils.createMediaSource(mediaItem));
                    mPlayer.setPlayWhenReady(true);
                    mPlayer.prepare();
                }

            }

            showEPGInfo(channelDataModel, channelEvent);
        }
    }

    /**
     * Asks the host for subscription data and in every outcome ends in updatePlayback: with a
     * parsed channel id when the response has players == 2, otherwise with -1.
     */
    public void getSubscription() {
        activity.apiCallForSubscriptionTvLanding(new MasterActivity.SubscriptionTvLandingAPICallBack() {
            @Override
            public void onSuccess(SubscriptionModel subscriptionModel) {

                int videoChannelID = -1;
                if (subscriptionModel != null) {
                    headerLogo = subscriptionModel.getHeader_logo();
                    // Only a players value of 2 supplies a channel, the first channel of the first
                    // defaults entry. A non-numeric id such as "abc" is logged and leaves -1, so
                    // the stored last channel is used.
                    if (subscriptionModel.getPlayers() != 0) {
                        if (subscriptionModel.getPlayers() == 2) {
                            // getting specific channel id for defaults playback url
                            String regularCode = subscriptionModel.getDefaults().get(0).getChannels().get(0).getChannel_id();
                            try {
                                videoChannelID = Integer.parseInt(regularCode);
                            } catch (Exception ex) {
                                Logger.e(ex);
                            }
                        }
                    }
                }

                updatePlayback(videoChannelID);
            }

            @Override
            public void onFailure(String message, int statusCode, String reqUrl) {
                updatePlayback(-1);
            }
        });
    }

    /**
     * Updates the info panel for the event focused in the grid without switching playback, except
     * on first use: with no static channel or event yet, the new pair is adopted and
     * updateInfoWindowBundle starts playback. The rest of the panel, currentEvent and DataUtils
     * change only while running.
     */
    public void updateInfoWindow(ChannelDataModel nchannelDataModel, ChannelEvent newchannelEvent) {
        channel_title.setText(newchannelEvent.getTitle());
        channel_description.setText(newchannelEvent.getDescription());
        if (channelDataModel == null || channelEvent == null) {
            channelEvent = newchannelEvent;
            channelDataModel = nchannelDataModel;
            updateInfoWindowBundle(channelDataModel, channelEvent);
        }

        if (isRunning) {
            try {
                DataUtils.getInstance().setChannelDataModel(nchannelDataModel.getChannelNumber());
            } catch (Exception exception) {
                Logger.e(exception);
            }

            DateFormat logformatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            DateFormat formatter1 = new SimpleDateFormat("hh:mm a");
            try {
                Date Programes = logformatter.parse(newchannelEvent.getProgramstart());
                Date Programee = logformatter.parse(newchannelEvent.getProgramend());

                Date today = new Date();
                // An event that has already ended clears currentEvent so pause() and the receiver
                // skip it; an ongoing or later event is kept. A parse failure leaves currentEvent
                // unchanged.
                if (today.after(Programee)) {
                    currentEvent = null;
                } else {
                    currentEvent = newchannelEvent;
                }

            } catch (Exception exception) {
                Logger.e(exception);
            }

            if(YFActivity.mAppChannelID.contains(String.valueOf(nchannelDataModel.getEpg_map_id()))
                    && nchannelDataModel.getSubscribed().equalsIgnoreCase("true")) {
                channel_wtve.setText(R.string.on_demand_this_channel);
                channel_wtve.setVisibility(View.VISIBLE);
            } else {
                channel_wtve.setVisibility(View.GONE);
            }

            if (newchannelEvent.getEventCategory().size() > 0
                    && newchannelEvent.getEventCategoryString().trim().length() > 0) {
                String genres = newchannelEvent.getEventCategory().toString().replace(", ", ", ").replaceAll("[\\[.\\]]", "");
                channel_genre.setText("Genre: " + genres);
                channel_genre.setVisibility(View.VISIBLE);
            } else
                channel_genre.setVisibility(View.GONE);

            if (newchannelEvent.getEventCredits().size() > 0) {
                List<String> CastList = new ArrayList<>();
                for (ChannelEventCredit credit : newchannelEvent.getEventCredits()) {
                    CastList.addAll(credit.getName());
                }
                String Casts = CastList.toString().replace(", ", ", ").replaceAll("[\\[.\\]]", "");
                channel_cast.setText("Cast: " + Casts);
                channel_cast.setVisibility(View.VISIBLE);
            } else
                channel_cast.setVisibility(View.GONE);

            try {
                Date Programes = logformatter.parse(newchannelEvent.getProgramstart());
                Date Programee = logformatter.parse(newchannelEvent.getProgramend());

                // The date label shows the abbreviated weekday followed by month/day of the start
                // time, in the default locale.
                DateFormat formatter2 = new SimpleDateFormat("EEE MM/dd");
                String DateStart = formatter2.format(Programes);
                txtProgramTime.setText(DateStart);
                long different = Programee.getTime() - Programes.getTime();

                long secondsInMilli = 1000;
                long minutesInMilli = secondsInMilli * 60;
                long hoursInMilli = minutesInMilli * 60;

                long elapsedHours = different / hoursInMilli;
                different = different % hoursInMilli;

                long elapsedMinutes = different / minutesInMilli;
                String runtime = String.format("%2dh %2dm", elapsedHours, elapsedMinutes);

                channel_info.setText(formatter1.format(Programes) + " - " + formatter1.format(Programee)
                        + " | " + runtime + " | " + newchannelEvent.getYear());

            } catch (ParseException e) {
                Logger.e(e);
            }

            RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.ic_action_bird).error(R.drawable.ic_action_bird);
            ImageLoader.loadImage(channel_logo.getContext(), activity
                            .getChannelLogoUrl(nchannelDataModel), GenericTransitionOptions.with(R.anim.fade_in),
                    options, channel_logo);
            ImageLoader.loadImage(feventPoster.getContext(), newchannelEvent.getPoster(),
                    GenericTransitionOptions.with(R.anim.fade_in), options, feventPoster);
        }
    }

    /**
     * Builds a new ExoPlayer for mChannelDataModel and starts it, but only while running. Any
     * existing player is released first, and mChannelDataModel must be non-null since its channel
     * id selects the stream.
     */
    public void initializePlayer() {

        if (!isRunning) return;
        boolean isPlaying = mPlayer != null;
        if (isPlaying) {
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
                // Buffering and ended show the spinner, ready hides it, and idle leaves it as it
                // is; the error handler sees every state first.
                if (playbackState == Player.STATE_BUFFERING) {
                    loading.setVisibility(View.VISIBLE);
                } else if (playbackState == Player.STATE_READY) {
                    loading.setVisibility(View.INVISIBLE);
                } else if (playbackState == Player.STATE_ENDED)
                    loading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                Player.Listener.super.onPlayerError(error);
                Logger.e("SideNavPlayer: " + error.getErrorCodeName() + " " + error.getMessage() + " cause=" + error.getCause());
                // Recovery is left to PlayerErrorHandler, which answers through this fragment's
                // PlayerRecoveryCallback methods.
                playerErrorHandler.handleError(error);
            }
        });
        // Media3's EventLogger logs player events under this tag; the overrides add decoder names
        // and dropped-frame counts to the app log.
        mPlayer.addAnalyticsListener(new EventLogger("SideNavEPGPlayer") {
            @Override
            public void onAudioDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
                super.onAudioDecoderInitialized(eventTime, decoderName, initializedTimestampMs, initializationDurationMs);
                Logger.e("SideNav -> EPGPlayer Audio Decoder Initialize " + decoderName);
            }

            @Override
            public void onVideoDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
                super.onVideoDecoderInitialized(eventTime, decoderName, initializedTimestampMs, initializationDurationMs);
                Logger.e("SideNav -> EPGPlayer Video Decoder Initialize " + decoderName);
            }

            @Override
            public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {
                super.onDroppedVideoFrames(eventTime, droppedFrames, elapsedMs);
                Logger.e("SideNav -> EPGPlayer VideoFrames Dropped: " + droppedFrames + " frames");

            }
        });
        // Track selection parameters come from ExoPlayUtils with argument 0.
        mPlayer.setTrackSelectionParameters(exoPlayUtils.getTrackSelectionParameter(0));
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build();
        // Passing true lets the player handle audio focus itself for this media usage and movie
        // content type.
        mPlayer.setAudioAttributes(audioAttributes, true);

        mPlayerView.setPlayer(mPlayer);

        StreamDataModel streamDataModel = activity.getStreamData(mChannelDataModel.getChannelId());

        // EPGDataReceiver later compares the URL stored here with fresh stream data to decide
        // whether playback must restart. The stream is looked up through mChannelDataModel and
        // the URL is stored on it, so both refer to the same channel.
        mChannelDataModel.setPlaybackUrl(streamDataModel.getStream_url());
        Logger.e("play: " + streamDataModel);

        MediaItem mediaItem = exoPlayUtils.createMediaItem(activity.getEdgeCacheUrl(streamDataModel), mChannelDataModel.getChannelName(), streamDataModel.getEncryption_url(), streamDataModel.getDrm_platform());

        mPlayer.setMediaSource(exoPlayUtils.createMediaSource(mediaItem));

        if (mPlayer != null) {
            mPlayer.setPlayWhenReady(true);
            mPlayer.prepare();
        }
    }

    /**
     * Rebuilds the player from scratch while running and does nothing otherwise.
     */
    public void configPlayback() {
        if (!isRunning) return;
        releasePlayer();
        initializePlayer();
    }

    /**
     * Releases through ExoPlayUtils. On success the reference is dropped and the view detached; on
     * failure the reference is kept, the player is paused and stopped and the event recorded, so a
     * later initializePlayer tries releasing it again.
     */
    public void releasePlayer() {
        try {

            if (mPlayer != null) {
                boolean result = ExoPlayUtils.releasePlayer(mPlayer, mPlayerView);
                if (result) {
                    mPlayer = null;
                    mPlayerView.setPlayer(null);
                    Logger.e("SideNavEPGPlayer is Released");
                } else {
                    ExceptionHandler.recordException(new Exception("SideNavEPGPlayer is not released properly =>" + mPlayer));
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
            ExceptionHandler.recordException(e);
        }
    }

    /**
     * Sets playWhenReady on the existing player; with no player the call throws and is only
     * logged.
     */
    public void setPlayPause(boolean playPause) {
        try {
            mPlayer.setPlayWhenReady(playPause);
            final int playing = mPlayer.getPlaybackState();
        } catch (Exception exception) {
            Logger.e(exception);
        }
    }

    /**
     * The time comes from the calendar of a newly made DateFormat, which holds the moment it was
     * built; formatter1 renders that instant in the device's zone as hh:mm a, so the GMT zone set
     * on df does not change the text. The label is posted to the UI thread because the scheduler
     * calls this from a worker thread.
     */
    @SuppressLint("SetTextI18n")
    private void getCurrentDateTime() {
        final DateFormat df = DateFormat.getTimeInstance();
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        Calendar calendar = df.getCalendar();
        DateFormat formatter1 = new SimpleDateFormat("hh:mm a");
        activity.runOnUiThread(() -> {
                    currentTime.setText(formatter1.format(calendar.getTime()));
                    currentTime.setTypeface(activity.getFont());
                }
        );
    }

    /**
     * Retries the current media on the same player, if one exists.
     */
    @Override
    public void onRetryPrepare() {
        if (mPlayer != null) {
            mPlayer.prepare();
            mPlayer.play();
        }
    }

    /**
     * Fetches fresh stream data for mChannelDataModel and loads it into the existing player,
     * keeping the stored playback URL in step with what now plays.
     */
    @Override
    public void onReloadMedia() {
        // refresh stream data
        StreamDataModel streamDataModel = activity.getStreamData(mChannelDataModel.getChannelId());

        mChannelDataModel.setPlaybackUrl(streamDataModel.getStream_url());
        Logger.e("onReloadMedia SideNavigationFragment play: " + streamDataModel);

        MediaItem mediaItem = exoPlayUtils.createMediaItem(activity.getEdgeCacheUrl(streamDataModel), mChannelDataModel.getChannelName(), streamDataModel.getEncryption_url(), streamDataModel.getDrm_platform());
        mPlayer.setMediaSource(exoPlayUtils.createMediaSource(mediaItem));

        if (mPlayer != null) {
            mPlayer.setPlayWhenReady(true);
            mPlayer.prepare();
        }
    }

    /**
     * Full rebuild; when the fragment is not running the old player is released and none is
     * created.
     */
    @Override
    public void onRecreatePlayer() {
        releasePlayer();
        initializePlayer();
    }

    @Override
    public void onFatalError(PlaybackException error) {
        // The current item is read first, then the player is stopped and emptied before the
        // failure is reported to Crashlytics under the "SEPG Fragment Player" label.
        String url = "-";
        // The report text starts with "-" and, when an item is loaded, gets its URI and title
        // appended.
        MediaItem mediaItem = mPlayer.getCurrentMediaItem();
        if (mediaItem != null) {
            url += mediaItem.localConfiguration.uri;
            url += "\n Title:-" + mediaItem.mediaMetadata.title;
        }
        mPlayer.stop();
        mPlayer.clearMediaItems();
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        activity.setCustomeFieldCrashlytics(crashlytics, "SEPG Fragment Player", url, activity);
        FirebaseCrashlytics.getInstance().recordException(error);
    }

    /**
     * Listens for the EPG refresh broadcast. On success, and only while running, it re-checks the
     * playing channel against the database and redraws the grid; on failure it shows the
     * broadcast's message. Any other action, screen-on included, is ignored.
     */
    public class EPGDataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_EPG_CHANGED")) {

                Logger.e("Received -> " + intent.getAction() + " --> " + isRunning);
                // The result extra must be present; only the exact text success counts.
                boolean result = intent.getStringExtra("result").equals("success");
                if (result) {

                    if (isRunning) {

                        try {
                            if (mChannelDataModel != null) {
                                // Re-reads the playing channel by id to compare its fresh data
                                // with what is playing.
                                ChannelDataModel temp = DbManager.getInstance().getChannelFromId(mChannelDataModel.getChannelId());
                                if (temp != null) {

                                    final StreamDataModel streamDataModel = activity.getStreamData(temp.getChannelId());
                                    Logger.e("SideNav > EPG Fragment > EPG Update Received -> Old Value " + mChannelDataModel + " New Value={" + temp + " Stream Data=" + streamDataModel + "}");
                                    // A changed subscription flag, or a stream URL different from
                                    // the one stored at play time, rebuilds playback through
                                    // updateInfoWindowBundle; otherwise only the info panel is
                                    // refreshed.
                                    if (!temp.getSubscribed().equals(mChannelDataModel.getSubscribed()) ||
                                            !mChannelDataModel.getPlaybackUrl().equals(streamDataModel.getStream_url())
                                    ) {
                                        try {

                                            ChannelEvent event = DbManager.getInstance().getCurrentEvent(temp.getChannelId(), Calendar.getInstance().getTimeInMillis());

                                            updateInfoWindowBundle(temp, event);

                                        } catch (Exception e) {
                                            Logger.e(e);
                                        }
                                    } else {
                                        try {

                                            ChannelEvent event = DbManager.getInstance().getCurrentEvent(temp.getChannelId(), Calendar.getInstance().getTimeInMillis());

                                            Logger.e("SideNav > EPG Fragment > EPG Update Received ->New Value=" + event + " Old Value=" + currentEvent);
                                            // Only events with an id above zero refresh the panel.
                                            if (event.getEventId() > 0) {

                                                Logger.e("SideNav > EPG Fragment > EPG Update Received Showing updated event ->New Value=" + event);
                                                showEPGInfo(temp, event);
                                            }
                                        } catch (Exception e) {
                                            Logger.e(e);
                                        }
                                    }

                                }
                            }
                        } catch (Exception e) {
                            // Failures in the channel check are recorded but do not stop the grid
                            // refresh below.
                            ExceptionHandler.recordException(e);
                        }


                        try {
                            Logger.e(intent.getAction() + " SEPGFragment Updating EPG");
                            // The flag defaults to false when the extra is missing; the grid is
                            // then redrawn focused on currentEvent's channel, or -1 when there is
                            // none.
                            is4HoursEPGDownloaded = intent.getBooleanExtra("is4HoursEPGDownloaded", false);
                            epgHelper.setIs4HoursEPGDownloaded(is4HoursEPGDownloaded);
                            epgHelper.showEPGGrid(true,
                                    currentEvent != null ? currentEvent.getChannelId() : -1);
                        } catch (Exception exception) {
                            Logger.e(exception);
                        }
                    }
                } else {
                    // On a failed refresh the message extra is shown to the user as it is.
                    String message = intent.getStringExtra("message");
                    activity.showMessageToUser(message);
                }
            }
        }
    }
}
