/*
 * Creates players that share the same pieces. buildRenderersFactory picks codecs from the stored
 * decoder choice, and getHttpDataSourceFactory supplies the network stack that both the player's
 * source factory and createMediaSource use. createMediaItem turns a URL, a title and optional
 * licence data into an item, and releasePlayer tears a player down. An instance holds only a
 * context; the static helpers need none.
 */
package com.welvetro.access.comman;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.OptIn;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.PlayerView;

import com.welvetro.access.R;
import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.preference.AppPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Builds the players of the guide and player screens: the renderers follow the decoder chosen
 * with the decoder service code, streams load over HTTP with the app's user agent, and a stream
 * with an encryption URL plays with the DRM scheme its platform names.
 */
@OptIn(markerClass = UnstableApi.class)
public class ExoPlayUtils {

    private final Context context;

    public ExoPlayUtils(Context context) {
        this.context = context;
    }

    public ExoPlayer buildExoplayer(Player.Listener listener) {
        // Extensions are on but not preferred here, so platform codecs come first. The release
        // timeout bounds how long release() waits on the playback thread.
        ExoPlayer player = new ExoPlayer.Builder(context, buildRenderersFactory(context, false))
                .setMediaSourceFactory(new DefaultMediaSourceFactory(getHttpDataSourceFactory(context)))
                .setTrackSelector(new DefaultTrackSelector(context))
                .setReleaseTimeoutMs(Constants.PLAYER_RELEASE_TIMEOUT)
                .build();
        // A null listener builds a player with no listener attached.
        if (listener != null) {
            player.addListener(listener);
        }
        return player;
    }

    /** Logs the tracks the player selected, one line per track group. */
    public void showTrackDetails(ExoPlayer player) {
        if (player == null) {
            return;
        }
        // Only selected tracks are logged, so an unselected alternative rendition never shows up.
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            for (int i = 0; i < group.length; i++) {
                if (group.isTrackSelected(i)) {
                    Format format = group.getTrackFormat(i);
                    Logger.d("Track type=" + group.getType() + " " + Format.toLogString(format));
                }
            }
        }
    }

    /**
     * Track preferences of a player by the track type it is built for: audio prefers the device
     * language, text is off unless chosen, video stays within the screen; any other type takes
     * the defaults of the screen.
     */
    public TrackSelectionParameters getTrackSelectionParameter(int trackType) {
        TrackSelectionParameters.Builder builder = new TrackSelectionParameters.Builder(context);
        String language = Locale.getDefault().getLanguage();
        switch (trackType) {
            case C.TRACK_TYPE_AUDIO:
                builder.setPreferredAudioLanguage(language);
                break;
            case C.TRACK_TYPE_TEXT:
                // The language is stored even though text is disabled, so a later change that
                // enables text already prefers the device language.
                builder.setPreferredTextLanguage(language).setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
                break;
            case C.TRACK_TYPE_VIDEO:
                // Passing true lets the viewport limit hold in either orientation of the display.
                builder.setViewportSizeToPhysicalDisplaySize(context, true);
                break;
            default:
                break;
        }
        return builder.build();
    }

    /**
     * The item of a stream. A licence URL with a known DRM platform ("widevine", "playready",
     * "clearkey" or a scheme UUID) adds the DRM configuration.
     */
    public MediaItem createMediaItem(String url, String title, String licenseUrl, String drmScheme) {
        MediaItem.Builder builder = new MediaItem.Builder()
                .setUri(Uri.parse(url == null ? "" : url))
                .setMediaMetadata(new MediaMetadata.Builder().setTitle(title).build());
        // A contains test also catches playlist URLs with a query string, such as
        // ".../index.m3u8?token=x", where an ending check would miss. The explicit HLS type spares
        // the factory from inferring it.
        if (url != null && url.toLowerCase(Locale.ROOT).contains(".m3u8")) {
            builder.setMimeType(MimeTypes.APPLICATION_M3U8);
        }
        // Both the licence URL and the platform must be non-blank; with either missing, the item
        // plays without DRM.
        if (licenseUrl != null && !licenseUrl.trim().isEmpty() && drmScheme != null && !drmScheme.trim().isEmpty()) {
            // Util.getDrmUuid maps the known names and UUID strings to a scheme and returns null
            // for anything else. For example, " Widevine " becomes "widevine" after trimming and
            // lowercasing.
            UUID scheme = Util.getDrmUuid(drmScheme.trim().toLowerCase(Locale.ROOT));
            if (scheme != null) {
                builder.setDrmConfiguration(new MediaItem.DrmConfiguration.Builder(scheme)
                        .setLicenseUri(licenseUrl.trim()).build());
            } else {
                Logger.e("Unknown DRM platform " + drmScheme + " for " + url);
            }
        }
        return builder.build();
    }

    public MediaSource createMediaSource(MediaItem item) {
        // Each call builds a new source factory with the same HTTP settings as the player's own.
        return new DefaultMediaSourceFactory(getHttpDataSourceFactory(context)).createMediaSource(item);
    }

    /** Stops and releases the player and unbinds its view; false when the release failed. */
    public static boolean releasePlayer(ExoPlayer player, PlayerView view) {
        // A null player counts as already released.
        if (player == null) {
            return true;
        }
        try {
            // Playback is stopped and the items cleared before release. The view is unbound only
            // after a successful release; if release throws, the view stays bound and false is
            // returned.
            player.stop();
            player.clearMediaItems();
            player.release();
            if (view != null) {
                view.setPlayer(null);
            }
            return true;
        } catch (Exception e) {
            Logger.e(e);
            return false;
        }
    }

    /**
     * Renderers with the decoder stored under Constants.MEDIA_DECODER: the software entry of
     * R.array.listDecoder keeps software-only codecs, the hardware entry hardware-accelerated
     * ones, and no choice keeps the platform's order. A filter that leaves no codec for a format
     * falls back to all of them.
     */
    public static RenderersFactory buildRenderersFactory(Context context, boolean preferExtensionDecoders) {
        // The array must have at least two entries, since the second one is read below.
        String[] decoders = context.getResources().getStringArray(R.array.listDecoder);
        String choice = AppPreferences.getPrefs(context, Constants.MEDIA_DECODER).trim();
        // An empty choice selects neither filter and keeps every codec. A choice matching the
        // second array entry, in any case, keeps software-only codecs. Any other non-empty value,
        // such as the first entry, keeps hardware-accelerated ones.
        final boolean software = choice.equalsIgnoreCase(decoders[1]);
        final boolean hardware = !choice.isEmpty() && !software;
        // The choice is read once, when the factory is built, so a later change of the preference
        // affects only players built afterwards.
        MediaCodecSelector selector = (mimeType, requiresSecureDecoder, requiresTunnelingDecoder) -> {
            List<MediaCodecInfo> all = MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder);
            if (!software && !hardware) {
                return all;
            }
            List<MediaCodecInfo> chosen = new ArrayList<>();
            for (MediaCodecInfo info : all) {
                if (software ? info.softwareOnly : info.hardwareAccelerated) {
                    chosen.add(info);
                }
            }
            // For example, a device with only a hardware decoder for a format still plays it under
            // the software choice, because an empty filter result returns the full list.
            return chosen.isEmpty() ? all : chosen;
        };
        // Decoder fallback lets a renderer try the next codec in the list when initialising one
        // fails. preferExtensionDecoders true puts extension decoders ahead of platform ones;
        // false still allows them afterwards.
        return new DefaultRenderersFactory(context)
                .setMediaCodecSelector(selector)
                .setEnableDecoderFallback(true)
                .setExtensionRendererMode(preferExtensionDecoders
                        ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
                        : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
    }

    public static DataSource.Factory getHttpDataSourceFactory(Context context) {
        // Redirects between http and https are followed, which DefaultHttpDataSource refuses by
        // default.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent(MasterActivity.getUserAgent())
                .setAllowCrossProtocolRedirects(true);
        // The wrapping factory serves file, asset and content URIs itself and hands only network
        // URIs to the HTTP factory.
        return new DefaultDataSource.Factory(context, http);
    }
}
