/*
 * Turns edits of the host's query field into debounced title searches and shows the answers in a
 * four-column grid with a backdrop and trailer preview. The watcher only stores the trimmed text
 * in query and re-arms searchRunnable. search reads query when it runs, cancels any call still in
 * flight and ignores an answer whose text no longer matches query, so only the latest query's
 * results appear. Focusing a result records it for setFocus, calls the focus hook and schedules
 * the preview, which stopVideo cancels. onDestroyView detaches the watcher and drops every pending
 * runnable and call.
 */
package com.welvetro.access.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.activities.YFDetailsActivity;
import com.welvetro.access.comman.Logger;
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
 * Search results of the top-navigation skin. It watches the host's query field (R.id.editText,
 * written by the host's keypad): 500 ms after the last change the titles matching the query are
 * fetched; an empty query cancels the pending search and clears the results. A focused result is
 * reported to the host (OnSearchListener) and its trailer plays in the preview after 3 s; a click
 * opens its details. The hospitality home's search extends it through the protected hooks.
 */
public class SearchFragment extends Fragment {

    public interface OnSearchListener {
        void onItemSelected(Object item);
    }

    /** COMEFROM of the details opened from a search result. */
    public static final int FROM_SEARCH = 1;
    private static final long QUERY_DELAY_MS = 500;
    private static final long PREVIEW_DELAY_MS = 3000;

    /**
     * One main-looper handler carries both the search debounce and the delayed trailer, so
     * clearing it in onDestroyView stops both.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<YondooResultModel> results = new ArrayList<>();
    private OnSearchListener mCallback;
    private RecyclerView recyclerView;
    private TextView noResult;
    protected VideoCardView preview;
    private View lastFocused;
    private Call<String> searchCall;
    private String query = "";
    /**
     * A single instance lets removeCallbacks cancel the pending search when the text changes
     * again.
     */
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
            // Trimmed, so a query of only spaces counts as empty and clears the results.
            query = s.toString().trim();
            // Typing "abc" quickly removes each earlier post, so one search for "abc" runs 500 ms
            // after the last key.
            handler.removeCallbacks(searchRunnable);
            handler.postDelayed(searchRunnable, QUERY_DELAY_MS);
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.apps_search_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listener is optional; without it, focus events are simply not reported.
        if (getActivity() instanceof OnSearchListener) {
            mCallback = (OnSearchListener) getActivity();
        }
        recyclerView = view.findViewById(R.id.searchResults);
        noResult = view.findViewById(R.id.searchNoResult);
        preview = view.findViewById(R.id.searchPreview);
        // Four results per grid row.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        recyclerView.setAdapter(new ResultAdapter());
        // The query field belongs to the activity's layout, not this fragment's. When the host has
        // none, searches start only through searchAtOnce.
        EditText editText = requireActivity().findViewById(R.id.editText);
        if (editText != null) {
            editText.addTextChangedListener(queryWatcher);
        }
    }

    /** Searches the given query at once (one typed before the pane opened); nothing when empty. */
    protected void searchAtOnce(String text) {
        query = text;
        if (!query.isEmpty()) {
            // Posted rather than run directly, so the search runs on the main looper after the
            // current work.
            handler.post(searchRunnable);
        }
    }

    @Override
    public void onDestroyView() {
        // The watcher holds this fragment, so it is detached when the view goes; otherwise later
        // edits would call search on a fragment with no view.
        EditText editText = requireActivity().findViewById(R.id.editText);
        if (editText != null) {
            editText.removeTextChangedListener(queryWatcher);
        }
        // Removes both the pending search and the pending trailer.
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
        // Any earlier call is cancelled first, so a slow answer to an older query cannot come in
        // after this one; this holds for an empty query too.
        cancelSearch();
        // The host must be a MasterActivity; a null activity means the fragment is detached.
        MasterActivity activity = (MasterActivity) getActivity();
        if (activity == null) {
            return;
        }
        // The text is captured so the answer can be matched against query when it arrives. For
        // example, if "ab" is sent and the user then types "abc", the answer for "ab" is ignored.
        final String text = query;
        if (text.isEmpty()) {
            // searched is false here, so clearing the query never shows the no-result message.
            showResults(new ArrayList<>(), false);
            return;
        }
        onSearching(true);
        // The client is built on each search from the provision's control value.
        APIInterface apiInterface = APIClient.getClient(AppPreferences.loadProvision(activity).getControl()).create(APIInterface.class);
        searchCall = apiInterface.searchTitles(activity.loadToken(), text);
        APIClient.callAPI(activity, searchCall, new APIClient.APICallback() {
            @Override
            public void onSuccess(String response) {
                // The answer is dropped when the fragment is detached or the query changed
                // meanwhile.
                if (getActivity() == null || !text.equals(query)) {
                    return;
                }
                onSearching(false);
                try {
                    YondooContentModel model = new Gson().fromJson(response, YondooContentModel.class);
                    // A null model (for example, an empty body) shows an empty list and the
                    // no-result message. A parse error goes to the host's failure handling
                    // instead.
                    showResults(model == null ? new ArrayList<>() : model.getResults(), true);
                } catch (Exception e) {
                    Logger.e(e);
                    activity.handleAPIFailure();
                }
            }

            @Override
            public void onFailure(String error, int code, String url) {
                // The failure is reported only while the fragment is attached.
                if (getActivity() != null) {
                    onSearching(false);
                    activity.handleAPIFailure();
                }
            }
        });
    }

    /**
     * Replaces the shown results. The preview is stopped first because the item it shows may no
     * longer be listed, and lastFocused is dropped because the old item views are rebound.
     */
    private void showResults(List<YondooResultModel> found, boolean searched) {
        stopVideo();
        results.clear();
        results.addAll(found);
        lastFocused = null;
        recyclerView.getAdapter().notifyDataSetChanged();
        preview.setVisibility(View.GONE);
        // true only when a real search came back empty.
        onResultsShown(searched && found.isEmpty());
    }

    /** A search starts (true) or its answer came (false). */
    protected void onSearching(boolean busy) {
    }

    /** New results are shown; none is true when a search found nothing. */
    protected void onResultsShown(boolean none) {
        // Subclasses that override this take over the no-result message.
        noResult.setVisibility(none ? View.VISIBLE : View.GONE);
    }

    /** A result got the focus. */
    protected void onResultFocused(YondooResultModel item) {
        // By default the focused result is forwarded to the host listener, if there is one.
        if (mCallback != null) {
            mCallback.onItemSelected(item);
        }
    }

    /** The trailer the preview plays for a result ("" for none). */
    protected String trailerUrl(MasterActivity activity, YondooResultModel item) {
        // The default trailer URL comes from the host; a subclass returns "" to show only the
        // backdrop.
        return activity.generateVideoURLForYondooAccessLanding(item);
    }

    /** The layout of one result: a poster (searchResultPoster) and a title (searchResultTitle). */
    protected int resultLayout() {
        return R.layout.apps_search_result;
    }

    public List<YondooResultModel> getResults() {
        return results;
    }

    /** Focus moves into the results (the last focused one, else the first); nothing without results. */
    public void setFocus() {
        // Nothing to focus when there are no results.
        if (results.isEmpty()) {
            return;
        }
        // A remembered view that was recycled off screen is detached, so focus falls back to the
        // first visible child, which is not necessarily the first result.
        if (lastFocused != null && lastFocused.isAttachedToWindow()) {
            lastFocused.requestFocus();
        } else if (recyclerView.getChildCount() > 0) {
            recyclerView.getChildAt(0).requestFocus();
        }
    }

    /** Stops the preview and any preview waiting to start. */
    public void stopVideo() {
        // Cancels a trailer still waiting out its delay before stopping the one playing.
        if (previewRunnable != null) {
            handler.removeCallbacks(previewRunnable);
            previewRunnable = null;
        }
        if (preview != null) {
            preview.stopVideo();
        }
    }

    /** Stops the preview and frees its player (the screen pauses or closes). */
    public void releaseVideo() {
        stopVideo();
    }

    private void preview(YondooResultModel item) {
        // Moving focus cancels the previous trailer first: focus on A at 0 s and on B at 1 s means
        // only B's trailer starts, at 4 s.
        stopVideo();
        MasterActivity activity = (MasterActivity) getActivity();
        if (activity == null) {
            return;
        }
        preview.setVisibility(View.VISIBLE);
        // The backdrop shows at once, with the no-poster drawable as placeholder and on error.
        ImageLoader.loadImagecenterCrop(activity, activity.generateBackDropImageUrl(item), GenericTransitionOptions.with(R.anim.fade_in),
                new RequestOptions().placeholder(R.drawable.ic_action_no_poster).error(R.drawable.ic_action_no_poster), preview.getMainImageView());
        String trailer = trailerUrl(activity, item);
        if (!trailer.isEmpty()) {
            // The runnable is kept in a field so stopVideo can cancel it before it fires.
            previewRunnable = () -> {
                preview.setVideoUrl(trailer, "SearchVideoCardView");
                preview.startVideo();
            };
            handler.postDelayed(previewRunnable, PREVIEW_DELAY_MS);
        }
    }

    private class ResultAdapter extends RecyclerView.Adapter<ResultHolder> {
        @NonNull
        @Override
        public ResultHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The item layout comes from the overridable hook, so a subclass's layout must still
            // provide both ids read by ResultHolder.
            return new ResultHolder(LayoutInflater.from(parent.getContext()).inflate(resultLayout(), parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ResultHolder holder, int position) {
            YondooResultModel item = results.get(position);
            MasterActivity activity = (MasterActivity) requireActivity();
            // Listeners are set again on every bind because holders are reused; each lambda
            // captures the item bound at that moment.
            holder.itemView.setTag(item);
            holder.title.setText(item.getTitle());
            ImageLoader.loadImagecenterCrop(activity, activity.generateBackDropImageUrl(item), GenericTransitionOptions.with(R.anim.fade_in),
                    new RequestOptions().placeholder(R.drawable.ic_action_no_poster).error(R.drawable.ic_action_no_poster), holder.poster);
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    lastFocused = v;
                    onResultFocused(item);
                    preview(item);
                }
            });
            holder.itemView.setOnClickListener(v -> {
                // The preview is stopped so it does not keep playing behind the details screen.
                stopVideo();
                // Details open with FROM_SEARCH as their origin.
                startActivity(YFDetailsActivity.createIntentYondooForSearch(activity, item.getId(), item, FROM_SEARCH));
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
            poster = itemView.findViewById(R.id.searchResultPoster);
            title = itemView.findViewById(R.id.searchResultTitle);
        }
    }
}
