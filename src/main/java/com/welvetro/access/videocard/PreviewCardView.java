/*
 * Plays one muted video inside a card. play builds a fresh player, binds it to a controller-less
 * view and shows the view. When playback ends or fails, ended posts a release and then tells the
 * listener. player is set only in play and cleared only in release, so a player exists just
 * between those two calls.
 */
package com.welvetro.access.videocard;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.welvetro.access.comman.Logger;

/**
 * The video part of a preview card: a controller-less player view that plays one URL muted from
 * the start and tells its listener when the video has ended (or could not play).
 */
public class PreviewCardView extends FrameLayout {

    public interface VideoListener {
        void onVideoEnded();
    }

    private final PlayerView playerView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExoPlayer player;
    private VideoListener videoListener;

    public PreviewCardView(Context context) {
        this(context, null);
    }

    public PreviewCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        playerView = new PlayerView(context);
        playerView.setUseController(false);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        // Not focusable, so D-pad focus stays on the card around it.
        playerView.setFocusable(false);
        addView(playerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Hidden until play, so an empty player view is never shown.
        setVisibility(View.GONE);
    }

    public void setVideoListener(VideoListener listener) {
        this.videoListener = listener;
    }

    /** Plays url from the start; a running video is replaced. Main thread only. */
    public void play(String url) {
        // Releasing first keeps at most one player alive per card.
        release();
        player = new ExoPlayer.Builder(getContext()).build();
        // Volume 0 mutes the preview. playWhenReady is set before prepare, so playback starts as
        // soon as the media is ready.
        player.setVolume(0f);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_ENDED) {
                    ended();
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                Logger.e("Preview failed: " + error.getMessage());
                // A failed preview is handled like an end, so the listener gets the same single
                // callback either way.
                ended();
            }
        });
        playerView.setPlayer(player);
        player.setMediaItem(MediaItem.fromUri(Uri.parse(url)));
        player.setPlayWhenReady(true);
        player.prepare();
        setVisibility(View.VISIBLE);
    }

    private void ended() {
        // Posted, so the listener may stop or restart the preview from inside the callback.
        mainHandler.post(() -> {
            release();
            if (videoListener != null) {
                videoListener.onVideoEnded();
            }
        });
    }

    /** Stops and frees the player and hides the video. Main thread only. */
    public void release() {
        if (player != null) {
            playerView.setPlayer(null);
            player.release();
            player = null;
        }
        // The view is hidden even when no player existed, so a second call only hides it again.
        setVisibility(View.GONE);
    }

    public boolean isPlaying() {
        // True from play until release, including while the video is buffering. It does not report
        // whether frames are actually moving.
        return player != null;
    }

    /** The player of the running preview, or null. */
    public Player getPlayer() {
        return player;
    }
}
