/*
 * Runs the subscription landing screen on a TV: it loads the subscription layout from the server,
 * or from the channel models already held when that call fails, plays the default channels in
 * preview players, and keeps an info window and a small EPG guide in step with the selected panel.
 * onCreate wires the error handlers, receivers, views, style and EPGHelper, but builds no player.
 * onResume calls getSubscription or getSubscriptionChannels, and their responses build the players
 * through initializePlayer and then route audio and focus with setVolume. The static flags isPause
 * and isRequiredToPause, the static channel and event fields and the stored player preference are
 * shared by the lifecycle methods, player listeners, EPG callbacks and the broadcast receiver.
 * moveToPlayerScreen, moveToFullScreenEPG, handleOnBackPressed, destroy and onPause (when
 * isRequiredToPause) all release the players, and onResume loads them again.
 */
package com.welvetro.access.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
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
import androidx.annotation.NonNull;
import androidx.annotation.OptIn;
import androidx.core.app.ActivityOptionsCompat;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.VerticalGridView;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.util.EventLogger;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.welvetro.access.EPGHelper;
import com.welvetro.access.ImageLoader;
import com.welvetro.access.R;
import com.welvetro.access.comman.Constants;
import com.welvetro.access.comman.DataUtils;
import com.welvetro.access.comman.DoubleClick;
import com.welvetro.access.comman.DoubleClickListener;
import com.welvetro.access.comman.ExceptionHandler;
import com.welvetro.access.comman.ExoPlayUtils;
import com.welvetro.access.comman.Loader;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.comman.MyApplication;
import com.welvetro.access.comman.PlayerErrorHandler;
import com.welvetro.access.comman.PlayerRecoveryCallback;
import com.welvetro.access.comman.SearchChannelNumberHelper;
import com.welvetro.access.comman.StillWatchFeatureHelper;
import com.welvetro.access.database.DbManager;
import com.welvetro.access.fragment.YFFragment;
import com.welvetro.access.model.epg.ChannelDataModel;
import com.welvetro.access.model.epg.ChannelEvent;
import com.welvetro.access.model.epg.ChannelEventCredit;
import com.welvetro.access.model.epg.ChannelInfo;
import com.welvetro.access.model.epg.StreamDataModel;
import com.welvetro.access.model.playlist.PlaylistChannel;
import com.welvetro.access.model.playlist.PlaylistSubscription;
import com.welvetro.access.model.style.StyleBody;
import com.welvetro.access.model.style.StyleHeader;
import com.welvetro.access.model.style.StyleProgramguide;
import com.welvetro.access.model.style.navigation.StyleNavigation;
import com.welvetro.access.model.subscription.SubscriptionChannel;
import com.welvetro.access.model.subscription.SubscriptionModel;
import com.welvetro.access.network.APIClient;
import com.welvetro.access.network.APIInterface;
import com.welvetro.access.preference.AppPreferences;
import java.io.Reader;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import retrofit2.Call;

/**
 * Subscription landing screen. It previews the subscription's default channels in up to seven
 * players (two inside amazonLayout or five inside androidtvLayout, chosen by
 * subscriptionModel.getPlayers()), plus an info window and a small EPG guide. Players 1 and 2 are
 * the two selectable panels, each with its own player, overlay, name, subscription text and
 * loader; the stored player preference (AppPreferences.loadPlayer, 1 or 2) decides which one has
 * audio, focus and the EPG grid. Player 1 state lives in the fields with a 1 suffix and player 2
 * state in the unsuffixed ones. Players 3 to 7 are built by initializePlayer3 to
 * initializePlayer7.
 */
public class SubscriptionActivity extends MasterActivity {
    /**
     * Static pause flag read by initializePlayer, initializePlayer1 and 2, updateInfoWindow,
     * setVolume, the subscription-info callback and the auto-resume listeners of players 1 and 2.
     * onPause (when isRequiredToPause), destroy and the pause broadcast set it true; onCreate and
     * onResume clear it. Being static, its value is shared by every instance of this activity.
     */
    public static boolean isPause = false;
    /**
     * Static so that it stays reachable after moveToFullScreenEPG finishes this activity; it is
     * assigned the EPG helper's playlist just before FullEPGActivity starts.
     */
    public static PlaylistChannel subscriptionPlaylist;
    /**
     * Static, so the two panels' channels outlive the activity; onResume takes the lighter
     * getSubscriptionChannels path only when both of these and both events below are non-null, and
     * otherwise calls getSubscription(true).
     */
    public static ChannelDataModel channelDataModel, channelDataModel1;
    /**
     * Events shown on the two panels, paired with the channel fields above; null means no current
     * program was found, and several paths then build a no-broadcasting placeholder event instead.
     */
    public static ChannelEvent channelEvent, channelEvent1;
    /**
     * When false, onPause skips releasing the players and onResume skips reloading them.
     * finishSubscriptionActivity clears it just before finish; the end of onResume and the pause
     * broadcast set it back to true. Being static, a cleared value is seen by the next instance
     * until one of those runs.
     */
    public static boolean isRequiredToPause = true;
    /**
     * Timeline row of the small guide; Init gives it a horizontal LinearLayoutManager and setData
     * hands it, with an empty adapter, to the EPGHelper.
     */
    public RecyclerView hgvSmallTimebar;
    public TextView txtChannelDescription, txtChannelGenre, txtChannelInfo, txtChannelTitle;
    /**
     * Overlays drawn over panels 1 and 2 when the panel's channel has subscribed equal to "false";
     * they show the channel name and the not-subscribed message while the player is stopped and
     * emptied.
     */
    public RelativeLayout nfContainer1, nfContainer2;
    /**
     * Header menu grid; DPAD_UP on player 1 makes it focusable and moves focus to it, and both
     * setHeaderMenuStyle and setHeaderSelection style it with the key "3".
     */
    public HorizontalGridView horizontalGridView;
    public TextView nfChannelName1, nfChannelName2;
    public TextView nfChannelSubscribed1, nfChannelSubscribed2;
    /**
     * Titles 1 and 2 show "number | name | event title" through setVideoTitlePlayer1 and 2; titles
     * 3 to 7 show the raw channel titles from the first default entry.
     */
    public TextView txtVideoTitle1, txtVideoTitle2, txtVideoTitle3, txtVideoTitle4, txtVideoTitle5, txtVideoTitle6, txtVideoTitle7;
    /**
     * Init turns off the controller on views 1 and 2 and sets RESIZE_MODE_FILL on them; views 3 to
     * 7 keep their layout settings.
     */
    public PlayerView mPlayerView1, mPlayerView2, mPlayerView3, mPlayerView4, mPlayerView5, mPlayerView6, mPlayerView7;
    /**
     * Channel rows of the small guide, aligned to both window edges in Init and driven by the
     * EPGHelper.
     */
    public VerticalGridView rcvSmallGuide;
    /**
     * Each loader becomes visible on STATE_BUFFERING and STATE_ENDED and invisible on STATE_READY;
     * loaders 1 and 2 are set to GONE when the panel shows the not-subscribed overlay.
     */
    public Loader loading1, loading2, loading3, loading4, loading5, loading6, loading7;
    /**
     * Shows the digits typed for a channel search; searchChannel fades it to zero alpha over 300
     * ms as soon as a number is submitted.
     */
    public TextView mTxtChannelChanger;
    /**
     * Last landing response from getSubscription or getSubscriptionChannels; null until one
     * succeeds, in which case updatePlayerInfo returns at once and moveToFullScreenEPG sends no
     * header logo.
     */
    public SubscriptionModel subscriptionModel;
    /**
     * Created in setData after Init; routes guide events back through the EPGListener set there,
     * and is used by the search helper, the key listener, setVolume and the broadcast receiver.
     */
    protected EPGHelper epgHelper;
    public TextView txtProgramTime;
    public TextView txtExpand;
    public ImageView btnExpand;
    public ImageView eventPoster;
    private LinearLayout topHeader;
    public ImageView imgChannelLogo;
    public TextView txtChannelCast;
    public TextView txtChannelWTVE;
    /**
     * videoChannelID holds player 1's channel id as text (paired with channelDataModel1) and
     * videoChannelID1 holds player 2's (paired with channelDataModel); the double-click handlers
     * parse them to look the channel up when the panel's model is null.
     */
    public String videoChannelID, videoChannelID1;
    /**
     * One receiver instance, registered in onCreate for the EPG change, player pause, screen-off
     * and screen-on actions and unregistered in destroy.
     */
    private final EPGDataReceiver epgDataReceiver = new EPGDataReceiver();
    /**
     * Inactivity timer: restarted by every key-down that reaches onKeyListener and by every
     * onResume, stopped in onPause and destroy; when it reports no input the screen behaves as if
     * back were pressed.
     */
    private final StillWatchFeatureHelper watchFeatureHelper = new StillWatchFeatureHelper(this);
    /**
     * Built in onCreate before Init and setData, because the recovery callbacks and
     * initializePlayer build media items and players with it.
     */
    private ExoPlayUtils exoPlayUtils;
    /**
     * Player 1's stream address, written from the subscription's first channel URI, from the
     * edge-cache URL in updateChannel, or from the receiver; videoUrl1 below is the same for
     * player 2.
     */
    private String videoUrl;
    private String videoUrl1;
    /**
     * Each player is null until built and set back to null after a successful release; the player
     * 1 and 2 paths of setVolumeControl and setPlayPause check for null, while modes 3 to 7 of
     * setVolumeControl do not.
     */
    private ExoPlayer mPlayer1, mPlayer2, mPlayer3, mPlayer4, mPlayer5, mPlayer6, mPlayer7;
    /**
     * Reassigned by every initialize method and cleared when player 1 or 2 is released, so it
     * holds the selector created last; initializePlayer3 to initializePlayer7 pass it to
     * ExoPlayer.Builder.
     */
    private DefaultTrackSelector mTrackSelector;
    /**
     * Built in onCreate around the recovery callbacks below; players 1 and 2 feed them every
     * playback state change and every error, and the callbacks are how they restart, reload or
     * recreate a player.
     */
    private PlayerErrorHandler player1ErrorHandler, player2ErrorHandler;
    /**
     * When true, setVolume leaves view focus alone and moves the guide focus to the selected
     * channel instead. setData reads it from the "isFocusOnEPG" extra, then onCreate overrides it
     * from "FOCUS_ON" when that extra exists; moveToFullScreenEPG sets it true.
     */
    public boolean isFocusOnEPG = false;
    /**
     * Taken from the stored "isSingleDayDataDownloaded" preference in setData and later from the
     * EPG change broadcast; passed to the EPGHelper each time it changes.
     */
    private boolean is4HoursEPGDownloaded = false;
    /**
     * Guide container looked up in Init and handed to the EPGHelper constructor.
     */
    private View layGuideContainer = null;

    /**
     * Returns false while the search helper is still null, which lets a DPAD_CENTER pass on to
     * normal click handling; otherwise the helper decides whether the OK key finished a search.
     */
    public boolean handleOKForChannelSearch() {
        if (searchChannelNumberHelper != null) {
            return searchChannelNumberHelper.handleOKForChannelSearch();
        }
        return false;
    }

    /**
     * Called for each key-down seen by onKeyListener and on each onResume, so any remote activity
     * postpones the no-input exit.
     */
    public void startWatchHandler() {
        watchFeatureHelper.startHandler();
    }

    /**
     * Runs on the scheduler thread; getCurrentDateTime itself posts the text change to the UI
     * thread.
     */
    private final Runnable mUpdateClockTask = this::getCurrentDateTime;
    /**
     * Created lazily by startHandler; onPause shuts it down and sets it to null, destroy only
     * shuts it down.
     */
    private ScheduledExecutorService scheduledExecutorService = null;
    /**
     * -1 marks "never set". Otherwise the field holds 0 (muted) or 1 (full) as last requested for
     * player 1, even if no player existed at that time.
     * Same convention as player1Volume, for player 2.
     */
    private float player1Volume = -1.0f, player2Volume = -1.0f;
    /**
     * Built in onCreate; its searchChannel override turns typed numbers into special codes or
     * channel jumps.
     */
    private SearchChannelNumberHelper searchChannelNumberHelper = null;
    /**
     * Time of the last key event let through dispatchKeyEvent; a swallowed event leaves it
     * unchanged.
     */
    private long mLastKeyDownTime;
    private RelativeLayout subscriptionContainer;
    private LinearLayout expandContainer, programTimeContainer;
    private TextView currentTime;
    /**
     * Only one of these two containers is visible: updatePlayerInfo shows amazonLayout for 2
     * players and androidtvLayout for 5.
     */
    private LinearLayout androidtvLayout;
    private LinearLayout amazonLayout;
    /**
     * Shared by player views 1 and 2, btnExpand and the header grid. Only ACTION_DOWN is handled,
     * and the listener returns false for every key except DPAD_CENTER, so the default focus
     * movement still runs after these side effects.
     */
    private final View.OnKeyListener onKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            try {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                startWatchHandler();
                // BACK runs handleOnBackPressed, then the remaining key checks still run and the
                // listener returns false.
                if (keyCode == KeyEvent.KEYCODE_BACK)
                    handleOnBackPressed();
                // Only player 1's view sends DPAD_UP to the header; the grid is made focusable
                // first so requestFocus can land on it.
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    if (v.getId() == R.id.player1) {
                        horizontalGridView.setFocusable(true);
                        horizontalGridView.setFocusableInTouchMode(true);
                        horizontalGridView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                        horizontalGridView.requestFocus();
                        setHeaderSelection(horizontalGridView, "3");
                    }
                }
                // The search helper's answer is returned so that an OK key which completes a
                // channel search is consumed.
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
                    return handleOKForChannelSearch();
                // DPAD_RIGHT from the expand button moves guide focus to the selected panel's
                // channel; returning false afterwards still lets the default focus search run.
                if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) && (v.equals(btnExpand))) {
                    try {
                        // A stored player of 1 uses player 1's channel; any other value, 2
                        // included, uses player 2's.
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
            return false;
        }
    };
    private boolean isAPICalled = false;
    /**
     * Set by updateInfoWindow to the shown event when it has not ended yet, or null when its end
     * time has passed; the EPG change handler focuses the guide on its channel, or on -1 when it
     * is null.
     */
    private ChannelEvent currentEvent = null;
    /**
     * -1 whenever updateInfoWindow finds the shown event already over; setCurrentEventIndex also
     * writes it.
     */
    private int currentEventIndex = -1;
    /**
     * Reset to false on every reloading onResume.
     */
    private boolean isgetSubscriptionChannelCalled = false;
    /**
     * Recovery steps for player 1, from light to heavy: prepare and play again, reload the media,
     * rebuild the player, or give up and report.
     */
    private final PlayerRecoveryCallback player1RecoveryCallback = new PlayerRecoveryCallback() {
        @Override
        public void onRetryPrepare() {
            // Does nothing when the player has been released and not rebuilt.
            if (mPlayer1 != null) {
                mPlayer1.prepare();
                mPlayer1.play();
            }
        }

        @Override
        public void onReloadMedia() {
            // Stops first so the old source is dropped, then builds a fresh media item from the
            // current stream data (edge-cache URL, encryption URL and DRM platform) and prepares
            // and plays it through onRetryPrepare.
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
            // Order matters: the old player is released, a new one is built, the view is attached
            // to it, and only then is media set, because a freshly built player has no source.
            releasePlayer1();
            initializePlayer1();
            mPlayerView1.setPlayer(mPlayer1);
            onReloadMedia();
        }

        @Override
        public void onFatalError(PlaybackException error) {
            // Stops and clears the player so it no longer plays after an unrecoverable error. The
            // report text stays "-" unless the player still reports a current item, in which case
            // it carries the channel model and its stream data.
            mPlayer1.stop();
            mPlayer1.clearMediaItems();
            String detail = "-";
            MediaItem currentItem = mPlayer1.getCurrentMediaItem();
            if (currentItem != null) {
                detail = channelDataModel1.toString();
                detail = detail + "\n StreamData=" + getStreamData(channelDataModel1.getChannel_id());
            }
            Logger.e("Subscription Player1 Error: " + detail);
            // Adds the detail text as custom Crashlytics fields before recording the exception, so
            // the report carries the channel context.
            setCustomeFieldCrashlytics(FirebaseCrashlytics.getInstance(), "Subscription Activity Player1", detail, SubscriptionActivity.this);
            FirebaseCrashlytics.getInstance().recordException(error);
        }
    };
    /**
     * Same steps as player 1's callback, except that onReloadMedia sets play-when-ready and
     * prepares directly instead of calling onRetryPrepare.
     */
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

    /**
     * No player is built here: handlers, receivers, views, style and the guide are set up, and
     * onResume starts loading channels.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The error handlers must exist before any player is built, because the player listeners
        // call them from their first state change.
        player1ErrorHandler = new PlayerErrorHandler(player1RecoveryCallback);
        player2ErrorHandler = new PlayerErrorHandler(player2RecoveryCallback);
        isPause = false;
        // Reports the screen opening as "EpgGuide" with this class's simple name.
        generateScreenOpen("EpgGuide", getClass().getSimpleName());
        setContentView(R.layout.activity_subscription);
        exoPlayUtils = new ExoPlayUtils(this);
        // The same receiver is registered once per action; its onReceive tells the actions apart.
        registerBroadcastReceiver(this, epgDataReceiver, new IntentFilter("ACTION_EPG_CHANGED"));
        registerBroadcastReceiver(this, epgDataReceiver, new IntentFilter("ACTION_EPG_PLAYER_PAUSE"));
        registerBroadcastReceiver(this, epgDataReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        registerBroadcastReceiver(this, epgDataReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));

        // Numbers of exactly five digits go to handleSpecialCode; any other length is a channel
        // number to jump to in the guide. For example, 12345 becomes a special code, while 512
        // jumps to channel 512 or shows the not-found message with "512".
        searchChannelNumberHelper = new SearchChannelNumberHelper() {
            @Override
            public void searchChannel(int number) {
                // Hides the typed digits as soon as the number is acted on.
                mTxtChannelChanger.animate()
                        .alpha(0f)
                        .setDuration(300);
                int length = ("" + number).length();
                if (length == 5) {
                    handleSpecialCode(number);
                } else {
                    try {
                        boolean isChannelFound = epgHelper.jumpToSelectedChannel(number);
                        if (!isChannelFound) {
                            showMessageToUser(String.format(Locale.ENGLISH, getString(R.string.channel_not_found), "" + number));
                        }
                    } catch (Exception e) {
                        Logger.e(e);
                        // A failed jump is logged and recorded; no message is shown in that case.
                        ExceptionHandler.recordException(e);
                    }
                }
            }


        };

        // Nothing happens when the user confirms they are still watching; no input at all leaves
        // the screen exactly as the back key does.
        watchFeatureHelper.setStillWatchFeatureListener(new StillWatchFeatureHelper.StillWatchFeatureListener() {
            @Override
            public void onStillWatching() {
            }

            @Override
            public void onNoUserInput() {
                Logger.e("No Input from user - subscriptionActivity");
                handleOnBackPressed();
            }
        });
        // Init must run first: setSearchChannelNumberHelper, setStyle and setData all use views it
        // looks up.
        Init();
        setSearchChannelNumberHelper(searchChannelNumberHelper, mTxtChannelChanger);
        setStyle();
        // setData creates the EPGHelper that searchChannel and the key listener rely on.
        setData();

        // Any FOCUS_ON value other than "PLAYER" puts the start focus on the guide, overriding the
        // boolean read in setData.
        if (getIntent().hasExtra("FOCUS_ON")) {
            isFocusOnEPG = !getIntent().getStringExtra("FOCUS_ON").equals("PLAYER");
        }

        searchChannelNumberHelper.setmTxtChannelChanger(mTxtChannelChanger);

        activity.uploadEPGuideLog();
    }


    /**
     * Reads the style model on a fresh single-thread executor. With globals, body and header
     * present it applies them on the UI thread and returns. With no style model it fetches one,
     * and setStyle runs again on success. In every other case, exceptions included, the default
     * colors posted at the end are shown.
     */
    private void setStyle() {
        Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                if(SplashActivity.mStyleModel != null) {
                    if (SplashActivity.mStyleModel.getGlobals() != null) {
                        StyleBody styleBody = SplashActivity.mStyleModel.getGlobals().getBody();
                        StyleHeader styleHeader = SplashActivity.mStyleModel.getGlobals().getHeader();
                        StyleProgramguide styleProgramguide = SplashActivity.mStyleModel.getProgramguide();
                        if(styleBody != null && styleHeader != null) {
                            runOnUiThread(() -> {
                                // The second argument of each checkValueIsNull call is the
                                // fallback color string used for the parse.
                                findViewById(R.id.separator).setBackgroundColor(Color.parseColor(MasterActivity.checkValueIsNull(styleBody.getFocusColor(), "#ffffff")));
                                subscriptionContainer.setBackgroundColor(Color.parseColor(MasterActivity.checkValueIsNull(styleBody.getBackgroundColor(), "#002856")));
                                topHeader.setBackgroundColor(Color.parseColor(MasterActivity.checkValueIsNull(styleHeader.getBackgroundColor(), "#33284282")));

                                ImageView actionLogo = findViewById(R.id.actionLogo);
                                // Both size strings must be non-empty to be used. For example, a
                                // height of "60px 0" gives "60px" from the first space-separated
                                // word, then "60" after removing "px", so 60f; an image height of
                                // "40px" split on "px" gives 40. Otherwise the static header and
                                // logo heights are used.
                                if(styleHeader.getHeight().length() > 0 && styleHeader.getImageHeight().length() > 0) {
                                    String headerHeight = styleHeader.getHeight().split(" ")[0].replace("px", "");
                                    topHeader.getLayoutParams().height = getViewHeight(Float.parseFloat(headerHeight));

                                    int imageHeight = Integer.parseInt(styleHeader.getImageHeight().split("px")[0]);
                                    actionLogo.getLayoutParams().height = getViewHeight(imageHeight);
                                }else {
                                    topHeader.getLayoutParams().height = getViewHeight(Constants.STATIC_HEADER_HEIGHT);

                                    actionLogo.getLayoutParams().height = getViewHeight(Constants.STATIC_LOGO_HEIGHT);
                                }

                                // The logo is loaded in its own try, so a failure there still lets
                                // the header menu and timebar styling below run.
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
                                // Both timebar containers get the program-guide style, and the
                                // expand label gets its font and text color.
                                getTimebarStyle(expandContainer, styleProgramguide);
                                getTimebarStyle(programTimeContainer, styleProgramguide);
                                getCustomFont(txtExpand, styleProgramguide.getTimebarFontFamily());
                                getCustomFontColor(txtExpand, styleProgramguide.getTimebarTextColor());
                            });
                            // Returning here keeps the default colors posted at the end of the
                            // task from overwriting the applied style.
                            return;
                        }
                    }
                }else {
                    // Retries are ignored; only a successful fetch triggers a second setStyle run.
                    // The method does not return afterwards, so the default colors below are shown
                    // until that run applies the style.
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
            // Default background colors, posted to the main looper, for the missing or incomplete
            // style case and after an exception.
            handler.post(() -> {
                subscriptionContainer.setBackgroundColor(getResources().getColor(R.color.colorPrimary, getTheme()));
                topHeader.setBackgroundColor(getResources().getColor(R.color.colorActionBackground, getTheme()));
            });
        });

    }

    /**
     * Selects player 1, then opens the full-screen player with its channel and event. An
     * unsubscribed channel shows a dialog, but the method carries on. A null channel model is
     * looked up from videoChannelID, and a missing event is replaced by a no-broadcasting event
     * for the current slot.
     */
    private void player1DoubleClick() {
        //store player type
        AppPreferences.savePlayer(activity, "PLAYER_PREF", 1);

        if (channelDataModel1 != null) {
            if (channelDataModel1.getSubscribed().equalsIgnoreCase("false")) {
                showCommonDialog(getString(R.string.not_subscribed_title), getString(R.string.not_subscribed_msg), null);
            }
        } else {

            // This local shares its name with the static player 2 field; the lookup result is
            // stored into channelDataModel1, and its current event is taken at the present time.
            ChannelDataModel channelDataModel = DbManager.getInstance().getChannelFromId(Integer.parseInt(videoChannelID));
            if (channelDataModel != null) {
                channelDataModel1 = channelDataModel;
                channelEvent1 = DbManager.getInstance().getCurrentEvent(channelDataModel1.getChannelId(), Calendar.getInstance().getTimeInMillis());
            }
        }

        if (channelEvent1 == null) {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            // Synthesizes an event covering the current time slot so the player screen always gets
            // an event to show.
            channelEvent1 = MasterActivity.generateNoBroadcastingEvent(activity, DbManager.getStartTime(currentTime), DbManager.getEndTime(currentTime), channelDataModel1.getChannelId());
        }
        // When a channel is still missing, a report is recorded with the event, the channel, the
        // EPG download status and the last sync time instead of navigating.
        if (channelEvent1 != null && channelDataModel1 != null) {
            moveToPlayerScreen(1, 6, channelEvent1, channelDataModel1, 1);
            AppPreferences.savePrefs(activity, "PreviousPlayedChannelId", "" + channelDataModel.getChannelId());
        } else {
            String msg = "Player1DoubleClicked";
            String epgDownloadStatus = AppPreferences.getPrefs(this, "isEPGDownloaded");
            String lastSyncTime = AppPreferences.getPrefs(this, "EPGLastSyncTimeShow");
            msg = msg + "\n" + "Event=" + channelEvent1;
            msg = msg + "\n" + "Channel=" + channelDataModel1;
            msg = msg + "\n" + "EPG Download Status=" + epgDownloadStatus + " lastSyncTime=" + lastSyncTime;
            Exception ex = new Exception(msg);
            ExceptionHandler.recordException(ex);
        }
    }

    /**
     * Mirror of player1DoubleClick for player 2: it stores preference 2 and uses channelDataModel,
     * channelEvent and videoChannelID1.
     */
    private void player2DoubleClick() {

        //store player type
        AppPreferences.savePlayer(activity, "PLAYER_PREF", 2);

        if (channelDataModel != null) {
            if (channelDataModel.getSubscribed().equalsIgnoreCase("false")) {
                showCommonDialog(getString(R.string.not_subscribed_title), getString(R.string.not_subscribed_msg), null);
            }
        } else {
            Logger.e("Double Clicked -> " + videoChannelID1 + " vs " + channelDataModel);
            // This local shadows the static player 1 field only inside this block; the lookup
            // result is stored into the player 2 field channelDataModel.
            ChannelDataModel channelDataModel1 = DbManager.getInstance().getChannelFromId(Integer.parseInt(videoChannelID1));
            if (channelDataModel1 != null) {
                channelDataModel = channelDataModel1;
                channelEvent = DbManager.getInstance().getCurrentEvent(channelDataModel.getChannelId(), Calendar.getInstance().getTimeInMillis());
            }
        }

        if (channelEvent == null) {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            channelEvent = MasterActivity.generateNoBroadcastingEvent(activity, DbManager.getStartTime(currentTime), DbManager.getEndTime(currentTime), channelDataModel.getChannelId());
        }
        if (channelEvent != null && channelDataModel != null) {
            moveToPlayerScreen(1, 6, channelEvent, channelDataModel, 2);
            AppPreferences.savePrefs(activity, "PreviousPlayedChannelId", "" + channelDataModel1.getChannelId());
        } else {
            String msg = "Player2DoubleClicked";
            String epgDownloadStatus = AppPreferences.getPrefs(this, "isEPGDownloaded");
            String lastSyncTime = AppPreferences.getPrefs(this, "EPGLastSyncTimeShow");
            msg = msg + "\n" + "Event=" + channelEvent;
            msg = msg + "\n" + "Channel=" + channelDataModel;
            msg = msg + "\n" + "EPG Download Status=" + epgDownloadStatus + " lastSyncTime=" + lastSyncTime;
            Exception ex = new Exception(msg);
            // Player 2's report goes straight to Crashlytics, while player 1's uses
            // ExceptionHandler.
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * The success callback stores the response, shows its header logo when the logo string is
     * non-empty, and lays out the players; failure falls back to updatePlayerInfoOffline, which
     * works from the static channel and event fields.
     */
    public void getSubscription(final boolean isInitPlayerRequired) {
        apiCallForSubscriptionTvLanding(new SubscriptionTvLandingAPICallBack() {
            @Override
            public void onSuccess(SubscriptionModel response) {
                subscriptionModel = response;

                if (!subscriptionModel.getHeader_logo().isEmpty()) {
                    RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);
                    ImageView actionLogo = findViewById(R.id.actionLogo);
                    ImageLoader.loadImage(activity,
                            subscriptionModel.getHeader_logo(),
                            GenericTransitionOptions.with(R.anim.fade_in),
                            requestOptions,
                            actionLogo);
                }

                updatePlayerInfo(isInitPlayerRequired);

            }

            @Override
            public void onFailure(String message, int code, String failedURL) {
                updatePlayerInfoOffline();

            }
        });
    }

    /**
     * Returns at once without a model. A player count of 0 does nothing. For 2 the first two
     * default channels go to the selectable panels, for 5 the first five go to the previews, and
     * any other count only rebuilds the shared playlist.
     */
    private void updatePlayerInfo(boolean isInitPlayerRequired) {

        if(subscriptionModel == null){
            return;
        }
        if (subscriptionModel.getPlayers() != 0) {
            // The shared subscribe playlist is rebuilt from the channels of the first default
            // entry only.
            YFFragment.mPlaylistSubscribe = new PlaylistSubscription();
            for (SubscriptionChannel subscriptionChannel : subscriptionModel.getDefaults().get(0).getChannels()) {
                YFFragment.mPlaylistSubscribe.add(subscriptionChannel);
            }
            if (subscriptionModel.getPlayers() == 2) {
                amazonLayout.setVisibility(View.VISIBLE);
                androidtvLayout.setVisibility(View.GONE);
                //player1
                videoChannelID = subscriptionModel.getDefaults().get(0).getChannels().get(0).getChannel_id();
                videoUrl = subscriptionModel.getDefaults().get(0).getChannels().get(0).getUri();

                try {

                    // getSelectedChannelDataModel falls back to the first stored channel when the
                    // id is unknown, so the bare model below is built only when the channel table
                    // is empty or the lookup throws.
                    channelDataModel1 = getSelectedChannelDataModel(Integer.parseInt(videoChannelID));
                    try {
                        // The bare model carries number, id, title and the subscription URI as
                        // playback URL, but no subscribed flag.
                        if (channelDataModel1 == null) {
                            channelDataModel1 = new ChannelDataModel();
                            channelDataModel1.setChannel_number(Integer.parseInt(subscriptionModel.getDefaults().get(0).getChannels().get(0).getChannel_num()));
                            channelDataModel1.setChannel_id(Integer.parseInt(subscriptionModel.getDefaults().get(0).getChannels().get(0).getChannel_id()));
                            channelDataModel1.setChannel_name(subscriptionModel.getDefaults().get(0).getChannels().get(0).getTitle());
                            channelDataModel1.setPlaybackUrl(videoUrl);
                        }
                    } catch (Exception ex) {
                        Logger.e(ex);
                        Logger.e(new Exception("Subscription -> " + subscriptionModel));
                    }

                    // Current program from the database at this moment; with no match the panel
                    // title is left as it was.
                    channelEvent1 = DbManager.getInstance().getCurrentEvent(channelDataModel1.getChannelId(),
                            Calendar.getInstance().getTimeInMillis());

                    if (channelDataModel1 != null && channelEvent1 != null) {
                        setVideoTitlePlayer1(channelDataModel1, channelEvent1.getTitle(),
                                channelEvent1.getDescription());
                    }
                } catch (Exception ex) {

                    Logger.e(ex);
                 ExceptionHandler.recordException(new Exception(subscriptionModel + " --> " + ex));
                }

                // With isInitPlayerRequired false, only the titles, listeners and info window are
                // refreshed and the players are left as they are.
                if (isInitPlayerRequired) {
                    // The player is built and started first; an unsubscribed channel then gets the
                    // overlay, its loader is hidden and the player is stopped and emptied so
                    // nothing plays behind it.
                    initializePlayer(mPlayer1, mPlayerView1, loading1, player1Volume, channelDataModel1.getChannelId(), channelDataModel1.getChannelName());
                    if (channelDataModel1.getSubscribed().equalsIgnoreCase("false")) {

                        nfContainer1.setVisibility(View.VISIBLE);
                        nfChannelName1.setText(channelDataModel1.getChannelName());
                        nfChannelSubscribed1.setText(R.string.not_subscribed_msg);

                        loading1.setVisibility(View.GONE);
                        mPlayer1.stop();
                        mPlayer1.clearMediaItems();
                    } else {
                        // A subscribed channel records the edge-cache URL of its stream data on
                        // the model.
                        StreamDataModel streamDataModel = activity.getStreamData(channelDataModel1.getChannelId());
                        channelDataModel1.setPlayback_url(getEdgeCacheUrl(streamDataModel));
                    }
                }

                //player2
                videoChannelID1 = subscriptionModel.getDefaults().get(0).getChannels().get(1).getChannel_id();
                videoUrl1 = subscriptionModel.getDefaults().get(0).getChannels().get(1).getUri();
                try {
                    // Player 2 repeats the same steps with the second default channel.
                    channelDataModel = getSelectedChannelDataModel(Integer.parseInt(videoChannelID1));
                    try {
                        if (channelDataModel == null) {
                            channelDataModel = new ChannelDataModel();
                            channelDataModel.setChannel_number(Integer.parseInt(subscriptionModel.getDefaults().get(0).getChannels().get(1).getChannel_num()));
                            channelDataModel.setChannel_id(Integer.parseInt(subscriptionModel.getDefaults().get(0).getChannels().get(1).getChannel_id()));
                            channelDataModel.setChannel_name(subscriptionModel.getDefaults().get(0).getChannels().get(1).getTitle());
                            channelDataModel.setPlaybackUrl(videoUrl1);
                        }
                    } catch (Exception ex) {
                        Logger.e(ex);
                    }
                    channelEvent = DbManager.getInstance().getCurrentEvent(channelDataModel.getChannelId(),
                            Calendar.getInstance().getTimeInMillis());

                    if (channelDataModel != null && channelEvent != null) {
                        setVideoTitlePlayer2(channelDataModel, channelEvent.getTitle(),
                                channelEvent.getDescription());
                    }
                } catch (Exception ex) {
                    Logger.e(ex);
                }

                if (isInitPlayerRequired) {
                    initializePlayer(mPlayer2, mPlayerView2, loading2, player2Volume, channelDataModel.getChannelId(), channelDataModel.getChannelName());
                    if (channelDataModel.getSubscribed().equalsIgnoreCase("false")) {

                        nfContainer2.setVisibility(View.VISIBLE);
                        nfChannelName2.setText(channelDataModel.getChannelName());
                        nfChannelSubscribed2.setText(R.string.not_subscribed_msg);

                        loading2.setVisibility(View.GONE);
                        mPlayer2.stop();
                        mPlayer2.clearMediaItems();
                    } else {
                        StreamDataModel streamDataModel = activity.getStreamData(channelDataModel.getChannelId());
                        channelDataModel.setPlayback_url(getEdgeCacheUrl(streamDataModel));
                    }
                }

                // The info panel is filled from the server for player 2's channel: the first
                // argument is its channel number as text, the second its numeric id, which is
                // matched against each row's channel_id.
                getSubscriptionInfo(subscriptionModel.getDefaults().get(0).getChannels().get(1).getChannel_num(), Integer.parseInt(videoChannelID1));
                // Runs after both players are built, because it applies the stored audio choice to
                // them and attaches the focus listeners.
                setVolume();

                // A long press does the same as a double click; returning false reports the long
                // press as not consumed.
                mPlayerView1.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        player1DoubleClick();
                        return false;
                    }
                });


                // A single click selects player 1, stores its channel as last watched and
                // re-centres the guide on it; a double click opens the full-screen player.
                mPlayerView1.setOnClickListener(new DoubleClick(new DoubleClickListener() {
                    @Override
                    public void onSingleClick(View view, int position) {
                        Logger.e("Clicked-> " + channelDataModel1);
                        MasterActivity.storeLastWatchedChannels(activity, channelDataModel1.getChannelId());
                        AppPreferences.savePlayer(activity, "PLAYER_PREF", 1);
                        showEPGGridAsSelectedPlayer(channelDataModel1.getChannelId());
                    }

                    @Override
                    public void onDoubleClick(View view, int position) {
                        player1DoubleClick();
                    }
                }));

                mPlayerView2.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        player2DoubleClick();
                        return false;
                    }
                });

                mPlayerView2.setOnClickListener(new DoubleClick(new DoubleClickListener() {
                    @Override
                    public void onSingleClick(View view, int position) {
                        Logger.e("Clicked-> " + channelDataModel);
                        MasterActivity.storeLastWatchedChannels(activity, channelDataModel.getChannelId());
                        AppPreferences.savePlayer(activity, "PLAYER_PREF", 2);
                        showEPGGridAsSelectedPlayer(channelDataModel.getChannelId());
                    }

                    @Override
                    public void onDoubleClick(View view, int position) {
                        player2DoubleClick();
                    }
                }));

                // The info window follows the stored player; a stored value other than 1 or 2
                // leaves it unchanged.
                if (AppPreferences.loadPlayer(activity) == 1) {
                    updateInfoWindow(channelDataModel1, channelEvent1);
                } else if (AppPreferences.loadPlayer(activity) == 2) {
                    updateInfoWindow(channelDataModel, channelEvent);
                }
            } else if (subscriptionModel.getPlayers() == 5) {
                amazonLayout.setVisibility(View.GONE);
                androidtvLayout.setVisibility(View.VISIBLE);
                mPlayerView7.requestFocus();
                // setFocusedByDefault exists only from API 26 (O), so older systems rely on the
                // requestFocus call above.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mPlayerView7.setFocusedByDefault(true);
                }


                String videoTitle3 = subscriptionModel.getDefaults().get(0).getChannels().get(0).getTitle();
                String videoTitle4 = subscriptionModel.getDefaults().get(0).getChannels().get(1).getTitle();
                String videoTitle5 = subscriptionModel.getDefaults().get(0).getChannels().get(2).getTitle();
                String videoTitle6 = subscriptionModel.getDefaults().get(0).getChannels().get(3).getTitle();
                String videoTitle7 = subscriptionModel.getDefaults().get(0).getChannels().get(4).getTitle();

                txtVideoTitle3.setText(videoTitle3);
                txtVideoTitle4.setText(videoTitle4);
                txtVideoTitle5.setText(videoTitle5);
                txtVideoTitle6.setText(videoTitle6);
                txtVideoTitle7.setText(videoTitle7);

                String videoUrl3 = subscriptionModel.getDefaults().get(0).getChannels().get(0).getUri();
                String videoUrl4 = subscriptionModel.getDefaults().get(0).getChannels().get(1).getUri();
                String videoUrl5 = subscriptionModel.getDefaults().get(0).getChannels().get(2).getUri();
                String videoUrl6 = subscriptionModel.getDefaults().get(0).getChannels().get(3).getUri();
                String videoUrl7 = subscriptionModel.getDefaults().get(0).getChannels().get(4).getUri();

                // Each preview gets its own player built straight from the channel URI, without
                // stream data lookup or DRM.
                initializePlayer3(videoUrl3);
                initializePlayer4(videoUrl4);
                initializePlayer5(videoUrl5);
                initializePlayer6(videoUrl6);
                initializePlayer7(videoUrl7);

                // Must run after the five players exist, because setVolumeControl for modes 3 to 7
                // uses them without a null check.
                setVolumeATV();

                //a click on a preview opens the player screen for that player
                mPlayerView3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Previews pass mode 4 and no event or channel, while the selectable
                        // panels pass mode 6 with both, so the next screen receives the preview's
                        // channel as "MOVIE".
                        moveToPlayerScreen(2, 4, null, null, 3);
                    }
                });

                mPlayerView4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        moveToPlayerScreen(3, 4, null, null, 4);
                    }
                });

                mPlayerView5.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        moveToPlayerScreen(4, 4, null, null, 5);
                    }
                });

                mPlayerView6.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        moveToPlayerScreen(5, 4, null, null, 6);
                    }
                });

                mPlayerView7.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        moveToPlayerScreen(6, 4, null, null, 7);
                    }
                });
            }
        }
    }

    /**
     * Releases all players before leaving. With both an event and a channel it logs an
     * ExpandPlayer click and sends them as "EVENT" and "CHANNEL"; INDEX, MODE and COMEFROM are
     * always added, and the intent also carries the scene-transition bundle and Source
     * "subscriptionActivity".
     */
    private void moveToPlayerScreen(int index, int mode, ChannelEvent channelEvent, ChannelDataModel channelDataModel1, int player) {
        releasePlayer();
        Logger.e("MoveToPlayer--> " + channelDataModel1);
        Bundle bundle = new Bundle();
        if (channelEvent != null && channelDataModel1 != null) {
            activity.generateClickEvent("ExpandPlayer", "EPG", "" + channelDataModel1.getChannelId());
            bundle.putSerializable("EVENT", channelEvent);
            bundle.putSerializable("CHANNEL", channelDataModel1);
        } else {
            // Without both an event and a channel, the clicked preview's channel (index 2 to 6 for
            // channels 0 to 4 of the first default entry) is sent as "MOVIE".
            bundle.putParcelable("MOVIE", subscriptionModel.getDefaults().get(0).getChannels().get(index - 2));

        }

        //<editor-fold desc="Storing last watched channel id">
        if (channelDataModel1 != null) {
            // Only a real channel is stored as last watched; preview clicks pass none.
            storeLastWatchedChannels(SubscriptionActivity.this.activity, channelDataModel1.getChannelId());
        }
        //</editor-fold>

        bundle.putInt("INDEX", index);
        // The transition options bundle is merged into the intent extras together with the data
        // bundle.
        bundle.putInt("MODE", mode);
        bundle.putString("COMEFROM", this.getClass().getSimpleName());

        Intent intent = new Intent(SubscriptionActivity.this, FullScreenEPGPlayerActivity.class);
        intent.putExtras(ActivityOptionsCompat.makeSceneTransitionAnimation(SubscriptionActivity.this.activity).toBundle());
        intent.putExtras(bundle);
        intent.putExtra("Source", "subscriptionActivity");
        startActivity(intent);

        // The player was already released above, so this pause call is skipped for players set to
        // null.
        setPlayPause(false, player);
        finishSubscriptionActivity();
    }

    /**
     * Clears isRequiredToPause before finish, so the onPause that follows neither releases again
     * nor shuts down the scheduler; the flag is static and stays false until onResume or the pause
     * broadcast sets it.
     */
    private void finishSubscriptionActivity() {
        isRequiredToPause = false;
        finish();
    }

    /**
     * Needs both channels and both events; otherwise it hands over to handleAPIFailure. It
     * re-reads each panel's current program from the database, refreshes the panel titles and the
     * info window, and builds no player. getSubscription's failure path, the guide's onEPGUpdate
     * and onResume call it.
     */
    private void updatePlayerInfoOffline() {
        if (channelDataModel == null || channelDataModel1 == null || channelEvent == null || channelEvent1 == null) {
            activity.handleAPIFailure();
            return;
        }

        videoChannelID = "" + channelDataModel1.getChannel_id();
        videoUrl = channelDataModel1.getPlaybackUrl();
        /*Event Info*/
        try {
            // The stored event is replaced before the title is set; when no current program
            // exists, getTitle throws, the catch logs it, and channelEvent1 stays null, so
            // updateInfoWindow later shows a placeholder.
            channelEvent1 = DbManager.getInstance().getCurrentEvent(channelDataModel1.getChannelId(), Calendar.getInstance().getTimeInMillis());
            setVideoTitlePlayer1(channelDataModel1, channelEvent1.getTitle(), channelEvent1.getDescription());
        } catch (Exception e) {
            Logger.e(e);
        }

        videoChannelID1 = "" + channelDataModel.getChannel_id();
        videoUrl1 = channelDataModel.getPlaybackUrl();
        try {
            channelEvent = DbManager.getInstance().getCurrentEvent(channelDataModel.getChannelId(), Calendar.getInstance().getTimeInMillis());
            setVideoTitlePlayer2(channelDataModel, channelEvent.getTitle(), channelEvent.getDescription());
        } catch (Exception e) {
            Logger.e(e);
        }
        // Only a stored player of 1 or 2 refreshes the info window.
        if (AppPreferences.loadPlayer(activity) == 1) {
            updateInfoWindow(channelDataModel1, channelEvent1);
        } else if (AppPreferences.loadPlayer(activity) == 2) {
            updateInfoWindow(channelDataModel, channelEvent);
        }
    }

    /**
     * Requests the program list for one channel on a new single-thread executor and fills the info
     * panel on the UI thread. Rows with a matching channel_id are scanned for the program airing
     * now; if none is found, position stays 0 and the first row of the response is shown. A paused
     * screen ignores the response, and a failed call leaves the panel unchanged.
     */
    public void getSubscriptionInfo(String channel_id, Integer program_id) {

        Executors.newSingleThreadExecutor().execute(() -> {
            APIInterface apiInterface = APIClient.getClient(AppPreferences.loadProvision(SubscriptionActivity.this).getMiddleware())
                    .create(APIInterface.class);

            Call<String> call = apiInterface.postEPGSelected(SubscriptionActivity.this.loadToken(), getCurrentTimezoneOffset(), channel_id,
                    "0");
            APIClient.callAPI(activity, call, new APIClient.APICallback() {
                @Override
                public void onSuccess(String resp) {
                    runOnUiThread(() -> {
                        // The response can arrive after the screen paused; it is then dropped
                        // without touching views.
                        if (isPause) {
                            return;
                        }
                        int position = 0;
                        try {
                            JSONObject mainJson = new JSONObject(resp);
                            String successIndikator = mainJson.getString("status_code");
                            // status_code is compared as text, so only "200" fills the panel; any
                            // other value leaves it as it was.
                            if (successIndikator.equalsIgnoreCase("200")) {
                                JSONArray jsonArray = mainJson.getJSONArray("response_object");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jObj = jsonArray.getJSONObject(i);
                                    // Times are parsed with the default locale and time zone in
                                    // "MM/dd/yyyy HH:mm:ss" form.
                                    DateFormat srcDf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                                    int CHANNEL_ID = jObj.getInt("channel_id");
                                    // program_id is unboxed for this comparison with the row's
                                    // channel_id.
                                    if (CHANNEL_ID == program_id) {
                                        try {
                                            Date startDate = srcDf.parse(jObj.getString("programstart"));
                                            Date endDate = srcDf.parse(jObj.getString("programend"));
                                            boolean isPresent = isNowInBetween(startDate, endDate);
                                            if (isPresent) {
                                                position = i;
                                                break;
                                            }
                                        } catch (ParseException e) {
                                            Logger.e(e);
                                            ExceptionHandler.recordException(e);
                                        }
                                    }
                                }
                                try {
                                    // position starts at 0, so this return happens only for an
                                    // empty response array.
                                    if (position >= jsonArray.length()) {
                                        return;
                                    }
                                    JSONObject jObj = jsonArray.getJSONObject(position);
                                    DateFormat srcDf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                                    DateFormat pstartDF = new SimpleDateFormat("hh:mm a");
                                    DateFormat pendDF = new SimpleDateFormat("yyyy");
                                    Date startDate = srcDf.parse(jObj.getString("programstart"));
                                    Date endDate = srcDf.parse(jObj.getString("programend"));
                                    // Duration split into hours and minutes. For example, a
                                    // program from 20:00 to 21:30 lasts 5,400,000 ms: 5,400,000 /
                                    // 3,600,000 = 1 hour, the remainder 1,800,000 / 60,000 = 30
                                    // minutes.
                                    long different = endDate.getTime() - startDate.getTime();

                                    long secondsInMilli = 1000;
                                    long minutesInMilli = secondsInMilli * 60;
                                    long hoursInMilli = minutesInMilli * 60;

                                    long elapsedHours = different / hoursInMilli;
                                    different = different % hoursInMilli;

                                    long elapsedMinutes = different / minutesInMilli;

                                    try {
                                        TextView txtChannelInfo = findViewById(R.id.txtChannelInfo);
                                        // Builds "start - end | duration | year"; "%2d" pads each
                                        // number to two characters with a space, so the example
                                        // above reads "08:00 PM - 09:30 PM |  1h 30m |" followed
                                        // by the end date's year.
                                        txtChannelInfo.setText(pstartDF.format(startDate) + " - " + pstartDF.format(endDate) + " | "
                                                + String.format("%2dh %2dm", elapsedHours, elapsedMinutes) + " | " + pendDF.format(endDate));
                                        stringDecode(findViewById(R.id.txtChannelTitle), jObj.getString("title"));
                                        stringDecode(findViewById(R.id.txtChannelDescription), jObj.getString("description"));

                                        // The on-demand label appears only when the row's
                                        // shortname is in YFActivity.mAppChannelID and the row's
                                        // subscribed value is "true".
                                        if (YFActivity.mAppChannelID.contains(jObj.getString("shortname")) && jObj.getString("subscribed").equalsIgnoreCase("true")) {
                                            txtChannelWTVE.setText(R.string.on_demand_this_channel);
                                            txtChannelWTVE.setVisibility(View.VISIBLE);
                                        } else {
                                            txtChannelWTVE.setVisibility(View.GONE);
                                        }


                                        RequestOptions requestOptions = new RequestOptions()
                                                .placeholder(null)
                                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                                .error(null);
                                        String icon_url = "";
                                        String shortname = jObj.optString("shortname");
                                        if (shortname != null && !shortname.isEmpty()){
                                            icon_url = getChannelLogoUrl(shortname);
                                        } else if ((icon_url = jObj.optString("icon_url")) != null){
                                        boolean toURL = jObj.getString("icon_url").startsWith("http://") || jObj.getString("icon_url").startsWith("https://");
                                        if (toURL) {
                                            icon_url = jObj.getString("icon_url");
                                        } else {
                                            icon_url = AppPreferences.getPrefs(activity, "image_cdn") + jObj.getString("icon_url");
                                        }
                                    }
                                        // An empty URL loads nothing and leaves the previous logo
                                        // in place.
                                        if(!icon_url.isEmpty()) {
                                            ImageLoader.loadImage(imgChannelLogo.getContext(), icon_url, GenericTransitionOptions.with(R.anim.fade_in), requestOptions, imgChannelLogo);
                                        }

                                        // Genre starts hidden and is shown only when
                                        // event_category has entries. List.toString gives "[Drama,
                                        // Comedy]", and the regex deletes every '[', ']' and '.',
                                        // giving "Drama, Comedy"; a dotted value such as "Sci.Fi"
                                        // becomes "SciFi".
                                        findViewById(R.id.txtChannelGenre).setVisibility(View.GONE);
                                        List<String> genre = new ArrayList<>();
                                        if (jObj.getJSONArray("event_category") != null && jObj.getJSONArray("event_category").length() > 0) {
                                            for (int j = 0; j < jObj.getJSONArray("event_category").length(); j++) {
                                                genre.add(String.valueOf(jObj.getJSONArray("event_category").get(j)));
                                            }
                                            if (genre.size() > 0) {
                                                String generText = genre.toString()
                                                        .replace(", ", ", ")
                                                        .replaceAll("[\\[.\\]]", "");
                                                stringDecode(findViewById(R.id.txtChannelGenre), "Genre: " + generText);
                                                findViewById(R.id.txtChannelGenre).setVisibility(View.VISIBLE);
                                            }
                                        }
                                        // Cast names are flattened from each credit's name array,
                                        // then cleaned with the same bracket-and-dot regex as the
                                        // genres.
                                        List<String> actor = new ArrayList<>();
                                        findViewById(R.id.txtChannelCast).setVisibility(View.GONE);
                                        if (jObj.getJSONArray("event_credits") != null && jObj.getJSONArray("event_credits").length() > 0) {
                                            for (int j = 0; j < jObj.getJSONArray("event_credits").length(); j++) {
                                                JSONArray newJsonArry = jObj.getJSONArray("event_credits").getJSONObject(j).getJSONArray("name");
                                                for (int k = 0; k < newJsonArry.length(); k++) {
                                                    actor.add(String.valueOf(newJsonArry.get(k)));
                                                }
                                            }
                                            if (actor.size() > 0) {
                                                String actorText = actor.toString()
                                                        .replace(", ", ", ")
                                                        .replaceAll("[\\[.\\]]", "");
                                                stringDecode(findViewById(R.id.txtChannelCast), "Cast: " + actorText);
                                                findViewById(R.id.txtChannelCast).setVisibility(View.VISIBLE);
                                            }
                                        }
                                    } catch (Exception e) {
                                        Logger.e(e);
                                    }
                                } catch (Exception e) {
                                    Logger.e(e);
                                    ExceptionHandler.recordException(e);
                                }
                            }
                        } catch (Exception e) {
                            // A response that is not valid JSON, or lacks status_code, ends up
                            // here and triggers the common API failure handling.
                            Logger.e(e);
                            ExceptionHandler.recordException(e);
                            runOnUiThread(() -> {
                                handleAPIFailure();
                            });
                        }
                    });
                }

                @Override
                public void onFailure(String error, int errcode, String message) {
                }
            });
        });
    }

    /**
     * Navigation keys that arrive too soon after the last accepted event (as judged by
     * isInputIgnoreRequired) are swallowed by returning true. Both key-down and key-up events pass
     * through here, and each accepted one resets the timestamp.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        long now = System.currentTimeMillis();
        if (isNavigationKeyPressed(event.getKeyCode()) && isInputIgnoreRequired(now, mLastKeyDownTime)) {
            return true;
        }
        mLastKeyDownTime = now;
        return super.dispatchKeyEvent(event);
    }

    /**
     * Requested audio state for setVolumeControl: ON means full volume and, for players 1 and 2,
     * audio-focus handling turned on; OFF means zero volume.
     */
    public enum VolumeState {
        ON,
        OFF
    }

    /**
     * Posts the given channel, its edge-cache URL, the stored player number, name and number to
     * the control server. The response is parsed as a subscription model that rebuilds the two
     * selectable panels like updatePlayerInfo, but it always builds players and handles only a
     * player count of 2. A null channel or a failed call only logs.
     */
    public void getSubscriptionChannels(final ChannelDataModel cdatamodel) {
        if (cdatamodel != null) {
            Executors.newSingleThreadExecutor().execute(() -> {
                StreamDataModel streamDataModel = getStreamData(cdatamodel.getChannelId());
                APIInterface apiInterface = APIClient.getClient(AppPreferences.loadProvision(this).getControl()).create(APIInterface.class);
                Logger.e("postSubscriptionChannels channelID=" + cdatamodel.getChannelId() + " playbackURL=" + getEdgeCacheUrl(streamDataModel) + " playerID=" + AppPreferences.loadPlayer(activity) + " channelName=" + cdatamodel.getChannelName() + " channelNUM=" + cdatamodel.getChannelNumber());
                Call<String> call = apiInterface.postSubscriptionChannel(loadToken(), String.valueOf(cdatamodel.getChannelId()), getEdgeCacheUrl(streamDataModel), String.valueOf(AppPreferences.loadPlayer(activity)), cdatamodel.getChannelName(), String.valueOf(cdatamodel.getChannelNumber()), getExtraParameters());

                APIClient.callAPI(activity, call, new APIClient.APICallback() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            Gson gson = new Gson();
                            Reader reader = new StringReader(response);
                            // Parsing runs on the executor thread; view changes below are posted
                            // with runOnUiThread.
                            subscriptionModel = gson.fromJson(reader, SubscriptionModel.class);
                            if (subscriptionModel != null && !subscriptionModel.getHeader_logo().isEmpty()) {
                                RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);
                                runOnUiThread(() -> {
                                    ImageView actionLogo = findViewById(R.id.actionLogo);
                                    ImageLoader.loadImage(activity, subscriptionModel.getHeader_logo(), GenericTransitionOptions.with(R.anim.fade_in), options, actionLogo);
                                });
                            }
                            // The shared subscribe playlist is rebuilt from the first default
                            // entry before the UI work is posted.
                            YFFragment.mPlaylistSubscribe = new PlaylistSubscription();
                            for (SubscriptionChannel subscriptionChannel : subscriptionModel.getDefaults().get(0).getChannels()) {
                                YFFragment.mPlaylistSubscribe.add(subscriptionChannel);
                            }
                            runOnUiThread(() -> {
                                if (subscriptionModel.getPlayers() == 2) {
                                    findViewById(R.id.amazonLayout).setVisibility(View.VISIBLE);
                                    findViewById(R.id.androidtvLayout).setVisibility(View.GONE);
                                    videoUrl = subscriptionModel.getDefaults().get(0).getChannels().get(0).getUri();
                                    videoChannelID = subscriptionModel.getDefaults().get(0).getChannels().get(0).getChannel_id();
                                    // Unlike updatePlayerInfo, a bare fallback model gets no
                                    // playback URL here. When no current program exists, getTitle
                                    // throws and the catch skips the rest of player 1's setup,
                                    // including building its player.
                                    try {
                                        channelDataModel1 = getSelectedChannelDataModel(Integer.parseInt(videoChannelID));
                                        if (channelDataModel1 == null) {
                                            channelDataModel1 = new ChannelDataModel();
                                            channelDataModel1.setChannel_number(Integer.parseInt(subscriptionModel.getDefaults().get(0).getChannels().get(0).getChannel_num()));
                                            channelDataModel1.setChannel_id(Integer.parseInt(subscriptionModel.getDefaults().get(0).getChannels().get(0).getChannel_id()));
                                            channelDataModel1.setChannel_name(subscriptionModel.getDefaults().get(0).getChannels().get(0).getTitle());
                                        }
                                        channelEvent1 = DbManager.getInstance().getCurrentEvent(channelDataModel1.getChannelId(), Calendar.getInstance().getTimeInMillis());
                                        setVideoTitlePlayer1(channelDataModel1, channelEvent1.getTitle(), channelEvent1.getDescription());
                                        initializePlayer(mPlayer1, mPlayerView1, loading1, player1Volume, channelDataModel1.getChannelId(), channelDataModel1.getChannelName());
                                        if(channelDataModel1.getSubscribed().equalsIgnoreCase("false")) {
                                            findViewById(R.id.nfContainer1).setVisibility(View.VISIBLE);
                                            TextView nfChannelName1 = findViewById(R.id.nfChannelName1);
                                            nfChannelName1.setText(channelDataModel1.getChannelName());
                                            nfChannelSubscribed1.setText(R.string.not_subscribed_msg);
                                            loading1.setVisibility(View.GONE);
                                            mPlayer1.stop();
                                            mPlayer1.clearMediaItems();
                                        } else {
                                            StreamDataModel streamDataModel = activity.getStreamData(channelDataModel1.getChannelId());
                                            channelDataModel1.setPlayback_url(getEdgeCacheUrl(streamDataModel));
                                        }
                                    } catch (Exception e) {Logger.e(e);}

                                    // Player 2 repeats the same steps with the second default
                                    // channel inside its own try.
                                    videoChannelID1 = subscriptionModel.getDefaults().get(0).getChannels().get(1).getChannel_id();
                                    videoUrl1 = subscriptionModel.getDefaults().get(0).getChannels().get(1).getUri();
                                    try {
                                        channelDataModel = getSelectedChannelDataModel(Integer.parseInt(videoChannelID1));
                                        if (channelDataModel == null) {
                                            channelDataModel = new ChannelDataModel();
                                            channelDataModel.setChannel_number(Integer.parseInt(subscriptionModel.getDefaults().get(0).getChannels().get(1).getChannel_num()));
                                            channelDataModel.setChannel_id(Integer.parseInt(subscriptionModel.getDefaults().get(0).getChannels().get(1).getChannel_id()));
                                            channelDataModel.setChannel_name(subscriptionModel.getDefaults().get(0).getChannels().get(1).getTitle());
                                        }
                                        channelEvent = DbManager.getInstance().getCurrentEvent(channelDataModel.getChannelId(), Calendar.getInstance().getTimeInMillis());
                                        setVideoTitlePlayer2(channelDataModel, channelEvent.getTitle(), channelEvent.getDescription());
                                        initializePlayer(mPlayer2, mPlayerView2, loading2, player2Volume, channelDataModel.getChannelId(), channelDataModel.getChannelName());
                                        if(channelDataModel.getSubscribed().equalsIgnoreCase("false")) {
                                            findViewById(R.id.nfContainer2).setVisibility(View.VISIBLE);
                                            nfChannelName2.setText(channelDataModel.getChannelName());
                                            nfChannelSubscribed2.setText(R.string.not_subscribed_msg);
                                            loading2.setVisibility(View.GONE);
                                            mPlayer2.stop();
                                            mPlayer2.clearMediaItems();
                                        } else {
                                            StreamDataModel streamDataModel = activity.getStreamData(channelDataModel.getChannelId());
                                            channelDataModel.setPlayback_url(getEdgeCacheUrl(streamDataModel));
                                        }
                                    } catch (Exception e) {Logger.e(e);}

                                    // The info panel is requested for the stored player's channel,
                                    // passing its number as text and its id.
                                    if(AppPreferences.loadPlayer(activity) == 1 && channelDataModel1 != null) {
                                        getSubscriptionInfo(String.valueOf(channelDataModel1.getChannelNumber()), channelDataModel1.getChannelId());
                                    } else if(AppPreferences.loadPlayer(activity) == 2 && channelDataModel != null) {
                                        getSubscriptionInfo(String.valueOf(channelDataModel.getChannelNumber()), channelDataModel.getChannelId());
                                    }

                                    // Routes audio and focus only after both players have been
                                    // rebuilt.
                                    setVolume();

                                    mPlayerView1.setOnLongClickListener(new View.OnLongClickListener() {
                                        @Override
                                        public boolean onLongClick(View v) {
                                            player1DoubleClick();
                                            return false;
                                        }
                                    });
                                    mPlayerView1.setOnClickListener(new DoubleClick(new DoubleClickListener() {
                                        @Override
                                        public void onSingleClick(View view, int position) {
                                            Logger.e("111 Clicked-> " + channelDataModel1);
                                            storeLastWatchedChannels(activity, channelDataModel1.getChannelId());
                                            AppPreferences.savePlayer(activity, "PLAYER_PREF", 1);
                                            showEPGGridAsSelectedPlayer(channelDataModel1.getChannelId());
                                        }

                                        @Override
                                        public void onDoubleClick(View view, int position) {
                                            player1DoubleClick();
                                        }
                                    }));

                                    mPlayerView2.setOnLongClickListener(new View.OnLongClickListener() {
                                        @Override
                                        public boolean onLongClick(View v) {
                                            player2DoubleClick();
                                            return false;
                                        }
                                    });
                                    mPlayerView2.setOnClickListener(new DoubleClick(new DoubleClickListener() {
                                        @Override
                                        public void onSingleClick(View view, int position) {
                                            Logger.e("1111 Clicked-> " + channelDataModel);
                                            storeLastWatchedChannels(activity, channelDataModel.getChannelId());
                                            AppPreferences.savePlayer(activity, "PLAYER_PREF", 2);
                                            showEPGGridAsSelectedPlayer(channelDataModel.getChannelId());
                                        }

                                        @Override
                                        public void onDoubleClick(View view, int position) {
                                            player2DoubleClick();
                                        }
                                    }));
                                }
                            });
                        } catch (Exception e) {Logger.e(e);handleAPIFailure();}
                    }

                    @Override
                    public void onFailure(String error, int code, String url) {
                        Logger.e("SubscriptionActivity getSubscriptionChannels onFailure error=" + error + ", code=" + code + ", url=" + url + " ==>" + String.valueOf(cdatamodel));
                    }
                });
            });
        } else {
            Logger.e("SubscriptionActivity getSubscriptionChannels ==>" + String.valueOf(cdatamodel));
        }
    }

    /**
     * Marks the stored player as selected and styles it as focused; any stored value other than 1
     * highlights player 2.
     */
    public void highlightSelectedPlayer() {
        int selectedPlayer = AppPreferences.loadPlayer(activity); // Retrieve last selected player

        mPlayerView1.setSelected(selectedPlayer == 1);
        mPlayerView2.setSelected(selectedPlayer == 2);

        if (selectedPlayer == 1) {
            setPlayerNormalStyle(mPlayerView2); // Reset player 2 style
            setPlayerFocusStyle(mPlayerView1); // Highlight player 1
        } else {
            setPlayerNormalStyle(mPlayerView1); // Reset player 1 style
            setPlayerFocusStyle(mPlayerView2); // Highlight player 2
        }
    }

    /**
     * While paused, both panels are muted and the method returns before attaching listeners or
     * touching the guide. Otherwise focus listeners make whichever panel gains focus the only
     * audible one, the stored choice is applied, and the guide is centred on the selected channel.
     */
    private void setVolume() {
        if (isPause) {
            setVolumeControl(VolumeState.OFF, 1);
            setVolumeControl(VolumeState.OFF, 2);
            return;
        } else {
            // Focus handling for the two player views
            mPlayerView1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Gaining focus selects this panel and swaps audio to it; losing focus only
                    // resets the style, so audio stays where it is until the other panel takes
                    // focus.
                    if (hasFocus) {
                        setPlayerFocusStyle(mPlayerView1);
                        mPlayerView1.setSelected(true);
                        mPlayerView2.setSelected(false);
                        setVolumeControl(VolumeState.ON, 1);
                        setVolumeControl(VolumeState.OFF, 2);
                    } else {
                        setPlayerNormalStyle(mPlayerView1);
                    }
                }
            });

            mPlayerView2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        setPlayerFocusStyle(mPlayerView2);
                        mPlayerView1.setSelected(false);
                        mPlayerView2.setSelected(true);
                        setVolumeControl(VolumeState.ON, 2);
                        setVolumeControl(VolumeState.OFF, 1);
                    } else {
                        setPlayerNormalStyle(mPlayerView2);
                    }
                }
            });

            int selectedPlayer = AppPreferences.loadPlayer(activity); // Retrieve last active player
            if (selectedPlayer == 1) {
                setVolumeControl(VolumeState.ON, 1);
                setVolumeControl(VolumeState.OFF, 2);
                // Focus stays where it is when the guide should keep it.
                if (!isFocusOnEPG) mPlayerView1.requestFocus(); // Set focus to Player 1
                setPlayerNormalStyle(mPlayerView2);
            } else {
                setVolumeControl(VolumeState.ON, 2);
                setVolumeControl(VolumeState.OFF, 1);
                if (!isFocusOnEPG) mPlayerView2.requestFocus(); // Set focus to Player 2
                setPlayerNormalStyle(mPlayerView1);
            }
        }
        // A stored player of 1 centres on channelDataModel1; any other value uses
        // channelDataModel.
        showEPGGridAsSelectedPlayer(AppPreferences.loadPlayer(activity) == 1 ? channelDataModel1.getChannelId() : channelDataModel.getChannelId());
        if (isFocusOnEPG) {
            Logger.e("SetVolume -> EPG Focus is set on Channel Number=" + (AppPreferences.loadPlayer(activity) == 1 ? channelDataModel1.getChannelNumber() : channelDataModel.getChannelNumber()));
            // The stored last-played id is only logged here.
            String lastPlayedChannel = AppPreferences.getPrefs(activity, "LastPlayedChannelId");
            Logger.e("Stored LastWatchedChannel=" + lastPlayedChannel);
            // Moves the guide's own focus onto the selected panel's channel id.
            epgHelper.resetEPGFocus(AppPreferences.loadPlayer(activity) == 1 ? channelDataModel1.getChannel_id() : channelDataModel.getChannel_id());
        }
    }

    /**
     * Previews 3 to 6 start muted and preview 7 starts audible, matching its default focus. Each
     * preview is unmuted on focus gain and muted on focus loss, so only the focused one is heard.
     */
    private void setVolumeATV() {
        setVolumeControl(VolumeState.OFF, 3);
        mPlayerView3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    setVolumeControl(VolumeState.ON, 3);
                } else {
                    setVolumeControl(VolumeState.OFF, 3);
                }
            }
        });
        setVolumeControl(VolumeState.OFF, 4);
        mPlayerView4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    setVolumeControl(VolumeState.ON, 4);
                } else {
                    setVolumeControl(VolumeState.OFF, 4);
                }
            }
        });
        setVolumeControl(VolumeState.OFF, 5);
        mPlayerView5.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    setVolumeControl(VolumeState.ON, 5);
                } else {
                    setVolumeControl(VolumeState.OFF, 5);
                }
            }
        });
        setVolumeControl(VolumeState.OFF, 6);
        mPlayerView6.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    setVolumeControl(VolumeState.ON, 6);
                } else {
                    setVolumeControl(VolumeState.OFF, 6);
                }
            }
        });
        setVolumeControl(VolumeState.ON, 7);
        mPlayerView7.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    setVolumeControl(VolumeState.ON, 7);
                } else {
                    setVolumeControl(VolumeState.OFF, 7);
                }
            }
        });
    }

    /**
     * Releases the players, shares the guide playlist through the static field and opens the full
     * guide. EVENT and CHANNEL, with an ExpandGuide click event, are sent only when both are
     * non-null.
     */
    public void moveToFullScreenEPG(ChannelEvent event, ChannelDataModel channelDataModel) {
        releasePlayer();
        subscriptionPlaylist = epgHelper.playlistChannel;
        Intent intent = new Intent(this, FullEPGActivity.class);
        if (event != null && channelDataModel != null) {
            generateClickEvent("ExpandGuide", "EPG", channelDataModel.getChannelId() + "");
            intent.putExtra("EVENT", event);
            intent.putExtra("CHANNEL", channelDataModel);
        }
        // Without a subscription model (offline), the guide opens with its own header logo.
        isFocusOnEPG = true;
        if (subscriptionModel != null) {
            intent.putExtra("headerLogo", subscriptionModel.getHeader_logo());
        }
        intent.putExtra("COMEFROM", SubscriptionActivity.this.getClass().getSimpleName());
        intent.putExtras(ActivityOptionsCompat.makeSceneTransitionAnimation(activity).toBundle());
        startActivity(intent);
        // finish is called directly, not through finishSubscriptionActivity, so isRequiredToPause
        // stays true and the onPause that follows runs its release and shutdown block.
        finish();
    }

    /**
     * For players 1 and 2 the requested level is recorded even without a player, so a later
     * initializePlayer can apply it. For example, OFF for mode 1 stores 0.0, and the next build of
     * player 1 starts muted. ON also turns on audio-focus handling; OFF turns it off. Modes 3 to 7
     * change only the volume.
     */
    @OptIn(markerClass = UnstableApi.class)
    public void setVolumeControl(VolumeState state, int mode) {
        // Media usage with music content type, the same attributes initializePlayer sets.
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build();
        if (mode == 1) {
            player1Volume = (state == VolumeState.OFF) ? 0.0f: 1.0f;
            if (mPlayer1 != null) {
                if (state == VolumeState.OFF) {
                    mPlayer1.setVolume(0f);
                    mPlayer1.setAudioAttributes(audioAttributes, false);
                } else if (state == VolumeState.ON) {
                    mPlayer1.setVolume(1f);
                    mPlayer1.setAudioAttributes(audioAttributes, true);
                }
            }
        }
        if (mode == 2) {
            player2Volume = (state == VolumeState.OFF) ? 0.0f: 1.0f;
            if (mPlayer2 != null) {
                if (state == VolumeState.OFF) {
                    mPlayer2.setVolume(0f);
                    mPlayer2.setAudioAttributes(audioAttributes, false);
                } else if (state == VolumeState.ON) {
                    mPlayer2.setVolume(1f);
                    mPlayer2.setAudioAttributes(audioAttributes, true);
                }
            }
        }
        if (mode == 3) {
            if (state == VolumeState.OFF) {
                mPlayer3.setVolume(0f);
            } else if (state == VolumeState.ON) {
                mPlayer3.setVolume(1f);
            }
        }
        if (mode == 4) {
            if (state == VolumeState.OFF) {
                mPlayer4.setVolume(0f);
            } else if (state == VolumeState.ON) {
                mPlayer4.setVolume(1f);
            }
        }
        if (mode == 5) {
            if (state == VolumeState.OFF) {
                mPlayer5.setVolume(0f);
            } else if (state == VolumeState.ON) {
                mPlayer5.setVolume(1f);
            }
        }
        if (mode == 6) {
            if (state == VolumeState.OFF) {
                mPlayer6.setVolume(0f);
            } else if (state == VolumeState.ON) {
                mPlayer6.setVolume(1f);
            }
        }
        if (mode == 7) {
            if (state == VolumeState.OFF) {
                mPlayer7.setVolume(0f);
            } else if (state == VolumeState.ON) {
                mPlayer7.setVolume(1f);
            }
        }
    }

    /**
     * Converts minutes to pixels at one sixtieth of the small_event_width dimension per minute.
     * For example, a 240 px width gives 4 px per minute, so 30 minutes scroll 120 px.
     */
    private float calculateScrollingDistance(int min) {
        return (getResources().getDimension(R.dimen.small_event_width) / 60) * min;
    }

    /**
     * Builds player 1 unless the screen is paused. Any existing player 1 is released first. Its
     * listener shows the loader, sends state changes and errors to player1ErrorHandler, and starts
     * playback again whenever it stops while the screen is not paused.
     */
    @OptIn(markerClass = UnstableApi.class)
    public void initializePlayer1() {
        Logger.e("SubscriptionActivity initializePlayer1 isPause=" + isPause);
        if (isPause) {
            return;
        }
        mTrackSelector = getTrackSelector(6);
        if(mPlayer1 != null){
            releasePlayer1();
        }
        mPlayer1 = exoPlayUtils.buildExoplayer(new Player.Listener() {
            // Methods without @Override here still implement Player.Listener's default methods,
            // because their signatures match.
            public void onRenderedFirstFrame() {
                Player.Listener.super.onRenderedFirstFrame();
                if (mPlayer1 != null) {
                    exoPlayUtils.showTrackDetails(mPlayer1);
                }
            }

            public void onPlaybackStateChanged(int state) {
                Player.Listener.super.onPlaybackStateChanged(state);
                player1ErrorHandler.onPlaybackStateChanged(state);
                if (state == Player.STATE_BUFFERING) {
                    loading1.setVisibility(View.VISIBLE);
                } else if (state == Player.STATE_READY) {
                    loading1.setVisibility(View.INVISIBLE);
                    // Once ready, the surface background is made transparent again after
                    // clearOldFrame painted it black on release.
                    resetFrame(mPlayerView1);
                } else if (state == Player.STATE_ENDED) {
                    loading1.setVisibility(View.VISIBLE);
                }
            }

            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                Player.Listener.super.onPlayWhenReadyChanged(playWhenReady, reason);
                // Playback paused because audio focus was lost is restarted, unless the screen
                // itself is paused.
                if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS && !isPause) {
                    mPlayer1.play();
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                Player.Listener.super.onIsPlayingChanged(isPlaying);
                // Checks the player itself rather than the argument, and calls play whenever the
                // player is not playing and the screen is not paused.
                if (!mPlayer1.isPlaying() && !isPause) {
                    mPlayer1.play();
                }
            }

            public void onPlayerError(@NonNull PlaybackException e) {
                Player.Listener.super.onPlayerError(e);
                if(mPlayer1 != null){
                    Logger.e("Subscription Player1: " + e.getErrorCodeName() + " " + e.getMessage() + " cause=" + e.getCause());
                    player1ErrorHandler.handleError(e);
                }
            }
        });
        // EventLogger subclass that adds tagged lines for decoder start and release, codec errors,
        // audio underruns, video size and format changes and dropped frames; every override calls
        // super first, so EventLogger's own logging still runs.
        mPlayer1.addAnalyticsListener(new EventLogger("Player1") {
            @Override
            public void onAudioDecoderInitialized(@NonNull EventTime time, @NonNull String decoderName, long initializedTimestampMs, long initializationDurationMs) {
                super.onAudioDecoderInitialized(time, decoderName, initializedTimestampMs, initializationDurationMs);
                Logger.e("TopNav -> Subscription > Player1 Audio Decoder Initialize " + decoderName);
            }

            @Override
            public void onVideoCodecError(@NonNull EventTime time, @NonNull Exception videoCodecError) {
                super.onVideoCodecError(time, videoCodecError);
                Logger.e("TopNav -> Subscription > Player1 VideoCodecError " + videoCodecError);
            }

            @Override
            public void onAudioCodecError(@NonNull EventTime time, @NonNull Exception audioCodecError) {
                super.onAudioCodecError(time, audioCodecError);
                Logger.e("TopNav -> Subscription > Player1 AudioCodecError " + audioCodecError);
            }

            @Override
            public void onAudioUnderrun(@NonNull EventTime time, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
                super.onAudioUnderrun(time, bufferSize, bufferSizeMs, elapsedSinceLastFeedMs);
                Logger.e("TopNav -> Subscription > Player1 Audio Underrun " + bufferSize + " " + bufferSizeMs + " " + elapsedSinceLastFeedMs);
            }

            @Override
            public void onAudioDecoderReleased(@NonNull EventTime time, @NonNull String decoderName) {
                super.onAudioDecoderReleased(time, decoderName);
                Logger.e("TopNav -> Subscription > Player1 onAudioDecoderReleased " + decoderName);
            }

            @Override
            public void onVideoDecoderReleased(@NonNull EventTime time, @NonNull String decoderName) {
                super.onVideoDecoderReleased(time, decoderName);
                Logger.e("TopNav -> Subscription > Player1 Video Decoder Released " + decoderName);
            }

            @Override
            public void onVideoDecoderInitialized(@NonNull EventTime time, @NonNull String decoderName, long initializedTimestampMs, long initializationDurationMs) {
                super.onVideoDecoderInitialized(time, decoderName, initializedTimestampMs, initializationDurationMs);
                Logger.e("TopNav -> Subscription > Player1 Video Decoder Initialize " + decoderName);
            }

            public void onPlayerError(EventTime eventTime, @NonNull PlaybackException eventPlaybackException) {
                super.onPlayerError(eventTime, eventPlaybackException);
                Logger.e("TopNav -> Subscription > Player1 error: " + eventPlaybackException.getMessage(), eventPlaybackException);
            }

            @Override
            public void onVideoSizeChanged(@NonNull EventTime eventTime, @NonNull VideoSize videoSize) {
                super.onVideoSizeChanged(eventTime, videoSize);
                Logger.e("TopNav -> Subscription > Player1 Video size changed: " + videoSize.width + "x" + videoSize.height);
            }

            @Override
            public void onVideoInputFormatChanged(@NonNull EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
                super.onVideoInputFormatChanged(eventTime, format, decoderReuseEvaluation);
                Logger.e("TopNav -> Subscription > Player1 VideoInputFormatChanged: " + format + "x");
            }

            @Override
            public void onDroppedVideoFrames(@NonNull EventTime eventTime, int droppedFrames, long elapsedMs) {
                super.onDroppedVideoFrames(eventTime, droppedFrames, elapsedMs);
                Logger.e("TopNav -> Subscription > Player1 VideoFrames Dropped: " + droppedFrames + " frames " + elapsedMs + " ms");
            }
        });
    }

    /**
     * Same steps as initializePlayer1 for player 2, with track selector 0 and without the codec
     * error, underrun and decoder release log lines.
     */
    @OptIn(markerClass = UnstableApi.class)
    public void initializePlayer2() {
        Logger.e("SubscriptionActivity initializePlayer2 isPause=" + isPause);
        if (isPause) {
            return;
        }
        mTrackSelector = getTrackSelector(0);
        if(mPlayer2 != null){
            releasePlayer2();
        }
        mPlayer2 = exoPlayUtils.buildExoplayer(new Player.Listener() {
            public void onRenderedFirstFrame() {
                Player.Listener.super.onRenderedFirstFrame();
                if (mPlayer2 != null) {
                    exoPlayUtils.showTrackDetails(mPlayer2);
                }
            }

            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                Player.Listener.super.onPlayWhenReadyChanged(playWhenReady, reason);
                if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS && !isPause) {
                    mPlayer2.play();
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                Player.Listener.super.onIsPlayingChanged(isPlaying);
                if (!mPlayer2.isPlaying() && !isPause) {
                    mPlayer2.play();
                }
            }

            public void onPlaybackStateChanged(int state) {
                Player.Listener.super.onPlaybackStateChanged(state);
                player2ErrorHandler.onPlaybackStateChanged(state);
                if (state == Player.STATE_BUFFERING) {
                    loading2.setVisibility(View.VISIBLE);
                } else if (state == Player.STATE_READY) {
                    loading2.setVisibility(View.INVISIBLE);
                    resetFrame(mPlayerView2);
                } else if (state == Player.STATE_ENDED) {
                    loading2.setVisibility(View.VISIBLE);
                }
            }

            public void onPlayerError(@NonNull PlaybackException e) {
                Player.Listener.super.onPlayerError(e);
                if(mPlayer2 != null){
                    Logger.e("Subscription Player2: " + e.getErrorCodeName() + " " + e.getMessage() + " cause=" + e.getCause());
                    player2ErrorHandler.handleError(e);
                }
            }
        });
        mPlayer2.addAnalyticsListener(new EventLogger("Player2") {
            @Override
            public void onAudioDecoderInitialized(@NonNull EventTime time, @NonNull String decoderName, long initializedTimestampMs, long initializationDurationMs) {
                super.onAudioDecoderInitialized(time, decoderName, initializedTimestampMs, initializationDurationMs);
                Logger.e("TopNav -> Subscription > Player2 Audio Decoder Initialize " + decoderName);
            }

            @Override
            public void onVideoDecoderInitialized(@NonNull EventTime time, @NonNull String decoderName, long initializedTimestampMs, long initializationDurationMs) {
                super.onVideoDecoderInitialized(time, decoderName, initializedTimestampMs, initializationDurationMs);
                Logger.e("TopNav -> Subscription > Player2 Video Decoder Initialize " + decoderName);
            }

            @Override
            public void onDroppedVideoFrames(@NonNull EventTime eventTime, int droppedFrames, long elapsedMs) {
                super.onDroppedVideoFrames(eventTime, droppedFrames, elapsedMs);
                Logger.e("TopNav -> Subscription > Player2 VideoFrames Dropped: " + droppedFrames + " frames " + elapsedMs + " ms");
            }

            public void onPlayerError(EventTime eventTime, PlaybackException eventPlaybackException) {
                super.onPlayerError(eventTime, eventPlaybackException);
                Logger.e("TopNav -> Subscription > Player2 error: " + eventPlaybackException.getMessage(), eventPlaybackException);
            }

            @Override
            public void onVideoSizeChanged(@NonNull EventTime eventTime, @NonNull VideoSize videoSize) {
                super.onVideoSizeChanged(eventTime, videoSize);
                Logger.e("TopNav -> Subscription > Player2 Video size changed: " + videoSize.width + "x" + videoSize.height);
            }

            @Override
            public void onVideoInputFormatChanged(@NonNull EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
                super.onVideoInputFormatChanged(eventTime, format, decoderReuseEvaluation);
                Logger.e("TopNav -> Subscription > Player2 VideoInputFormatChanged: " + format + "x");
            }
        });
    }

    /**
     * This function initializes the video player.
     */
    @OptIn(markerClass = UnstableApi.class)
    public void initializePlayer(ExoPlayer mPlayer, PlayerView mPlayerView, Loader loading, float playerVolume, int channelId, String name) {
        // A paused screen builds nothing. The passed mPlayer is replaced by the freshly built
        // field for view 1 or view 2, matched by view id, so the argument matters only for other
        // views.
        if (isPause) {
            return;
        }
        mTrackSelector = getTrackSelector(0);
        if (mPlayerView1.getId() == mPlayerView.getId()) {
            initializePlayer1();
            mPlayer = mPlayer1;
        } else if (mPlayerView2.getId() == mPlayerView.getId()) {
            initializePlayer2();
            mPlayer = mPlayer2;
        }

        // Track selection parameters 6 are applied to every player set up here, whichever view it
        // belongs to.
        mPlayer.setTrackSelectionParameters(exoPlayUtils.getTrackSelectionParameter(6));
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build();
        // Audio-focus handling starts off; setVolumeControl turns it on only for the audible
        // panel.
        mPlayer.setAudioAttributes(audioAttributes, false );

        mPlayerView.setPlayer(mPlayer);

        // The media item uses the channel's edge-cache URL plus its encryption URL and DRM
        // platform from the stream data.
        StreamDataModel streamDataModel = getStreamData(channelId);

        MediaItem mediaItem = exoPlayUtils.createMediaItem(getEdgeCacheUrl(streamDataModel), name, streamDataModel.getEncryption_url(), streamDataModel.getDrm_platform());
        mPlayer.setMediaSource(exoPlayUtils.createMediaSource(mediaItem));
        // -1 means no level was ever requested, so the player keeps its default; otherwise the
        // stored 0 or 1 is applied before preparing.
        if(playerVolume != -1f){
            mPlayer.setVolume(playerVolume);
        }
        if (mPlayer != null) {
            mPlayer.setPlayWhenReady(true);
            mPlayer.prepare();
        }
    }

    /**
     * Builds a preview player with an HTTP data source carrying the app's user agent, renderers
     * without preferring extension decoders, the shared track selector and the release timeout
     * constant. It plays the URI directly, starts with play-when-ready, and attaches the loader
     * listener. Unlike players 1 and 2, it does not check isPause.
     */
    private void initializePlayer3(String videoURL) {
        DataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this,
                new DefaultHttpDataSource.Factory().setUserAgent((getUserAgent())));
        mTrackSelector = getTrackSelector(0);
        boolean isPreferExtensionDecoders = false;
        RenderersFactory renderersFactory = ExoPlayUtils.buildRenderersFactory(this, isPreferExtensionDecoders);
        MediaSource.Factory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
        mPlayer3 = new ExoPlayer.Builder(this, renderersFactory)
                .setMediaSourceFactory(mediaSourceFactory)
                .setTrackSelector(mTrackSelector)
                .setReleaseTimeoutMs(Constants.PLAYER_RELEASE_TIMEOUT)
                .build();

        mPlayerView3.setPlayer(mPlayer3);
        mPlayer3.setMediaItem(MediaItem.fromUri(videoURL));
        mPlayer3.prepare();

        setPlayPause(true, 3);
        executeListener(3);
    }

    /**
     * Same steps as initializePlayer3 for the fourth preview.
     */
    private void initializePlayer4(String videoURL) {
        DataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this,
                new DefaultHttpDataSource.Factory().setUserAgent((getUserAgent())));
        mTrackSelector = getTrackSelector(0);
        boolean isPreferExtensionDecoders = false;
        RenderersFactory renderersFactory = ExoPlayUtils.buildRenderersFactory(this, isPreferExtensionDecoders);
        MediaSource.Factory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
        mPlayer4 = new ExoPlayer.Builder(this, renderersFactory)
                .setMediaSourceFactory(mediaSourceFactory)
                .setTrackSelector(mTrackSelector)
                .setReleaseTimeoutMs(Constants.PLAYER_RELEASE_TIMEOUT)
                .build();

        mPlayerView4.setPlayer(mPlayer4);
        mPlayer4.setMediaItem(MediaItem.fromUri(videoURL));
        mPlayer4.prepare();

        setPlayPause(true, 4);
        executeListener(4);
    }

    /**
     * Same steps as initializePlayer3 for the fifth preview.
     */
    private void initializePlayer5(String videoURL) {
        DataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this,
                new DefaultHttpDataSource.Factory().setUserAgent((getUserAgent())));
        mTrackSelector = getTrackSelector(0);
        boolean isPreferExtensionDecoders = false;
        RenderersFactory renderersFactory = ExoPlayUtils.buildRenderersFactory(this, isPreferExtensionDecoders);
        MediaSource.Factory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
        mPlayer5 = new ExoPlayer.Builder(this, renderersFactory)
                .setMediaSourceFactory(mediaSourceFactory)
                .setTrackSelector(mTrackSelector)
                .setReleaseTimeoutMs(Constants.PLAYER_RELEASE_TIMEOUT)
                .build();

        mPlayerView5.setPlayer(mPlayer5);
        mPlayer5.setMediaItem(MediaItem.fromUri(videoURL));
        mPlayer5.prepare();

        setPlayPause(true, 5);
        executeListener(5);
    }

    /**
     * Same steps as initializePlayer3 for the sixth preview.
     */
    private void initializePlayer6(String videoURL) {
        DataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this,
                new DefaultHttpDataSource.Factory().setUserAgent((getUserAgent())));
        mTrackSelector = getTrackSelector(0);
        boolean isPreferExtensionDecoders = false;
        RenderersFactory renderersFactory = ExoPlayUtils.buildRenderersFactory(this, isPreferExtensionDecoders);
        MediaSource.Factory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
        mPlayer6 = new ExoPlayer.Builder(this, renderersFactory)
                .setMediaSourceFactory(mediaSourceFactory)
                .setTrackSelector(mTrackSelector)
                .setReleaseTimeoutMs(Constants.PLAYER_RELEASE_TIMEOUT)
                .build();

        mPlayerView6.setPlayer(mPlayer6);
        mPlayer6.setMediaItem(MediaItem.fromUri(videoURL));
        mPlayer6.prepare();

        setPlayPause(true, 6);
        executeListener(6);
    }

    /**
     * Same steps as initializePlayer3 for the seventh preview, the one with default focus and
     * initial audio.
     */
    private void initializePlayer7(String videoURL) {
        DataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this,
                new DefaultHttpDataSource.Factory().setUserAgent((getUserAgent())));
        mTrackSelector = getTrackSelector(0);
        boolean isPreferExtensionDecoders = false;
        RenderersFactory renderersFactory = ExoPlayUtils.buildRenderersFactory(this, isPreferExtensionDecoders);
        MediaSource.Factory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
        mPlayer7 = new ExoPlayer.Builder(this, renderersFactory)
                .setMediaSourceFactory(mediaSourceFactory)
                .setTrackSelector(mTrackSelector)
                .setReleaseTimeoutMs(Constants.PLAYER_RELEASE_TIMEOUT)
                .build();

        mPlayerView7.setPlayer(mPlayer7);
        mPlayer7.setMediaItem(MediaItem.fromUri(videoURL));
        mPlayer7.prepare();

        setPlayPause(true, 7);
        executeListener(7);
    }

    /**
     * A player that is not built (or already released, as moveToPlayerScreen does before it
     * pauses the tile) is skipped. Any p outside 1 to 7 does nothing.
     */
    public void setPlayPause(boolean toPlay, int p) {
        // Only the block whose number equals p runs; false pauses without releasing.
        if(p == 1 && mPlayer1 != null) {
            mPlayer1.setPlayWhenReady(toPlay);
            mPlayer1.getPlaybackState();
        }
        if(p == 2 && mPlayer2 != null) {
            mPlayer2.setPlayWhenReady(toPlay);
            mPlayer2.getPlaybackState();
        }
        if(p == 3 && mPlayer3 != null) {
            mPlayer3.setPlayWhenReady(toPlay);
            mPlayer3.getPlaybackState();
        }
        if(p == 4 && mPlayer4 != null) {
            mPlayer4.setPlayWhenReady(toPlay);
            mPlayer4.getPlaybackState();
        }
        if(p == 5 && mPlayer5 != null) {
            mPlayer5.setPlayWhenReady(toPlay);
            mPlayer5.getPlaybackState();
        }
        if(p == 6 && mPlayer6 != null) {
            mPlayer6.setPlayWhenReady(toPlay);
            mPlayer6.getPlaybackState();
        }
        if(p == 7 && mPlayer7 != null) {
            mPlayer7.setPlayWhenReady(toPlay);
            mPlayer7.getPlaybackState();
        }
    }

    // Shows the player's loader while buffering or ended, hides it when ready.
    private void executeListener(int l) {
        // Numbers outside 3 to 7 add nothing; players 1 and 2 handle their loaders in their own
        // listeners.
        if(l == 3) {
            mPlayer3.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    Player.Listener.super.onPlaybackStateChanged(state);
                    if (state == Player.STATE_BUFFERING) {
                        loading3.setVisibility(View.VISIBLE);
                    } else if (state == Player.STATE_READY) {
                        // Stop buffering sign
                        loading3.setVisibility(View.INVISIBLE);
                    }
                    if (state == Player.STATE_ENDED) {
                        loading3.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else if(l == 4) {
            mPlayer4.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    Player.Listener.super.onPlaybackStateChanged(state);
                    if (state == Player.STATE_BUFFERING) {
                        loading4.setVisibility(View.VISIBLE);
                    } else if (state == Player.STATE_READY) {
                        // Stop buffering sign
                        loading4.setVisibility(View.INVISIBLE);
                    }
                    if (state == Player.STATE_ENDED) {
                        loading4.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else if(l == 5) {
            mPlayer5.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    Player.Listener.super.onPlaybackStateChanged(state);
                    if (state == Player.STATE_BUFFERING) {
                        loading5.setVisibility(View.VISIBLE);
                    } else if (state == Player.STATE_READY) {
                        // Stop buffering sign
                        loading5.setVisibility(View.INVISIBLE);
                    }
                    if (state == Player.STATE_ENDED) {
                        loading5.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else if(l == 6) {
            mPlayer6.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    Player.Listener.super.onPlaybackStateChanged(state);
                    if (state == Player.STATE_BUFFERING) {
                        loading6.setVisibility(View.VISIBLE);
                    } else if (state == Player.STATE_READY) {
                        // Stop buffering sign
                        loading6.setVisibility(View.INVISIBLE);
                    }
                    if (state == Player.STATE_ENDED) {
                        loading6.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else if(l == 7) {
            mPlayer7.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    Player.Listener.super.onPlaybackStateChanged(state);
                    if (state == Player.STATE_BUFFERING) {
                        loading7.setVisibility(View.VISIBLE);
                    } else if (state == Player.STATE_READY) {
                        // Stop buffering sign
                        loading7.setVisibility(View.INVISIBLE);
                    }
                    if (state == Player.STATE_ENDED) {
                        loading7.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    private void setVideoTitlePlayer1(ChannelDataModel model, String title, String description) {
        // Text is "number | name | title". For example, channel 105 named News airing Evening
        // gives "105 | News | Evening". It is posted with runOnUiThread, so callers on any thread
        // can use it.
        runOnUiThread(() -> stringDecode(txtVideoTitle1,  model.getChannelNumber() + " | " + model.getChannelName() + " | " + title));
    }

    private void setVideoTitlePlayer2(ChannelDataModel model, String title, String description) {
        runOnUiThread(() -> stringDecode(txtVideoTitle2, model.getChannelNumber() + " | " + model.getChannelName() + " | " + title));
    }

    /**
     * Switches one panel to the given channel and event, stopping and emptying its player first.
     * An unsubscribed channel shows the overlay and nothing is loaded; otherwise the overlay is
     * hidden, audio moves to this panel and a fresh media item is prepared on the existing player.
     * Either way the choice is reported to the server, with the stored player number.
     */
    public void updateChannel(int player, ChannelDataModel channelDataModel, ChannelEvent channelEvent) {
        Logger.e("updateChannel->player="+player+", channel="+channelDataModel +", event="+channelEvent);
        if (player == 1) {
            channelDataModel1 = channelDataModel;
            this.channelEvent1 = channelEvent;
            videoChannelID = "" + channelDataModel.getChannel_id();
            setVideoTitlePlayer1(channelDataModel1,this.channelEvent1.getTitle(), this.channelEvent1 .getDescription());
            if (mPlayer1 != null) {
                mPlayer1.stop();
                mPlayer1.clearMediaItems();
            }
            if(channelDataModel1.getSubscribed().equalsIgnoreCase("false")) {
                nfContainer1.setVisibility(View.VISIBLE);
                nfChannelName1.setText(channelDataModel1.getChannelName());
                nfChannelSubscribed1.setText(R.string.not_subscribed_msg);
                loading1.setVisibility(View.GONE);
            } else {
                nfContainer1.setVisibility(View.GONE);
                // Audio moves to player 1 only when its new channel is subscribed.
                setVolumeControl(VolumeState.ON, 1);
                setVolumeControl(VolumeState.OFF, 2);
                StreamDataModel streamDataModel = activity.getStreamData(channelDataModel1.getChannelId());
                channelDataModel1.setPlayback_url(getEdgeCacheUrl(streamDataModel));
                videoUrl = getEdgeCacheUrl(streamDataModel);
                Logger.e("Update Channel on Player#1: " + streamDataModel);
                MediaItem mediaItem = exoPlayUtils.createMediaItem(getEdgeCacheUrl(streamDataModel), channelDataModel1.getChannelName(), streamDataModel.getEncryption_url(), streamDataModel.getDrm_platform());
                // Only an existing player gets the new source; after a release nothing is loaded
                // here.
                if (mPlayer1 != null) {
                    mPlayer1.setMediaSource(exoPlayUtils.createMediaSource(mediaItem));
                    mPlayer1.setPlayWhenReady(true);
                    mPlayer1.prepare();
                }

            }
            StreamDataModel streamDataModel = getStreamData(channelDataModel1.getChannelId());
            // Player 1's change is reported through the EPG helper.
            epgHelper.updateChannels(String.valueOf(channelDataModel1.getChannelId()), getEdgeCacheUrl(streamDataModel), String.valueOf(AppPreferences.loadPlayer(activity)), channelDataModel1.getChannelName(), String.valueOf(channelDataModel1.getChannelNumber()));
        } else if (player == 2) {
            this.channelDataModel = channelDataModel;
            this.channelEvent = channelEvent;
            videoChannelID1 = "" + channelDataModel.getChannel_id();
            setVideoTitlePlayer2(this.channelDataModel, this.channelEvent.getTitle(), this.channelEvent.getDescription());
            if (mPlayer2 != null) {
                mPlayer2.stop();
                mPlayer2.clearMediaItems();
            }
            if(channelDataModel.getSubscribed().equalsIgnoreCase("false")) {
                nfContainer2.setVisibility(View.VISIBLE);
                nfChannelName2.setText(channelDataModel.getChannelName());
                nfChannelSubscribed2.setText(R.string.not_subscribed_msg);
                loading2.setVisibility(View.GONE);
            } else {
                nfContainer2.setVisibility(View.GONE);
                StreamDataModel streamDataModel = activity.getStreamData(channelDataModel.getChannelId());
                channelDataModel.setPlayback_url(getEdgeCacheUrl(streamDataModel));
                videoUrl1 = getEdgeCacheUrl(streamDataModel);
                Logger.e("Update Channel on Player#2: " + streamDataModel);
                MediaItem mediaItem = exoPlayUtils.createMediaItem(getEdgeCacheUrl(streamDataModel), channelDataModel.getChannelName(), streamDataModel.getEncryption_url(), streamDataModel.getDrm_platform());
                if (mPlayer2 != null) {
                    mPlayer2.setMediaSource(exoPlayUtils.createMediaSource(mediaItem));
                    mPlayer2.setPlayWhenReady(true);
                    mPlayer2.prepare();
                }

                setVolumeControl(VolumeState.ON, 2);
                setVolumeControl(VolumeState.OFF, 1);
                // Only a subscribed channel on player 2 also stores 2 as the selected player; the
                // player 1 branch leaves the preference unchanged.
                AppPreferences.savePlayer(activity, "PLAYER_PREF", 2);
            }
            StreamDataModel streamDataModel = getStreamData(channelDataModel.getChannelId());
            // Player 2's change is reported through this activity's own updateChannels.
            updateChannels(String.valueOf(channelDataModel.getChannelId()), getEdgeCacheUrl(streamDataModel), String.valueOf(AppPreferences.loadPlayer(activity)), channelDataModel.getChannelName(), String.valueOf(channelDataModel.getChannelNumber()));
        }
    }

    /**
     * Formats the time as "hh:mm a" in the default locale; the scheduler calls it every second,
     * and setData and onResume call it once.
     */
    private void getCurrentDateTime() {
        final Calendar c = Calendar.getInstance();
        DateFormat sdf = new SimpleDateFormat("hh:mm a");
        final String strDate = sdf.format(c.getTime());
        runOnUiThread(() -> currentTime.setText(strDate));
    }

    /**
     * Reads the launch extras, draws the clock and header, wires the expand button, creates the
     * EPGHelper with its listener, shows the guide and attaches the key listener. EVENT and
     * CHANNEL go to the stored player's fields, and a missing channelId extra leaves -1.
     */
    private void setData() {
        int channelNo = -1;
        if (getIntent().getExtras() != null) {
            if (getIntent().hasExtra("EVENT") && getIntent().hasExtra("CHANNEL")) {
                // The incoming event and channel replace the fields of the stored player only; a
                // value other than 1 or 2 ignores them.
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
            isFocusOnEPG = getIntent().getBooleanExtra("isFocusOnEPG", false);
            channelNo = getIntent().getIntExtra("channelId", -1);
        }
        getCurrentDateTime();

        setHeaderMenuStyle(horizontalGridView, "3");
        ImageView menuButton = findViewById(com.welvetro.access.R.id.menuButton);
        View menuSelector = findViewById(com.welvetro.access.R.id.menuSelector);
        setHeaderToasterStyle(menuButton, menuSelector);

        btnExpand.setImageTintList(ColorStateList.valueOf(getResources().getColor(com.welvetro.access.R.color.colorMidGray, getTheme())));
        // On focus the button takes the style's focus color when a body style exists, or the
        // accent color when no style model exists; with a style model but no globals its tint is
        // left as is. The selected panel is re-highlighted so it stays marked.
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

        // Adapters are cleared before the helper takes over both lists.
        hgvSmallTimebar.setAdapter(null);
        rcvSmallGuide.setAdapter(null);
        // The stored "isSingleDayDataDownloaded" preference is written together with the
        // is4HoursEPGDownloaded broadcast flag and carries the same value.
        is4HoursEPGDownloaded = AppPreferences.getBoolean(activity, "isSingleDayDataDownloaded");
        epgHelper = new EPGHelper(activity, hgvSmallTimebar, rcvSmallGuide, layGuideContainer, findViewById(com.welvetro.access.R.id.layGuideProgress));
        epgHelper.setIs4HoursEPGDownloaded(is4HoursEPGDownloaded);
        epgHelper.setEpgListener(new EPGHelper.EPGListener() {
            // When the guide gives up focus, both panels are made focusable again and the stored
            // player receives focus; any value other than 1 sends it to player 2.
            @Override public void onFocusLost() {
                int player = AppPreferences.loadPlayer(activity);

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

            // Double-clicking a guide event opens the full guide on that event.
            @Override public void onEventDoubleClicked(ChannelDataModel channelDataModel, ChannelEvent eventModel) {
                moveToFullScreenEPG(eventModel, channelDataModel);
            }

            @Override
            public void onEventSelected(ChannelDataModel channelDataModel, ChannelEvent eventModel) {
                int player = AppPreferences.loadPlayer(activity);
                updateChannel(player, channelDataModel, eventModel);
            }

            // After a guide data refresh the panels re-read their current programs without
            // rebuilding players.
            @Override public void onEPGUpdate() {
                updatePlayerInfoOffline();
            }

            @Override public void onFocusGain() {
                highlightSelectedPlayer();
            }

            // Opens the full guide for the stored panel's channel and event; stored values other
            // than 1 or 2 do nothing.
            @Override public void expandPlayer() {
                try {
                    int player = AppPreferences.loadPlayer(activity);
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

            // A focus move in the guide updates both the helper's current event and the info
            // window.
            @Override public void onUpdateMetaData(ChannelDataModel channelDataModel, ChannelEvent eventModel) {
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
        // -1 is passed when the launch intent carried no channelId.
        epgHelper.showEPGGrid(false, channelNo);
        // The shared key listener goes on both panels, the expand button and the header grid.
        mPlayerView1.setOnKeyListener(onKeyListener);
        mPlayerView2.setOnKeyListener(onKeyListener);
        btnExpand.setOnKeyListener(onKeyListener);
        horizontalGridView.setOnKeyListener(onKeyListener);
    }

    /**
     * Looks up every view and applies fonts and player view settings;
     * setSearchChannelNumberHelper, setStyle and setData use these fields, so it must run before
     * them.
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
        // The timebar scrolls sideways, so it gets a horizontal layout manager.
        hgvSmallTimebar.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        rcvSmallGuide = findViewById(com.welvetro.access.R.id.rcvSmallGuide);
        rcvSmallGuide.setWindowAlignment(VerticalGridView.WINDOW_ALIGN_BOTH_EDGE);
        layGuideContainer = findViewById(com.welvetro.access.R.id.layGuideContainer);

        // In onCreate, Init runs before setData creates epgHelper, so this block is skipped there
        // and adds a scroll listener only when epgHelper already exists.
        if (epgHelper != null) {
            if (epgHelper.getCustomScrollListener() != null)
                rcvSmallGuide.addOnScrollListener(epgHelper.getCustomScrollListener());
        }
    }

    /**
     * Sets isPause first so the player listeners do not restart playback during release. It then
     * releases and empties the player views, stops the inactivity timer, the clock scheduler and
     * the guide handler, and unregisters the receiver.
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
        // MasterActivity.onDestroy runs this class's destroy() cleanup.
        super.onDestroy();
    }

    /**
     * The inactivity timer always stops. The rest runs only when isRequiredToPause is set: the
     * screen is marked paused, the focused-channel observer is removed (onResume adds it again),
     * the players are released, and the clock and guide handlers stop.
     */
    @Override protected void onPause() {
        super.onPause();
        watchFeatureHelper.stopHandlers();
        if (isRequiredToPause) {
            isPause = true;
            DataUtils.getInstance().getFocusedChannel().removeObservers(this);
            releasePlayer();
            // The clock and the guide refresh are started again by the next onResume.
            if (scheduledExecutorService != null) {
                // The field is set to null because a shut-down executor rejects new tasks and
                // startHandler creates a new one only when the field is null.
                scheduledExecutorService.shutdownNow();
                scheduledExecutorService = null;
            }
            if (epgHelper != null) epgHelper.stopHandler();
        }
    }

    public void releasePlayer1() {
        try {
            //Player 1
            if (mPlayer1 != null) {
                // On success the player field, the view's player and the track selector are
                // cleared. On failure the reference is kept, the failure is recorded, and the
                // player is paused and stopped. Exceptions are only logged.
                boolean result = ExoPlayUtils.releasePlayer(mPlayer1, mPlayerView1);
                if (result) {
                    mPlayer1 = null;
                    mPlayerView1.setPlayer(null);
                    mTrackSelector = null;
                    Logger.e("Subscription Player1 is released");
                } else {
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

    public void releasePlayer2() {
        try {
            //Player 2
            if (mPlayer2 != null) {
                // Same steps as releasePlayer1 for player 2.
                boolean result = ExoPlayUtils.releasePlayer(mPlayer2, mPlayerView2);
                if (result) {
                    mPlayer2 = null;
                    mPlayerView2.setPlayer(null);
                    mTrackSelector = null;
                    Logger.e("Subscription Player2 is released");
                } else {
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

    /**
     * Each player is released in its own try, so a failure on one still lets the others be
     * released.
     */
    private void releasePlayer() {
        try {
            if (mPlayer1 != null) {
                releasePlayer1();
                // Paints the surface black after release; resetFrame makes it transparent again
                // when a new stream is ready.
                clearOldFrame(mPlayerView1);
            }
        } catch (Exception e) {
            Logger.e(e);
            ExceptionHandler.handleException(e);
        }

        try {
            if (mPlayer2 != null) {
                releasePlayer2();
                clearOldFrame(mPlayerView2);
            }
        } catch (Exception e) {
            Logger.e(e);
            ExceptionHandler.handleException(e);
        }
        Logger.e("Player: Release both player in subscription landing");

        // Players 3 to 7 follow the same success and failure handling inline.
        try {
            if (mPlayer3 != null) {
                boolean result = ExoPlayUtils.releasePlayer(mPlayer3, mPlayerView3);
                if (result) {
                    mPlayer3.release();
                    mPlayer3 = null;
                    mPlayerView3.setPlayer(null);
                    Logger.e("SubscriptionActivity Player 3 is Released");
                } else {
                    ExceptionHandler.recordException(new Exception("Subscription Player3 is not released properly =>" + mPlayer3));
                    if (mPlayer3 != null) {
                        try {
                            mPlayer3.pause();
                            mPlayer3.stop();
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

        try {
            if (mPlayer4 != null) {
                boolean result = ExoPlayUtils.releasePlayer(mPlayer4, mPlayerView4);
                if (result) {
                    mPlayer4.release();
                    mPlayer4 = null;
                    mPlayerView4.setPlayer(null);
                    Logger.e("SubscriptionActivity Player 4 is Released");
                } else {
                    ExceptionHandler.recordException(new Exception("Subscription Player4 is not released properly =>" + mPlayer4));
                    if (mPlayer4 != null) {
                        try {
                            mPlayer4.pause();
                            mPlayer4.stop();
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

        try {
            if (mPlayer5 != null) {
                boolean result = ExoPlayUtils.releasePlayer(mPlayer5, mPlayerView5);
                if (result) {
                    mPlayer5.release();
                    mPlayer5 = null;
                    mPlayerView5.setPlayer(null);
                    Logger.e("SubscriptionActivity Player 5 is Released");
                } else {
                    ExceptionHandler.recordException(new Exception("Subscription Player5 is not released properly =>" + mPlayer5));
                    if (mPlayer5 != null) {
                        try {
                            mPlayer5.pause();
                            mPlayer5.stop();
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

        try {
            if (mPlayer6 != null) {
                boolean result = ExoPlayUtils.releasePlayer(mPlayer6, mPlayerView6);
                if (result) {
                    mPlayer6.release();
                    mPlayer6 = null;
                    mPlayerView6.setPlayer(null);
                    Logger.e("SubscriptionActivity Player 6 is Released");
                } else {
                    ExceptionHandler.recordException(new Exception("Subscription Player6 is not released properly =>" + mPlayer6));
                    if (mPlayer6 != null) {
                        try {
                            mPlayer6.pause();
                            mPlayer6.stop();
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

        try {
            if (mPlayer7 != null) {
                boolean result = ExoPlayUtils.releasePlayer(mPlayer7, mPlayerView7);
                if (result) {
                    mPlayer7.release();
                    mPlayer7 = null;
                    mPlayerView7.setPlayer(null);
                    Logger.e("SubscriptionActivity Player 7 is Released");
                } else {
                    ExceptionHandler.recordException(new Exception("Subscription Player7 is not released properly =>" + mPlayer7));
                    if (mPlayer7 != null) {
                        try {
                            mPlayer7.pause();
                            mPlayer7.stop();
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
     * Removes the child views of every player view, each in its own try; destroy and
     * handleOnBackPressed call it right after releasing the players.
     */
    public void removeAllPlayerViews() {
        try {
            if (mPlayerView1 != null) {
                mPlayerView1.removeAllViews();
            }
        } catch (Exception e) {
            Logger.e(e);
            ExceptionHandler.recordException(e);
        }

        try {
            if (mPlayerView2 != null) {
                mPlayerView2.removeAllViews();
            }
        } catch (Exception e) {
            Logger.e(e);
            ExceptionHandler.recordException(e);
        }

        try {
            if (mPlayerView3 != null) {
                mPlayerView3.removeAllViews();
            }
        } catch (Exception e) {
            Logger.e(e);
            ExceptionHandler.recordException(e);
        }

        try {
            if (mPlayerView4 != null) {
                mPlayerView4.removeAllViews();
            }
        } catch (Exception e) {
            Logger.e(e);
            ExceptionHandler.recordException(e);
        }

        try {
            if (mPlayerView5 != null) {
                mPlayerView5.removeAllViews();
            }
        } catch (Exception e) {
            Logger.e(e);
            ExceptionHandler.recordException(e);
        }

        try {
            if (mPlayerView6 != null) {
                mPlayerView6.removeAllViews();
            }
        } catch (Exception e) {
            Logger.e(e);
            ExceptionHandler.recordException(e);
        }

        try {
            if (mPlayerView7 != null) {
                mPlayerView7.removeAllViews();
            }
        } catch (Exception e) {
            Logger.e(e);
            ExceptionHandler.recordException(e);
        }

    }

    public void setCurrentEventIndex(int index, int channelIndex) {
        // Stores the index from the guide; updateInfoWindow resets it to -1 when the shown event
        // has ended.
        currentEventIndex = index;
    }

    public void updateInfoWindow(final ChannelDataModel channelDataModel, ChannelEvent channelEvent) {
        DateFormat srcDf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        DateFormat dateFormat = new SimpleDateFormat("hh:mm a");

        // A paused screen leaves the info window untouched.
        if (isPause) {
            return;
        }

        if (channelEvent == null) {
            // No event known: show a placeholder event for the current time slot
            long cTime = Calendar.getInstance().getTimeInMillis();

            // Without an event, a no-broadcasting placeholder for the current slot is built, with
            // channel id -1 when the channel is also null, and it takes the channel's number when
            // a channel exists.
            long startTime = DbManager.getStartTime(cTime);
            long endTime = DbManager.getEndTime(cTime);

            channelEvent = generateNoBroadcastingEvent(activity, startTime, endTime, (channelDataModel != null) ? channelDataModel.getChannelId() : -1);
            if (channelDataModel != null) {
                channelEvent.setChannelNumber(channelDataModel.getChannelNumber());
            }
        }

        try {
            // The start time is parsed only to validate it: a bad value throws before currentEvent
            // is changed, so currentEvent keeps its old value.
            srcDf.parse(channelEvent.getProgramstart());
            Date eventEndTime = srcDf.parse(channelEvent.getProgramend());

            // An event whose end time is already past is not kept as current, and the index is
            // reset to -1.
            if (new Date().after(eventEndTime)) {
                currentEvent = null;
                currentEventIndex = -1;
            } else {
                currentEvent = channelEvent;
                Logger.e("Setting Current Event=" + currentEvent);
            }

        } catch (Exception e) {
            Logger.e(e);
            ExceptionHandler.recordException(e);
        }

        if (channelEvent != null) {

            stringDecode(txtChannelTitle, channelEvent.getTitle());
            stringDecode(txtChannelDescription, channelEvent.getDescription());

            // Genre is shown only when the category list is non-empty and its joined text is not
            // blank; brackets and dots are then removed as in getSubscriptionInfo.
            if (channelEvent.getEventCategory().size() > 0 && channelEvent.getEventCategoryString().trim().length() > 0) {
                String genre = channelEvent.getEventCategory().toString().replace(", ", ", ");
                genre = genre.replaceAll("[\\[.\\]]", "");
                stringDecode(txtChannelGenre, "Genre: " + genre);
                txtChannelGenre.setVisibility(View.VISIBLE);
            } else {
                txtChannelGenre.setVisibility(View.GONE);
            }

            // Every credit's names are gathered into one list and shown after the same
            // bracket-and-dot clean-up.
            if (channelEvent.getEventCredits().size() > 0) {
                List<String> actorList = new ArrayList<>();
                for (ChannelEventCredit credit : channelEvent.getEventCredits()) {
                    actorList.addAll(credit.getName());
                }
                String actor = actorList.toString().replace(", ", ", ");
                actor = actor.replaceAll("[\\[.\\]]", "");
                stringDecode(txtChannelCast, "Cast: " + actor);

                txtChannelCast.setVisibility(View.VISIBLE);
            } else {
                txtChannelCast.setVisibility(View.GONE);
            }

            // The on-demand label depends on the channel's EPG map id being in
            // YFActivity.mAppChannelID and its subscribed value being "true".
            if (YFActivity.mAppChannelID.contains(String.valueOf(channelDataModel.getEpg_map_id())) && channelDataModel.getSubscribed().equalsIgnoreCase("true")) {
                txtChannelWTVE.setText(R.string.on_demand_this_channel);
                txtChannelWTVE.setVisibility(View.VISIBLE);
            } else {
                txtChannelWTVE.setVisibility(View.GONE);
            }

            try {

                Date date1 = srcDf.parse(channelEvent.getProgramstart());
                Date date2 = srcDf.parse(channelEvent.getProgramend());
                SimpleDateFormat df2 = new SimpleDateFormat("EEE MM/dd");
                // The date line shows the start day as "EEE MM/dd" in the default locale.
                txtProgramTime.setText(df2.format(date1));

                //milliseconds
                long different = date2.getTime() - date1.getTime();

                // Example: a program from 10:00 to 10:45 lasts 2,700,000 ms, giving 0 hours and
                // 2,700,000 / 60,000 = 45 minutes, formatted as " 0h 45m".
                long secondsInMilli = 1000;
                long minutesInMilli = secondsInMilli * 60;
                long hoursInMilli = minutesInMilli * 60;

                long elapsedHours = different / hoursInMilli;
                different = different % hoursInMilli;

                long elapsedMinutes = different / minutesInMilli;
                String timeString = String.format("%2dh %2dm", elapsedHours, elapsedMinutes);

                // Unlike getSubscriptionInfo, the year comes from the event itself rather than
                // from the end date.
                txtChannelInfo.setText(dateFormat.format(date1) + " - " + dateFormat.format(date2) + " | " + timeString
                        + " | " + channelEvent.getYear());
            } catch (ParseException e) {
                Logger.e(e);
                ExceptionHandler.recordException(e);
            }

            RequestOptions requestOption = new RequestOptions()
                    .placeholder(R.drawable.ic_action_bird)
                    .error(R.drawable.ic_action_bird)
                    .diskCacheStrategy(DiskCacheStrategy.ALL);

            // The channel logo is loaded only when a channel is known; the poster is always
            // requested, with the same placeholder and error drawable.
            if (channelDataModel != null) {
                ImageLoader.loadImage(activity, getChannelLogoUrl(channelDataModel), GenericTransitionOptions.with(R.anim.fade_in),
                        requestOption, imgChannelLogo);
            }

            ImageLoader.loadImage(activity, channelEvent.getPoster(), GenericTransitionOptions.with(R.anim.fade_in),
                    requestOption, eventPoster);
        }
    }

    /**
     * Reloads only when isRequiredToPause is set: it refreshes the guide when it is stale, takes
     * over channel info left by another screen, reloads the panels, observes the focused channel
     * and restarts the clock. The inactivity timer and both flags are reset on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Logger.e("SubscriptionActivity " + isRequiredToPause);
        if (isRequiredToPause) {
            long current = Calendar.getInstance().getTimeInMillis();
            long baseTime = EPGHelper.generateStartTime();
            // Minutes since the guide's base time. For example, a base of 20:00 and a current time
            // of 20:45 give 2,700,000 ms / 1000 / 60 = 45, which is above 30, so the grid is
            // refreshed.
            int diffInMinute = (int) (((current - baseTime) / 1000) / 60);
            Logger.e("SubscriptionActivity OnResume scrollingDistance=" + diffInMinute);

            if (diffInMinute > 30 && epgHelper != null) {
                epgHelper.updateEPGGrid();
            }

            // Cleared before any loading, because initializePlayer and the subscription-info
            // callback do nothing while it is true.
            isPause = false;

            try {
                // Channel info left in DataUtils replaces the stored player's channel and event
                // once, is cleared, and is followed by an offline refresh of both panels.
                ChannelInfo channelInfo = DataUtils.getInstance().getChannelInfo();
                if (channelInfo != null) {
                    if (AppPreferences.loadPlayer(activity) == 1) {
                        channelEvent1 = channelInfo.getChannelEvent();
                        channelDataModel1 = channelInfo.getChannelDataModel();
                        updateInfoWindow(channelDataModel1, channelEvent1);
                    } else if (AppPreferences.loadPlayer(activity) == 2) {
                        channelEvent = channelInfo.getChannelEvent();
                        channelDataModel = channelInfo.getChannelDataModel();
                        updateInfoWindow(channelDataModel, channelEvent);
                    }

                    DataUtils.getInstance().setChannelInfo(null);
                    updatePlayerInfoOffline();
                }

                isgetSubscriptionChannelCalled = false;
                Logger.e("SubscriptionActivity " + "channelDataModel=" + channelDataModel + ", channelEvent=" + channelEvent +
                        ", channelDataModel1=" + channelDataModel1 + ", channelEvent1=" + channelEvent1);
                // With both panels fully known, only the selected channel is posted and the panels
                // are rebuilt from the reply; otherwise the whole landing layout is fetched and
                // players are built.
                if (channelDataModel != null && channelEvent != null &&
                        channelDataModel1 != null && channelEvent1 != null) {
                    if (AppPreferences.loadPlayer(activity) == 1) {
                        Logger.e("SubscriptionActivity " + "getSubscriptionChannels() channelDataModel1=" + channelDataModel1 +
                                ", channelEvent1=" + channelEvent1);
                        getSubscriptionChannels(channelDataModel1);
                    } else if (AppPreferences.loadPlayer(activity) == 2) {
                        Logger.e("SubscriptionActivity " + "getSubscriptionChannels() channelDataModel=" + channelDataModel +
                                ", channelEvent=" + channelEvent);
                        getSubscriptionChannels(channelDataModel);
                    }
                } else {
                    Logger.e("SubscriptionActivity " + "getSubscription()");
                    getSubscription(true);
                }

            } catch (Exception e) {
                e.printStackTrace();
                Logger.e(e);
            }

            // Added on every reloading resume and removed in onPause, so only one observer is
            // active at a time.
            DataUtils.getInstance().getFocusedChannel().observe(this,

                    integer -> {
                        try {
                            Logger.e("EPG Focus---> getFocusedChannel()" + integer);
                            // null and -1 mean no channel to focus.
                            if (integer == null || integer == -1)
                                return;

                            boolean filter = false;
                            if (DataUtils.getInstance().getFilterStatus().getValue() != null)
                                filter = DataUtils.getInstance().getFilterStatus().getValue();

                            Logger.e("EPG Focus---> getFocusedChannel()" + filter);
                            // With a filter active the guide is rebuilt around the channel;
                            // otherwise focus just moves to it.
                            if (filter) {
                                epgHelper.showEPGGrid(true, integer);
                            } else {
                                epgHelper.resetEPGFocus(integer);
                            }

                        } catch (Exception e) {
                            Logger.e(e);
                            ExceptionHandler.recordException(e);
                        }
                    });

            getCurrentDateTime();
            startHandler();
        }

        startWatchHandler();

        isRequiredToPause = true;
        isPause = false;
    }

    /**
     * Reuses the scheduler when it exists; the clock first ticks one second after start, then
     * every second after the previous tick ends.
     */
    private void startHandler() {
        if (scheduledExecutorService == null) {
            scheduledExecutorService = Executors.newScheduledThreadPool(1);
        }
        scheduledExecutorService.scheduleWithFixedDelay(mUpdateClockTask, 1, 1, TimeUnit.SECONDS);

        if (epgHelper != null)
            epgHelper.startHandler();
    }

    /**
     * Highlights the stored panel, then asks the helper to show the guide around the given value;
     * the callers in this class pass channel ids. Failures are recorded rather than thrown.
     */
    private void showEPGGridAsSelectedPlayer(int channelNum) {
        Logger.e("EPG Focus---> showEPGGridAsSelectedPlayer()" + channelNum);
        try {
            highlightSelectedPlayer();
            epgHelper.showEPGGridAsSelectedPlayer(channelNum);

        } catch (Exception e) {
            Logger.e(e);
            ExceptionHandler.recordException(e);
        }
    }

    /**
     * Returns the stored channel with this id. If there is none, or the lookup throws, it returns
     * the first of all stored channels, and null only when no channels exist. For example, an
     * unknown id 501 with stored channels 7 and 9 returns channel 7.
     */
    private ChannelDataModel getSelectedChannelDataModel(int channelId) {
        try {
            ChannelDataModel channelDataModel = DbManager.getInstance().getChannelFromId(channelId);
            if (channelDataModel != null) {
                return channelDataModel;
            }
        } catch (Exception e) {
            Logger.e(e);
            ExceptionHandler.recordException(e);
        }

        ArrayList<ChannelDataModel> channelDataModelList = (ArrayList<ChannelDataModel>) DbManager.getInstance().getAllChannels();
        if (channelDataModelList.size() > 0) {
            return channelDataModelList.get(0);
        }
        return null;
    }

    /**
     * Releases and empties the players, resets the shared channel info, focused channel (to -1)
     * and filter status, opens LiveTVActivity in MODE 1 and finishes without the onPause release.
     */
    @Override
    public void handleOnBackPressed() {
        releasePlayer();
        removeAllPlayerViews();
        DataUtils.getInstance().setChannelInfo(null);
        DataUtils.getInstance().setChannelDataModel(-1);
        DataUtils.getInstance().setFilterStatus(false);
        Intent intent = new Intent(this, LiveTVActivity.class);
        intent.putExtra("MODE", 1);
        startActivity(intent);
        finishSubscriptionActivity();
    }

    // Rounds the given time up to the next half hour
    private long generateResetTime(long date) {
        // Seconds and milliseconds are kept. For example, 10:42:15 has minute 42, so the hour goes
        // up by one and the minute becomes 0, giving 11:00:15; 10:12:15 gives 10:30:15, and
        // exactly 10:30 gives 11:00.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        int min = calendar.get(Calendar.MINUTE);
        if (min >= 30 && min <= 59) {
            calendar.add(Calendar.HOUR_OF_DAY, 1);
            calendar.set(Calendar.MINUTE, 0);
        } else {
            calendar.set(Calendar.MINUTE, 30);
        }
        return calendar.getTimeInMillis();
    }

    private void clearOldFrame(PlayerView mPlayerView) {
        // The black background covers the surface after release until resetFrame makes it
        // transparent on the next ready state.
        mPlayerView.getVideoSurfaceView().setBackgroundColor(Color.parseColor("#000000"));
    }

    private void resetFrame(PlayerView mPlayerView) {
        mPlayerView.getVideoSurfaceView().setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Handles screen-off, player pause and EPG update broadcasts and refreshes both player panels.
     */
    public class EPGDataReceiver extends BroadcastReceiver {
        /**
         * Screen off closes the still-watching dialog and releases the players without marking the
         * screen paused. The player pause action also stops the timer and sets both flags, so
         * onPause and onResume treat the next cycle as a full pause. The screen-on action matches
         * no branch and does nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d("Received =>" + intent.getAction() + "currentActivity=" + MyApplication.getCurrentActivityName());
            if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {
                if (watchFeatureHelper != null) {
                    watchFeatureHelper.closeDialog();
                }
                releasePlayer();
            } else if (intent.getAction().equals("ACTION_EPG_PLAYER_PAUSE")) {
                watchFeatureHelper.stopHandlers();
                isRequiredToPause = true;
                isPause = true;
                releasePlayer();
            } else if (intent.getAction().equals("ACTION_EPG_CHANGED")) {
                try {
                    // A result other than "success" only shows the broadcast's message and leaves
                    // the panels as they are.
                    if (!intent.getStringExtra("result").equals("success")) {
                        activity.showMessageToUser(intent.getStringExtra("message"));
                        return;
                    }
                    try {
                        if (channelDataModel1 != null) {
                            // A channel that no longer exists in the database is marked
                            // unsubscribed and its panel is stopped and covered by the overlay.
                            ChannelDataModel newChannelDataModel = DbManager.getInstance().getChannelFromId(channelDataModel1.getChannelId());
                            if (newChannelDataModel == null) {
                                channelDataModel1.setSubscribed("false");
                                nfContainer1.setVisibility(View.VISIBLE);
                                nfChannelName1.setText(channelDataModel1.getChannelName());
                                nfChannelSubscribed1.setText(R.string.not_subscribed_msg);
                                loading1.setVisibility(View.GONE);
                                mPlayer1.stop();
                                mPlayer1.clearMediaItems();
                            } else {
                                StreamDataModel newStreamData = activity.getStreamData(channelDataModel1.getChannelId());
                                Logger.e("TopNav > Subscription > Player 1 > EPG Update Received -> Old Value " + channelDataModel1 + " New Value={" + newChannelDataModel + " Stream Data=" + newStreamData + "}");
                                // When the subscribed flag and the stream URL are unchanged, only
                                // the panel title is refreshed; any change adopts the new model
                                // and rebuilds or blocks playback.
                                if (newChannelDataModel.getSubscribed().equals(channelDataModel1.getSubscribed()) && newStreamData.getStream_url().equals(channelDataModel1.getPlaybackUrl())) {
                                    try {
                                        ChannelEvent currentEvent = DbManager.getInstance().getCurrentEvent(newChannelDataModel.getChannelId(), Calendar.getInstance().getTimeInMillis());
                                        Logger.e("TopNav > Subscription > Player 1 > EPG Update Received ->New Value=" + currentEvent);
                                        // Only events with a positive id update the title.
                                        if (currentEvent.getEventId() > 0) {
                                            Logger.e("TopNav > Subscription > Player 1 > EPG Update Received Showing updated event ->New Value=" + currentEvent);
                                            setVideoTitlePlayer1(newChannelDataModel, currentEvent.getTitle(), currentEvent.getDescription());
                                        }
                                    } catch (Exception e) {
                                        Logger.e(e);
                                    }
                                } else {
                                    try {
                                        channelDataModel1 = newChannelDataModel;
                                        videoUrl = getEdgeCacheUrl(newStreamData);
                                        if (channelDataModel1.getSubscribed().equalsIgnoreCase("false")) {
                                            nfContainer1.setVisibility(View.VISIBLE);
                                            nfChannelName1.setText(channelDataModel1.getChannelName());
                                            nfChannelSubscribed1.setText(R.string.not_subscribed_msg);
                                            loading1.setVisibility(View.GONE);
                                            mPlayer1.stop();
                                            mPlayer1.clearMediaItems();
                                        } else {
                                            nfContainer1.setVisibility(View.GONE);
                                            nfChannelName1.setText("");
                                            nfChannelSubscribed1.setText(R.string.not_subscribed_msg);
                                            // The loader is shown before the player is rebuilt for
                                            // the new stream.
                                            loading1.setVisibility(View.VISIBLE);
                                            mPlayer1.stop();
                                            mPlayer1.clearMediaItems();
                                            channelDataModel1.setPlayback_url(getEdgeCacheUrl(newStreamData));
                                            initializePlayer(mPlayer1, mPlayerView1, loading1, player1Volume, channelDataModel1.getChannelId(), channelDataModel1.getChannelName());
                                        }
                                    } catch (Exception e) {
                                        Logger.e(e);
                                    }
                                }
                            }
                        }
                        // Player 2 goes through the same checks with its own fields.
                        if (channelDataModel != null) {
                            ChannelDataModel newChannelDataModel = DbManager.getInstance().getChannelFromId(channelDataModel.getChannelId());
                            if (newChannelDataModel == null) {
                                channelDataModel.setSubscribed("false");
                                nfContainer2.setVisibility(View.VISIBLE);
                                nfChannelName2.setText(channelDataModel.getChannelName());
                                nfChannelSubscribed2.setText(R.string.not_subscribed_msg);
                                loading2.setVisibility(View.GONE);
                                mPlayer2.stop();
                                mPlayer2.clearMediaItems();
                            } else {
                                StreamDataModel newStreamData = activity.getStreamData(channelDataModel.getChannelId());
                                Logger.e("TopNav > Subscription > Player 2 > EPG Update Received -> Old Value " + channelDataModel + " New Value={" + newChannelDataModel + " Stream Data=" + newStreamData + "}");
                                if (newChannelDataModel.getSubscribed().equals(channelDataModel.getSubscribed()) && newStreamData.getStream_url().equals(channelDataModel.getPlaybackUrl())) {
                                    try {
                                        ChannelEvent currentEvent = DbManager.getInstance().getCurrentEvent(newChannelDataModel.getChannelId(), Calendar.getInstance().getTimeInMillis());
                                        Logger.e("TopNav > Subscription > Player 2 > EPG Update Received ->New Value=" + currentEvent);
                                        if (currentEvent.getEventId() > 0) {
                                            Logger.e("TopNav > Subscription > Player 2 > EPG Update Received Showing updated event ->New Value=" + currentEvent);
                                            setVideoTitlePlayer2(newChannelDataModel, currentEvent.getTitle(), currentEvent.getDescription());
                                        }
                                    } catch (Exception e) {
                                        Logger.e(e);
                                    }
                                } else {
                                    try {
                                        channelDataModel = newChannelDataModel;
                                        videoUrl1 = getEdgeCacheUrl(newStreamData);
                                        if (channelDataModel.getSubscribed().equalsIgnoreCase("false")) {
                                            nfContainer2.setVisibility(View.VISIBLE);
                                            nfChannelName2.setText(channelDataModel.getChannelName());
                                            nfChannelSubscribed2.setText(R.string.not_subscribed_msg);
                                            loading2.setVisibility(View.GONE);
                                            mPlayer2.stop();
                                            mPlayer2.clearMediaItems();
                                        } else {
                                            nfContainer2.setVisibility(View.GONE);
                                            nfChannelName2.setText("");
                                            nfChannelSubscribed2.setText(R.string.not_subscribed_msg);
                                            loading2.setVisibility(View.VISIBLE);
                                            mPlayer2.stop();
                                            mPlayer2.clearMediaItems();
                                            channelDataModel.setPlayback_url(getEdgeCacheUrl(newStreamData));
                                            initializePlayer(mPlayer2, mPlayerView2, loading2, player2Volume, channelDataModel.getChannelId(), channelDataModel.getChannelName());
                                        }
                                    } catch (Exception e) {
                                        Logger.e(e);
                                    }
                                }
                            }
                        }
                        try {
                            Logger.e(intent.getAction() + " SubscriptionActivity Updating EPG");
                            // A missing extra counts as false; the guide is redrawn around the
                            // current event's channel, or -1 when there is no current event.
                            is4HoursEPGDownloaded = intent.getBooleanExtra("is4HoursEPGDownloaded", false);
                            epgHelper.setIs4HoursEPGDownloaded(is4HoursEPGDownloaded);
                            epgHelper.showEPGGrid(false, currentEvent != null ? currentEvent.getChannelId() : -1);
                        } catch (Exception e) {
                            Logger.e(e);
                        }
                    } catch (Exception e) {
                        ExceptionHandler.recordException(e);
                    }
                } catch (Exception e) {
                    Logger.e(e);
                }
            }
        }
    }

}
