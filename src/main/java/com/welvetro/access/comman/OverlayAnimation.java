/*
 * Drives a small badge shown above a player control for seek steps and a "Live" jump. init must
 * run first to bind the three views. Each show call either fades the badge in or pulses it,
 * updates the icon and text, and restarts a one-second hide timer. Repeated seek calls inside that
 * window add to one running total, and the hide animation clears it.
 */
package com.welvetro.access.comman;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvetro.access.R;

public class OverlayAnimation {

    /**
     * Action codes passed to showOverlay; only ACTION_FORWARD_30S is a forward step.
     */
    public interface OverLayAnimationAction{
        int ACTION_REWIND_30S = 1;
        int ACTION_REWIND_5M = 2;
        int ACTION_REWIND_1H = 3;
        int ACTION_FORWARD_30S = 4;
    }

    private LinearLayout seekOverlay;
    private ImageView ivSeekIcon;
    private TextView tvSeekValue;
    /**
     * Running step count shown in the badge; it is reset only when the hide animation finishes.
     */
    private int accumulatedSeekSeconds = 0;
    /**
     * Milliseconds of idle time before the hide animation starts.
     */
    private static final long HIDE_DELAY = 1000;
    /**
     * Main-looper handler used only for the hide task, so clearing all its callbacks cancels only
     * a pending hide.
     */
    private final Handler seekHandler = new Handler(Looper.getMainLooper());

    public void init(View root) {
        seekOverlay = root.findViewById(R.id.seekOverlay);
        ivSeekIcon = root.findViewById(R.id.ivSeekIcon);
        tvSeekValue = root.findViewById(R.id.tvSeekValue);
    }

    /**
     * Each action adds its step count, the unit comes from the latest action, and the sign comes
     * from isForward. Two ACTION_REWIND_30S calls in one window give 30, then 60, showing "-60s";
     * three ACTION_REWIND_1H calls show "-3h". An unknown code adds nothing and shows "s".
     */
    private void calculateAccumulatedSeek(boolean isForward, int action) {

        String unit = "s";

        /* ---------------------- SEEK STEP BUILDING ---------------------- */
        if (action == OverLayAnimationAction.ACTION_FORWARD_30S) {
            accumulatedSeekSeconds += 30;
            unit = "s";
        } else if (action == OverLayAnimationAction.ACTION_REWIND_30S) {
            accumulatedSeekSeconds += 30;
            unit = "s";
        } else if (action == OverLayAnimationAction.ACTION_REWIND_5M) {
            accumulatedSeekSeconds += 5;
            unit = "m";
        } else if (action == OverLayAnimationAction.ACTION_REWIND_1H) {
            accumulatedSeekSeconds += 1;
            unit = "h";
        }

        String sign = isForward ? "+" : "-";
        tvSeekValue.setText(sign + Math.abs(accumulatedSeekSeconds)+unit);
    }

    /**
     * Converts a fixed 12dp margin to pixels; at density 2.0, 12dp becomes 24px, and the fraction
     * is truncated.
     */
    private int dpToPx() {
        float px = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                12,
                seekOverlay.getContext().getResources().getDisplayMetrics()
        );
        return (int) px;
    }

    /**
     * The anchor's screen position is read now, while the overlay's size is read only after its
     * next layout pass. For example, anchorX 100, anchor width 200 and overlay width 80 give x =
     * 100 + 60 = 160.
     */
    public void showOverlayAbove(View anchor) {

        int[] anchorLocation = new int[2];
        anchor.getLocationOnScreen(anchorLocation);

        int anchorX = anchorLocation[0];
        int anchorY = anchorLocation[1];

        // Must measure AFTER layout, so post()
        seekOverlay.post(() -> {

            // Align horizontally, center on anchor
            float x = anchorX + (anchor.getWidth() - seekOverlay.getWidth()) / 2f;

            // Move up by overlay height + margin
            float y = anchorY - seekOverlay.getHeight() - dpToPx();

            seekOverlay.setX(x);
            seekOverlay.setY(y);
        });
    }


    /**
     * A hidden badge fades in from alpha 0 and scale 0.8 over 180 ms; a badge already visible
     * pulses to 1.15 and back over two 100 ms steps.
     */
    public void showOverlay(boolean isForward, int action) {
        if (seekOverlay.getVisibility() != View.VISIBLE) {
            seekOverlay.setVisibility(View.VISIBLE);
            seekOverlay.setAlpha(0f);
            seekOverlay.setScaleX(0.8f);
            seekOverlay.setScaleY(0.8f);
            seekOverlay.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(180).start();
        } else {
            seekOverlay.animate().scaleX(1.15f).scaleY(1.15f).setDuration(100).withEndAction(() -> seekOverlay.animate().scaleX(1f).scaleY(1f).setDuration(100).start()).start();
        }

        ivSeekIcon.setImageResource(
                isForward ? R.drawable.media3_icon_fast_forward : R.drawable.media3_icon_rewind);
        ivSeekIcon.setImageTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
        calculateAccumulatedSeek(isForward, action);
        scheduleHideOverlay();
    }

    /**
     * Same show or pulse behavior as showOverlay, but with a fixed icon and "Live" text; the seek
     * total is kept until the badge hides.
     */
    public void showLive() {
        if (seekOverlay.getVisibility() != View.VISIBLE) {
            seekOverlay.setVisibility(View.VISIBLE);
            seekOverlay.setAlpha(0f);
            seekOverlay.setScaleX(0.8f);
            seekOverlay.setScaleY(0.8f);
            seekOverlay.animate()
                    .alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(180)
                    .start();
        } else {
            seekOverlay.animate()
                    .scaleX(1.15f)
                    .scaleY(1.15f)
                    .setDuration(100)
                    .withEndAction(() ->
                            seekOverlay.animate()
                                    .scaleX(1f)
                                    .scaleY(1f)
                                    .setDuration(100)
                                    .start()
                    )
                    .start();
        }
        ivSeekIcon.setImageResource(R.drawable.ic_live_button);
        tvSeekValue.setText("Live");
        scheduleHideOverlay();
    }

    private void scheduleHideOverlay() {
        // Cancelling the pending hide lets rapid presses keep the badge up. After the 250 ms fade,
        // the badge becomes GONE and the total resets, so the next call uses the fade-in branch
        // and starts counting from zero.
        seekHandler.removeCallbacksAndMessages(null);
        seekHandler.postDelayed(() ->
                seekOverlay.animate()
                        .alpha(0f)
                        .scaleX(0.9f)
                        .scaleY(0.9f)
                        .setDuration(250)
                        .withEndAction(() -> {
                            seekOverlay.setVisibility(View.GONE);
                            accumulatedSeekSeconds = 0;
                        })
                        .start(), HIDE_DELAY);
    }

}
