package com.welvetro.access.activities;
import android.content.Intent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.OptIn;
import androidx.core.app.ActivityOptionsCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.util.EventLogger;
import androidx.media3.ui.PlayerView;
import com.welvetro.access.EPGHelper;
import com.welvetro.access.R;
import com.welvetro.access.comman.ExoPlayUtils;
import com.welvetro.access.comman.Loader;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.comman.PlayerErrorHandler;
import com.welvetro.access.model.epg.ChannelDataModel;
import com.welvetro.access.model.epg.ChannelEvent;
import com.welvetro.access.model.epg.StreamDataModel;
import com.welvetro.access.model.playlist.PlaylistChannel;
import com.welvetro.access.model.subscription.SubscriptionModel;

public class SubscriptionActivity extends MasterActivity {
    // Media Player
    private ExoPlayer mPlayer1, mPlayer2, mPlayer3, mPlayer4, mPlayer5, mPlayer6, mPlayer7;
    public PlayerView mPlayerView1, mPlayerView2, mPlayerView3, mPlayerView4, mPlayerView5, mPlayerView6, mPlayerView7;
    // Player Controls & Views
    private ExoPlayUtils exoPlayUtils;
    private DefaultTrackSelector mTrackSelector;
    /**
     * This flag is static, so every instance reads the same pause state. The player listeners
     * check it before restarting playback.
     */
    public static boolean isPause = false;

    protected EPGHelper epgHelper;

    private PlayerErrorHandler player1ErrorHandler;
    private PlayerErrorHandler player2ErrorHandler;

    public SubscriptionModel subscriptionModel;

    public Loader loading1, loading2;


    public enum VolumeState {
        ON, OFF
    }

    /**
     * This field carries the playlist across to FullEPGActivity.
     */
    public static PlaylistChannel subscriptionPlaylist;

    /**
     * Set just before moving to the full-screen guide.
     */
    public boolean isFocusOnEPG = false;

    /**
     * -1 marks "never set". Otherwise the field holds 0 (muted) or 1 (full) as last requested for
     * player 1, even if no player existed at that time.
     */
    private float player1Volume = -1;
    /**
     * Same convention as player1Volume, for player 2.
     */
    private float player2Volume = -1;

    /**
     * Tiles 3 to 6 start muted and tile 7 starts audible. After that, each tile is audible only
     * while its view holds focus.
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
     * Players are released first so none keep decoding after this activity finishes.
     */
    public void moveToFullScreenEPG(ChannelEvent event, ChannelDataModel channelDataModel) {
        releasePlayer();
        // The playlist is handed to FullEPGActivity through this static field, not through the
        // intent.
        subscriptionPlaylist = epgHelper.playlistChannel;
        Intent intent = new Intent(this, FullEPGActivity.class);
        // The event and channel extras are added only when both are non-null. Without them the
        // guide opens with no preselected entry.
        if (event != null && channelDataModel != null) {
            generateClickEvent("ExpandGuide", "EPG", channelDataModel.getChannelId() + "");
            intent.putExtra("EVENT", event);
            intent.putExtra("CHANNEL", channelDataModel);
        }
        // This flag and the released players stay as they are even when the null-model branch
        // below returns without opening the guide.
        isFocusOnEPG = true;
        if (subscriptionModel != null) {
            intent.putExtra("headerLogo", subscriptionModel.getHeader_logo());
        } else {
            return;
        }
        intent.putExtra("COMEFROM", SubscriptionActivity.this.getClass().getSimpleName());
        intent.putExtras(ActivityOptionsCompat.makeSceneTransitionAnimation(activity).toBundle());
        startActivity(intent);
        // finish() removes this activity from the back stack. Leaving the guide therefore does not
        // return to this screen.
        finish();
    }

    /**
     * Modes 1 and 2 store the requested level even while their player is null, so a later
     * initializePlayer call can apply it. They also switch audio-focus handling with the mute
     * state, so only an unmuted player takes audio focus. Modes 3 to 7 change only the volume. Any
     * other mode does nothing.
     */
    @OptIn(markerClass = UnstableApi.class)
    public void setVolumeControl(VolumeState state, int mode) {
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
     * small_event_width is treated as the width of 60 minutes. For example, a 240px width gives
     * 4px per minute, so 30 minutes scrolls 120px.
     */
    private float calculateScrollingDistance(int min) {
        return (getResources().getDimension(R.dimen.small_event_width) / 60) * min;
    }

    /**
     * Does nothing while isPause is set. Any existing player 1 is released before a new one is
     * built, so the slot never holds two players.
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
            public void onRenderedFirstFrame() {
                Player.Listener.super.onRenderedFirstFrame();
                if (mPlayer1 != null) {
                    exoPlayUtils.showTrackDetails(mPlayer1);
                }
            }

            public void onPlaybackStateChanged(int state) {
                Player.Listener.super.onPlaybackStateChanged(state);
                // The error handler sees each state change before the loader is updated.
                player1ErrorHandler.onPlaybackStateChanged(state);
                if (state == Player.STATE_BUFFERING) {
                    loading1.setVisibility(View.VISIBLE);
                } else if (state == Player.STATE_READY) {
                    loading1.setVisibility(View.INVISIBLE);
                    resetFrame(mPlayerView1);
                } else if (state == Player.STATE_ENDED) {
                    // An ended stream shows the loader instead of a finished state.
                    loading1.setVisibility(View.VISIBLE);
                }
            }

            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                Player.Listener.super.onPlayWhenReadyChanged(playWhenReady, reason);
                // When audio focus is lost, playback restarts at once unless the activity is
                // paused. This keeps the video running even when another app takes the audio.
                if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS && !isPause) {
                    mPlayer1.play();
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                Player.Listener.super.onIsPlayingChanged(isPlaying);
                // Any stop in playback, including one caused by buffering, calls play() again
                // while not paused. A pause must therefore set isPause first, or this listener
                // undoes it.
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
        // This listener only logs codec, decoder, size and frame-drop events. It does not change
        // playback.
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
     * Same flow as initializePlayer1, for the second slot, but with track selector 0.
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
                // Restarts after audio focus loss unless paused, as player 1 does.
                if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS && !isPause) {
                    mPlayer2.play();
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                Player.Listener.super.onIsPlayingChanged(isPlaying);
                // Restarts whenever playback stops while not paused. Pausing must set isPause
                // first.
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
        // This listener only logs events and does not affect playback.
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
        // The mPlayer argument is replaced by the freshly built player 1 or 2, chosen by comparing
        // view ids. For any other view the passed player is used as given.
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

        // Audio focus is not handled at start. setVolumeControl(ON) for mode 1 or 2 turns it on
        // later.
        mPlayer.setTrackSelectionParameters(exoPlayUtils.getTrackSelectionParameter(6));
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build();
        mPlayer.setAudioAttributes(audioAttributes, false );

        mPlayerView.setPlayer(mPlayer);

        StreamDataModel streamDataModel = getStreamData(channelId);

        MediaItem mediaItem = exoPlayUtils.createMediaItem(getEdgeCacheUrl(streamDataModel), name, streamDataModel.getEncryption_url(), streamDataModel.getDrm_platform());
        mPlayer.setMediaSource(exoPlayUtils.createMediaSource(mediaItem));
        // -1 means no volume was ever set through setVolumeControl, so the player keeps its
        // default level.
        if(playerVolume != -1f){
            mPlayer.setVolume(playerVolume);
        }
        // playWhenReady is set before prepare so playback starts as soon as the first buffer is
        // ready, with no separate play() call.
        if (mPlayer != null) {
            mPlayer.setPlayWhenReady(true);
            mPlayer.prepare();
        }
    }

}
