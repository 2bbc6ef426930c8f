/*
 * Works as a click listener whose only state is the pending single-click task. Its presence marks
 * that a first click is waiting; the main-thread handler either runs it after the interval or has
 * it removed by the next click.
 */
package com.welvetro.access.comman;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewParent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Tells a single tap from a double tap on the same view. A first click waits DOUBLE_CLICK_INTERVAL
 * ms: a second click in that time reports a double click instead, otherwise the single click is
 * reported when the wait ends. The position is the view's adapter position in its RecyclerView,
 * or 0 outside one.
 */
public class DoubleClick implements View.OnClickListener {

    public static final long DOUBLE_CLICK_INTERVAL = 300;

    private final DoubleClickListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The pending task belongs to this listener, not to a view, so two views sharing one listener
     * pair their clicks across views.
     */
    private Runnable pendingSingleClick;

    public DoubleClick(DoubleClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(final View view) {
        final int position = positionOf(view);
        // A pending task means this is the second click within 300 ms. The view and position
        // reported are those of this second click.
        if (pendingSingleClick != null) {
            handler.removeCallbacks(pendingSingleClick);
            pendingSingleClick = null;
            listener.onDoubleClick(view, position);
            return;
        }
        // The task clears itself before reporting, so the next click starts a new pair.
        pendingSingleClick = () -> {
            pendingSingleClick = null;
            listener.onSingleClick(view, position);
        };
        handler.postDelayed(pendingSingleClick, DOUBLE_CLICK_INTERVAL);
    }

    private static int positionOf(View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof RecyclerView) {
            int position = ((RecyclerView) parent).getChildAdapterPosition(view);
            // getChildAdapterPosition gives -1 for a view not bound to an adapter item, which
            // becomes 0.
            return Math.max(position, 0);
        }
        return 0;
    }
}
