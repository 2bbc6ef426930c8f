package com.welvetro.access.listener;

/** Told by a content pane about its rows: whether the first row has focus, and when it is ready. */
public interface RowListener {
    /** firstRow: the first row (or the pane's first button) holds the focus. */
    void changeFocus(boolean firstRow);

    /** The pane's views are built. */
    void viewLoaded();
}
