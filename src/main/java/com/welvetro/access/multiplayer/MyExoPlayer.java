/*
 * Shows one tile of a multi-channel screen, either as an empty selection slot or as a live channel
 * played by its own ExoPlayer. Views start in the slot state. initializePlayer builds a player
 * through ExoPlayUtils, gets stream data and an edge-cache URL from MultiPlayerActivity, and
 * starts playback; releasePlayer and addHere tear it down again. Playback errors go to a
 * PlayerErrorHandler built with this view as its PlayerRecoveryCallback. Taps and long presses go
 * to an OnChannelSelectionListener, volume and audio focus follow updateVolume, and a layout
 * listener caps video resolution to the tile's height.
 */
package com.welvetro.access.multiplayer;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.util.EventLogger;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welvetro.access.R;
import com.welvetro.access.comman.DoubleClick;
import com.welvetro.access.comman.DoubleClickListener;
import com.welvetro.access.comman.ExceptionHandler;
import com.welvetro.access.comman.ExoPlayUtils;
import com.welvetro.access.comman.Loader;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.comman.PlayerErrorHandler;
import com.welvetro.access.comman.PlayerRecoveryCallback;
import com.welvetro.access.model.epg.ChannelDataModel;
import com.welvetro.access.model.epg.StreamDataModel;

public class MyExoPlayer extends RelativeLayout implements PlayerRecoveryCallback {

    /**
     * Owning activity, which supplies stream data, edge-cache URLs and Crashlytics custom fields.
     * Every constructor requires this concrete type rather than a plain Context.
     */
    private final MultiPlayerActivity activity;
    /**
     * Overlay shown while the slot is empty and during replace and swap prompts; its prompt text
     * lives in status.
     */
    public View selectChannelLayout;
    private PlayerView playerView;
    private Loader loading;
    private TextView txtChannelName;

    /**
     * Channel bound to this tile. initializePlayer sets it, and releasePlayer sets it back to null
     * only when the release succeeds.
     */
    public ChannelDataModel channelDataModel;
    private PlayerErrorHandler playerErrorHandler;

    private TextView txtChannelNameBelowPlayer;
    /**
     * Label parts cached from the last updateChannelInfo or initializePlayer call. The
     * channel-info methods join them as number | name.
     */
    private String channelName;
    private String channelNumber;
    private TextView status;
    private OnChannelSelectionListener onChannelSelectionListener;
    private RelativeLayout channelNotSubscribed;
    private TextView nfChannelName;
    private TextView nfChannelSubscribed;
    /**
     * Current player. It is null until initializePlayer runs and again after a successful release;
     * most callers check this before using it.
     */
    private ExoPlayer mPlayer;
    private ExoPlayUtils exoPlayUtils;


    /**
     * Only this constructor creates exoPlayUtils and playerErrorHandler; the others only build the
     * UI, so initializePlayer relies on a tile made here.
     */
    public MyExoPlayer(MultiPlayerActivity context) {
        super(context);
        this.activity = context;
        exoPlayUtils = new ExoPlayUtils(context);
        playerErrorHandler = new PlayerErrorHandler(this);
        loadUI();
    }

    public MyExoPlayer(MultiPlayerActivity context, AttributeSet attrs) {
        super(context, attrs);
        this.activity = context;
        loadUI();
    }

    public MyExoPlayer(MultiPlayerActivity context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.activity = context;
        loadUI();
    }

    public MyExoPlayer(MultiPlayerActivity context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.activity = context;
        loadUI();
    }

    private void loadUI() {
        // inflate layout for the View
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent and added to this layout only at the end of loadUI, after every
        // view reference and listener has been set up.
        View layout = inflater.inflate(R.layout.item_player, null);

        // initialize ui
        playerView = layout.findViewById(R.id.player);
        // No on-screen controls, and the video is stretched to fill the tile whatever its aspect
        // ratio.
        playerView.setUseController(false);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        loading = layout.findViewById(R.id.loading);
        txtChannelName = layout.findViewById(R.id.txtChannelName);
        txtChannelNameBelowPlayer = layout.findViewById(R.id.txtChannelNameBelowPlayer);
        selectChannelLayout = layout.findViewById(R.id.channelSelectionLayout);
        channelNotSubscribed = layout.findViewById(R.id.channelNotSubscribed);
        nfChannelName = layout.findViewById(R.id.nfChannelName);
        nfChannelSubscribed = layout.findViewById(R.id.nfChannelSubscribed);
        status = layout.findViewById(R.id.status);

        //ui configuration
        selectChannelLayout.setVisibility(View.VISIBLE);
        playerView.setVisibility(View.GONE);
        playerView.setBackgroundResource(R.drawable.multiview_background);
        selectChannelLayout.setBackgroundResource(R.drawable.multiview_background);
        channelNotSubscribed.setBackgroundResource(R.drawable.multiview_background);

        // add click listener
        setTag(playerView);
        // DoubleClick separates single from double taps. A single tap looks up the player view
        // inside the clicked view and hands it to the listener.
        setOnClickListener(new DoubleClick(new DoubleClickListener() {
            @Override
            public void onSingleClick(View view, int position) {
                PlayerView player = view.findViewById(R.id.player);
                performSingleClick(player);
            }

            @Override
            public void onDoubleClick(View view, int position) {
                performDoubleClick();
            }
        }));
        // A long press does the same as a double tap. Returning false leaves the long press
        // unconsumed.
        setOnLongClickListener(v -> {
            performDoubleClick();
            return false;
        });
        // Resolution caps are recomputed only when the player view's width or height actually
        // changes, not on every layout pass. With no player or channel yet, setMaxVideoSize just
        // returns.
        playerView.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int newWidth = right - left;
            int newHeight = bottom - top;
            if (newWidth != (oldRight - oldLeft) || newHeight != (oldBottom - oldTop)) {
                setMaxVideoSize(mPlayer, newWidth, newHeight);
            }
        });
        addView(layout);
    }

    // Caps the video track resolution according to the height of the player view
    private void setMaxVideoSize(Player mPlayer, int width, int height) {
        // Only the height picks the tier; the width is only logged. For example, a 1000x600 view
        // is under 720 but reaches 540, so the cap becomes 960x540. A height of 720 or more clears
        // any cap, and under 240 nothing changes, so the previous constraints stay.
        if(mPlayer==null)
            return;
        if(channelDataModel==null)
            return;
        if (height >= 720){
            Logger.d("PlayerViewSize -> New size: "+width+"x"+height+" set auto bitrate For "+channelDataModel.getChannelName()+"("+channelDataModel.getChannelNumber()+")");
            // Each branch builds on the player's current parameters, so settings other than the
            // size cap, such as those set at initialization, are kept.
            mPlayer.setTrackSelectionParameters(
                    mPlayer.getTrackSelectionParameters()
                            .buildUpon().clearVideoSizeConstraints().build());}
        else if (height >= 540){
            Logger.d("PlayerViewSize -> New size: "+width+"x"+height+" set 540p bitrate For "+channelDataModel.getChannelName()+"("+channelDataModel.getChannelNumber()+")");
            mPlayer.setTrackSelectionParameters(
                    mPlayer.getTrackSelectionParameters()
                            .buildUpon()
                            .setMaxVideoSize(960,540)
                            .build());}
        else if (height >= 360){
            Logger.d("PlayerViewSize -> New size: "+width+"x"+height+" set 360p bitrate For "+channelDataModel.getChannelName()+"("+channelDataModel.getChannelNumber()+")");
            mPlayer.setTrackSelectionParameters(
                    mPlayer.getTrackSelectionParameters()
                            .buildUpon()
                            .setMaxVideoSize(640,360)
                            .build());}
        else if (height >= 240){
            // Heights from 240 to 359 pixels all share the 480x270 cap.
            Logger.d("PlayerViewSize -> New size: "+width+"x"+height+" set 270p bitrate For "+channelDataModel.getChannelName()+"("+channelDataModel.getChannelNumber()+")");
            mPlayer.setTrackSelectionParameters(
                    mPlayer.getTrackSelectionParameters()
                            .buildUpon()
                            .setMaxVideoSize(480,270)
                            .build()
            );
        }
    }


    /**
     * The listener is called without a null check, so setOnChannelSelectionListener must run
     * before the first tap.
     */
    private void performSingleClick(PlayerView player) {
        onChannelSelectionListener.onChannelSelection(player);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

    }


    /**
     * Unlike a single tap, a missing listener here is reported to ExceptionHandler instead of
     * being dereferenced.
     */
    private void performDoubleClick() {
        if (onChannelSelectionListener != null)
            onChannelSelectionListener.onDoubleClick();
        else {
            ExceptionHandler.recordException(new Exception("onChannelSelectionListener is null when try to perform double click"));
        }
    }

    /**
     * Gives the selection overlay a bottom margin equal to the channel info strip height;
     * setChannelInfo applies it when the name sits below the player.
     */
    public void setMarginConstraint() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) selectChannelLayout.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, getResources().getDimensionPixelOffset(R.dimen.multiplayer_channel_info_height));
        selectChannelLayout.setLayoutParams(layoutParams);
    }

    /**
     * Removes that margin. It is used when the name is drawn over the player and when the slot is
     * emptied.
     */
    public void clearMarginConstraint() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) selectChannelLayout.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, 0);
        selectChannelLayout.setLayoutParams(layoutParams);
    }

    /**
     * Moves the label to the strip below the video. The on-player label is always hidden, the
     * lower one is shown only when show is true, and the margin is applied either way. Before any
     * channel has been set, string concatenation renders the text as null | null.
     */
    public void setChannelInfo(boolean show) {
        View channelInfoOnPlayer = findViewById(R.id.channelInfoOnPlayer);
        View channelInfoBelowPlayer = findViewById(R.id.channelInfoBelowPlayer);
        channelInfoOnPlayer.setVisibility(View.GONE);
        txtChannelNameBelowPlayer.setText(channelNumber + " | " + channelName);
        channelInfoBelowPlayer.setVisibility(show ? View.VISIBLE : View.GONE);
        setMarginConstraint();
    }

    /**
     * Mirror of setChannelInfo for the label drawn over the video. The lower strip is always
     * hidden and the overlay margin is cleared.
     */
    public void setChannelInfoOnPlayer(boolean show) {
        View channelInfoOnPlayer = findViewById(R.id.channelInfoOnPlayer);
        View channelInfoBelowPlayer = findViewById(R.id.channelInfoBelowPlayer);
        channelInfoBelowPlayer.setVisibility(View.GONE);
        txtChannelName.setText(channelNumber + " | " + channelName);
        channelInfoOnPlayer.setVisibility(show ? View.VISIBLE : View.GONE);
        clearMarginConstraint();
    }

    /**
     * Returns the tile to an empty slot. Any player is released, the loader, player and both
     * labels are hidden, and the add prompt is shown.
     */
    public void addHere() {
        if (mPlayer!=null)
            releasePlayer();
        findViewById(R.id.loading).setVisibility(View.GONE);
        selectChannelLayout.setVisibility(View.VISIBLE);
        playerView.setVisibility(View.GONE);
        status.setText(R.string.add_here);
        setTag(playerView);
        clearMarginConstraint();
        findViewById(R.id.channelInfoOnPlayer).setVisibility(GONE);
        findViewById(R.id.channelInfoBelowPlayer).setVisibility(GONE);
    }

    /**
     * Pauses and stops first, then asks ExoPlayUtils to release the player against the view. Only
     * on a true result are the player, the view's player link and channelDataModel cleared. On
     * false they all stay set and the failure is recorded. Any other exception goes to
     * ExceptionHandler.handleException, so callers never see it.
     */
    public void releasePlayer() {
        Logger.e("MultiPlayer release process start");
        try {
            if (mPlayer != null) {
                // If pause throws, stop is skipped too, but the release below is still attempted.
                try {
                    mPlayer.pause();
                    mPlayer.stop();
                } catch (Exception e) {
                    ExceptionHandler.recordException(e);
                }
                if (ExoPlayUtils.releasePlayer(mPlayer, playerView)) {
                    mPlayer = null;
                    playerView.setPlayer(null);
                    Logger.e("MultiPlayer " + activity.getStreamData(channelDataModel.getChannel_id()) + " is Released");
                    channelDataModel = null;
                } else {
                    if (channelDataModel != null)
                        ExceptionHandler.recordException(new Exception("MultiPlayer " + activity.getStreamData(channelDataModel.getChannel_id()) + " is not released properly =>" + mPlayer));
                    else {
                        ExceptionHandler.recordException(new Exception("MultiPlayer is not released properly =>" + mPlayer));
                    }
                }
            } else {
                if (channelDataModel != null)
                    Logger.e("MultiPlayer mPlayer is null for " + activity.getStreamData(channelDataModel.getChannel_id()));
                else {
                    Logger.e("MultiPlayer mPlayer is null");
                }
            }
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
        }


    }

    public void setOnChannelSelectionListener(OnChannelSelectionListener onChannelSelectionListener) {
        this.onChannelSelectionListener = onChannelSelectionListener;
    }


    /**
     * Shows the overlay with the replace prompt. hideReplaceUI hides the overlay but sets the same
     * text.
     */
    public void showReplaceUI() {
        selectChannelLayout.setVisibility(View.VISIBLE);
        status.setText(R.string.replace_this);
    }

    public void hideReplaceUI() {
        selectChannelLayout.setVisibility(View.GONE);
        status.setText(R.string.replace_this);
    }

    /**
     * Used for both tiles of a swap; the flag only picks which prompt string this tile shows.
     */
    public void showSwapUI(boolean isOldCLick) {
        selectChannelLayout.setVisibility(View.VISIBLE);
        status.setText(isOldCLick ? R.string.swap_this : R.string.with_this);
    }

    /**
     * A subscribed value of "false", in any letter case, shows the not-subscribed notice and
     * releases the player. Any other value goes to initializePlayer, which checks the same flag
     * again and also sets up the rest of the UI.
     */
    public void updateChannelSubscription(ChannelDataModel channelDataModel) {
        if (channelDataModel.getSubscribed().equalsIgnoreCase("false")) {
            channelNotSubscribed.setVisibility(View.VISIBLE);
            nfChannelName.setText(channelDataModel.getChannelName());
            nfChannelSubscribed.setText(R.string.not_subscribed_msg);
            releasePlayer();
        } else {
            initializePlayer(channelDataModel);
        }
    }

    /**
     * Only refreshes the cached label parts. The visible labels change at the next setChannelInfo
     * or setChannelInfoOnPlayer call.
     */
    public void updateChannelInfo(ChannelDataModel channelDataModel) {
        channelNumber = channelDataModel.getChannelNumber() + "";
        channelName = channelDataModel.getChannelName();
    }

    /**
     * Binds the tile to a channel. The label parts and channelDataModel are stored before the
     * subscription check, so an unsubscribed channel still has its name cached for the labels. For
     * a subscribed channel, any old player is released, then a new one is built with listeners,
     * track limits and audio attributes, and the stream is loaded and prepared.
     */
    public void initializePlayer(ChannelDataModel channelDataModel) {


        Logger.e("MultiPlayer initializePlayer process start");
        selectChannelLayout.setVisibility(View.GONE);
        channelNumber = channelDataModel.getChannelNumber() + "";
        channelName = channelDataModel.getChannelName();
        this.channelDataModel = channelDataModel;
        playerView.setVisibility(View.VISIBLE);
        // The player view is made visible in both branches; only the not-subscribed notice
        // differs.
        if (channelDataModel.getSubscribed().equalsIgnoreCase("false")) {
            channelNotSubscribed.setVisibility(View.VISIBLE);
            nfChannelName.setText(channelDataModel.getChannelName());
            nfChannelSubscribed.setText(R.string.not_subscribed_msg);
            releasePlayer();
        } else {
            channelNotSubscribed.setVisibility(View.GONE);
            nfChannelName.setText("");
            nfChannelSubscribed.setText(R.string.not_subscribed_msg);
            // The old player is released before the field is overwritten, so its reference is not
            // lost while still active. A successful release also sets the channelDataModel field
            // back to null; the code below reads the parameter instead.
            if(mPlayer!=null)
                releasePlayer();
            mPlayer = exoPlayUtils.buildExoplayer(new Player.Listener() {
                @Override
                public void onRenderedFirstFrame() {
                    // Once the first frame has been rendered, the player is passed to
                    // showTrackDetails.
                    Player.Listener.super.onRenderedFirstFrame();
                    if (mPlayer!=null)
                        exoPlayUtils.showTrackDetails(mPlayer);
                }

                @Override
                public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                    Player.Listener.super.onPlayWhenReadyChanged(playWhenReady, reason);
                    // A user request and the end of a media item are left alone. Any other pause,
                    // such as audio focus loss, a noisy audio route or a remote request, is undone
                    // by turning playWhenReady back on.
                    switch (reason) {
                        case Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST:
                        case Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM:
                            break;
                        default:
                            // keep playing whenever playback was paused for any other reason
                            if (!playWhenReady) {
                                if (mPlayer != null) {
                                    mPlayer.setPlayWhenReady(true);
                                }
                            }
                    }
                }

                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    // The error handler sees every state change before the loader is updated.
                    // Buffering and ended show the loader, ready hides it, and idle leaves it as
                    // it was.
                    Player.Listener.super.onPlaybackStateChanged(playbackState);
                    playerErrorHandler.onPlaybackStateChanged(playbackState);
                    if (playbackState == Player.STATE_BUFFERING) {
                        loading.setVisibility(View.VISIBLE);
                    } else if (playbackState == Player.STATE_READY) {
                        loading.setVisibility(View.INVISIBLE);
                    } else if (playbackState == Player.STATE_ENDED) {
                        loading.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    Player.Listener.super.onPlayerError(error);
                    // Logs the error's code name, message and cause, then leaves recovery to
                    // playerErrorHandler.
                    Logger.e("MultiPlayer: "+error.getErrorCodeName()+" "+error.getMessage()+" cause="+error.getCause());
                    playerErrorHandler.handleError(error);
                }
            });

            // The super calls keep EventLogger's own logging, and each override adds one line
            // naming the channel. The tag joins channel name, number and this view's id to tell
            // tiles apart. In these methods channelDataModel is the method parameter, which
            // shadows the field and stays non-null after a release.
            mPlayer.addAnalyticsListener(new EventLogger("MultiPlayer_"+channelDataModel.getChannelName()+"("+channelDataModel.getChannelNumber()+") #"+getId()){
                @Override
                public void onAudioDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
                    super.onAudioDecoderInitialized(eventTime, decoderName, initializedTimestampMs, initializationDurationMs);
                    Logger.e("MultiPlayer -> "+channelDataModel.getChannelName()+"("+channelDataModel.getChannelNumber()+") Audio Decoder Initialize "+decoderName);
                }

                @Override
                public void onVideoDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
                    super.onVideoDecoderInitialized(eventTime, decoderName, initializedTimestampMs, initializationDurationMs);
                    Logger.e("MultiPlayer -> "+channelDataModel.getChannelName()+"("+channelDataModel.getChannelNumber()+") Video Decoder Initialize "+decoderName);
                }

                @Override
                public void onAudioEnabled(EventTime eventTime, DecoderCounters decoderCounters) {
                    super.onAudioEnabled(eventTime, decoderCounters);
                    Logger.e("MultiPlayer -> "+channelDataModel.getChannelName()+"("+channelDataModel.getChannelNumber()+") Audio Enabled");
                }

                @Override
                public void onAudioDisabled(EventTime eventTime, DecoderCounters decoderCounters) {
                    super.onAudioDisabled(eventTime, decoderCounters);
                    Logger.e("MultiPlayer -> "+channelDataModel.getChannelName()+"("+channelDataModel.getChannelNumber()+") Audio Disabled");
                }

                @Override
                public void onAudioInputFormatChanged(EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
                    super.onAudioInputFormatChanged(eventTime, format, decoderReuseEvaluation);
                    Logger.e("MultiPlayer -> "+channelDataModel.getChannelName()+"("+channelDataModel.getChannelNumber()+") AudioInput Format Changed: "+format+"x"+decoderReuseEvaluation);
                }
                @Override
                public void onAudioPositionAdvancing(EventTime eventTime, long playoutStartSystemTimeMs) {
                    super.onAudioPositionAdvancing(eventTime, playoutStartSystemTimeMs);
                    Logger.e("MultiPlayer -> "+channelDataModel.getChannelName()+"("+channelDataModel.getChannelNumber()+") onAudioPositionAdvancing: "+playoutStartSystemTimeMs);
                }

                @Override
                public void onAudioSinkError(EventTime eventTime, Exception audioSinkError) {
                    super.onAudioSinkError(eventTime, audioSinkError);
                    Logger.e("MultiPlayer -> "+channelDataModel.getChannelName()+"("+channelDataModel.getChannelNumber()+") onAudioSinkError ");
                }

                @Override
                public void onAudioCodecError(EventTime eventTime, Exception audioCodecError) {
                    super.onAudioCodecError(eventTime, audioCodecError);
                    Logger.e("MultiPlayer -> "+channelDataModel.getChannelName()+"("+channelDataModel.getChannelNumber()+") onAudioCodecError ");
                }

                @Override
                public void onAudioAttributesChanged(EventTime eventTime, AudioAttributes audioAttributes) {
                    super.onAudioAttributesChanged(eventTime, audioAttributes);
                    Logger.e("MultiPlayer -> "+channelDataModel.getChannelName()+"("+channelDataModel.getChannelNumber()+") onAudioAttributesChanged ");
                }

                @Override
                public void onAudioTrackInitialized(EventTime eventTime, AudioSink.AudioTrackConfig audioTrackConfig) {
                    super.onAudioTrackInitialized(eventTime, audioTrackConfig);
                    Logger.e("MultiPlayer -> "+channelDataModel.getChannelName()+"("+channelDataModel.getChannelNumber()+") onAudioTrackInitialized");
                }

                @Override
                public void onAudioDecoderReleased(EventTime eventTime, String decoderName) {
                    super.onAudioDecoderReleased(eventTime, decoderName);
                    Logger.e("MultiPlayer -> "+channelDataModel.getChannelName()+"("+channelDataModel.getChannelNumber()+") onAudioDecoderReleased ");
                }

                @Override
                public void onAudioSessionIdChanged(EventTime eventTime, int audioSessionId) {
                    super.onAudioSessionIdChanged(eventTime, audioSessionId);
                    Logger.e("MultiPlayer -> " + channelDataModel.getChannelName() + "(" + channelDataModel.getChannelNumber() + ") onAudioSessionIdChanged ");
                }

                @Override
                public void onAudioTrackReleased(EventTime eventTime, AudioSink.AudioTrackConfig audioTrackConfig) {
                    super.onAudioTrackReleased(eventTime, audioTrackConfig);
                    Logger.e("MultiPlayer -> " + channelDataModel.getChannelName() + "(" + channelDataModel.getChannelNumber() + ") onAudioTrackReleased ");
                }

                @Override
                public void onVideoSizeChanged(EventTime eventTime, VideoSize videoSize) {
                    super.onVideoSizeChanged(eventTime, videoSize);
                    Logger.e("MultiPlayer -> "+channelDataModel.getChannelName()+"("+channelDataModel.getChannelNumber()+") Video size changed: "+videoSize.width+"x"+videoSize.height);
                }

                @Override
                public void onVideoInputFormatChanged(EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
                    super.onVideoInputFormatChanged(eventTime, format, decoderReuseEvaluation);
                    Logger.e("MultiPlayer -> "+channelDataModel.getChannelName()+"("+channelDataModel.getChannelNumber()+")  VideoInputFormatChanged: "+format+"x");
                }

                @Override
                public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {
                    super.onDroppedVideoFrames(eventTime, droppedFrames, elapsedMs);
                    Logger.e("MultiPlayer -> "+channelDataModel.getChannelName()+"("+channelDataModel.getChannelNumber()+") VideoFrames Dropped: "+droppedFrames+" frames");
                }
            });
            // Replaces all track selection parameters with ExoPlayUtils' video defaults. A size
            // cap from setMaxVideoSize is added on top only when the view's size changes later.
            mPlayer.setTrackSelectionParameters(exoPlayUtils.getTrackSelectionParameter(C.TRACK_TYPE_VIDEO));

            // Audio focus handling is off at creation; updateVolume turns it on only for the tile
            // that gets volume.
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build();
            mPlayer.setAudioAttributes(audioAttributes, false);
            playerView.setPlayer(mPlayer);
            // Stream data is looked up by channel id and must be non-null, because its encryption
            // URL and DRM platform are read right after.
            StreamDataModel streamData = activity.getStreamData(channelDataModel.getChannel_id());
            Logger.e("MultiPlayer : "+getId()+" Url -> "+streamData);

            // The media item uses the edge-cache URL for this stream, together with its encryption
            // URL and DRM platform.
            MediaItem mediaItem = exoPlayUtils.createMediaItem(activity.getEdgeCacheUrl(streamData),
                    channelDataModel.getChannelName(), streamData.getEncryption_url(), streamData.getDrm_platform());
            mPlayer.setMediaSource(exoPlayUtils.createMediaSource(mediaItem));
            // Playback starts at the stored volume. It is OFF (0) until updateVolume(true) has
            // been called, so new tiles are muted by default.
            mPlayer.setVolume(volumeState.val);
            if (mPlayer!=null){
                // playWhenReady is set before prepare, so playback begins as soon as enough data
                // is buffered.
                mPlayer.setPlayWhenReady(true);
                mPlayer.prepare();
            }
        }

    }

    /**
     * The state is stored even when no player exists, so the next initializePlayer or
     * onReloadMedia uses it. With a player, volume becomes 1 or 0, and audio focus is handled only
     * in the ON case. For example, updateVolume(false) sets volume 0 with no focus handling.
     */
    public void updateVolume(boolean focus) {
        volumeState = focus ? VolumeState.ON : VolumeState.OFF;
        AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build();
        if (mPlayer != null){
            mPlayer.setVolume(volumeState.val);
            mPlayer.setAudioAttributes(audioAttributes, volumeState.val == VolumeState.ON.val);
        }else{
            Logger.e("MyExoPlayer --> UpdateVolume -> "+focus+" VolumeState="+volumeState.val+" Channel->"+channelDataModel+" Player is null");
        }

    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (selected) requestFocus();
        else clearFocus();

        if (playerView.isShown())
            if (selected) playerView.requestFocus();
            else playerView.clearFocus();
        else if (selected) selectChannelLayout.requestFocus();
        else selectChannelLayout.clearFocus();
    }

    /**
     * Receives this tile's input: single taps report the player view, while double taps and long
     * presses call onDoubleClick.
     */
    public interface OnChannelSelectionListener {
        void onChannelSelection(PlayerView v);

        void onDoubleClick();
    }

    @Override
    public void onRetryPrepare() {
        mPlayer.seekToDefaultPosition();
        mPlayer.prepare();
    }

    @Override
    public void onReloadMedia() {
        mPlayer.stop();
        StreamDataModel streamData = activity.getStreamData(channelDataModel.getChannel_id());
        Logger.e("onReloadMedia MultiPlayer : "+getId()+" Url -> "+streamData);

        MediaItem mediaItem = exoPlayUtils.createMediaItem(activity.getEdgeCacheUrl(streamData),
                channelDataModel.getChannelName(), streamData.getEncryption_url(), streamData.getDrm_platform());
        mPlayer.setMediaSource(exoPlayUtils.createMediaSource(mediaItem));
        mPlayer.setVolume(volumeState.val);
        if (mPlayer!=null){
            mPlayer.setPlayWhenReady(true);
            mPlayer.prepare();
        }
    }

    @Override
    public void onRecreatePlayer() {
        // The channel is copied to a local first, because a successful releasePlayer sets the
        // field to null. initializePlayer rebuilds from that copy.
        ChannelDataModel channelDataModel = this.channelDataModel;
        releasePlayer();
        initializePlayer(channelDataModel);
    }

    @Override
    public void onFatalError(PlaybackException error) {
        // Stops playback and clears the media items, then builds a report of the channel, its
        // stream data and the current URI. If reading the URI throws, the exception is handled and
        // the report goes out without it.
        mPlayer.stop();
        mPlayer.clearMediaItems();
        String log=channelDataModel.toString();
        log+="\n StreamData="+activity.getStreamData(channelDataModel.getChannel_id());
        try {
            log+="\n Multiplayer Player current Uri="+mPlayer.getCurrentMediaItem().localConfiguration.uri;
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
        }
        Logger.e("MultiPlayer: "+error.getErrorCodeName()+" "+log);
        // The report is set as Crashlytics custom fields keyed by this view's id before the error
        // itself is recorded.
        activity.setCustomeFieldCrashlytics(FirebaseCrashlytics.getInstance(),getId()+"",log, activity);
        FirebaseCrashlytics.getInstance().recordException(error);
    }

    /**
     * Volume levels passed straight to ExoPlayer.setVolume, which takes 0 to 1: ON plays at full
     * volume and OFF mutes.
     */
    public enum VolumeState {
        ON(1f), OFF(0f);

        private float val;

        VolumeState(float val) {
            this.val = val;
        }
    }

    /**
     * Although declared last, this is initialized before any constructor body runs, so each tile
     * starts muted.
     */
    private VolumeState volumeState = VolumeState.OFF;
}
