/*
 * Builds the browse rows of free titles. onViewCreated installs the row adapter and a selection
 * listener, then getRows asks the control server for the provider sections, and showRows turns
 * each section that has titles into a ListRow through sectionRow. The listener records the card
 * last selected and the first card of the row in use, which dispatchKeyEvent and
 * setFirstPosterView use to bring focus back. Voice results may arrive before the sections;
 * rowsShown and the pending fields hold them until showRows has run, so the results row always
 * lands above the sections instead of being wiped by them. sectionRow is public and static so
 * other row screens build identical rows.
 */
package com.welvetro.access.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.VerticalGridView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.welvetro.access.R;
import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.activities.YFActivity;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.model.playlist.PlaylistSubscription;
import com.welvetro.access.model.yondoo.GenreModel;
import com.welvetro.access.model.yondoo.YondooContentModel;
import com.welvetro.access.model.yondoo.YondooResultModel;
import com.welvetro.access.model.yondoo.YondooServiceModel;
import com.welvetro.access.network.APIClient;
import com.welvetro.access.network.APIInterface;
import com.welvetro.access.preference.AppPreferences;
import com.welvetro.access.presenter.CustomListRowPresenterNew;
import com.welvetro.access.presenter.YondooPresenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;

/**
 * The free-access rows of the top-navigation screen: one row per provider section, loaded from
 * the control server, each card a title. A selection goes to the host's OnBrowseRowListener; a
 * focused card starts the host's trailer preview. Voice search results come in as a first row.
 */
public class YFFragment extends BrowseSupportFragment {

    /** Genre names by id, filled by MasterActivity.getGenre(). */
    public static List<GenreModel> genreModelLst = new ArrayList<>();
    /** The subscription playlist the players zap through. */
    public static PlaylistSubscription mPlaylistSubscribe;

    /** Header id of the voice results row, apart from the sections' 0, 1, 2... */
    private static final long SEARCH_ROW_ID = -1;

    public interface OnBrowseRowListener {
        void onItemSelected(Object item, long headerId);
    }

    /**
     * Row list. Header ids are section positions, or SEARCH_ROW_ID for a results row at position
     * 0.
     */
    public ArrayObjectAdapter mRowsAdapter;
    private OnBrowseRowListener mCallback;
    private View viewFocused;
    /**
     * The first card of the row last used, recorded whenever the selected card sits at index 0 of
     * its row.
     */
    private View firstPosterView;
    /**
     * Holds the last sections answer. Every card gets this list, and showRows rebuilds from it
     * after a failure too.
     */
    private List<YondooServiceModel> sections = new ArrayList<>();
    /**
     * Becomes true at the first showRows, whether after success or failure, and never goes back to
     * false.
     */
    private boolean rowsShown;
    /**
     * Voice results that arrived before rowsShown was set; only the last pair is kept.
     */
    private String pendingSearchText;
    private List<YondooResultModel> pendingSearchResults;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHeadersTransitionOnBackEnabled(false);
        setHeadersState(HEADERS_DISABLED);
        try {
            // A host that does not implement the listener fails here at creation, not at the first
            // selection.
            mCallback = (OnBrowseRowListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(requireActivity() + " must implement OnBrowseRowListener: " + e);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRowsAdapter = new ArrayObjectAdapter(new CustomListRowPresenterNew(getActivity(), 0));
        setAdapter(mRowsAdapter);

        setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (item == null || row == null) {
                return;
            }
            if (itemViewHolder != null) {
                viewFocused = itemViewHolder.view;
            }
            ArrayObjectAdapter rowAdapter = (ArrayObjectAdapter) ((ListRow) row).getAdapter();
            // indexOf looks at the item's position within its own row, so firstPosterView follows
            // the first card of whichever row is in use.
            if (rowAdapter.indexOf(item) == 0 && itemViewHolder != null) {
                firstPosterView = itemViewHolder.view;
            }
            // The header id tells the host which section was used, or -1 for the results row.
            mCallback.onItemSelected(item, row.getHeaderItem().getId());
        });
        getRows();
    }

    private void getRows() {
        MasterActivity activity = (MasterActivity) getActivity();
        // The fragment may already be detached; in that case no request is made.
        if (activity == null) {
            return;
        }
        APIInterface apiInterface = APIClient.getClient(AppPreferences.loadProvision(activity).getControl()).create(APIInterface.class);
        Call<String> call = apiInterface.getOnDemandRows(activity.loadToken(),
                AppPreferences.loadProvision(activity).getRegionId(), activity.getDeviceType());
        APIClient.callAPI(activity, call, new APIClient.APICallback() {
            @Override
            public void onSuccess(String response) {
                // An answer that arrives after the fragment has left its activity is dropped.
                if (getActivity() == null || mRowsAdapter == null) {
                    return;
                }
                try {
                    JsonArray list = JsonParser.parseString(response).getAsJsonObject().getAsJsonArray("response_object");
                    sections = new ArrayList<>(Arrays.asList(new Gson().fromJson(list, YondooServiceModel[].class)));
                    showRows();
                    // Sections without titles give no rows, so an answer made only of empty
                    // sections also shows the no-data message.
                    if (mRowsAdapter.size() == 0) {
                        activity.showMessageToUser(R.string.no_data_found);
                    }
                } catch (Exception e) {
                    Logger.e(e);
                    activity.handleAPIFailure();
                }
            }

            @Override
            public void onFailure(String error, int code, String url) {
                Logger.e("On-demand rows failed: " + code + " " + error);
                if (getActivity() != null && mRowsAdapter != null) {
                    activity.handleAPIFailure();
                    // showRows still runs with the sections held (empty the first time), so
                    // rowsShown turns true and any pending voice results get their row.
                    showRows();
                }
            }
        });
    }

    /**
     * A new presenter is made per row. Its focus callback stores the card and, on YFActivity hosts
     * only, starts the trailer preview.
     */
    private YondooPresenter cardPresenter() {
        YondooPresenter presenter = new YondooPresenter(getActivity());
        presenter.setYondooListener(view -> {
            viewFocused = view;
            if (getActivity() instanceof YFActivity) {
                ((YFActivity) getActivity()).playMovieTrailer();
            }
        });
        return presenter;
    }

    /**
     * The row of a section's titles (each keeps the section list for the genre filter), under the
     * given name, with the provider and favourite flag as description; null when it has no title.
     */
    public static ListRow sectionRow(YondooServiceModel section, List<YondooServiceModel> sections, Presenter presenter, int index, String name) {
        ArrayObjectAdapter cards = new ArrayObjectAdapter(presenter);
        // Flattens section, then content blocks, then results into one card list, skipping null
        // results.
        for (YondooContentModel content : section.getContent()) {
            for (YondooResultModel result : content.getResults()) {
                if (result != null) {
                    // Each title keeps the whole section list.
                    result.setParentSectionSize(sections);
                    cards.add(result);
                }
            }
        }
        // Callers skip null, so a section without titles leaves no empty row.
        if (cards.size() == 0) {
            return null;
        }
        HeaderItem header = new HeaderItem(index, name);
        // The description packs provider and favourite flag between "$" marks, so provider P with
        // favorites F gives "P$Favorite=F$". The shortcut URL rides in the content description.
        header.setDescription(section.getProvider() + "$Favorite=" + section.getFavorites() + "$");
        header.setContentDescription(section.getShortcutUrl());
        return new ListRow(header, cards);
    }

    /** One row per section that has titles; every title keeps the section list for the filters. */
    private void showRows() {
        List<ListRow> rows = new ArrayList<>();
        // index counts only the rows kept, so header ids stay consecutive: for sections A (no
        // titles), B and C, B gets 0 and C gets 1.
        int index = 0;
        for (YondooServiceModel section : sections) {
            ListRow row = sectionRow(section, sections, cardPresenter(), index, "Most Popular on: " + section.getTitle() + " - Free Access");
            if (row != null) {
                rows.add(row);
                index++;
            }
        }
        // setItems with no diff callback replaces every row, including a results row, which is why
        // pending results are replayed just below.
        mRowsAdapter.setItems(rows, null);
        rowsShown = true;
        if (pendingSearchResults != null) {
            displaySearchResults(pendingSearchText, pendingSearchResults);
        }
    }

    /**
     * Voice search results: a first row "Results for: text" above the sections (replacing an
     * earlier one); kept until the sections are shown (or failed) when they arrive first.
     */
    public void displaySearchResults(String searchText, List<YondooResultModel> results) {
        // Before the first showRows the results are only stored, and showRows calls back here
        // later.
        if (!rowsShown) {
            pendingSearchText = searchText;
            pendingSearchResults = results;
            return;
        }
        pendingSearchText = null;
        pendingSearchResults = null;
        // At most one results row exists: an earlier one, found at position 0 by its id, is
        // removed first.
        if (mRowsAdapter.size() > 0 && ((ListRow) mRowsAdapter.get(0)).getHeaderItem().getId() == SEARCH_ROW_ID) {
            mRowsAdapter.removeItems(0, 1);
        }
        ArrayObjectAdapter cards = new ArrayObjectAdapter(cardPresenter());
        for (YondooResultModel result : results) {
            // Results get the same section list as the cards in the section rows.
            result.setParentSectionSize(sections);
            cards.add(result);
        }
        // With no results the earlier results row stays removed, and only the no-data message
        // shows.
        if (cards.size() > 0) {
            HeaderItem header = new HeaderItem(SEARCH_ROW_ID, getString(R.string.ondemand_search_results, searchText));
            mRowsAdapter.add(0, new ListRow(header, cards));
            // Selects the new results row at the top and scrolls to it smoothly.
            setSelectedPosition(0, true);
        } else if (getActivity() != null) {
            ((MasterActivity) getActivity()).showMessageToUser(R.string.no_data_found);
        }
    }

    /** The card that last had focus or selection. */
    public View getViewFocused() {
        return viewFocused;
    }

    /** Focus back on the first card of the row in use, once one has been selected. */
    public void setFirstPosterView() {
        if (firstPosterView != null) {
            firstPosterView.requestFocus();
        }
    }

    public VerticalGridView getVerticalGridView() {
        // Null before the rows fragment exists.
        return getRowsSupportFragment() == null ? null : getRowsSupportFragment().getVerticalGridView();
    }

    /**
     * DPAD_DOWN handed over by the screen (its views do not see it). When nothing lies below the
     * focused view of the screen's panel, focus goes back to the last card and the key is
     * consumed; otherwise false, and the key moves the focus the usual way.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            View root = getView();
            // Only the press of DPAD_DOWN is handled; its release and all other keys return false.
            if (root != null && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN && event.getAction() == KeyEvent.ACTION_DOWN) {
                View focused = requireActivity().getWindow().getCurrentFocus();
                // Focus returns only under three conditions: the focus lies outside this
                // fragment's view, nothing focusable is below it, and the remembered card is still
                // attached, since a detached card cannot take focus.
                if (focused != null && !isInside(focused, root) && focused.focusSearch(View.FOCUS_DOWN) == null
                        && viewFocused != null && viewFocused.isAttachedToWindow()) {
                    viewFocused.requestFocus();
                    return true;
                }
            }
        } catch (Exception e) {
            // Any failure is logged, and the key is left to normal focus handling.
            Logger.e(e);
        }
        return false;
    }

    private static boolean isInside(View view, View root) {
        // Walks up the parent chain until it meets root or reaches a parent that is not a View.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v == root) {
                return true;
            }
        }
        return false;
    }
}
