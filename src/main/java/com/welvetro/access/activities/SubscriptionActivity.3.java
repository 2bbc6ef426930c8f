package com.welvetro.access.activities;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.welvetro.access.ImageLoader;
import com.welvetro.access.R;
import com.welvetro.access.comman.ExceptionHandler;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.database.DbManager;
import com.welvetro.access.model.epg.ChannelDataModel;
import com.welvetro.access.model.epg.ChannelEvent;
import com.welvetro.access.model.subscription.SubscriptionModel;
import com.welvetro.access.network.APIClient;
import com.welvetro.access.network.APIInterface;
import com.welvetro.access.preference.AppPreferences;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;

public class SubscriptionActivity extends MasterActivity {

    public static boolean isRequiredToPause = true;

    private String videoUrl, videoUrl1;
    public String videoChannelID, videoChannelID1;
    public static boolean isPause = false;
    public static ChannelDataModel channelDataModel1, channelDataModel;
    public static ChannelEvent channelEvent, channelEvent1;
    public SubscriptionModel subscriptionModel;
    public ImageView imgChannelLogo;
    public TextView txtChannelInfo;
    public TextView txtChannelDescription;
    public TextView txtChannelTitle;
    public TextView txtChannelGenre;
    public TextView txtChannelCast;
    public TextView txtChannelWTVE;

    private void movieToPlayerScreen(int index, int mode, ChannelEvent channelEvent, ChannelDataModel channelDataModel1, int player) {
        // The embedded player is released before the full-screen player starts.
        releasePlayer();
        Logger.e("MoveToPlayer--> " + channelDataModel1);
        Bundle bundle = new Bundle();
        if (channelEvent != null && channelDataModel1 != null) {
            activity.generateClickEvent("ExpandPlayer", "EPG", "" + channelDataModel1.getChannelId());
            bundle.putSerializable("EVENT", channelEvent);
            bundle.putSerializable("CHANNEL", channelDataModel1);
        } else {
            // Without both an event and a channel, the first channel of the first default entry is
            // sent as "MOVIE". This requires subscriptionModel to hold at least one default with
            // at least one channel.
            bundle.putParcelable("MOVIE", subscriptionModel.getDefaults().get(0).getChannels().get(0));

        }

        //<editor-fold desc="Storing last watched channel id">
        if (channelDataModel1 != null) {
            storeLastWatchedChannels(SubscriptionActivity.this.activity, channelDataModel1.getChannelId());
        }
        //</editor-fold>

        bundle.putInt("INDEX", index);
        bundle.putInt("MODE", mode);
        bundle.putString("COMEFROM", this.getClass().getSimpleName());

        Intent intent = new Intent(SubscriptionActivity.this, FullScreenEPGPlayerActivity.class);
        intent.putExtras(ActivityOptionsCompat.makeSceneTransitionAnimation(SubscriptionActivity.this.activity).toBundle());
        intent.putExtras(bundle);
        intent.putExtra("Source", "subscriptionActivity");
        startActivity(intent);

        // The player is paused and this screen closed after the new activity is started.
        setPlayPause(false, player);
        finishSubscriptionActivity();
    }

    private void finishSubscriptionActivity() {
        // The static flag is cleared before finish(). Nothing shown here sets it back to true.
        isRequiredToPause = false;
        finish();
    }

    private void updatePlayerInfoOffline() {
        // All four static models must be set, or the screen reports an API failure and stops.
        if (channelDataModel == null || channelDataModel1 == null || channelEvent == null || channelEvent1 == null) {
            activity.handleAPIFailure();
            return;
        }

        // Player 1 uses channelDataModel1 and fills videoChannelID and videoUrl. Player 2 uses
        // channelDataModel and fills the fields ending in 1.
        videoChannelID = "" + channelDataModel1.getChannel_id();
        videoUrl = channelDataModel1.getPlaybackUrl();
        /*Event Info*/
        try {
            // The current event is read again from the database for the current time. If that
            // fails, the error is logged and the title for that player is left unchanged.
            channelEvent1 = DbManager.getInstance().getCurrentEvent(channelDataModel1.getChannelId(), Calendar.getInstance().getTimeInMillis());
            setVideoTitlePlayer1(channelDataModel1, channelEvent1.getTitle(), channelEvent1.getDescription());
        } catch (Exception e) {
            Logger.e(e);
        }

        videoChannelID1 = "" + channelDataModel.getChannel_id();
        videoUrl1 = channelDataModel.getPlaybackUrl();
        try {
            channelEvent = DbManager.getInstance().getCurrentEvent(channelDataModel.getChannelId(), Calendar.getInstance().getTimeInMillis());
            setVideoTitlePlayer2(channelDataModel, channelEvent.getTitle(), channelEvent.getDescription());
        } catch (Exception e) {
            Logger.e(e);
        }
        // The info window follows the selected player. Any value other than 1 or 2 leaves it
        // untouched.
        if (AppPreferences.loadPlayer(activity) == 1) {
            updateInfoWindow(channelDataModel1, channelEvent1);
        } else if (AppPreferences.loadPlayer(activity) == 2) {
            updateInfoWindow(channelDataModel, channelEvent);
        }
    }

    public void getSubscriptionInfo(String channel_id, Integer program_id) {

        // The network call runs on a new single-thread executor. Every view update is posted back
        // with runOnUiThread.
        Executors.newSingleThreadExecutor().execute(() -> {
            APIInterface apiInterface = APIClient.getClient(AppPreferences.loadProvision(SubscriptionActivity.this).getMiddleware())
                    .create(APIInterface.class);

            Call<String> call = apiInterface.postEPGSelected(SubscriptionActivity.this.loadToken(), getCurrentTimezoneOffset(), channel_id,
                    "0");
            APIClient.callAPI(activity, call, new APIClient.APICallback() {
                @Override
                public void onSuccess(String resp) {
                    runOnUiThread(() -> {
                        // Responses that arrive while the screen is paused are dropped without
                        // touching any view.
                        if (isPause) {
                            return;
                        }
                        int position = 0;
                        try {
                            JSONObject mainJson = new JSONObject(resp);
                            String successIndikator = mainJson.getString("status_code");
                            // Any other status code leaves every view as it was.
                            if (successIndikator.equalsIgnoreCase("200")) {
                                JSONArray jsonArray = mainJson.getJSONArray("response_object");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jObj = jsonArray.getJSONObject(i);
                                    // The pattern has no zone, so program times are read in the
                                    // device's default time zone.
                                    DateFormat srcDf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                                    int CHANNEL_ID = jObj.getInt("channel_id");
                                    // Only entries whose channel_id equals program_id are checked.
                                    // The first one whose start-to-end window contains the current
                                    // time wins, and the loop stops there.
                                    if (CHANNEL_ID == program_id) {
                                        try {
                                            Date startDate = srcDf.parse(jObj.getString("programstart"));
                                            Date endDate = srcDf.parse(jObj.getString("programend"));
                                            boolean isPresent = isNowInBetween(startDate, endDate);
                                            if (isPresent) {
                                                position = i;
                                                break;
                                            }
                                        } catch (ParseException e) {
                                            Logger.e(e);
                                            ExceptionHandler.recordException(e);
                                        }
                                    }
                                }
                                try {
                                    // Position stays 0 when no entry matches, so the first entry
                                    // is shown. This check only returns early for an empty array,
                                    // where 0 >= 0.
                                    if (position >= jsonArray.length()) {
                                        return;
                                    }
                                    JSONObject jObj = jsonArray.getJSONObject(position);
                                    DateFormat srcDf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                                    DateFormat pstartDF = new SimpleDateFormat("hh:mm a");
                                    DateFormat pendDF = new SimpleDateFormat("yyyy");
                                    Date startDate = srcDf.parse(jObj.getString("programstart"));
                                    Date endDate = srcDf.parse(jObj.getString("programend"));
                                    // Program length in milliseconds, split into whole hours and
                                    // leftover minutes. For 20:00 to 21:30 the difference is
                                    // 5,400,000 ms, which gives 1 hour and a 1,800,000 ms
                                    // remainder, which gives 30 minutes. Days are not split out,
                                    // so a 25 hour program reads "25h".
                                    long different = endDate.getTime() - startDate.getTime();

                                    long secondsInMilli = 1000;
                                    long minutesInMilli = secondsInMilli * 60;
                                    long hoursInMilli = minutesInMilli * 60;

                                    long elapsedHours = different / hoursInMilli;
                                    different = different % hoursInMilli;

                                    long elapsedMinutes = different / minutesInMilli;

                                    try {
                                        TextView txtChannelInfo = findViewById(R.id.txtChannelInfo);
                                        // "%2d" pads to two characters, so the example above
                                        // renders as " 1h 30m". The last field is the year of the
                                        // end date.
                                        txtChannelInfo.setText(pstartDF.format(startDate) + " - " + pstartDF.format(endDate) + " | "
                                                + String.format("%2dh %2dm", elapsedHours, elapsedMinutes) + " | " + pendDF.format(endDate));
                                        stringDecode(findViewById(R.id.txtChannelTitle), jObj.getString("title"));
                                        stringDecode(findViewById(R.id.txtChannelDescription), jObj.getString("description"));

                                        // The on-demand line appears only when shortname is in
                                        // mAppChannelID and subscribed is "true" in any letter
                                        // case.
                                        if (YFActivity.mAppChannelID.contains(jObj.getString("shortname")) && jObj.getString("subscribed").equalsIgnoreCase("true")) {
                                            txtChannelWTVE.setText(R.string.on_demand_this_channel);
                                            txtChannelWTVE.setVisibility(View.VISIBLE);
                                        } else {
                                            txtChannelWTVE.setVisibility(View.GONE);
                                        }


                                        RequestOptions requestOptions = new RequestOptions()
                                                .placeholder(null)
                                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                                .error(null);
                                        String icon_url = "";
                                        String shortname = jObj.optString("shortname");
                                        // A non-empty shortname takes priority over icon_url.
                                        // optString returns an empty string rather than null for a
                                        // missing key, so the else branch runs whenever shortname
                                        // is empty.
                                        if (shortname != null && !shortname.isEmpty()){
                                            icon_url = getChannelLogoUrl(shortname);
                                        } else if ((icon_url = jObj.optString("icon_url")) != null){
                                        // Absolute http or https URLs are used as given. Anything
                                        // else is treated as a path and prefixed with the stored
                                        // image_cdn value.
                                        boolean toURL = jObj.getString("icon_url").startsWith("http://") || jObj.getString("icon_url").startsWith("https://");
                                        if (toURL) {
                                            icon_url = jObj.getString("icon_url");
                                        } else {
                                            icon_url = AppPreferences.getPrefs(activity, "image_cdn") + jObj.getString("icon_url");
                                        }
                                    }
                                        // An empty URL skips loading, so the logo keeps whatever
                                        // it showed before.
                                        if(!icon_url.isEmpty()) {
                                            ImageLoader.loadImage(imgChannelLogo.getContext(), icon_url, GenericTransitionOptions.with(R.anim.fade_in), requestOptions, imgChannelLogo);
                                        }

                                        // Genre and cast are hidden first so values from a
                                        // previously shown program do not linger when the new one
                                        // has none.
                                        findViewById(R.id.txtChannelGenre).setVisibility(View.GONE);
                                        List<String> genre = new ArrayList<>();
                                        if (jObj.getJSONArray("event_category") != null && jObj.getJSONArray("event_category").length() > 0) {
                                            for (int j = 0; j < jObj.getJSONArray("event_category").length(); j++) {
                                                genre.add(String.valueOf(jObj.getJSONArray("event_category").get(j)));
                                            }
                                            if (genre.size() > 0) {
                                                // The character class removes '[', ']' and also
                                                // every '.', so a genre such as "Sci-Fi." loses its
                                                // period.
                                                String generText = genre.toString()
                                                        .replace(", ", ", ")
                                                        .replaceAll("[\\[.\\]]", "");
                                                stringDecode(findViewById(R.id.txtChannelGenre), "Genre: " + generText);
                                                findViewById(R.id.txtChannelGenre).setVisibility(View.VISIBLE);
                                            }
                                        }
                                        List<String> actor = new ArrayList<>();
                                        findViewById(R.id.txtChannelCast).setVisibility(View.GONE);
                                        if (jObj.getJSONArray("event_credits") != null && jObj.getJSONArray("event_credits").length() > 0) {
                                            for (int j = 0; j < jObj.getJSONArray("event_credits").length(); j++) {
                                                JSONArray newJsonArry = jObj.getJSONArray("event_credits").getJSONObject(j).getJSONArray("name");
                                                for (int k = 0; k < newJsonArry.length(); k++) {
                                                    actor.add(String.valueOf(newJsonArry.get(k)));
                                                }
                                            }
                                            if (actor.size() > 0) {
                                                String actorText = actor.toString()
                                                        .replace(", ", ", ")
                                                        .replaceAll("[\\[.\\]]", "");
                                                stringDecode(findViewById(R.id.txtChannelCast), "Cast: " + actorText);
                                                findViewById(R.id.txtChannelCast).setVisibility(View.VISIBLE);
                                            }
                                        }
                                    } catch (Exception e) {
                                        Logger.e(e);
                                    }
                                } catch (Exception e) {
                                    Logger.e(e);
                                    ExceptionHandler.recordException(e);
                                }
                            }
                        } catch (Exception e) {
                            Logger.e(e);
                            ExceptionHandler.recordException(e);
                            runOnUiThread(() -> {
                                handleAPIFailure();
                            });
                        }
                    });
                }

                // Failures are ignored here, and the views keep their previous contents.
                @Override
                public void onFailure(String error, int errcode, String message) {
                }
            });
        });
    }


    private long mLastKeyDownTime;
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Navigation keys are consumed while isInputIgnoreRequired reports the time since the last
        // dispatched key as too short.
        long now = System.currentTimeMillis();
        if (isNavigationKeyPressed(event.getKeyCode()) && isInputIgnoreRequired(now, mLastKeyDownTime)) {
            return true;
        }
        // Every event that gets through, up or down, resets the timestamp. Navigation keys
        // swallowed above do not extend the ignore window.
        mLastKeyDownTime = now;
        return super.dispatchKeyEvent(event);
    }
}
