/*
 * Loads the live TV answer once per view creation, then on the main thread builds a quiet preview
 * player and wires four partner buttons whose images and click actions come from that answer.
 * isVideoPlayRequired decides whether a newly built player starts: it becomes true in onResume
 * only when KeyLastVisible is 0, and false in onPause and onDestroy. A player built while the pane
 * is hidden is therefore prepared but paused. Focus is kept on the buttons: the button last marked
 * by openApplication is restored, and lnrYondoo reports its focus to the host's RowListener.
 * PlayerErrorHandler drives recovery through the PlayerRecoveryCallback methods at the end.
 */
package com.welvetro.access.snavigation.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.welvetro.access.ImageLoader;
import com.welvetro.access.R;
import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.comman.ExceptionHandler;
import com.welvetro.access.comman.ExoPlayUtils;
import com.welvetro.access.comman.Loader;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.comman.MyApplication;
import com.welvetro.access.comman.PlayerErrorHandler;
import com.welvetro.access.comman.PlayerRecoveryCallback;
import com.welvetro.access.listener.RowListener;
import com.welvetro.access.model.HeaderItem;
import com.welvetro.access.model.livetv.LiveTVButton;
import com.welvetro.access.model.livetv.LiveTVModel;
import com.welvetro.access.network.APIClient;
import com.welvetro.access.network.APIInterface;
import com.welvetro.access.preference.AppPreferences;
import com.welvetro.access.snavigation.SNavigationActivity;

import java.util.List;

import retrofit2.Call;

/**
 * Live TV pane of the side-navigation home (menu id "3"): a muted preview of the franchise's live
 * stream and four partner buttons (the guide first, then three partner apps), as the live TV
 * answer lists them. Playback runs only while KeyLastVisible is 0.
 */
public class SLiveFragment extends Fragment implements PlayerRecoveryCallback {

    private PlayerView playerView;
    private Loader loading;
    private ExoPlayer player;
    private ExoPlayUtils exoPlayUtils;
    private PlayerErrorHandler playerErrorHandler;
    private LinearLayout lnrYondoo, lnrPluto, lnrXumo, lnrCrackle;
    private ImageView imageYondoo, imagePluto, imageXumo, imageCrackle;
    private SNavigationActivity activity;
    private RowListener rowListener;
    private String liveTVUrl;
    /**
     * Read by initializePlayer for play-when-ready. It is true only between an onResume that sees
     * KeyLastVisible 0 and the next onPause or onDestroy.
     */
    private boolean isVideoPlayRequired = false;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The context is cast without a check, so the host must be an SNavigationActivity; the
        // same object also serves as the RowListener.
        activity = (SNavigationActivity) context;
        rowListener = activity;
        // Created anew on each attach with this fragment as the recovery callback.
        playerErrorHandler = new PlayerErrorHandler(this);
    }

    @Override
    public void onDetach() {
        // Cleared so that the focus listeners, which check it for null, stop notifying the host
        // after detach.
        rowListener = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_livetv, container, false);
        exoPlayUtils = new ExoPlayUtils(activity);
        playerView = view.findViewById(R.id.player_view);
        loading = view.findViewById(R.id.loading);
        // The pane's own header from the shared layout is hidden.
        view.findViewById(R.id.topHeader).setVisibility(View.GONE);
        lnrYondoo = view.findViewById(R.id.lnrYondoo);
        lnrPluto = view.findViewById(R.id.lnrPluto);
        lnrXumo = view.findViewById(R.id.lnrXumo);
        lnrCrackle = view.findViewById(R.id.lnrCrackle);
        imageYondoo = view.findViewById(R.id.imageYondoo);
        imagePluto = view.findViewById(R.id.imagePluto);
        imageXumo = view.findViewById(R.id.imageXumo);
        imageCrackle = view.findViewById(R.id.imageCrackle);

        // All four buttons get the same focus styling; only lnrYondoo also reports its focus to
        // the host.
        for (LinearLayout button : new LinearLayout[]{lnrYondoo, lnrPluto, lnrCrackle, lnrXumo}) {
            activity.setLiveTVNormalStyle(button);
            button.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    activity.setLiveTVFocusStyle(button);
                } else {
                    activity.setLiveTVNormalStyle(button);
                }
                // Only the first button sits at the pane's left edge, where Left opens the menu.
                if (button == lnrYondoo && rowListener != null) {
                    rowListener.changeFocus(hasFocus);
                }
            });
        }
        // The host is told the view exists before any data arrive; the buttons have no click
        // actions until showLiveTV runs.
        if (rowListener != null) {
            rowListener.viewLoaded();
        }
        activity.generateScreenOpen("LiveTV", getClass().getSimpleName());
        loadLiveTVData();
        return view;
    }

    private void loadLiveTVData() {
        APIInterface apiInterface = APIClient.getClient(AppPreferences.loadProvision(activity).getControl())
                .create(APIInterface.class);
        Call<String> call = apiInterface.getLiveTV(activity.loadToken(), activity.getExtraParameters());
        APIClient.callAPI(activity, call, new APIClient.APICallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    LiveTVModel model = new Gson().fromJson(response, LiveTVModel.class);
                    // The defaults list is read by position: element 0 carries the stream URL and
                    // element 1 the buttons. If either read throws, the exception is logged, and
                    // the pane gets no player and no click actions.
                    String url = model.getDefaults().get(0).getLiveTvUrl();
                    List<LiveTVButton> buttons = model.getDefaults().get(1).getButtons();
                    handler.post(() -> showLiveTV(url, buttons));
                } catch (Exception e) {
                    Logger.e(e);
                }
            }

            @Override
            public void onFailure(String error, int code, String errorBody) {
                handler.post(() -> activity.handleAPIFailure());
            }
        });
    }

    private void showLiveTV(String url, List<LiveTVButton> buttons) {
        // The answer may arrive after the view has been destroyed, when getView returns null.
        if (getView() == null) {
            return;
        }
        liveTVUrl = url;
        // The player is built as soon as the URL is known; it plays only if onResume has already
        // set isVideoPlayRequired.
        initializePlayer();
        // Button entries map by index: 0 to lnrYondoo, 1 to lnrPluto, 2 to lnrCrackle and 3 to
        // lnrXumo, the same indexes the click listeners below use.
        setImagePoster(imageYondoo, buttons.get(0).getImg());
        setImagePoster(imagePluto, buttons.get(1).getImg());
        setImagePoster(imageCrackle, buttons.get(2).getImg());
        setImagePoster(imageXumo, buttons.get(3).getImg());

        // The first button opens the guide pane when the user has a subscription.
        lnrYondoo.setOnClickListener(v -> {
            activity.generateClickEvent("YondooSubscription", "LiveTV");
            // The preview is paused before the guide pane or the no-subscription screen takes
            // over.
            if (player != null) {
                player.pause();
            }
            if (activity.isSubscribed()) {
                HeaderItem item = new HeaderItem();
                // "10" is the guide entry's id in SMenuFragment; the menu is marked by hand
                // because loadFragment alone does not mark the menu here.
                item.setStrId("10");
                activity.loadFragment(item, false);
                Fragment menu = activity.getSupportFragmentManager().findFragmentById(R.id.menu_fragment);
                if (menu instanceof SMenuFragment) {
                    ((SMenuFragment) menu).setSelectedId("10");
                }
            } else {
                activity.openNoSubscriptionScreen();
            }
        });
        // Each listener captures the button list from this answer, so a later answer replaces the
        // listeners together with their data.
        lnrPluto.setOnClickListener(v -> openApplication("Pluto", lnrPluto, buttons.get(1)));
        lnrCrackle.setOnClickListener(v -> openApplication("Crackle", lnrCrackle, buttons.get(2)));
        lnrXumo.setOnClickListener(v -> openApplication("Xumo", lnrXumo, buttons.get(3)));
    }

    private void setImagePoster(ImageView imageView, String url) {
        RequestOptions options = new RequestOptions().placeholder(R.drawable.ic_action_no_poster)
                .error(R.drawable.ic_action_no_poster);
        ImageLoader.loadImage(imageView.getContext(), url, GenericTransitionOptions.with(R.anim.fade_in), options, imageView);
    }

    /**
     * Starts the partner app (Amazon package and link on a Fire TV), or its store page when it is
     * not installed. The button stays marked so focus comes back to it.
     */
    private void openApplication(String name, LinearLayout chosen, LiveTVButton button) {
        activity.generateClickEvent(name, "LiveTV");
        // Only the chosen button is left selected; focusedButton reads this mark to put focus back
        // on it when the pane returns.
        for (LinearLayout b : new LinearLayout[]{lnrYondoo, lnrPluto, lnrCrackle, lnrXumo}) {
            b.setSelected(b == chosen);
        }
        MyApplication.mAppPause = true;
        if (MasterActivity.checkAmazonDevice(activity)) {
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

    private void initializePlayer() {
        // Without a URL, either before the answer or when it is empty, no player is built;
        // onResume and onRecreatePlayer call this again later.
        if (liveTVUrl == null || liveTVUrl.isEmpty()) {
            return;
        }
        // The old player is released first, so at most one player is attached to playerView.
        releasePlayer();
        player = exoPlayUtils.buildExoplayer(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                playerErrorHandler.onPlaybackStateChanged(state);
                // The loading view shows in every state except READY, including buffering, idle
                // and ended.
                loading.setVisibility(state == Player.STATE_READY ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                playerErrorHandler.handleError(error);
            }
        });
        // The true flag lets the player manage audio focus for the preview.
        player.setAudioAttributes(AudioAttributes.DEFAULT, true);
        // The preview plays quietly under the buttons.
        player.setVolume(0.15f);
        playerView.setPlayer(player);
        player.setMediaSource(exoPlayUtils.createMediaSource(exoPlayUtils.createMediaItem(liveTVUrl, "LiveTV", null, null)));
        player.prepare();
        // The player is always prepared, so a later setPlayWhenReady(true) in onResume starts
        // without building again.
        player.setPlayWhenReady(isVideoPlayRequired);
    }

    public void releasePlayer() {
        try {
            // The reference is cleared only when ExoPlayUtils.releasePlayer reports success.
            // Exceptions are logged and recorded rather than rethrown, because this also runs from
            // onDestroy.
            if (player != null && ExoPlayUtils.releasePlayer(player, playerView)) {
                player = null;
                playerView.setPlayer(null);
            }
        } catch (Exception e) {
            Logger.e(e);
            ExceptionHandler.recordException(e);
        }
    }

    /**
     * Focus on a partner button or the first one (after the host's 1 s layout delay).
     */
    public void setFocus() {
        // Runs 1000 ms later; isAdded and the null check cover a fragment that was detached or
        // never built its view in the meantime.
        handler.postDelayed(() -> {
            if (lnrYondoo != null && isAdded()) {
                focusedButton().requestFocus();
            }
        }, 1000);
    }

    private View focusedButton() {
        // lnrYondoo is not checked here because it is the fallback when none of the other three
        // buttons is marked.
        for (LinearLayout b : new LinearLayout[]{lnrPluto, lnrCrackle, lnrXumo}) {
            if (b.isSelected()) {
                return b;
            }
        }
        return lnrYondoo;
    }

    /**
     * Left from inside the pane that does not open the menu: focus stays among the buttons, so the
     * preview player never takes it.
     */
    public void performKeyEvent() {
        if (lnrYondoo == null) {
            return;
        }
        View current = activity.getCurrentFocus();
        // Focus already on one of the other three buttons is left alone; anywhere else, including
        // the player view, it moves to lnrYondoo.
        if (current != lnrPluto && current != lnrCrackle && current != lnrXumo) {
            lnrYondoo.requestFocus();
        }
    }

    /**
     * The menu has collapsed: focus goes back to the marked button, or the first one.
     */
    public void backFocusFromSideMenu() {
        if (lnrYondoo != null) {
            focusedButton().requestFocus();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When KeyLastVisible is not 0 the pane is not showing: nothing starts and no focus is
        // requested, and the flag keeps its false value from onPause.
        if (AppPreferences.getIntPrefs(activity, "KeyLastVisible") == 0) {
            isVideoPlayRequired = true;
            if (player != null) {
                player.setPlayWhenReady(true);
            } else {
                // The player is null before the answer arrives or after a release;
                // initializePlayer then returns early if there is still no URL.
                initializePlayer();
            }
            if (lnrYondoo != null) {
                focusedButton().requestFocus();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flag also makes a player rebuilt while paused, for example by
        // onRecreatePlayer, stay stopped.
        isVideoPlayRequired = false;
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isVideoPlayRequired = false;
        releasePlayer();
    }

    @Override
    public void onRetryPrepare() {
        if (player != null) {
            // The current item restarts from its default position and is prepared again; play is
            // then called directly, whatever the value of isVideoPlayRequired.
            player.seekToDefaultPosition();
            player.prepare();
            player.play();
        }
    }

    @Override
    public void onReloadMedia() {
        if (player != null) {
            // The media source is rebuilt from the stored liveTVUrl before the same retry path
            // runs.
            player.setMediaSource(exoPlayUtils.createMediaSource(exoPlayUtils.createMediaItem(liveTVUrl, "LiveTV", null, null)));
        }
        onRetryPrepare();
    }

    @Override
    public void onRecreatePlayer() {
        // Builds a fresh player, releasing the old one; whether it plays follows
        // isVideoPlayRequired.
        initializePlayer();
    }

    @Override
    public void onFatalError(@NonNull PlaybackException error) {
        if (player != null) {
            // Stopping and clearing the items leaves the player with nothing to retry; the stream
            // URL is attached to the crash report as a custom field.
            player.stop();
            player.clearMediaItems();
        }
        activity.setCustomeFieldCrashlytics(FirebaseCrashlytics.getInstance(), "SLiveFragment", liveTVUrl, activity);
        FirebaseCrashlytics.getInstance().recordException(error);
    }
}
