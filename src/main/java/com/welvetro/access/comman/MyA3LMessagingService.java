/*
 * Handles incoming push messages and sends each data payload down one path. An account-lock
 * payload sends the user to login on the main thread. Subscription titles raise a package-only
 * broadcast, and "epg_updated" is dropped. "Channel_Detail" refetches one channel on a background
 * thread, rewrites its stored row and stream entries through saveStreamData, then broadcasts an
 * EPG change. A payload carrying "eventFlags" is parsed as an emergency alert and shown, or not,
 * by its flags. Any other payload becomes a generic dialog with a notification sound.
 */
package com.welvetro.access.comman;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.amazon.A3L.messaging.A3LMessagingService;
import com.amazon.A3L.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.welvetro.access.R;
import com.welvetro.access.activities.DialogActivity;
import com.welvetro.access.activities.EmergencyAlertDialogActivity;
import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.database.DbManager;
import com.welvetro.access.model.EmergencyAlertHelper;
import com.welvetro.access.model.epg.ChannelDataModel;
import com.welvetro.access.model.epg.ChannelInfoModel;
import com.welvetro.access.model.epg.StreamDataModel;
import com.welvetro.access.network.APIClient;
import com.welvetro.access.network.APIInterface;
import com.welvetro.access.preference.AppPreferences;
import com.welvetro.access.utils.EAS_SI_NotificationHandler;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

/**
 * The static saveStreamData is shared with fetchUpdatedChannelInfo; the other methods act on the
 * Context handed in by each callback.
 */
public class MyA3LMessagingService extends A3LMessagingService {

    /**
     * Gathers the HLS, MPEG, Smooth Streaming and other stream groups for one channel. It stamps
     * each entry with the channel id and the active generation, keeps the entries that
     * isNewStreamData finds not yet stored, and writes them in one batch. Entries are changed in
     * place.
     */
    public static void saveStreamData(ChannelInfoModel.ResponseObject responseObject) {
        // The DbManager singleton is used for the generation lookup, the per-entry existence check
        // and the final batch write.
        DbManager dbManager = DbManager.getInstance();
        ArrayList<StreamDataModel> streamDataList = new ArrayList<>();

        // With no stream groups at all, nothing is written and existing rows stay as they are.
        if (responseObject.getStreamDataAll() != null) {
            List<StreamDataModel> streamData = new ArrayList<>();
            if (responseObject.getStreamDataAll().getHlsStreamData() != null) {
                streamData = responseObject.getStreamDataAll().getHlsStreamData();
                for (StreamDataModel stream : streamData) {
                    stream.setChannel_id(responseObject.getChannelId());
                    // The active generation is read again for each entry, so every entry gets
                    // whatever value the database reports at that moment.
                    stream.setGenerationId(dbManager.getActiveGeneration());
                    // Mode and format are upper-cased in place before the check, so a null mode or
                    // format throws here; fetchUpdatedChannelInfo catches and logs that.
                    stream.setStream_mode(stream.getStream_mode().toUpperCase());
                    stream.setStream_format(stream.getStream_format().toUpperCase());
                    // The check runs against stored rows only, because nothing is written until
                    // the end, so entries earlier in this same batch are not seen by it.
                    if (dbManager.isNewStreamData(responseObject.getChannelId(), stream.getStream_mode().toUpperCase(), stream.getStream_format().toUpperCase())) {
                        streamDataList.add(stream);
                    }
                }
            }
            if (responseObject.getStreamDataAll().getMpegStreamData() != null) {
                streamData = responseObject.getStreamDataAll().getMpegStreamData();
                for (StreamDataModel stream : streamData) {
                    stream.setChannel_id(responseObject.getChannelId());
                    stream.setGenerationId(dbManager.getActiveGeneration());
                    stream.setStream_mode(stream.getStream_mode().toUpperCase());
                    stream.setStream_format(stream.getStream_format().toUpperCase());
                    if (dbManager.isNewStreamData(responseObject.getChannelId(), stream.getStream_mode().toUpperCase(), stream.getStream_format().toUpperCase())) {
                        streamDataList.add(stream);
                    }
                }
            }
            if (responseObject.getStreamDataAll().getSmoothStreamStreamData() != null) {
                streamData = responseObject.getStreamDataAll().getSmoothStreamStreamData();
                for (StreamDataModel stream : streamData) {
                    stream.setChannel_id(responseObject.getChannelId());
                    stream.setGenerationId(dbManager.getActiveGeneration());
                    stream.setStream_mode(stream.getStream_mode().toUpperCase());
                    stream.setStream_format(stream.getStream_format().toUpperCase());
                    if (dbManager.isNewStreamData(responseObject.getChannelId(), stream.getStream_mode().toUpperCase(), stream.getStream_format().toUpperCase())) {
                        streamDataList.add(stream);
                    }
                }
            }
            if (responseObject.getStreamDataAll().getOtherStreamData() != null) {
                streamData = responseObject.getStreamDataAll().getOtherStreamData();
                for (StreamDataModel stream : streamData) {
                    stream.setChannel_id(responseObject.getChannelId());
                    stream.setGenerationId(dbManager.getActiveGeneration());
                    stream.setStream_mode(stream.getStream_mode().toUpperCase());
                    stream.setStream_format(stream.getStream_format().toUpperCase());
                    if (dbManager.isNewStreamData(responseObject.getChannelId(), stream.getStream_mode().toUpperCase(), stream.getStream_format().toUpperCase())) {
                        streamDataList.add(stream);
                    }
                }
            }
            // An empty list skips the write; for example, three HLS entries that all already exist
            // give size 0 and no call.
            if (streamDataList.size() > 0) {
                Logger.e("Added Stream data=>" + streamDataList.size() + " for channel Id= " + responseObject.getChannelId());
                dbManager.addStreamData(streamDataList);
            }
        }
    }

    /**
     * Token refreshes are ignored; nothing is stored or sent anywhere.
     */
    @Override
    public void onNewToken(Context context, String s) { }

    /**
     * Routes one message: optional early exits, then title-based routing, then either
     * emergency-alert handling or a generic dialog. Every path that handles a message returns, so
     * at most one action runs per message.
     */
    @Override
    public void onMessageReceived(Context context, RemoteMessage message) {
        try {
            Logger.e("MessageReceived data ->" + message.getData());
        } catch (Exception e) {
            Logger.e(e);
        }
        if (message == null)
            return;
        // When loadPrefs reports 0, every message is dropped before any parsing.
        if (AppPreferences.loadPrefs(context) == 0) {
            return;
        }
        // Messages whose data map is empty, such as notification-only ones, cause no action.
        if (!message.getData().isEmpty()) {
            // Each data payload is also reported as a non-fatal exception, which records its full
            // content.
            ExceptionHandler.recordException(new Exception("Notification received -> " + message.getData()));
            JSONObject json1;
            try {
                // The data map becomes a JSON object whose values are the raw strings, so nested
                // fields such as "values" or "body" must be parsed again.
                json1 = new JSONObject(message.getData());
                try {
                    // "values" holds a JSON string; an "action" of account_locked, in any case,
                    // triggers the lock path.
                    if (json1.has("values")) {
                        String values = json1.getString("values");
                        JSONObject data = new JSONObject(values);
                        String action = data.optString("action");
                        if(action.equalsIgnoreCase("account_locked")){
                            try {
                                accountSuspendedNotification(context,json1);
                            } catch (JSONException e) {
                                Logger.e(e);
                            }
                            // This return sits outside the inner catch, so a matched lock action
                            // ends handling even when the lock call threw.
                            return;
                        }
                    }
                }catch (JSONException e) {
                    Logger.e(e);
                }
                try {
                    // Second lock signal: a message with a title whose body equals "Account
                    // Locked", in any case. Here a JSONException from the lock call falls through
                    // to the routing below.
                    if (json1.has("title")) {
                        String body = json1.optString("body", "");
                        if(body.equalsIgnoreCase("Account Locked")){
                            try {
                                accountSuspendedNotification(context,json1);
                                return;
                            } catch (JSONException e) {
                                Logger.e(e);
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.e(e);
                }
                String msg = "";
                if (json1.has("title")) {
                    try {
                        // Title routing is case-insensitive; a title matching none of these falls
                        // through to the dialog or alert handling.
                        if (json1.getString("title").equalsIgnoreCase("Subscription_Canceled") || json1.getString("title").equalsIgnoreCase("Subscription_Added")) {
                            Logger.e("Subscription is changed");
                            // setPackage limits delivery of the broadcast to receivers in this
                            // app.
                            context.sendBroadcast(new Intent("com.welvetro.access.subscription_changed").setPackage(context.getPackageName()));
                            return;
                        }else if(json1.getString("title").equalsIgnoreCase("epg_updated")){
                            return;
                        }else if(json1.getString("title").equalsIgnoreCase("Channel_Detail")){
                            try{
                                JSONObject j = new JSONObject(json1.getString("body"));
                                // The body is JSON carrying an int channel_id; a missing one
                                // yields "0", which fetchUpdatedChannelInfo treats as no channel.
                                // For example, {"channel_id":42} gives "42".
                                String channel_id = ""+j.optInt("channel_id", 0);
                                fetchUpdatedChannelInfo(context, channel_id);
                            }catch (Exception e){
                                Logger.e(e);
                                ExceptionHandler.recordException(e);
                            }
                            return;
                        }
                    } catch (Exception e) {
                        // A failure while reading the title ends handling without showing
                        // anything.
                        Logger.e(e);
                        return;
                    }
                }
                // The dialog gets the whole payload as a JSON string, not only the body.
                msg = json1.toString();
                Logger.e("Show Dialog ==>" + msg);
                String title = "";
                try {
                    // The alert title comes from the notification part and stays empty when there
                    // is none.
                    if (message.getNotification() != null) {
                        title = message.getNotification().getTitle();
                        Logger.e("Notification  ==>" + title);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                // An alert needs "audio_urls", "timing" and "translation" as JSON strings. If any
                // is missing or malformed, the parse throws into the outer catch and no alert is
                // shown.
                if (message.getData().containsKey("eventFlags")) {

                    // Get eventFlags value
                    String eventFlags = message.getData().get("eventFlags");
                    Logger.e("Event Flags => " + eventFlags);

                    JSONObject jsonEventFlags = new JSONObject(eventFlags);
                    // Each flag defaults to false when absent or not a boolean.
                    boolean I_flag = jsonEventFlags.optBoolean("I_flag", false);
                    boolean SW_flag = jsonEventFlags.optBoolean("SW_flag", false);
                    boolean SI_flag = jsonEventFlags.optBoolean("SI_flag", false);

                    Logger.e("======================== Parse ======================");
                    Logger.e("I_flag=" + I_flag + ", SW_flag=" + SW_flag + ", SI_flag=" + SI_flag);
                    Logger.e("========================  ======================");
                    // Get audio_urls value
                    String audioUrls = message.getData().get("audio_urls");
                    Logger.e("audio_urls => " + audioUrls);
                    Logger.e("======================== Parse ======================");

                    JSONObject jsonAudioUrls = new JSONObject(audioUrls);
                    String File_URL = jsonAudioUrls.getString("file");
                    Logger.e("file => " + File_URL);
                    Logger.e("========================  ======================");
                    // parse timings-------------------
                    String timing = message.getData().get("timing");
                    Logger.e("timings => " + timing);
                    JSONObject jsonTimings = new JSONObject(timing);
                    String StartTime = jsonTimings.getString("startTime");
                    String EndTime = jsonTimings.getString("endTime");
                    String Duration = jsonTimings.getString("duration");
                    String GMT_START_TIME_STR = jsonTimings.getString("gmtStartTimeStr");
                    Logger.e("======================== Parse ======================");
                    Logger.e("StartTime:" + StartTime + "\n" + "EndTime:" + EndTime + "\n" + "Duration:" + Duration + "\n" + "GMT_START_TIME_STR:" + GMT_START_TIME_STR);
                    Logger.e("========================  ======================");
                    // Extract the 'message' + 'translations' field Object
                    String mess = message.getData().get("message");
                    Logger.e("message= " + mess);
                    String translations = message.getData().get("translation");
                    // Here the key is the singular "translation"; showEASNotification reads
                    // "translations".
                    JSONObject jsonTranslation = new JSONObject(translations);
                    //---- get text from language

                    try {
                        // A "text" field in the translation replaces the plain "message"; without
                        // one, the original message is kept.
                        String text = jsonTranslation.getString("text");
                        Logger.e("translation = " + text);
                        mess = text;
                        Logger.e("message 1= " + mess);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Get 'alert_type' value
                    String alert_type = message.getData().get("alert_type");
                    Logger.e("alert_type= " + alert_type);
                    EmergencyAlertHelper emergencyAlertHelper = new EmergencyAlertHelper();
                    emergencyAlertHelper.setTitle(title);
                    emergencyAlertHelper.setDescription(mess);
                    emergencyAlertHelper.setType(alert_type);
                    Calendar calendar = Calendar.getInstance();
                    // Times arrive as epoch seconds and go through milliseconds and back, so the
                    // stored values equal the parsed ones: "1700" becomes 1700000 ms, then 1700.
                    // Non-numeric values throw into the outer catch.
                    calendar.setTimeInMillis(Long.parseLong(StartTime) * 1000);
                    emergencyAlertHelper.setStart(calendar.getTimeInMillis() / 1000);
                    calendar.setTimeInMillis(Long.parseLong(EndTime) * 1000);
                    emergencyAlertHelper.setEnd(calendar.getTimeInMillis() / 1000);
                    emergencyAlertHelper.setDuration(Long.parseLong(Duration));
                    Logger.e("Audio File --> " + File_URL);
                    // Flags are checked in priority order. I_flag suppresses the alert entirely,
                    // SW_flag opens the full-screen alert activity, and SI_flag shows the smaller
                    // notice with a 60000 argument. If several are set, only the first one matched
                    // acts.
                    if (I_flag) {
                        Logger.e("Alert I Flag is true");
                        return;
                    }
                    if (SW_flag) {
                        Logger.e("Alert SW Flag is true");

                        context.startActivity(new Intent(context, EmergencyAlertDialogActivity.class)
                                .putExtra("DATA", emergencyAlertHelper.toJSON()).putExtra("duration", emergencyAlertHelper.getDuration()).putExtra("audio_file", File_URL).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        return;
                    }
                    if (SI_flag) {
                        Logger.e("Alert SI Flag is true");
                        EAS_SI_NotificationHandler.show(MyApplication.getCurrentActivity(), mess,  title, 60000);
                    }
                    // Alert payloads always return here, even with no flag set, so they never
                    // reach the generic dialog.
                    return;

                } else {
                    showDialog(context, msg);
                }
            } catch (Exception e) {
                Logger.e(e);
            }

        }

    }


    /**
     * Builds an alert from a payload using a different key scheme: "alert_id", upper-case timing
     * keys, "translations" with a LANG pointer, and audio keys FILE_HEADER or FILE_ALERT. It then
     * opens the same alert activity with the same extras as the SW_flag path.
     */
    public void showEASNotification(Context context, String data, String title) {


        JSONObject jsonObject = null;
        try {

            jsonObject = new JSONObject(data);


            String description = "";

            String title2 = jsonObject.optString("title");
            // When the payload has no title, a fixed alert title is used instead.
            if (title2.isEmpty()) {
                Logger.e("Set static title");
                title2 = "Emergency Alert - Alert";
                try {
                    if (title == null) {
                    } else if (!title.isEmpty()) {
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            String type = "EAS Notification";
            // alert_id and the timing, audio_urls and translations strings are required; any
            // missing one throws a JSONException, which is logged, and nothing is shown.
            String alertId = jsonObject.getString("alert_id");
            JSONObject Timings = new JSONObject(jsonObject.getString("timing"));
            JSONObject AudioURLs = new JSONObject(jsonObject.getString("audio_urls"));
            JSONObject translations = new JSONObject(jsonObject.getString("translations"));
            Logger.e("Show Dialog ==>\nDescription=" + description + "\nTitle=" + title2 + "\nType=" + type + "\nAlertId=" + alertId + "\nTimings" + Timings + "\nAudioUrls" + AudioURLs);

            // parse timings-------------------
            String StartTime = Timings.getString("START_TIME");
            String EndTime = Timings.getString("END_TIME");
            String Duration = Timings.getString("DURATION");
            String GMT_START_TIME_STR = Timings.getString("GMT_START_TIME_STR");
            Logger.e("StartTime:" + StartTime + " EndTime:" + EndTime + " Duration:" + Duration + " GMT_START_TIME_STR:" + GMT_START_TIME_STR);

            try {
                // LANG names the key that holds the text; for example, {"LANG":"en","en":"Storm
                // warning"} gives "Storm warning". If either lookup fails, the description stays
                // empty.
                String lang = translations.getString("LANG");
                String desc = translations.getString(lang);
                Logger.e("translations = lang:" + lang + " description=" + desc);
                description = desc;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String File_URL = "";
            // optString returns an empty string for a missing key, so FILE_ALERT is used only when
            // FILE_HEADER is absent or empty.
            File_URL = AudioURLs.optString("FILE_HEADER");
            if (File_URL.isEmpty()) {
                File_URL = AudioURLs.optString("FILE_ALERT");
            }


            EmergencyAlertHelper emergencyAlertHelper = new EmergencyAlertHelper();
            emergencyAlertHelper.setTitle(title2);
            emergencyAlertHelper.setDescription(description);
            emergencyAlertHelper.setType(type);

            Calendar calendar = Calendar.getInstance();
            // Same seconds round-trip as in onMessageReceived. A non-numeric value throws
            // NumberFormatException, which this JSONException catch does not handle.
            calendar.setTimeInMillis(Long.parseLong(StartTime) * 1000);
            emergencyAlertHelper.setStart(calendar.getTimeInMillis() / 1000);
            calendar.setTimeInMillis(Long.parseLong(EndTime) * 1000);
            emergencyAlertHelper.setEnd(calendar.getTimeInMillis() / 1000);

            emergencyAlertHelper.setDuration(Long.parseLong(Duration));

            Logger.e("Audio File --> " + File_URL);

            // FLAG_ACTIVITY_NEW_TASK is needed because the context here is not an activity.
            context.startActivity(new Intent(context, EmergencyAlertDialogActivity.class)
                    .putExtra("DATA", emergencyAlertHelper.toJSON()).putExtra("duration", emergencyAlertHelper.getDuration()).putExtra("audio_file", File_URL).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites "body" in the caller's JSON object with the localized lock text. The login move
     * is posted to the main looper so it runs on the UI thread whatever thread delivered the
     * message.
     */
    private void accountSuspendedNotification(Context context, JSONObject json) throws JSONException {
        json.put("body", context.getString( R.string.account_locked));
        new Handler(Looper.getMainLooper()).post(() -> {
            MasterActivity.moveToLogin(R.string.account_locked);
        });
    }

    /**
     * Refetches one channel and refreshes local data. Only channels already stored are updated;
     * each update replaces the channel's stream rows and broadcasts ACTION_EPG_CHANGED.
     */
    public void fetchUpdatedChannelInfo(Context context, String id) {
        // The client and service are built before the "0" check, from the stored provision's
        // middleware value.
        APIInterface apiService = APIClient.getClient(AppPreferences.loadProvision(context).getMiddleware()).create(APIInterface.class);
            if (id.equals("0"))
                return;

            // Each call creates its own single-thread executor, so the network call and the
            // database work run off the calling thread.
            Executors.newSingleThreadExecutor().execute(() -> {
                Call<String> call = apiService.fetchUpdatedChannelInfo(AppPreferences.loadToken(context), id);
                APIClient.callAPI(null, call, new APIClient.APICallback() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            // The response is parsed with Gson; a malformed body throws into the
                            // catch below, which records it together with the raw response.
                            ChannelInfoModel channelInfoModel = new Gson().fromJson(new StringReader(response), ChannelInfoModel.class);
                            if (channelInfoModel != null && channelInfoModel.getResponseObject() != null) {
                                for (ChannelInfoModel.ResponseObject responseObject : channelInfoModel.getResponseObject()) {
                                    // Channels not already in the database are skipped; this path
                                    // never inserts new channels.
                                    ChannelDataModel channel = DbManager.getInstance().getChannelFromId(responseObject.getChannelId());
                                    if (channel != null) {
                                        channel.setChannel_number(responseObject.getNumber());
                                        channel.setChannel_name(responseObject.getTitle());
                                        channel.setChannel_id(responseObject.getChannelId());
                                        channel.setEpg_map_id(responseObject.getEpgMapId());
                                        channel.setIcon_url(responseObject.getIconUrl());
                                        channel.setCatchup_mode(responseObject.getCatchupMode());
                                        channel.setFavorite(responseObject.getFavorite());
                                        channel.setSubscribed(responseObject.getSubscribed());
                                        DbManager.getInstance().updateChannels(channel);
                                        // Stream rows are deleted first so the re-save rebuilds
                                        // the channel's stream entries from the response.
                                        DbManager.getInstance().deleteStreamData(responseObject.getChannelId());
                                        try {
                                            // A failure while saving streams is logged and does
                                            // not stop the broadcast, so listeners are notified
                                            // even if stream data is incomplete.
                                            MyA3LMessagingService.saveStreamData(responseObject);
                                        } catch (Exception e) {
                                            Logger.e(e);
                                        }
                                        // One broadcast is sent per updated channel, limited to
                                        // this app's package.
                                        context.sendBroadcast(new Intent("ACTION_EPG_CHANGED").putExtra("result", "success").setPackage(context.getPackageName()));
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Logger.e(e);
                            ExceptionHandler.recordException(new Exception(e + " Response:\n" + response));
                        }
                    }

                    @Override
                    public void onFailure(String error, int responseCode, String message) { }
                });
            });
    }

    /**
     * Plays the notification sound, then opens the dialog activity in a new task with the payload
     * string as "DATA".
     */
    private void showDialog(Context context, String msg1) {
        Logger.e("Show Dialog ==>" + msg1);
        playNotificationSound(context);
        Intent intent = new Intent(context, DialogActivity.class);
        intent.putExtra("DATA", msg1);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void playNotificationSound(Context context) {
        try {
            // Builds an android.resource URI to this package's raw "notification" sound. A null
            // ringtone or a playback error is caught and logged.
            String path = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/raw/" + "notification";
            Uri alarmSound = Uri.parse(path);
            Ringtone toneToPlay = RingtoneManager.getRingtone(context, alarmSound);
            toneToPlay.play();
        } catch (Exception e) {
            Logger.e(e);
        }
    }
}
