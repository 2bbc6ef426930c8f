package com.welvetro.access.hospitality.fragment;

import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.Presenter;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.welvetro.access.ImageLoader;
import com.welvetro.access.R;
import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.model.podcast.PodcastResultModel;
import com.welvetro.access.network.APIClient;
import com.welvetro.access.network.APIInterface;
import com.welvetro.access.preference.AppPreferences;

import java.util.List;

/**
 * Podcast rows of the hospitality home (yf_container, menu "12"): one row per section of the
 * location's podcasts. It is a FreeAccessFragment, so the host's detail panel, Watch Now / More
 * Info (the podcast's two providers), Back and focus handling treat it as the free-access rows.
 */
public class PodcastFragment extends FreeAccessFragment {

    public interface OnBrowseRowListener {
        void onItemSelected(Object item, long headerId);
    }

    /** Answer of the podcasts call. */
    static class PodcastsModel {
        @SerializedName("sections")
        List<Section> sections;
    }

    static class Section {
        @SerializedName("title")
        String title;
        @SerializedName("podcasts")
        List<PodcastResultModel> podcasts;
    }

    @Override
    protected void onSelected(Object item, long headerId) {
        if (getActivity() instanceof OnBrowseRowListener) {
            ((OnBrowseRowListener) getActivity()).onItemSelected(item, headerId);
        }
    }

    @Override
    protected void loadRows() {
        MasterActivity activity = (MasterActivity) getActivity();
        if (activity == null) {
            return;
        }
        showLoading();
        APIInterface apiInterface = APIClient.getClient(AppPreferences.loadProvision(activity).getControl()).create(APIInterface.class);
        APIClient.callAPI(activity, apiInterface.getPodcasts(activity.loadToken(), AppPreferences.loadProvision(activity).getRegionId()),
                new APIClient.APICallback() {
                    @Override
                    public void onSuccess(String response) {
                        if (getActivity() == null) {
                            return;
                        }
                        try {
                            showSections(new Gson().fromJson(response, PodcastsModel.class));
                        } catch (Exception e) {
                            Logger.e(e);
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

    private void showSections(PodcastsModel model) {
        mRowsAdapter.clear();
        if (model != null && model.sections != null) {
            for (Section section : model.sections) {
                ArrayObjectAdapter cards = new ArrayObjectAdapter(new PodcastPresenter((MasterActivity) requireActivity()));
                if (section.podcasts != null) {
                    for (PodcastResultModel podcast : section.podcasts) {
                        cards.add(podcast);
                    }
                }
                if (cards.size() > 0) {
                    mRowsAdapter.add(new ListRow(new HeaderItem(mRowsAdapter.size(), section.title == null ? "" : section.title), cards));
                }
            }
        }
        showRowsLoaded(mRowsAdapter.size() > 0);
    }

    /** A podcast card: poster and title. */
    static class PodcastPresenter extends Presenter {
        private final MasterActivity context;

        PodcastPresenter(MasterActivity context) {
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
            PodcastResultModel podcast = (PodcastResultModel) item;
            ImageCardView card = (ImageCardView) viewHolder.view;
            card.setTag(podcast);
            card.setTitleText(podcast.getTitle());
            card.setContentText(podcast.getServiceTitle());
            RequestOptions options = new RequestOptions().placeholder(R.drawable.ic_action_no_poster)
                    .error(R.drawable.ic_action_no_poster);
            ImageLoader.loadImagecenterCrop(context, podcast.getPosterCDN() + podcast.getBackdropPath(),
                    GenericTransitionOptions.with(R.anim.fade_in), options, card.getMainImageView());
        }

        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
            ((ImageCardView) viewHolder.view).setMainImage(null);
        }
    }
}
