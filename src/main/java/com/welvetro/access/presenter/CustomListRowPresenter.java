/*
 * Row presenter for the apps screens: it enlarges the focused card a little and uses
 * CustomRowHeaderPresenter for headers.
 */
package com.welvetro.access.presenter;

import android.content.Context;

import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.ListRowPresenter;

/**
 * Rows of the apps screens: a small zoom on the focused card, no dimming or shadow, and the
 * app's row header.
 */
public class CustomListRowPresenter extends ListRowPresenter {

    /** mode 1: the apps rows (the only kind so far). */
    public CustomListRowPresenter(Context context, int mode) {
        // The false argument turns off the focus dimmer.
        super(FocusHighlight.ZOOM_FACTOR_SMALL, false);
        setShadowEnabled(false);
        setSelectEffectEnabled(false);
        setHeaderPresenter(new CustomRowHeaderPresenter());
    }
}
