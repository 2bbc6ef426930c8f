/*
 * Moves focus to the first card of a leanback rows pane. It asks the rows fragment to select row 0
 * and item 0, then, inside the selection task, gives focus to the card the grid already focuses,
 * or to the grid's first child. Any exception is logged and swallowed, so a pane that is not ready
 * simply keeps its current focus.
 */
package com.welvetro.access.utils;

import android.view.View;

import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Presenter;

import com.welvetro.access.comman.Logger;

/** Focus helper of the leanback row panes (apps, free access, podcasts, tutorials). */
public final class BrowseFocus {

    private BrowseFocus() {
    }

    /** Selects the first card of the first row and gives it (or the row's focused card) the focus. */
    public static void focusFirstCard(BrowseSupportFragment fragment, ArrayObjectAdapter rows) {
        try {
            // With no rows, or no rows fragment created yet, focus stays where it is.
            if (rows == null || rows.size() == 0 || fragment.getRowsSupportFragment() == null) {
                return;
            }
            fragment.getRowsSupportFragment().setSelectedPosition(0, false, new ListRowPresenter.SelectItemViewHolderTask(0) {
                @Override
                public void run(Presenter.ViewHolder holder) {
                    super.run(holder);
                    // After super.run has selected item 0, the grid's focused child is preferred,
                    // and child 0 is only the fallback when nothing in the grid holds focus.
                    View card = ((ListRowPresenter.ViewHolder) holder).getGridView().getFocusedChild();
                    if (card == null) {
                        card = ((ListRowPresenter.ViewHolder) holder).getGridView().getChildAt(0);
                    }
                    if (card != null) {
                        card.requestFocus();
                    }
                }
            });
        } catch (Exception e) {
            Logger.e(e);
        }
    }
}
