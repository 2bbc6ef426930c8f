/*
 * Reads its inputs from the host activity's intent in onViewCreated, paints the backdrop at once,
 * then fetches the person by id and fills the views from the answer's response_object. The
 * backdrop comes from the DATA title when present, otherwise from the POSTER string. comeFrom is
 * kept in a field so each known-for button opens details with the same origin. The host must be a
 * MasterActivity, which supplies the token, provision, image URLs, button style and error
 * handling.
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

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.welvetro.access.ImageLoader;
import com.welvetro.access.R;
import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.activities.YFDetailsActivity;
import com.welvetro.access.comman.Constants;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.model.yondoo.YondooCastModel;
import com.welvetro.access.model.yondoo.YondooResultModel;
import com.welvetro.access.network.APIClient;
import com.welvetro.access.network.APIInterface;
import com.welvetro.access.preference.AppPreferences;

/**
 * One cast member, for the extras of YFCastActivity: "CAST" (the person's id), the title they were
 * chosen from as "DATA" (its backdrop goes behind) or "PROVIDER" and "POSTER" (a picture URL),
 * "COMEFROM". Shows picture, name, birth, biography and the titles they appear in; a title opens
 * its details.
 */
public class YFCastFragment extends Fragment {

    private ImageView background, profile;
    private TextView name, born, biography;
    private LinearLayout knownFor;
    private int comeFrom;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_yf_cast, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        background = view.findViewById(R.id.castBackground);
        profile = view.findViewById(R.id.castProfile);
        name = view.findViewById(R.id.castPersonName);
        born = view.findViewById(R.id.castBorn);
        biography = view.findViewById(R.id.castBiography);
        knownFor = view.findViewById(R.id.castKnownForList);

        MasterActivity activity = (MasterActivity) requireActivity();
        Intent intent = activity.getIntent();
        String castId = intent.getStringExtra(Constants.CAST);
        YondooResultModel data = intent.getParcelableExtra("DATA");
        comeFrom = intent.getIntExtra(Constants.COMEFROM, 0);
        // Without a DATA extra the POSTER string is used; when both are missing no backdrop is
        // loaded.
        String picture = data != null ? activity.generateBackDropImageUrl(data) : intent.getStringExtra(Constants.POSTER);
        if (picture != null && !picture.isEmpty()) {
            ImageLoader.loadImagecenterCrop(activity, picture, null, null, background);
        }
        getCast(castId);
    }

    private void getCast(String castId) {
        MasterActivity activity = (MasterActivity) requireActivity();
        APIInterface apiInterface = APIClient.getClient(AppPreferences.loadProvision(activity).getControl()).create(APIInterface.class);
        APIClient.callAPI(activity, apiInterface.getOnDemandCast(activity.loadToken(), castId), new APIClient.APICallback() {
            @Override
            public void onSuccess(String response) {
                // The answer can arrive after the fragment was removed; show calls
                // requireActivity, which would throw then.
                if (!isAdded()) {
                    return;
                }
                try {
                    // The person sits under "response_object". A missing object gives a null
                    // person, and its use in show throws; that exception, and any other thrown by
                    // show, is caught below and goes to the host's failure handling.
                    show(new Gson().fromJson(JsonParser.parseString(response).getAsJsonObject()
                            .getAsJsonObject("response_object"), YondooCastModel.class));
                } catch (Exception e) {
                    Logger.e(e);
                    activity.handleAPIFailure();
                }
            }

            @Override
            public void onFailure(String error, int code, String url) {
                // Unlike a parse error, a failed call only logs and shows the no-data message.
                Logger.e("On-demand cast failed: " + code + " " + error);
                if (isAdded()) {
                    activity.showMessageToUser(R.string.no_data_found);
                }
            }
        });
    }

    private void show(YondooCastModel person) {
        MasterActivity activity = (MasterActivity) requireActivity();
        name.setText(person.getName());
        // An empty birthday leaves the line blank; otherwise birthday and birthplace fill the
        // string's two arguments.
        born.setText(person.getBirthday().isEmpty() ? "" : getString(R.string.ondemand_born, person.getBirthday(), person.getPlaceOfBirth()));
        activity.stringDecode(biography, person.getBiography());
        if (!person.getProfilePath().isEmpty()) {
            ImageLoader.loadImagecenterCrop(activity, person.getProfilePath(), null, null, profile);
        }
        // Old buttons are removed so a repeated show does not stack lists.
        knownFor.removeAllViews();
        for (YondooResultModel title : person.getKnownFor()) {
            Button item = new Button(activity);
            item.setText(title.getTitle());
            activity.setNewButtonStyle(item);
            // Each listener captures its own title and passes on the screen's origin.
            item.setOnClickListener(v -> startActivity(
                    YFDetailsActivity.createIntentYondooForSearch(activity, title.getId(), title, comeFrom)));
            knownFor.addView(item);
        }
        // The first title gets focus so D-pad input starts in the list; with no titles nothing is
        // focused.
        if (knownFor.getChildCount() > 0) {
            knownFor.getChildAt(0).requestFocus();
        }
    }
}
