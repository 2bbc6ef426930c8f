/*
 * Downloads programme guide data from the provisioned middleware in a WorkManager job and stores
 * it both in the local database and in the Android TV provider. doWork builds a JSON request,
 * posts it synchronously and parses the reply with Gson. On success it hands the model to
 * storeEPG, which writes the rows on its own single-thread executor. A full-day run covers one day
 * starting at the saved "EPG_Start_Date"; a short run sends only a timeshift. storeEPG moves that
 * start date forward one day and enqueues another unique "EPG" request while fewer than seven days
 * separate it from "EPG_base_Date", so successive runs chain until a week is stored. Failures send
 * "ACTION_EPG_CHANGED" and "refreshGuideTiming" broadcasts and return retry so WorkManager
 * reschedules.
 */
package com.welvetro.access.workers;

import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.welvetro.access.R;
import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.comman.ExceptionHandler;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.database.DbManager;
import com.welvetro.access.model.epg.ChannelDataModel;
import com.welvetro.access.model.epg.ChannelEvent;
import com.welvetro.access.model.epg.EPGModel;
import com.welvetro.access.network.APIClient;
import com.welvetro.access.network.APIInterface;
import com.welvetro.access.preference.AppPreferences;
import com.welvetro.access.utils.MyTvInputService;

import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * doWork runs on WorkManager's background thread, which is why the Retrofit call below can use the
 * blocking execute().
 */
public class FetchEPGWorker extends Worker {
    private Context mContext;
    /**
     * Set from the "is4hoursEPG" input flag. When true, the request carries only timeshift "0" and
     * storeEPG leaves the start date unchanged. The follow-up requests that storeEPG enqueues
     * carry no input data, so they always run with false.
     */
    private boolean is4hoursEPG;
    /**
     * Number of days added to the start date to form end_date: a start of day D gives the range D
     * to D+1.
     */
    private final int EPG_DATA_DAY_COUNT = 1;

    /**
     * Reads the default shared preferences with "" as the fallback, so a missing key comes back
     * empty rather than null.
     */
    public String getPrefs(Context context, String key){
        SharedPreferences preferences;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(key, "");
    }

    public FetchEPGWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        mContext = context;
        is4hoursEPG = false;

        // Only the input data decides the flag; the false assignment above is overwritten here.
        is4hoursEPG = params.getInputData().getBoolean("is4hoursEPG",false);

        Logger.epg("EPG Data Download process started "+getId());

    }

    @Override
    public void onStopped() {
        super.onStopped();
        Logger.epg("EPG Data Download process stopped "+getId());
    }

    @NonNull
    @Override
    public Result doWork() {
        // Prefix shared by every failure log and recorded exception in this method.
        final String FETCH_ERROR_MSG = "EPG Data facing issues ";
        String token = getPrefs(mContext,"LOGIN_TOKEN");
        if(token==null)
        {
            Logger.e("Token is null so EPG API is not executed.");
            // A missing token ends with success rather than retry, so WorkManager does not
            // reschedule this request; a new run has to be enqueued elsewhere.
            return Result.success();
        }
        else if(token.isEmpty())
        {
            Logger.e("Token is empty so EPG API is not executed.");
            return Result.success();
        }

        // The client's base comes from the middleware of the saved provision, so the provision
        // must already be stored before this worker runs.
        APIInterface apiService = APIClient.getEPGHttpClient(AppPreferences.loadProvision(mContext).getMiddleware()).create(APIInterface.class);
        JSONObject input_data = new JSONObject();
        String finalRes=null;
        try {

            // The short initial fetch sends no date fields; the server gets only the timeshift
            // value.
            if(is4hoursEPG) {
                input_data.put("timeshift", "0");

            }
            else
            {
                // Dates are formatted in the device's default time zone. Calendar.DATE addition
                // rolls over month and year ends, so the last day of a month yields the first of
                // the next.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(AppPreferences.getLong(mContext,"EPG_Start_Date"));
                String date = df.format(calendar.getTime());
                calendar.add(Calendar.DATE, EPG_DATA_DAY_COUNT);
                String endDate = df.format(calendar.getTime());
                input_data.put("start_date",date);
                input_data.put("end_date",endDate);

            }
            // Channel numbers already in the local database limit the response to those channels.
            JSONArray arrChannelCodes = DbManager.getInstance().getChannelList();

            // Without any known channels only the initial short window is requested
            if(arrChannelCodes.length()==0)
                input_data.put("timeshift", "0");
            // The array is sent even when empty; in that case the timeshift key set just above is
            // also present.
            input_data.put("channel_number", arrChannelCodes);

            // The log branch keys on timeshift, not on is4hoursEPG, so a full-day request with no
            // channels logs as the initial fetch even though it also carries dates.
            if(input_data.has("timeshift"))
                Logger.epg("Initial EPG fetch started for 2 hours");
            else
                Logger.epg("EPG downloaded for start_date="+input_data.getString("start_date")+" end_date="+input_data.getString("end_date"));

            input_data.put("device_timezone",MasterActivity.getCurrentTimezoneOffset());

            Call<String> call;
            // The token goes in as its own call parameter and the JSON body is sent as UTF-8.
            call = apiService.getEPG(token,
                    RequestBody.create(input_data.toString(), MediaType.parse("application/json; charset=utf-8"))
            );
            Response<String> response = call.execute();
            // A stop requested during the network call discards the response and returns failure,
            // which WorkManager does not retry.
            if(isStopped())
            {
                Logger.epg("FetchEPGWorker is cancelled "+getId());
                return Result.failure();
            }
            else
            {
                Logger.epg("EPG Response Received "+getId());
            }
            // A non-2xx code or missing body skips to the else branch and then to the retry at the
            // end of the method.
            if(response.isSuccessful() && response.body()!=null) {

                String strResult = response.body();
                finalRes = strResult;
                Gson gson = new Gson();
                Reader reader = new StringReader(strResult);
                // Gson returns null for an empty body, which the null branch below handles as a
                // failed download.
                EPGModel epgModel = gson.fromJson(reader, EPGModel.class);

                // A reply that parses to nothing is reported to crash reporting with the request
                // and raw reply. It also ends the guide refresh and is retried.
                if(epgModel==null) {

                    FirebaseCrashlytics.getInstance().setCustomKey("SubscribedPackageCount", MasterActivity.countSubscribedPackages());
                    ExceptionHandler.recordException(new Exception("EPG Downloading facing issues \nURL=" + AppPreferences.loadProvision(getApplicationContext()).getMiddleware() + "/apiv2/channels/epg_list_by_channels\nInput_data=" + input_data + " res:" + finalRes));
                    Logger.epg(FETCH_ERROR_MSG+strResult);
                    // The fail broadcast goes out only while "isNotifyEPGDownloadComplete" is set.
                    // storeEPG clears that flag once a full day has been stored. setPackage keeps
                    // both broadcasts inside this app.
                    if(AppPreferences.getBoolean(mContext,"isNotifyEPGDownloadComplete"))
                    {
                        mContext.sendBroadcast(new Intent("ACTION_EPG_CHANGED")
                                .putExtra("result","fail")
                                .putExtra("message",strResult)
                                .putExtra("response",finalRes)
                                .setPackage(mContext.getPackageName()));
                    }

                    mContext.sendBroadcast(new Intent("refreshGuideTiming")
                            .putExtra("error",strResult)
                            .putExtra("response",finalRes)
                            .setPackage(mContext.getPackageName()));
                    return Result.retry();

                }
                // This is the status field inside the JSON body, separate from the HTTP code
                // checked above; any value other than 200 is treated like a failed download.
                if(epgModel.getStatusCode()!=200){
                    FirebaseCrashlytics.getInstance().setCustomKey("SubscribedPackageCount", MasterActivity.countSubscribedPackages());
                    ExceptionHandler.recordException(new Exception("EPG Downloading facing issues \nURL=" + AppPreferences.loadProvision(getApplicationContext()).getMiddleware() + "/apiv2/channels/epg_list_by_channels\nDeviceId=" + MasterActivity.getDeviceID() + "\nJSON=" + input_data.toString() + " res:" + finalRes));
                    if(AppPreferences.getBoolean(mContext,"isNotifyEPGDownloadComplete"))
                    {
                        mContext.sendBroadcast(new Intent("ACTION_EPG_CHANGED")
                                .putExtra("result","fail")
                                .putExtra("message",epgModel.getExtraData())
                                .putExtra("response",finalRes)
                                .setPackage(mContext.getPackageName()));
                    }
                    mContext.sendBroadcast(new Intent("refreshGuideTiming")
                            .putExtra("error",epgModel.getExtraData())
                            .putExtra("response",finalRes)
                            .setPackage(mContext.getPackageName()));
                    return Result.retry();
                }

                // Only when no version has been saved yet are the versions and sync time written
                // here, on the first successful reply. storeEPG writes them again once the week is
                // complete.
                String savedEPGVersion = AppPreferences.getPrefs(mContext, "EPG_VERSION_PREF");
                if(savedEPGVersion.isEmpty())
                {
                    Logger.epg("Updating EPG Version");
                    List<EPGModel.ResponseObjectExtra> responseObjectExtras = epgModel.getResponse_object_extra();
                    if (responseObjectExtras != null && !responseObjectExtras.isEmpty()) {
                        EPGModel.ResponseObjectExtra responseObjectExtra = responseObjectExtras.get(0);
                        if (responseObjectExtra.getEpgVersion() != null) {
                            // Only the first extra entry is read, and each version is saved only
                            // when present.
                            SharedPreferences sharedPreferences = MasterActivity.getDefaultPreferences(mContext);
                            sharedPreferences.edit().putString("EPG_VERSION_PREF", responseObjectExtra.getEpgVersion()).apply();
                            Logger.epg("EPG Data downloaded for EPG Version " + responseObjectExtra.getEpgVersion());

                        }
                        if (responseObjectExtra.getChannel_version() != null) {
                            SharedPreferences sharedPreferences = MasterActivity.getDefaultPreferences(mContext);
                            sharedPreferences.edit().putString("CHANNEL_VERSION_PREF", responseObjectExtra.getChannel_version()).apply();
                            Logger.epg("EPG Data downloaded for Channel Version " + responseObjectExtra.getChannel_version());
                        }

                    }

                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM, yyyy - hh:mma", Locale.ENGLISH);
                    // The sync time is stored as display text, with the zone ID saved beside it.
                    AppPreferences.savePrefs(mContext, "EPGLastSyncTimeShow",simpleDateFormat.format(Calendar.getInstance().getTimeInMillis()));
                    AppPreferences.savePrefs(mContext,"EPGLastSyncTimeZone",Calendar.getInstance().getTimeZone().getID());
                    AppPreferences.savePrefs(mContext,"isEPGDataRemoved",false);
                }

                // storeEPG only queues the database and provider work and returns at once, so
                // success is reported before any row is written. Failures during storing do not
                // change this Result.
                storeEPG(epgModel, is4hoursEPG);
                return Result.success();
            }
            else
            {
                Logger.epg(FETCH_ERROR_MSG+response.code()+" body="+response.body());
            }
        }
        catch (Exception e)
        {
            // Any exception here, whether from JSON building, I/O or parsing, is logged and
            // recorded, and control falls through to retry.
            e.printStackTrace();
            Logger.epg(FETCH_ERROR_MSG+e);
            ExceptionHandler.recordException(new Exception(FETCH_ERROR_MSG+e+"\nURL="+ AppPreferences.loadProvision(getApplicationContext()).getMiddleware()+"/apiv2/channels/epg_list_by_channels"
                    +"\nDeviceId="+MasterActivity.getDeviceID()
                    +"\nJSON="+input_data.toString()));
        }


        // Reached after an exception or an unsuccessful HTTP response; WorkManager reschedules
        // using the request's backoff policy.
        return Result.retry();
    }

    /**
     * Writes the app launcher icon as a full-quality PNG to the TV provider logo URI for the given
     * channel row; try-with-resources closes the stream, and errors are only printed.
     */
    private void setChannelLogo(Context context, long channelUri) {

        Uri uri = TvContract.buildChannelLogoUri(channelUri);
        try (OutputStream os = context.getContentResolver().openOutputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Base URL: the "image_cdn" preference first, then the middleware CDN. When neither is set, a
     * fixed address is returned at once. With an empty epg map id, an absolute icon_url is used as
     * is and a relative one is appended to the base. Otherwise the path is built from the map id:
     * base "B" and id "42" give "B/channel_logos/42.png". The map id must be non-null, as isEmpty
     * is called on it.
     */
    public String getChannelLogoUrl(ChannelDataModel channelDataModel){
        String image_cdn = AppPreferences.getPrefs(mContext, "image_cdn");
        if(image_cdn.isEmpty())
            image_cdn = AppPreferences.getMiddleWareCDN(mContext, "");
        if(image_cdn==null || image_cdn.isEmpty())
            return "https://control.provider.example";

        if(channelDataModel.getEpg_map_id().isEmpty())
        {
            String url = channelDataModel.getIcon_url();
            if(url.startsWith("http://") || url.startsWith("https://")){
                return url;
            }
            return image_cdn+channelDataModel.getIcon_url();
        }
        else
            return image_cdn+"/channel_logos/"+channelDataModel.getEpg_map_id()+".png";
    }


    /**
     * Returns the id of this input's TV provider channel row with the same display number, and
     * inserts a new row only when none exists. It returns -1 when the channel is not in the local
     * database or the insert fails.
     */
    public long getProviderChannelId(int channelId)
    {
        long recordId = -1;
        // Returns -1 without touching the provider when the download id has no local channel.
        ChannelDataModel channel = DbManager.getInstance().getChannelFromDownloadId(channelId);
        if(channel == null)  return recordId;
        ContentValues values = new ContentValues();
        try {
            // The input ID ties rows to this package's MyTvInputService, and the query below is
            // limited to that input's channels.
            String inputId = TvContract.buildInputId(new ComponentName(mContext.getPackageName(),
                    MyTvInputService.class.getCanonicalName()));

            // The match is on display number only. If several rows share a number, the first one
            // the cursor returns is used.
            try (Cursor cursor = mContext.getContentResolver().query(TvContract.buildChannelsUriForInput(inputId),
                    new String[]{TvContract.Channels._ID}, TvContract.Channels.COLUMN_DISPLAY_NUMBER + "=?",
                    new String[]{String.valueOf(channel.getChannel_number())}, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getLong(0);
                }
            }

            // The display number written here is the value the query above matches on, so the next
            // call finds this row instead of inserting another.
            values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, channel.getChannel_name());
            values.put(TvContract.Channels.COLUMN_DISPLAY_NUMBER, channel.getChannel_number());
            values.put(TvContract.Channels.COLUMN_SEARCHABLE, 1);


            values.put(TvContract.Channels.COLUMN_INPUT_ID, inputId);
            values.put(TvContract.Channels.COLUMN_TYPE, TvContract.Channels.TYPE_OTHER);

            // The app link URI embeds the channel's epg map id, so opening the channel from the
            // system UI routes back into this app.
            values.put(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI,
                    "yondoo://live/"+channel.getEpg_map_id()+

                            "#Intent;scheme=yondoo;package=com.welvetro.access;end");

            // ContentUris.parseId takes the new row's ID from the last segment of the returned
            // URI.
            Uri channelURI = mContext.getContentResolver().insert(TvContract.Channels.CONTENT_URI, values);
            if (channelURI != null) {
                recordId = ContentUris.parseId(channelURI);
                return recordId;
            }
        }catch (Exception e){
            e.printStackTrace();
            ExceptionHandler.recordException(e);
        }


        // Reached after an exception or a null insert result; callers treat -1 as "skip provider
        // programmes".
        return -1;

    }

    /**
     * Same logo write as setChannelLogo, but on the worker's own context and with errors logged
     * under the "TV" tag.
     */
    private void insertLogo(long channelId) {
        try {
            Uri channelLogoUri = TvContract.buildChannelLogoUri(channelId);
            OutputStream outputStream = mContext.getContentResolver().openOutputStream(channelLogoUri);
            Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_launcher);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.close();
        } catch (Exception e) {
            Log.e("TV", "Error adding channel logo", e);
        }
    }


    private void storeEPG(EPGModel epgModel, boolean is4HoursEPGDownloaded)
    {

        // Each call creates a new single-thread executor, so everything in this lambda runs after
        // doWork has already returned its Result.
        Executor executor = Executors.newSingleThreadExecutor();
        executor.execute(()->{


            DbManager dbManager = DbManager.getInstance();

            int count = 0;

            // One operation list is shared by all channels, so a single batch can hold programmes
            // from several channels.
            ArrayList<ContentProviderOperation> operations = new ArrayList<>(50);
            for (EPGModel.ChannelEPGData channelEPGData : epgModel.getChannelEPGData())
            {

                try {

                    List<ChannelEvent> channelEventList = new ArrayList<>();
                    // The generation ID is read again for every channel and stamped on each of its
                    // events.
                    final long downloadGenerationId = DbManager.getInstance().getDownloadGeneration();
                    // A -1 result still lets the channel's events reach the local database; only
                    // the provider programme rows are skipped, by the continue below.
                    long providerChannelId = getProviderChannelId(channelEPGData.getChannel_id());

                    for (ChannelEvent channelEvent : channelEPGData.getChannelEvents())
                    {
                        channelEvent.channelNumber = (channelEPGData.getChannel_number());
                        channelEvent.channelId = (channelEPGData.getChannel_id());
                        channelEvent.generationId = (downloadGenerationId);
                        // toEventMaster runs before the event is added to the list that addEvents
                        // receives.
                        channelEvent.toEventMaster();
                        channelEventList.add(channelEvent);

                        if(providerChannelId == -1)
                            continue;



                        ContentValues values = new ContentValues();

                        try {
                            values.put(TvContract.Programs.COLUMN_CHANNEL_ID, providerChannelId);
                            values.put(TvContract.Programs.COLUMN_TITLE, channelEvent.getTitle());
                            values.put(TvContract.Programs.COLUMN_SHORT_DESCRIPTION, channelEvent.getDescription());

                            values.put(TvContract.Programs.COLUMN_SEARCHABLE, 1);

                            // Start and end times are first converted from the programme strings.
                            // If conversion throws, the raw start or end value is stored instead.
                            try {
                                values.put(TvContract.Programs.COLUMN_START_TIME_UTC_MILLIS, ChannelEvent.toUtcMillis(channelEvent.getProgramstart()));
                            }catch (Exception e){
                                values.put(TvContract.Programs.COLUMN_START_TIME_UTC_MILLIS, channelEvent.getStart());
                            }
                            try {
                                values.put(TvContract.Programs.COLUMN_END_TIME_UTC_MILLIS, ChannelEvent.toUtcMillis(channelEvent.getProgramend()));
                            }catch (Exception e){
                                values.put(TvContract.Programs.COLUMN_END_TIME_UTC_MILLIS, channelEvent.getEnd());
                            }

                            // Add the record to the list of operations
                            operations.add(ContentProviderOperation.newInsert(TvContract.Programs.CONTENT_URI)
                                    .withValues(values)
                                    .build());

                            // Perform batch operation after a certain number of records
                            if (operations.size() >= 50) {
                                // The finally block clears the list even when applyBatch throws. A
                                // failed batch of up to 50 programmes is dropped, and the
                                // exception is recorded with the current event's values.
                                try {
                                    mContext.getContentResolver().applyBatch(TvContract.AUTHORITY, operations);
                                } finally {
                                    operations.clear(); // Clear the list for the next batch
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            ExceptionHandler.recordException(new Exception(values + " " + e));
                            ExceptionHandler.recordException(e);
                        }
                    }
                    // Events are saved per channel after its loop. An exception here or from the
                    // event list moves to the outer catch, and the remaining channels still run.
                    dbManager.addEvents(channelEventList);
                    count += channelEventList.size();
                }catch (Exception e){
                    Logger.e(e);
                    ExceptionHandler.recordException(e);
                }
            }
            // The last partial batch of programmes goes to the provider too.
            try {
                if (!operations.isEmpty()) {
                    // Failures of the final batch are only logged; the local events are already
                    // stored.
                    mContext.getContentResolver().applyBatch(TvContract.AUTHORITY, operations);
                }
            } catch (Exception e) {
                Logger.e(e);
            }


            Calendar calendar = Calendar.getInstance();
            Calendar epgBaseDate = Calendar.getInstance();
            // The base date marks day zero of the week-long download, and the start date is the
            // next day to fetch.
            epgBaseDate.setTimeInMillis(AppPreferences.getLong(mContext,"EPG_base_Date"));
            calendar.setTimeInMillis(AppPreferences.getLong(mContext,"EPG_Start_Date"));
            SimpleDateFormat statsDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
            Logger.e("EPG Base Time =>" + statsDateFormat.format(epgBaseDate.getTimeInMillis()));
            // Only full-day runs advance the start date, so a short run leaves the next request at
            // the same day.
            if(!is4HoursEPGDownloaded) {
                calendar.add(Calendar.DATE, 1);
                AppPreferences.savePrefs(mContext,"EPG_Start_Date", calendar.getTimeInMillis());
            }
            // Both calendars are reduced to midnight before subtracting, so the time of day does
            // not affect the count. With base B: after the first full-day run, start is B+1 and
            // diffInDays is 1; after the seventh it is B+7 and 7, which ends the chain.
            int diffInDays = (int)TimeUnit.DAYS.convert((MasterActivity.resetToMidnight(calendar) - MasterActivity.resetToMidnight(epgBaseDate)), TimeUnit.MILLISECONDS);
            Logger.epg("EPG Base Time =>" + statsDateFormat.format(epgBaseDate.getTimeInMillis())+" dayDifference="+diffInDays);
            if(AppPreferences.getBoolean(mContext,"isNotifyEPGDownloadComplete"))
            {
                Long downloadGeneration = DbManager.getInstance().getDownloadGeneration();
                Logger.e("EPG_SYNC => IS_NOTIFY_EPG_DOWNLOAD_COMPLETE > True downloadingGeneration="+downloadGeneration);
                // Both flags become false as soon as one full day separates start and base. Later
                // runs then stop sending the notify broadcasts gated on
                // "isNotifyEPGDownloadComplete". A short run at the base day gives 0 and keeps
                // them true.
                AppPreferences.savePrefs(mContext,"isSingleDayDataDownloaded", diffInDays < 1);
                AppPreferences.savePrefs(mContext,"isNotifyEPGDownloadComplete", diffInDays < 1);
                // The success broadcast here goes out only for download generation 1.
                if(downloadGeneration==1) {
                    mContext.sendBroadcast(new Intent("ACTION_EPG_CHANGED")
                            .putExtra("result", "success")
                            .putExtra("is4HoursEPGDownloaded", is4HoursEPGDownloaded)
                            .setPackage(mContext.getPackageName()));
                }
            }

            // The guide timing refresh is sent after every stored run, whatever the day count.
            mContext.sendBroadcast(new Intent("refreshGuideTiming")
                    .setPackage(mContext.getPackageName()));

            if(!is4HoursEPGDownloaded)
                Logger.epg("EPG Data Download process completed for "+diffInDays+" days. Total Rows ="+count);
            else
                Logger.epg("EPG Data Downloaded for initial 2 hours. Total Rows="+count);

            // Keep fetching one day at a time until a week of data is stored
            if(diffInDays<7) {

                // The follow-up run needs a connected network and backs off exponentially from 60
                // seconds. REPLACE under the unique name "EPG" means at most one such request is
                // pending, and an existing one is dropped. The return skips the completion steps
                // until the week is reached.
                Constraints constraints = new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build();

                OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(FetchEPGWorker.class)
                        .setConstraints(constraints)
                        .setTraceTag("EPG")
                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 60, TimeUnit.SECONDS)
                        .build();

                WorkManager workManager = WorkManager.getInstance(mContext);
                workManager.enqueueUniqueWork("EPG", ExistingWorkPolicy.REPLACE, workRequest);
                return;
            }
            // From here on the week is complete: the completion flag, versions and sync time are
            // saved, the database is marked complete, and a final success broadcast is sent.
            AppPreferences.savePrefs(mContext,"isEPGDownloaded","Complete");

            List<EPGModel.ResponseObjectExtra> responseObjectExtras = epgModel.getResponse_object_extra();
            if(responseObjectExtras!=null && !responseObjectExtras.isEmpty()){
                EPGModel.ResponseObjectExtra responseObjectExtra = responseObjectExtras.get(0);
                if(responseObjectExtra.getEpgVersion()!=null){
                    SharedPreferences sharedPreferences = MasterActivity.getDefaultPreferences(mContext);
                    sharedPreferences.edit().putString("EPG_VERSION_PREF", responseObjectExtra.getEpgVersion()).apply();
                    Logger.epg("EPG Data downloaded for EPG Version "+responseObjectExtra.getEpgVersion());
                }
                if(responseObjectExtra.getChannel_version()!=null){
                    SharedPreferences sharedPreferences = MasterActivity.getDefaultPreferences(mContext);
                    sharedPreferences.edit().putString("CHANNEL_VERSION_PREF", responseObjectExtra.getChannel_version()).apply();
                    Logger.epg("EPG Data downloaded for Channel Version "+responseObjectExtra.getChannel_version());
                }
            }

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM, yyyy - hh:mma", Locale.ENGLISH);
            AppPreferences.savePrefs(mContext, "EPGLastSyncTimeShow",simpleDateFormat.format(Calendar.getInstance().getTimeInMillis()));
            AppPreferences.savePrefs(mContext,"EPGLastSyncTimeZone",Calendar.getInstance().getTimeZone().getID());
            AppPreferences.savePrefs(mContext,"isEPGDataRemoved",false);

            DbManager.getInstance().updateEPGDownloadComplete();
            Logger.epg("Constants.ACTION_EPG_CHANGED broadcast receiver sent");

            // This broadcast is not gated by the notify flag and always reports a full-day result.
            mContext.sendBroadcast(new Intent("ACTION_EPG_CHANGED")
                    .putExtra("result","success")
                    .putExtra("is4HoursEPGDownloaded", false)
                    .setPackage(mContext.getPackageName()));

            // The flag is saved before the toast is posted, so the toast appears once per
            // installation. It is posted to the main looper because a toast must be shown on the
            // UI thread. The analytics event is logged in the same runnable, and any failure there
            // is only printed.
            boolean isCompleteMessageAlreadyShown = AppPreferences.getBoolean(mContext,"EPG_COMPLETE_TOAST_SHOWN");
            if(!isCompleteMessageAlreadyShown) {
                AppPreferences.savePrefs(mContext,"EPG_COMPLETE_TOAST_SHOWN", true);
                Looper mainLooper = Looper.getMainLooper();
                new Handler(mainLooper).post(() -> {
                    MasterActivity.showToast(mContext, "The EPG guide has been successfully updated.");
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString("event_name", "EPG Downloaded");
                        bundle.putString("click_item", "EPG Downloaded");
                        bundle.putString("ad_platform", MasterActivity.checkAmazonDevice(mContext) ? "Amazon" : "AndroidTV");
                        FirebaseAnalytics.getInstance(mContext).logEvent("Click", bundle);
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                });
            }
            else
            {
                // Later completions record an exception to crash reporting instead of showing the
                // toast again.
                Logger.e(new Exception("The EPG guide has been successfully updated multiple times"));
            }


        });

    }

}
