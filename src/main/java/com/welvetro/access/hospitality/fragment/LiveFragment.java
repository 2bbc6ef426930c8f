/*
 * Shows a live TV preview and a row of four tiles inside FreeAccessActivity. Once the view is
 * built, the tiles get their styles and focus handlers, and about a second later a background
 * thread requests the live TV settings. A successful answer supplies the stream URL and volume for
 * a new ExoPlayer, and the images and click targets for the tiles. Playback state changes and
 * errors go to a PlayerErrorHandler that holds this fragment as its PlayerRecoveryCallback, and
 * the four callback methods below retry, reload, rebuild or stop the player. onResume plays or
 * rebuilds the player, onPause pauses it and onDestroy releases it, with the static
 * isVideoPlayRequired flag shared between them.
 */
package com.welvetro.access.hospitality.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.BandwidthMeter;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.exoplayer.util.EventLogger;
import androidx.media3.ui.PlayerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.welvetro.access.ImageLoader;
import com.welvetro.access.LiveTVHelper;
import com.welvetro.access.R;
import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.comman.Constants;
import com.welvetro.access.comman.ExceptionHandler;
import com.welvetro.access.comman.ExoPlayUtils;
import com.welvetro.access.comman.Loader;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.comman.MyApplication;
import com.welvetro.access.comman.PlayerErrorHandler;
import com.welvetro.access.comman.PlayerRecoveryCallback;
import com.welvetro.access.hospitality.FreeAccessActivity;
import com.welvetro.access.listener.RowListener;
import com.welvetro.access.model.HeaderItem;
import com.welvetro.access.model.livetv.LiveTVButton;
import com.welvetro.access.model.livetv.LiveTVDefault;
import com.welvetro.access.model.livetv.LiveTVModel;
import com.welvetro.access.network.APIClient;
import com.welvetro.access.network.APIInterface;
import com.welvetro.access.preference.AppPreferences;

import java.io.Reader;
import java.io.StringReader;
import java.util.List;

import retrofit2.Call;

public class LiveFragment extends Fragment implements PlayerRecoveryCallback {
    private PlayerView livetv_playerView;
    private Loader livetv_loading;
    private ExoPlayer livetv_player;

    /**
     * Static, so every instance shares it and it outlives the fragment. onPause and onDestroy set
     * it false, and onResume sets it true when KeyLastVisible is 0. initializePlayer passes it to
     * setPlayWhenReady, so a player built while the screen is paused is prepared but does not
     * start.
     */
    private static boolean isVideoPlayRequired = true;
    /**
     * Public static, so other classes can reach them without an instance. Init reassigns them each
     * time a view is created, and setFocus and onResume always work on the views last found.
     */
    public static LinearLayout lnrYondoo, lnrPluto, lnrXumo, lnrCrackle;
    private RowListener rowListener = null;
    private ImageView imageYondoo, imagePluto, imageXumo, imageCrackle;
    private FreeAccessActivity activity;
    /**
     * Both stay null until the first successful response fills them from the first defaults entry.
     * onResume rebuilds only when both are set, and onReloadMedia and onRecreatePlayer reuse the
     * URL.
     */
    private String liveTVUrl, liveVolume;
    private PlayerErrorHandler playerErrorHandler;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is not a FreeAccessActivity. This field
        // is used for every activity call below.
        this.activity = (FreeAccessActivity) context;
        rowListener = (RowListener) getActivity();
        // A new handler is made on each attach, with this fragment as the target of its recovery
        // callbacks.
        playerErrorHandler = new PlayerErrorHandler(this);
    }

    @Override
    public void onDetach() {
        // Cleared so that onCreateView and the first tile's focus handler skip the listener once
        // the fragment has left its activity.
        rowListener = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_livetv, container, false);
        if (rowListener != null) {
            rowListener.viewLoaded();
        }
        // Init must run before setData, because setData dereferences the tile views that Init
        // looks up.
        Init(view);
        setData();

        // The Handler uses the current thread's looper, the main thread here. The live TV request
        // is sent about 1000 ms after the view is built, if the view still stands then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getView() != null) {
                    loadLiveTVData();
                }
            }
        }, 1000);
        // This local variable hides the field. It is checked for null because getActivity() can
        // return null.
        FreeAccessActivity activity = ((FreeAccessActivity) getActivity());
        if (activity != null) {
            activity.generateScreenOpen("LiveTV", getClass().getSimpleName());
        }
        return view;
    }

    /**
     * Focus is asked for one second later, and only on the first tile from the most recent Init.
     */
    public void setFocus() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (lnrYondoo != null) lnrYondoo.requestFocus();
            }
        }, 1000);
    }

    private void loadLiveTVData() {
        // The client is built from the control value of the stored provision. It runs only from
        // the delayed task, after that task has found a live view.
        final APIInterface apiInterface = APIClient.getClient(AppPreferences.loadProvision(getActivity()).getControl())
                .create(APIInterface.class);

        // The thread only issues the call through APIClient.callAPI. Every view change below is
        // posted with runOnUiThread, so it does not depend on the thread that delivers the
        // callbacks.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final Call<String> call = apiInterface.getLiveTV(activity.loadToken(), activity.getExtraParameters());
                APIClient.callAPI(activity, call, new APIClient.APICallback() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            Gson gson = new Gson();
                            Reader reader = new StringReader(response);
                            // If the JSON does not parse, the catch below logs it. Then no player
                            // is built and no tile click handlers are set.
                            final LiveTVModel liveTVModel = gson.fromJson(reader, LiveTVModel.class);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A view left before the answer came gets nothing.
                                    if (getView() == null) {
                                        return;
                                    }
                                    // Needs at least two entries in getDefaults(). Index 0 holds
                                    // the stream URL and volume, and index 1 holds the buttons.
                                    liveTVUrl = liveTVModel.getDefaults().get(0).getLiveTvUrl();
                                    liveVolume = liveTVModel.getDefaults().get(0).getVolume();
                                    initializePlayer(liveTVUrl, liveVolume);

                                    // Needs at least four buttons. Index 0 feeds the first tile,
                                    // and indexes 1 to 3 feed the other tiles in the same order as
                                    // the itemSelected indexes.
                                    final List<LiveTVButton> button = liveTVModel.getDefaults().get(1).getButtons();
                                    setImagePoster(imageYondoo, button.get(0).getImg());
                                    setImagePoster(imagePluto, button.get(1).getImg());
                                    setImagePoster(imageCrackle, button.get(2).getImg());
                                    setImagePoster(imageXumo, button.get(3).getImg());

                                    // The first tile pauses the preview and does not open an
                                    // outside app. A subscribed user gets the fragment for a
                                    // HeaderItem with a fixed id, and anyone else gets the
                                    // no-subscription screen. It never calls itemSelected, so
                                    // onResume falls back to this tile only when no other tile is
                                    // selected.
                                    lnrYondoo.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            activity.generateClickEvent("YondooSubscription", "LiveTV");
                                            if (livetv_player != null) {
                                                livetv_player.pause();
                                            }
                                            if (activity.isSubscribed()) {
                                                HeaderItem item = new HeaderItem();
                                                item.setStrId("10");
                                                ((FreeAccessActivity) getActivity()).loadFragment(item, false);
                                            } else {
                                                ((FreeAccessActivity) getActivity()).openNoSubscriptionScreen();
                                            }
                                        }
                                    });
                                    lnrPluto.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            activity.generateClickEvent("Pluto", "LiveTV");
                                            // Marks this tile as selected before leaving, so
                                            // onResume can give it focus back. The same pattern
                                            // repeats for indexes 2 and 3.
                                            itemSelected(1);
                                            openApplication(button.get(1));
                                        }
                                    });
                                    lnrCrackle.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            activity.generateClickEvent("Crackle", "LiveTV");
                                            itemSelected(2);
                                            openApplication(button.get(2));
                                        }
                                    });
                                    lnrXumo.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            activity.generateClickEvent("Xumo", "LiveTV");
                                            itemSelected(3);
                                            openApplication(button.get(3));
                                        }
                                    });
                                }
                            });
                        } catch (Exception e) {
                            Logger.e(e);
                        }
                    }

                    @Override
                    public void onFailure(String error, int code, String errorBody) {
                        // Failure handling is left entirely to the activity, and this screen keeps
                        // its current state.
                        activity.handleAPIFailure();
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Exactly one tile ends up selected. For example, itemSelected(2) selects only the third tile
     * and clears the other three. An index outside 0 to 3 clears all four.
     */
    private void itemSelected(int index) {
        lnrYondoo.setSelected(index == 0);
        lnrPluto.setSelected(index == 1);
        lnrCrackle.setSelected(index == 2);
        lnrXumo.setSelected(index == 3);
    }

    /**
     * The same drawable serves as placeholder and error image, so a missing or broken URL shows
     * the no-poster image. Loaded images fade in.
     */
    private void setImagePoster(ImageView imageView, String url) {
        RequestOptions requestOptions = new RequestOptions()
                .placeholder(R.drawable.ic_action_no_poster)
                .error(R.drawable.ic_action_no_poster);
        ImageLoader.loadImage(imageView.getContext(), url, GenericTransitionOptions.with(R.anim.fade_in), requestOptions, imageView);
    }

    private void openApplication(LiveTVButton button) {
        MyApplication.mAppPause = true;
        // The device check picks which package and deep link pair to read from the button. In
        // either branch, an installed app is launched with its deep link, and otherwise the
        // matching store page opens for that package.
        if (MasterActivity.checkAmazonDevice(getActivity())) {
            if (activity.appInstalledOrNot(button.getAmazonPackage())) {
                activity.startAppForAmazon(button.getAmazonPackage(), button.getDeepLinkAmazon(), null);
            } else {
                activity.moveToAmazonStore(button.getAmazonPackage());
            }
        } else {
            if (activity.appInstalledOrNot(button.getGooglePackage())) {
                activity.startAppForPlayStore(button.getGooglePackage(), button.getDeepLink(), null);
            } else {
                activity.moveToPlayStore(button.getGooglePackage());
            }
        }
    }

    @UnstableApi
    private void initializePlayer(String video_url, String volume) {
        // A player left from an earlier view is released before a new one takes the field.
        releasePlayer();
        // This factory reaches the player only through DefaultMediaSourceFactory. The sources
        // actually played come from createMediaSource or createHlsMediaSource, which build their
        // own factories with the same user agent.
        DataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(getActivity(),
                new DefaultHttpDataSource.Factory().setUserAgent(MasterActivity.getUserAgent()));

        int rendererIndex = 4;
        // The value 4 is handed to the activity as is, and the activity decides what track
        // selector it gets.
        DefaultTrackSelector mTrackSelector = activity.getTrackSelector(rendererIndex);

        boolean preferExtensionDecoders = false;
        RenderersFactory renderersFactory = ExoPlayUtils.buildRenderersFactory(activity, preferExtensionDecoders);
        MediaSource.Factory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);

        // The bandwidth meter is a process-wide singleton, so its estimate carries over from
        // earlier players.
        BandwidthMeter bandwidthMeter = DefaultBandwidthMeter.getSingletonInstance(activity);

        livetv_player = new ExoPlayer.Builder(activity, renderersFactory)
                .setBandwidthMeter(bandwidthMeter)
                .setMediaSourceFactory(mediaSourceFactory)
                .setTrackSelector(mTrackSelector)
                .setReleaseTimeoutMs(Constants.PLAYER_RELEASE_TIMEOUT)
                .build();

        livetv_player.addAnalyticsListener(new EventLogger("SideNavLiveTV"));
        // Passing true lets the player handle audio focus itself, so it pauses when another app
        // takes focus.
        livetv_player.setAudioAttributes(AudioAttributes.DEFAULT, true);
        // The level is fixed at 15 percent of full scale.
        livetv_player.setVolume(0.15f);
        livetv_playerView.setPlayer(livetv_player);

        // The extension check ignores case, so both ".mp4" and ".MP4" take the progressive path.
        // An extension that is neither .mp4 nor .m3u8 only shows a message, and the player is left
        // with no media to play.
        String streamType = LiveTVHelper.getUrlExtension(video_url);
        if (streamType.equalsIgnoreCase(".mp4")) {
            livetv_player.setMediaSource(createMediaSource(video_url));
            livetv_player.prepare();
        } else if (streamType.equalsIgnoreCase(".m3u8")) {
            livetv_player.setMediaSource(createHlsMediaSource(video_url));
            livetv_player.prepare();
        } else {
            activity.showMessageToUser(getResources().getString(R.string.stream_not_supported));
        }

        // Play-when-ready follows the shared flag, so a response that arrives while paused builds
        // a player that waits.
        setPlayPause(isVideoPlayRequired);
        // Each initializePlayer call makes a fresh player, so this listener is added once per
        // player.
        executeListener(video_url, volume);
    }

    @UnstableApi
    private void executeListener(String livetv_url, String volume) {
        // The loader stays visible from setup until the first STATE_READY.
        livetv_loading.setVisibility(View.VISIBLE);
        livetv_player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                Player.Listener.super.onPlaybackStateChanged(state);
                // The error handler sees every state change before the loader is updated.
                playerErrorHandler.onPlaybackStateChanged(state);

                // Player has four states. BUFFERING and ENDED show the loader, READY hides it, and
                // the else branch, which can only be STATE_IDLE, asks the player to play when
                // ready.
                if (state == Player.STATE_BUFFERING) {
                    livetv_loading.setVisibility(View.VISIBLE);
                } else if (state == Player.STATE_READY) {
                    livetv_loading.setVisibility(View.INVISIBLE);
                } else if (state == Player.STATE_ENDED) {
                    livetv_loading.setVisibility(View.VISIBLE);
                } else {
                    if (livetv_player != null) {
                        setPlayPause(true);
                    }
                }
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                playerErrorHandler.handleError(error);
            }
        });
    }

    @Override
    public void onRetryPrepare() {
        if (livetv_player != null) {
            livetv_player.seekToDefaultPosition();
            livetv_player.prepare();
            livetv_player.play();
        }
    }

    @UnstableApi
    @Override
    public void onReloadMedia() {
        // Rebuilds the media source with the same extension check as initializePlayer, then hands
        // off to onRetryPrepare for the seek, prepare and play. It expects the player and
        // liveTVUrl to be set already.
        String streamType = LiveTVHelper.getUrlExtension(liveTVUrl);
        if (streamType.equalsIgnoreCase(".mp4")) {
            livetv_player.setMediaSource(createMediaSource(liveTVUrl));
            livetv_player.prepare();
        } else if (streamType.equalsIgnoreCase(".m3u8")) {
            livetv_player.setMediaSource(createHlsMediaSource(liveTVUrl));
            livetv_player.prepare();
        } else {
            activity.showMessageToUser(getResources().getString(R.string.stream_not_supported));
        }
        onRetryPrepare();
    }

    @UnstableApi
    @Override
    public void onRecreatePlayer() {
        // Gives a full teardown and a fresh player from the saved URL and volume. The
        // releasePlayer call inside initializePlayer then finds nothing left to release.
        releasePlayer();
        initializePlayer(liveTVUrl, liveVolume);
    }

    @UnstableApi
    @Override
    public void onFatalError(@NonNull PlaybackException error) {
        // Stopping and clearing the items leaves the player idle with no media, so later retries
        // have nothing to prepare. The error and the stream URL are then reported to Crashlytics.
        livetv_player.stop();
        livetv_player.clearMediaItems();

        activity.setCustomeFieldCrashlytics(FirebaseCrashlytics.getInstance(), "LiveTVFragment", liveTVUrl, getActivity());
        FirebaseCrashlytics.getInstance().recordException(error);
    }

    @UnstableApi
    private MediaSource createMediaSource(String streamUrl) {
        DataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(activity,
                new DefaultHttpDataSource.Factory().setUserAgent(MasterActivity.getUserAgent()));

        MediaSource contentMediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(streamUrl));
        return contentMediaSource;
    }

    @UnstableApi
    private HlsMediaSource createHlsMediaSource(String streamUrl) {
        DataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(activity,
                new DefaultHttpDataSource.Factory().setUserAgent(MasterActivity.getUserAgent()));
        HlsMediaSource videoSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(streamUrl));
        return videoSource;
    }

    @UnstableApi
    public void releasePlayer() {
        try {
            if (livetv_player != null) {
                boolean isReleased = ExoPlayUtils.releasePlayer(livetv_player, livetv_playerView);
                if (isReleased) {
                    livetv_player = null;
                    livetv_playerView.setPlayer(null);
                    Logger.e("LiveTVFragmentPlayer is Released");
                }
            }
        } catch (Exception ex) {
            Logger.e(ex);
            ExceptionHandler.recordException(ex);
        }
    }

    @UnstableApi
    private void setPlayPause(boolean play) {
        if (livetv_player != null) {
            livetv_player.setPlayWhenReady(play);
            int state = livetv_player.getPlaybackState();
        }
    }

    /**
     * Every tile starts with the normal style and the first tile takes focus. Each focus handler
     * swaps between focus and normal styles. Only the first tile also reports focus to
     * rowListener, and while rowListener is null its style does not change at all.
     */
    public void setData() {
        activity.setLiveTVNormalStyle(lnrYondoo);
        activity.setLiveTVNormalStyle(lnrPluto);
        activity.setLiveTVNormalStyle(lnrXumo);
        activity.setLiveTVNormalStyle(lnrCrackle);
        lnrYondoo.requestFocus();

        lnrYondoo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (rowListener != null) {
                    if (hasFocus) {
                        activity.setLiveTVFocusStyle(lnrYondoo);
                        rowListener.changeFocus(true);
                    } else {
                        activity.setLiveTVNormalStyle(lnrYondoo);
                        rowListener.changeFocus(false);
                    }
                }
            }
        });
        lnrPluto.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    activity.setLiveTVFocusStyle(lnrPluto);
                } else {
                    activity.setLiveTVNormalStyle(lnrPluto);
                }
            }
        });

        lnrCrackle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    activity.setLiveTVFocusStyle(lnrCrackle);
                } else {
                    activity.setLiveTVNormalStyle(lnrCrackle);
                }
            }
        });

        lnrXumo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    activity.setLiveTVFocusStyle(lnrXumo);
                } else {
                    activity.setLiveTVNormalStyle(lnrXumo);
                }
            }
        });
    }

    /**
     * Hides the top header and stores the player, loader, tile and image views for the methods
     * above.
     */
    private void Init(View view) {
        livetv_playerView = view.findViewById(R.id.player_view);
        livetv_loading = view.findViewById(R.id.loading);
        View homeHeader = view.findViewById(R.id.topHeader);
        homeHeader.setVisibility(View.GONE);

        lnrYondoo = view.findViewById(R.id.lnrYondoo);
        lnrPluto = view.findViewById(R.id.lnrPluto);
        lnrXumo = view.findViewById(R.id.lnrXumo);
        lnrCrackle = view.findViewById(R.id.lnrCrackle);

        imageYondoo = view.findViewById(R.id.imageYondoo);
        imagePluto = view.findViewById(R.id.imagePluto);
        imageXumo = view.findViewById(R.id.imageXumo);
        imageCrackle = view.findViewById(R.id.imageCrackle);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a stored value of 0 runs the resume path. Any other value leaves the flag, the
        // player and the focus as they are.
        int lastVisible = AppPreferences.getIntPrefs(getActivity(), "KeyLastVisible");
        if (lastVisible == 0) {
            isVideoPlayRequired = true;
            if (livetv_player != null) {
                setPlayPause(true);
            } else if (liveTVUrl != null && liveVolume != null) {
                initializePlayer(liveTVUrl, liveVolume);
            }
            // Focus goes back to whichever of the last three tiles is selected, checked in that
            // order, and falls back to the first tile.
            View view = lnrYondoo;
            if (lnrPluto.isSelected()) {
                view = lnrPluto;
            } else if (lnrCrackle.isSelected()) {
                view = lnrCrackle;
            } else if (lnrXumo.isSelected()) {
                view = lnrXumo;
            }
            view.requestFocus();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The flag is cleared before pausing, so a player built while the screen is paused does
        // not start.
        isVideoPlayRequired = false;
        if (livetv_player != null) {
            setPlayPause(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isVideoPlayRequired = false;
        if (livetv_player != null) {
            setPlayPause(false);
        }
        // Release comes after the pause, and the field is cleared only when the release succeeds.
        releasePlayer();
    }
}
