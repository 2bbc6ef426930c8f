/*
 * Stacks a poster ImageView under a PreviewCardView. startVideo posts play to the main looper and
 * then hides the poster. stopVideo releases the preview and shows the poster again, at once on the
 * main thread or posted from any other thread. When the preview ends on its own, the inner
 * listener restores the poster before calling the listener set here.
 */
package com.welvetro.access.videocard;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.welvetro.access.comman.Logger;

/**
 * A poster with an inline video preview on top: setVideoUrl then startVideo plays the URL over the
 * poster, stopVideo (or the video's end) shows the poster again. The calls may come from any
 * thread; the work is done on the main thread.
 */
public class VideoCardView extends FrameLayout {

    private final ImageView mainImageView;
    private final PreviewCardView previewCardView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PreviewCardView.VideoListener videoListener;
    /**
     * volatile because setVideoUrl may run on any thread while the posted work reads these values
     * on the main thread.
     */
    private volatile String videoUrl;
    private volatile String videoTag;

    public VideoCardView(Context context) {
        this(context, null);
    }

    public VideoCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mainImageView = new ImageView(context);
        mainImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mainImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Added after the poster, so it draws on top of it.
        previewCardView = new PreviewCardView(context);
        addView(previewCardView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        previewCardView.setVideoListener(() -> {
            mainImageView.setVisibility(View.VISIBLE);
            if (videoListener != null) {
                videoListener.onVideoEnded();
            }
        });
    }

    /** Sizes the card (poster and video) in pixels. */
    public void setMainContainerDimensions(int width, int height) {
        // With no layout params yet, plain ViewGroup params are created. Otherwise the existing
        // ones are changed and set again so the new size is laid out. For example, (320, 180)
        // gives a 320 by 180 pixel card.
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            setLayoutParams(new ViewGroup.LayoutParams(width, height));
        } else {
            params.width = width;
            params.height = height;
            setLayoutParams(params);
        }
    }

    public ImageView getMainImageView() {
        return mainImageView;
    }

    /** The URL startVideo plays; tag names the caller in the log. */
    public void setVideoUrl(String url, String tag) {
        this.videoUrl = url;
        this.videoTag = tag;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void startVideo() {
        // The URL is read once here, so a later setVideoUrl does not change a play that is already
        // posted. A null or empty URL does nothing.
        final String url = videoUrl;
        if (url == null || url.isEmpty()) {
            return;
        }
        mainHandler.post(() -> {
            try {
                Logger.d(videoTag + " preview " + url);
                previewCardView.play(url);
                // INVISIBLE rather than GONE, so the poster keeps its place in the layout.
                mainImageView.setVisibility(View.INVISIBLE);
            } catch (Exception e) {
                Logger.e(e);
            }
        });
    }

    public void stopVideo() {
        // On the main thread the stop is immediate, so the poster is back by the time stopVideo
        // returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            stopNow();
        } else {
            mainHandler.post(this::stopNow);
        }
    }

    private void stopNow() {
        previewCardView.release();
        mainImageView.setVisibility(View.VISIBLE);
    }

    public void setVideoListener(PreviewCardView.VideoListener listener) {
        this.videoListener = listener;
    }

    /** The video part, which holds the player while a preview runs. */
    public PreviewCardView getPreviewCardView() {
        return previewCardView;
    }
}
