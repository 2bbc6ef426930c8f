package com.welvetro.access.hospitality.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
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
import com.welvetro.access.activities.YFActivity;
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
 * Tutorial rows of the hospitality and side-navigation homes (containerTutorial): one row per
 * tutorial category, in the order the server lists them. A selected card goes to the host
 * (OnBrowseRowListener); its poster shows in the host's video card (YFActivity.videoCardView) and
 * its video plays there 3 s later, unless another card was selected meanwhile.
 */
public class TutorialsFragment extends BrowseSupportFragment {

    public interface OnBrowseRowListener {
        void onItemSelected(Object item, long headerId);
    }

    private static final long TRAILER_DELAY_MS = 3000;

    /** Answer of the tutorials call. */
    static class TutorialsModel {
        @SerializedName("tutorials")
        List<Item> tutorials;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnBrowseRowListener mCallback;
    private ArrayObjectAdapter mRowsAdapter;
    private Runnable trailerRunnable;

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
        mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        setAdapter(mRowsAdapter);
        setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (item == null || row == null) {
                return;
            }
            if (mCallback != null) {
                mCallback.onItemSelected(item, row.getHeaderItem().getId());
            }
            if (item instanceof Item) {
                playTrailer((Item) item);
            }
        });
        loadTutorials();
    }

    @Override
    public void onDestroyView() {
        releaseTrailer();
        super.onDestroyView();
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
        } else {
            setFocusOnFirstPoster();
        }
    }

    /** The tutorial's poster in the host's card now, its video 3 s later. */
    private void playTrailer(Item item) {
        stopVideo();
        if (YFActivity.videoCardView == null || getActivity() == null) {
            return;
        }
        ImageLoader.loadImagecenterCrop(getActivity(), item.getPoster(), GenericTransitionOptions.with(R.anim.fade_in), null,
                YFActivity.videoCardView.getMainImageView());
        if (item.getVideo().isEmpty()) {
            return;
        }
        trailerRunnable = () -> {
            if (YFActivity.videoCardView != null) {
                YFActivity.videoCardView.setVideoUrl(item.getVideo(), "TutorialVideoCardView");
                YFActivity.videoCardView.startVideo();
            }
        };
        handler.postDelayed(trailerRunnable, TRAILER_DELAY_MS);
    }

    /** Stops the tutorial video and any video waiting to start. */
    public void stopVideo() {
        if (trailerRunnable != null) {
            handler.removeCallbacks(trailerRunnable);
            trailerRunnable = null;
        }
        if (YFActivity.videoCardView != null) {
            YFActivity.videoCardView.stopVideo();
        }
    }

    /** Stops the video for good: the pane or the screen is closing. */
    public void releaseTrailer() {
        stopVideo();
        handler.removeCallbacksAndMessages(null);
    }

    public ArrayObjectAdapter getRowsAdapter() {
        return mRowsAdapter;
    }

    /** Selects the first card of the first row and gives it the focus. */
    public void setFocusOnFirstPoster() {
        try {
            if (mRowsAdapter == null || mRowsAdapter.size() == 0 || getRowsSupportFragment() == null) {
                return;
            }
            getRowsSupportFragment().setSelectedPosition(0, false, new ListRowPresenter.SelectItemViewHolderTask(0) {
                @Override
                public void run(Presenter.ViewHolder holder) {
                    super.run(holder);
                    View card = ((ListRowPresenter.ViewHolder) holder).getGridView().getChildAt(0);
                    if (card != null) {
                        card.requestFocus();
                    }
                }
            });
        } catch (Exception e) {
            Logger.e(e);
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
            ImageCardView card = new ImageCardView(parent.getContext());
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
