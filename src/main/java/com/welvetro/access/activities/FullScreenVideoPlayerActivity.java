/*
 * Plays one video URL full screen with ExoPlayer under a custom overlay of play, pause, 30-second
 * skips, a seek bar and time labels. onCreate reads the intent extras for the URL, the title, the
 * calling screen and whether the overlay is hidden. Each onResume builds a fresh player, starts a
 * one-second ticker that copies the position into the seek bar and labels, and attaches a state
 * listener. onPause, onDestroy and an EPG pause broadcast stop the ticker and release the player.
 * Playback errors go to a PlayerErrorHandler, which receives this activity as its recovery
 * callback, and the end of the video exits the same way as the back key.
 */
package com.welvetro.access.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.util.EventLogger;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welvetro.access.R;
import com.welvetro.access.comman.Constants;
import com.welvetro.access.comman.ExceptionHandler;
import com.welvetro.access.comman.ExoPlayUtils;
import com.welvetro.access.comman.Loader;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.comman.OneShotClickListener;
import com.welvetro.access.comman.PlayerErrorHandler;
import com.welvetro.access.comman.PlayerRecoveryCallback;
import com.welvetro.access.comman.ToggleButtonBase;
import com.welvetro.access.model.style.StyleButtons;

public class FullScreenVideoPlayerActivity extends MasterActivity implements PlayerRecoveryCallback {
    /**
     * Skip sizes in milliseconds, used by the rewind and fast-forward buttons.
     */
    private final int REWIND_DURATION = 30000;
    private final int FORWARD_DURATION = 30000;
    /**
     * Registered in onCreate and unregistered in onDestroy; while it is registered, its broadcast
     * stops the ticker and releases the player.
     */
    private final EPGPlayerPauseReceiver receiver = new EPGPlayerPauseReceiver();
    /**
     * Holds only the pending auto-hide of the overlay, so clearing its queue cancels that hide
     * without touching the progress ticker on handler.
     */
    private final Handler controllerVisibilityHandler = new Handler(Looper.getMainLooper());
    /**
     * Null before the first onResume and after each releasePlayer; the button handlers return
     * early while it is null.
     */
    private ExoPlayer mPlayer;
    private DefaultTrackSelector mTrackSelector;
    private Loader loading;
    /**
     * Simple class name of the launching screen, from the COMEFROM extra; a match with
     * TutorialsActivity changes how back is handled.
     */
    String parentActivity = "";
    private String PLAYBACK_URL = "";
    private PlayerView mPlayerView;
    private SeekBar mSeekbar;
    public TextView exo_position, exo_duration, player_title;
    private ToggleButtonBase mExoRewind, mExoForward;
    /**
     * Taken from the isHideController extra, which defaults to true; when true, the custom overlay
     * stays GONE and show, hide and visibility checks do nothing.
     */
    private boolean isHideController = false;
    /**
     * Set on the first STATE_ENDED, so the exit at the end of the video runs only once.
     */
    private boolean isVideoComplete=false;
    /**
     * Runs the one-second progress ticker; removing all its callbacks stops it.
     */
    private Handler handler = new Handler();
    private PlayerErrorHandler playerErrorHandler;
    /**
     * Kept so onRecreatePlayer can attach the same listener to a new player.
     */
    private Player.Listener playerListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        // The error handler receives this activity as its PlayerRecoveryCallback, whose methods
        // appear at the end of the class.
        playerErrorHandler = new PlayerErrorHandler(this);
        generateScreenOpen("Trailer Player", getClass().getSimpleName());
        registerBroadcastReceiver(this, receiver, new IntentFilter("ACTION_EPG_PLAYER_PAUSE"));
        setContentView(R.layout.full_screen_video_player_activity);
        Init();
        // The spinner stays up until the state listener sees STATE_READY.
        loading.setVisibility(View.VISIBLE);
        // Read here, but used only when onResume builds the player.
        PLAYBACK_URL = getIntent().getStringExtra("PLAYBACK_URL");
        if (getIntent().hasExtra("TITLE")) {
            String title = getIntent().getStringExtra("TITLE");
            player_title.setText(title);
        }
        if (getIntent().hasExtra("COMEFROM"))
            parentActivity = getIntent().getStringExtra("COMEFROM");

        // A missing extra means true, so the overlay is hidden unless the caller passes false.
        isHideController = getIntent().getBooleanExtra("isHideController", true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // When launched from a tutorial and the PlayerView's built-in controller is fully
            // visible, back only hides that controller, turns it off and turns it on again after
            // 2000 ms.
            if (parentActivity != null && parentActivity.equalsIgnoreCase(TutorialsActivity.class.getSimpleName())) {
                if (mPlayerView != null) {
                    if (mPlayerView.isControllerFullyVisible()) {
                        mPlayerView.hideController();
                        mPlayerView.setUseController(false);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mPlayerView.setUseController(true);
                            }
                        }, 2000);
                        return true;
                    }
                }
            }
            // Any other back press leaves the screen; returning true stops the default back
            // handling from also running.
            handleOnBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Starts a ticker on the main thread that refreshes the seek bar and time labels once every
     * 1000 ms. It keeps rescheduling itself until handler's callbacks are removed, which happens
     * in onPause, in onDestroy and on the pause broadcast.
     */
    private void startHandler() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // While the spinner shows, the bar is left unchanged. Progress is a percentage:
                // 45000 ms of 180000 ms gives 4500000 / 180000 = 25.
                if (!loading.isShown()) {
                    mSeekbar.setProgress((int) (mPlayer.getCurrentPosition() * 100 / mPlayer.getDuration()));
                }
                exo_position.setText(convertMillisToHMmSs(mPlayer.getCurrentPosition()));
                exo_duration.setText(convertMillisToHMmSs(mPlayer.getDuration()));
                handler.postDelayed(this, 1000);
            }
        };
        handler.postDelayed(runnable, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setData();
        // One-shot layout listener: it removes itself on the first layout pass, then shows the
        // overlay and starts its auto-hide timer if the overlay is on screen.
        findViewById(R.id.fullScreenVideoController).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Logger.e("onGlobalLayout fullScreenVideoController");
                findViewById(R.id.fullScreenVideoController).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (findViewById(R.id.fullScreenVideoController).isShown())
                    showController();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume builds a new player and restarts the ticker.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
    }

    /**
     * A null caller counts as not a tutorial, so ProfileActivity opens and the trailer stops; from
     * a tutorial the activity only finishes.
     */
    @Override
    public void handleOnBackPressed() {
        if (parentActivity == null || !parentActivity.equalsIgnoreCase(TutorialsActivity.class.getSimpleName())) {
            startActivity(new Intent(activity, ProfileActivity.class));
            YFActivity.stopTrailer();
        }
        finish();
    }

    /**
     * Schedules the overlay to hide 10000 ms later and returns focus to the player view so its key
     * listener gets later presses. Both callers clear earlier pending hides first, so only the
     * latest timer counts.
     */
    private void setControllerVisibility() {
        if (isHideController) {
            Logger.e("setControllerVisibility -> isHideController is true");
        } else {
            controllerVisibilityHandler.postDelayed(() -> {
                View controller = findViewById(R.id.fullScreenVideoController);
                Logger.e("setControllerVisibility -> " + controller.isShown());
                controller.setVisibility(View.GONE);
                mPlayerView.requestFocus();
            }, 10000);
        }
    }

    /**
     * Cancels any pending hide, shows the overlay, focuses whichever of play or pause is visible,
     * then restarts the 10-second hide timer.
     */
    private void showController() {
        if (isHideController) {
            Logger.e("showController -> isHideController is true");
        } else {
            View controller = findViewById(R.id.fullScreenVideoController);
            Logger.e("showController -> " + controller.isShown());
            controllerVisibilityHandler.removeCallbacksAndMessages(null);
            controller.setVisibility(View.VISIBLE);
            View play = findViewById(R.id.play);
            if (play.isShown()) {
                play.requestFocusFromTouch();
                play.requestFocus();
            }
            View pause = findViewById(R.id.pause);
            if (pause.isShown()) {
                pause.requestFocusFromTouch();
                pause.requestFocus();
            }
            setControllerVisibility();
        }
    }

    /**
     * Hides the overlay at once and cancels the pending auto-hide.
     */
    private void hideController() {
        if (isHideController) {
            Logger.e("hideController -> isHideController is true");
        } else {
            View controller = findViewById(R.id.fullScreenVideoController);
            Logger.e("hideController -> " + controller.isShown());
            controllerVisibilityHandler.removeCallbacksAndMessages(null);
            controller.setVisibility(View.GONE);
        }
    }

    /**
     * With the overlay disabled this returns false, so back keys pass through, and other keys are
     * consumed by a showController call that does nothing.
     */
    private boolean isControllerVisible() {
        if (isHideController) {
            Logger.e("hideController -> isHideController is true");
            return false;
        } else {
            View controller = findViewById(R.id.fullScreenVideoController);
            Logger.e("isControllerVisible -> " + controller.isShown());
            return controller.isShown();
        }
    }


    private void Init() {
        mPlayerView = findViewById(R.id.player_view);
        mPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        mPlayerView.setControllerShowTimeoutMs(1000);
        // The PlayerView's own controller is turned off; the custom overlay in
        // fullScreenVideoController takes its place.
        mPlayerView.setUseController(false);
        loading = findViewById(R.id.loading);
        mSeekbar = findViewById(R.id.exo_seekbar);
        exo_position = findViewById(R.id.exo_start);
        exo_duration = findViewById(R.id.exo_end);
        player_title = findViewById(R.id.player_title);
        // Playback starts automatically, so at first only pause is visible.
        findViewById(R.id.play).setVisibility(View.GONE);
        // Pause and play swap visibility and focus, so exactly one of them shows at a time and it
        // holds focus.
        findViewById(R.id.pause).setOnClickListener(new OneShotClickListener() {
            @Override
            public void onClicked(View v) {
                if (mPlayer != null) {
                    mPlayer.pause();
                    findViewById(R.id.pause).setVisibility(View.GONE);
                    findViewById(R.id.play).setVisibility(View.VISIBLE);
                    findViewById(R.id.play).requestFocus();

                }
            }
        });
        findViewById(R.id.play).setOnClickListener(new OneShotClickListener() {
            @Override
            public void onClicked(View v) {
                if (mPlayer != null) {
                    mPlayer.play();
                    findViewById(R.id.pause).setVisibility(View.VISIBLE);
                    findViewById(R.id.play).setVisibility(View.GONE);
                    findViewById(R.id.pause).requestFocus();
                }
            }
        });
        mExoRewind = findViewById(R.id.exo_rewind);
        mExoForward = findViewById(R.id.exo_fforward);
        mExoForward.setOnClickListener(v -> {
            if (mPlayer == null) return;
            // Forward is clamped to the duration: from 170000 ms in a 180000 ms video, 200000
            // becomes 180000.
            long current_pos = mPlayer.getCurrentPosition() + FORWARD_DURATION;
            if (current_pos >= mPlayer.getDuration()) {
                current_pos = mPlayer.getDuration();
            }
            mPlayer.seekTo(current_pos);
            // The bar is updated at once instead of waiting for the next tick.
            mSeekbar.setProgress((int) (mPlayer.getCurrentPosition() * 100 / mPlayer.getDuration()));
        });
        mExoRewind.setOnClickListener(v -> {
            if (mPlayer == null) return;
            // A clip whose total duration is under 30000 ms always jumps to 0; longer clips seek
            // to the current position minus 30000.
            if (mPlayer.getDuration() < REWIND_DURATION) {
                mPlayer.seekTo(0);
            } else {
                mPlayer.seekTo(mPlayer.getCurrentPosition() - REWIND_DURATION);
            }
            mSeekbar.setProgress((int) (mPlayer.getCurrentPosition() * 100 / mPlayer.getDuration()));
        });
        mPlayerView.setOnClickListener(new OneShotClickListener() {
            @Override
            public void onClicked(View v) {
                Logger.e("mPlayerView -> OneShotClickListener " + v);
            }
        });
        // Back hides a visible overlay and is consumed, otherwise it falls through to the
        // activity's onKeyDown. Any other key shows a hidden overlay and is consumed. With the
        // overlay visible, the key restarts the 10-second hide timer and passes on to normal
        // handling.
        mPlayerView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Logger.e("onKeyListener -> " + keyCode);
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    if (isControllerVisible()) {
                        hideController();
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    if (!isControllerVisible()) {
                        showController();
                        return true;
                    } else {
                        controllerVisibilityHandler.removeCallbacksAndMessages(null);
                        setControllerVisibility();
                        return false;

                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        // Wrapped because unregisterReceiver throws when the receiver is not registered.
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
            Logger.e(e);
        }
        // Does nothing if onPause or the broadcast already released the player.
        releasePlayer();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A media play/pause key press shows the overlay and clicks whichever of play or pause is
        // visible, then returns false, reporting the event as not handled.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (!isControllerVisible())
                showController();
            if (findViewById(R.id.play).isShown()) {
                findViewById(R.id.play).performClick();
            } else if (findViewById(R.id.pause).isShown()) {
                findViewById(R.id.pause).performClick();
            }
            return false;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    private void initializePlayer() {
        mTrackSelector = getTrackSelector(3);
        RenderersFactory renderersFactory = ExoPlayUtils.buildRenderersFactory(this, false);
        DefaultMediaSourceFactory defaultMediaSourceFactory = new DefaultMediaSourceFactory(ExoPlayUtils.getHttpDataSourceFactory(this));
        // setReleaseTimeoutMs limits how long release() blocks while waiting for the playback
        // thread.
        mPlayer = new ExoPlayer.Builder(this, renderersFactory).setMediaSourceFactory(defaultMediaSourceFactory)
                .setTrackSelector(mTrackSelector).setReleaseTimeoutMs(Constants.PLAYER_RELEASE_TIMEOUT).build();
        mPlayer.addAnalyticsListener(new EventLogger("FullScreenVideoPlayer"));
        // Passing true lets ExoPlayer handle audio focus for this playback.
        mPlayer.setAudioAttributes(AudioAttributes.DEFAULT, true);
        mPlayerView.getSubtitleView().setVisibility(View.GONE);
        mPlayerView.setPlayer(mPlayer);
        prepareMediaForPlaying(Uri.parse(PLAYBACK_URL));
        mPlayer.setPlayWhenReady(true);
        mPlayer.getPlaybackState();
        mPlayer.play();
    }


    /**
     * Runs on every resume, so each resume releases any existing player, builds a fresh one and
     * starts the ticker again. The state listener below is attached to this new player (and again by onRecreatePlayer).
     */
    private void setData() {
        // The overlay starts visible unless disabled; its auto-hide is scheduled later by
        // showController.
        findViewById(R.id.fullScreenVideoController).setVisibility(isHideController ? View.GONE : View.VISIBLE);
        if (SplashActivity.mStyleModel != null && SplashActivity.mStyleModel.getGlobals() != null) {
            StyleButtons mButtons = SplashActivity.mStyleModel.getGlobals().getButtons();
            if (mButtons != null) {
                // Seek bar tint comes from the style model's focus border colour, with #707070
                // given to checkValueIsNull as the fallback.
                String color = MasterActivity.checkValueIsNull(mButtons.getFocusBorderColor(), "#707070");
                mSeekbar.setProgressTintList(ColorStateList.valueOf(Color.parseColor(color)));
                mSeekbar.setThumbTintList(ColorStateList.valueOf(Color.parseColor(color)));
            }
        }
        if (mPlayer != null) {
            releasePlayer();
        }
        initializePlayer();
        startHandler();
        mPlayer.addListener(playerListener = new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                Player.Listener.super.onPlaybackStateChanged(state);
                playerErrorHandler.onPlaybackStateChanged(state);
                // Buffering shows the spinner, which also stops the ticker from moving the seek
                // bar; ready hides it again.
                if (state == Player.STATE_BUFFERING) {
                    loading.setVisibility(View.VISIBLE);
                }
                if (state == Player.STATE_READY) {
                    loading.setVisibility(View.INVISIBLE);
                }
                // The end of playback leaves through handleOnBackPressed, the same path as the
                // back key.
                if (state == Player.STATE_ENDED && !isVideoComplete) {
                    isVideoComplete=true;
                    handleOnBackPressed();

                }
            }
            @Override
            public void onPlayerError(PlaybackException error) {
                playerErrorHandler.handleError(error);
            }
        });

    }

    /**
     * Replaces the player's media with a single item for the URI and starts preparing it; callers
     * then request playback.
     */
    private void prepareMediaForPlaying(Uri mediaSourceUri) {
        // Create a default MediaItem
        MediaItem.Builder mediaItemBuilder = new MediaItem.Builder();
        MediaItem mediaItem = mediaItemBuilder.setUri(mediaSourceUri).build();

        // Set the MediaItem to the player
        mPlayer.setMediaItem(mediaItem);
        mPlayer.prepare();
    }

    /**
     * Each step is caught on its own, so a failing stop still lets release run. Afterwards the
     * fields are nulled and the view is detached, and with no player the method does nothing.
     */
    private void releasePlayer() {
        try {
            if (mPlayer != null) {
                try {
                    mPlayer.pause();
                    mPlayer.stop();
                } catch (Exception e) {
                    Logger.e(e);
                }
                try {
                    mPlayer.release();
                } catch (Exception e) {
                    Logger.e(e);
                }
                mPlayer = null;
                mPlayerView.setPlayer(null);
                mTrackSelector = null;
            }
        } catch (Exception e) {
            Logger.e(e);
            ExceptionHandler.recordException(e);
        }
    }

    /**
     * Splits milliseconds into hours, minutes and seconds and leaves out the hour part when it is
     * zero: 65000 gives 01:05 and 3725000 gives 1:02:05. Hours wrap at 24.
     */
    private String convertMillisToHMmSs(long millis) {
        long seconds = (millis / 1000) % 60;
        long minutes = (millis / (1000 * 60)) % 60;
        long hours = (millis / (1000 * 60 * 60)) % 24;
        return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds) : String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Restarts the current item from its default position without rebuilding anything; it does
     * nothing when there is no player.
     */
    @Override
    public void onRetryPrepare() {
        if (mPlayer != null) {
            mPlayer.seekToDefaultPosition();
            mPlayer.prepare();
            mPlayer.play();
        }
    }

    @Override
    public void onReloadMedia() {
        mPlayer.stop();
        prepareMediaForPlaying(Uri.parse(PLAYBACK_URL));
        mPlayer.setPlayWhenReady(true);
        mPlayer.getPlaybackState();
        onRetryPrepare();
    }

    @Override
    public void onRecreatePlayer() {
        releasePlayer();
        initializePlayer();
        mPlayer.addListener(playerListener);
    }

    @Override
    public void onFatalError(PlaybackException error) {
        mPlayer.stop();
        mPlayer.clearMediaItems();
        activity.setCustomeFieldCrashlytics(FirebaseCrashlytics.getInstance(), "FullScreenVideoPlayer", PLAYBACK_URL, this);
        FirebaseCrashlytics.getInstance().recordException(error);
    }

    /**
     * Reacts only to ACTION_EPG_PLAYER_PAUSE; the activity stays open with no player until the
     * next onResume builds one.
     */
    private class EPGPlayerPauseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_EPG_PLAYER_PAUSE")) {
                FullScreenVideoPlayerActivity.this.handler.removeCallbacksAndMessages(null);
                FullScreenVideoPlayerActivity.this.releasePlayer();
            }
        }
    }
}
