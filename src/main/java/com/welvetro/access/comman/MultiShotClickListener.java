/*
 * Debounces clicks: onClicked runs at once for each click, while performOperation runs on the main
 * thread once, 400 ms after the last click in a burst.
 */
package com.welvetro.access.comman;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

public abstract class MultiShotClickListener implements View.OnClickListener {

    private static final long WAIT_DELAY = 400L;
    private final Handler handler;

    public MultiShotClickListener() {
        handler = new Handler(Looper.getMainLooper());
    }

    public abstract void onClicked(View v);
    public abstract void performOperation(View v);

    @Override
    public final void onClick(final View v) {
        // Cancelling the pending run restarts the wait on each click.
        handler.removeCallbacksAndMessages(null);
        onClicked(v);
        handler.postDelayed(() -> performOperation(v), WAIT_DELAY);
    }
}
