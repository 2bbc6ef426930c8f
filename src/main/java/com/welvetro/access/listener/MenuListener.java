package com.welvetro.access.listener;

import com.welvetro.access.model.HeaderItem;

/** The side menu tells its host about keys pressed in it and the entry that got the focus. */
public interface MenuListener {
    /** A key went down in the menu; true when the host consumed it (RIGHT collapses the menu). */
    boolean onKeyDown(int keyCode);

    /** The focused menu entry: the host opens its screen. */
    void headerFocused(HeaderItem headerItem);
}
