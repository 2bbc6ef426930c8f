/*
 * Runs a started Android service that keeps three self-repeating checks alive: the user profile
 * and device limit, the EPG and channel versions, and the subscription. A static field holds the
 * single live instance, and a second onCreate marks itself as a duplicate and stops. After each
 * request, whether it succeeds or fails, the check re-arms itself on one shared scheduler with a
 * random delay of several minutes. Each chain runs until the scheduler is shut down in
 * onTaskRemoved or onDestroy. Results reach the UI through package-scoped broadcasts and
 * preferences, and EPG downloads are handed to static helpers on MasterActivity.
 */
package com.welvetro.access.comman;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.gson.Gson;
import com.welvetro.access.R;
import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.model.device.MyDeviceModelData;
import com.welvetro.access.model.device.MyProfileModel;
import com.welvetro.access.model.epg.EPGVersionModel;
import com.welvetro.access.network.APIClient;
import com.welvetro.access.network.APIInterface;
import com.welvetro.access.preference.AppPreferences;

import java.io.Reader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;

public class BackgroundServices extends Service {


    private static BackgroundServices instance = null;
    /**
     * Set by a second onCreate so that the onDestroy caused by its stopSelf does not shut down the
     * first instance's scheduler or clear its instance field; onDestroy resets it after that one
     * use.
     */
    private static boolean isDuplicateInstance = false;
    private Context context = null;
    /**
     * Shared by all three polling chains; each schedule method returns early once this is shut
     * down, which is how the chains end.
     */
    private static ScheduledExecutorService scheduler = null;



    /**
     * Only guards on instance, which is assigned in onCreate; a second start that arrives before
     * that point is handled by the duplicate check in onCreate.
     */
    public static void startService(Context context) {
        if (instance == null) {
            Intent intent = new Intent(context, BackgroundServices.class);
            context.startService(intent);
            Logger.e("BackgroundService started");
        }
    }

    public static BackgroundServices getInstance() {
        return instance;
    }

    /**
     * Calls onDestroy directly, which shuts down the scheduler and clears instance before the
     * service stops itself.
     */
    public static void stopService() {
        if (instance != null) {
            Logger.e("BackgroundService stopped");
            instance.onDestroy();
            instance = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        try {
            // Plain shutdown lets delayed tasks already queued still fire by the JDK's default
            // policy, but their reschedule calls then see isShutdown and stop the chain.
            if(scheduler != null && !scheduler.isTerminated()) {
                scheduler.shutdown();
            }
        }catch (Exception e){
            Logger.e(e);
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // A duplicate creation stops itself before touching the shared static state.
        if (instance != null) {
            isDuplicateInstance = true;
            stopSelf();
            return;
        }
        context = this;

        instance = this;
        // Three threads, one for each of the profile, EPG and subscription chains.
        scheduler = Executors.newScheduledThreadPool(3);
        getProfile();

        Calendar calendar1 = Calendar.getInstance();
        Calendar epgbaseTime = Calendar.getInstance();
        epgbaseTime.setTimeInMillis(AppPreferences.getLong(this,"EPG_base_Date"));

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH);

        Logger.e("BackgroundService created");


        // Both calendars are truncated to midnight before subtracting, and TimeUnit.convert
        // truncates to whole days; for example, a base of 23:00 on the 10th and a time of 01:00 on
        // the 11th give 1, not 0.
        int dayDifference = (int) TimeUnit.DAYS.convert(MasterActivity.resetToMidnight(calendar1) - MasterActivity.resetToMidnight(epgbaseTime), TimeUnit.MILLISECONDS);

        String epgDownloadState = AppPreferences.getPrefs(context,"isEPGDownloaded");
        String currentEPG = AppPreferences.getPrefs(context,"EPG_VERSION_PREF");


        Logger.epg("Background Service: EPG Base Time =>" + dateFormat.format(epgbaseTime.getTimeInMillis()) + " Current Day =>" + dateFormat.format(calendar1.getTimeInMillis()) + " dayDifference=" + dayDifference +"\nEPG Download State=" + epgDownloadState+ " CurrentEPGVersion=" + currentEPG + "|");

        // Complete and at least a day old means check now, and Complete on the same day means wait
        // 6 to 9 minutes. Fetching with a stored version means check now to resume; any other
        // state waits.
        if(epgDownloadState.equalsIgnoreCase("Complete")) {
            if (dayDifference >= 1)
                checkEPGVersion();
            else
                scheduleCheckingEPGVersionAPI();
        }
        else if(epgDownloadState.equalsIgnoreCase("Fetching") && !currentEPG.isEmpty()){
            checkEPGVersion();
        }else{
            scheduleCheckingEPGVersionAPI();
        }
        // The subscription chain starts regardless of which EPG branch ran.
        checkSubscription();
    }

    private void scheduleProfileAPI() {

        if(scheduler.isShutdown()){
            return;
        }
        // Between 3 and 5 minutes, inclusive.
        int delay = getRandomDelay(3, 5);

        Logger.e("Profile Delay=" + delay);
        scheduler.schedule(() -> {
            getProfile();
        }, delay, TimeUnit.MINUTES);

    }

    private void scheduleCheckingEPGVersionAPI() {

        if(scheduler.isShutdown()){
            return;
        }
        // Between 6 and 9 minutes, inclusive; the subscription chain uses the same range.
        int delay = getRandomDelay(6, 9);

        Logger.e("CheckEPGVersion Delay=" + delay);

        scheduler.schedule(() -> {
            checkEPGVersion();
        }, delay, TimeUnit.MINUTES);
    }

    private void scheduleCheckingSubscriptionAPI() {

        if(scheduler.isShutdown()){
            return;
        }
        int delay = getRandomDelay(6, 9);

        Logger.e("CheckSubscription Delay=" + delay);

        scheduler.schedule(() -> {
            checkSubscription();
        }, delay, TimeUnit.MINUTES);
    }

    private int getRandomDelay(int min, int max) {
        Random random = new Random();
        // nextInt(n) returns 0 to n-1, so the range includes both ends: for 6 and 9, nextInt(4)
        // gives 0 to 3, and adding 6 gives 6 to 9.
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * With no stored login username, or if reading it throws, this returns without rescheduling,
     * so the profile chain stays stopped until the next onCreate.
     */
    private void getProfile() {
        Logger.e("BackgroundService -> getProfile()");
        try {
            if (getPrefs("LOGIN_USERNAME").isEmpty()) {
                Logger.e("BackgroundService -> getProfile return");
                return;
            }
        } catch (Exception e) {
            Logger.e(e);
            return;
        }

        // Broadcasts are posted back to the main thread through this handler, while the request
        // itself runs on a new single-thread executor.
        final Handler handler = new Handler(Looper.getMainLooper());
        Executors.newSingleThreadExecutor().execute(() -> {

            APIInterface apiInterface = APIClient.getClient(AppPreferences.loadProvision(BackgroundServices.this).getMiddleware()).create(APIInterface.class);

            Call<String> loginCall = apiInterface.getProfile(getPrefs("LOGIN_TOKEN"),getPrefs("LOGIN_USERNAME"));

            APIClient.callAPI(null, loginCall, new APIClient.APICallback() {
                @Override
                public void onSuccess(String response) {
                    try {
                        Gson gson = new Gson();Reader reader = new StringReader(response);
                        MyProfileModel myDeviceModel = gson.fromJson(reader, MyProfileModel.class);
                        if (myDeviceModel.getStatusCode() == 200) {
                            List<MyProfileModel.UserDatum> userData = null;
                            List<MyDeviceModelData> deviceData = null;
                            // The shared device list is replaced by a new list before it is
                            // filled, so entries from an earlier response are dropped.
                            MasterActivity.myDeviceList = new ArrayList<>();
                            int activeDevices=0;
                            String currentDeviceId=AppPreferences.getUserData(getApplicationContext()).getDeviceId();
                            // Starts true and is cleared only when the current device id is found
                            // among the active, marked device entries below.
                            boolean isLogout=true;
                            // Only the first response object carrying user data is applied
                            for (int i = 0; i < myDeviceModel.getResponseObject().size(); i++) {
                                userData = myDeviceModel.getResponseObject().get(i).getUserData();
                                if(userData == null)
                                    continue;
                                for (MyProfileModel.UserDatum userProfileModel : userData) {
                                    // A locked account broadcasts a message and returns before the
                                    // reschedule at the end of onSuccess, so no further profile
                                    // polls follow.
                                    if (userProfileModel.getAccountLock()) {
                                        handler.post(() -> sendBroadcast(new Intent("com.welvetro.access.maxDeviceReach").putExtra("msg", getString(R.string.account_locked)).setPackage(getPackageName())));
                                        return;
                                    } else
                                        AppPreferences.setUserData(BackgroundServices.this, userProfileModel);
                                }
                                break;
                            }
                            // Uses only the device list of the first response object that has one.
                            for (int i = 0; i < myDeviceModel.getResponseObject().size(); i++) {
                                deviceData = myDeviceModel.getResponseObject().get(i).getDeviceData();
                                if(deviceData == null)
                                    continue;
                                for (MyDeviceModelData myDeviceModelData : deviceData) {
                                    // Only entries whose id contains the literal "YONDOO." are
                                    // counted or added to the device list; active ones raise the
                                    // active count.
                                    if (myDeviceModelData.getDeviceId().contains("YONDOO.")) {
                                        if(myDeviceModelData.getDeviceActive()){
                                            activeDevices++;
                                            if(myDeviceModelData.getDeviceId().equals(currentDeviceId)){
                                                if(isLogout)
                                                    isLogout=false;
                                            }
                                        }

                                        MasterActivity.myDeviceList.add(myDeviceModelData);
                                    }
                                }
                                break;
                            }
                            // Read after the loop above has stored the new user data, so the limit
                            // comes from this response rather than the older stored profile.
                            int maxDevices = AppPreferences.getUserData(getApplicationContext()).getMaxLoginLimit();
                            // Logout takes precedence over the device limit; for example, with a
                            // limit of 2 and three active entries including this device, the
                            // max-device broadcast is sent. Both branches return without
                            // rescheduling.
                            if(isLogout){
                                handler.post(() -> sendBroadcast(new Intent("com.welvetro.access.logout").setPackage(getPackageName())));
                                return;
                            }else if (activeDevices > maxDevices) {
                                    handler.post(() -> sendBroadcast(new Intent("com.welvetro.access.maxDeviceReach").putExtra("msg", getString(R.string.reach_to_max_device)).setPackage(getPackageName())));
                                    return;
                            }
                        } else if (myDeviceModel.getStatusCode() == 703) {
                            handler.post(() ->
                                    sendBroadcast(new Intent("com.welvetro.access.maxDeviceReach").putExtra("msg", getString(R.string.account_locked)).setPackage(getPackageName()))
                            );
                        }
                    }catch (Exception e){
                        Logger.e(e);
                        // The raw response is attached to the recorded exception; control then
                        // falls through to the reschedule.
                        ExceptionHandler.recordException(new Exception(e + " Response:\n" + response));
                    }



                    scheduleProfileAPI();
                }

                @Override
                public void onFailure(String errorMessage, int code, String formattedJson) {

                    // A failed request keeps the chain going with a new random delay.
                    scheduleProfileAPI();
                }
            });

        });
    }

    public String getPrefs(String pref){
        return AppPreferences.getPrefs(this,pref);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.e("BackgroundService -> onDestroy() isDuplicateInstance="+isDuplicateInstance);

        // The duplicate path only clears the flag and leaves the live instance and its scheduler
        // untouched.
        if(isDuplicateInstance){
            isDuplicateInstance = false;
        }else {
            try {
                Logger.e("BackgroundService -> onDestroy() scheduler=" + scheduler);
                if (scheduler != null) {
                    // shutdownNow cancels the pending delayed tasks, so every chain stops at once.
                    scheduler.shutdownNow();
                }
            } catch (Exception e) {
                Logger.e(e);
            }


            instance = null;
            stopSelf();
        }
    }

    /**
     * Delegates the request to MyApplication and re-arms the subscription chain on either outcome.
     */
    public void checkSubscription() {
        Logger.e("BackgroundService -> checkSubscription()");
            ((MyApplication) getApplication()).checkSubscription(new APIClient.APICallback() {
                @Override
                public void onSuccess(String response) {
                    scheduleCheckingSubscriptionAPI();
                }

                @Override
                public void onFailure(String errorMessage, int code, String formattedJson) {
                    scheduleCheckingSubscriptionAPI();
                }
            });
    }





    /**
     * Runs on a new single-thread executor and stores the time of the check before the request is
     * sent.
     */
    public void checkEPGVersion() {
        Logger.e("Checking EPG & Channel version from background service");
        Executors.newSingleThreadExecutor().execute(()->{

            AppPreferences.setLong(context, "LAST_CHECK_TIME_EPG_VERSION_PREF",Calendar.getInstance().getTimeInMillis());
            APIInterface apiInterface = APIClient.getClient(AppPreferences.loadProvision(context).getMiddleware()).create(APIInterface.class);
            Call<String> call = apiInterface.version_data(AppPreferences.loadToken(context));
            APIClient.callAPI(null, call, new APIClient.APICallback() {
                @Override
                public void onSuccess(String response) {
                    try {
                        Gson gson = new Gson();
                        Reader reader = new StringReader(response);
                        EPGVersionModel epgVersionModel = gson.fromJson(reader, EPGVersionModel.class);
                        for (EPGVersionModel.ResponseObject result : epgVersionModel.getResponseObject()) {

                            // Version strings are compared as integers with the dots removed; for
                            // example, "2.1.5" becomes 215. A non-numeric value throws to the
                            // outer catch, which stores an "Error" summary.
                            String apiEpgVersion = result.getEpgVersion().replace(".", "");
                            String apiChannelVersion = result.getChannelVersion().replace(".", "");

                            int newEPGVersion = Integer.parseInt(apiEpgVersion);
                            int newChannelVersion = Integer.parseInt(apiChannelVersion);

                            String lastEPGVersion = AppPreferences.getPrefs(BackgroundServices.this.context, "EPG_VERSION_PREF");
                            String lastChannelVersion = AppPreferences.getPrefs(BackgroundServices.this.context, "CHANNEL_VERSION_PREF");

                            Logger.firebaseLog("Current EPG Version=" + lastEPGVersion + ", API EPG Version=" + newEPGVersion +" Current Channel Version"+lastChannelVersion+", API Channel Version=" + newChannelVersion);

                            // Stores a readable summary of the versions the API returned.
                            AppPreferences.savePrefs(BackgroundServices.this.context,"LAST_EPG_VERSION_PREF","API Version-> EPG:"+ newEPGVersion+", Channel:"+newChannelVersion);


                            try{
                                // A stored value of "-" skips the comparison, so no
                                // version-triggered download starts.
                                if(!lastEPGVersion.equalsIgnoreCase("-")){
                                    // When the API version is newer, this clears the started flag,
                                    // cancels any running download and starts a new one. The break
                                    // then leaves the loop, so at most one download starts from
                                    // here per response.
                                    if (Integer.parseInt(lastEPGVersion.replace(".","")) < newEPGVersion) {

                                        AppPreferences.savePrefs(BackgroundServices.this.context,"isEPGDownloadStarted",false);
                                        Logger.e("EPG_SYNC Before DownloadEPGData() -> Application found upgrade version for EPG");
                                        MasterActivity.cancelEPGDownloading(context);
                                        MasterActivity.downloadEPGData(BackgroundServices.this);
                                        break;
                                    }
                                }
                            }catch (Exception e){
                                Logger.e(e);
                            }

                            try{
                                // The channel version goes through the same steps; it is reached
                                // only when the EPG branch did not break.
                                if(!lastChannelVersion.equalsIgnoreCase("-")){
                                    if (Integer.parseInt(lastChannelVersion.replace(".","")) < newChannelVersion) {

                                        AppPreferences.savePrefs(BackgroundServices.this.context,"isEPGDownloadStarted",false);
                                        Logger.e("EPG_SYNC Before DownloadEPGData() -> Application found upgrade version for Channel");
                                        MasterActivity.cancelEPGDownloading(context);
                                        MasterActivity.downloadEPGData(BackgroundServices.this);
                                        break;
                                    }
                                }
                            }catch (Exception e){
                                Logger.e(e);
                            }
                        }
                    } catch (Exception e) {
                        Logger.e(e);
                        ExceptionHandler.recordException(new Exception(e + " Response:\n" + response));
                        AppPreferences.savePrefs(BackgroundServices.this.context,"LAST_EPG_VERSION_PREF","Error "+e);
                    }

                    // Runs after the version loop whatever its result. When the local data's base
                    // date is at least 4 calendar days old, this starts a download.
                    try{
                        Calendar calendar1 = Calendar.getInstance();
                        Calendar epgbaseTime = Calendar.getInstance();
                        epgbaseTime.setTimeInMillis(AppPreferences.getLong(context,"EPG_base_Date"));

                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH);

                        // The day count uses the same midnight-truncated difference as onCreate; a
                        // base on the 1st and a check on the 5th gives 4 and triggers the
                        // download.
                        int dayDifference = (int) TimeUnit.DAYS.convert(MasterActivity.resetToMidnight(calendar1) - MasterActivity.resetToMidnight(epgbaseTime), TimeUnit.MILLISECONDS);
                        if(dayDifference >= 4){
                            String message = "EPG Data Downloaded from Background Service due to it contains " + dayDifference + " days older data EPG Base Time =>" + dateFormat.format(epgbaseTime.getTimeInMillis()) + " Current Day =>" + dateFormat.format(calendar1.getTimeInMillis()) + " dayDifference=" + dayDifference;
                            Logger.epg(message);
                            Logger.e("EPG_SYNC Before DownloadEPGData() -> Application found older data (" + dayDifference +" days) in local database");
                            MasterActivity.downloadEPGData(BackgroundServices.this);
                            Logger.firebaseCrashLog(message);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    // The EPG chain re-arms after every successful response, including ones that
                    // failed to parse.
                    scheduleCheckingEPGVersionAPI();
                }

                @Override
                public void onFailure(String errorMessage, int code, String formattedJson) {
                    // On failure the chain re-arms and stores the error message and code for later
                    // display.
                    scheduleCheckingEPGVersionAPI();
                    AppPreferences.savePrefs(BackgroundServices.this.context,"LAST_EPG_VERSION_PREF","onFailure -"+errorMessage+", code:"+code);
                }
            });
        });
    }
}
