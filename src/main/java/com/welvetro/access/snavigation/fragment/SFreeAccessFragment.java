/*
 * Extends FreeAccessFragment with two hooks for the side-navigation host: every selection also
 * asks the host to play its trailer, and a load with rows makes the host's lienarFA area visible
 * before the base class handles the loaded state.
 */
package com.welvetro.access.snavigation.fragment;

import android.view.View;

import com.welvetro.access.R;
import com.welvetro.access.hospitality.fragment.FreeAccessFragment;
import com.welvetro.access.snavigation.SNavigationActivity;

/**
 * Free-access rows of the side-navigation home (menu id "2", yf_container): the same provider
 * sections, loading and error views, detail-panel callback (OnBrowseRowListener) and focus helpers
 * as the hospitality home's rows. A selected card also asks this host for its trailer, which
 * plays after the host's delay while the pane is shown. The host hides its free-access area
 * (lienarFA: detail panel and rows) on every switch; it shows again once rows are in.
 */
public class SFreeAccessFragment extends FreeAccessFragment {

    @Override
    protected void onSelected(Object item, long headerId) {
        // The base handling runs first, so the host's detail panel holds the new item before the
        // trailer is requested.
        super.onSelected(item, headerId);
        if (getActivity() instanceof SNavigationActivity) {
            ((SNavigationActivity) getActivity()).playMovieTrailer();
        }
    }

    @Override
    protected void showRowsLoaded(boolean hasRows) {
        // With no rows the area stays hidden, and the base class alone decides what is shown.
        if (hasRows && getActivity() != null) {
            View area = getActivity().findViewById(R.id.lienarFA);
            if (area != null) {
                area.setVisibility(View.VISIBLE);
            }
        }
        super.showRowsLoaded(hasRows);
    }
}
