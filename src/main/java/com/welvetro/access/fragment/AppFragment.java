/*
 * Shows the apps screen as a Leanback browse list with headers hidden: an optional favorites row,
 * then one row per app category, all loaded from the server on background threads. When the skin
 * is not hospitality, favorites are fetched first and handed to getApps. Otherwise getApps runs
 * directly with no favorites and filters out non-hospitality apps. getApps parses the response off
 * the main thread and posts every row addition, and the final focus and no-data step, to the main
 * looper in order. The static rows adapter, favorites flag and selected row position are shared
 * with other classes and reset when the view is created.
 */
package com.welvetro.access.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.gson.Gson;
import com.welvetro.access.R;
import com.welvetro.access.activities.AppActivity;
import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.activities.YFActivity;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.comman.MyApplication;
import com.welvetro.access.model.apps.ApplicationAppModel;
import com.welvetro.access.model.apps.ApplicationCategoryModel;
import com.welvetro.access.model.apps.ApplicationModel;
import com.welvetro.access.model.apps.FavoriteAppsModel;
import com.welvetro.access.network.APIClient;
import com.welvetro.access.network.APIInterface;
import com.welvetro.access.preference.AppPreferences;
import com.welvetro.access.presenter.AppPresenter;
import com.welvetro.access.presenter.CustomListRowPresenter;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import retrofit2.Call;

public class AppFragment extends BrowseSupportFragment {
    /**
     * Last card view reported by a presenter's app listener; read through getViewFocused.
     */
    private View viewFocused;
    /**
     * Index in mRowsAdapter of the row holding the last selected item. It is static, so it
     * outlives this instance, and it is passed to each AppPresenter when rows are built.
     */
    public static int selectedRowPosition = 0;
    /**
     * View of the row whose first item (position 0) was most recently selected; null until that
     * happens.
     */
    private View firstPosterView = null;
    /**
     * Static so other classes can read the rows. It is replaced with a fresh adapter each time the
     * view is created, so rows from an earlier view are dropped.
     */
    public static ArrayObjectAdapter mRowsAdapter;
    /**
     * True once the favorites row (header id 0) is in mRowsAdapter; without it the first category
     * row has id 0.
     */
    public static boolean isFavoritesRowAdded = false;
    /**
     * Implemented by the host activity. It gets each selected item with its row's header id, which
     * getApps sets from the row count at the moment the row is added.
     */
    public interface OnBrowseRowListener {
        void onItemSelected(Object item, long headerID);
    }
    private OnBrowseRowListener mCallback;
    private SpinnerSupportFragment mSpinnerFragment;
    private VerticalGridView verticalGridView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the rows show, and back does not animate a headers panel in.
        setHeadersTransitionOnBackEnabled(false);
        setHeadersState(HEADERS_DISABLED);

        // Holds the entrance transition until getApps has posted its rows; startEntranceTransition
        // is called there, after the no-data check.
        prepareEntranceTransition();

        // A host that does not implement the listener fails here at creation with a clearer
        // message, instead of later on the first selection.
        try {
            mCallback = (OnBrowseRowListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement OnBrowseRowListener: " + e);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Called after super.onViewCreated, so getView() is non-null and the focus-up listener
        // gets installed.
        upFocus();

        CustomListRowPresenter customListRowPresenter = new CustomListRowPresenter((MasterActivity) getActivity(),1);
        mRowsAdapter = new ArrayObjectAdapter(customListRowPresenter);
        // Reset together with the adapter, so a new view starts with no favorites row.
        isFavoritesRowAdded = false;
        setAdapter(mRowsAdapter);

        // If the headers fragment or its grid is missing, the exception is logged and
        // verticalGridView stays null, which turns off the D-pad handling in dispatchKeyEvent.
        try {
            verticalGridView = getHeadersSupportFragment().getVerticalGridView();
            if (verticalGridView != null) {
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            }
        }catch (Exception e){
            Logger.e(e);
        }

        // Hospitality skin skips the favorites request and hides the favorites button. Otherwise
        // favorites load first and getApps follows from their callback.
        if (MyApplication.isSkinTypeHospitality(getActivity())) {
            getApps(null);
            getActivity().findViewById(R.id.btnMyFavorites).setVisibility(View.GONE);
        } else {
            getFavoriteApps();
        }

        // Every row in this adapter is a ListRow backed by an ArrayObjectAdapter, which the casts
        // below rely on.
        setOnItemViewSelectedListener((viewHolder, item, rowViewHolder, row) -> {
            mCallback.onItemSelected(item,row.getHeaderItem().getId());
            selectedRowPosition = mRowsAdapter.indexOf(row);

            ArrayObjectAdapter rowAdapter = (ArrayObjectAdapter) ((ListRow) row).getAdapter();
            int itemPosition = rowAdapter.indexOf(item);

            // Only selecting a row's first item records that row; selecting later items keeps the
            // earlier value.
            if(itemPosition == 0){
                firstPosterView = rowViewHolder.view;
            }
        });
    }

    /**
     * Moves focus back to the row last recorded by the selection listener. Does nothing before any
     * row's first item has been selected.
     */
    public void setFirstPosterView(){
        if(firstPosterView != null){
            firstPosterView.requestFocus();
        }
    }

    /**
     * Does nothing until the fragment has a view. Otherwise it focuses the Watch Now button found
     * in the host activity and makes every upward focus search inside the browse frame land on it,
     * so pressing up from any row returns to that button.
     */
    public void upFocus(){
        if(getView() != null) {
            View viewToFocusUp = getActivity().findViewById(R.id.btnAppWatchNow);
            viewToFocusUp.requestFocus();

            BrowseFrameLayout browseFrameLayout = getView().findViewById(androidx.leanback.R.id.browse_frame);

            browseFrameLayout.setOnFocusSearchListener(new BrowseFrameLayout.OnFocusSearchListener() {
                @Override
                public View onFocusSearch(View focused, int direction) {
                    if(direction == View.FOCUS_UP){
                        return viewToFocusUp;
                    }
                    // Returning null leaves other directions to the default focus search.
                    return null;
                }
            });
        }
    }

    /**
     * Runs the favorites request on a new background thread, then passes whatever it got on to
     * getApps from the callback.
     */
    private void getFavoriteApps() {
        // The cast expects an AppActivity host; when the fragment is detached this is null and
        // nothing is requested.
        AppActivity activity = (AppActivity) getActivity();
        if (activity == null) {
            return;
        }
        Executors.newSingleThreadExecutor().execute(() -> {
            // Each request field comes from stored preferences or the activity, the same set
            // getApps sends.
            APIInterface apiInterface = APIClient.getClient(AppPreferences.loadProvision(activity).getControl()).create(APIInterface.class);
            String token = activity.loadToken();
            String userId = AppPreferences.getUserData(activity).getUserId();
            String deviceId = MasterActivity.getDeviceID();
            String regionId = AppPreferences.loadProvision(activity).getRegionId();
            String deviceType = activity.getDeviceType();
            Call<String> movieCall = apiInterface.fetchFavoriteApps(token, userId, deviceId, regionId, deviceType);
            APIClient.callAPI(activity, movieCall, new APIClient.APICallback() {
                @Override
                public void onSuccess(String response) {
                    try {
                        Gson gson = new Gson();
                        Reader reader = new StringReader(response);
                        FavoriteAppsModel mFavoriteAppsModel = gson.fromJson(reader, FavoriteAppsModel.class);
                        // An exception while parsing is logged, and getApps is not reached from
                        // this path.
                        getApps(mFavoriteAppsModel);
                    } catch (Exception e) {
                        Logger.e(e);
                    }
                }

                @Override
                public void onFailure(String errorMsg, int code, String errorBody) {
                    // A failed favorites request still loads the category rows, just without a
                    // favorites row.
                    getApps(null);
                }
            });
        });
    }

    /**
     * A null model or a null favorites list becomes an empty list, which skips the favorites block
     * below.
     */
    private void getApps(FavoriteAppsModel mFavoriteAppsModel) {
        List<FavoriteAppsModel.Favorite> mFavoriteList;
        if (mFavoriteAppsModel != null) {
            if (mFavoriteAppsModel.getFavorites() != null) {
                mFavoriteList = mFavoriteAppsModel.getFavorites();
            } else {
                mFavoriteList = new ArrayList<>();
            }
        } else {
            mFavoriteList = new ArrayList<>();
        }
        AppActivity activity = (AppActivity) getActivity();
        if (activity == null) {
            return;
        }
        // Main-looper handler: adapter changes and focus calls run on the UI thread, and posts run
        // in the order they are queued.
        Handler handler = new Handler(Looper.getMainLooper());
        Executors.newSingleThreadExecutor().execute(() -> {
            APIInterface apiInterface = APIClient.getClient(AppPreferences.loadProvision(activity).getControl()).create(APIInterface.class);
            String token = activity.loadToken();
            String userId = AppPreferences.getUserData(activity).getUserId();
            String deviceId = MasterActivity.getDeviceID();
            String regionId = AppPreferences.loadProvision(activity).getRegionId();
            String deviceType = activity.getDeviceType();
            Call<String> movieCall = apiInterface.postApp(token, userId, deviceId, regionId, deviceType);
            APIClient.callAPI(activity, movieCall, new APIClient.APICallback() {
                @Override
                public void onSuccess(String response) {
                    // Drops the response if the fragment was detached while the request ran.
                    if (getActivity() != null) {
                        try {
                            Gson gson = new Gson();
                            Reader reader = new StringReader(response);
                            ApplicationModel mApplicationModel = gson.fromJson(reader, ApplicationModel.class);

                            List<ApplicationCategoryModel> mCategoryList = new ArrayList<>();

                            AppPresenter mGridPresenter;
                            ArrayObjectAdapter gridRowAdapter ;

                            // The presenter takes selectedRowPosition as it stands when the
                            // response arrives.
                            mGridPresenter = new AppPresenter((MasterActivity) getActivity(),selectedRowPosition);
                            gridRowAdapter = new ArrayObjectAdapter(mGridPresenter);
                            mGridPresenter.setAppListener(view -> {
                                viewFocused = view;
                            });

                            // Order follows the favorites list and ids match ignoring case.
                            // Favorites [B, A] against apps [A, B, C] give the row B, A, and a
                            // favorite listed twice adds its app twice.
                            if (!mFavoriteList.isEmpty() && !MyApplication.isSkinTypeHospitality(getActivity())) {
                                for (FavoriteAppsModel.Favorite favoriteModel : mFavoriteList) {
                                    // Defaults index 2 holds the app list and index 1 the
                                    // categories. Fewer entries throw, and the catch below only
                                    // logs it, so nothing is posted.
                                    for (ApplicationAppModel appModel : mApplicationModel.getDefaults().get(2).getApps()) {
                                        if (appModel.getAppId().equalsIgnoreCase(favoriteModel.getAppId())) {
                                            if (!MyApplication.isSkinTypeHospitality(getActivity()) || appModel.isHospitality()) {
                                                gridRowAdapter.add(appModel);
                                            }
                                        }
                                    }
                                }
                                if (gridRowAdapter.size() > 0) {
                                    // Added on the main looper, before the category rows posted
                                    // below. The header id is the current row count, so the
                                    // favorites row gets id 0 when it is the first row added.
                                    handler.post(() -> {
                                        HeaderItem cardPresenterHeader = new HeaderItem(mRowsAdapter.size(), "My Favorites - Apps");
                                        mRowsAdapter.add(new ListRow(cardPresenterHeader, gridRowAdapter));
                                        isFavoritesRowAdded = true;
                                    });

                                }
                            }

                            if (mApplicationModel.getDefaults().get(1).getCategories().size() > 0) {
                                for (ApplicationCategoryModel categoryModel : mApplicationModel.getDefaults().get(1).getCategories()) {
                                    mCategoryList.add(categoryModel);

                                    // Each category gets its own presenter and adapter, so each
                                    // row has separate cards.
                                    AppPresenter rowPresenter = new AppPresenter((MasterActivity) getActivity(),selectedRowPosition);
                                    ArrayObjectAdapter rowAdapter = new ArrayObjectAdapter(rowPresenter);
                                    rowPresenter.setAppListener(view -> {
                                        viewFocused = view;
                                    });

                                    // Re-created for every category and filled with every app that
                                    // passes the skin filter. After the loop it holds the full
                                    // filtered list, not one category's apps.
                                    YFActivity.mAppList = new ArrayList<>();
                                    for (ApplicationAppModel appModel : mApplicationModel.getDefaults().get(2).getApps()) {
                                        if (MyApplication.isSkinTypeHospitality(getActivity()) && !appModel.isHospitality()) {
                                            // Skip the app if it is not a hospitality app
                                            continue;
                                        }
                                        YFActivity.mAppList.add(appModel);
                                        // The category match ignores case, and the category's
                                        // display name is written onto the shared app model
                                        // itself.
                                        if (appModel.getAppCategory().equalsIgnoreCase(categoryModel.getCatId())) {
                                            appModel.setAppCategoryName(categoryModel.getCatName());
                                            rowAdapter.add(appModel);
                                        }
                                    }

                                    // The row is added only if it has apps, so empty categories
                                    // use no header id. Example: with a favorites row at id 0,
                                    // categories X (3 apps), Y (0) and Z (2) get ids 1 and 2.
                                    handler.post(() -> {
                                        if (rowAdapter.size() > 0) {
                                            // The title joins catName and catType with no
                                            // separator.
                                            HeaderItem cardPresenterHeader = new HeaderItem(mRowsAdapter.size(), categoryModel.getCatName() + categoryModel.getCatType());
                                            mRowsAdapter.add(new ListRow(cardPresenterHeader, rowAdapter));
                                        }
                                    });

                                }
                            }

                            // Posted after all the category posts, so it sees the final row count.
                            // Zero rows shows the no-data message and starts the entrance
                            // transition at once. Otherwise it starts 200 ms later.
                            handler.post(() -> {
                                View appWatchNow = activity.findViewById(R.id.btnAppWatchNow);
                                if (appWatchNow != null) {
                                    appWatchNow.requestFocus();
                                }

                                if (mRowsAdapter.size() == 0) {
                                    activity.showMessageToUser(R.string.no_data_found);
                                    startEntranceTransition();
                                } else {
                                    handler.postDelayed(AppFragment.this::startEntranceTransition, 200);
                                }
                            });

                        } catch (Exception e) {
                            Logger.e(e);
                        }
                    }
                }

                @Override
                public void onFailure(String errorMsg, int code, String errorBody) {
                    // Failure handling runs on the main thread through the activity.
                    handler.post(activity::handleAPIFailure);
                }
            });
        });
    }



    /**
     * Headers grid captured in onViewCreated; null if that lookup failed.
     */
    public VerticalGridView getVerticalGridView() {
        return verticalGridView;
    }

    /**
     * Null until a presenter's app listener has reported a view.
     */
    public View getViewFocused() {
        return viewFocused;
    }

    /**
     * Not a Fragment override, so it runs only when the host calls it. For D-pad down, on either
     * key action since the action is not checked, it searches downward from the headers grid. If
     * that lands on an image or card that is not already focused, it focuses it and returns true
     * to consume the event. In any other case, including an exception, it returns false so the
     * caller handles the key.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN && verticalGridView != null) {
                View nextView = verticalGridView.focusSearch(View.FOCUS_DOWN);
                if ((nextView instanceof ImageView && !nextView.hasFocus())||(nextView instanceof ImageCardView && !nextView.hasFocus())) {
                    nextView.requestFocus();
                    nextView.requestFocusFromTouch();
                    return true;
                }
            }
        }catch (Exception e) {
            Logger.e(e);
        }
        return false;
    }
}
