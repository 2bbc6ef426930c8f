/*
 * Turns a playback error into the code and text a player view displays. Each error is logged with
 * the tag given at construction, so log entries show which player failed.
 */
package com.welvetro.access.comman;

import android.content.Context;
import android.util.Pair;

import androidx.media3.common.ErrorMessageProvider;
import androidx.media3.common.PlaybackException;

import com.welvetro.access.R;

/**
 * The text a PlayerView shows for a playback error. Decoding and format errors (the stream uses
 * something this device cannot play) read "stream not supported"; other errors give their
 * media3 error name, so support can tell network, source and DRM failures apart.
 */
public class PlayerErrorMessageProvider implements ErrorMessageProvider<PlaybackException> {

    private final Context context;
    private final String tag;

    public PlayerErrorMessageProvider(Context context, String tag) {
        this.context = context;
        this.tag = tag;
    }

    @Override
    public Pair<Integer, String> getErrorMessage(PlaybackException error) {
        Logger.e(tag + " error: " + error.getErrorCodeName() + " " + error.getMessage());
        String message;
        // The range spans media3's decoder codes from decoder init failure to unsupported format.
        // For example, a decoding failure shows the unsupported text, while a network timeout
        // shows the generic text with its code name.
        if (error.errorCode >= PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
                && error.errorCode <= PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED) {
            message = context.getString(R.string.stream_not_supported);
        } else {
            message = context.getString(R.string.something_went_wrong) + " (" + error.getErrorCodeName() + ")";
        }
        // The first element is the error's own code, which the view pairs with the text.
        return Pair.create(error.errorCode, message);
    }
}
