/*
 * Shows the marketplace screen as a Leanback browse list of category rows, fetched on a background
 * thread and added on the main looper. The MarketPlaceActivity cached in onCreate supplies the
 * request fields, plays trailers for the row presenters and handles request failures. Selections
 * go to the host together with the row view holder. The row of the last first-item selection is
 * kept for setFirstPosterView.
 */
package com.welvetro.access.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.gson.Gson;
import com.welvetro.access.R;
import com.welvetro.access.activities.MarketPlaceActivity;
import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.model.apps.ApplicationAppModel;
import com.welvetro.access.model.apps.ApplicationCategoryModel;
import com.welvetro.access.model.apps.ApplicationModel;
import com.welvetro.access.network.APIClient;
import com.welvetro.access.network.APIInterface;
import com.welvetro.access.preference.AppPreferences;
import com.welvetro.access.presenter.CustomListRowPresenterNew;
import com.welvetro.access.presenter.MarketPlacePresenter;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import retrofit2.Call;

public class MarketPlaceFragment extends BrowseSupportFragment {
    private View viewFocused;
    /**
     * Per instance, unlike AppFragment's static adapter. It is created in onViewCreated and filled
     * only from main-looper posts.
     */
    ArrayObjectAdapter mRowsAdapter;
    private View firstPosterView = null;

    /**
     * Like AppFragment's listener, but it also receives the row view holder of the selection.
     */
    public interface OnBrowseRowListener {
        void onItemSelected(Object item, long headerID, RowPresenter.ViewHolder viewHolder);
    }

    private OnBrowseRowListener mCallback;
    private SpinnerSupportFragment mSpinnerFragment;

    /**
     * Cached in onCreate; getMarketPlaces uses it from the background thread and inside its
     * callbacks.
     */
    private MarketPlaceActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MarketPlaceActivity) getActivity();
        // Headers stay hidden; the back transition flag is enabled here, unlike in AppFragment.
        setHeadersTransitionOnBackEnabled(true);
        setHeadersState(HEADERS_DISABLED);
        // Holds the entrance transition until rows are posted in getMarketPlaces.
        prepareEntranceTransition();

        // A host that does not implement the listener fails at creation with a clearer message.
        try {
            mCallback = (OnBrowseRowListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(requireActivity()
                    + " must implement OnBrowseRowListener: " + e);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        upFocus();

        CustomListRowPresenterNew customListRowPresenter = new CustomListRowPresenterNew((MasterActivity) getActivity(),98);
        mRowsAdapter = new ArrayObjectAdapter(customListRowPresenter);
        setAdapter(mRowsAdapter);

        try {
            VerticalGridView verticalGridView = getHeadersSupportFragment().getVerticalGridView();
            if (verticalGridView != null) {
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            }
        }catch (Exception e){
            Logger.e(e);
        }
        // Starts only after setAdapter, since the response callbacks add rows to mRowsAdapter.
        getMarketPlaces();

        // Rows here are built with HeaderItem's name-only constructor, so the header id passed on
        // is not a row position.
        setOnItemViewSelectedListener((viewHolder, item, rowViewHolder, row) -> {
            mCallback.onItemSelected(item,row.getHeaderItem().getId(), rowViewHolder);

            ArrayObjectAdapter rowAdapter = (ArrayObjectAdapter) ((ListRow) row).getAdapter();
            int itemPosition = rowAdapter.indexOf(item);

            // Only selecting a row's first item records that row's view.
            if(itemPosition == 0){
                firstPosterView = rowViewHolder.view;
            }
        });
    }

    public void upFocus(){

    }

    private void getMarketPlaces() {
        Handler handler = new Handler(Looper.getMainLooper());
        Executors.newSingleThreadExecutor().execute(() -> {
            APIInterface apiInterface = APIClient.getClient(AppPreferences.loadProvision(activity).getControl()).create(APIInterface.class);
            String token = activity.loadToken();
            String userId = AppPreferences.getUserData(activity).getUserId();
            String deviceId = MasterActivity.getDeviceID();
            String regionId = AppPreferences.loadProvision(activity).getRegionId();
            String deviceType = activity.getDeviceType();
            Call<String> movieCall = apiInterface.postMarketPlace(token, userId, deviceId, regionId, deviceType);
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

                            // Here defaults index 0 holds categories and index 1 holds apps. A
                            // missing index or a parse failure is only logged. With no categories,
                            // only the no-data check below is posted.
                            if (mApplicationModel.getDefaults().get(0).getCategories().size() > 0) {
                                for (ApplicationCategoryModel categoryModel : mApplicationModel.getDefaults().get(0).getCategories()) {
                                    mCategoryList.add(categoryModel);

                                    // Each category has its own presenter. Its listener plays the
                                    // trailer of the app stored as the view's tag, or the
                                    // activity's default trailer for any other tag.
                                    MarketPlacePresenter mGridPresenter = new MarketPlacePresenter((MasterActivity) getActivity(), 0);
                                    mGridPresenter.setAppListener(view -> {
                                        if (view.getTag() instanceof ApplicationAppModel) {
                                            ApplicationAppModel appModel = (ApplicationAppModel) view.getTag();
                                            activity.playMovieTrailer(appModel.getTrailer());
                                        } else {
                                            activity.playMovieTrailer();
                                        }
                                    });
                                    ArrayObjectAdapter gridRowAdapter  = new ArrayObjectAdapter(mGridPresenter);

                                    // Apps match the category by id ignoring case, and the
                                    // category name is copied onto the app model.
                                    for (ApplicationAppModel appModel : mApplicationModel.getDefaults().get(1).getApps()) {
                                        if (appModel.getAppCategory().equalsIgnoreCase(categoryModel.getCatId())) {
                                            appModel.setAppCategoryName(categoryModel.getCatName());
                                            gridRowAdapter.add(appModel);
                                        }
                                    }

                                    // Only categories with apps get a row, and each one also
                                    // schedules an entrance-transition start 200 ms later, so one
                                    // start is queued per non-empty row.
                                    if (gridRowAdapter.size() > 0) {
                                        handler.post(() -> {
                                            // No id is given; the title joins name and type with
                                            // no separator.
                                            HeaderItem cardPresenterHeader = new HeaderItem(categoryModel.getCatName() + categoryModel.getCatType());
                                            mRowsAdapter.add(new ListRow(cardPresenterHeader, gridRowAdapter));
                                        });
                                        handler.postDelayed(MarketPlaceFragment.this::startEntranceTransition, 200);
                                    }
                                }
                            }

                            // Queued after every row post, so it sees the final count. With no
                            // rows it shows the message and starts the transition at once, because
                            // no delayed start was scheduled.
                            handler.post(() -> {
                                if (mRowsAdapter.size() == 0) {
                                    activity.showMessageToUser(R.string.no_data_found);
                                    MarketPlaceFragment.this.startEntranceTransition();
                                }
                            });

                        } catch (Exception e) {
                            Logger.e(e);
                        }
                    }
                }

                @Override
                public void onFailure(String errorMsg, int code, String errorBody) {
                    // Failure handling runs on the main thread through the cached activity.
                    handler.post(activity::handleAPIFailure);
                }
            });
        });
    }

    public View getViewFocused() {
        return viewFocused;
    }

    /**
     * Moves focus back to the row last recorded by the selection listener; does nothing before any
     * first item has been selected.
     */
    public void setFirstPosterView(){
        if(firstPosterView != null){
            firstPosterView.requestFocus();
        }
    }
}
