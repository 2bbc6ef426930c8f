/*
 * Both callbacks arrive on the main thread, with the adapter position, or 0 outside a
 * RecyclerView.
 */
package com.welvetro.access.comman;

import android.view.View;

/**
 * Told by {@link DoubleClick} whether a view was tapped once or twice in a row.
 */
public interface DoubleClickListener {

    void onSingleClick(View view, int position);

    void onDoubleClick(View view, int position);
}
