/*
 * Loads and shows the free-access rows as a fixed cycle. loadRows shows the loading view and sends
 * rowsCall; its answer goes to showAnswer and then to showSections, which builds the rows through
 * YFFragment.sectionRow and ends with showRowsLoaded. A failed request or a parse error also ends
 * in showRowsLoaded, with false, which shows the error view and wires its retry button back to
 * loadRows, so the cycle can repeat any number of times. The protected hooks let a subclass change
 * the request, the parsing or the selection handling while keeping this cycle.
 */
package com.welvetro.access.hospitality.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.VerticalGridView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.welvetro.access.R;
import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.fragment.YFFragment;
import com.welvetro.access.hospitality.FreeAccessActivity;
import com.welvetro.access.listener.RowListener;
import com.welvetro.access.model.yondoo.YondooServiceModel;
import com.welvetro.access.presenter.CustomListRowPresenterNew;
import com.welvetro.access.network.APIClient;
import com.welvetro.access.network.APIInterface;
import com.welvetro.access.preference.AppPreferences;
import com.welvetro.access.presenter.YondooPresenter;
import com.welvetro.access.utils.BrowseFocus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;

/**
 * Free-access rows of the hospitality home (yf_container): one row per provider section, cards
 * of its titles. A selected card goes to the host's OnBrowseRowListener (the detail panel) and,
 * through RowListener, whether it sits in the first row; a focused card asks the host for its
 * trailer. While the rows load the host's "loading" view shows; a failure or no row shows the
 * host's errorContainer, whose button loads again. PodcastFragment shows its rows the same way.
 */
public class FreeAccessFragment extends BrowseSupportFragment {

    public interface OnBrowseRowListener {
        void onItemSelected(Object item, long headerId);
    }

    public ArrayObjectAdapter mRowsAdapter;
    /**
     * Null when the host does not implement the listener; onSelected then does nothing.
     */
    private OnBrowseRowListener mCallback;
    private View viewFocused;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHeadersState(HEADERS_DISABLED);
        setHeadersTransitionOnBackEnabled(false);
        if (getActivity() instanceof OnBrowseRowListener) {
            mCallback = (OnBrowseRowListener) getActivity();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRowsAdapter = new ArrayObjectAdapter(new CustomListRowPresenterNew(getActivity(), 0));
        setAdapter(mRowsAdapter);
        setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (item == null || row == null) {
                return;
            }
            // The selected card, returned by getViewFocused.
            viewFocused = itemViewHolder.view;
            // Tells a RowListener host whether the selected card's row is the first row.
            if (getActivity() instanceof RowListener) {
                ((RowListener) getActivity()).changeFocus(mRowsAdapter.indexOf(row) == 0);
            }
            // Goes through onSelected, so a subclass can reroute selections.
            onSelected(item, row.getHeaderItem().getId());
        });
        loadRows();
    }

    /** Hands a selected card to the host. */
    protected void onSelected(Object item, long headerId) {
        if (mCallback != null) {
            mCallback.onItemSelected(item, headerId);
        }
    }

    /** Loads the rows (rowsCall) and shows them (showAnswer); the loading and error views meanwhile. */
    protected void loadRows() {
        MasterActivity activity = (MasterActivity) getActivity();
        if (activity == null) {
            return;
        }
        // Hides any earlier error view before the request, so a retry starts from the loading
        // state.
        showLoading();
        APIInterface apiInterface = APIClient.getClient(AppPreferences.loadProvision(activity).getControl()).create(APIInterface.class);
        APIClient.callAPI(activity, rowsCall(activity, apiInterface), new APIClient.APICallback() {
            @Override
            public void onSuccess(String response) {
                if (getActivity() == null) {
                    return;
                }
                try {
                    showAnswer(response);
                } catch (Exception e) {
                    Logger.e(e);
                    // A parse failure is treated like a failed request.
                    showRowsLoaded(false);
                }
            }

            @Override
            public void onFailure(String error, int code, String url) {
                if (getActivity() != null) {
                    showRowsLoaded(false);
                }
            }
        });
    }

    /** The call for the rows: the free-access sections of the location's region. */
    protected Call<String> rowsCall(MasterActivity activity, APIInterface apiInterface) {
        return apiInterface.getOnDemandRows(activity.loadToken(), AppPreferences.loadProvision(activity).getRegionId(), activity.getDeviceType());
    }

    /** Shows the rows of the call's answer. */
    protected void showAnswer(String response) {
        JsonArray list = JsonParser.parseString(response).getAsJsonObject().getAsJsonArray("response_object");
        showSections(new ArrayList<>(Arrays.asList(new Gson().fromJson(list, YondooServiceModel[].class))));
    }

    /** One row per section holding results, headed as the genre filter heads them. */
    private void showSections(List<YondooServiceModel> sections) {
        // The answer may land after the fragment has left, when mRowsAdapter belongs to a
        // discarded view.
        if (!isAdded()) {
            return;
        }
        // Clearing first keeps a retry from doubling the rows.
        mRowsAdapter.clear();
        int index = 0;
        for (YondooServiceModel section : sections) {
            // One presenter is made per section. A focused card asks a FreeAccessActivity host for
            // the trailer, and other hosts get nothing.
            YondooPresenter presenter = new YondooPresenter(getActivity());
            presenter.setYondooListener(card -> {
                if (getActivity() instanceof FreeAccessActivity) {
                    ((FreeAccessActivity) getActivity()).playMovieTrailer();
                }
            });
            // The genre filter rebuilds the rows from the selected title's sections.
            ListRow row = YFFragment.sectionRow(section, sections, presenter, index, "Most Popular on: " + section.getTitle() + " - Free Access ");
            if (row != null) {
                mRowsAdapter.add(row);
                // index counts only the rows kept, so header ids stay 0, 1, 2 and so on over the
                // rows shown.
                index++;
            }
        }
        // Zero rows, even from a successful answer, take the error path.
        showRowsLoaded(mRowsAdapter.size() > 0);
    }

    protected void showLoading() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Both views are looked up in the host's layout; setVisible ignores any the host lacks.
        setVisible(activity.findViewById(R.id.errorContainer), false);
        setVisible(activity.findViewById(R.id.loading), true);
    }

    /**
     * Ends the loading state: with rows the first card is selected (the host shows its details);
     * without, the host's error view shows and its button loads again.
     */
    protected void showRowsLoaded(boolean hasRows) {
        FragmentActivity activity = getActivity();
        // The isAdded check also covers the retry button, which lives in the host and can outlive
        // this fragment.
        if (activity == null || !isAdded()) {
            return;
        }
        setVisible(activity.findViewById(R.id.loading), false);
        if (hasRows) {
            setFocusOnFirstPoster();
            return;
        }
        View error = activity.findViewById(R.id.errorContainer);
        setVisible(error, true);
        View retry = activity.findViewById(R.id.button);
        if (retry != null) {
            // setOnClickListener replaces the earlier listener, so repeated failures still leave a
            // single retry action.
            retry.setOnClickListener(v -> loadRows());
            // Focus moves to the retry button so the remote can press it at once.
            retry.requestFocus();
        }
    }

    private static void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** Selects the first card of the first row and gives it the focus. */
    public void setFocusOnFirstPoster() {
        BrowseFocus.focusFirstCard(this, mRowsAdapter);
    }

    /** The card last selected. */
    public View getViewFocused() {
        return viewFocused;
    }

    public VerticalGridView getVerticalGridView() {
        // Null until the rows fragment exists.
        return getRowsSupportFragment() == null ? null : getRowsSupportFragment().getVerticalGridView();
    }
}
