/*
 * Shows one title's details. onViewCreated wires the two buttons, reads the launching Intent,
 * paints whatever the passed model already holds, and then requests the full details from the
 * control server. Both the passed model and the answer go through show, which stores the model in
 * movie, so the buttons and the cast clicks always act on the latest one shown. The answer also
 * carries the cast, which showCast turns into one clickable view per member. The backdrop card
 * doubles as the trailer player, and it is stopped before leaving for another screen or app and
 * whenever the fragment pauses.
 */
package com.welvetro.access.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.GenericTransitionOptions;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welvetro.access.ImageLoader;
import com.welvetro.access.R;
import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.activities.YFCastActivity;
import com.welvetro.access.comman.Constants;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.comman.MyApplication;
import com.welvetro.access.model.apps.ApplicationAppModel;
import com.welvetro.access.model.yondoo.YondooCastModel;
import com.welvetro.access.model.yondoo.YondooResultModel;
import com.welvetro.access.network.APIClient;
import com.welvetro.access.network.APIInterface;
import com.welvetro.access.preference.AppPreferences;
import com.welvetro.access.videocard.VideoCardView;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The details of one title, for the extras of YFDetailsActivity: "MOVIE" (its id) and "DATA" (the
 * title as known) or "PROVIDER", "COMEFROM". What DATA gives shows at once; the details answer
 * (title and cast) then fills the screen. Watch Now opens the provider's app, Trailer plays the
 * trailer over the backdrop, a cast member opens the cast screen.
 */
public class YFDetailFragment extends Fragment {

    /**
     * Title last passed to show. It stays null until the Intent's DATA or the details answer
     * arrives, and watchNow and playTrailer do nothing while it is null.
     */
    private YondooResultModel movie;
    private VideoCardView backdrop;
    private TextView serviceTitle, title, info, overview, castLabel;
    private LinearLayout castList;
    /**
     * The Intent's COMEFROM value, or 0 when absent; it is only passed on to the cast screen.
     */
    private int comeFrom;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_yf_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        backdrop = view.findViewById(R.id.detailBackdrop);
        serviceTitle = view.findViewById(R.id.detailServiceTitle);
        title = view.findViewById(R.id.detailTitle);
        info = view.findViewById(R.id.detailInfo);
        overview = view.findViewById(R.id.detailOverview);
        castLabel = view.findViewById(R.id.detailCastLabel);
        castList = view.findViewById(R.id.detailCastList);
        Button watchNow = view.findViewById(R.id.detailWatchNow);
        Button trailer = view.findViewById(R.id.detailTrailer);

        // The host must be a MasterActivity, and this cast throws otherwise.
        MasterActivity activity = (MasterActivity) requireActivity();
        activity.setNewButtonStyle(watchNow);
        activity.setNewButtonStyle(trailer);
        watchNow.setOnClickListener(v -> watchNow());
        trailer.setOnClickListener(v -> playTrailer());
        // Watch Now gets the first focus, so the remote starts on the main action.
        watchNow.requestFocus();

        Intent intent = activity.getIntent();
        String id = intent.getStringExtra(Constants.MOVIE);
        YondooResultModel data = intent.getParcelableExtra("DATA");
        // A provider inside DATA wins over the separate PROVIDER extra; either one feeds the
        // details request.
        String provider = data != null ? data.getProvider() : intent.getStringExtra(Constants.PROVIDER);
        comeFrom = intent.getIntExtra(Constants.COMEFROM, 0);
        // Painting DATA first fills the screen while the request runs, and the answer then
        // overwrites every field.
        if (data != null) {
            show(data);
        }
        getDetails(id, provider);
    }

    private void getDetails(String id, String provider) {
        MasterActivity activity = (MasterActivity) requireActivity();
        APIInterface apiInterface = APIClient.getClient(AppPreferences.loadProvision(activity).getControl()).create(APIInterface.class);
        APIClient.callAPI(activity, apiInterface.getOnDemandDetails(activity.loadToken(), id, provider), new APIClient.APICallback() {
            @Override
            public void onSuccess(String response) {
                // The answer can arrive after the user has left; without this check, getString and
                // requireActivity in show would throw on a detached fragment.
                if (!isAdded()) {
                    return;
                }
                try {
                    JsonObject details = JsonParser.parseString(response).getAsJsonObject().getAsJsonObject("response_object");
                    Gson gson = new Gson();
                    show(gson.fromJson(details, YondooResultModel.class));
                    // A missing cast key gives an empty array, so showCast still runs and hides
                    // the cast label.
                    YondooCastModel[] cast = details.has("cast")
                            ? gson.fromJson(details.getAsJsonArray("cast"), YondooCastModel[].class) : new YondooCastModel[0];
                    showCast(cast);
                } catch (Exception e) {
                    Logger.e(e);
                    activity.handleAPIFailure();
                }
            }

            @Override
            public void onFailure(String error, int code, String url) {
                Logger.e("On-demand details failed: " + code + " " + error);
                // The message only shows when nothing is on screen; once DATA has been painted, a
                // failed request leaves that view as it is.
                if (isAdded() && movie == null) {
                    activity.showMessageToUser(R.string.no_data_found);
                }
            }
        });
    }

    private void show(YondooResultModel model) {
        movie = model;
        MasterActivity activity = (MasterActivity) requireActivity();
        serviceTitle.setText(getString(R.string.ondemand_featured_on, model.getServiceTitle()));
        activity.stringDecode(title, model.getTitle());
        activity.stringDecode(overview, model.getOverview());

        // The info line joins up to three parts with " | ", skipping any that is empty. A date
        // "2019-05-03", runtime 120 and genres "Drama" give "2019 | " plus the minutes text for
        // 120, then " | Drama". With no date the line starts with the minutes.
        StringBuilder text = new StringBuilder();
        String year = year(model.getReleaseDate());
        if (!year.isEmpty()) {
            text.append(year);
        }
        if (model.getRuntime() > 0) {
            text.append(text.length() > 0 ? " | " : "").append(getString(R.string.ondemand_minutes, model.getRuntime()));
        }
        String genres = genreNames(model);
        if (!genres.isEmpty()) {
            text.append(text.length() > 0 ? " | " : "").append(genres);
        }
        info.setText(text);
        // The backdrop image fades in and is center-cropped into the video card's main image view.
        ImageLoader.loadImagecenterCrop(activity, activity.generateBackDropImageUrl(model),
                GenericTransitionOptions.with(R.anim.fade_in), null, backdrop.getMainImageView());
    }

    /** Names of the title's genre ids, then the provider's own genre text. */
    private static String genreNames(YondooResultModel model) {
        // Each genre id is looked up in YFFragment.genreModelLst, so ids turn into names only once
        // that list is filled, and unknown ids are skipped. For example, ids [3, 7] where only 3
        // is listed as "Drama", plus the genres text "Comedy", give "Drama, Comedy".
        StringBuilder names = new StringBuilder();
        if (model.getGenreIds() != null) {
            for (Integer id : model.getGenreIds()) {
                for (int i = 0; i < YFFragment.genreModelLst.size(); i++) {
                    if (YFFragment.genreModelLst.get(i).getId().equals(id)) {
                        names.append(names.length() > 0 ? ", " : "").append(YFFragment.genreModelLst.get(i).getName());
                        // The first match ends the inner search, so each id of the title adds at
                        // most one name.
                        break;
                    }
                }
            }
        }
        if (model.getGenres() != null) {
            names.append(names.length() > 0 ? ", " : "").append(model.getGenres());
        }
        return names.toString();
    }

    private static String year(String releaseDate) {
        try {
            // Keeps only the year of a yyyy-MM-dd date: "2019-05-03" gives "2019".
            return new SimpleDateFormat("yyyy", Locale.ENGLISH)
                    .format(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(releaseDate));
        } catch (Exception e) {
            // A value that does not parse, such as "2019", comes back unchanged. Null makes parse
            // throw and gives "", which show treats as no year.
            return releaseDate == null ? "" : releaseDate;
        }
    }

    private void showCast(YondooCastModel[] cast) {
        MasterActivity activity = (MasterActivity) requireActivity();
        // Clearing first keeps a later answer from appending to the cast views already shown.
        castList.removeAllViews();
        castLabel.setVisibility(cast.length > 0 ? View.VISIBLE : View.GONE);
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (YondooCastModel member : cast) {
            // The item is inflated against castList for its layout params but not attached, so
            // addView below attaches it exactly once.
            View item = inflater.inflate(R.layout.ondemand_cast_item, castList, false);
            ((TextView) item.findViewById(R.id.castName)).setText(member.getName());
            ((TextView) item.findViewById(R.id.castCharacter)).setText(member.getCharacter());
            // Without a profile path the item keeps the layout's own image.
            if (!member.getProfilePath().isEmpty()) {
                ImageLoader.loadImagecenterCrop(activity, member.getProfilePath(), null, null,
                        (ImageView) item.findViewById(R.id.castImage));
            }
            item.setTag(member);
            item.setOnClickListener(v -> {
                // Stops a playing trailer before the cast screen opens; the intent carries the
                // member id, the current title and comeFrom.
                backdrop.stopVideo();
                startActivity(YFCastActivity.createIntentCast(activity, member.getId(), movie, comeFrom));
            });
            castList.addView(item);
        }
    }

    /** The provider's app (Google or Amazon package) with the title's deep link, as on the rows. */
    private void watchNow() {
        if (movie == null) {
            return;
        }
        MasterActivity activity = (MasterActivity) requireActivity();
        activity.generateClickEvent("WatchNow", "MovieDetail", movie.getTitle());
        // Amazon devices use the title's Amazon package and other devices its Google package; in
        // both cases the host must know the app.
        String packageName = MasterActivity.checkAmazonDevice(activity) ? movie.getAmazonPackage() : movie.getGooglePackage();
        ApplicationAppModel app = activity.fetchAppModelFromPackageName(packageName);
        // The checks run in order: an unknown app shows the provider-not-found text with the
        // service title, and then a blank deep link shows its own message. Only when both pass
        // does the trailer stop and the link open.
        if (app == null) {
            activity.showMessageToUser(String.format(Locale.ENGLISH, getString(R.string.provider_not_found), movie.getServiceTitle()));
        } else if (movie.getVideo().isEmpty()) {
            activity.showMessageToUser(R.string.deep_linking_blank_url);
        } else {
            backdrop.stopVideo();
            // This flag is set just before control is handed to the other app.
            MyApplication.mAppPause = true;
            activity.deepLinkingWinAppModel(app, movie.getVideo(), false);
        }
    }

    private void playTrailer() {
        if (movie == null) {
            return;
        }
        String url = ((MasterActivity) requireActivity()).generateVideoURLForYondooAccessLanding(movie);
        // An empty URL means there is no trailer, and the backdrop keeps its image.
        if (url.isEmpty()) {
            ((MasterActivity) requireActivity()).showMessageToUser(R.string.movie_trailer_not_available);
            return;
        }
        // The second argument is a tag string handed to the card along with the URL.
        backdrop.setVideoUrl(url, "MovieDetailVideoCardView");
        backdrop.startVideo();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the trailer whenever the screen loses the foreground.
        backdrop.stopVideo();
    }
}
