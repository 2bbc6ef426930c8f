package com.welvetro.access.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Presenter;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.welvetro.access.ImageLoader;
import com.welvetro.access.R;
import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.activities.TutorialsActivity;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.model.tutorials.Item;
import com.welvetro.access.network.APIClient;
import com.welvetro.access.network.APIInterface;
import com.welvetro.access.preference.AppPreferences;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tutorials of the top-navigation skin: one row per tutorial category, in the order the
 * server lists them. A selected card is reported to the host (OnBrowseRowListener) and, on the
 * tutorials screen, fills its preview (TutorialsActivity.notifyItem).
 */
public class TutorialsFragment extends BrowseSupportFragment {

    public interface OnBrowseRowListener {
        void onItemSelected(Object item, long row);
    }

    /** Answer of the tutorials call. */
    static class TutorialsModel {
        @SerializedName("tutorials")
        List<Item> tutorials;
    }

    private OnBrowseRowListener mCallback;
    private ArrayObjectAdapter mRowsAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHeadersState(HEADERS_DISABLED);
        setHeadersTransitionOnBackEnabled(false);
        if (!(getActivity() instanceof OnBrowseRowListener)) {
            throw new ClassCastException(getActivity() + " must implement OnBrowseRowListener");
        }
        mCallback = (OnBrowseRowListener) getActivity();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        setAdapter(mRowsAdapter);
        setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (item == null || row == null) {
                return;
            }
            mCallback.onItemSelected(item, row.getHeaderItem().getId());
            if (item instanceof Item && getActivity() instanceof TutorialsActivity) {
                ((TutorialsActivity) getActivity()).notifyItem((Item) item);
            }
        });
        loadTutorials();
    }

    private void loadTutorials() {
        MasterActivity activity = (MasterActivity) requireActivity();
        APIInterface apiInterface = APIClient.getClient(AppPreferences.loadProvision(activity).getControl()).create(APIInterface.class);
        APIClient.callAPI(activity, apiInterface.getTutorials(activity.loadToken(), AppPreferences.loadProvision(activity).getRegionId()),
                new APIClient.APICallback() {
                    @Override
                    public void onSuccess(String response) {
                        if (getActivity() == null) {
                            return;
                        }
                        try {
                            TutorialsModel model = new Gson().fromJson(response, TutorialsModel.class);
                            showRows(model == null || model.tutorials == null ? new ArrayList<>() : model.tutorials);
                        } catch (Exception e) {
                            Logger.e(e);
                            activity.handleAPIFailure();
                        }
                    }

                    @Override
                    public void onFailure(String error, int code, String url) {
                        if (getActivity() != null) {
                            activity.handleAPIFailure();
                        }
                    }
                });
    }

    /** Groups the tutorials by category into rows; no tutorial shows the no-data message. */
    private void showRows(List<Item> items) {
        Map<String, ArrayObjectAdapter> rows = new LinkedHashMap<>();
        for (Item item : items) {
            ArrayObjectAdapter row = rows.get(item.getCategory());
            if (row == null) {
                row = new ArrayObjectAdapter(new TutorialPresenter((MasterActivity) requireActivity()));
                rows.put(item.getCategory(), row);
            }
            row.add(item);
        }
        mRowsAdapter.clear();
        for (Map.Entry<String, ArrayObjectAdapter> row : rows.entrySet()) {
            mRowsAdapter.add(new ListRow(new HeaderItem(mRowsAdapter.size(), row.getKey()), row.getValue()));
        }
        if (mRowsAdapter.size() == 0) {
            ((MasterActivity) requireActivity()).showMessageToUser(R.string.no_data_found);
        }
    }

    /** A tutorial card: poster, title and subtitle. */
    static class TutorialPresenter extends Presenter {
        private final MasterActivity context;

        TutorialPresenter(MasterActivity context) {
            this.context = context;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            // The card's own layout takes its sizes from the leanback theme.
            ImageCardView card = new ImageCardView(new android.view.ContextThemeWrapper(parent.getContext(), androidx.leanback.R.style.Theme_Leanback));
            card.setFocusable(true);
            card.setFocusableInTouchMode(true);
            card.setMainImageDimensions(context.getViewHeight(300), context.getViewHeight(170));
            card.setMainImageScaleType(ImageView.ScaleType.CENTER_CROP);
            return new ViewHolder(card);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            Item tutorial = (Item) item;
            ImageCardView card = (ImageCardView) viewHolder.view;
            card.setTag(tutorial);
            card.setTitleText(tutorial.getTitle());
            card.setContentText(tutorial.getSubtitle());
            RequestOptions options = new RequestOptions().placeholder(R.drawable.ic_action_no_poster_vertical)
                    .error(R.drawable.ic_action_no_poster_vertical);
            ImageLoader.loadImagecenterCrop(context, tutorial.getPoster(), GenericTransitionOptions.with(R.anim.fade_in), options,
                    card.getMainImageView());
        }

        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
            ((ImageCardView) viewHolder.view).setMainImage(null);
        }
    }
}
