package com.welvetro.access.snavigation.fragment;

import com.welvetro.access.fragment.SearchFragment;

/**
 * Search results of the side-navigation home (menu id "1"). The host's keypad writes the query
 * into its R.id.editText, which the search results of the top-navigation skin already watch, so
 * the pane is that fragment: the same results, preview, OnSearchListener, stopVideo, releaseVideo
 * and setFocus.
 */
public class SSearchFragment extends SearchFragment {
}
