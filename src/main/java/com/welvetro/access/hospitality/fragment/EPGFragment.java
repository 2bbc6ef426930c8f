/*
 * Runs the program-guide screen of a TV app: a grid of channels and events, a small preview
 * player, and an info panel for the focused event. On resume it asks the host activity for
 * subscription defaults and picks a channel: the API default first, then the last played channel,
 * then the first stored one. It then builds the shared ExoPlayer and fills the panel. After that,
 * EPGHelper's listener callbacks drive channel switches, info updates and the hand-off to a
 * full-screen player. A broadcast receiver refreshes the panel and grid when new guide data
 * arrives, and player failures travel through PlayerErrorHandler back into the recovery callbacks.
 * The player, the selected channel and event, and the running flag are static, so they are shared
 * by every instance and outlive the view; pause() and onDestroyView release the player and
 * unregister the receiver.
 */
package com.welvetro.access.hospitality.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.VerticalGridView;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.MediaSource;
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
import com.welvetro.access.hospitality.FreeAccessActivity;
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

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Implements PlayerRecoveryCallback so the PlayerErrorHandler built in onCreate, which receives
 * this fragment, can ask it to retry, reload the stream, rebuild the player or give up.
 */
public class EPGFragment extends Fragment implements PlayerRecoveryCallback {

    /**
     * Static, so one player serves every instance of the fragment; it is null whenever it has been
     * released or not yet built.
     */
    private static ExoPlayer mPlayer;
    /**
     * Shows the digits typed for a channel-number jump; it is handed to the search helper and to
     * the activity in onStart.
     */
    public TextView mTxtChannelChanger;
    public TextView txtProgramFilter;
    public TextView txtProgramTime;
    public View separator;
    /**
     * Shown while the player buffers or has ended, hidden when it is ready and when an
     * unsubscribed channel is selected.
     */
    public Loader loading;
    public TextView currentTime;
    // EPG
    public VerticalGridView rcvFullGuide;
    public TextView channel_name;
    public TextView channel_title;
    public TextView channel_description;
    public TextView channel_genre;
    public TextView channel_cast;
    public TextView channel_wtve;
    public TextView channel_info;
    // For Banner Navigation
    public TextView nfChannelName1;
    public TextView nfChannelSubscribed1;
    /**
     * Overlay shown in place of video for channels whose subscribed flag is the string "false".
     */
    public RelativeLayout nfContainer1;
    /**
     * Horizontal time ruler above the grid, given a horizontal LinearLayoutManager in Init and
     * then handed to EPGHelper.
     */
    public RecyclerView hgvSmallTimebar;
    /**
     * Channel currently selected in the guide, set by updatePlayback, updateChannel and
     * updateInfoWindow; initializePlayer and onReloadMedia build the stream from it.
     */
    public static ChannelDataModel channelDataModel;
    /**
     * Event paired with channelDataModel; while either is null, updateInfoWindow treats the guide
     * as having no selection and starts playback itself.
     */
    public static ChannelEvent channelEvent;
    /**
     * Channel whose stream was last loaded; the playback paths write its stream URL, and
     * EPGDataReceiver compares that URL against fresh stream data to detect a change.
     */
    public static ChannelDataModel mChannelDataModel = null;
    /**
     * Header logo from the latest non-null subscription response; it stays empty until one
     * arrives.
     */
    public static String headerLogo = "";
    /**
     * Drives the one-second clock tick; startHandler, onPause and pause() clear all of its pending
     * callbacks.
     */
    Handler mHandler = new Handler();
    private ExoPlayUtils exoPlayUtils;
    private PlayerErrorHandler playerErrorHandler;
    private PlayerView mPlayerView;
    private LinearLayout fullScreenContainer;
    private MasterActivity activity;
    /**
     * Static gate for playback and broadcast work. Onattach, Init and a resume with
     * "KeyLastVisible" at 1 set it true; onPause, pause() and onDetach set it false. While it is
     * false, initializePlayer and configPlayback return at once.
     */
    private static boolean isRunning = true;
    private ImageView channel_logo;
    private ImageView feventPoster;
    private EPGHelper epgHelper;
    /**
     * Null whenever the receiver has been unregistered, which lets registerEPGDataReceiver
     * register a fresh one.
     */
    private EPGDataReceiver epgDataReceiver;
    private View layGuideContainer = null;
    private ImageView bannerAds;
    /**
     * Last event shown by updateInfoWindow that had not yet ended, or null; pause() hands it to
     * DataUtils, and the receiver uses its channel to re-anchor the grid.
     */
    private ChannelEvent currentEvent = null;
    /**
     * Updates the clock, then posts itself again 1000 ms later, so it keeps ticking until the
     * handler's callbacks are removed.
     */
    private final Runnable mUpdateClockTask = new Runnable() {
        @Override
        public void run() {
            getCurrentDateTime();
            mHandler.postDelayed(this, 1000);
        }
    };
    /**
     * Built in onCreateView; until then handleOKForChannelSearch returns false.
     */
    private SearchChannelNumberHelper searchChannelNumberHelper = null;
    /**
     * Attached to the player view and the filter label. On key down, the centre key is consumed
     * only if the search helper handles it. Up on the filter label moves focus to the grid but
     * still returns false, so the key also goes on to normal handling.
     */
    private final View.OnKeyListener onKeyListener = (v, keyCode, event) -> {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                return handleOKForChannelSearch();
            } else {
                if (v.getId() == txtProgramFilter.getId() && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    rcvFullGuide.requestFocus();
                }

            }
        }
        return false;
    };
    /**
     * Seeded in Init from the "isSingleDayDataDownloaded" preference, then replaced by the extra
     * of each successful guide broadcast; each new value is passed to EPGHelper.
     */
    private boolean is4HoursEPGDownloaded = false;

    /**
     * Commits a typed channel number when a helper exists; the result tells the key listener
     * whether the key was consumed.
     */
    public boolean handleOKForChannelSearch() {
        if (searchChannelNumberHelper != null) {
            return searchChannelNumberHelper.handleOKForChannelSearch();
        }
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the view exists, so every player built later can forward its state
        // changes and errors to it.
        playerErrorHandler = new PlayerErrorHandler(this);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be a MasterActivity; any other host makes this cast throw
        // ClassCastException.
        this.activity = (MasterActivity) context;
        isRunning = true;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.epg_fragment, container, false);
        activity = (MasterActivity) getActivity();
        exoPlayUtils = new ExoPlayUtils(activity);
        // Registered here so guide updates that arrive before onResume are still received;
        // onResume registers again only after pause() or onDestroyView has removed the receiver.
        registerEPGDataReceiver();
        // The helper collects the typed digits and calls searchChannel with the assembled number.
        searchChannelNumberHelper = new SearchChannelNumberHelper() {
            @Override
            public void searchChannel(int channelNumber) {
                // Counts the digits of the number's decimal form. For example, 12345 gives 5 and
                // goes to handleSpecialCode, while 507 gives 3 and jumps within the grid.
                int length = (channelNumber + "").length();

                // five-digit entries are special codes, not channel numbers
                if (length == 5) {
                    activity.handleSpecialCode(channelNumber);
                } else {
                    // epgHelper is assigned by Init, which this method calls before it returns the
                    // view.
                    boolean isChannelFound = epgHelper.jumpToSelectedChannel(channelNumber);
                    if (!isChannelFound) {
                        activity.showMessageToUser(String.format(Locale.ENGLISH, getString(R.string.channel_not_found), channelNumber + ""));
                    }
                }
            }
        };

        // Init must run before the helper is given its text view below, because mTxtChannelChanger
        // is looked up inside Init.
        Init(view);
        // The host is also cast to FreeAccessActivity, to log the screen opening and to upload the
        // guide log.
        FreeAccessActivity activity = (FreeAccessActivity) getActivity();
        if (activity != null)
            activity.generateScreenOpen("EpgGuide", this.getClass().getSimpleName());

        searchChannelNumberHelper.setmTxtChannelChanger(mTxtChannelChanger);
        activity.uploadEPGuideLog();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Routes number keys to this fragment's helper only while it is started; onStop clears the
        // routing so keys never reach a stopped fragment.
        activity.setSearchChannelNumberHelper(searchChannelNumberHelper, mTxtChannelChanger);
    }

    @Override
    public void onStop() {
        super.onStop();

        activity.setSearchChannelNumberHelper(null, null);
    }

    private boolean isNowBetweenDateTime(Date s, Date e) {
        Calendar cal = Calendar.getInstance();
        Date d = cal.getTime();
        if (d.getTime() >= e.getTime()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * One receiver instance is registered under three filters. A single unregisterReceiver call
     * removes all of them, and pause() and onDestroyView clear it, so a new one is made here.
     */
    private void registerEPGDataReceiver() {
        if (epgDataReceiver == null) {
            epgDataReceiver = new EPGDataReceiver();
            MasterActivity.registerBroadcastReceiver(activity, epgDataReceiver, new IntentFilter("ACTION_EPG_CHANGED"));
            MasterActivity.registerBroadcastReceiver(activity, epgDataReceiver, new IntentFilter("ACTION_CHANNEL_LIST"));
            MasterActivity.registerBroadcastReceiver(activity, epgDataReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume work runs only when the "KeyLastVisible" preference holds 1. Otherwise isRunning
        // keeps the value onPause left, which stops playback setup and broadcast handling.
        if (AppPreferences.getIntPrefs(getActivity(), "KeyLastVisible") == 1) {
            Logger.e("EPGFragment onResume()");
            isRunning = true;
            registerEPGDataReceiver();
            Calendar now = Calendar.getInstance();
            // Minutes since the grid's start time. For example, a grid starting at 10:00 checked
            // at 10:32 gives 32, which is over 31, so the grid is rebuilt.
            int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(now.getTimeInMillis() - EPGHelper.generateStartTime());
            if (minutes > 31) {
                epgHelper.updateEPGGrid();
            }
            // Restarts the clock and EPGHelper's handler, both of which onPause stopped.
            startHandler();
            // Playback is set up in the subscription callback, which calls updatePlayback with the
            // API's default channel or -1.
            getSubscription();
        }
    }

    /**
     * Chooses the channel to play in this order: channelIdFromApi if it is not -1, then the stored
     * "LastPlayedChannelId", then any existing static selection, then the first stored channel. It
     * then rebuilds the player, applies the unsubscribed overlay, fills the panel and focuses that
     * channel in the grid. Any exception, such as a non-numeric stored ID, is logged and ends the
     * method.
     */
    private void updatePlayback(int channelIdFromApi) {
        try {
            String lastWatchedChannelID = AppPreferences.getPrefs(activity, "LastPlayedChannelId");
            Logger.e("Stored LastWatchedChannel=" + lastWatchedChannelID + " (channelId) FromAPI=" + channelIdFromApi);

            ArrayList<ChannelDataModel> mChannelList = (ArrayList<ChannelDataModel>) DbManager.getInstance().getChannels();
            // With no stored channels there is nothing to pick, so no player is built.
            if (DbManager.getInstance().getChannelCount() == 0) {
                return;
            }


            if (channelIdFromApi != -1) {
                lastWatchedChannelID = channelIdFromApi + "";
            }

            // When the stored ID is blank and the API gave no channel, channelDataModel keeps its
            // previous value; the first channel is used only if that value is null.
            if (lastWatchedChannelID.trim().length() > 0) {
                channelDataModel = DbManager.getInstance().getChannelFromId(Integer.parseInt(lastWatchedChannelID));
            }

            if (channelDataModel == null) {
                channelDataModel = mChannelList.get(0);
            }
            channelEvent = DbManager.getInstance().getCurrentEvent(channelDataModel.getChannelId(), Calendar.getInstance().getTimeInMillis());

            // When the guide has no entry for the current moment, a generated "no broadcasting"
            // event spanning DbManager's slot boundaries around now takes its place, so the panel
            // still has an event to show.
            if (channelEvent == null) {
                long initialTime = Calendar.getInstance().getTimeInMillis();
                long itsStartTime = DbManager.getStartTime(initialTime);
                long itsEndTime = DbManager.getEndTime(initialTime);
                channelEvent = MasterActivity.generateNoBroadcastingEvent(activity, itsStartTime, itsEndTime, channelDataModel.getChannelId());
            }

            if (channelEvent != null && channelDataModel != null) {
                // Must be set before configPlayback, because initializePlayer writes the stream
                // URL into mChannelDataModel.
                mChannelDataModel = channelDataModel;

                // Builds and starts the player even for an unsubscribed channel; that branch then
                // stops it and clears its items, so only the overlay remains.
                configPlayback();
                if (channelDataModel.getSubscribed().equalsIgnoreCase("false")) {
                    nfContainer1.setVisibility(View.VISIBLE);
                    nfChannelName1.setText(channelDataModel.getChannelName());
                    loading.setVisibility(View.GONE);
                    if (mPlayer != null) {
                        mPlayer.stop();
                        mPlayer.clearMediaItems();
                    }
                } else {
                    nfContainer1.setVisibility(View.GONE);
                    mChannelDataModel = channelDataModel;
                }
                showInfo(channelDataModel, channelEvent);
                epgHelper.resetEPGFocus(channelDataModel.getChannelId());
                // Clears the channel info that pause() stored in DataUtils, since playback has
                // been set up here again.
                DataUtils.getInstance().setChannelInfo(null);
            }
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    /**
     * Removing pending callbacks first keeps a single clock chain running; posting without that
     * would make the clock update twice each second.
     */
    private void startHandler() {
        if (mHandler == null) {
            mHandler = new Handler();
        } else {
            mHandler.removeCallbacksAndMessages(null);
        }

        mHandler.post(mUpdateClockTask);

        if (epgHelper != null) {
            epgHelper.startHandler();
        }
    }

    /**
     * Binds views, applies style and fonts, builds EPGHelper with its listener and shows the grid.
     * setStyle and the font calls need the views looked up first, and the scroll listener can only
     * be added once the helper exists.
     */
    private void Init(@NonNull View view) {
        isRunning = true;
        fullScreenContainer = view.findViewById(R.id.fullScreenContainer);
        bannerAds = view.findViewById(R.id.bannerAds);
        separator = view.findViewById(R.id.separator);
        mPlayerView = view.findViewById(R.id.player1);
        mPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        mPlayerView.setUseController(false); // Hide exoplayer controls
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
        // small timebar
        hgvSmallTimebar = view.findViewById(R.id.hgvSmallTimebar);
        LinearLayoutManager layoutManager
                = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        hgvSmallTimebar.setLayoutManager(layoutManager);
        //EPG epgGrid inside EPGFragment
        rcvFullGuide = view.findViewById(R.id.rcvFullGuide);
        layGuideContainer = view.findViewById(R.id.layGuideContainer);
        // Keeps up to 5 off-screen item views ready for reuse while the grid scrolls.
        rcvFullGuide.setItemViewCacheSize(5);
        mTxtChannelChanger = view.findViewById(R.id.txtChannelChanger);

        rcvFullGuide.setWindowAlignment(VerticalGridView.WINDOW_ALIGN_BOTH_EDGE);

        bannerAds.getLayoutParams().height = activity.getViewHeight(77);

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

        // Seeds the download flag from preferences; successful guide broadcasts replace it later.
        is4HoursEPGDownloaded = AppPreferences.getBoolean(activity, "isSingleDayDataDownloaded");

        mPlayerView.setOnKeyListener(onKeyListener);
        txtProgramFilter.setOnKeyListener(onKeyListener);

        epgHelper = new EPGHelper(activity, hgvSmallTimebar, rcvFullGuide,
                layGuideContainer, view.findViewById(R.id.layGuideProgress));
        epgHelper.setIs4HoursEPGDownloaded(is4HoursEPGDownloaded);
        // Resource dimensions arrive as float pixels and are truncated to whole pixels before they
        // reach the helper.
        epgHelper.setChannelHeight((int) getResources().getDimension(R.dimen.event_height));
        epgHelper.setChannelWidth((int) getResources().getDimension(R.dimen.channel_width));
        epgHelper.setEventWidth((int) getResources().getDimension(R.dimen.event_width));
        // The event font size is set only when the style model and its globals exist; otherwise
        // setEventFontSize is never called.
        if (SplashActivity.mStyleModel != null && SplashActivity.mStyleModel.getGlobals() != null) {
            StyleProgramguide styleProgramguide = SplashActivity.mStyleModel.getProgramguide();
            if (styleProgramguide != null) {
                epgHelper.setEventFontSize(styleProgramguide.getEventFontSizeLarge());
            }
        }
        epgHelper.setLogoHeight(activity.getViewHeight(66));
        epgHelper.setEpgListener(new EPGHelper.EPGListener() {
            @Override
            public void onFocusLost() {
                // When focus leaves the grid it lands on the filter label, whose Up key returns it
                // to the grid through onKeyListener.
                txtProgramFilter.requestFocus();
            }

            @Override
            public void expandPlayer() {

            }

            @Override
            public void onSearchChannelNumber() {
                handleOKForChannelSearch();
            }

            @Override
            public void onFocusGain() {
            }

            // Reloads the current event of the selected channel and refreshes the header line;
            // errors, for example while no channel is selected, are logged.
            @Override
            public void onEPGUpdate() {
                try {
                    channelEvent = DbManager.getInstance().getCurrentEvent(channelDataModel.getChannelId(), Calendar.getInstance().getTimeInMillis());
                    setPlayerInfo(channelDataModel, channelEvent);
                } catch (Exception e) {
                    Logger.e(e);
                }
            }

            @Override
            public void setCurrentEventIndex(int position) {
                epgHelper.setCurrentEventIndex(position);
            }

            // Called when focus moves to an event. It records the event in the helper and
            // refreshes the panel; the stream switches only when there is no selection yet, inside
            // updateInfoWindow.
            @Override
            public void onUpdateMetaData(ChannelDataModel channelDataModel, ChannelEvent eventModel) {
                epgHelper.setCurrentEvent(eventModel);
                updateInfoWindow(channelDataModel, eventModel);
            }

            // Opens the full-screen player for this event and shares the helper's channel playlist
            // through a static field. It then stops playback here and calls pause(), which
            // releases the player and unregisters the receiver until onResume registers it again.
            @Override
            public void onEventDoubleClicked(ChannelDataModel channelDataModel, ChannelEvent eventModel) {
                SubscriptionActivity.subscriptionPlaylist = epgHelper.playlistChannel;
                Intent intent = new Intent(activity, FullScreenEPGPlayerActivity.class);
                intent.putExtra("EVENT", eventModel);
                intent.putExtra("CHANNEL", channelDataModel);
                intent.putExtra("INDEX", 1);
                intent.putExtra("MODE", 5);
                intent.putExtra("Source", "bannerNavEpgFragment");
                intent.putExtra("COMEFROM", "EPGFragment");
                // With these flags, an existing full-screen activity instance is reused or brought
                // to the front instead of a new one being stacked.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtras(ActivityOptionsCompat.makeSceneTransitionAnimation(activity).toBundle());
                startActivity(intent);
                setPlayPause(false);
                pause();
            }

            // Switches playback to the chosen channel, then passes its ID, edge-cache URL, name
            // and number to EPGHelper.updateChannels.
            @Override
            public void onEventSelected(ChannelDataModel channelDataModel, ChannelEvent eventModel) {
                updateChannel(channelDataModel, eventModel);
                StreamDataModel streamDataModel = activity.getStreamData(channelDataModel.getChannelId());
                epgHelper.updateChannels(channelDataModel.getChannelId() + "",
                        activity.getEdgeCacheUrl(streamDataModel),
                        "1", channelDataModel.getChannelName(),
                        channelDataModel.getChannelNumber() + "");
            }
        });
        // The first display uses false and -1; the receiver later calls this with true and the
        // current event's channel.
        epgHelper.showEPGGrid(false, -1);

        if (epgHelper != null && epgHelper.getCustomScrollListener() != null) {
            rcvFullGuide.addOnScrollListener(epgHelper.getCustomScrollListener());
        }

        // Maps the saved filter to a label: 3 and 4 both show the sort label, 2 favorites, 1
        // subscribed and 0 all. Any other value leaves the layout's text.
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

        // The label is mid-gray while unfocused and white while it holds focus.
        txtProgramFilter.setTextColor(getResources().getColor(R.color.colorMidGray, activity.getTheme()));
        txtProgramFilter.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                txtProgramFilter.setTextColor(getResources().getColor(R.color.colorWhite, activity.getTheme()));
            } else {
                txtProgramFilter.setTextColor(getResources().getColor(R.color.colorMidGray, activity.getTheme()));
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The static player would otherwise outlive its view when pause() was not called.
        releasePlayer();
        // Clearing the field lets a recreated view register a fresh receiver; any exception from
        // unregistering is ignored.
        try {
            if (epgDataReceiver != null && activity != null) {
                activity.unregisterReceiver(epgDataReceiver);
                epgDataReceiver = null;
            }
        } catch (Exception ex) {
        }
    }

    public PlayerView getPlayerView() {
        return mPlayerView;
    }

    /**
     * Colours come from the style model, with "#ffffff" and "#002856" used when a value is
     * missing, and the early return keeps them. If the style model, globals, body or header is
     * absent, or parsing throws (Color.parseColor rejects a malformed string), the container gets
     * colorPrimary instead. The banner image loads only while the activity is running.
     */
    private void setStyle() {
        try {
            if (SplashActivity.mStyleModel != null && SplashActivity.mStyleModel.getGlobals() != null) {
                StyleBody styleBody = SplashActivity.mStyleModel.getGlobals().getBody();
                StyleHeader styleHeader = SplashActivity.mStyleModel.getGlobals().getHeader();
                StyleFullscreen styleFullscreen = SplashActivity.mStyleModel.getFullscreen();
                if (styleFullscreen != null) {
                    RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);
                    if (activity.isActivityRunning) {

                        ImageLoader.loadImage(bannerAds.getContext(), styleFullscreen.getBannerImage(),
                                GenericTransitionOptions.with(R.anim.fade_in), requestOptions, bannerAds);
                    }
                }
                if (styleBody != null && styleHeader != null) {
                    separator.setBackgroundColor(Color.parseColor(MasterActivity.checkValueIsNull(styleBody.getFocusColor(), "#ffffff")));
                    fullScreenContainer.setBackgroundColor(Color.parseColor(MasterActivity.checkValueIsNull(styleBody.getBackgroundColor(), "#002856")));
                    return;
                }
            }
        } catch (Exception e) {
            Logger.e(e);
        }

        fullScreenContainer.setBackgroundColor(getResources().getColor(R.color.colorPrimary, activity.getTheme()));
    }

    public void setCurrentEventIndex(int eventId, int channelId) {
    }

    /**
     * Builds the header line as "number | name | title", for example "507 | News | Evening
     * Report", and hands it with channel_name to activity.stringDecode.
     */
    private void setPlayerInfo(ChannelDataModel channelDataModel, ChannelEvent eventModel) {
        activity.stringDecode(channel_name, channelDataModel.getChannelNumber() + " | " + channelDataModel.getChannelName()
                + " | " + eventModel.getTitle());
    }

    /**
     * Switches the existing player to the given channel without rebuilding it. It stops and clears
     * the player; for a subscribed channel it then loads that channel's edge-cache stream with its
     * DRM details and restarts. An unsubscribed channel gets the overlay and no media. Unlike
     * updateChannel, it leaves the static selection unchanged, and with no player only the panel
     * and overlay change.
     */
    public void updateInfoWindowBundle(final ChannelDataModel channelDataModel, final ChannelEvent eventModel) {
        if (channelDataModel == null || eventModel == null) {
            return;
        }
        if (isRunning) {
            try {
                // The channel is recorded in DataUtils only while the fragment is running.
                DataUtils.getInstance().setChannelDataModel(channelDataModel.getChannelId());
            } catch (Exception e) {
                Logger.e(e);
            }
        }
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.clearMediaItems();
        }
        if (channelDataModel.getSubscribed().equalsIgnoreCase("false")) {
            nfContainer1.setVisibility(View.VISIBLE);
            nfChannelName1.setText(channelDataModel.getChannelName());
            loading.setVisibility(View.GONE);
        } else {
            nfContainer1.setVisibility(View.GONE);
            mChannelDataModel = channelDataModel;
            StreamDataModel streamDataModel = activity.getStreamData(channelDataModel.getChannelId());
            // EPGDataReceiver later compares the URL stored here with fresh stream data to notice
            // a changed stream.
            mChannelDataModel.setPlaybackUrl(streamDataModel.getStream_url());
            Logger.e("Update Channel for EPGFragmentPlayer : " + streamDataModel);
            MediaItem mediaItem = exoPlayUtils.createMediaItem(activity.getEdgeCacheUrl(streamDataModel), channelDataModel.getChannelName(), streamDataModel.getEncryption_url(), streamDataModel.getDrm_platform());
            if (mPlayer != null) {
                MediaSource mediaSource = exoPlayUtils.createMediaSource(mediaItem);
                mPlayer.setMediaSource(mediaSource);
                mPlayer.setPlayWhenReady(true);
                mPlayer.prepare();
            }
        }
        showInfo(channelDataModel, eventModel);
    }

    /**
     * Fills the info panel. Every text is first reset to no_data_found, so any field the event
     * cannot supply keeps that placeholder. The on-demand line appears only when the channel is
     * subscribed and listed in YFActivity.mAppChannelID.
     */
    private void showInfo(ChannelDataModel channelDataModel, ChannelEvent eventModel) {
        RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.ic_action_bird).error(R.drawable.ic_action_bird);

        if (channelDataModel != null) {
            setPlayerInfo(channelDataModel, eventModel);
            if (activity.isActivityRunning) {
                ImageLoader.loadImage(channel_logo.getContext(), activity.getChannelLogoUrl(channelDataModel),
                        GenericTransitionOptions.with(R.anim.fade_in), requestOptions, channel_logo);
            }
            channel_title.setText(R.string.no_data_found);
            channel_description.setText(R.string.no_data_found);
            channel_info.setText(R.string.no_data_found);
            channel_genre.setText(R.string.no_data_found);
            channel_cast.setText(R.string.no_data_found);
            // The membership check uses the string form of epg_map_id.
            if (YFActivity.mAppChannelID.contains(String.valueOf(channelDataModel.getEpg_map_id())) && channelDataModel.getSubscribed().equalsIgnoreCase("true")) {
                channel_wtve.setText(R.string.on_demand_this_channel);
                channel_wtve.setVisibility(View.VISIBLE);
            } else {
                channel_wtve.setVisibility(View.GONE);
            }
        }
        if (eventModel != null) {
            setPlayerInfo(channelDataModel, eventModel);

            channel_title.setText(eventModel.getTitle());
            channel_description.setText(eventModel.getDescription());
            // The genre line appears only when the category list is non-empty and its joined
            // string is not blank.
            if (eventModel.getEventCategory().size() > 0 && eventModel.getEventCategoryString().trim().length() > 0) {
                // The list's toString gives a form such as "[Drama, Comedy]"; the regex then
                // strips every '[', ']' and '.', leaving "Drama, Comedy".
                String genre = eventModel.getEventCategory().toString().replace(", ", ", ").replaceAll("[\\[.\\]]", "");
                channel_genre.setText("Genre: " + genre);
                channel_genre.setVisibility(View.VISIBLE);
            } else {
                channel_genre.setVisibility(View.GONE);
            }
            try {
                // Credits are flattened, so each credit adds all of its names; any exception while
                // reading them hides the cast line.
                if (eventModel.getEventCredits().size() > 0) {
                    List<String> actors = new ArrayList<>();
                    for (ChannelEventCredit credit : eventModel.getEventCredits()) {
                        actors.addAll(credit.getName());
                    }
                    String actor = actors.toString().replace(", ", ", ").replaceAll("[\\[.\\]]", "");
                    channel_cast.setText("Cast: " + actor);
                    channel_cast.setVisibility(View.VISIBLE);
                } else {
                    channel_cast.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                channel_cast.setVisibility(View.GONE);
            }

            // Start and end are parsed in the default locale and time zone; on a parse failure the
            // info line keeps no_data_found.
            DateFormat srcDf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            DateFormat df = new SimpleDateFormat("hh:mm a");
            try {
                Date startDate = srcDf.parse(eventModel.getProgramstart());
                Date endDate = srcDf.parse(eventModel.getProgramend());
                // The duration is split into hours and leftover minutes. For example, 20:00 to
                // 21:30 is 5,400,000 ms: 1 hour with 1,800,000 ms left, which is 30 minutes.
                long timeDiff = endDate.getTime() - startDate.getTime();
                long diffHours = timeDiff / (60 * 60 * 1000);
                timeDiff = timeDiff % (60 * 60 * 1000);
                long diffMinutes = timeDiff / (60 * 1000);

                // "%2d" pads each number to two characters, so the example reads " 1h 30m".
                String timeString = String.format("%2dh %2dm", diffHours, diffMinutes);

                channel_info.setText(df.format(startDate) + " - " + df.format(endDate) + " | " + timeString + " | " + eventModel.getYear());
            } catch (ParseException e) {
                Logger.e(e);
            }

            ImageLoader.loadImage(feventPoster.getContext(), eventModel.getPoster(),
                    GenericTransitionOptions.with(R.anim.fade_in), requestOptions, feventPoster);
        }
    }

    /**
     * Main channel switch from the grid. It sets the static selection, makes sure a player exists,
     * loads the stream for a subscribed channel and fills the panel the way showInfo does. Two
     * details differ from showInfo here: the poster loads only while the activity is running, and
     * credit errors are not caught. A null argument makes it return without changes.
     */
    public void updateChannel(final ChannelDataModel channelDataModel, final ChannelEvent eventModel) {
        if (channelDataModel == null || eventModel == null) {
            return;
        }

        EPGFragment.channelDataModel = channelDataModel;
        EPGFragment.channelEvent = eventModel;

        if (isRunning) {
            try {
                DataUtils.getInstance().setChannelDataModel(channelDataModel.getChannelId());
            } catch (Exception e) {
                Logger.e(e);
            }
        }
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.clearMediaItems();
        } else if (mPlayer == null) {
            initializePlayer();
        }
        if (channelDataModel.getSubscribed().equalsIgnoreCase("false")) {
            nfContainer1.setVisibility(View.VISIBLE);
            nfChannelName1.setText(channelDataModel.getChannelName());
            loading.setVisibility(View.GONE);
        } else {
            nfContainer1.setVisibility(View.GONE);
            mChannelDataModel = channelDataModel;
            StreamDataModel streamDataModel = activity.getStreamData(channelDataModel.getChannelId());
            mChannelDataModel.setPlaybackUrl(streamDataModel.getStream_url());
            Logger.e("Update Channel for EPGFragmentPlayer : " + streamDataModel);
            MediaItem mediaItem = exoPlayUtils.createMediaItem(activity.getEdgeCacheUrl(streamDataModel),
                    channelDataModel.getChannelName(), streamDataModel.getEncryption_url(),
                    streamDataModel.getDrm_platform());
            if (mPlayer != null) {
                MediaSource mediaSource = exoPlayUtils.createMediaSource(mediaItem);
                mPlayer.setMediaSource(mediaSource);
                mPlayer.setPlayWhenReady(true);
                mPlayer.prepare();
            }
        }


        RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.ic_action_bird).error(R.drawable.ic_action_bird);
        if (channelDataModel != null) {
            setPlayerInfo(channelDataModel, eventModel);
            if (activity.isActivityRunning) {
                ImageLoader.loadImage(channel_logo.getContext(), activity.getChannelLogoUrl(channelDataModel),
                        GenericTransitionOptions.with(R.anim.fade_in), requestOptions, channel_logo);
            }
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
        if (eventModel != null) {
            setPlayerInfo(channelDataModel, eventModel);
            channel_title.setText(eventModel.getTitle());
            channel_description.setText(eventModel.getDescription());
            if (eventModel.getEventCategory().size() > 0 && eventModel.getEventCategoryString().trim().length() > 0) {
                String genre = eventModel.getEventCategory().toString().replace(", ", ", ").replaceAll("[\\[.\\]]", "");
                channel_genre.setText("Genre: " + genre);
                channel_genre.setVisibility(View.VISIBLE);
            } else {
                channel_genre.setVisibility(View.GONE);
            }
            if (eventModel.getEventCredits().size() > 0) {
                List<String> actors = new ArrayList<>();
                for (ChannelEventCredit credit : eventModel.getEventCredits()) {
                    actors.addAll(credit.getName());
                }
                String actor = actors.toString().replace(", ", ", ").replaceAll("[\\[.\\]]", "");
                channel_cast.setText("Cast: " + actor);
                channel_cast.setVisibility(View.VISIBLE);
            } else {
                channel_cast.setVisibility(View.GONE);
            }
            DateFormat srcDf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            DateFormat df = new SimpleDateFormat("hh:mm a");
            try {
                Date startDate = srcDf.parse(eventModel.getProgramstart());
                Date endDate = srcDf.parse(eventModel.getProgramend());
                long timeDiff = endDate.getTime() - startDate.getTime();
                long diffHours = timeDiff / (60 * 60 * 1000);
                timeDiff = timeDiff % (60 * 60 * 1000);
                long diffMinutes = timeDiff / (60 * 1000);

                String timeString = String.format("%2dh %2dm", diffHours, diffMinutes);

                channel_info.setText(df.format(startDate) + " - " + df.format(endDate) + " | " + timeString + " | " + eventModel.getYear());
            } catch (ParseException e) {
                Logger.e(e);
            }

            if (activity.isActivityRunning) {
                ImageLoader.loadImage(feventPoster.getContext(), eventModel.getPoster(),
                        GenericTransitionOptions.with(R.anim.fade_in), requestOptions, feventPoster);
            }
        }
    }

    /**
     * Full stop for leaving the screen. It releases the player, clears isRunning, stops the clock
     * and the helper's handler, hands the current channel and still-airing event to DataUtils, and
     * unregisters the receiver. onResume undoes each step when "KeyLastVisible" is 1.
     */
    public void pause() {
        if (mPlayer != null) {
            releasePlayer();
        }
        isRunning = false;
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (epgHelper != null) {
            epgHelper.stopHandler();
        }
        ChannelInfo channelInfo = new ChannelInfo();

        // Stored only when both values are known; otherwise DataUtils keeps whatever was set
        // before.
        if (mChannelDataModel != null && currentEvent != null) {
            channelInfo.setChannelEvent(currentEvent);
            channelInfo.setChannelDataModel(mChannelDataModel);
            DataUtils.getInstance().setChannelInfo(channelInfo);
            DataUtils.getInstance().setChannelDataModel(mChannelDataModel.getChannelId());
        }
        try {
            if (epgDataReceiver != null && activity != null) {
                activity.unregisterReceiver(epgDataReceiver);
                epgDataReceiver = null;
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Focus-driven panel update. Title and description always change; the eventModel must not be
     * null, since it is dereferenced at once. With no selection yet, the event is adopted and
     * playback starts through updateInfoWindowBundle. The remaining fields and currentEvent update
     * only while isRunning.
     */
    public void updateInfoWindow(final ChannelDataModel channelDataModel, final ChannelEvent eventModel) {
        channel_title.setText(eventModel.getTitle());
        channel_description.setText(eventModel.getDescription());

        if (EPGFragment.channelDataModel == null || EPGFragment.channelEvent == null) {
            EPGFragment.channelEvent = eventModel;
            EPGFragment.channelDataModel = channelDataModel;
            updateInfoWindowBundle(EPGFragment.channelDataModel, EPGFragment.channelEvent);
        }

        if (isRunning) {
            try {
                DataUtils.getInstance().setChannelDataModel(channelDataModel.getChannelId());
            } catch (Exception e) {
                Logger.e(e);
            }

            DateFormat srcDf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            DateFormat df = new SimpleDateFormat("hh:mm a");
            try {
                // An event is kept as currentEvent only if it has not ended. For example, one
                // ending at 21:00 and focused at 21:05 sets currentEvent to null, so pause()
                // stores nothing.
                Date endDate = srcDf.parse(eventModel.getProgramend());
                Date currentDate = new Date();
                if (currentDate.after(endDate)) {
                    currentEvent = null;
                } else {
                    currentEvent = eventModel;
                }
            } catch (Exception e) {
                Logger.e(e);
            }

            if (YFActivity.mAppChannelID.contains(String.valueOf(channelDataModel.getEpg_map_id())) && channelDataModel.getSubscribed().equalsIgnoreCase("true")) {
                channel_wtve.setText(R.string.on_demand_this_channel);
                channel_wtve.setVisibility(View.VISIBLE);
            } else {
                channel_wtve.setVisibility(View.GONE);
            }
            if (eventModel.getEventCategory().size() > 0 && eventModel.getEventCategoryString().trim().length() > 0) {
                String genre = eventModel.getEventCategory().toString().replace(", ", ", ").replaceAll("[\\[.\\]]", "");
                channel_genre.setText("Genre: " + genre);
                channel_genre.setVisibility(View.VISIBLE);
            } else {
                channel_genre.setVisibility(View.GONE);
            }
            if (eventModel.getEventCredits().size() > 0) {
                List<String> actors = new ArrayList<>();
                for (ChannelEventCredit credit : eventModel.getEventCredits()) {
                    actors.addAll(credit.getName());
                }
                String actor = actors.toString().replace(", ", ", ").replaceAll("[\\[.\\]]", "");
                channel_cast.setText("Cast: " + actor);
                channel_cast.setVisibility(View.VISIBLE);
            } else {
                channel_cast.setVisibility(View.GONE);
            }
            try {
                Date startDate = srcDf.parse(eventModel.getProgramstart());
                Date endDate = srcDf.parse(eventModel.getProgramend());

                // The program-time label shows the start's abbreviated weekday with its month and
                // day.
                SimpleDateFormat sdfNoBroadcast = new SimpleDateFormat("EEE MM/dd");
                txtProgramTime.setText(sdfNoBroadcast.format(startDate));
                long timeDiff = endDate.getTime() - startDate.getTime();
                long diffHours = timeDiff / (60 * 60 * 1000);
                timeDiff = timeDiff % (60 * 60 * 1000);
                long diffMinutes = timeDiff / (60 * 1000);

                String timeString = String.format("%2dh %2dm", diffHours, diffMinutes);

                channel_info.setText(df.format(startDate) + " - " + df.format(endDate) + " | " + timeString + " | " + eventModel.getYear());
            } catch (ParseException e) {
                Logger.e(e);
            }

            RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.ic_action_bird).error(R.drawable.ic_action_bird);
            // Unlike updateChannel, the logo and poster load here without checking whether the
            // activity is running.
            ImageLoader.loadImage(channel_logo.getContext(), activity.getChannelLogoUrl(channelDataModel),
                    GenericTransitionOptions.with(R.anim.fade_in), requestOptions, channel_logo);
            ImageLoader.loadImage(feventPoster.getContext(), eventModel.getPoster(),
                    GenericTransitionOptions.with(R.anim.fade_in), requestOptions, feventPoster);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the ticks and clears isRunning but keeps the player and the receiver. While
        // paused, the receiver skips successful guide updates but still shows failure messages.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (epgHelper != null) {
            epgHelper.stopHandler();
        }
        isRunning = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isRunning = false;
        Logger.e("EPGFragment -> onDetach() isRunning=" + isRunning);
    }

    /**
     * Builds a new player for the static channelDataModel, replacing any existing one, and starts
     * it. Both channelDataModel and mChannelDataModel must already be set; updatePlayback and
     * updateChannel set them before calling. It returns without building anything while isRunning
     * is false.
     */
    public void initializePlayer() {
        Logger.e("EPGFragment -> initializePlayer() " + isRunning);
        if (!isRunning) {
            return;
        }
        if (mPlayer != null) {
            releasePlayer();
        }

        mPlayer = exoPlayUtils.buildExoplayer(new Player.Listener() {
            @UnstableApi
            @Override
            public void onRenderedFirstFrame() {
                Player.Listener.super.onRenderedFirstFrame();
                exoPlayUtils.showTrackDetails(mPlayer);
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                Player.Listener.super.onPlaybackStateChanged(playbackState);

                playerErrorHandler.onPlaybackStateChanged(playbackState);

                // Buffering and ended show the loader and ready hides it; idle leaves it
                // unchanged.
                if (playbackState == Player.STATE_BUFFERING) {
                    loading.setVisibility(View.VISIBLE);
                } else if (playbackState == Player.STATE_READY) {
                    loading.setVisibility(View.INVISIBLE);
                } else if (playbackState == Player.STATE_ENDED) {
                    loading.setVisibility(View.VISIBLE);
                }
            }

            @UnstableApi
            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                Player.Listener.super.onPlayerError(error);

                Logger.e("EPGFragmentPlayer: " + error.getErrorCodeName() + " " + error.getMessage() + " cause=" + error.getCause());
                // The handler was given this fragment as its callback, so recovery continues in
                // onRetryPrepare, onReloadMedia, onRecreatePlayer or onFatalError.
                playerErrorHandler.handleError(error);
            }
        });

        // EventLogger tagged "BannerNavEPGPlayer" logs the player's events; the overrides add
        // lines for decoder setup and dropped frames.
        mPlayer.addAnalyticsListener(new EventLogger("BannerNavEPGPlayer") {


            @Override
            public void onAudioDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
                super.onAudioDecoderInitialized(eventTime, decoderName, initializedTimestampMs, initializationDurationMs);
                Logger.e("BannerNav -> EPGPlayer Audio Decoder Initialize " + decoderName);

            }

            @Override
            public void onVideoDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
                super.onVideoDecoderInitialized(eventTime, decoderName, initializedTimestampMs, initializationDurationMs);
                Logger.e("BannerNav -> EPGPlayer Video Decoder Initialize " + decoderName);
            }

            @Override
            public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {
                super.onDroppedVideoFrames(eventTime, droppedFrames, elapsedMs);
                Logger.e("BannerNav -> EPGPlayer VideoFrames Dropped: " + droppedFrames + " frames");
            }
        });
        mPlayer.setTrackSelectionParameters(exoPlayUtils.getTrackSelectionParameter(C.TRACK_TYPE_DEFAULT));
        AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build();
        // Passing true lets the player request and release audio focus itself for this media
        // playback.
        mPlayer.setAudioAttributes(audioAttributes, true);
        mPlayerView.setPlayer(mPlayer);

        // The stream comes from the static selected channel, and its URL is written into
        // mChannelDataModel for the receiver's later comparison.
        StreamDataModel streamDataModel = activity.getStreamData(channelDataModel.getChannelId());
        mChannelDataModel.setPlaybackUrl(streamDataModel.getStream_url());
        Logger.e("play: " + streamDataModel);
        MediaItem mediaItem = exoPlayUtils.createMediaItem(activity.getEdgeCacheUrl(streamDataModel),
                channelDataModel.getChannelName(), streamDataModel.getEncryption_url(), streamDataModel.getDrm_platform());

        MediaSource mediaSource = exoPlayUtils.createMediaSource(mediaItem);
        mPlayer.setMediaSource(mediaSource);
        if (mPlayer != null) {
            mPlayer.setPlayWhenReady(true);
            mPlayer.prepare();
        }
    }

    /**
     * Full rebuild: release, then initialize. It does nothing while the fragment is not running,
     * so a background call never creates a player.
     */
    public void configPlayback() {
        Logger.e("configPlayback() isRunning=" + isRunning);
        if (!isRunning) {
            return;
        }

        releasePlayer();
        initializePlayer();
    }

    /**
     * Clears the reference only when ExoPlayUtils.releasePlayer reports success. On failure it
     * records an exception, pauses and stops the player and keeps the reference, so mPlayer can be
     * non-null but stopped afterwards.
     */
    public void releasePlayer() {

        try {
            if (mPlayer != null) {
                boolean isReleased = ExoPlayUtils.releasePlayer(mPlayer, mPlayerView);
                if (isReleased) {
                    mPlayer = null;
                    mPlayerView.setPlayer(null);
                    Logger.e("BannerNavEPGFragmentPlayer is Released");
                } else {
                    ExceptionHandler.recordException(new Exception("BannerNavEPGFragmentPlayer is not released properly =>" + mPlayer));
                    if (mPlayer != null) {
                        try {
                            mPlayer.pause();
                            mPlayer.stop();
                        } catch (Exception ex) {
                            ExceptionHandler.recordException(ex);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(e);
            ExceptionHandler.handleException(e);
        }
        Logger.e("Player: Release player for EPG Fragment");
    }

    /**
     * Asks the activity for the landing subscription and chooses the channel to play from it. Only
     * when players equals 2 is the first channel of the first default used. A non-numeric ID
     * leaves -1, and a failed call also passes -1, so updatePlayback falls back to the last played
     * channel.
     */
    public void getSubscription() {
        activity.apiCallForSubscriptionTvLanding(new MasterActivity.SubscriptionTvLandingAPICallBack() {
            @Override
            public void onSuccess(SubscriptionModel mSubscriptionModel) {

                int channel_id = -1;
                if (mSubscriptionModel != null) {
                    // Every non-null response replaces the stored header logo.
                    headerLogo = mSubscriptionModel.getHeader_logo();
                    if (mSubscriptionModel.getPlayers() != 0) {
                        if (mSubscriptionModel.getPlayers() == 2) {
                            String videoChannelID = mSubscriptionModel.getDefaults().get(0).getChannels().get(0).getChannel_id();
                            try {
                                channel_id = Integer.parseInt(videoChannelID);
                            } catch (Exception ex) {
                            }
                        }
                    }
                }
                updatePlayback(channel_id);
            }

            @Override
            public void onFailure(String msg, int errorCode, String ApiName) {

                updatePlayback(-1);
            }
        });
    }

    /**
     * Sets whether playback runs once the player is ready; any error, such as a null player, is
     * logged.
     */
    public void setPlayPause(boolean play) {
        try {
            mPlayer.setPlayWhenReady(play);
            mPlayer.getPlaybackState();
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    /**
     * Runs once in Init and then every second from the clock task. It writes a 12-hour time such
     * as "07:05 PM" and reapplies the app font.
     */
    protected void getCurrentDateTime() {
        DateFormat df = DateFormat.getTimeInstance();
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        Calendar cal = df.getCalendar();
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
        currentTime.setText(sdf.format(cal.getTime()));
        currentTime.setTypeface(activity.getFont());
    }

    /**
     * Prepares the existing player again with its current media and resumes; does nothing once the
     * player has been released.
     */
    @UnstableApi
    @Override
    public void onRetryPrepare() {
        if (mPlayer != null) {
            mPlayer.prepare();
            mPlayer.play();
        }
    }

    /**
     * Fetches fresh stream data for the selected channel and sets a new media source on the same
     * player instance, so a changed stream URL is picked up.
     */
    @Override
    public void onReloadMedia() {
        StreamDataModel streamDataModel = activity.getStreamData(channelDataModel.getChannelId());
        mChannelDataModel.setPlaybackUrl(streamDataModel.getStream_url());
        Logger.e("EPGFragment onReloadMedia: " + streamDataModel);
        MediaItem mediaItem = exoPlayUtils.createMediaItem(activity.getEdgeCacheUrl(streamDataModel),
                channelDataModel.getChannelName(), streamDataModel.getEncryption_url(), streamDataModel.getDrm_platform());
        MediaSource mediaSource = exoPlayUtils.createMediaSource(mediaItem);
        mPlayer.setMediaSource(mediaSource);
        if (mPlayer != null) {
            mPlayer.setPlayWhenReady(true);
            mPlayer.prepare();
        }
    }

    /**
     * Rebuilds the player like configPlayback, without the running check here; initializePlayer
     * still returns early while the fragment is not running.
     */
    @Override
    public void onRecreatePlayer() {
        releasePlayer();
        initializePlayer();
    }

    /**
     * Gives up on the stream. It stops the player and clears its items, then sends the error to
     * Crashlytics with a custom field. That field starts with "-" and, when an item was loaded,
     * adds its URI and title.
     */
    @Override
    public void onFatalError(PlaybackException error) {
        String msg = "-";

        MediaItem currentItem = mPlayer.getCurrentMediaItem();
        mPlayer.stop();
        mPlayer.clearMediaItems();

        if (currentItem != null) {
            msg += currentItem.localConfiguration.uri;
            msg += "\n Title:-" + currentItem.mediaMetadata.title;
        }

        activity.setCustomeFieldCrashlytics(FirebaseCrashlytics.getInstance(), "EPG Fragment Player", msg, activity);
        FirebaseCrashlytics.getInstance().recordException(error);
    }

    /**
     * Only ACTION_EPG_CHANGED is acted on; the other registered actions reach onReceive with no
     * effect. On a "success" result while running, it refreshes the playing channel and then
     * redraws the grid; any other result shows the broadcast's message.
     */
    public class EPGDataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_EPG_CHANGED")) {
                Logger.epg("Constants.ACTION_EPG_CHANGED broadcast receiver received ");
                if (intent.getStringExtra("result").equals("success")) {
                    Logger.epg("Constants.ACTION_EPG_CHANGED broadcast receiver received isRunning=" + isRunning);
                    if (isRunning) {
                        try {
                            if (mChannelDataModel != null) {
                                ChannelDataModel channel = DbManager.getInstance().getChannelFromId(mChannelDataModel.getChannelId());
                                if (channel != null) {
                                    StreamDataModel streamDataModel = activity.getStreamData(channel.getChannelId());
                                    Logger.e("BannerNav > EPG Fragment > EPG Update Received -> Old Value " + mChannelDataModel + " New Value={" + channel + " Stream Data=" + streamDataModel + "}");

                                    // With the same subscribed flag and stream URL, only the panel
                                    // needs refreshing, and only for an event with a positive ID.
                                    // Otherwise access or the stream changed, so
                                    // updateInfoWindowBundle reloads playback or shows the
                                    // overlay.
                                    if (channel.getSubscribed().equals(mChannelDataModel.getSubscribed())
                                            && mChannelDataModel.getPlaybackUrl().equals(streamDataModel.getStream_url())) {
                                        try {
                                            ChannelEvent newEvent = DbManager.getInstance().getCurrentEvent(channel.getChannelId(), Calendar.getInstance().getTimeInMillis());
                                            Logger.e("BannerNav > EPG Fragment > EPG Update Received ->" + "New Value=" + newEvent + " Old Value=" + currentEvent);
                                            if (newEvent.getEventId() > 0) {
                                                Logger.e("BannerNav > EPG Fragment > EPG Update Received Showing updated event ->New Value=" + newEvent);
                                                showInfo(channel, newEvent);
                                            }
                                        } catch (Exception e) {
                                            Logger.e(e);
                                        }
                                    } else {
                                        try {
                                            ChannelEvent newEvent = DbManager.getInstance().getCurrentEvent(channel.getChannelId(), Calendar.getInstance().getTimeInMillis());
                                            updateInfoWindowBundle(channel, newEvent);
                                        } catch (Exception e) {
                                            Logger.e(e);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Logger.e(e);
                        }
                        try {
                            // A broadcast without this extra resets the flag to false.
                            is4HoursEPGDownloaded = intent.getBooleanExtra("is4HoursEPGDownloaded", false);
                            epgHelper.setIs4HoursEPGDownloaded(is4HoursEPGDownloaded);
                            // The grid is redrawn and anchored on the current event's channel, or
                            // on -1 when no event is current.
                            epgHelper.showEPGGrid(true, currentEvent != null ? currentEvent.getChannelId() : -1);
                        } catch (Exception e) {
                            Logger.e(e);
                        }
                    }
                } else {
                    // A result other than "success" shows the broadcast's "message" extra to the
                    // user.
                    activity.showMessageToUser(intent.getStringExtra("message"));
                }
            }
        }
    }
}
