/*
 * Full-screen TV player screen: it reads a playlist and a starting item from the launching intent,
 * builds a Media3 ExoPlayer and plays either a subscription item (mode 4) or an EPG channel (modes
 * 5 and 6) through the two play() overloads. Time-shift is kept in two shared offsets, rewindTime
 * and pauseTime. The seek, pause and play buttons change these offsets, then postCatchUp asks the
 * server for a catch-up stream URL, loads it and refreshes the programme details. A one-second
 * timer, a scheduled clock task and a ten-second EPG check keep the position label, seek bar and
 * current programme in line with wall-clock time minus those offsets. Remote keys pass through
 * dispatchKeyEvent and a shared key listener to show or hide the controller, change channel and
 * submit typed channel numbers. onPause releases the player and onResume rebuilds it and plays
 * again, while broadcast receivers handle EPG refreshes, pause requests, screen-off and style
 * downloads.
 */
package com.welvetro.access.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.util.DebugTextViewHelper;
import androidx.media3.exoplayer.util.EventLogger;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.welvetro.access.BuildConfig;
import com.welvetro.access.ImageLoader;
import com.welvetro.access.R;
import com.welvetro.access.TrackSelectionDialog;
import com.welvetro.access.comman.DataUtils;
import com.welvetro.access.comman.ExceptionHandler;
import com.welvetro.access.comman.ExoPlayUtils;
import com.welvetro.access.comman.Loader;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.comman.MultiShotClickListener;
import com.welvetro.access.comman.MyApplication;
import com.welvetro.access.comman.OneShotClickListener;
import com.welvetro.access.comman.OverlayAnimation;
import com.welvetro.access.comman.PlayProtectedFeatureHelper;
import com.welvetro.access.comman.PlayerErrorHandler;
import com.welvetro.access.comman.PlayerErrorMessageProvider;
import com.welvetro.access.comman.PlayerRecoveryCallback;
import com.welvetro.access.comman.SearchChannelNumberHelper;
import com.welvetro.access.comman.StillWatchFeatureHelper;
import com.welvetro.access.comman.ToggleButtonBase;
import com.welvetro.access.database.DbManager;
import com.welvetro.access.fragment.YFFragment;
import com.welvetro.access.model.catchup.CatchUpDataPojo;
import com.welvetro.access.model.epg.ChannelDataModel;
import com.welvetro.access.model.epg.ChannelEvent;
import com.welvetro.access.model.epg.ChannelInfo;
import com.welvetro.access.model.epg.StreamDataModel;
import com.welvetro.access.model.playlist.PlaylistChannel;
import com.welvetro.access.model.provisioning.ProvisioningModel;
import com.welvetro.access.model.style.StyleButtons;
import com.welvetro.access.model.style.StyleVideoPlayer;
import com.welvetro.access.model.subscription.SubscriptionChannel;
import com.welvetro.access.multiplayer.MultiPlayerActivity;
import com.welvetro.access.network.APIClient;
import com.welvetro.access.network.APIInterface;
import com.welvetro.access.preference.AppPreferences;
import com.welvetro.access.utils.ClosedCaptionStyleHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;

public class FullScreenEPGPlayerActivity extends MasterActivity implements PlayerRecoveryCallback {

    /**
     * Seek steps in milliseconds: 30 s for rewind and forward, 5 min for the second rewind button
     * and one hour for the previous button. checkRewindMaxLimit caps the total rewind at four hour
     * steps, that is 14,400,000 ms.
     */
    private final int REWIND_FORWARD_30_SEC = 30 * 1000;
    private final int REWIND_5_M = 5 * 60 * 1000;
    private final int REWIND_1_HOURS = 60*60*1000;
    /**
     * Delay before play() reports the channel as last watched through updateChannels. Each play()
     * first clears any report still waiting, so during fast channel changes only a channel that
     * stays on screen for 5 s is reported.
     */
    private final int LAST_WATCH_CHANNEL_DELAY = 5000;
    /**
     * Auto-hide delay for the custom controller. While the controller is shown, each key press in
     * onKeyListener cancels the pending hide and posts it again with this delay.
     */
    private final int CONTROLLER_VISIBILITY_DELAY = 10000;
    private final Handler mLastWatchChannelHandler = new Handler();
    /**
     * Holds the pending controller-hide task, so removeCallbacksAndMessages(null) on this handler
     * cancels auto-hide.
     */
    private final Handler controllerVisibilityHandler = new Handler(Looper.getMainLooper());
    /**
     * Scheduled once a second from onResume to refresh the wall-clock label; it stops when onPause
     * shuts the executor down.
     */
    private final Runnable mUpdateClockTask = () -> getCurrentDateTime();
    private final RefreshEPGData refreshEPGData = new RefreshEPGData();
    /**
     * Restarted by startHandler on each dispatched key and in onResume, and stopped in onPause.
     * Its no-input callback, set in onCreate, leaves the screen through handleOnBackPressed.
     */
    private final StillWatchFeatureHelper watchFeatureHelper = new StillWatchFeatureHelper(this);
    private final StyleReceiver receiver = new StyleReceiver();
    /**
     * Cleared with the player in releasePlayer.
     */
    private DefaultTrackSelector mTrackSelector;
    private ExoPlayer mPlayer;
    private PlayerView mPlayerView;
    private LinearLayout mControllerView;
    /**
     * Shows the channel digits typed on the remote. onKeyListener and dispatchKeyEvent treat a
     * non-empty text as a pending channel search for the OK key.
     */
    private TextView mTxtChannelChanger;
    /**
     * Playlist position of the starting item: the INDEX extra in mode 4, or in modes 5 and 6 the
     * channel's position found in the playlist.
     */
    int currentTrackIndex;
    private Loader loading;
    private OverlayAnimation overlayAnimation;
    private DebugTextViewHelper debugViewHelper;
    private TextView mDebugTextView;
    private TextView exo_current_time;
    private TextView exo_title;
    private TextView exo_number, exo_description, exo_timeslot;
    public TextView mStreamingType;
    private ImageView exo_poster;
    private TextView exo_position;
    private TextView exo_duration;

    private TextView event_subscribed;
    private SeekBar mSeekbar;
    /**
     * Custom controller buttons. The seek buttons are enabled and disabled by updateForwardButton
     * and checkRewindMaxLimit, and their click listeners are bound again on every updateMetaData
     * call.
     */
    protected ToggleButtonBase mExoPlay, mExoPause, mExoRewind, mExoRewind5M, mExoForward, mExoPrevious, mExoLive, mExoCC, mExoCCStyle, mExoMultiPlayer, mExoLock, mExoInformation, mExoSettings;
    /**
     * Channel list used for up/down zapping and number search. configureData takes it from
     * SubscriptionActivity.subscriptionPlaylist, or builds it from the database when that is null,
     * and RefreshEPGData replaces it after an EPG refresh.
     */
    public PlaylistChannel mPlaylistChannel;
    /**
     * Channel now playing. play() replaces it after saving its id in previousChannelId, and
     * RefreshEPGData swaps in the fresh database copy when the subscription or the stream URL
     * changes.
     */
    private ChannelDataModel mChannelDataModel;
    /**
     * Programme shown in the info area. Back navigation passes it on to the next screen.
     */
    private ChannelEvent mChannelEvent;
    private SubscriptionChannel mSubscriptionParent;
    private SubtitleView subtitleView;
    private ClosedCaptionStyleHelper closedCaptionStyleHelper;
    /**
     * Shared key handler attached to the player view and the controller buttons. It handles back,
     * shows the controller on the first key, restarts the auto-hide, and in modes 5 and 6 changes
     * channel with the up/down keys.
     */
    private final View.OnKeyListener onKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                int keyCode1 = event.getKeyCode();
                if (keyCode1 == KeyEvent.KEYCODE_BACK) {
                    // Back first closes a visible controller and consumes the key. With the
                    // controller hidden it returns false, so the activity's back handling runs.
                    if (isControllerVisible()) {
                        hideController();
                        return true;
                    }
                    return false;

                }
                //when controller is not visible, then show controller
                if (!isControllerVisible()) {
                    showController();
                    // The first key only reveals the controller and is consumed. The exception is
                    // a key that SearchChannelNumberHelper.isChannelNumberInput accepts: it
                    // returns false so the digit goes on into the channel search.
                    return !SearchChannelNumberHelper.isChannelNumberInput(event.getKeyCode());
                }
                // Any later key while the controller is shown pushes the auto-hide back by another
                // CONTROLLER_VISIBILITY_DELAY.
                controllerVisibilityHandler.removeCallbacksAndMessages(null);
                setControllerVisibility(CONTROLLER_VISIBILITY_DELAY);
                if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP
                        || event.getKeyCode() == KeyEvent.KEYCODE_CHANNEL_UP) {
                    // Mode 4 plays a single subscription item with no channel list to step
                    // through, so up and down only show a message.
                    if (mode == 4) {
                        showMessageToUser(R.string.no_data_found);
                    } else if (mode == 5 || mode == 6) {
                        if (mPlaylistChannel.size() > 0) {
                            // Changing channel hides Live and clears both offsets, so the next
                            // channel starts at the live edge.
                            showLiveButton(View.INVISIBLE);
                            rewindTime = 0;
                            pauseTime = 0;
                            ChannelDataModel mChannelDataModel = mPlaylistChannel.next();
                            play(mChannelDataModel, "KEYCODE_DPAD_UP or KEYCODE_CHANNEL_UP (keycode=" + event.getKeyCode() + ")  button clicked");
                            return true;
                        }
                    }
                    // Returns false when no channel changed, so the key goes on to default
                    // handling such as focus movement.
                    return false;
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN
                        || event.getKeyCode() == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                    if (mode == 4) {
                        showMessageToUser(R.string.no_data_found);
                    } else if (mode == 5 || mode == 6) {
                        if (mPlaylistChannel.size() > 0) {
                            showLiveButton(View.INVISIBLE);
                            rewindTime = 0;
                            pauseTime = 0;
                            ChannelDataModel mChannelDataModel = mPlaylistChannel.previous();
                            play(mChannelDataModel, "KEYCODE_CHANNEL_DOWN or KEYCODE_DPAD_DOWN (keycode=" + event.getKeyCode() + ") button clicked");
                            return true;
                        }
                    }
                    return false;
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
                        &&
                        mTxtChannelChanger.getText().length() > 0) {
                    // OK while channel digits are pending submits them as a channel search and
                    // does not click the focused button.
                    return handleOKForChannelSearch();
                }
            }
            return false;
        }
    };
    /**
     * Playback mode read from the MODE extra on the background thread in configureData. 4 uses
     * mSubscriptionParent, while 5 and 6 use mChannelDataModel.
     */
    int mode;
    /**
     * Start and end of the current programme in epoch milliseconds, as {start, end}. setProgress
     * sets it, and it stays null until the first programme is loaded.
     */
    private long[] timings;
    /**
     * Runs every 10 s once onResume schedules it. If now falls outside the programme window, whose
     * end is pushed later by both offsets, it reloads the programme details with updateMetaData on
     * the UI thread.
     */
    private final Runnable mUpdateEPG = new Runnable() {
        @Override
        public void run() {
            if (timings != null && timings.length > 0) {
                runOnUiThread(() -> {
                    try {
                        Date start = new Date(timings[0]);
                        Date end = new Date(timings[1]);

                        boolean isBetween = isNowBetweenDateTime(start, updateEndTime(end));
                        if (!isBetween) {
                            updateMetaData();
                        }
                    } catch (Exception e) {
                        Logger.e(e);
                    }
                });
            }
        }
    };
    /**
     * Created in onResume for the clock and EPG tasks. onPause shuts it down and sets it to null.
     */
    private ScheduledExecutorService scheduledExecutorService = null;
    /**
     * Set by the pause button and cleared by play. While it is true, the timer adds to pauseTime
     * instead of restarting playback, and STATE_READY does not call setPlayPause.
     */
    private boolean isPauseManually = false;
    private PlayerErrorHandler playerErrorHandler;

    private SearchChannelNumberHelper searchChannelNumberHelper;
    private ExoPlayUtils exoPlayUtils;
    private Date startDate;
    private Date endDate;
    /**
     * Id of the channel played before the current one. handleLastChannel replaces it with the
     * stored PreviousPlayedChannelId preference when that preference is non-empty. The value -1
     * means none.
     */
    private int previousChannelId = -1;
    /**
     * Non-null while the one-second timer loop runs. The loop sets it to null when totalDelay runs
     * out, so startTimer can start a new loop; onDestroy also clears it to stop the loop.
     */
    private Handler mHandlerTimer = null;
    /**
     * Screen the player was opened from, taken from COMEFROM or from the parent extra.
     * handleOnBackPressed uses it to choose where back goes, and the multiview intent passes it
     * on.
     */
    private String parentScreen = "";
    /**
     * Milliseconds left until the programme end, measured from the shifted playhead. setProgress
     * sets it, and each timer tick takes 1000 off it.
     */
    private long totalDelay = 0;
    private boolean isShowingTrackSelectionDialog = false;
    /**
     * Milliseconds behind live picked with the seek buttons. The timer shows now minus rewindTime
     * minus pauseTime as the playhead.
     */
    protected long rewindTime = 0L;
    /**
     * Milliseconds spent in manual pause: the timer adds 1000 each tick while isPauseManually is
     * true. The seek and play handlers add it to rewindTime before asking for catch-up.
     */
    private long pauseTime = 0L;
    private boolean mControllerLocked = false;
    /**
     * Closed-caption preference, loaded from KEY_CLOSED_CAPTION_FLAG in onCreate and saved again
     * whenever the CC or CC-style buttons change it.
     */
    private boolean ccClick = false;
    private boolean debugClick = false;

    /**
     * True after onPause or onDestroy. Both play() overloads return at once while it is set, so a
     * play posted by configureData cannot start a player after the screen has paused. onResume
     * clears it.
     */
    private boolean onStopCalled = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onStopCalled = false;
        overlayAnimation = new OverlayAnimation();
        playerErrorHandler = new PlayerErrorHandler(this);
        setContentView(R.layout.full_screen_epg_player_activity);
        generateScreenOpen("Player", getClass().getSimpleName());
        // One receiver instance is registered for four actions. RefreshEPGData tells them apart by
        // intent.getAction().
        registerBroadcastReceiver(this, refreshEPGData, new IntentFilter("ACTION_EPG_CHANGED"));
        registerBroadcastReceiver(this, refreshEPGData, new IntentFilter("ACTION_EPG_PLAYER_PAUSE"));
        registerBroadcastReceiver(this, refreshEPGData, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        registerBroadcastReceiver(this, refreshEPGData, new IntentFilter(Intent.ACTION_SCREEN_ON));
        registerBroadcastReceiver(this, receiver, new IntentFilter("com.welvetro.access.styleDownloaded"));
        getWindow().setBackgroundDrawableResource(R.color.colorBlack);
        exoPlayUtils = new ExoPlayUtils(activity);
        searchChannelNumberHelper = new SearchChannelNumberHelper() {
            @Override
            public void searchChannel(int channelNo) {
                mTxtChannelChanger.animate().alpha(0f).setDuration(300);
                mTxtChannelChanger.setText("");

                // A five-digit number is a special code and is passed to handleSpecialCode instead
                // of being looked up. For example 12345 goes to handleSpecialCode, while 101 is
                // searched in the playlist.
                if (("" + channelNo).length() == 5) {
                    // Special Code
                    handleSpecialCode(channelNo);
                    return;
                }

                try {
                    ChannelDataModel mChannel = mPlaylistChannel.selectedChannel("" + channelNo);

                    if (mChannel == null) {
                        showMessageToUser(String.format(Locale.ENGLISH, getString(R.string.channel_not_found), "" + channelNo));
                        return;
                    }

                    // The subscribed flag is a string, and only "true" in any letter case counts
                    // as subscribed.
                    boolean issubscribed = mChannel.getSubscribed().equalsIgnoreCase("true");

                    if (!issubscribed) {
                        showMessageToUser(String.format(Locale.ENGLISH, getString(R.string.channel_not_subscribed), "" + channelNo));
                        return;
                    }
                    showLiveButton(View.INVISIBLE);
                    rewindTime = 0;
                    pauseTime = 0;
                    // Moves the playlist cursor to the searched channel, so later up/down keys
                    // step from there.
                    mPlaylistChannel.setCurrentIndex("" + channelNo);
                    play(mChannel, "Search channel with channel num = " + channelNo);
                } catch (Exception e) {
                    e.printStackTrace();
                    showMessageToUser(String.format(Locale.ENGLISH, getString(R.string.channel_not_found), "" + channelNo));
                }
            }
        };
        // mTxtChannelChanger has not been assigned yet at this point. The helper is given the view
        // again after Init in the call below.
        setSearchChannelNumberHelper(searchChannelNumberHelper, mTxtChannelChanger);


        // Read before Init and the player are built, so onRenderedFirstFrame can turn captions on
        // at once for a saved preference.
        ccClick = AppPreferences.getBoolean(activity, "KEY_CLOSED_CAPTION_FLAG");
        // Order matters. Init finds the views, configureData reads the intent and starts playback
        // in the background, and setData attaches the key listeners to the views Init found.
        Init();
        searchChannelNumberHelper.setmTxtChannelChanger(mTxtChannelChanger);
        configureData();
        setData();


        // Only the no-input case acts: the screen is left as if back were pressed.
        watchFeatureHelper.setStillWatchFeatureListener(new StillWatchFeatureHelper.StillWatchFeatureListener() {
            @Override
            public void onStillWatching() {
                // No actions
            }
            @Override
            public void onNoUserInput() {
                Logger.e("No Input from user - FullScreenEPGPlayerActivity ");
                handleOnBackPressed();
            }
        });

    }

    private void startHandler() {
        watchFeatureHelper.startHandler();
    }
    /**
     * Jumps to the previously played channel. A non-empty PreviousPlayedChannelId preference is
     * parsed and replaces previousChannelId, and the channel is loaded from the database and
     * played unless it is the current one. For example, with the preference "42" and channel 17
     * playing, channel 42 starts, and play() then stores 17 as previousChannelId.
     */
    private void handleLastChannel() {
        String previousChannel = AppPreferences.getPrefs(activity, "PreviousPlayedChannelId");
        Logger.e("handleLastChannel --> "+previousChannelId+" previousChannel = "+previousChannel+" CurrentChannel:"+mChannelDataModel);
        if(!previousChannel.isEmpty()){
            int previousPlayedChannelId =Integer.parseInt(previousChannel);
            previousChannelId = previousPlayedChannelId;
        }
        //Here added logic to avoid restarting current channel
        if(previousChannelId!=-1
                && mChannelDataModel!=null
                && previousChannelId!=mChannelDataModel.getChannelId()){
            ChannelDataModel channelDataModel = DbManager.getInstance().getChannelFromId(previousChannelId);
            play(channelDataModel,"LastChannelPlay");
        }
    }
    /**
     * Sees every key before any view. It restarts the still-watching timer, then handles key code
     * 229 and the media and caption keys itself, clicking the matching controller button after
     * making sure the controller is shown. Those branches return without calling
     * super.dispatchKeyEvent, so the view key listeners never receive those keys; all other keys
     * go to super.
     */
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        startHandler();
        // Key code 229 on press shows the controller if needed and switches to the last channel;
        // the event is consumed.
        if (event.getKeyCode() == 229
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (!isControllerVisible()) {
                showController();
            }
            handleLastChannel();
            return true;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (!isControllerVisible()) {
                showController();
            }

            // The click only happens when the button is enabled. updateForwardButton enables it
            // only while rewindTime plus pauseTime is above zero.
            if(!mExoForward.isDisabled()) {
                mExoForward.performClick();
            }
            return false;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                && event.getAction() == KeyEvent.ACTION_DOWN) {

            if (!isControllerVisible()) {
                showController();
            }

            // Clicks whichever of play or pause is on screen, so one key toggles between them.
            if (mExoPlay.isShown()) {
                mExoPlay.performClick();
            } else if (mExoPause.isShown()) {
                mExoPause.performClick();
            }
            return false;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_REWIND
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (!isControllerVisible()) {
                showController();
            }

            if(!mExoRewind.isDisabled()) {
                mExoRewind.performClick();
            }
            return false;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_CAPTIONS
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (!isControllerVisible()) {
                showController();
            }
            mExoCC.performClick();
            return false;
        } else if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
                && mTxtChannelChanger.getText().length() > 0){
            return handleOKForChannelSearch();
        } else {
            return super.dispatchKeyEvent(event);
        }
    }
    /**
     * Starts the one-second tick loop unless one is already running. Each tick waits while the
     * player is missing or the spinner is shown, counts manual pause time, restarts a stalled
     * player, and updates the shifted position label and the seek bar. The loop ends once
     * totalDelay reaches zero.
     */
    private void startTimer() {

        if (mHandlerTimer == null) {

            mHandlerTimer = new Handler();

            final Runnable r = new Runnable() {

                public void run() {

                    // onDestroy sets mHandlerTimer to null, and this check then ends a tick that
                    // was already queued.
                    if (mHandlerTimer == null) return;
                    if (mPlayer == null) {
                        mHandlerTimer.postDelayed(this, 1000L);
                        return;
                    }
                    if (loading.isShown()) {
                        mHandlerTimer.postDelayed(this, 1000L);
                        return;
                    }

                    // A player that is not playing is restarted unless the user paused it. In that
                    // case the tick only adds one second to pauseTime, so the playhead falls
                    // further behind live.
                    if (!mPlayer.isPlaying()) {
                        if (isPauseManually) {
                            pauseTime = pauseTime + 1000L;
                            mHandlerTimer.postDelayed(this, 1000L);
                            return;
                        }
                        try {
                            mPlayer.play();
                        } catch (Exception e) {
                            Logger.e(e);
                        }
                    }

                    // 12-hour clock with no AM/PM marker, matching the end-time label.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm:ss", Locale.ENGLISH);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(calendar.getTimeInMillis() - rewindTime - pauseTime);

                    exo_position.setText(simpleDateFormat.format(calendar.getTime()));

                    getCurrentDateTime();
                    if (timings != null) {
                        calendar = Calendar.getInstance();
                        // Seek bar percent of the programme reached by the shifted playhead. For
                        // example, for a 20:00–21:00 programme at 20:45 with a 15-minute rewind:
                        // 30 min × 100 / 60 min = 50.
                        long progressTime = calendar.getTimeInMillis() - rewindTime - pauseTime - timings[0];
                        long totalTime = timings[1] - timings[0];
                        int progress = (int) (progressTime * 100 / totalTime);
                        mSeekbar.setProgress(progress);
                        // totalDelay is counted down only while programme timings exist, so
                        // without them the loop stops at its first tick.
                        totalDelay = totalDelay - 1000L;
                    }
                    if (totalDelay > 0) {
                        mHandlerTimer.postDelayed(this, 1000L);
                    } else {
                        // Clearing the handler lets a later startTimer call, such as one from
                        // loadEvent or from STATE_READY, start a fresh loop.
                        mHandlerTimer = null;
                    }

                }
            };
            mHandlerTimer.postDelayed(r, 1000L);
        }
    }
    private void getCurrentDateTime() {
        Calendar calendar = Calendar.getInstance();
        // 12-hour time with an AM/PM marker, e.g. "08:45 PM", in the English locale whatever the
        // device language.
        DateFormat df = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        exo_current_time.setText(df.format(calendar.getTime()));
        exo_current_time.setTypeface(getFont());
    }

    /**
     * Posts the auto-hide on controllerVisibilityHandler. When it fires it hides the controller
     * and gives focus back to the player view, so the next key reaches onKeyListener and shows the
     * controller again.
     */
    private void setControllerVisibility(int delay) {
        controllerVisibilityHandler.postDelayed(
                () -> {
                    View fullScreenEPGController = findViewById(R.id.fullScreenEPGController);
                    Logger.e("setControllerVisibility -> "+fullScreenEPGController.isShown());
                    fullScreenEPGController.setVisibility(View.GONE);
                    mPlayerView.requestFocus();
                }
                , delay);
    }

    /**
     * Multiview is offered when the stored player count is above one. For example "4" gives true
     * and "1" gives false.
     */
    private boolean isMultiViewSupported() {
        int multiView = Integer.parseInt(AppPreferences.getMultiPlayerCount(activity));
        return multiView > 1;
    }

    /**
     * Hides the caption-style panel, cancels any pending hide, shows the controller and focuses
     * the multiview button, or CC when multiview is off. It then refreshes which seek buttons are
     * enabled and schedules the auto-hide.
     */
    private void showController() {

        findViewById(R.id.linearSubtitle).setVisibility(View.GONE);
        View fullScreenEPGController = findViewById(R.id.fullScreenEPGController);
        Logger.e("showController -> "+fullScreenEPGController.isShown());
        controllerVisibilityHandler.removeCallbacksAndMessages(null);
        fullScreenEPGController.setVisibility(View.VISIBLE);
        findViewById(R.id.controller).setVisibility(View.VISIBLE);

        if (isMultiViewSupported()) {
            mExoMultiPlayer.requestFocusFromTouch();
            mExoMultiPlayer.requestFocus();
        } else {
            mExoCC.requestFocusFromTouch();
            mExoCC.requestFocus();
        }

        updateForwardButton();
        setControllerVisibility(CONTROLLER_VISIBILITY_DELAY);
    }

    private void hideController() {
        View fullScreenEPGController = findViewById(R.id.fullScreenEPGController);
        Logger.e("hideController -> "+fullScreenEPGController.isShown());
        controllerVisibilityHandler.removeCallbacksAndMessages(null);
        fullScreenEPGController.setVisibility(View.GONE);
    }

    /**
     * isShown is true only when the view and all of its ancestors are visible.
     */
    private boolean isControllerVisible() {
        View fullScreenEPGController = findViewById(R.id.fullScreenEPGController);
        return fullScreenEPGController.isShown();
    }
    /**
     * Finds the views and sets up the player view. The built-in controller is turned off, so the
     * layout's fullScreenEPGController acts as the controller. Captions go to a separate
     * subtitleView through ClosedCaptionStyleHelper instead of the player view's own subtitle
     * view.
     */
    private void Init() {

        mPlayerView = findViewById(R.id.player_view);
        mPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        mPlayerView.setUseController(false);
        mPlayerView.setControllerShowTimeoutMs(CONTROLLER_VISIBILITY_DELAY);
        mPlayerView.setControllerAutoShow(true);
        mPlayerView.setErrorMessageProvider(new PlayerErrorMessageProvider(activity, "FullScreenEPGPlayer"));
        mTxtChannelChanger = findViewById(R.id.txtChannelChanger);

        mControllerView = findViewById(R.id.controllerView);

        loading = findViewById(R.id.loading);

        mSeekbar = findViewById(R.id.exo_seekbar);


        Logger.e("OverlayAnimation => " + overlayAnimation + " View=> " + findViewById(R.id.playerRoot));

        overlayAnimation.init(findViewById(R.id.playerRoot));

        mDebugTextView = findViewById(R.id.debugTextView);
        exo_current_time = findViewById(R.id.exo_current_time);
        exo_title = findViewById(R.id.player_title);
        exo_number = findViewById(R.id.player_number);
        exo_timeslot = findViewById(R.id.player_timeslot);
        exo_description = findViewById(R.id.player_description);

        exo_poster = findViewById(R.id.player_logo);

        exo_position = findViewById(R.id.exo_start);
        exo_duration = findViewById(R.id.exo_end);
        event_subscribed = findViewById(R.id.event_subscribed);

        mExoPlay = findViewById(R.id.play);
        mExoPause = findViewById(R.id.pause);
        mExoRewind =  findViewById(R.id.exo_rewind);
        mExoRewind5M = findViewById(R.id.exo_rewind5M);
        mExoForward = findViewById(R.id.exo_fforward);
        mExoPrevious = findViewById(R.id.exo_previous);
        mExoLive =  findViewById(R.id.exo_live);
        mExoCC =  findViewById(R.id.exo_caption);
        mExoCCStyle =  findViewById(R.id.exo_captionStyle);
        mExoMultiPlayer =  findViewById(R.id.exo_multiplayer);
        mExoMultiPlayer.setVisibility(isMultiViewSupported() ? View.VISIBLE : View.GONE);
        mExoLock =  findViewById(R.id.exo_lock);
        mExoSettings =  findViewById(R.id.settings);
        mExoInformation =  findViewById(R.id.exo_information);
        mStreamingType = findViewById(R.id.player_streaming_type);
        subtitleView = findViewById(R.id.subtitle);
        // The player view's own subtitles are hidden. onCues passes cues to
        // closedCaptionStyleHelper, which draws them with the user's style.
        mPlayerView.getSubtitleView().setVisibility(View.GONE);
        findViewById(R.id.linearSubtitle).setVisibility(View.GONE);
        closedCaptionStyleHelper =
                new ClosedCaptionStyleHelper(
                        mPlayerView,
                        subtitleView,
                        findViewById(R.id.linearSubtitle),
                        findViewById(R.id.controller),
                        findViewById(R.id.fullScreenEPGController),
                        new ClosedCaptionStyleHelper.OnCallBackListener() {
                            // Runs when the caption-style panel closes. It shows captions again,
                            // reselects the default caption track and brings the controller back.
                            @Override
                            public void hideClosedCaptionStyleController() {
                                subtitleView.setVisibility(View.VISIBLE);
                                showDefaultSubtitle();
                                showController();
                            }
                        });
        setStyle();
    }

    /**
     * Applies the video-player style's font family, color and size to the seven info labels when
     * that style is active ("1"). If no style model is loaded yet, it fetches the style and calls
     * itself again on success.
     */
    public void setStyle() {
        if (SplashActivity.mStyleModel != null) {
            StyleVideoPlayer playerStyle = SplashActivity.mStyleModel.getVideo_player();
            if (playerStyle != null && playerStyle.getActive().equals("1")) {
                activity.getCustomFont(mStreamingType, playerStyle.getFontFamily());
                activity.getCustomFontColor(mStreamingType, playerStyle.getTextColor());
                activity.getCustomFontSize(mStreamingType, playerStyle.getFontSize());

                activity.getCustomFont(exo_title, playerStyle.getFontFamily());
                activity.getCustomFontColor(exo_title, playerStyle.getTextColor());
                activity.getCustomFontSize(exo_title, playerStyle.getFontSize());

                activity.getCustomFont(exo_number, playerStyle.getFontFamily());
                activity.getCustomFontColor(exo_number, playerStyle.getTextColor());
                activity.getCustomFontSize(exo_number, playerStyle.getFontSize());

                activity.getCustomFont(exo_description, playerStyle.getFontFamily());
                activity.getCustomFontColor(exo_description, playerStyle.getTextColor());
                activity.getCustomFontSize(exo_description, playerStyle.getFontSize());

                activity.getCustomFont(exo_current_time, playerStyle.getFontFamily());
                activity.getCustomFontColor(exo_current_time, playerStyle.getTextColor());
                activity.getCustomFontSize(exo_current_time, playerStyle.getFontSize());

                activity.getCustomFont(event_subscribed, playerStyle.getFontFamily());
                activity.getCustomFontColor(event_subscribed, playerStyle.getTextColor());
                activity.getCustomFontSize(event_subscribed, playerStyle.getFontSize());

                activity.getCustomFont(exo_timeslot, playerStyle.getFontFamily());
                activity.getCustomFontColor(exo_timeslot, playerStyle.getTextColor());
                activity.getCustomFontSize(exo_timeslot, playerStyle.getFontSize());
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
     * With the NO_DATA extra it only shows a message, "fetching guide data" or "no subscription",
     * and returns. Otherwise it picks the playlist and mode on a background thread and posts the
     * first playback to the main thread.
     */
    private void configureData() {
        if (getIntent().hasExtra("NO_DATA")) {
            findViewById(R.id.channelNotSubscribed).setVisibility(View.VISIBLE);
            findViewById(R.id.fullScreenEPGController).setVisibility(View.GONE);
            event_subscribed.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.channelNotSubscribed)).setText(R.string.fetching_guide_data);
            if (!isChannelSubscribed()) {
                ((TextView) findViewById(R.id.channelNotSubscribed)).setText(R.string.no_subcription);
            }
            return;
        } else {
            findViewById(R.id.fullScreenEPGController).setVisibility(View.VISIBLE);
        }


        Handler handlerMain = new Handler(Looper.getMainLooper());
        Executors.newSingleThreadExecutor().execute(() -> {
            //----------------Background Work------------
            mPlaylistChannel = new PlaylistChannel();
            if (getIntent().hasExtra("COMEFROM")) {

                String COMEFROM = getIntent().getStringExtra("COMEFROM");
                // When launched from MultiPlayerActivity the parent extra names the real origin
                // screen, so back returns there and not to the multiview screen.
                if (COMEFROM.equalsIgnoreCase("MultiPlayerActivity")) {
                    COMEFROM = getIntent().getStringExtra("parent");
                }
                mPlaylistChannel = SubscriptionActivity.subscriptionPlaylist;
                FirebaseCrashlytics.getInstance().setCustomKey("StartFrom", COMEFROM);
                parentScreen = COMEFROM;
            } else {
                mPlaylistChannel = SubscriptionActivity.subscriptionPlaylist;
                FirebaseCrashlytics.getInstance().setCustomKey("StartFrom", "SubscriptionActivity");
            }

            // Without a shared playlist, it builds one from all channels in the database.
            if (mPlaylistChannel == null) {
                mPlaylistChannel = new PlaylistChannel();
                ArrayList<ChannelDataModel> mChannelList = (ArrayList<ChannelDataModel>) DbManager.getInstance().getChannels();
                if (mChannelList.size() > 0) {
                    mPlaylistChannel.add(mChannelList);
                }
            }
            String Source = getIntent().getStringExtra("Source");
            FirebaseCrashlytics.getInstance().setCustomKey("Source", Source);
            mode = getIntent().getIntExtra("MODE", 0);
            if (mode == 4) {
                mSubscriptionParent = (SubscriptionChannel) getIntent().getParcelableExtra("MOVIE");
                currentTrackIndex = getIntent().getIntExtra("INDEX", 0);
                // Mode 4 keeps its position in YFFragment's shared subscription playlist and not
                // in mPlaylistChannel.
                YFFragment.mPlaylistSubscribe.setCurrentPosition(currentTrackIndex);
                YFFragment.mPlaylistSubscribe.setChannelId(mSubscriptionParent.getChannel_id());

                handlerMain.post(
                        () -> {
                            //----------------------Main Work---------------------
                            play(mSubscriptionParent);
                        }
                );
            } else if (mode == 5 || mode == 6) {
                mChannelEvent = (ChannelEvent) getIntent().getSerializableExtra("EVENT");
                mChannelDataModel = (ChannelDataModel) getIntent().getSerializableExtra("CHANNEL");
                // Looks up the channel's position in this playlist. On -1, when the channel is
                // missing, it falls back to the index stored in the channel model.
                int index = mPlaylistChannel.getCurrentIndexFromChannelId(mChannelDataModel.getChannelId());
                currentTrackIndex = index != -1 ? index : mChannelDataModel.getIndex();
                mPlaylistChannel.setCurrentPosition(currentTrackIndex);
                mPlaylistChannel.setChannelId(mChannelDataModel.getChannelId());

                extraLog(mChannelDataModel + " configure data()");
                // Player setup and play() run on the main thread, after any previous player is
                // released and the offsets are reset.
                handlerMain.post(
                        () -> {
                            //----------------------Main Work---------------------
                            if (mPlayer != null) {
                                releasePlayer();
                            }
                            rewindTime = 0;
                            pauseTime = 0;
                            initializePlayer();
                            play(mChannelDataModel, "Configure data");
                        });

            }
        });
    }
    /**
     * Attaches the shared key listener to the player view and the controller buttons, and tints
     * the seek bar with the style's focus border color. checkValueIsNull is given "#707070" as its
     * fallback argument.
     */
    private void setData() {
        mPlayerView.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) visibility -> {
            Logger.e("ControllerVisibilityListener " + (visibility == View.VISIBLE ? "Visible" : "Gone") + " isFocusDone=" + isFocusDone);
            // Gives focus to the first controller button once per showing. isFocusDone is cleared
            // when the controller hides, so the next showing focuses again.
            if (visibility == View.VISIBLE && !isFocusDone) {
                if (isMultiViewSupported()) {
                    mExoMultiPlayer.requestFocusFromTouch();
                    mExoMultiPlayer.requestFocus();
                } else {
                    mExoCC.requestFocusFromTouch();
                    mExoCC.requestFocus();
                }
                isFocusDone = true;
            } else if (visibility == View.GONE) {
                isFocusDone = false;
            }
        });
        mPlayerView.setOnClickListener(new OneShotClickListener() {
            @Override
            public void onClicked(View view) {
                Logger.e("OneShotClickListener " + view);
            }
        });
        mPlayerView.setOnKeyListener(onKeyListener);
        mExoCC.setOnKeyListener(onKeyListener);
        mExoCCStyle.setOnKeyListener(onKeyListener);
        mExoPlay.setOnKeyListener(onKeyListener);
        mExoPause.setOnKeyListener(onKeyListener);
        mExoRewind.setOnKeyListener(onKeyListener);
        mExoRewind5M.setOnKeyListener(onKeyListener);
        mExoForward.setOnKeyListener(onKeyListener);
        mExoPrevious.setOnKeyListener(onKeyListener);
        mExoLive.setOnKeyListener(onKeyListener);
        if (SplashActivity.mStyleModel != null && SplashActivity.mStyleModel.getGlobals() != null) {
            StyleButtons buttons = SplashActivity.mStyleModel.getGlobals().getButtons();
            if (buttons != null) {
                String border = checkValueIsNull(buttons.getFocusBorderColor(), "#707070");
                mSeekbar.setProgressTintList(ColorStateList.valueOf(Color.parseColor(border)));
                mSeekbar.setThumbTintList(ColorStateList.valueOf(Color.parseColor(border)));
            }
        }
    }
    /**
     * Sets play-when-ready before prepare, so playback starts as soon as the source is ready.
     */
    private void setPlayPause() {
        mPlayer.setPlayWhenReady(true);
        mPlayer.prepare();
    }

    /**
     * Cancels auto-hide, stops the still-watching timer and the scheduled tasks, and releases the
     * player. onStopCalled then blocks play() calls still queued and tells onResume to rebuild.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Logger.e("FullScreenPlayerActivity OnPaused");

        if (controllerVisibilityHandler != null) controllerVisibilityHandler.removeCallbacksAndMessages(null);
        watchFeatureHelper.stopHandlers();
        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdownNow();
            scheduledExecutorService = null;
        }
        releasePlayer();
        onStopCalled = true;

    }

    /**
     * Stops the tick loop and unregisters both receivers registered in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.e("FullScreenPlayerActivity onDestroy");
        if (mHandlerTimer != null) {
            mHandlerTimer.removeCallbacksAndMessages(null);
            mHandlerTimer = null;
        }
        onStopCalled = true;
        if (refreshEPGData != null) {
            unregisterReceiver(refreshEPGData);
        }
        if(receiver!=null){
            unregisterReceiver(receiver);
        }
        if (mPlayerView != null) mPlayerView.removeAllViews();
    }

    /**
     * Leaves the player. It saves the current channel and programme in DataUtils for the screen
     * that opens next; mode 5 always stores the channel number. It then opens the screen named by
     * parentScreen, either the full EPG with the current event and channel or the subscription
     * screen with focus on its player, and otherwise stores -1. Finally it releases the player and
     * finishes.
     */
    @Override
    public void handleOnBackPressed() {
        if (mode == 5) {
            ChannelInfo channelInfo = new ChannelInfo();
            channelInfo.setChannelEvent(mChannelEvent);
            channelInfo.setChannelDataModel(mChannelDataModel);
            DataUtils.getInstance().setChannelInfo(channelInfo);
            DataUtils.getInstance().setChannelDataModel(mChannelDataModel.getChannelNumber());
        } else if (mode == 4 || mode == 6) {
            ChannelInfo channelInfo = new ChannelInfo();
            channelInfo.setChannelEvent(mChannelEvent);
            channelInfo.setChannelDataModel(mChannelDataModel);
            DataUtils.getInstance().setChannelInfo(channelInfo);
            // Mode 4 plays a subscription item and has no channel model.
            if (mChannelDataModel != null) DataUtils.getInstance().setChannelDataModel(mChannelDataModel.getChannelNumber());
        }
        try {
            if (parentScreen.equalsIgnoreCase("FullEPGActivity")) {
                Intent straightAccessFullEPGActivity = new Intent(this, FullEPGActivity.class);
                if (mChannelEvent != null && mChannelDataModel != null) {
                    straightAccessFullEPGActivity.putExtra("EVENT", mChannelEvent);
                    straightAccessFullEPGActivity.putExtra("CHANNEL", mChannelDataModel);
                }
                straightAccessFullEPGActivity.putExtra("COMEFROM", LiveTVActivity.class.getSimpleName());
                startActivity(straightAccessFullEPGActivity);

            } else if (parentScreen.equalsIgnoreCase("SubscriptionActivity")) {
                SubscriptionActivity.isRequiredToPause = true;
                Intent intentSubscriptionActivity = new Intent(this, SubscriptionActivity.class);
                String focus = "PLAYER";
                intentSubscriptionActivity.putExtra("FOCUS_ON", focus);
                startActivity(intentSubscriptionActivity);

            } else {
                DataUtils.getInstance().setChannelDataModel(-1);
            }
        } catch (Exception e) {
            Logger.e(e);
        }
        releasePlayer();
        finish();
    }

    boolean isFocusDone = false;
    private void showPlayProtectedDialog(ChannelDataModel channel) {
    }

    /**
     * Hands release to ExoPlayUtils. On success it stops the debug overlay and clears the player,
     * view binding and track selector. On failure it records the error and only pauses and stops,
     * so mPlayer stays set.
     */
    private void releasePlayer() {
        try {
            if (mPlayer != null) {
                boolean playerReleased = ExoPlayUtils.releasePlayer(mPlayer, mPlayerView);
                if (playerReleased) {
                    try {
                        debugViewHelper.stop();
                        debugViewHelper = null;
                    } catch (Exception e) {
                        Logger.e(e);
                    }
                    mPlayer = null;
                    mPlayerView.setPlayer(null);
                    mTrackSelector = null;
                    Logger.e("FullScreenEPGPlayer is Released");
                } else {
                    ExceptionHandler.recordException(new Exception("FullScreenEPGPlayer is not released properly =>" + mPlayer));
                    if(mPlayer!=null){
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

    /**
     * Builds a new player with this screen's listener, EventLogger diagnostics, audio track
     * preferences and media audio attributes, then binds it to the view and the debug overlay. No
     * media is set here: callers follow with loadStreaming and a prepare.
     */
    private void initializePlayer() {

        mPlayer = exoPlayUtils.buildExoplayer(new Player.Listener() {

            long startTime = 0;
            @Override
            public void onRenderedFirstFrame() {
                Player.Listener.super.onRenderedFirstFrame();
                exoPlayUtils.showTrackDetails(mPlayer);
                int subtitle = getTrackCountSubtitle();
                if (subtitle == 0) {
                    mExoCC.setVisibility(View.GONE);
                    mExoCCStyle.setVisibility(View.GONE);
                }else{
                    mExoCC.setVisibility(View.VISIBLE);
                    mExoCCStyle.setVisibility(View.VISIBLE);
                    if(ccClick){
                        showDefaultSubtitle();
                    }
                }
            }

            @Override
            public void onCues(CueGroup cueGroup) {
                Player.Listener.super.onCues(cueGroup);
                if (closedCaptionStyleHelper != null) {
                    closedCaptionStyleHelper.applyCustomCues(cueGroup);
                }
            }

            @Override
            public void onPlaybackStateChanged(@Player.State final int state) {
                Player.Listener.super.onPlaybackStateChanged(state);
                Logger.e("onPlaybackStateChanged=" + state);
                playerErrorHandler.onPlaybackStateChanged(state);
                if (state == Player.STATE_BUFFERING) {
                    loading.setVisibility(View.VISIBLE);
                    startTime = Calendar.getInstance().getTimeInMillis();
                } else if (state == Player.STATE_READY) {
                    if (!isPauseManually) {
                        setPlayPause();
                    }
                    loading.setVisibility(View.INVISIBLE);
                   if(mHandlerTimer==null){
                       startTimer();
                   }
                }else if (state == Player.STATE_ENDED) {
                    loading.setVisibility(View.VISIBLE);
                }else if (mPlayer != null) {
                    setPlayPause();
                }

            }

            @Override
            public void onMediaItemTransition(@androidx.annotation.Nullable MediaItem mediaItem, @Player.MediaItemTransitionReason int reason) {
                Player.Listener.super.onMediaItemTransition(mediaItem, reason);
                String mediaItemUri=" mediaItem is null";
                if (mediaItem != null) {
                    extraLog("Media item changed: " + mediaItem.mediaId);
                    extraLog("URI: " + mediaItem.localConfiguration.uri);
                    mediaItemUri = mediaItem.localConfiguration.uri+"";
                }

                String msg = "";
                switch (reason) {

                    case Player.MEDIA_ITEM_TRANSITION_REASON_AUTO:
                        msg = "Auto: Playback moved to the next item";
                        break;
                    case Player.MEDIA_ITEM_TRANSITION_REASON_SEEK:
                        msg = "User seeked to another media item";
                        break;
                    case Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED:
                        msg = "Playlist updated";
                        break;
                    default:
                        break;
                }
                extraLog("onMediaItemTransition =>"+mediaItemUri+" reason="+ msg);
            }

            @Override
            public void onAudioAttributesChanged(AudioAttributes audioAttributes) {
                Player.Listener.super.onAudioAttributesChanged(audioAttributes);
                Logger.e("onAudioAttributesChanged" + audioAttributes);
            }

            @Override
            public void onTracksChanged(Tracks tracks) {
                boolean subtitleEnabled = false;
                for (Tracks.Group trackGroup : tracks.getGroups()) {

                    for (int i = 0; i < trackGroup.length; i++) {
                        if (trackGroup.isTrackSelected(i)) {
                            Format format = trackGroup.getTrackFormat(i);

                            if (format.channelCount >= 6) {
                                Logger.e("Surround sound detected: " + format.channelCount + " channels");
                            } else {
                                Logger.e("Stereo or mono audio detected");
                            }
                        }

                    }
                    if (trackGroup.getType() == C.TRACK_TYPE_TEXT) {

                        for (int i = 0; i < trackGroup.length; i++) {
                            if (trackGroup.isTrackSelected(i)) {
                                subtitleEnabled = true;
                                break;
                            }
                        }
                    }
                }

                if (subtitleEnabled) {
                    mExoCC.mImageButton.setImageResource(R.drawable.ic_action_cc_on);
                } else {
                    mExoCC.mImageButton.setImageResource(R.drawable.ic_action_cc_off);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                Player.Listener.super.onPlayerError(error);
                Logger.e("FullScreenEPGPlayer: " + error.getErrorCodeName()+" "+error.getMessage()+" cause="+error.getCause());
                playerErrorHandler.handleError(error);
            }
        });

        mPlayer.addAnalyticsListener(new EventLogger("FullScreenEPGPlayer") {
                    @Override
                    public void onAudioDecoderInitialized(AnalyticsListener.EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
                        super.onAudioDecoderInitialized(eventTime, decoderName, initializedTimestampMs, initializationDurationMs);
                        Logger.e("FullScreenEPGPlayer Audio Decoder Initialize " + decoderName);
                    }

                    @Override
                    public void onVideoDecoderInitialized(AnalyticsListener.EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
                        super.onVideoDecoderInitialized(eventTime, decoderName, initializedTimestampMs, initializationDurationMs);
                        Logger.e("FullScreenEPGPlayer Video Decoder Initialize " + decoderName);
                    }

                    @Override
                    public void onDroppedVideoFrames(AnalyticsListener.EventTime eventTime, int droppedFrames, long elapsedMs) {
                        super.onDroppedVideoFrames(eventTime, droppedFrames, elapsedMs);
                        Logger.e("FullScreenEPGPlayer VideoFrames Dropped: " + droppedFrames + " frames");
                    }

                    @Override
                    public void onAudioSinkError(AnalyticsListener.EventTime eventTime, Exception audioSinkError) {
                        super.onAudioSinkError(eventTime, audioSinkError);
                        if (audioSinkError instanceof AudioSink.UnexpectedDiscontinuityException) {
                            Logger.e("FullScreenEPGPlayer Audio timestamp discontinuity detected: " + audioSinkError.getMessage());
                            MediaItem currentMediaItem = mPlayer.getCurrentMediaItem();
                            releasePlayer();
                            initializePlayer();
                            mPlayer.setMediaItem(currentMediaItem);
                            mPlayer.prepare();
                            mPlayer.play();
                        }
                    }
                }
        );

        // Starts from the audio track selection parameters that ExoPlayUtils builds.
        mPlayer.setTrackSelectionParameters(exoPlayUtils.getTrackSelectionParameter(C.TRACK_TYPE_AUDIO));

        // AudioAttributes configuration for advanced audio settings
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build();
        mPlayer.setAudioAttributes(audioAttributes, true); // true for automatic audio focus handling
        subtitleView.setVisibility(View.VISIBLE);
        mPlayerView.setPlayer(mPlayer);
        // Writes player statistics into mDebugTextView, which the information button shows and
        // hides.
        debugViewHelper = new DebugTextViewHelper(mPlayer, mDebugTextView);
        debugViewHelper.start();

    }

    /**
     * Plays a subscription item. It returns while the screen is stopped, otherwise rebuilds the
     * player, fills the title and number, and loads the item's URI with no licence URL or DRM
     * scheme. The spinner follows mChannelDataModel's subscribed flag and is hidden when no
     * channel model exists.
     */
    private void play(SubscriptionChannel subscriptionParent) {
        if(onStopCalled){
            return;
        }
        if (mPlayer != null) {
            releasePlayer();

        }
        initializePlayer();
        exo_title.setText(subscriptionParent.getTitle());
        exo_number.setText("" + subscriptionParent.getChannel_num());
        exo_timeslot.setText("");
        exo_description.setText("");
        loadStreaming(subscriptionParent.getUri(), subscriptionParent.getTitle(), "", null);
        setPlayPause();
        if (mChannelDataModel != null) {
            boolean canShowLoading = mChannelDataModel.getSubscribed().equalsIgnoreCase("true");
            if (canShowLoading) {
                loading.setVisibility(View.VISIBLE);
            } else {
                loading.setVisibility(View.INVISIBLE);
            }
        } else {
            loading.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds the media item and source through ExoPlayUtils, with the optional licence URL and DRM
     * scheme, and sets it on the player. It does not prepare: callers prepare through setPlayPause
     * or onRetryPrepare.
     */
    private void loadStreaming(String streamUrl, String title, String licenceUrl, String drmScheme) {
        Logger.e("loadStreaming()-> streamUrl=" + streamUrl + ", title=" + title + ", licenseUrl=" + licenceUrl + ", drmType=" + drmScheme);
        MediaItem mediaItem = exoPlayUtils.createMediaItem(streamUrl, title, licenceUrl, drmScheme);
        MediaSource mediaSource = exoPlayUtils.createMediaSource(mediaItem);
        mPlayer.setMediaSource(mediaSource);
    }

    /**
     * Looks up the programme airing at the given, usually shifted, time and fills the progress,
     * title, channel, LIVE/CATCHUP badge, time slot and end time. It returns with nothing changed
     * when there is no event, and only logs when a date fails to parse.
     */
    private void loadEvent(Calendar calendar) {
        DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.ENGLISH);
        mChannelEvent = DbManager.getInstance().getCurrentEvent(mChannelDataModel.getChannelId(), calendar.getTimeInMillis());
        if (mChannelEvent == null) return;

        try {
            DateFormat dfSdf = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
            Date startDate = df.parse(mChannelEvent.getProgramstart());
            Date endDate = df.parse(mChannelEvent.getProgramend());
            setProgress(startDate, endDate);
            stringDecode(exo_title, mChannelEvent.getTitle());
            showChannelNumber(mChannelDataModel.getChannelName(), mChannelDataModel.getChannelNumber(), mChannelDataModel.getChannel_id());
            String streamType = "";
            int color = 0;
            if (mChannelDataModel.getCatchup_mode().equalsIgnoreCase("true")) {
                streamType = "CATCHUP";
                color = getResources().getColor(R.color.colorCatchUp, getTheme());
            } else {
                streamType = "LIVE";
                color = getResources().getColor(R.color.colorLive, getTheme());
            }
            mStreamingType.setText(streamType);
            mStreamingType.setBackgroundColor(color);
            exo_timeslot.setText(dfSdf.format(startDate) + " - " + dfSdf.format(endDate));
            showDescription(mChannelEvent.getDescription());
            DateFormat parserSDF = new SimpleDateFormat("hh:mm:ss");
            exo_duration.setText(parserSDF.format(endDate));
            if(mHandlerTimer==null) {
                startTimer();
            }
        } catch (ParseException e) {
            Logger.e(e);
        }
    }

    /**
     * Shows "name - number", e.g. "News - 101". In debug builds a channel whose stream URL ends in
     * ".mpd" gets a symbol in front of the name.
     */
    private void showChannelNumber(String channelName, int channel_number, int channel_id) {
        StreamDataModel streamDataModel = getStreamData(channel_id);

        exo_number.setText(channelName + " - " + channel_number);

        if (streamDataModel != null && BuildConfig.DEBUG) {
            Log.e("DEBUG", "showChannelNumber: " + streamDataModel);
            if (streamDataModel.getStream_url().endsWith(".mpd")) {
                exo_number.setText("\uD83D\uDD12" + " " + channelName + " - " + channel_number);
            }
        }
    }

    /**
     * Forward is enabled while the playhead is behind live, that is while rewindTime plus
     * pauseTime is above zero. The rewind buttons are then set by the remaining rewind allowance.
     * At rewindTime 0 the three seek buttons' click counters are reset.
     */
    private void updateForwardButton() {
        Logger.e("updateForwardButton -> Rewind="+(rewindTime+pauseTime));
        if (rewindTime+pauseTime > 0) {

            mExoForward.enable();
        } else {
            mExoForward.disable();
        }
        checkRewindMaxLimit();
        //When back at live, reset the click counters
        if(rewindTime==0){
            mExoForward.resetClickCounter();
            mExoRewind5M.resetClickCounter();
            mExoRewind.resetClickCounter();
        }
    }

    /**
     * Turns captions on. It returns when no text track group exists. For the first text group it
     * clears overrides, enables text, prefers caption-role tracks and forces that group's first
     * track. Formats that are not CEA-608/708 or that have no id are recorded as exceptions but
     * still selected. The break means later text groups are never considered.
     */
    private void showDefaultSubtitle(){
        int trackCount = getTrackCountSubtitle();
        if (trackCount == 0) return;
        TrackSelectionParameters params =
        mPlayer.getTrackSelectionParameters();
        TrackSelectionParameters.Builder builder = params.buildUpon();
        Tracks mappedTrackInfo = mPlayer.getCurrentTracks();
        if (mappedTrackInfo == null) return;

        for (Tracks.Group trackGroup : mappedTrackInfo.getGroups()) {
            if (trackGroup.getType() != C.TRACK_TYPE_TEXT) continue;

            builder
                    .clearOverridesOfType(trackGroup.getType())
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    .setSelectUndeterminedTextLanguage(true)
                    .setPreferredTextRoleFlags(C.ROLE_FLAG_CAPTION);

            TrackGroup tracks = trackGroup.getMediaTrackGroup();
            Format format = tracks.getFormat(0);
            Logger.e("format=>" + format+" "+format.sampleMimeType);
            if (format.id != null
                    && (format.sampleMimeType.equalsIgnoreCase(MimeTypes.APPLICATION_CEA608)
                    || format.sampleMimeType.equalsIgnoreCase(MimeTypes.APPLICATION_CEA708))) {
                builder.addOverride(
                        new TrackSelectionOverride(tracks, 0));
            } else {
                ExceptionHandler.recordException(new Exception("UnHandled Format for subtitle =>" + format));
                //Handling for other formats
                builder
                        .addOverride(
                                new TrackSelectionOverride(tracks, 0));
            }
            mPlayer.setTrackSelectionParameters(builder.build());
            break;
        }

    }

    /**
     * Binds all controller click listeners again, then loads the programme airing now for the
     * current channel and fills the info area. play() calls it on each channel change, and
     * mUpdateEPG calls it when the programme window has passed.
     */
    private void updateMetaData() {
        mExoCC.setOnKeyListener(onKeyListener);
        mExoCCStyle.setOnKeyListener(onKeyListener);
        mExoMultiPlayer.setOnKeyListener(onKeyListener);
        mExoMultiPlayer.setOnClickListener(new OneShotClickListener() {
            @Override
            public void onClicked(View v) {
                
                Intent in = new Intent(activity, MultiPlayerActivity.class);
                generateClickEvent("MultiView", "Player");
                in.putExtra("parent", parentScreen);
                // When this screen came from multiview with a selected slot, all four
                // channelDataModel1..4 extras are sent back. The current channel goes into the
                // selected slot, e.g. slot "2" gets mChannelDataModel while slots 1, 3 and 4 keep
                // their earlier channels.
                if (getIntent().hasExtra("COMEFROM") && getIntent().getStringExtra("COMEFROM").equalsIgnoreCase("MultiPlayerActivity") && getIntent().hasExtra("selectedPlayer")) {
                    String selectedPlayer = getIntent().getStringExtra("selectedPlayer");
                    for (int i = 1; i <= 4; i++) {
                        String channelValueName = "channelDataModel" + i;

                        if ((String.valueOf(i).equals(selectedPlayer)))
                            in.putExtra(channelValueName, mChannelDataModel);
                        else
                            in.putExtra(channelValueName, getIntent().getSerializableExtra(channelValueName));

                    }
                    in.putExtra("selectedPlayer", selectedPlayer);

                }
                in.putExtra("CHANNEL", mChannelDataModel);
                in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(in);
                // The player is released and the screen finished right after the multiview screen
                // starts, so two players never run from this screen at once.
                releasePlayer();
                finish();
            }
        });
        mExoCC.setOnClickListener(new OneShotClickListener() {
            @Override
            public void onClicked(View v) {
               try {
                   if (ccClick) {
                       ccClick = false;
                       mExoCC.mImageButton.setImageResource(R.drawable.ic_action_cc_off);
                       // Turning captions off disables the text track type and drops the forced
                       // track from showDefaultSubtitle. Turning them on reselects it. Both
                       // choices are saved.
                       mPlayer.setTrackSelectionParameters(mPlayer
                               .getTrackSelectionParameters()
                               .buildUpon()
                               .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                               .clearOverridesOfType(C.TRACK_TYPE_TEXT).build());
                       AppPreferences.savePrefs(activity, "KEY_CLOSED_CAPTION_FLAG", false);

                   } else {
                       ccClick = true;
                       mExoCC.mImageButton.setImageResource(R.drawable.ic_action_cc_on);

                       AppPreferences.savePrefs(activity, "KEY_CLOSED_CAPTION_FLAG", true);
                       showDefaultSubtitle();
                   }
               } catch (Exception e) {
                   Logger.e(e);
               }
            }
        });

        mExoCCStyle.setOnClickListener(new OneShotClickListener() {

            @Override
            public void onClicked(View v) {
                try {
                    // Subtitles are hidden while the style panel is open; its close callback shows
                    // them again. Captions are turned on first if they were off. The auto-hide is
                    // cancelled so the controller does not disappear under the panel.
                    subtitleView.setVisibility(View.GONE);
                    if (ccClick) {
                        closedCaptionStyleHelper.showClosedCaptionStyleController();
                        controllerVisibilityHandler.removeCallbacksAndMessages(null);
                    }else {
                        ccClick = true;
                        mExoCC.mImageButton.setImageResource(R.drawable.ic_action_cc_on);
                        AppPreferences.savePrefs(activity, "KEY_CLOSED_CAPTION_FLAG", true);
                        closedCaptionStyleHelper.showClosedCaptionStyleController();
                        controllerVisibilityHandler.removeCallbacksAndMessages(null);
                    }
                } catch (Exception e) {
                    Logger.e(e);
                }

            }
        });

        mExoForward.setOnKeyListener(onKeyListener);
        updateForwardButton();
        // onClicked runs for each press and only moves rewindTime 30 s toward live. The stream
        // request is made in performOperation with the offset built up by then.
        mExoForward.setOnClickListener(new MultiShotClickListener() {
            @Override
            public void performOperation(View v) {

                Logger.e("Forward button performed");
                // Already at or ahead of live: going live replaces a catch-up request.
                if (rewindTime+pauseTime <= 0) {
                    mExoLive.performClick();
                } else {
                    // A local copy, named like the field, that adds pauseTime to the offset sent
                    // to the server. For example, rewindTime 600,000 with pauseTime 120,000
                    // requests 720 s.
                    long rewindTime = FullScreenEPGPlayerActivity.this.rewindTime;
                    if(FullScreenEPGPlayerActivity.this.pauseTime > 0){
                        rewindTime = FullScreenEPGPlayerActivity.this.rewindTime+FullScreenEPGPlayerActivity.this.pauseTime;
                    }
                    mExoForward.increaseClickCounter();
                    postCatchUp(rewindTime / 1000, mChannelDataModel.getChannelNumber());

                    if (rewindTime <= 0) {
                        rewindTime = 0L;
                    }
                    Calendar ca = Calendar.getInstance();
                    ca.setTimeInMillis(ca.getTimeInMillis() - rewindTime);
                    // If the shifted playhead has reached the programme end, the next programme's
                    // details are loaded.
                    if (ca.getTimeInMillis() >= endDate.getTime()) {//Clock Time >=EndTime
                        loadEvent(ca);
                    }
                }
                updateForwardButton();
            }

            @Override
            public void onClicked(View v) {
                Logger.e("Forward button clicked");
                if (mExoForward.isDisabled()) {
                    Logger.e("Forward Button is disabled");
                    return;
                }
                rewindTime -= REWIND_FORWARD_30_SEC;
                overlayAnimation.showOverlayAbove(mExoForward);
                overlayAnimation.showOverlay(true, 4);
                updateForwardButton();
            }
        });
        mExoRewind5M.setOnKeyListener(onKeyListener);
        mExoRewind5M.setOnClickListener(new MultiShotClickListener() {
            @Override
            public void performOperation(View v) {

                Logger.e("Rewind5Min button performed");
                // Requests catch-up at rewindTime plus pauseTime seconds behind live. When the
                // shifted playhead is at or before the programme start, the earlier programme's
                // details are loaded.
                long rewindTime = FullScreenEPGPlayerActivity.this.rewindTime;
                if(pauseTime > 0){
                    rewindTime = FullScreenEPGPlayerActivity.this.rewindTime+pauseTime;
                }
                postCatchUp(rewindTime / 1000, mChannelDataModel.getChannelNumber());
                Calendar ca = Calendar.getInstance();
                ca.setTimeInMillis(ca.getTimeInMillis() - FullScreenEPGPlayerActivity.this.rewindTime);
                updateForwardButton();
                if (ca.getTimeInMillis() <= startDate.getTime()) {
                    loadEvent(ca);
                }

            }

            @Override
            public void onClicked(View v) {
                Logger.e("Rewind5Min button clicked");
                if (mExoRewind5M.isDisabled()) {
                    Logger.e("Rewind 5M Button is disabled");
                    return;
                }
                showLiveButton(View.VISIBLE);
                // Each press moves the playhead 5 minutes further back and shows Live so the user
                // can return.
                rewindTime += REWIND_5_M;
                overlayAnimation.showOverlayAbove(mExoRewind5M);
                overlayAnimation.showOverlay(false, 2);
                mExoRewind5M.increaseClickCounter();
                updateForwardButton();
            }
        });
        // Playback starts running, so only pause is offered at first.
        mExoPlay.setVisibility(View.GONE);
        mExoRewind.setOnClickListener(new MultiShotClickListener() {
            @Override
            public void performOperation(View v) {
                Logger.e("Rewind button Performed");
                // Same request as the 5-minute button. The offset sent includes pauseTime, and the
                // programme boundary check uses the field rewindTime.
                long rewindTime = FullScreenEPGPlayerActivity.this.rewindTime;
                if(pauseTime > 0){
                    rewindTime = FullScreenEPGPlayerActivity.this.rewindTime+pauseTime;
                }
                postCatchUp(rewindTime / 1000, mChannelDataModel.getChannelNumber());
                Calendar ca = Calendar.getInstance();
                ca.setTimeInMillis(ca.getTimeInMillis() - FullScreenEPGPlayerActivity.this.rewindTime);
                updateForwardButton();
                if (ca.getTimeInMillis() <= startDate.getTime()) {
                    loadEvent(ca);
                }
            }

            @Override
            public void onClicked(View v) {
                Logger.e("Rewind button clicked");
                if (mExoRewind.isDisabled()) {
                    Logger.e("Rewind Button is disabled");
                    return;
                }
                showLiveButton(View.VISIBLE);
                rewindTime += REWIND_FORWARD_30_SEC;
                mExoRewind.increaseClickCounter();
                overlayAnimation.showOverlayAbove(mExoRewind);
                overlayAnimation.showOverlay(false, 1);
                updateForwardButton();
            }
        });
        mExoPrevious.setOnKeyListener(onKeyListener);
        mExoPrevious.setOnClickListener(new MultiShotClickListener() {
            @Override
            public void performOperation(View v) {
                Logger.e("Previous Button performed");
                // Sends rewindTime / 1000 seconds as the catch-up offset.
                postCatchUp(rewindTime / 1000, mChannelDataModel.getChannelNumber());
                Calendar ca = Calendar.getInstance();
                ca.setTimeInMillis(ca.getTimeInMillis() - rewindTime);
                updateForwardButton();
            }

            @Override
            public void onClicked(View v) {

                Logger.e("Previous Button Clicked");
                showLiveButton(View.VISIBLE);
                rewindTime += REWIND_1_HOURS;
                // Remaining allowance out of four hours after this hour step. At 4h − 3h = 1h the
                // button stays. After the fourth press (0 left) it fades out, is disabled and
                // hands focus to forward if it was visible.
                long time = REWIND_1_HOURS * 4L - rewindTime;
                if (time >= REWIND_1_HOURS) {
                    mExoPrevious.setVisibility(View.VISIBLE);

                } else {
                    boolean ff = mExoPrevious.isShown();
                    animateView(mExoPrevious, View.INVISIBLE, 1500, () -> {
                        if(ff){
                            mExoForward.requestFocus();
                        }
                        mExoPrevious.setVisibility(View.INVISIBLE);
                    });
                    mExoPrevious.setEnabled(false);
                }
                overlayAnimation.showOverlayAbove(mExoPrevious);
                overlayAnimation.showOverlay(false, 3);
                updateForwardButton();

            }
        });

        findViewById(R.id.pause).setOnClickListener(new OneShotClickListener() {
            @Override
            public void onClicked(View v) {
                if (mPlayer != null) {
                    // Marks the pause as manual, so the tick loop counts pauseTime and STATE_READY
                    // does not resume. The seek to the current position holds the frame in place.
                    isPauseManually = true;
                    mPlayer.pause();
                    mPlayer.setPlayWhenReady(false);
                    mPlayer.seekTo(mPlayer.getCurrentPosition());

                }

                showLiveButton(View.VISIBLE);
                findViewById(R.id.pause).setVisibility(View.GONE);
                findViewById(R.id.play).setVisibility(View.VISIBLE);
                findViewById(R.id.play).requestFocus();
            }
        });

        findViewById(R.id.play).setOnClickListener(new OneShotClickListener() {
            @Override
            public void onClicked(View v) {

                isPauseManually = false;
                findViewById(R.id.pause).setVisibility(View.VISIBLE);
                findViewById(R.id.play).setVisibility(View.GONE);
                findViewById(R.id.pause).requestFocus();

                // When rewound, it resumes by asking for catch-up at the whole distance behind
                // live. clickTime works out to now − rewindTime − pauseTime, so ct = (rewindTime +
                // pauseTime) / 1000, e.g. 300,000 + 60,000 ms gives 360 s. At rewindTime 0 it only
                // resumes the current player.
                if (rewindTime > 0) {

                    DateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                    Calendar ca = Calendar.getInstance();
                    long clickTime = ca.getTimeInMillis() - rewindTime - pauseTime;
                    if (ca.getTimeInMillis() > clickTime) {
                        long ct = (ca.getTimeInMillis() - clickTime) / 1000;
                        postCatchUp(ct, mChannelDataModel.getChannelNumber());
                        if (mPlayer != null) mPlayer.play();

                    } else {
                        mExoLive.performClick();
                    }
                } else {
                    if (mPlayer != null) {
                        mPlayer.setPlayWhenReady(true);
                        mPlayer.play();
                    }
                }
            }
        });

        mExoLive.setOnKeyListener(onKeyListener);
        mExoLive.setOnClickListener(new OneShotClickListener() {
            @Override
            public void onClicked(View v) {

                Logger.e("Live button clicked & performed");
                // Going live clears both offsets, fades the Live button and shows previous again.
                // It then plays the channel or subscription item again from the start.
                rewindTime = 0L;
                pauseTime = 0L;
                overlayAnimation.showOverlayAbove(mExoLive);
                overlayAnimation.showLive();
                updateForwardButton();
                animateView(mExoLive, View.INVISIBLE, 1500, () -> {
                    mExoPrevious.setVisibility(View.VISIBLE);
                    mExoLive.setVisibility(View.INVISIBLE);
                    if(isMultiViewSupported()){
                        mExoMultiPlayer.requestFocusFromTouch();
                        mExoMultiPlayer.requestFocus();
                    }else{
                        mExoCC.requestFocusFromTouch();
                        mExoCC.requestFocus();
                    }
                });

                if (mode == 4) {
                    play(mSubscriptionParent);
                } else if (mode == 5 || mode == 6) {//from epg both 5 and 6
                    play(mChannelDataModel,"Live button clicked");
                }
            }
        });

        mExoSettings.setVisibility(View.VISIBLE);
        mExoInformation.setVisibility(View.VISIBLE);

        mExoLock.setOnKeyListener(onKeyListener);
        mExoLock.setOnClickListener(new OneShotClickListener() {
            @Override
            public void onClicked(View v) {

                if (!mControllerLocked) {
                    mControllerLocked = true;
                    mExoLock.mDescView.setText(R.string.unlock);
                    mExoLock.mImageButton.setImageResource(R.drawable.ic_action_lock);
                } else {
                    mControllerLocked = false;
                    mExoLock.mDescView.setText(R.string.lock);
                    mExoLock.mImageButton.setImageResource(R.drawable.ic_action_lock_off);
                }
            }
        });

        mExoSettings.setOnKeyListener(onKeyListener);
        mExoSettings.setOnClickListener(new OneShotClickListener() {
            @Override
            public void onClicked(View v) {
                // The flag stops a second dialog from opening; the dismiss callback clears it.
                if (!isShowingTrackSelectionDialog) {
                    isShowingTrackSelectionDialog = true;
                    try {
                        TrackSelectionDialog trackSelectionDialog = TrackSelectionDialog.createForPlayer(mPlayer
                                , (dismissedDialog) -> {
                                    isShowingTrackSelectionDialog = false;
                                });
                        trackSelectionDialog.show(getSupportFragmentManager(), /* tag= */ null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        mExoInformation.setOnKeyListener(onKeyListener);
        mExoInformation.setOnClickListener(new OneShotClickListener() {
            @Override
            public void onClicked(View v) {

                if (!debugClick) {
                    debugClick = true;
                    mDebugTextView.setVisibility(View.VISIBLE);
                    mExoInformation.mImageButton.setImageResource(R.drawable.ic_action_info_on);
                } else {
                    debugClick = false;
                    mDebugTextView.setVisibility(View.GONE);
                    mExoInformation.mImageButton.setImageResource(R.drawable.ic_action_info_off);
                }
            }
        });

        // The extra controller row is shown only for catch-up channels whose video-player style is
        // active and set to display.
        mControllerView.setVisibility(View.GONE);
        if (SplashActivity.mStyleModel != null) {
            if (mChannelDataModel.getCatchup_mode().equalsIgnoreCase("true")) {
                StyleVideoPlayer playerStyle = SplashActivity.mStyleModel.getVideo_player();
                if (playerStyle != null && playerStyle.getActive().equals("1") && playerStyle.getDisplay().equalsIgnoreCase("true")) {
                    mControllerView.setVisibility(View.VISIBLE);
                } else {
                    mControllerView.setVisibility(View.GONE);
                }
            } else {
                mControllerView.setVisibility(View.GONE);
            }
        }

        // Uses real time, not the shifted playhead. With no programme in the database, a
        // placeholder "no broadcasting" event is made for the current time window.
        mChannelEvent = DbManager.getInstance().getCurrentEvent(mChannelDataModel.getChannelId(), Calendar.getInstance().getTimeInMillis());
        if (mChannelEvent == null) {
            mChannelEvent = generateNoBroadcastingEvent(activity, DbManager.getEventStartTime(Calendar.getInstance().getTimeInMillis()), DbManager.getEndTime(Calendar.getInstance().getTimeInMillis()), mChannelDataModel.getChannelId());
        }


        try {
            // Programme times are stored as "MM/dd/yyyy HH:mm:ss". A parse failure is logged and
            // leaves the earlier details on screen.
            DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            startDate = df.parse(mChannelEvent.getProgramstart());
            endDate = df.parse(mChannelEvent.getProgramend());
            setProgress(startDate, endDate);
            stringDecode(exo_title, mChannelEvent.getTitle());
            showChannelNumber(mChannelDataModel.getChannelName(), mChannelDataModel.getChannelNumber(), mChannelDataModel.getChannel_id());
            String streamType = "";
            int color = 0;
            if (mChannelDataModel.getCatchup_mode().equalsIgnoreCase("true")) {
                streamType = "CATCHUP";
                color = getResources().getColor(R.color.colorCatchUp, getTheme());
            } else {
                streamType = "LIVE";
                color = getResources().getColor(R.color.colorLive, getTheme());
            }
            mStreamingType.setText(streamType);
            mStreamingType.setBackgroundColor(color);
            DateFormat dfSdf = new SimpleDateFormat("hh:mm a");
            exo_timeslot.setText(dfSdf.format(startDate) + " - " + dfSdf.format(endDate));
            showDescription(mChannelEvent.getDescription());
            DateFormat parserSDF = new SimpleDateFormat("hh:mm:ss");
            exo_duration.setText(parserSDF.format(endDate));
            // Does nothing while a tick loop is already running.
            startTimer();
        } catch (ParseException e) {
            Logger.e(e);
        }
    }

    /**
     * Enables each rewind button only while the rest of the four-hour allowance covers its step.
     * For example, at rewindTime 3h58m, 2 minutes remain: 30 s rewind stays enabled, 5-minute
     * rewind is disabled and previous is hidden.
     */
    public void checkRewindMaxLimit() {
        long time = REWIND_1_HOURS * 4L - rewindTime;
        Logger.e("updateForwardButton Rewind -> remainingRewind="+time);
        if (time >= REWIND_FORWARD_30_SEC) {

            mExoRewind.enable();
        } else {
            mExoRewind.disable();

        }

        if (time >= REWIND_5_M) {

            mExoRewind5M.enable();
        } else {
            mExoRewind5M.disable();
        }

        if (time >= REWIND_1_HOURS) {
            mExoPrevious.setEnabled(true);
            mExoPrevious.setVisibility(View.VISIBLE);
        } else {
            mExoPrevious.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Stores the programme window for the timer and the EPG check, and sets the seek bar from real
     * time. totalDelay is the distance from the shifted playhead to the end. For example, end
     * 21:00, now 20:30 and rewind 10 min give a playhead of 20:20 and 40 minutes. Math.abs keeps
     * it positive even when the playhead is past the end.
     */
    public void setProgress(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
        timings = new long[]{startDate.getTime(), endDate.getTime()};
        Calendar calendar = Calendar.getInstance();
        long progressTime = calendar.getTimeInMillis() - startDate.getTime();
        long totalTime = endDate.getTime() - startDate.getTime();
        int progress = (int) (progressTime * 100 / totalTime);
        mSeekbar.setProgress(progress);
        totalDelay = Math.abs(endDate.getTime() - (Calendar.getInstance().getTimeInMillis() - rewindTime));
    }

    /**
     * On a background thread it calls APIClient.cancelAPIRequest, then posts the channel number
     * and the offset in seconds. A status_code of "200" with at least one response_object plays
     * the first entry's streamurl on the UI thread and then fetches the programme details for the
     * shifted time. Failures go to handleAPIFailure on the UI thread.
     */
    private void postCatchUp(final long catchup, final Integer channel_number) {
        Executors.newSingleThreadExecutor().execute(() -> {
            APIClient.cancelAPIRequest();
            APIInterface apiInterface = APIClient.getClient(AppPreferences.loadProvision(this).getMiddleware()).create(APIInterface.class);
            Call<String> callEvent = apiInterface.postCatchUpStream(loadToken(), String.valueOf(channel_number), String.valueOf(catchup));
            APIClient.callAPI(activity, callEvent, new APIClient.APICallback() {
                @Override
                public void onSuccess(String responseString) {
                    try {

                        JSONObject jsonRootObject = new JSONObject(responseString);
                        String code = jsonRootObject.getString("status_code");
                        if (code.equalsIgnoreCase("200")) {
                            JSONArray jsonArray = jsonRootObject.getJSONArray("response_object");
                            if (jsonArray.length() > 0) {

                                JSONObject item = jsonArray.getJSONObject(0);
                                final String streamURL = item.getString("streamurl");
                                Logger.e("Catchup Url from API -> " + streamURL);
                                runOnUiThread(() -> {
                                    playCatchUp(streamURL);
                                });
                                Calendar calendar = Calendar.getInstance();
                                postCatchUpData(calendar.getTimeInMillis(), channel_number);
                            }
                        }
                    } catch (Exception e) {
                        Logger.e(e);
                    }

                }

                @Override
                public void onFailure(String responseString, int statusCode, String errorMsgFromBody) {
                    runOnUiThread(() -> activity.handleAPIFailure());
                }

            });
        });
    }

    /**
     * Fetches the channel's catch-up programmes with the device timezone offset. It fills the info
     * area from the first programme whose [start, end) holds the time now − rewindTime, and starts
     * the tick loop if none is running. Programmes that fail to parse are skipped.
     */
    private void postCatchUpData(final long catchup, final Integer channel_number) {
        Executors.newSingleThreadExecutor().execute(() -> {
            APIClient.cancelAPIRequest();
            APIInterface apiInterface = APIClient.getClient(AppPreferences.loadProvision(this).getMiddleware()).create(APIInterface.class);
            Call<String> callEvent = apiInterface.catchup_events_data(loadToken(), String.valueOf(channel_number), getCurrentTimezoneOffset(), String.valueOf(catchup));

            APIClient.callAPI(activity, callEvent, new APIClient.APICallback() {
                @Override
                public void onSuccess(String responseString) {
                    try {
                        CatchUpDataPojo mCatchUPData = new Gson().fromJson(responseString, CatchUpDataPojo.class);
                        if (mCatchUPData.getStatusCode().equals(200)) {
                            DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(calendar.getTimeInMillis()-rewindTime);
                            for (CatchUpDataPojo.ResponseObject responseObject : mCatchUPData.getResponseObject()) {
                                try {
                                    DateFormat dfSdf = new SimpleDateFormat("hh:mm a");
                                    Date startDate = df.parse(responseObject.getProgramstart());
                                    Date endDate = df.parse(responseObject.getProgramend());
                                    boolean isNowBetweenTimeInterval = calendar.getTimeInMillis() >= startDate.getTime() &&
                                            calendar.getTimeInMillis() < endDate.getTime();
                                    if (isNowBetweenTimeInterval) {
                                        runOnUiThread(
                                                ()->{
                                                    setProgress(startDate, endDate);
                                                    stringDecode(exo_title, responseObject.getTitle());
                                                    showChannelNumber(mChannelDataModel.getChannelName(), mChannelDataModel.getChannelNumber(), mChannelDataModel.getChannel_id());
                                                    String streamType = "";
                                                    int color = 0;
                                                    if (mChannelDataModel.getCatchup_mode().equalsIgnoreCase("true")) {
                                                        streamType = "CATCHUP";
                                                        color = getResources().getColor(R.color.colorCatchUp, getTheme());
                                                    } else {
                                                        streamType = "LIVE";
                                                        color = getResources().getColor(R.color.colorLive, getTheme());
                                                    }
                                                    mStreamingType.setText(streamType);
                                                    mStreamingType.setBackgroundColor(color);
                                                    showDescription(responseObject.getDescription());
                                                    exo_timeslot.setText(dfSdf.format(startDate) + " - " + dfSdf.format(endDate));
                                                    exo_duration.setText(new SimpleDateFormat("hh:mm:ss").format(endDate));
                                                    //start timer after load Events
                                                    if(mHandlerTimer==null) {
                                                        startTimer();
                                                    }
                                                }
                                        );

                                        break;
                                    }

                                } catch (ParseException e) {
                                    Logger.e(e);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Logger.e(e);
                    }
                }

                @Override
                public void onFailure(String responseString, int statusCode, String errorMsgFromBody) {
                    runOnUiThread(() -> activity.handleAPIFailure());
                }

            });
        });
    }

    public void showDescription(String result) {
        stringDecode(exo_description, result);
    }

    public void showLiveButton(int visibility) {
        mExoLive.setVisibility(visibility);
    }

    /**
     * Stops and clears the current stream, then loads the server's catch-up URL through
     * getEdgeCacheUrl with the channel's licence URL and DRM scheme. If the channel needs a PIN it
     * returns, and onCorrectPin loads the same stream once the right PIN is entered.
     */
    private void playCatchUp(String streamURL) {
        mPlayer.stop();
        mPlayer.clearMediaItems();
        PlayProtectedFeatureHelper playProtectedFeatureHelper = new PlayProtectedFeatureHelper(activity,mChannelDataModel);
        playProtectedFeatureHelper.setPlayProtectListener(new PlayProtectedFeatureHelper.PlayProtectListener() {
            @Override
            public void onCorrectPin() {
                StreamDataModel model = getStreamData(mChannelDataModel.getChannelId());
                loadStreaming(getEdgeCacheUrl(streamURL,model), mChannelDataModel.getChannelName(),model.getEncryption_url(),model.getDrm_platform());
            }
            @Override
            public void onCancelPlayProtected() {
                showMessageToUser("PIN is required to access this channel");
            }
        });
        if (playProtectedFeatureHelper.isPlayProtectedRequired()) return;
        StreamDataModel streamDataModel = getStreamData(mChannelDataModel.getChannelId());
        loadStreaming(getEdgeCacheUrl(streamURL,streamDataModel), mChannelDataModel.getChannelName(),streamDataModel.getEncryption_url(),streamDataModel.getDrm_platform());
    }

    private void extraLog(String msg) {
    }
    /**
     * Switches to a channel. It returns while stopped or for a null channel. Otherwise it saves
     * the previous id, stores the last watched channel, stops the old stream, resets the offsets
     * and loads the programme details and logo. A subscribed channel goes through the PIN check
     * and then loads its stream. An unsubscribed channel shows a message and an empty media
     * source.
     */
    private void play(ChannelDataModel channelDataModel,String operation) {
        Logger.e("FullScreenEPGPlayerActivity play() onStopCalled = "+onStopCalled+" Operation="+operation);
       if(onStopCalled){
           return;
       }
       try {
           // One-shot layout listener: after the next layout pass it shows the controller
           // properly, with focus and auto-hide, if the layout left it visible.
           findViewById(R.id.fullScreenEPGController).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
               @Override
               public void onGlobalLayout() {
                   Logger.e("onGlobalLayout fullScreenEPGController");
                   findViewById(R.id.fullScreenEPGController).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                   if(findViewById(R.id.fullScreenEPGController).isShown()){
                       showController();
                   }
               }
           });
       } catch (Exception e) {
           e.printStackTrace();
       }

       try {
           if (channelDataModel == null) return;
           if (mChannelDataModel != null) {
               previousChannelId = mChannelDataModel.getChannelId();
           }
           mChannelDataModel = channelDataModel;
           Logger.e("Stored LastWatchedChannel=" + mChannelDataModel.getChannelId() + " (channelId)");
           MasterActivity.storeLastWatchedChannels(activity, mChannelDataModel.getChannelId());

           if (mPlayer != null) {
               mPlayer.stop();
               mPlayer.clearMediaItems();
           }
           rewindTime = 0L;
           pauseTime = 0L;
           findViewById(R.id.pause).setVisibility(View.VISIBLE);
           findViewById(R.id.play).setVisibility(View.GONE);
           // Binds the button listeners and loads the current programme before the stream starts.
           updateMetaData();

           RequestOptions requestOptions = new RequestOptions()
                   .placeholder(null)
                   .diskCacheStrategy(DiskCacheStrategy.ALL)
                   .error(null);

           ImageLoader.loadImage(this,
                   getChannelLogoUrl(channelDataModel),
                   GenericTransitionOptions.with(R.anim.fade_in),
                   requestOptions,
                   exo_poster
           );

           // Cancels the last-watched report of a channel the user has already left.
           if (mLastWatchChannelHandler != null) {
               mLastWatchChannelHandler.removeCallbacksAndMessages(null);
           }

           if (channelDataModel.getSubscribed().equalsIgnoreCase("true")) {
               PlayProtectedFeatureHelper playProtectedFeatureHelper = new PlayProtectedFeatureHelper(activity, channelDataModel);
               playProtectedFeatureHelper.setPlayProtectListener(new PlayProtectedFeatureHelper.PlayProtectListener() {
                   @Override
                   public void onCorrectPin() {
                       // Same steps as the unprotected path below, but run only after the correct
                       // PIN is entered.
                       mLastWatchChannelHandler.postDelayed(() -> {
                           ProvisioningModel mProvisioningModel = AppPreferences.loadProvision(activity);
                           String selectedSkinPos = MyApplication.getSelectedSkinId().trim();
                           String playerId = "1";
                           if (MyApplication.isWelveTroFranchise(mProvisioningModel.getFranchise(), selectedSkinPos, MyApplication.getSelectedSkinLayout().trim())) {
                               int id = AppPreferences.loadPlayer(activity);
                               playerId = String.valueOf(id);
                           }
                           StreamDataModel streamDataModel = getStreamData(mChannelDataModel.getChannelId());
                           updateChannels("" + mChannelDataModel.getChannelId(), getEdgeCacheUrl(streamDataModel), playerId, mChannelDataModel.getChannelName(), "" + mChannelDataModel.getChannelNumber());
                       }, LAST_WATCH_CHANNEL_DELAY);
                       event_subscribed.setVisibility(View.INVISIBLE);
                       findViewById(R.id.channelNotSubscribed).setVisibility(View.GONE);
                       findViewById(R.id.fullScreenEPGController).setVisibility(View.VISIBLE);

                       StreamDataModel streamDataModel = getStreamData(channelDataModel.getChannel_id());
                       // Keeps the raw stream URL, which RefreshEPGData compares with fresh stream
                       // data to decide whether to restart.
                       mChannelDataModel.setPlaybackUrl(streamDataModel.getStream_url());

                       loadStreaming(getEdgeCacheUrl(streamDataModel), mChannelDataModel.getChannelName(), streamDataModel.getEncryption_url(), streamDataModel.getDrm_platform());
                       setPlayPause();
                   }

                   @Override
                   public void onCancelPlayProtected() {
                       showMessageToUser("PIN is required to access this channel");
                   }
               });

               //Don't play
               if (playProtectedFeatureHelper.isPlayProtectedRequired()) return;

               mLastWatchChannelHandler.postDelayed(() -> {
                   Logger.e("Update Last Watched Channel");
                   ProvisioningModel mProvisioningModel = AppPreferences.loadProvision(activity);
                   String selectedSkinPos = MyApplication.getSelectedSkinId().trim();
                   String playerId = "1";
                   if (MyApplication.isWelveTroFranchise(mProvisioningModel.getFranchise(), selectedSkinPos, MyApplication.getSelectedSkinLayout().trim())) {
                       int id = AppPreferences.loadPlayer(activity);
                       playerId = String.valueOf(id);
                   }
                   StreamDataModel streamDataModel = getStreamData(mChannelDataModel.getChannelId());
                   updateChannels("" + mChannelDataModel.getChannelId(), getEdgeCacheUrl(streamDataModel), playerId, mChannelDataModel.getChannelName(), "" + mChannelDataModel.getChannelNumber());
               }, LAST_WATCH_CHANNEL_DELAY);
               event_subscribed.setVisibility(View.INVISIBLE);
               findViewById(R.id.channelNotSubscribed).setVisibility(View.GONE);
               findViewById(R.id.fullScreenEPGController).setVisibility(View.VISIBLE);

               StreamDataModel streamDataModel = getStreamData(channelDataModel.getChannel_id());

               Logger.e("play: " + streamDataModel);

               mChannelDataModel.setPlaybackUrl(streamDataModel.getStream_url());

               loadStreaming(getEdgeCacheUrl(streamDataModel), mChannelDataModel.getChannelName(), streamDataModel.getEncryption_url(), streamDataModel.getDrm_platform());

           } else {

               findViewById(R.id.channelNotSubscribed).setVisibility(View.VISIBLE);
               findViewById(R.id.fullScreenEPGController).setVisibility(View.GONE);
               event_subscribed.setVisibility(View.VISIBLE);
               ((TextView) findViewById(R.id.channelNotSubscribed)).setText(R.string.not_subscribed_msg);
               MediaItem mediaItem = exoPlayUtils.createMediaItem("","","",null);
               MediaSource mediaSource = exoPlayUtils.createMediaSource(mediaItem);
               mPlayer.setMediaSource(mediaSource);
           }

           setPlayPause();

           if (mChannelDataModel != null) {
               boolean canShowLoading = mChannelDataModel.getSubscribed().equalsIgnoreCase("true");
               if (canShowLoading) {
                   loading.setVisibility(View.VISIBLE);
               } else {
                   loading.setVisibility(View.INVISIBLE);
               }
           } else {
               loading.setVisibility(View.INVISIBLE);
           }
       } catch (Exception e) {
           e.printStackTrace();
       }
    }

    /**
     * Pushes the programme end later by both offsets, so a rewound viewer keeps the programme
     * shown. For example, a 21:00 end with a 10-minute rewind and a 2-minute pause becomes 21:12.
     */
    private Date updateEndTime(Date end) {

        Calendar ca = Calendar.getInstance();
        ca.setTime(end);
        ca.setTimeInMillis(ca.getTimeInMillis() + pauseTime + rewindTime);

        return ca.getTime();
    }

    private boolean isNowBetweenDateTime(final Date s, final Date e) {

        boolean isBetween = isNowInBetween(s, e);

        return isBetween;
    }

    /**
     * With NO_DATA nothing starts. Otherwise it makes a new scheduler, restarts the still-watching
     * timer and, after onPause released the player, rebuilds it and plays the same channel or
     * subscription item. It then schedules the clock every second and the EPG check every 10
     * seconds.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(getIntent().hasExtra("NO_DATA")){
            return;
        }
        scheduledExecutorService = Executors.newScheduledThreadPool(2);
        getCurrentDateTime();
        startHandler();
        if(mPlayer==null && onStopCalled){
            this.onStopCalled = false;
            Logger.e("FullScreenEPGPlayerActivity -> before initializePlayer onresume");
            initializePlayer();
            if(mode == 5 || mode == 6){//from epg both 5 and 6
                play(mChannelDataModel,"onResume()");
            }else{
                play(mSubscriptionParent);
            }
        }
        this.onStopCalled = false;
        scheduledExecutorService.scheduleWithFixedDelay(mUpdateClockTask, 0, 1, TimeUnit.SECONDS);
        scheduledExecutorService.scheduleWithFixedDelay(mUpdateEPG, 0, 10, TimeUnit.SECONDS);

    }

    /**
     * Returns 1 when the current tracks include at least one text group and 0 otherwise, so
     * callers use it as a yes/no test, not as a count.
     */
    public int getTrackCountSubtitle() {

        for (Tracks.Group trackGroup : mPlayer.getCurrentTracks().getGroups()) {
            if (trackGroup.getType() == C.TRACK_TYPE_TEXT) {
                return 1;
            }
        }
        return 0;
    }

    public boolean handleOKForChannelSearch() {
        if (searchChannelNumberHelper != null) {
            return searchChannelNumberHelper.handleOKForChannelSearch();
        }
        return false;
    }
    // Retry preparation of the player without recreating it.
    @Override
    public void onRetryPrepare() {
        // Does nothing once the player has been released.
        if(mPlayer!=null){
            mPlayer.prepare();
            mPlayer.play();
        }
    }

    /**
     * Reloads the channel's stream. It stops the player, reads fresh stream data, records the
     * playback URL and sets the source again through the edge cache, then prepares and plays
     * through onRetryPrepare.
     */
    @Override
    public void onReloadMedia() {
        mPlayer.stop();
        StreamDataModel streamModel = getStreamData(mChannelDataModel.getChannel_id());
        Logger.e("onReloadMedia: "+streamModel);
        mChannelDataModel.setPlaybackUrl(streamModel.getStream_url());
        loadStreaming(getEdgeCacheUrl(streamModel), mChannelDataModel.getChannelName(),streamModel.getEncryption_url(),streamModel.getDrm_platform());
        onRetryPrepare();
    }

    // Destroy the player and recreate it before retrying playback.
    @Override
    public void onRecreatePlayer() {
        // The order matters: initializePlayer must come before onReloadMedia, which stops and
        // loads into mPlayer.
        releasePlayer();
        initializePlayer();
        onReloadMedia();
    }

    /**
     * Unrecoverable error. It builds a report with the channel, stream data and current URI; a
     * failure to read the URI is ignored. The report is attached to Crashlytics with the
     * exception, and the player is stopped and cleared.
     */
    @Override
    public void onFatalError(PlaybackException error) {
        String msg = "-";
        if(mChannelDataModel!=null){
            msg = mChannelDataModel.toString();
            msg = msg+"\n StreamData="+getStreamData(mChannelDataModel.getChannel_id());
            try {
                msg = msg+"\n Full Screen EPG Player current Uri="+mPlayer.getCurrentMediaItem().localConfiguration.uri;
            } catch (Exception e) {

            }
        }
        Logger.e("FullScreenEPGPlayer: " + error.getErrorCodeName()+" "+msg);

        setCustomeFieldCrashlytics(FirebaseCrashlytics.getInstance(), "-", msg, this);
        FirebaseCrashlytics.getInstance().recordException(error);
        mPlayer.stop();
        mPlayer.clearMediaItems();
    }

    /**
     * When the style download finishes, it shows the catch-up controller row if the style allows
     * it and applies the label fonts again.
     */
    private class StyleReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.welvetro.access.styleDownloaded") && SplashActivity.mStyleModel != null) {
                    if (mChannelDataModel != null && mChannelDataModel.getCatchup_mode().equalsIgnoreCase("true")) {
                        StyleVideoPlayer playerStyle = SplashActivity.mStyleModel.getVideo_player();
                        if (playerStyle != null && playerStyle.getActive().equals("1") && playerStyle.getDisplay().equalsIgnoreCase("true")) {
                            mControllerView.setVisibility(View.VISIBLE);
                        }
                    }
                setStyle();
            }
        }
    }
    /**
     * Screen-off closes the still-watching dialog. ACTION_EPG_PLAYER_PAUSE also releases the
     * player. A successful ACTION_EPG_CHANGED rebuilds the playlist from the database and restarts
     * playback only when the current channel changed.
     */
    public class RefreshEPGData extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d("Received =>" + intent.getAction());
            if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {
                if(watchFeatureHelper!=null){
                    watchFeatureHelper.closeDialog();
                }

            }else if(intent.getAction().equalsIgnoreCase("ACTION_EPG_PLAYER_PAUSE")){
                if(watchFeatureHelper!=null){
                    watchFeatureHelper.closeDialog();
                }
                releasePlayer();
            } else if (intent.getAction().equals("ACTION_EPG_CHANGED") && intent.getStringExtra("result").equals("success")) {
                String previousDetais = "FullScreenEPGPlayerActivity -> " + intent.getAction() + " received.\n";
                try {
                    ArrayList<ChannelDataModel> mChannelList = (ArrayList<ChannelDataModel>) DbManager.getInstance().getChannels();
                    previousDetais += "mChannelList.size() =" + mChannelList.size() + "\n OldChannel=" + mChannelDataModel;
                    if (mChannelList.size() > 0 && mChannelDataModel!=null) {
                        PlaylistChannel newPlaylistChannel = new PlaylistChannel();
                        int index = 0;
                        int currentChannelId = mChannelDataModel.getChannel_id();
                        int currentPosition = 0;
                        if(mPlaylistChannel!=null){
                            currentPosition = mPlaylistChannel.getCurrentPosition();
                        }
                        boolean isChannelIdNotFound = true;
                        for (ChannelDataModel temp : mChannelList) {
                            // Indexes are given again as 0..n−1 in database order, and the loop
                            // notes where the current channel now sits.
                            temp.setIndex(index++);
                            newPlaylistChannel.add(temp);
                            if (currentChannelId == temp.getChannelId()) {
                                isChannelIdNotFound = false;
                                if (currentPosition != temp.getIndex()) {
                                    currentPosition = temp.getIndex();
                                }
                            }
                        }

                        previousDetais +="\nisChannelIdNotFound="+isChannelIdNotFound;

                        // Replace the playlist only when the current channel is still in the new list
                        if (!isChannelIdNotFound && mPlaylistChannel != null) {
                            // The new playlist is used only when the current channel is still in
                            // it. If the old playlist pointed at another channel only the id is
                            // set; otherwise the found position is set as well.
                            if(currentChannelId != mPlaylistChannel.getChannelId()){
                                mPlaylistChannel = newPlaylistChannel;
                                mPlaylistChannel.setCurrentId(""+currentChannelId);
                            }else{
                                mPlaylistChannel = newPlaylistChannel;
                                mPlaylistChannel.setCurrentIndex(currentPosition);
                                mPlaylistChannel.setCurrentId(""+currentChannelId);
                            }
                        }

                        ChannelDataModel newValue = DbManager.getInstance().getChannelFromId(currentChannelId);
                        if (newValue != null) {
                            StreamDataModel streamDataModel = activity.getStreamData(newValue.getChannelId());
                            Logger.e("Full Screen Player > EPG Update Received -> Old Value "+mChannelDataModel+" New Value={"+newValue+" Stream Data="+streamDataModel+"}");
                            previousDetais +="\nFull Screen Player > EPG Update Received -> Old Value "+mChannelDataModel+" New Value={"+newValue+" Stream Data="+streamDataModel+"}";
                            // A routine refresh does not interrupt playback: a restart happens
                            // only when the subscribed flag or the stream URL differs from what is
                            // playing.
                            if (!newValue.getSubscribed().equals(mChannelDataModel.getSubscribed()) || !streamDataModel.getStream_url().equals(mChannelDataModel.getPlaybackUrl())) {
                                mChannelDataModel = newValue;
                                previousDetais +="\n before playing mChannelDataModel="+mChannelDataModel;
                                play(mChannelDataModel,"EPG Update");
                            }
                        }
                    }


                } catch (Exception e) {
                    ExceptionHandler.recordException(e);
                }
                previousDetais +="\nCompleted";
            }
        }
    }

}
