/*
 * Adapts the shared search pane to the hospitality host. onViewCreated stores the
 * FreeAccessActivity before the superclass sets up, so any hook the superclass calls from there
 * already has it, then searches whatever the host's text field holds. The superclass drives the
 * overridden hooks for loading, empty results, focus, trailer URL and item layout, and each hook
 * writes into the host's views.
 */
package com.welvetro.access.hospitality.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.welvetro.access.R;
import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.hospitality.FreeAccessActivity;
import com.welvetro.access.model.yondoo.YondooResultModel;

/**
 * Search results of the hospitality home (search_container): the top-navigation search results
 * (fragment.SearchFragment), watching the host's mEditText (R.id.editText, written by the host's
 * keypad and digit keys). A query typed before the pane opened is searched at once; the host's
 * mLoading shows while searching; no match shows the host's noSearchResultLayout. A focused result
 * also fills the host's movie name / year / overview lines; its preview plays the title's own
 * trailer. Results use hosp_search_result (root id suggestionParent, which the host's keys test).
 */
public class SearchFragment extends com.welvetro.access.fragment.SearchFragment {

    private FreeAccessActivity host;

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // The cast throws ClassCastException if the pane is placed in another activity.
        host = (FreeAccessActivity) requireActivity();
        super.onViewCreated(view, savedInstanceState);
        if (host.mEditText != null) {
            // Leading and trailing spaces are trimmed before searching; "  spa " is searched as
            // "spa".
            searchAtOnce(host.mEditText.getText().toString().trim());
        }
    }

    private static void setVisible(View view, boolean visible) {
        // Host views may be absent from a layout, so a null view is skipped.
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onSearching(boolean busy) {
        setVisible(host.mLoading, busy);
    }

    @Override
    protected void onResultsShown(boolean none) {
        setVisible(host.findViewById(R.id.noSearchResultLayout), none);
        // The detail lines are cleared on every new result set, so a title from earlier results
        // does not linger.
        showDetails(null);
    }

    @Override
    protected void onResultFocused(YondooResultModel item) {
        showDetails(item);
        // The detail lines are filled before the inherited focus handling runs.
        super.onResultFocused(item);
    }

    @Override
    protected String trailerUrl(MasterActivity activity, YondooResultModel item) {
        return item.getTrailerURL();
    }

    @Override
    protected int resultLayout() {
        return R.layout.hosp_search_result;
    }

    /** The host's lines about the focused title; cleared without one. */
    private void showDetails(YondooResultModel item) {
        if (host.movieName != null) {
            host.movieName.setText(item == null ? "" : item.getTitle());
        }
        if (host.usaRating != null) {
            String date = item == null ? "" : item.getReleaseDate();
            // A release value of four or more characters is cut to its first four; a shorter one
            // is shown whole.
            host.usaRating.setText(date.length() >= 4 ? date.substring(0, 4) : date);
        }
        if (host.movieInfo != null) {
            host.movieInfo.setText(item == null ? "" : item.getOverview());
        }
    }

    /** Stops the preview and hides it (the pane is left or the screen pauses). */
    @Override
    public void releaseVideo() {
        super.releaseVideo();
        // preview is inherited; it is hidden after the superclass has stopped it.
        if (preview != null) {
            preview.setVisibility(View.GONE);
        }
    }
}
