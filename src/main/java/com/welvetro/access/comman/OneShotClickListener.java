/*
 * A click listener that passes at most one tap per second to onClicked, keeping only the time of
 * the last accepted tap.
 */
package com.welvetro.access.comman;

import android.os.SystemClock;
import android.view.View;

public abstract class OneShotClickListener implements View.OnClickListener {

    private static final long WAIT_DELAY = 1000L;
    /**
     * Starting at minus the delay lets the very first tap through even just after boot; for
     * example, at 500 ms elapsed, 500 − (−1000) = 1500, which is at least 1000.
     */
    private long lastClickTime = -WAIT_DELAY;

    public abstract void onClicked(View v);

    @Override
    public final void onClick(final View v) {
        // Only the first tap of a burst counts: taps within 1000 ms of the last accepted one are
        // ignored.
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < WAIT_DELAY) {
            return;
        }
        lastClickTime = now;
        onClicked(v);
    }
}
