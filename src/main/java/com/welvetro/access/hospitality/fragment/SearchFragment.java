package com.welvetro.access.hospitality.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.welvetro.access.ImageLoader;
import com.welvetro.access.R;
import com.welvetro.access.activities.YFDetailsActivity;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.hospitality.FreeAccessActivity;
import com.welvetro.access.model.yondoo.YondooContentModel;
import com.welvetro.access.model.yondoo.YondooResultModel;
import com.welvetro.access.network.APIClient;
import com.welvetro.access.network.APIInterface;
import com.welvetro.access.preference.AppPreferences;
import com.welvetro.access.videocard.VideoCardView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

/**
 * Search results of the hospitality home (search_container). It watches the host's query field
 * (mEditText, written by the host's keypad and digit keys): 500 ms after the last change the titles
 * matching the query are fetched while the host's mLoading shows; an empty query clears the
 * results. No match shows the host's noSearchResultLayout. A focused result fills the host's
 * movie name / year / overview lines, goes to the host (OnSearchListener) and its trailer plays
 * in the preview after 3 s; a click opens its details.
 */
public class SearchFragment extends Fragment {

    public interface OnSearchListener {
        void onItemSelected(Object item);
    }

    /** COMEFROM of the details opened from a search result. */
    public static final int FROM_SEARCH = 1;
    private static final long QUERY_DELAY_MS = 500;
    private static final long PREVIEW_DELAY_MS = 3000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<YondooResultModel> results = new ArrayList<>();
    private FreeAccessActivity host;
    private RecyclerView recyclerView;
    private VideoCardView preview;
    private View lastFocused;
    private Call<String> searchCall;
    private String query = "";
    private final Runnable searchRunnable = this::search;
    private Runnable previewRunnable;

    private final TextWatcher queryWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            query = s.toString().trim();
            handler.removeCallbacks(searchRunnable);
            handler.postDelayed(searchRunnable, QUERY_DELAY_MS);
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.hosp_search_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        host = (FreeAccessActivity) requireActivity();
        recyclerView = view.findViewById(R.id.hospSearchResults);
        preview = view.findViewById(R.id.hospSearchPreview);
        recyclerView.setLayoutManager(new GridLayoutManager(host, 4));
        recyclerView.setAdapter(new ResultAdapter());
        if (host.mEditText != null) {
            host.mEditText.addTextChangedListener(queryWatcher);
            // A query typed before the pane opened is searched at once.
            query = host.mEditText.getText().toString().trim();
            if (!query.isEmpty()) {
                handler.post(searchRunnable);
            }
        }
    }

    @Override
    public void onDestroyView() {
        if (host != null && host.mEditText != null) {
            host.mEditText.removeTextChangedListener(queryWatcher);
        }
        handler.removeCallbacksAndMessages(null);
        cancelSearch();
        super.onDestroyView();
    }

    private void cancelSearch() {
        if (searchCall != null) {
            searchCall.cancel();
            searchCall = null;
        }
    }

    private void search() {
        cancelSearch();
        if (getActivity() == null) {
            return;
        }
        final String text = query;
        if (text.isEmpty()) {
            showResults(new ArrayList<>(), false);
            return;
        }
        setVisible(host.mLoading, true);
        APIInterface apiInterface = APIClient.getClient(AppPreferences.loadProvision(host).getControl()).create(APIInterface.class);
        searchCall = apiInterface.searchTitles(host.loadToken(), text);
        APIClient.callAPI(host, searchCall, new APIClient.APICallback() {
            @Override
            public void onSuccess(String response) {
                if (getActivity() == null || !text.equals(query)) {
                    return;
                }
                setVisible(host.mLoading, false);
                try {
                    YondooContentModel model = new Gson().fromJson(response, YondooContentModel.class);
                    showResults(model == null ? new ArrayList<>() : model.getResults(), true);
                } catch (Exception e) {
                    Logger.e(e);
                    host.handleAPIFailure();
                }
            }

            @Override
            public void onFailure(String error, int code, String url) {
                if (getActivity() != null) {
                    setVisible(host.mLoading, false);
                    host.handleAPIFailure();
                }
            }
        });
    }

    private static void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void showResults(List<YondooResultModel> found, boolean searched) {
        stopVideo();
        results.clear();
        results.addAll(found);
        lastFocused = null;
        recyclerView.getAdapter().notifyDataSetChanged();
        setVisible(host.findViewById(R.id.noSearchResultLayout), searched && found.isEmpty());
        preview.setVisibility(View.GONE);
        showDetails(null);
    }

    /** The host's lines about the focused title; cleared without one. */
    private void showDetails(YondooResultModel item) {
        if (host.movieName != null) {
            host.movieName.setText(item == null ? "" : item.getTitle());
        }
        if (host.usaRating != null) {
            String date = item == null ? "" : item.getReleaseDate();
            host.usaRating.setText(date.length() >= 4 ? date.substring(0, 4) : date);
        }
        if (host.movieInfo != null) {
            host.movieInfo.setText(item == null ? "" : item.getOverview());
        }
    }

    public List<YondooResultModel> getResults() {
        return results;
    }

    /** Focus moves into the results (the last focused one, else the first); nothing without results. */
    public void setFocus() {
        if (results.isEmpty()) {
            return;
        }
        if (lastFocused != null && lastFocused.isAttachedToWindow()) {
            lastFocused.requestFocus();
        } else if (recyclerView.getChildCount() > 0) {
            recyclerView.getChildAt(0).requestFocus();
        }
    }

    /** Stops the preview and any preview waiting to start. */
    public void stopVideo() {
        if (previewRunnable != null) {
            handler.removeCallbacks(previewRunnable);
            previewRunnable = null;
        }
        if (preview != null) {
            preview.stopVideo();
        }
    }

    /** Stops the preview and hides it (the pane is left or the screen pauses). */
    public void releaseVideo() {
        stopVideo();
        if (preview != null) {
            preview.setVisibility(View.GONE);
        }
    }

    private void preview(YondooResultModel item) {
        stopVideo();
        preview.setVisibility(View.VISIBLE);
        ImageLoader.loadImagecenterCrop(host, host.generateBackDropImageUrl(item), GenericTransitionOptions.with(R.anim.fade_in),
                new RequestOptions().placeholder(R.drawable.ic_action_no_poster).error(R.drawable.ic_action_no_poster), preview.getMainImageView());
        if (!item.getTrailerURL().isEmpty()) {
            previewRunnable = () -> {
                preview.setVideoUrl(item.getTrailerURL(), "HospitalitySearchVideoCardView");
                preview.startVideo();
            };
            handler.postDelayed(previewRunnable, PREVIEW_DELAY_MS);
        }
    }

    private class ResultAdapter extends RecyclerView.Adapter<ResultHolder> {
        @NonNull
        @Override
        public ResultHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ResultHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.hosp_search_result, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ResultHolder holder, int position) {
            YondooResultModel item = results.get(position);
            holder.itemView.setTag(item);
            holder.title.setText(item.getTitle());
            ImageLoader.loadImagecenterCrop(host, host.generateBackDropImageUrl(item), GenericTransitionOptions.with(R.anim.fade_in),
                    new RequestOptions().placeholder(R.drawable.ic_action_no_poster).error(R.drawable.ic_action_no_poster), holder.poster);
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    lastFocused = v;
                    showDetails(item);
                    host.onItemSelected(item);
                    preview(item);
                }
            });
            holder.itemView.setOnClickListener(v -> {
                stopVideo();
                startActivity(YFDetailsActivity.createIntentYondooForSearch(host, item.getId(), item, FROM_SEARCH));
            });
        }

        @Override
        public int getItemCount() {
            return results.size();
        }
    }

    private static class ResultHolder extends RecyclerView.ViewHolder {
        final ImageView poster;
        final TextView title;

        ResultHolder(View itemView) {
            super(itemView);
            poster = itemView.findViewById(R.id.hospSearchPoster);
            title = itemView.findViewById(R.id.hospSearchTitle);
        }
    }
}
