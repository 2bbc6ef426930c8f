/*
 * Runs a live-TV landing screen for D-pad navigation. It fetches a configuration from the server,
 * plays the returned stream in a PlayerView behind a row of four focusable buttons, and hands
 * button clicks to the host through LiveTVHelperListener. The constructor wires views and
 * listeners, then loadLiveTVData parses the response on a worker thread and, on the main thread,
 * stores the URL and volume, builds the player and binds button images and tags. A 15-second
 * scheduled task hides the row and gives focus to the player; any key on the player brings the row
 * back and restarts that timer. Player errors go to PlayerErrorHandler, which calls back into the
 * PlayerRecoveryCallback methods here to retry, reload or rebuild the player.
 */
package com.welvetro.access;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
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
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.comman.Constants;
import com.welvetro.access.comman.ExceptionHandler;
import com.welvetro.access.comman.ExoPlayUtils;
import com.welvetro.access.comman.Loader;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.comman.PlayerErrorHandler;
import com.welvetro.access.comman.PlayerRecoveryCallback;
import com.welvetro.access.comman.StillWatchFeatureHelper;
import com.welvetro.access.model.livetv.LiveTVButton;
import com.welvetro.access.model.livetv.LiveTVDefault;
import com.welvetro.access.model.livetv.LiveTVModel;
import com.welvetro.access.network.APIClient;
import com.welvetro.access.network.APIInterface;
import com.welvetro.access.preference.AppPreferences;

import java.io.Reader;
import java.io.StringReader;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;

public class LiveTVHelper implements View.OnFocusChangeListener, View.OnClickListener, PlayerRecoveryCallback {
    /**
     * Bound to the constructing thread's looper; it only delays the first button's action, and it
     * is cleared before each post so rapid clicks start a single launch.
     */
    private final Handler clickHandler = new Handler();
    /**
     * Both come from the first entry of the server's defaults list and stay null until the
     * response is handled; resume skips building a player while either is null, and the recovery
     * callbacks reuse them.
     */
    private String liveTVUrl, liveVolume;
    //Player page
    private ExoPlayer livetv_player;
    private PlayerView livetv_playerView;
    public LinearLayout linearContainer, lnrYondoo, lnrPluto, lnrXumo, lnrCrackle;
    private Loader livetv_loading, liveTVLoader;
    private MasterActivity activity;
    /**
     * Passed to setPlayPause right after a player is built, so a response that arrives after
     * destroy yields a paused player; resume sets it back to true.
     */
    private boolean isVideoPlayRequired = true;
    private LinearLayout topHeader;
    private LiveTVHelperListener helperListener;
    /**
     * The pending hide-row task; startHandler cancels it before scheduling another, so at most one
     * is pending at a time.
     */
    private ScheduledFuture scheduledFuture = null;
    /**
     * Created lazily and created again after destroy's shutdownNow has shut it down.
     */
    private ScheduledExecutorService scheduledExecutorService = null;
    private StillWatchFeatureHelper watchFeatureHelper;
    private PlayerErrorHandler playerErrorHandler;
    private ImageView imageYondoo, imagePluto, imageXumo, imageCrackle;

    //This is for goes to focus on yondoo icon from top
    private final View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // A key-down on the player while the row is hidden only reveals the row and is
            // consumed, so that press does not also move focus or reach the player.
            if (v.getId() == R.id.player_view) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && !linearContainer.isShown()) {
                    showButtons();
                    //focus on item again if hide

                    return true;
                }
                // Reached when the row is visible or for key-up events; returning false below lets
                // the default focus search run as well as the host's upward move.
                if (topHeader.isShown() && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    if (helperListener != null) {
                        helperListener.moveFocusUpDirection();
                    }
                }
            } else {
                // On a button, an up press is handed to the host only while the row is showing and
                // the header above it is visible.
                if (topHeader.isShown() && keyCode == KeyEvent.KEYCODE_DPAD_UP && isLiveTVButtonVisible()) {
                    if (helperListener != null) {
                        helperListener.moveFocusUpDirection();
                    }
                }
            }
            return false;
        }
    };

    /**
     * Views are looked up before setData, which needs them for styling and key listeners; the
     * loader stays visible until loadLiveTVData's response is handled on the main thread.
     */
    public LiveTVHelper(View view, MasterActivity activity, LiveTVHelperListener listener) {
        this.activity = activity;
        this.helperListener = listener;
        playerErrorHandler = new PlayerErrorHandler(this);
        //Live tv
        linearContainer = view.findViewById(R.id.linearContainer);
        livetv_playerView = view.findViewById(R.id.player_view);
        livetv_playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);

        livetv_playerView.setUseController(false);
        livetv_loading = view.findViewById(R.id.loading);
        topHeader = view.findViewById(R.id.topHeader);

        liveTVLoader = view.findViewById(R.id.liveTVLoader);
        lnrYondoo = view.findViewById(R.id.lnrYondoo);
        lnrPluto = view.findViewById(R.id.lnrPluto);
        lnrXumo = view.findViewById(R.id.lnrXumo);
        lnrCrackle = view.findViewById(R.id.lnrCrackle);

        imageYondoo = view.findViewById(R.id.imageYondoo);
        imagePluto = view.findViewById(R.id.imagePluto);
        imageXumo = view.findViewById(R.id.imageXumo);
        imageCrackle = view.findViewById(R.id.imageCrackle);

        watchFeatureHelper = new StillWatchFeatureHelper(activity);

        lnrYondoo.setOnFocusChangeListener(this);
        lnrPluto.setOnFocusChangeListener(this);
        lnrXumo.setOnFocusChangeListener(this);
        lnrCrackle.setOnFocusChangeListener(this);
        //Live TV button
        liveTVLoader.setVisibility(View.VISIBLE);
        setData();
        loadLiveTVData();
        if (activity != null) {
            activity.generateScreenOpen("LiveTV", getClass().getSimpleName());
        }


        // Only the no-input timeout has a reaction: the host is sent to the free-access screen;
        // the still-watching callback does nothing here.
        watchFeatureHelper.setStillWatchFeatureListener(new StillWatchFeatureHelper.StillWatchFeatureListener() {
            @Override
            public void onStillWatching() {

            }

            @Override
            public void onNoUserInput() {
                Logger.e("No Input from user - LiveTV Helper");
                if (helperListener != null) {
                    helperListener.launchFreeAccessScreen();
                }
            }
        });
    }

    /**
     * The flag is cleared first so that a player built later by a pending server response starts
     * paused; the player is then released and both the still-watch timers and the hide-row
     * scheduler are stopped.
     */
    public void destroy() {

        //stop player
        isVideoPlayRequired = false;
        if (livetv_player != null) {
            setPlayPause(false);
        }

        releasePlayer();
        watchFeatureHelper.stopHandlers();
        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdownNow();
        }

    }

    /**
     * Only the still-watch timers stop; the player keeps its state and an already scheduled
     * hide-row task still runs.
     */
    public void pause() {
        watchFeatureHelper.stopHandlers();
    }

    public StillWatchFeatureHelper getWatchFeatureHelper() {
        return watchFeatureHelper;
    }

    /**
     * Reuses the existing player if there is one, otherwise rebuilds it from the stored URL;
     * showButtons then focuses the first button and restarts both timers.
     */
    public void resume() {
        isVideoPlayRequired = true;
        linearContainer.setVisibility(View.VISIBLE);

        if (livetv_player != null) {
            //start player
            setPlayPause(true);
        } else {
            if (liveTVUrl != null && liveVolume != null) {
                initializePlayer(liveTVUrl, liveVolume);
            }

        }
        showButtons();

    }

    /**
     * Example: showButtons at 0 s schedules the hide for 15 s; another key at 10 s calls
     * showButtons again, which cancels that task and schedules the hide for 25 s.
     */
    public void startHandler() {
        if (scheduledFuture != null) {
            scheduledFuture.cancel(true);
            scheduledFuture = null;
        }
        if (scheduledExecutorService == null || scheduledExecutorService.isShutdown()) {
            scheduledExecutorService = Executors.newScheduledThreadPool(1);
        }

        // The task runs on the scheduler thread, so all view work is moved to the UI thread; if
        // the row is already hidden it does nothing.
        scheduledFuture = scheduledExecutorService.schedule(() -> {
            activity.runOnUiThread(() -> {
                if (linearContainer.isShown()) {
                    linearContainer.setVisibility(View.GONE);
                    livetv_playerView.setFocusable(true);
                    livetv_playerView.setFocusableInTouchMode(true);
                    livetv_playerView.requestFocus();
                    // If some other view still holds focus after the direct request, a second
                    // request is posted to run on a later pass of the message loop.
                    View view = activity.getCurrentFocus();

                    if (view != null) {
                        if (view.getId() != livetv_playerView.getId()) {
                            livetv_playerView.post(() -> {
                                activity.findViewById(R.id.player_view).requestFocus();
                            });
                        }

                    }
                    scheduledFuture = null;
                }
            });
        }, 15000, TimeUnit.MILLISECONDS);

        watchFeatureHelper.startHandler();

    }

    /**
     * The focus request is posted so that it runs after the row has been made visible, since a
     * gone view cannot take focus; the player view is made non-focusable so D-pad focus stays
     * inside the row.
     */
    public void showButtons() {
        Logger.e("showButtons");
        linearContainer.setVisibility(View.VISIBLE);
        linearContainer.post(() -> {
            Logger.e("showButtons " + lnrYondoo);
            if (lnrYondoo != null) {
                lnrYondoo.requestFocus();
            }
        });
        livetv_playerView.setFocusableInTouchMode(false);
        livetv_playerView.setFocusable(false);
        startHandler();
    }

    /**
     * Gives focus to the first button when the row is shown, otherwise to the player; if the
     * direct request throws, the same choice is retried once as a posted message.
     */
    public void backFocusFromSideMenu() {
        try {
            if (lnrYondoo.isShown()) {
                lnrYondoo.requestFocus();
            } else {
                this.livetv_playerView.requestFocus();
            }
        } catch (Exception e) {
            Logger.e(e);
            new Handler().post(() -> {
                if (lnrYondoo.isShown()) {
                    lnrYondoo.requestFocus();
                } else {
                    this.livetv_playerView.requestFocus();
                }
            });
        }
    }

    /**
     * The 100 ms delay lets pending layout and visibility changes settle before focus is chosen
     * with the same rule as backFocusFromSideMenu.
     */
    public void setFocus() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (lnrYondoo != null) {
                    if (lnrYondoo.isShown()) {
                        lnrYondoo.requestFocus();
                    } else {
                        livetv_playerView.requestFocus();
                    }
                } else if (livetv_player != null) {
                    livetv_playerView.requestFocus();
                }
            }
        }, 100);

    }

    /**
     * One key listener serves the player view and all four buttons; onKey tells them apart by view
     * id.
     */
    public void setData() {
        //Normal style
        activity.setLiveTVNormalStyle(lnrYondoo);
        activity.setLiveTVNormalStyle(lnrPluto);
        activity.setLiveTVNormalStyle(lnrXumo);
        activity.setLiveTVNormalStyle(lnrCrackle);


        livetv_playerView.setOnKeyListener(keyListener);
        lnrYondoo.setOnKeyListener(keyListener);
        lnrPluto.setOnKeyListener(keyListener);
        lnrCrackle.setOnKeyListener(keyListener);
        lnrXumo.setOnKeyListener(keyListener);


    }

    /**
     * The client is built from the provisioned control value and the call runs on its own
     * single-thread executor; UI updates from either callback are posted through a handler on the
     * main looper.
     */
    private void loadLiveTVData() {

        APIInterface apiInterface = APIClient.getClient(AppPreferences.loadProvision(activity).getControl()).create(APIInterface.class);

        final Handler handler = new Handler(Looper.getMainLooper());
        Executors.newSingleThreadExecutor().execute(() -> {
            Call<String> call = apiInterface.getLiveTV(activity.loadToken(), activity.getExtraParameters());

            // The response must hold at least two defaults entries: index 0 gives the stream URL
            // and volume, index 1 gives at least four buttons, used in list order for the four
            // image views and the three tagged buttons.
            APIClient.callAPI(activity, call, new APIClient.APICallback() {
                @Override
                public void onSuccess(String serverData) {
                    try {
                        Gson gson = new Gson();
                        Reader reader = new StringReader(serverData);
                        LiveTVModel response = gson.fromJson(reader, LiveTVModel.class);

                        handler.post(() -> {

                            liveTVLoader.setVisibility(View.GONE);
                            linearContainer.setVisibility(View.VISIBLE);

                            // Stored in fields before the player is built so that resume and the
                            // recovery callbacks can rebuild from the same values.
                            liveTVUrl = response.getDefaults().get(0).getLiveTvUrl();
                            liveVolume = response.getDefaults().get(0).getVolume();
                            //Initialize player
                            initializePlayer(liveTVUrl, liveVolume);


                            //Image set
                            List<LiveTVButton> button = response.getDefaults().get(1).getButtons();

                            setImagePoster(imageYondoo, button.get(0).getImg());
                            setImagePoster(imagePluto, button.get(1).getImg());
                            setImagePoster(imageCrackle, button.get(2).getImg());
                            setImagePoster(imageXumo, button.get(3).getImg());

                            // The first button gets a click listener but no tag, because its click
                            // path opens the guide screen and never reads a tag.
                            lnrYondoo.setOnClickListener(LiveTVHelper.this);


                            Logger.e("=>" + lnrYondoo);
                            if (lnrYondoo != null) {
                                if (lnrYondoo.isShown()) {
                                    lnrYondoo.requestFocus();
                                } else {
                                    livetv_playerView.requestFocus();
                                }
                            } else if (livetv_player != null) {
                                livetv_playerView.requestFocus();
                            }

                            Logger.e("=>" + lnrYondoo.isShown());


                            // Tags 1, 2 and 3 match the indexes onClick passes to
                            // launchThirdPartyApplication, so each button hands over its own
                            // server entry.
                            lnrPluto.setTag(button.get(1));
                            lnrPluto.setOnClickListener(LiveTVHelper.this);

                            lnrCrackle.setTag(button.get(2));
                            lnrCrackle.setOnClickListener(LiveTVHelper.this);

                            lnrXumo.setTag(button.get(3));
                            lnrXumo.setOnClickListener(LiveTVHelper.this);
                        });


                    } catch (Exception e) {
                        Logger.e(e);
                    }
                }

                @Override
                public void onFailure(String errorMessage, int statusCode, String endpoint) {
                    // On failure the buttons never get click listeners, and the activity decides
                    // how to report the error.
                    handler.post(() -> {
                        activity.handleAPIFailure();
                    });
                }
            });
        });


    }

    /**
     * The same no-poster drawable is shown while the image loads and if loading fails, with a
     * fade-in once it arrives.
     */
    private void setImagePoster(ImageView imageYondoo, String yondooImageUrl) {
        RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.ic_action_no_poster)
                .error(R.drawable.ic_action_no_poster);

        ImageLoader.loadImage(imageYondoo.getContext(), yondooImageUrl,
                GenericTransitionOptions.with(R.anim.fade_in), options, imageYondoo);
    }


    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Starts as the first button, so a view whose id matches none of the four gets the first
        // button's style change.
        LinearLayout linearLayout;

        linearLayout = lnrYondoo;
        if (view.getId() == lnrYondoo.getId()) {
            linearLayout = lnrYondoo;
            // Only the first button reports its focus changes to the host.
            helperListener.yondooIconFocusChange(hasFocus);
        } else if (view.getId() == lnrPluto.getId()) {
            linearLayout = lnrPluto;

        } else if (view.getId() == lnrXumo.getId()) {
            linearLayout = lnrXumo;

        } else if (view.getId() == lnrCrackle.getId()) {
            linearLayout = lnrCrackle;

        }
        if (hasFocus) {
            this.activity.setLiveTVFocusStyle(linearLayout);
        } else {
            this.activity.setLiveTVNormalStyle(linearLayout);
        }
    }

    /**
     * The first button pauses and releases the player after a 200 ms delay and then opens the
     * guide; the other three release at once and pass their index and tagged server entry to the
     * host.
     */
    @Override
    public void onClick(View view) {

        if (view.getId() == lnrYondoo.getId()) {
            itemSelected(0);
            activity.generateClickEvent("YondooSubscription", "LiveTV");
            clickHandler.removeCallbacksAndMessages(null);
            clickHandler.postDelayed(() -> {
                if (livetv_player != null) {
                    livetv_player.pause();
                }
                releasePlayer();
                helperListener.launchEPGGuideScreen();

            }, 200);
        } else if (view.getId() == lnrPluto.getId()) {
            itemSelected(1);
            releasePlayer();
            activity.generateClickEvent("Pluto", "LiveTV");
            LiveTVButton button = (LiveTVButton) view.getTag();
            helperListener.launchThirdPartyApplication(1, button);

        } else if (view.getId() == lnrCrackle.getId()) {
            itemSelected(2);
            releasePlayer();
            activity.generateClickEvent("Crackle", "LiveTV");
            LiveTVButton button = (LiveTVButton) view.getTag();
            helperListener.launchThirdPartyApplication(2, button);


        } else if (view.getId() == lnrXumo.getId()) {
            itemSelected(3);
            releasePlayer();
            activity.generateClickEvent("Xumo", "LiveTV");
            LiveTVButton button = (LiveTVButton) view.getTag();
            helperListener.launchThirdPartyApplication(3, button);
        }
    }

    /**
     * Builds a new player on every call, so any earlier player has to be released first, as
     * onRecreatePlayer does; playback volume is fixed at 0.15 and audio focus is handled by the
     * player.
     */
    private void initializePlayer(String liveTVUrl, String volume) {

        DataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(activity,
                new DefaultHttpDataSource.Factory().setUserAgent(MasterActivity.getUserAgent()));

        DefaultTrackSelector mTrackSelector = activity.getTrackSelector(4);


        boolean enablePreferDecoders = false;
        RenderersFactory renderersFactory = ExoPlayUtils.buildRenderersFactory(activity, enablePreferDecoders);

        //adaptive streaming on live tv landing page
        MediaSource.Factory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);

        //live TV
        BandwidthMeter bandwidthMeter = DefaultBandwidthMeter.getSingletonInstance(activity);

        livetv_player = new ExoPlayer.Builder(activity, renderersFactory)
                .setBandwidthMeter(bandwidthMeter)
                .setMediaSourceFactory(mediaSourceFactory)
                .setTrackSelector(mTrackSelector)
                .setReleaseTimeoutMs(Constants.PLAYER_RELEASE_TIMEOUT)
                .build();
        EventLogger eventLogger = new EventLogger("LiveTvVideo");
        livetv_player.addAnalyticsListener(eventLogger);

        //Volume for live tv
        livetv_player.setAudioAttributes(AudioAttributes.DEFAULT, true);
        livetv_player.setVolume(0.15f);

        livetv_playerView.setPlayer(livetv_player);

        // The extension is everything from the last dot of the URL's last path segment, ignoring
        // any query. For example, "…/a.m3u8?t=1" gives ".m3u8". A segment with no dot gives "".
        String videoURLExtension = getUrlExtension(liveTVUrl);
        // Only ".mp4" (progressive) and ".m3u8" (HLS) get a media source, compared
        // case-insensitively; any other extension shows a message and leaves the player without a
        // source, though play state and listeners are still set below.
        if (videoURLExtension.equalsIgnoreCase(".mp4")) {
            livetv_player.setMediaSource(createMediaSource(liveTVUrl));
            livetv_player.prepare();
        } else if (videoURLExtension.equalsIgnoreCase(".m3u8")) {
            livetv_player.setMediaSource(createHlsMediaSource(liveTVUrl));
            livetv_player.prepare();
        } else {
            activity.showMessageToUser(activity.getResources().getString(R.string.stream_not_supported));
        }

        //Play pause
        setPlayPause(isVideoPlayRequired);
        executeListener(liveTVUrl, volume);
    }

    /**
     * Each new player gets its own listener; every state change goes to playerErrorHandler before
     * the loader is updated.
     */
    private void executeListener(final String liveTVUrl, final String volume) {

        livetv_loading.setVisibility(View.VISIBLE);

        livetv_player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                Player.Listener.super.onPlaybackStateChanged(playbackState);
                playerErrorHandler.onPlaybackStateChanged(playbackState);
                if (playbackState == Player.STATE_BUFFERING) {
                    livetv_loading.setVisibility(View.VISIBLE);
                } else if (playbackState == Player.STATE_READY) {
                    livetv_loading.setVisibility(View.INVISIBLE);
                } else if (playbackState == Player.STATE_ENDED) {
                    livetv_loading.setVisibility(View.VISIBLE);
                } else if (playbackState == Player.STATE_IDLE) {
                    if (livetv_player != null) {
                        setPlayPause(true);
                    }
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                playerErrorHandler.handleError(error);
            }
        });

    }

    /**
     * Prepares again with whatever media source the player already holds and asks it to play.
     */
    @Override
    public void onRetryPrepare() {
        if (livetv_player != null) {
            livetv_player.prepare();
            livetv_player.play();
        }
    }

    /**
     * Builds a new source from the stored URL using the same extension rule as initializePlayer,
     * then onRetryPrepare prepares and starts playback.
     */
    @Override
    public void onReloadMedia() {
        String extension = getUrlExtension(liveTVUrl);
        if (extension.equalsIgnoreCase(".mp4")) {
            livetv_player.setMediaSource(createMediaSource(liveTVUrl));
            livetv_player.prepare();
        } else if (extension.equalsIgnoreCase(".m3u8")) {
            livetv_player.setMediaSource(createHlsMediaSource(liveTVUrl));
            livetv_player.prepare();
        } else {
            activity.showMessageToUser(this.activity.getResources().getString(R.string.stream_not_supported));
        }
        onRetryPrepare();
    }

    public static String getUrlExtension(String url) {
        String segment = Uri.parse(url).getLastPathSegment();
        if (segment == null || segment.lastIndexOf('.') < 0) {
            return "";
        }
        return segment.substring(segment.lastIndexOf('.'));
    }

    /**
     * The old player is released first so the view is attached to a single player, then a new one
     * is built from the stored URL and volume.
     */
    @Override
    public void onRecreatePlayer() {
        releasePlayer();
        initializePlayer(liveTVUrl, liveVolume);
    }

    /**
     * Stops playback and drops the media items but keeps the player object, then records the error
     * in Crashlytics with the stream URL as a custom field.
     */
    @Override
    public void onFatalError(PlaybackException error) {
        livetv_player.stop();
        livetv_player.clearMediaItems();
        String className = "LiveTVHelper";
        activity.setCustomeFieldCrashlytics(FirebaseCrashlytics.getInstance(),
                className, liveTVUrl, activity);
        FirebaseCrashlytics.getInstance().recordException(error);
    }

    /**
     * Exactly one of the four buttons ends up selected; indexes match those used in onClick.
     */
    private void itemSelected(int index) {
        lnrYondoo.setSelected(index == 0);
        lnrPluto.setSelected(index == 1);
        lnrCrackle.setSelected(index == 2);
        lnrXumo.setSelected(index == 3);
    }

    /**
     * isShown is also false when any ancestor of the row is hidden, not only when the row itself
     * is.
     */
    public boolean isLiveTVButtonVisible() {
        if (linearContainer != null) {
            return linearContainer.isShown();
        }
        return false;
    }

    //Create Media Source
    private MediaSource createMediaSource(String link) {

        DataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(activity,
                new DefaultHttpDataSource.Factory().setUserAgent(MasterActivity.getUserAgent()));
        return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(link));
    }

    private HlsMediaSource createHlsMediaSource(String link) {

        DataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(activity,
                new DefaultHttpDataSource.Factory().setUserAgent(MasterActivity.getUserAgent()));
        return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(link));
    }

    /**
     * If the utility reports success the reference is cleared and the view detached; otherwise the
     * failure is recorded and the player is kept but paused and stopped. With no player, only the
     * final log line runs.
     */
    public void releasePlayer() {
        try {
            if (livetv_player != null) {
                boolean release = ExoPlayUtils.releasePlayer(livetv_player, livetv_playerView);
                if (release) {
                    livetv_player = null;
                    livetv_playerView.setPlayer(null);
                    Logger.e("LiveTVPlayer is Released");
                } else {
                    ExceptionHandler.recordException(new Exception("LiveTVPlayer is not released properly =>" + livetv_player));
                    if (livetv_player != null) {
                        try {
                            livetv_player.pause();
                            livetv_player.stop();
                        } catch (Exception e) {
                            ExceptionHandler.recordException(e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(e);
            ExceptionHandler.recordException(e);
        }
        Logger.e("Player: Release player for live tv landing");
    }

    /**
     * Only sets play-when-ready; the player starts or holds playback once it is prepared.
     */
    private void setPlayPause(boolean play) {
        if (livetv_player != null) {
            livetv_player.setPlayWhenReady(play);
            livetv_player.getPlaybackState();
        }

    }

    /**
     * Callbacks to the host screen; launchThirdPartyApplication receives index 1, 2 or 3 and the
     * matching server button entry.
     */
    public interface LiveTVHelperListener {
        void launchEPGGuideScreen();

        void launchThirdPartyApplication(int modelIndex, LiveTVButton buttons);

        void moveFocusUpDirection();

        void launchFreeAccessScreen();

        void yondooIconFocusChange(boolean hasFocus);
    }
}
