/*
 * Downloads the channel list from the EPG middleware in a WorkManager job, stores each channel and
 * its stream entries in the local database, and then queues the program-guide download. doWork
 * makes a blocking Retrofit call with the saved login token, parses the JSON body with Gson, and
 * hands a status-200 model to storeChannelList. Other outcomes return retry, and a non-200 or
 * empty model also broadcasts a failure. storeChannelList writes on its own executor thread,
 * stamping channels and streams with the database's current download generation via
 * saveStreamData, and only after that loop enqueues FetchEPGWorker as unique work named "EPG".
 */
package com.welvetro.access.workers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.welvetro.access.comman.ExceptionHandler;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.database.DbManager;
import com.welvetro.access.model.epg.ChannelDataModel;
import com.welvetro.access.model.epg.ChannelModel;
import com.welvetro.access.model.epg.StreamDataModel;
import com.welvetro.access.network.APIClient;
import com.welvetro.access.network.APIInterface;
import com.welvetro.access.preference.AppPreferences;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Response;

public class FetchChannelListWorker extends Worker {
    /**
     * Kept for preference reads, broadcasts and the WorkManager lookup done later on the storage
     * thread.
     */
    private Context mContext;

    public FetchChannelListWorker(Context context, WorkerParameters params) {
        super(context, params);
        mContext = context;
    }

    //save stream data in db
    public static void saveStreamData(ChannelDataModel channelDataModel) {
        // Merges the four stream lists (HLS, MPEG, Smooth Streaming, other) into one batch: each
        // entry is tagged with the channel id and the current generation, its mode and format are
        // upper-cased, and it is kept only when isNewStreamData reports that channel, mode and
        // format combination as new.
        DbManager dbManager = DbManager.getInstance();
        final ArrayList<StreamDataModel> streams = new ArrayList<StreamDataModel>();
        long generationId = dbManager.getDownloadGeneration();
        if (channelDataModel.getStreamDataAll() != null) {

            // A null stream_mode or stream_format throws NullPointerException here;
            // storeChannelList catches it per channel, so none of that channel's collected streams
            // are written.
            if (channelDataModel.getStreamDataAll().getHlsStreamData() != null)
                for (StreamDataModel streamData : channelDataModel.getStreamDataAll().getHlsStreamData()) {
                    streamData.setChannel_id(channelDataModel.getChannel_id());
                    streamData.setStream_mode(streamData.getStream_mode().toUpperCase());
                    streamData.setStream_format(streamData.getStream_format().toUpperCase());
                    streamData.setGenerationId(generationId);
                    if (dbManager.isNewStreamData(channelDataModel.getChannel_id(), streamData.getStream_mode().toUpperCase(), streamData.getStream_format().toUpperCase()))
                        streams.add(streamData);
                }
            if (channelDataModel.getStreamDataAll().getMpegStreamData() != null)
                for (StreamDataModel streamData : channelDataModel.getStreamDataAll().getMpegStreamData()) {
                    streamData.setChannel_id(channelDataModel.getChannel_id());
                    streamData.setStream_mode(streamData.getStream_mode().toUpperCase());
                    streamData.setStream_format(streamData.getStream_format().toUpperCase());
                    streamData.setGenerationId(generationId);
                    if (dbManager.isNewStreamData(channelDataModel.getChannel_id(), streamData.getStream_mode().toUpperCase(), streamData.getStream_format().toUpperCase()))
                        streams.add(streamData);
                }
            if (channelDataModel.getStreamDataAll().getSmoothStreamStreamData() != null)
                for (StreamDataModel streamData : channelDataModel.getStreamDataAll().getSmoothStreamStreamData()) {
                    streamData.setChannel_id(channelDataModel.getChannel_id());
                    streamData.setStream_mode(streamData.getStream_mode().toUpperCase());
                    streamData.setStream_format(streamData.getStream_format().toUpperCase());
                    streamData.setGenerationId(generationId);
                    if (dbManager.isNewStreamData(channelDataModel.getChannel_id(), streamData.getStream_mode().toUpperCase(), streamData.getStream_format().toUpperCase()))
                        streams.add(streamData);
                }
            if (channelDataModel.getStreamDataAll().getOtherStreamData() != null)
                for (StreamDataModel streamData : channelDataModel.getStreamDataAll().getOtherStreamData()) {
                    streamData.setChannel_id(channelDataModel.getChannel_id());
                    streamData.setStream_mode(streamData.getStream_mode().toUpperCase());
                    streamData.setStream_format(streamData.getStream_format().toUpperCase());
                    streamData.setGenerationId(generationId);
                    if (dbManager.isNewStreamData(channelDataModel.getChannel_id(), streamData.getStream_mode().toUpperCase(), streamData.getStream_format().toUpperCase()))
                        streams.add(streamData);
                }

            // One addStreamData call covers the whole channel; an empty batch skips the database
            // write.
            if (streams.size() > 0)
                dbManager.addStreamData(streams);
        }
    }

    /**
     * Returns an empty string when the key is absent, so a missing LOGIN_TOKEN is sent as an empty
     * token rather than null.
     */
    public String getPrefs(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(key, "");
    }

    @NonNull
    @Override
    public Result doWork() {
        Logger.epg("Initial Channel fetch started");
        String middleware = AppPreferences.loadProvision(mContext).getMiddleware();
        APIInterface apiService = APIClient.getEPGHttpClient(middleware).create(APIInterface.class);
        Call<String> call = apiService.getChannelList(getPrefs(mContext, "LOGIN_TOKEN"));
        try {
            // execute blocks, which is allowed because doWork runs on a background thread; a
            // non-2xx status or an empty body goes to the retry branch without any broadcast.
            Response<String> resp = call.execute();
            if (resp.isSuccessful() && resp.body() != null) {
                String response = resp.body();
                try {
                    Gson gson = new Gson();
                    Reader reader = new StringReader(response);
                    ChannelModel channelModel = gson.fromJson(reader, ChannelModel.class);
                    // Checked after parsing so a cancelled job stops before any database write or
                    // follow-up work is queued.
                    if (isStopped()) {
                        Logger.epg("FetchChannelListWorker is cancelled " + getId());
                        return Result.failure();
                    }
                    if (channelModel != null)
                        if (channelModel.getStatusCode() == 200) {
                            // storeChannelList only submits the work to another thread, so success
                            // is returned before the channels are saved.
                            storeChannelList(channelModel);
                            return Result.success();
                        } else {
                            // ACTION_CHANNEL_LIST is sent only when the
                            // isNotifyEPGDownloadComplete flag is set, while refreshGuideTiming is
                            // always sent; both carry the raw response and are limited to this
                            // app's package.
                            if (AppPreferences.getBoolean(mContext, "isNotifyEPGDownloadComplete"))
                                mContext.sendBroadcast(new Intent("ACTION_CHANNEL_LIST").putExtra("result", "fail").putExtra("message", channelModel.getExtraData()).putExtra("response", response).setPackage(mContext.getPackageName()));
                            mContext.sendBroadcast(new Intent("refreshGuideTiming").putExtra("error", channelModel.getExtraData()).putExtra("response", response).setPackage(mContext.getPackageName()));

                            return Result.retry();
                        }

                    else {
                        // Gson yields null for an empty or whitespace-only body, so the message
                        // and error extras are null in this branch.
                        if (AppPreferences.getBoolean(mContext, "isNotifyEPGDownloadComplete"))
                            mContext.sendBroadcast(new Intent("ACTION_CHANNEL_LIST").putExtra("result", "fail").putExtra("message", channelModel != null ? channelModel.getExtraData() : null).putExtra("response", response).setPackage(mContext.getPackageName()));
                        mContext.sendBroadcast(new Intent("refreshGuideTiming").putExtra("error", channelModel != null ? channelModel.getExtraData() : null).putExtra("response", response).setPackage(mContext.getPackageName()));
                        return Result.retry();
                    }
                } catch (Exception e) {
                    // Any parse error or failure while submitting storage is logged and retried,
                    // with no broadcast.
                    Logger.e(e);
                    return Result.retry();
                }
            } else {
                return Result.retry();
            }
        } catch (IOException e) {
            // Network failures from execute are retried.
            Logger.e(e);
            return Result.retry();
        }
    }

    public void storeChannelList(final ChannelModel channelModel) {
        // A fresh single-thread executor per call keeps the database writes off the worker thread,
        // which has already returned.
        Executor executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            DbManager dbManager = DbManager.getInstance();
            // Read once, so every channel and stream in this list gets the same generation id.
            long generationId = dbManager.getDownloadGeneration();
            for (ChannelDataModel channel : channelModel.getChannelDataModel()) {
                channel.generationId = generationId;
                dbManager.addChannel(channel);

                // addChannel and then updateChannels run for each channel, in that order.
                dbManager.updateChannels(channel);

                // Stream errors are caught per channel so one bad channel does not stop the rest
                // of the list or the EPG request below.
                try {
                    saveStreamData(channel);
                } catch (Exception e) {
                    Logger.e(e);
                    ExceptionHandler.recordException(e);
                }
            }
            Logger.epg("Initial Channel fetch completed. Row Count=" + channelModel.getChannelDataModel().size());
            // is4hoursEPG = true is passed to FetchEPGWorker as its input.
            Data input = new Data.Builder().putBoolean("is4hoursEPG", true).build();

            // The EPG job waits for a connected network and, on retry, backs off exponentially
            // starting at 60 seconds.
            OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(FetchEPGWorker.class).setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .setTraceTag("EPG")
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 60, TimeUnit.SECONDS)
                    .setInputData(input)
                    .build();
            // REPLACE cancels any pending or running work named "EPG" and starts this request in
            // its place.
            WorkManager.getInstance(mContext).enqueueUniqueWork("EPG", ExistingWorkPolicy.REPLACE, myWorkRequest);
        });
    }
}
