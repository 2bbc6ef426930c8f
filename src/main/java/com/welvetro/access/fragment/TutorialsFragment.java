/*
 * Loads the tutorial list once the view exists and groups it into leanback ListRows keyed by
 * category, in the order categories first appear. The selection listener sends every selection to
 * the host with the row's header id, which is the row's index in the adapter, and then passes
 * tutorial items to onTutorialSelected. The host must implement OnBrowseRowListener (checked in
 * onCreate) and be a MasterActivity, whose token, provision and failure handling the call uses.
 */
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
import com.welvetro.access.presenter.CardPresenter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tutorials of the top-navigation skin: one row per tutorial category, in the order the
 * server lists them. A selected card is reported to the host (OnBrowseRowListener) and, on the
 * tutorials screen, fills its preview (TutorialsActivity.notifyItem). The hospitality and
 * side-navigation homes' tutorial rows extend it through the protected hooks.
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
        // Rows show without the side header list, and Back does not open headers.
        setHeadersState(HEADERS_DISABLED);
        setHeadersTransitionOnBackEnabled(false);
        // Fails early with a ClassCastException, so mCallback is never null in the selection
        // listener.
        if (!(getActivity() instanceof OnBrowseRowListener)) {
            throw new ClassCastException(getActivity() + " must implement OnBrowseRowListener");
        }
        mCallback = (OnBrowseRowListener) getActivity();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A fresh adapter and a new fetch come with every view creation.
        mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        setAdapter(mRowsAdapter);
        setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
            // A null item or row comes when the selection is cleared; nothing is reported then.
            if (item == null || row == null) {
                return;
            }
            // The header id is the row's index set in showRows.
            mCallback.onItemSelected(item, row.getHeaderItem().getId());
            if (item instanceof Item) {
                onTutorialSelected((Item) item);
            }
        });
        loadTutorials();
    }

    /** A tutorial card was selected: on the tutorials screen it fills the preview. */
    protected void onTutorialSelected(Item item) {
        if (getActivity() instanceof TutorialsActivity) {
            ((TutorialsActivity) getActivity()).notifyItem(item);
        }
    }

    /** The rows were shown, at least one of them. */
    protected void onRowsShown() {
    }

    public ArrayObjectAdapter getRowsAdapter() {
        return mRowsAdapter;
    }

    private void loadTutorials() {
        MasterActivity activity = (MasterActivity) requireActivity();
        // The provision is read for the client's control value and again for the region id sent
        // with the call.
        APIInterface apiInterface = APIClient.getClient(AppPreferences.loadProvision(activity).getControl()).create(APIInterface.class);
        APIClient.callAPI(activity, apiInterface.getTutorials(activity.loadToken(), AppPreferences.loadProvision(activity).getRegionId()),
                new APIClient.APICallback() {
                    @Override
                    public void onSuccess(String response) {
                        // The answer is dropped once the fragment is detached.
                        if (getActivity() == null) {
                            return;
                        }
                        try {
                            TutorialsModel model = new Gson().fromJson(response, TutorialsModel.class);
                            // A null model or a missing "tutorials" list gives no rows and the
                            // no-data message.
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
        // LinkedHashMap keeps categories in their first-seen order: categories A, B, A give row A
        // with two cards and then row B with one.
        Map<String, ArrayObjectAdapter> rows = new LinkedHashMap<>();
        for (Item item : items) {
            ArrayObjectAdapter row = rows.get(item.getCategory());
            if (row == null) {
                // Each row gets its own presenter bound to the host activity.
                row = new ArrayObjectAdapter(new TutorialPresenter((MasterActivity) requireActivity()));
                rows.put(item.getCategory(), row);
            }
            row.add(item);
        }
        // Cleared before rebuilding, so a repeated load replaces rows instead of adding to them.
        mRowsAdapter.clear();
        for (Map.Entry<String, ArrayObjectAdapter> row : rows.entrySet()) {
            // The header id is the current row count, so ids run 0, 1, 2 in display order.
            mRowsAdapter.add(new ListRow(new HeaderItem(mRowsAdapter.size(), row.getKey()), row.getValue()));
        }
        // onRowsShown runs only when at least one row was added.
        if (mRowsAdapter.size() == 0) {
            ((MasterActivity) requireActivity()).showMessageToUser(R.string.no_data_found);
        } else {
            onRowsShown();
        }
    }

    /** A tutorial card: poster, title and subtitle (the podcast cards take the same shape). */
    public static class TutorialPresenter extends CardPresenter {

        public TutorialPresenter(MasterActivity context) {
            super(context);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            return new ViewHolder(newCard(parent, 300, ImageView.ScaleType.CENTER_CROP));
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            Item tutorial = (Item) item;
            // Tutorial cards use the vertical no-poster drawable.
            bind(viewHolder, tutorial, tutorial.getTitle(), tutorial.getSubtitle(), tutorial.getPoster(), R.drawable.ic_action_no_poster_vertical);
        }

        /** Fills the card: its tag, title, content line and poster (the placeholder while loading or missing). */
        protected void bind(ViewHolder viewHolder, Object tag, String title, String content, String poster, int placeholder) {
            // bind assumes the view is an ImageCardView, so a subclass that overrides
            // onCreateViewHolder must build one.
            ImageCardView card = (ImageCardView) viewHolder.view;
            card.setTag(tag);
            card.setTitleText(title);
            card.setContentText(content);
            // The same drawable serves as placeholder and error image, so a missing or failed
            // poster shows it too.
            RequestOptions options = new RequestOptions().placeholder(placeholder).error(placeholder);
            ImageLoader.loadImagecenterCrop(context, poster, GenericTransitionOptions.with(R.anim.fade_in), options,
                    card.getMainImageView());
        }
    }
}
