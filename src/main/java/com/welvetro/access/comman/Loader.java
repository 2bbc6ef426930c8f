/*
 * A progress bar set to indeterminate in its constructor, so a layout using it always shows a
 * spinner rather than progress.
 */
package com.welvetro.access.comman;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** The loading spinner of the screens. */
public class Loader extends ProgressBar {

    public Loader(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
