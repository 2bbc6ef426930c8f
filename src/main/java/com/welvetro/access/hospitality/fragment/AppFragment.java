/*
 * Builds the hospitality app rows. onViewCreated installs the row adapter and selection listener
 * and calls loadApps, which sends the user, device and region to the control server. showRows
 * takes the category list and the app list from the answer, fills one row per category by matching
 * each app's category id, and then focuses the first card. The host's loading view is hidden on
 * both the success and the failure path.
 */
package com.welvetro.access.hospitality.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;

import com.google.gson.Gson;
import com.welvetro.access.R;
import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.model.apps.ApplicationAppModel;
import com.welvetro.access.model.apps.ApplicationCategoryModel;
import com.welvetro.access.model.apps.ApplicationModel;
import com.welvetro.access.network.APIClient;
import com.welvetro.access.network.APIInterface;
import com.welvetro.access.preference.AppPreferences;
import com.welvetro.access.presenter.AppPresenter;
import com.welvetro.access.presenter.CustomListRowPresenter;
import com.welvetro.access.utils.BrowseFocus;

import retrofit2.Call;

/**
 * The apps of the hospitality home (yf_container): one row per app category, holding the
 * location's hospitality apps only, in the order of the answer. A selected app goes to the host's
 * OnBrowseRowListener with its row index (row 0 keeps the host's action buttons). The host's
 * "loading" view shows until the answer; no app shows the no-data message.
 */
public class AppFragment extends BrowseSupportFragment {

    public interface OnBrowseRowListener {
        void onItemSelected(Object item, long headerId);
    }

    /**
     * Null when the host does not implement the listener; selections are then only recorded in
     * viewFocused.
     */
    private OnBrowseRowListener mCallback;
    private ArrayObjectAdapter mRowsAdapter;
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
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRowsAdapter = new ArrayObjectAdapter(new CustomListRowPresenter(getActivity(), 1));
        setAdapter(mRowsAdapter);
        setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (item == null || row == null) {
                return;
            }
            // The selected card is kept for getViewFocused.
            viewFocused = itemViewHolder.view;
            if (mCallback != null) {
                mCallback.onItemSelected(item, row.getHeaderItem().getId());
            }
        });
        loadApps();
    }

    private void loadApps() {
        // requireActivity throws once detached; the only caller, onViewCreated, runs while
        // attached.
        MasterActivity activity = (MasterActivity) requireActivity();
        APIInterface apiInterface = APIClient.getClient(AppPreferences.loadProvision(activity).getControl()).create(APIInterface.class);
        Call<String> call = apiInterface.postApp(activity.loadToken(), AppPreferences.getUserData(activity).getUserId(),
                MasterActivity.getDeviceID(), AppPreferences.loadProvision(activity).getRegionId(), activity.getDeviceType());
        APIClient.callAPI(activity, call, new APIClient.APICallback() {
            @Override
            public void onSuccess(String response) {
                // An answer that arrives after the fragment has left its host is dropped.
                if (getActivity() == null) {
                    return;
                }
                try {
                    showRows(new Gson().fromJson(response, ApplicationModel.class));
                } catch (Exception e) {
                    Logger.e(e);
                    activity.handleAPIFailure();
                }
            }

            @Override
            public void onFailure(String error, int code, String url) {
                if (getActivity() != null) {
                    hideLoading();
                    activity.handleAPIFailure();
                }
            }
        });
    }

    /** The answer lists categories in defaults[1] and apps in defaults[2]. */
    private void showRows(ApplicationModel model) {
        hideLoading();
        // Clearing first means a second answer replaces the rows instead of adding to them.
        mRowsAdapter.clear();
        for (ApplicationCategoryModel category : model.getDefaults().get(1).getCategories()) {
            // The presenter gets the position this row will take if it is added, since size() is
            // the next free position.
            AppPresenter presenter = new AppPresenter((MasterActivity) requireActivity(), mRowsAdapter.size());
            // Focus on an app card also updates viewFocused.
            presenter.setAppListener(card -> viewFocused = card);
            ArrayObjectAdapter row = new ArrayObjectAdapter(presenter);
            // The full app list is scanned for each category, so an app lands in every category
            // whose id matches its own, ignoring case. Apps not marked hospitality never show.
            for (ApplicationAppModel app : model.getDefaults().get(2).getApps()) {
                if (app.isHospitality() && app.getAppCategory().equalsIgnoreCase(category.getCatId())) {
                    // The app is tagged with the name of the category it was placed under.
                    app.setAppCategoryName(category.getCatName());
                    row.add(app);
                }
            }
            if (row.size() > 0) {
                // The header id equals the row position: for categories X (no apps), Y and Z, Y
                // gets 0 and Z gets 1.
                mRowsAdapter.add(new ListRow(new HeaderItem(mRowsAdapter.size(), category.getCatName()), row));
            }
        }
        // The no-data message shows when no category matched an app, which includes an empty
        // category list.
        if (mRowsAdapter.size() == 0) {
            ((MasterActivity) requireActivity()).showMessageToUser(R.string.no_data_found);
        } else {
            setFocusOnFirstPoster();
        }
    }

    private void hideLoading() {
        View loading = requireActivity().findViewById(R.id.loading);
        if (loading != null) {
            loading.setVisibility(View.GONE);
        }
    }

    public ArrayObjectAdapter getRowsAdapter() {
        return mRowsAdapter;
    }

    public View getViewFocused() {
        return viewFocused;
    }

    /** Selects the first app of the first row and gives it the focus. */
    public void setFocusOnFirstPoster() {
        BrowseFocus.focusFirstCard(this, mRowsAdapter);
    }
}
