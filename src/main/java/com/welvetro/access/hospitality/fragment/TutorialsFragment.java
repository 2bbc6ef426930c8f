/*
 * Hooks the shared tutorial rows into the host's video card. onRowsShown focuses the first card,
 * and onTutorialSelected starts playTrailer. playTrailer stops any running or pending video, loads
 * the poster into the static YFActivity.videoCardView and posts a delayed runnable that sets and
 * starts the video. One main-looper Handler and the trailerRunnable field hold the pending start,
 * so a new selection or stopVideo cancels it.
 */
package com.welvetro.access.hospitality.fragment;

import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.GenericTransitionOptions;
import com.welvetro.access.ImageLoader;
import com.welvetro.access.R;
import com.welvetro.access.activities.YFActivity;
import com.welvetro.access.model.tutorials.Item;
import com.welvetro.access.utils.BrowseFocus;

/**
 * Tutorial rows of the hospitality and side-navigation homes (containerTutorial): the tutorial
 * rows of the top-navigation skin (fragment.TutorialsFragment: one row per category, a selected
 * card goes to the host's OnBrowseRowListener). Here the first card takes the focus once the rows
 * show, and a selected card's poster shows in the host's video card (YFActivity.videoCardView),
 * its video playing there 3 s later, unless another card was selected meanwhile.
 */
public class TutorialsFragment extends com.welvetro.access.fragment.TutorialsFragment {

    private static final long TRAILER_DELAY_MS = 3000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only the latest pending start is tracked; stopVideo removes it and sets it back to null.
     */
    private Runnable trailerRunnable;

    @Override
    public void onDestroyView() {
        // Run before the superclass, so no delayed start fires after the view is gone.
        releaseTrailer();
        super.onDestroyView();
    }

    @Override
    protected void onTutorialSelected(Item item) {
        playTrailer(item);
    }

    @Override
    protected void onRowsShown() {
        setFocusOnFirstPoster();
    }

    /** The tutorial's poster in the host's card now, its video 3 s later. */
    private void playTrailer(Item item) {
        stopVideo();
        // With no video card, or once detached, nothing is shown, though any earlier video is
        // already stopped.
        if (YFActivity.videoCardView == null || getActivity() == null) {
            return;
        }
        ImageLoader.loadImagecenterCrop(getActivity(), item.getPoster(), GenericTransitionOptions.with(R.anim.fade_in), null,
                YFActivity.videoCardView.getMainImageView());
        // A tutorial without a video shows only its poster, and no start is posted.
        if (item.getVideo().isEmpty()) {
            return;
        }
        trailerRunnable = () -> {
            // Checked again because the card may be gone by the time the delay ends.
            if (YFActivity.videoCardView != null) {
                YFActivity.videoCardView.setVideoUrl(item.getVideo(), "TutorialVideoCardView");
                YFActivity.videoCardView.startVideo();
            }
        };
        handler.postDelayed(trailerRunnable, TRAILER_DELAY_MS);
    }

    /** Stops the tutorial video and any video waiting to start. */
    public void stopVideo() {
        if (trailerRunnable != null) {
            handler.removeCallbacks(trailerRunnable);
            trailerRunnable = null;
        }
        if (YFActivity.videoCardView != null) {
            YFActivity.videoCardView.stopVideo();
        }
    }

    /** Stops the video for good: the pane or the screen is closing. */
    public void releaseTrailer() {
        stopVideo();
        // Also removes anything else posted to this handler, not only the tracked runnable.
        handler.removeCallbacksAndMessages(null);
    }

    /** Selects the first card of the first row and gives it the focus. */
    public void setFocusOnFirstPoster() {
        BrowseFocus.focusFirstCard(this, getRowsAdapter());
    }
}
