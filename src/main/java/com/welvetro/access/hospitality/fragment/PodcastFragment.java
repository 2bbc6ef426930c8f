/*
 * Builds leanback rows from the podcasts call. rowsCall supplies the request with the token and
 * the provision's region id. The inherited flow passes the answer text to showAnswer, which parses
 * it with Gson, and showSections turns each non-empty section into a ListRow of PodcastPresenter
 * cards. Finally it reports through showRowsLoaded whether any row was made.
 */
package com.welvetro.access.hospitality.fragment;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.welvetro.access.R;
import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.model.podcast.PodcastResultModel;
import com.welvetro.access.network.APIInterface;
import com.welvetro.access.preference.AppPreferences;

import java.util.List;

import retrofit2.Call;

/**
 * Podcast rows of the hospitality home (yf_container, menu "12"): one row per section of the
 * location's podcasts. It is a FreeAccessFragment, so the host's detail panel, Watch Now / More
 * Info (the podcast's two providers), Back and focus handling treat it as the free-access rows.
 */
public class PodcastFragment extends FreeAccessFragment {

    /**
     * Implemented by a host activity that wants the selected card and the id of its row header.
     */
    public interface OnBrowseRowListener {
        void onItemSelected(Object item, long headerId);
    }

    /** Answer of the podcasts call. */
    static class PodcastsModel {
        /**
         * Section order in the answer becomes row order on screen.
         */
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
        // When the activity does not implement the interface, the selection is dropped.
        if (getActivity() instanceof OnBrowseRowListener) {
            ((OnBrowseRowListener) getActivity()).onItemSelected(item, headerId);
        }
    }

    @Override
    protected Call<String> rowsCall(MasterActivity activity, APIInterface apiInterface) {
        // The region comes from the saved provision, so the rows shown depend on the device's
        // provisioned location.
        return apiInterface.getPodcasts(activity.loadToken(), AppPreferences.loadProvision(activity).getRegionId());
    }

    @Override
    protected void showAnswer(String response) {
        showSections(new Gson().fromJson(response, PodcastsModel.class));
    }

    private void showSections(PodcastsModel model) {
        // Cleared first, so a repeated answer replaces the rows instead of appending to them.
        mRowsAdapter.clear();
        if (model != null && model.sections != null) {
            for (Section section : model.sections) {
                // A new presenter per section; requireActivity throws if the fragment is no longer
                // attached.
                ArrayObjectAdapter cards = new ArrayObjectAdapter(new PodcastPresenter((MasterActivity) requireActivity()));
                if (section.podcasts != null) {
                    for (PodcastResultModel podcast : section.podcasts) {
                        cards.add(podcast);
                    }
                }
                // A section with no podcasts, or a null list, produces no row.
                if (cards.size() > 0) {
                    // The header id is the current row count, so ids stay consecutive among shown
                    // rows; sections A (2 podcasts), B (0) and C (1) give A id 0 and C id 1.
                    mRowsAdapter.add(new ListRow(new HeaderItem(mRowsAdapter.size(), section.title == null ? "" : section.title), cards));
                }
            }
        }
        showRowsLoaded(mRowsAdapter.size() > 0);
    }

    /** A podcast card: poster, title and service, shaped as the tutorial cards. */
    static class PodcastPresenter extends TutorialsFragment.TutorialPresenter {

        PodcastPresenter(MasterActivity context) {
            super(context);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            PodcastResultModel podcast = (PodcastResultModel) item;
            // The image URL is the poster CDN value and the backdrop path joined as they are, with
            // nothing added between them.
            bind(viewHolder, podcast, podcast.getTitle(), podcast.getServiceTitle(), podcast.getPosterCDN() + podcast.getBackdropPath(),
                    R.drawable.ic_action_no_poster);
        }
    }
}
