/*
 * Builds a leanback browse pane of app cards from two chained network calls. loadFavorites fetches
 * the user's favourite apps, skipping that call on a hospitality skin, and always passes a list,
 * possibly empty, to loadApps. loadApps fetches the app catalogue and posts showRows to the main
 * thread. showRows filters the catalogue, publishes it to YFActivity.mAppList, rebuilds
 * mRowsAdapter from scratch, shows the host's area and focuses the first card. The host must be a
 * MasterActivity that implements OnBrowseRowListener, since onCreate casts it without a check.
 */
package com.welvetro.access.snavigation.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;

import com.google.gson.Gson;
import com.welvetro.access.R;
import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.activities.YFActivity;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.comman.MyApplication;
import com.welvetro.access.listener.RowListener;
import com.welvetro.access.model.apps.ApplicationAppModel;
import com.welvetro.access.model.apps.ApplicationCategoryModel;
import com.welvetro.access.model.apps.ApplicationModel;
import com.welvetro.access.model.apps.FavoriteAppsModel;
import com.welvetro.access.network.APIClient;
import com.welvetro.access.network.APIInterface;
import com.welvetro.access.preference.AppPreferences;
import com.welvetro.access.presenter.AppPresenter;
import com.welvetro.access.presenter.CustomListRowPresenter;
import com.welvetro.access.utils.BrowseFocus;

import java.util.ArrayList;
import java.util.List;

/**
 * Apps pane of the side-navigation home (menu id "4"): the user's favourite apps first (not on a
 * hospitality skin), then one row per app category. Selecting a card fills the host's detail
 * panel through OnBrowseRowListener; the row header id 0 is the favourites row when it exists.
 */
public class SAppFragment extends BrowseSupportFragment {

    /**
     * Implemented by the host activity; headerId is the row's HeaderItem id, which showRows sets
     * to the row's position in mRowsAdapter at the moment it is added.
     */
    public interface OnBrowseRowListener {
        void onItemSelected(Object item, long headerId);
    }

    /**
     * Network callbacks post their UI work through this main-thread handler instead of touching
     * views or adapters directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ArrayObjectAdapter mRowsAdapter;
    private OnBrowseRowListener mCallback;
    private MasterActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHeadersState(HEADERS_DISABLED);
        setHeadersTransitionOnBackEnabled(false);
        activity = (MasterActivity) getActivity();
        mCallback = (OnBrowseRowListener) getActivity();
        // The rows adapter is created once here; showRows only clears and refills it, so the
        // adapter handed to setAdapter stays the same for the fragment's life.
        mRowsAdapter = new ArrayObjectAdapter(new CustomListRowPresenter(activity, 1));
        setAdapter(mRowsAdapter);

        setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (item == null || !(row instanceof ListRow)) {
                return;
            }
            // The host is told of the selection before the focus hint, so its detail panel updates
            // even when the host is not a RowListener.
            mCallback.onItemSelected(item, row.getHeaderItem().getId());
            // indexOf on the row's own adapter gives the card's column; for example the third card
            // gives 2, so changeFocus(false) keeps Left inside the row.
            int position = ((ArrayObjectAdapter) ((ListRow) row).getAdapter()).indexOf(item);
            if (getActivity() instanceof RowListener) {
                // The first card of a row sits at the pane's left edge, where Left opens the menu.
                ((RowListener) getActivity()).changeFocus(position == 0);
            }
        });
        // Loading starts from onCreate and runs in sequence: favourites first, then the catalogue,
        // never both at once.
        loadFavorites();
    }

    /**
     * A new API interface is built on every call from the provision's control value, so a changed
     * provision is picked up on the next load.
     */
    private APIInterface api() {
        return APIClient.getClient(AppPreferences.loadProvision(activity).getControl()).create(APIInterface.class);
    }

    private void loadFavorites() {
        // On a hospitality skin no favourites are fetched; the catalogue loads with an empty list,
        // so no favourites row can appear.
        if (MyApplication.isSkinTypeHospitality(activity)) {
            loadApps(new ArrayList<>());
            return;
        }
        APIClient.callAPI(activity, api().fetchFavoriteApps(activity.loadToken(), AppPreferences.getUserData(activity).getUserId(),
                MasterActivity.getDeviceID(), AppPreferences.loadProvision(activity).getRegionId(), activity.getDeviceType()),
                new APIClient.APICallback() {
                    @Override
                    public void onSuccess(String response) {
                        // Starts empty so that a null answer, a missing favourites field or a
                        // parse exception (which is logged) still leads to the category rows.
                        List<FavoriteAppsModel.Favorite> favorites = new ArrayList<>();
                        try {
                            FavoriteAppsModel model = new Gson().fromJson(response, FavoriteAppsModel.class);
                            if (model != null && model.getFavorites() != null) {
                                favorites = model.getFavorites();
                            }
                        } catch (Exception e) {
                            Logger.e(e);
                        }
                        loadApps(favorites);
                    }

                    @Override
                    public void onFailure(String error, int code, String url) {
                        // Without the favourites the category rows still come.
                        loadApps(new ArrayList<>());
                    }
                });
    }

    private void loadApps(List<FavoriteAppsModel.Favorite> favorites) {
        APIClient.callAPI(activity, api().postApp(activity.loadToken(), AppPreferences.getUserData(activity).getUserId(),
                MasterActivity.getDeviceID(), AppPreferences.loadProvision(activity).getRegionId(), activity.getDeviceType()),
                new APIClient.APICallback() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            ApplicationModel model = new Gson().fromJson(response, ApplicationModel.class);
                            // The defaults list of the catalogue answer is read by position:
                            // element 1 holds the categories and element 2 the apps. If either
                            // read throws, the exception is logged and showRows never runs.
                            List<ApplicationCategoryModel> categories = model.getDefaults().get(1).getCategories();
                            List<ApplicationAppModel> apps = model.getDefaults().get(2).getApps();
                            handler.post(() -> showRows(favorites, categories, apps));
                        } catch (Exception e) {
                            Logger.e(e);
                        }
                    }

                    @Override
                    public void onFailure(String error, int code, String url) {
                        // Unlike a failed favourites call, a failed catalogue call is handed to
                        // the host's handleAPIFailure on the main thread.
                        handler.post(() -> activity.handleAPIFailure());
                    }
                });
    }

    private void showRows(List<FavoriteAppsModel.Favorite> favorites, List<ApplicationCategoryModel> categories,
                          List<ApplicationAppModel> apps) {
        // The posted call may run after the fragment is detached; isAdded stops getString and the
        // host view lookups from running then.
        if (!isAdded()) {
            return;
        }
        boolean hospitality = MyApplication.isSkinTypeHospitality(activity);
        // shown is the single filtered list that both the favourites row and the category rows are
        // built from; on a non-hospitality skin every app passes.
        List<ApplicationAppModel> shown = new ArrayList<>();
        for (ApplicationAppModel app : apps) {
            // A hospitality skin lists only the hospitality apps.
            if (!hospitality || app.isHospitality()) {
                shown.add(app);
            }
        }
        // A copy of the filtered list goes into a static field of YFActivity and is replaced on
        // every refresh.
        YFActivity.mAppList = new ArrayList<>(shown);
        // Clearing first keeps header ids equal to row positions, because each id is taken from
        // mRowsAdapter.size() just before that row is added.
        mRowsAdapter.clear();

        ArrayObjectAdapter favoriteRow = new ArrayObjectAdapter(new AppPresenter(activity, 0));
        // The favourites row follows the order of the favourites answer and matches app ids
        // ignoring case. A favourite not in shown is dropped, and a favourite listed twice adds
        // its card twice.
        for (FavoriteAppsModel.Favorite favorite : favorites) {
            for (ApplicationAppModel app : shown) {
                if (app.getAppId().equalsIgnoreCase(favorite.getAppId())) {
                    favoriteRow.add(app);
                }
            }
        }
        if (favoriteRow.size() > 0) {
            // Added first, this row always gets header id 0. For example, with favourites and two
            // non-empty categories the ids are 0, 1 and 2; without favourites the first category
            // gets 0.
            mRowsAdapter.add(new ListRow(new HeaderItem(mRowsAdapter.size(), getString(R.string.my_favorites_apps)), favoriteRow));
        }
        for (ApplicationCategoryModel category : categories) {
            // The presenter is given the index this row will have if it turns out non-empty and is
            // added.
            ArrayObjectAdapter row = new ArrayObjectAdapter(new AppPresenter(activity, mRowsAdapter.size()));
            for (ApplicationAppModel app : shown) {
                // An app whose category id matches no category appears in no category row.
                // setAppCategoryName changes the shared model object, so the same card in the
                // favourites row carries the name too.
                if (app.getAppCategory().equalsIgnoreCase(category.getCatId())) {
                    app.setAppCategoryName(category.getCatName());
                    row.add(app);
                }
            }
            // Empty categories are skipped and use up no header id.
            if (row.size() > 0) {
                mRowsAdapter.add(new ListRow(new HeaderItem(mRowsAdapter.size(), category.getCatName()), row));
            }
        }
        if (getActivity() != null) {
            // The host hides its apps area (lienarFA: detail panel and rows) on every switch.
            getActivity().findViewById(R.id.loading).setVisibility(View.GONE);
            getActivity().findViewById(R.id.lienarFA).setVisibility(View.VISIBLE);
        }
        // An empty adapter means neither favourites nor any category had apps; the user gets a
        // message instead of a focus request.
        if (mRowsAdapter.size() == 0) {
            activity.showMessageToUser(R.string.no_data_found);
        } else {
            setFocusOnFirstPoster();
        }
    }

    /**
     * Focus on the first card of the first row.
     */
    public void setFocusOnFirstPoster() {
        BrowseFocus.focusFirstCard(this, mRowsAdapter);
    }
}
