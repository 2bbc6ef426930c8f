/*
 * Maps a media3 PlaybackException to one of four recovery steps and hands that step to a
 * PlayerRecoveryCallback. classify looks at the deepest cause first and then at the error code.
 * handleError applies per-instance budgets for retry and recreate before falling back to
 * onFatalError, then records every error with its chosen action through ExceptionHandler. The
 * owner must forward playback state changes to onPlaybackStateChanged, since reaching STATE_READY
 * is the only thing that refills the budgets.
 */
package com.welvetro.access.comman;

import androidx.annotation.NonNull;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.StuckPlayerException;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistTracker;
import androidx.media3.exoplayer.source.BehindLiveWindowException;

import java.io.PrintWriter;
import java.io.StringWriter;

public class PlayerErrorHandler {

    // Recovery action types
    public enum RecoveryAction {
        RETRY_PREPARE,      // Safe retry without recreating player
        RELOAD_MEDIA,       // Reload MediaSource only
        RECREATE_PLAYER,    // Recreate entire player
        FATAL              // No recovery possible
    }

    /**
     * Budgets count handled errors since the last STATE_READY. With 3 here, the first three
     * retryable errors call onRetryPrepare and the fourth calls onFatalError.
     */
    private static final int MAX_PREPARE_RETRIES = 3;
    private static final int MAX_RECREATE_RETRIES = 2;

    private int prepareRetryCount = 0;
    private int recreateRetryCount = 0;
    private final PlayerRecoveryCallback callback;

    public PlayerErrorHandler(@NonNull PlayerRecoveryCallback callback) {
        this.callback = callback;
    }

    /**
     * Any state other than STATE_READY leaves the counters alone, so buffering or ending between
     * errors does not refill the budgets.
     */
    public void onPlaybackStateChanged(int playbackState) {
        if (playbackState == Player.STATE_READY) {
            // Reset counters on successful playback
            prepareRetryCount = 0;
            recreateRetryCount = 0;
        }
    }

    public void handleError(@NonNull PlaybackException error) {
        StringWriter errors = new StringWriter();
        error.printStackTrace(new PrintWriter(errors));
        String errorLog = errors.toString();
        String errorMessage="PlayerError: \n";
        RecoveryAction action = classify(error);
        switch (action) {
            case RETRY_PREPARE:
                // The count is appended before the increment, so the log shows how many retries
                // had already been used: 0 on the first attempt.
                errorMessage+="RecoveryAction= Retry Prepare, prepareCount="+prepareRetryCount;
                if (prepareRetryCount < MAX_PREPARE_RETRIES) {
                    prepareRetryCount++;
                    callback.onRetryPrepare();
                } else {
                    callback.onFatalError(error);
                }
                break;

            case RELOAD_MEDIA:
                errorMessage+="RecoveryAction= Reload Media";
                // Reloads have no counter and never turn into onFatalError here.
                callback.onReloadMedia();
                break;

            case RECREATE_PLAYER:
                errorMessage+="RecoveryAction= ReCreate Player, recreateRetryCount="+recreateRetryCount;
                if (recreateRetryCount < MAX_RECREATE_RETRIES) {
                    recreateRetryCount++;
                    callback.onRecreatePlayer();
                } else {
                    callback.onFatalError(error);
                }
                break;

            case FATAL:
                errorMessage+="RecoveryAction= Fatal";
                callback.onFatalError(error);
                break;
        }

        // Runs after the callback, for every action, with the full stack trace of the
        // PlaybackException appended to the action text.
        ExceptionHandler.recordException(new Exception(errorMessage+"\n\nDescription:\n\n"+errorLog));

    }

    /**
     * The order of checks decides overlaps. A decoder-init, decoding or DRM-system code wins over
     * a BehindLiveWindowException root cause. Any code not listed below ends in RECREATE_PLAYER
     * and so draws on the recreate budget.
     */
    private RecoveryAction classify(@NonNull PlaybackException error) {
        // Unwrap nested exceptions to detect root cause
        Throwable rootCause = getRootCause(error);

        // Stuck player -> must recreate player
        if (rootCause instanceof StuckPlayerException) {
            return RecoveryAction.RECREATE_PLAYER;
        }
        if (rootCause instanceof HlsPlaylistTracker.PlaylistStuckException) {
            // HLS specific playlist stuck - force recreate
            return RecoveryAction.RECREATE_PLAYER;
        }

        // Decoder and DRM system failures -> recreate player
        if (error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED) {
            return RecoveryAction.RECREATE_PLAYER;
        }

        if (error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED) {
            return RecoveryAction.RECREATE_PLAYER;
        }

        if (error.errorCode == PlaybackException.ERROR_CODE_DRM_SYSTEM_ERROR) {
            return RecoveryAction.RECREATE_PLAYER;
        }

        // Behind live window -> reload media
        if (rootCause instanceof BehindLiveWindowException) {
            return RecoveryAction.RELOAD_MEDIA;
        }
        if (rootCause instanceof HlsPlaylistTracker.PlaylistResetException) {
            // Playlist reset - reload media only
            return RecoveryAction.RELOAD_MEDIA;
        }

        // Safe to retry
        switch (error.errorCode) {
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED:
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT:
            case PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS:
                return RecoveryAction.RETRY_PREPARE;
        }

        // No recovery possible
        switch (error.errorCode) {
            case PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND:
            case PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED:
            case PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED:
            case PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED:
            case PlaybackException.ERROR_CODE_DRM_CONTENT_ERROR:
                return RecoveryAction.FATAL;
        }

        // Default: recreate for safety
        return RecoveryAction.RECREATE_PLAYER;
    }

    // Helper to get root cause of exception chain
    private Throwable getRootCause(Throwable throwable) {
        // Follows getCause down to the deepest throwable. An exception with no cause is returned
        // as itself, so the instanceof checks then test the PlaybackException.
        Throwable cause = throwable;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause;
    }
}
