package com.welvetro.access.comman;

import androidx.media3.common.PlaybackException;

/**
 * Implemented by the player owner. PlayerErrorHandler calls exactly one of these methods per
 * handled error.
 */
public interface PlayerRecoveryCallback {
    /**
     * Retry prepare() on existing player
     */
    void onRetryPrepare();

    /**
     * Reload media source but keep player instance
     */
    void onReloadMedia();

    /**
     * Recreate entire player
     */
    void onRecreatePlayer();

    /**
     * Unrecoverable error
     */
    void onFatalError(PlaybackException error);
}
