/*
 * Base of every screen: onCreate sets activity and deviceInfoHelper, routes system Back into the
 * overridable handleOnBackPressed, and registers the connectivity receiver for the whole lifetime,
 * while onResume and onPause register the session receiver only while the screen is in front, so
 * just the resumed screen acts on logout, device-limit, update and subscription broadcasts before
 * checkSession runs. Style helpers read SplashActivity.mStyleModel, fall back to
 * Constants.DEF_COLOR, and scale sizes from a 1080-line design to the real screen height. Network
 * helpers build Retrofit calls through APIClient against the servers of the stored provision and
 * the stored token. Static members such as myDeviceList, logout and downloadEPGData work without
 * an activity, through MyApplication's instance.
 */
package com.welvetro.access.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.text.Html;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.leanback.widget.HorizontalGridView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.media3.common.C;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.welvetro.access.BuildConfig;
import com.welvetro.access.ImageLoader;
import com.welvetro.access.R;
import com.welvetro.access.app_update.AppUpdateDialogActivity;
import com.welvetro.access.app_update.VersionCheckUtil;
import com.welvetro.access.comman.BackgroundServices;
import com.welvetro.access.comman.ConnectivityReceiver;
import com.welvetro.access.comman.Constants;
import com.welvetro.access.comman.DecoderDialog;
import com.welvetro.access.comman.DeviceInfoDialog;
import com.welvetro.access.comman.DeviceInfoHelper;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.comman.MyApplication;
import com.welvetro.access.comman.SearchChannelNumberHelper;
import com.welvetro.access.adapter.ActionWidgetAdapter;
import com.welvetro.access.database.FirebaseDBHelper;
import com.welvetro.access.database.DbManager;
import com.welvetro.access.model.device.MyDeviceModelData;
import com.welvetro.access.model.device.MyProfileModel;
import com.welvetro.access.model.epg.ChannelDataModel;
import com.welvetro.access.model.epg.ChannelEvent;
import com.welvetro.access.model.epg.StreamDataModel;
import com.welvetro.access.model.provisioning.ProvisioningModel;
import com.welvetro.access.model.style.StyleButtons;
import com.welvetro.access.model.style.StyleDialog;
import com.welvetro.access.model.style.StyleModel;
import com.welvetro.access.model.style.StyleProgramguide;
import com.welvetro.access.model.style.navigation.ActionModel;
import com.welvetro.access.model.style.navigation.StyleNavigation;
import com.welvetro.access.network.APIClient;
import com.welvetro.access.network.APIInterface;
import com.welvetro.access.preference.AppPreferences;
import com.welvetro.access.workers.FetchChannelListWorker;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import retrofit2.Call;

/**
 * Base of every screen: the activity reference, device identity, the style helpers that paint
 * views from the downloaded style, dialogs, analytics, and the calls that several screens share.
 */
public abstract class MasterActivity extends AppCompatActivity {

    /** Android versions below this one are not supported. */
    private static final int MINIMUM_SDK = Build.VERSION_CODES.LOLLIPOP;
    /**
     * Unique WorkManager names; cancelEPGDownloading cancels both, and downloadEPGData replaces
     * whatever runs under CHANNEL_LIST_WORK.
     */
    private static final String EPG_WORK = "EPG";
    private static final String CHANNEL_LIST_WORK = "ChannelList";

    /**
     * Static, so it is shared by all screens and outlives them; getAllDevices replaces it as a
     * whole after each readable answer instead of adding to it.
     */
    public static List<MyDeviceModelData> myDeviceList = new ArrayList<>();

    /**
     * Set to this in onCreate; null before that.
     */
    public MasterActivity activity;
    public DeviceInfoHelper deviceInfoHelper;
    /**
     * True from onResume until onPause, the same span in which the session receiver is registered.
     */
    public boolean isActivityRunning;

    /**
     * Built with a method reference at construction, so this instance's onInternetFound, as
     * overridden, runs when the network returns; registered in onCreate and unregistered in
     * onDestroy.
     */
    private final ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver(this::onInternetFound);

    /**
     * On API 33 and above the receivers are registered as not exported (see
     * registerBroadcastReceiver), so this action is received only from within the app there.
     */
    private static final String SUBSCRIPTION_CHANGED = "com.welvetro.access.subscription_changed";

    /**
     * The session notices, acted on by the screen in front: a forced logout, the device limit
     * reached (message, then the device list), an update prompt that replaces this screen, and a
     * pushed subscription change.
     */
    private final BroadcastReceiver sessionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The constant is compared against the action, so a broadcast with a null action
            // matches no branch and does nothing.
            if (Constants.LOGOUT_ACTION.equals(intent.getAction())) {
                logout();
            } else if (Constants.MAX_DEVICE_ACTION.equals(intent.getAction())) {
                // A missing message becomes an empty toast; the device list then gets the stored
                // username and password as extras.
                showMessageToUser(checkStringIsNull(intent.getStringExtra("msg")));
                startActivity(new Intent(MasterActivity.this, AllDeviceActivity.class)
                        .putExtra("userName", AppPreferences.getPrefs(MasterActivity.this, Constants.LOGIN_USERNAME))
                        .putExtra("password", AppPreferences.getPrefs(MasterActivity.this, Constants.LOGIN_PASSWORD)));
            } else if (Constants.ACTION_APP_UPDATE.equals(intent.getAction())) {
                finish();
            } else if (SUBSCRIPTION_CHANGED.equals(intent.getAction())) {
                // A pushed subscription change: the stored subscription is fetched again.
                ((MyApplication) getApplication()).checkSubscription(new APIClient.APICallback() {
                    @Override
                    public void onSuccess(String response) {
                    }

                    @Override
                    public void onFailure(String error, int code, String url) {
                    }
                });
            }
        }
    };

    /**
     * getAllDevices calls exactly one of the two methods per request, and neither when the
     * callback passed in is null.
     */
    public interface DEVICE_CALLBACK {
        void checkForDeviceLimit(int activeDeviceCount, boolean isCurrentDeviceFound);

        void onFailure();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        deviceInfoHelper = new DeviceInfoHelper(this);
        // Registered enabled and bound to this activity's lifecycle, so it takes every Back press;
        // screens change Back by overriding handleOnBackPressed, not through the dispatcher.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                MasterActivity.this.handleOnBackPressed();
            }
        });
        // Stays registered until onDestroy, so screens in the background also get connectivity
        // notices.
        registerBroadcastReceiver(this, connectivityReceiver, new IntentFilter(ConnectivityReceiver.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityRunning = true;
        IntentFilter filter = new IntentFilter(Constants.LOGOUT_ACTION);
        filter.addAction(Constants.MAX_DEVICE_ACTION);
        filter.addAction(Constants.ACTION_APP_UPDATE);
        filter.addAction(SUBSCRIPTION_CHANGED);
        // Registered on every resume and unregistered in onPause; the two must stay paired, since
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        registerBroadcastReceiver(this, sessionReceiver, filter);
        // Runs after the receiver is in place, on every resume, not only the first.
        checkSession();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActivityRunning = false;
        unregisterReceiver(sessionReceiver);
    }

    /**
     * For a logged-in user past the splash: the session's background polls run; a guide
     * downloaded in another time zone logs out through the mismatch dialog; otherwise the pending
     * app-update check runs.
     */
    private void checkSession() {
        // The splash and the two dialog screens are skipped so that, for example, resuming the
        // mismatch screen does not start another mismatch screen on top of itself.
        if (AppPreferences.loadPrefs(this) != 1 || this instanceof SplashActivity
                || this instanceof TimeZoneMismatchDialogActivity || this instanceof AppUpdateDialogActivity) {
            return;
        }
        BackgroundServices.startService(this);
        // The time zone saved at the last guide download; an empty value means none was recorded,
        // and the dialog is never shown then.
        String zone = AppPreferences.getPrefs(this, Constants.EPG_LAST_SYNC_TIME_ZONE);
        // Checked before the update: with a saved zone of Europe/Paris on a device now set to
        // America/New_York, the mismatch screen opens and the update check is skipped on that
        // resume.
        if (!zone.isEmpty() && !zone.equals(TimeZone.getDefault().getID())) {
            startActivity(new Intent(this, TimeZoneMismatchDialogActivity.class));
        } else if (AppPreferences.getBoolean(this, Constants.KEY_CHECK_FOR_APP_UPDATE)) {
            new VersionCheckUtil(this).checkForUpdates();
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver goes before the screen's destroy hook runs, and both happen before
        // super.onDestroy.
        unregisterReceiver(connectivityReceiver);
        destroy();
        super.onDestroy();
    }

    /** Teardown hook for screens, run from onDestroy. */
    public void destroy() {
    }

    /** Back key hook; screens override it. */
    public void handleOnBackPressed() {
        // Default Back simply closes the screen; HomeActivity overrides it.
        finish();
    }

    /** Called when the network comes back. */
    public void onInternetFound() {
        // The dialog is held in MyApplication so any screen can close it; its dismiss listener,
        // set in showNoInternetDialog, clears the field again.
        if (MyApplication.mNoInterNetDialog != null) {
            MyApplication.mNoInterNetDialog.dismiss();
        }
    }

    // ---------------------------------------------------------------- device

    public static String getDeviceID() {
        // Static so it can be called without an activity: a new helper on the application context
        // per call.
        return new DeviceInfoHelper(MyApplication.getInstance()).getDeviceID();
    }

    public static boolean checkAmazonDevice(Context context) {
        // True for the Fire TV system feature or a manufacturer string of "Amazon" in any case.
        return context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv")
                || "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public String getDeviceType() {
        // This value is sent as device_type in getExtraParameters and in the app_launch event.
        return checkAmazonDevice(this) ? "amazon" : "androidtv";
    }

    public boolean isTVDevice() {
        PackageManager pm = getPackageManager();
        // A television for any of leanback, the television feature, or an Amazon device.
        return pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) || pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
                || checkAmazonDevice(this);
    }

    /** True when this device's Android is older than the app supports. */
    public boolean isBelowMinimumSdk() {
        return Build.VERSION.SDK_INT < MINIMUM_SDK;
    }

    /** Device and app facts sent with requests that take extra parameters. */
    public Map<String, String> getExtraParameters() {
        // A new map on every call, so callers may add to it. It reads deviceInfoHelper, which
        // exists only after onCreate.
        Map<String, String> map = new HashMap<>();
        map.put("device_id", deviceInfoHelper.getDeviceID());
        map.put("device_type", getDeviceType());
        map.put("app_version", BuildConfig.VERSION_NAME);
        map.put("version_code", String.valueOf(BuildConfig.VERSION_CODE));
        map.put("brand", deviceInfoHelper.getDeviceBrand());
        map.put("init_id", AppPreferences.getInitId(this));
        return map;
    }

    public static String getCurrentTimezoneOffset() {
        // The device's current offset from UTC at the moment of the call, so it follows daylight
        // saving changes.
        return new SimpleDateFormat("ZZZZZ", Locale.ENGLISH).format(Calendar.getInstance().getTime());
    }

    // ---------------------------------------------------------------- small statics

    public static String checkValueIsNull(String value, String def) {
        // Tests the trimmed value but returns the value untrimmed: "  " gives def, while " #fff"
        // comes back as " #fff".
        return value == null || value.trim().isEmpty() ? def : value;
    }

    public static String checkStringIsNull(String value) {
        // null becomes ""; any other value, blank ones included, comes back unchanged.
        return value == null ? "" : value;
    }

    public static void registerBroadcastReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 a runtime receiver must state whether other apps may reach it;
        // RECEIVER_NOT_EXPORTED keeps out broadcasts from other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public static void showToast(Context context, String message) {
        // Posted to the main looper, so it may be called from any thread; the toast appears after
        // the main thread's current work.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
    }

    public static SharedPreferences getDefaultPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Millis of that day's local midnight. */
    public static long resetToMidnight(Calendar calendar) {
        return DbManager.getStartTime(calendar.getTimeInMillis());
    }

    // ---------------------------------------------------------------- guide data

    /**
     * Starts a guide download: the channel list first, whose worker then queues the day-by-day EPG
     * fetch. After a completed download (no generation downloading) the data goes to a new
     * generation, so the guide keeps reading the active one until the swap; the first download
     * after login fills the default generation, which the guide shows as it arrives.
     */
    public static void downloadEPGData(Context context) {
        DbManager dbManager = DbManager.getInstance();
        // Generation 0 means no download is under way, so the next one after the active generation
        // is taken: active 3 gives download 4. A nonzero value is kept, so a restarted download
        // writes into the same generation.
        if (dbManager.getDownloadGeneration() == 0) {
            dbManager.updateDownloadGeneration(dbManager.getActiveGeneration() + 1);
        }
        // One midnight value is computed once, so the base date and the start date hold the same
        // moment.
        long midnight = resetToMidnight(Calendar.getInstance());
        AppPreferences.savePrefs(context, Constants.IS_EPG_DOWNLOADED, "Fetching");
        AppPreferences.savePrefs(context, Constants.EPG_BASE_DATE, midnight);
        AppPreferences.savePrefs(context, Constants.EPG_START_DATE, midnight);
        // loadEPG returns at once while this flag is true.
        AppPreferences.savePrefs(context, Constants.IS_EPG_DOWNLOAD_STARTED, true);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(FetchChannelListWorker.class).build();
        // REPLACE cancels a channel-list job already queued or running under this name, so calling
        // this twice never runs two list fetches.
        WorkManager.getInstance(context).enqueueUniqueWork(CHANNEL_LIST_WORK, androidx.work.ExistingWorkPolicy.REPLACE, request);
    }

    public static void cancelEPGDownloading(Context context) {
        // Both names are cancelled, so neither the list fetch nor a queued EPG fetch goes on; the
        // preference flags set by downloadEPGData are not reset here.
        WorkManager.getInstance(context).cancelUniqueWork(CHANNEL_LIST_WORK);
        WorkManager.getInstance(context).cancelUniqueWork(EPG_WORK);
    }

    public static int countSubscribedPackages() {
        // Counts the channels whose subscribed field equals "true" in any case; any other value,
        // null included, is not counted.
        int count = 0;
        for (ChannelDataModel channel : DbManager.getInstance().getChannels()) {
            if ("true".equalsIgnoreCase(channel.getSubscribed())) {
                count++;
            }
        }
        return count;
    }

    public static ChannelEvent generateNoBroadcastingEvent(long startMs, long endMs) {
        // A new formatter on every call, since SimpleDateFormat instances are not thread-safe; it
        // formats in the device's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.ENGLISH);
        ChannelEvent event = new ChannelEvent();
        event.setTitle(MyApplication.getInstance().getString(R.string.no_broadcasting));
        event.setDescription("");
        event.setPoster("");
        event.setId("");
        event.setEventId(0);
        event.setProgramstart(format.format(startMs));
        event.setProgramend(format.format(endMs));
        event.setEventStart(startMs);
        event.setEventEnd(endMs);
        // Whole minutes, truncated: a start of 10:00 and an end of 11:30 give 5 400 000 ms / 60
        // 000 = 90, and 90 500 ms gives 1.
        event.setDuration((int) ((endMs - startMs) / 60000));
        return event;
    }

    // ---------------------------------------------------------------- account

    public String loadToken() {
        return AppPreferences.loadToken(this);
    }

    /** Records the login for analytics and crash reports. */
    public static void createLoginLog(Context context) {
        Bundle bundle = new Bundle();
        // The user name, the device, the init id and the app version go to the "login" analytics
        // event and to the crash log line.
        bundle.putString("user", AppPreferences.getPrefs(context, Constants.LOGIN_USERNAME));
        bundle.putString("device_id", getDeviceID());
        bundle.putString("init_id", AppPreferences.getInitId(context));
        bundle.putString("app_version", BuildConfig.VERSION_NAME);
        FirebaseAnalytics.getInstance(context).logEvent("login", bundle);
        Logger.firebaseLog("Login " + bundle);
    }

    public void setUserId() {
        String user = AppPreferences.getPrefs(this, Constants.LOGIN_USERNAME);
        // The same login username identifies the user both in crash reports and in analytics.
        FirebaseCrashlytics.getInstance().setUserId(user);
        FirebaseAnalytics.getInstance(this).setUserId(user);
    }

    /** Clears the login and opens the login screen. */
    public static void logout() {
        // 0 as the message means no toast is shown.
        moveToLogin(0);
    }

    public static void moveToLogin(int messageResId) {
        Context context = MyApplication.getInstance();
        // All the steps are posted to the main thread, so this can be called from workers and
        // broadcast receivers; they run after the thread's current message.
        new Handler(Looper.getMainLooper()).post(() -> {
            // The login flag and the token are cleared first, then the guide info; downloads are
            // cancelled and background polls stopped before the login screen opens.
            AppPreferences.savePrefs(context, Constants.LOGIN_PREF, 0);
            AppPreferences.savePrefs(context, Constants.LOGIN_TOKEN, "");
            AppPreferences.clearEPGExtraInfo(context);
            cancelEPGDownloading(context);
            BackgroundServices.stopService();
            if (messageResId != 0) {
                Toast.makeText(context, messageResId, Toast.LENGTH_LONG).show();
            }
            Intent intent = new Intent(context, ShortCodeLoginActivity.class);
            // NEW_TASK is needed when starting from the application context; CLEAR_TASK removes
            // every screen of the task, so Back cannot return into the logged-out app.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        });
    }

    /**
     * Fetches the account's devices into myDeviceList and reports how many are active and
     * whether this device is among them.
     */
    public void getAllDevices(DEVICE_CALLBACK callback, boolean fromSettings) {
        // The profile comes from the middleware server of the stored provision.
        APIInterface apiInterface = APIClient.getClient(AppPreferences.loadProvision(this).getMiddleware()).create(APIInterface.class);
        Call<String> call = apiInterface.getProfile(loadToken(), AppPreferences.getPrefs(this, Constants.LOGIN_USERNAME));
        APIClient.callAPI(this, call, new APIClient.APICallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    MyProfileModel model = new Gson().fromJson(new StringReader(response), MyProfileModel.class);
                    List<MyDeviceModelData> devices = new ArrayList<>();
                    // Device lists of all response objects are flattened into one list.
                    for (MyProfileModel.ResponseObject object : model.getResponseObject()) {
                        devices.addAll(object.getDeviceData());
                    }
                    // Replaced only when the answer parsed this far; a parse failure leaves the
                    // earlier list in place.
                    myDeviceList = devices;
                    int active = 0;
                    boolean found = false;
                    // The static device id, compared ignoring case and only against active
                    // devices.
                    String deviceId = getDeviceID();
                    for (MyDeviceModelData device : devices) {
                        if (device.getDeviceActive()) {
                            active++;
                            // |= keeps true once found. Three devices with two active and this one
                            // inactive give checkForDeviceLimit(2, false).
                            found |= deviceId.equalsIgnoreCase(device.getDeviceId());
                        }
                    }
                    if (callback != null) {
                        callback.checkForDeviceLimit(active, found);
                    }
                } catch (Exception e) {
                    // Any failure while reading the answer is reported like a network failure,
                    // through onFailure.
                    Logger.e(e);
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            }

            @Override
            public void onFailure(String error, int code, String url) {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }

    /** Provisions the saved location again, then downloads its style. */
    public void callProvisioning(APIClient.APICallback callback) {
        // Provisioning goes to the support domain through the quick client, not to a stored
        // server.
        APIInterface apiInterface = APIClient.getQuickHttpClient(MyApplication.API_SUPPORT_DOMAIN).create(APIInterface.class);
        // The device name keeps only ASCII letters, digits and spaces: "Living-Room TV #2" is sent
        // as "LivingRoom TV 2".
        Call<String> call = apiInterface.getProvisionWithId(deviceInfoHelper.getDeviceID(), "1", "1", BuildConfig.VERSION_NAME,
                deviceInfoHelper.getDeviceName().replaceAll("[^a-zA-Z0-9 ]", ""), deviceInfoHelper.getScreenSize(this),
                deviceInfoHelper.getFirmware(), "" + deviceInfoHelper.getMacAddr(), deviceInfoHelper.getLocale(), "Android",
                AppPreferences.getInitId(this), BuildConfig.APPLICATION_ID, getExtraParameters());
        APIClient.callAPI(this, call, new APIClient.APICallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    ProvisioningModel model = new Gson().fromJson(new StringReader(response), ProvisioningModel.class);
                    // Only a "success" status, in any case, replaces the stored provision; other
                    // answers or parse errors keep the previous one, and the style is fetched
                    // anyway.
                    if ("success".equalsIgnoreCase(model.getInit_status())) {
                        AppPreferences.saveProvision(getApplicationContext(), model);
                    }
                } catch (Exception e) {
                    Logger.e(e);
                }
                // The caller's onSuccess, with the provisioning answer text, waits for the style's
                // onSuccess; style retries are not passed on.
                callStyleAPI(new APIClient.StyleCallback() {
                    @Override
                    public void onSuccess() {
                        callback.onSuccess(response);
                    }

                    @Override
                    public void onRetry(int retryCount) {
                    }
                });
            }

            @Override
            public void onFailure(String error, int code, String url) {
                // A provisioning failure goes straight to the caller, and no style call is made.
                callback.onFailure(error, code, url);
            }
        });
    }

    public void callStyleAPI(APIClient.StyleCallback callback) {
        APIClient.getStyle(this, callback);
    }

    /** A call whose answer could not be read: tell the user. */
    public void handleAPIFailure() {
        // runOnUiThread lets network callbacks on other threads use it.
        runOnUiThread(() -> showMessageToUser(R.string.something_went_wrong));
    }

    /** Fetches the genre names of the on-demand titles into YFFragment.genreModelLst. */
    public void getGenre() {
        // Genres come from the control server of the stored provision.
        APIInterface apiInterface = APIClient.getClient(AppPreferences.loadProvision(this).getControl()).create(APIInterface.class);
        APIClient.callAPI(null, apiInterface.getOnDemandGenres(loadToken()), new APIClient.APICallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    // Expects an object holding a "response_object" array; any other shape throws
                    // and is only logged.
                    com.google.gson.JsonArray list = com.google.gson.JsonParser.parseString(response)
                            .getAsJsonObject().getAsJsonArray("response_object");
                    com.welvetro.access.model.yondoo.GenreModel[] genres = new Gson().fromJson(list,
                            com.welvetro.access.model.yondoo.GenreModel[].class);
                    // The list is cleared only after the whole array has parsed, so a bad answer
                    // keeps the old genres.
                    com.welvetro.access.fragment.YFFragment.genreModelLst.clear();
                    com.welvetro.access.fragment.YFFragment.genreModelLst.addAll(java.util.Arrays.asList(genres));
                } catch (Exception e) {
                    Logger.e(e);
                }
            }

            @Override
            public void onFailure(String error, int code, String url) {
                Logger.e("Genres not loaded: " + code + " " + error);
            }
        });
    }

    // ---------------------------------------------------------------- messages and dialogs

    public void showMessageToUser(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void showMessageToUser(int messageResId) {
        Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
    }

    public void showExitAppDialog(String title, String message) {
        // Not cancelable: Back cannot close it, and the only button ends the whole task.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(R.string.exit, (dialog, which) -> finishAffinity()).show();
    }

    public void showNoInternetDialog() {
        // At most one no-internet dialog for the whole app, held in
        // MyApplication.mNoInterNetDialog.
        if (MyApplication.mNoInterNetDialog != null) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.no_internet_title)
                .setMessage(R.string.no_internet_message).setCancelable(false)
                .setPositiveButton(R.string.retry, (d, which) -> {
                    // Retry when connected hands over to onInternetFound, which closes this
                    // dialog; otherwise the field is cleared so that showNoInternetDialog builds a
                    // fresh dialog.
                    if (ConnectivityReceiver.isConnected()) {
                        onInternetFound();
                    } else {
                        MyApplication.mNoInterNetDialog = null;
                        showNoInternetDialog();
                    }
                }).create();
        // Clears the shared field on any close, so a later call can show the dialog again.
        dialog.setOnDismissListener(d -> MyApplication.mNoInterNetDialog = null);
        // Stored before show, so a second call during showing returns early.
        MyApplication.mNoInterNetDialog = dialog;
        dialog.show();
    }

    // ---------------------------------------------------------------- analytics

    public void generateScreenOpen(String screenName, String className) {
        Bundle bundle = new Bundle();
        // Keys of the screen_view event; generateEvent sends every event through
        // FirebaseAnalytics.
        bundle.putString("screen_name", screenName);
        bundle.putString("screen_class", className);
        generateEvent("screen_view", bundle);
    }

    public void generateClickEvent(String action, String category) {
        Bundle bundle = new Bundle();
        bundle.putString("click_item", action);
        bundle.putString("event_category", category);
        generateEvent("click_event", bundle);
    }

    public void generateEvent(String eventName, Bundle params) {
        FirebaseAnalytics.getInstance(this).logEvent(eventName, params);
    }

    public void generateAppLaunchEvent() {
        Bundle bundle = new Bundle();
        bundle.putString("app_version", BuildConfig.VERSION_NAME);
        bundle.putString("device_type", getDeviceType());
        generateEvent("app_launch", bundle);
    }

    // ---------------------------------------------------------------- style

    private static StyleModel style() {
        // Null until the splash has loaded a style; callers check for null or catch the exception.
        return SplashActivity.mStyleModel;
    }

    private String bodyFontFamily() {
        // Any missing link of the chain throws and gives "", which getFont and getFontBold turn
        // into sans-serif.
        try {
            return style().getGlobals().getBody().getFontFamily();
        } catch (Exception e) {
            return "";
        }
    }

    public Typeface getFont() {
        // The family is looked up by name; unknown names are handled by Typeface.create itself.
        return Typeface.create(checkValueIsNull(bodyFontFamily(), "sans-serif"), Typeface.NORMAL);
    }

    public Typeface getFontBold() {
        return Typeface.create(checkValueIsNull(bodyFontFamily(), "sans-serif"), Typeface.BOLD);
    }

    public void getCustomFont(TextView view, String fontFamily) {
        view.setTypeface(Typeface.create(checkValueIsNull(fontFamily, "sans-serif"), Typeface.NORMAL));
    }

    /** Takes "20" or "20px" in the style's 1080-line scale. */
    public void getCustomFontSize(TextView view, String size) {
        MyApplication.getCustomFontSize(view, size);
    }

    /** Scales a size given for a 1080-line screen to this screen. */
    public int getViewHeight(float px) {
        // Rounded to whole pixels: 20 on a 720-line screen gives 20 * 720 / 1080 = 13.33, so 13; a
        // 2160-line screen gives 40.
        return Math.round(px * getResources().getDisplayMetrics().heightPixels / 1080f);
    }

    private int pixels(String value) {
        try {
            // "3px" and "3" both give 3 design pixels, scaled; null or text such as "thin" throws
            // and falls back to 2, scaled.
            return getViewHeight(Float.parseFloat(value.trim().split("px")[0].trim()));
        } catch (Exception e) {
            return getViewHeight(2);
        }
    }

    /**
     * Both colours go through Color.parseColor, whose IllegalArgumentException is not caught here
     * but passed to the caller.
     */
    private GradientDrawable shape(String color, int borderWidth, String borderColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.parseColor(color));
        drawable.setStroke(borderWidth, Color.parseColor(borderColor));
        // The corner radius is 6 on the 1080-line scale, the same for every shape.
        drawable.setCornerRadius(getViewHeight(6));
        return drawable;
    }

    /**
     * Never null: a missing style or button section gives a new StyleButtons.
     */
    private StyleButtons buttons() {
        try {
            StyleButtons buttons = style().getGlobals().getButtons();
            return buttons != null ? buttons : new StyleButtons();
        } catch (Exception e) {
            return new StyleButtons();
        }
    }

    public void setNormalButtonStyle(Button button) {
        StyleButtons b = buttons();
        // The normal look: style border width and border colour, with DEF_COLOR fallbacks.
        button.setBackground(shape(checkValueIsNull(b.getBackgroundColor(), Constants.DEF_COLOR.BUTTON_BACKGROUND),
                pixels(b.getBorderWidth()), checkValueIsNull(b.getBorderColor(), Constants.DEF_COLOR.DARK_SILVER)));
        button.setTextColor(Color.parseColor(checkValueIsNull(b.getTextColor(), Constants.DEF_COLOR.WHITE)));
        setNormalButtonFontStyle(button);
    }

    public void setFocusButtonStyle(Button button) {
        StyleButtons b = buttons();
        // Same fill as the normal look, but twice the border width in the focus border colour: a
        // border of "2px" on a 1080-line screen becomes 2 px normal and 4 px focused.
        button.setBackground(shape(checkValueIsNull(b.getBackgroundColor(), Constants.DEF_COLOR.BUTTON_BACKGROUND),
                pixels(b.getBorderWidth()) * 2, checkValueIsNull(b.getFocusBorderColor(), Constants.DEF_COLOR.ACCENT)));
        button.setTextColor(Color.parseColor(checkValueIsNull(b.getTextColor(), Constants.DEF_COLOR.WHITE)));
    }

    public void setNormalButtonFontStyle(TextView view) {
        view.setTypeface(getFont());
        // The layout's own text size stays when the style gives no large font size.
        if (!buttons().getLargefontSize().isEmpty()) {
            getCustomFontSize(view, buttons().getLargefontSize());
        }
    }

    private StyleDialog dialogStyle() {
        // Never null: without a style or a dialog section a new StyleDialog is used.
        StyleDialog dialog = style() != null ? style().getStyleDialog() : null;
        return dialog != null ? dialog : new StyleDialog();
    }

    public void setNormalDialogButtonStyle(Button button) {
        StyleDialog d = dialogStyle();
        // Dialog buttons use the dialog section's colours, not the global button colours.
        button.setBackground(shape(checkValueIsNull(d.getButtonNormalColor(), Constants.DEF_COLOR.BUTTON_BACKGROUND),
                pixels(d.getButtonBorderWidth()), checkValueIsNull(d.getBorderColor(), Constants.DEF_COLOR.DARK_SILVER)));
        button.setTextColor(Color.parseColor(checkValueIsNull(d.getButtonTextColor(), Constants.DEF_COLOR.WHITE)));
    }

    public void setFocusDialogButtonStyle(Button button) {
        StyleDialog d = dialogStyle();
        // Focused dialog buttons change both the fill colour and the border, and the border
        // doubles in width.
        button.setBackground(shape(checkValueIsNull(d.getButtonFocusColor(), Constants.DEF_COLOR.BUTTON_BACKGROUND),
                pixels(d.getButtonBorderWidth()) * 2, checkValueIsNull(d.getFocusBorderColor(), Constants.DEF_COLOR.ACCENT)));
        button.setTextColor(Color.parseColor(checkValueIsNull(d.getButtonTextColor(), Constants.DEF_COLOR.WHITE)));
    }

    public void setDialogBackgrounds(CardView card, ImageView texture) {
        StyleDialog d = dialogStyle();
        card.setCardBackgroundColor(Color.parseColor(checkValueIsNull(d.getBgColor(), Constants.DEF_COLOR.LOGIN_BACKGROUND)));
        // The texture image loads only when the style names one; the card colour is always set.
        if (!d.getBgTexture().isEmpty()) {
            ImageLoader.loadImageBitmap(this, d.getBgTexture(), null, texture);
        }
    }

    public void setPopupBackground(View background) {
        background.setBackgroundColor(Color.parseColor(checkValueIsNull(dialogStyle().getBgColor(), Constants.DEF_COLOR.LOGIN_BACKGROUND)));
    }

    public void setLogoInPopup(ImageView logo) {
        // Every link from style to header is checked, so a missing section leaves the logo view
        // untouched.
        if (style() != null && style().getGlobals() != null && style().getGlobals().getHeader() != null) {
            loadLogoImage(this, logo, style().getGlobals().getHeader().getNavigation());
        }
    }

    /** Shows the logo of the header navigation. */
    public void loadLogoImage(Activity activity, ImageView logo, List<StyleNavigation> navigation) {
        if (navigation == null) {
            return;
        }
        // The logo is the item that is shown but takes no focus (action "0").
        for (StyleNavigation item : navigation) {
            // Only the first matching entry is used; when none matches, the logo view keeps what
            // it had.
            if ("0".equals(item.getAction()) && !item.getImg().isEmpty()) {
                ImageLoader.loadImageBitmap(activity, item.getImg(), null, logo);
                return;
            }
        }
    }

    // ---- guide ----

    /** A click for analytics, with the item's label (a channel id, an app name...). */
    public void generateClickEvent(String action, String category, String label) {
        Bundle bundle = new Bundle();
        bundle.putString("click_item", action);
        bundle.putString("event_category", category);
        // A null label is sent as "".
        bundle.putString("event_label", checkStringIsNull(label));
        generateEvent("click_event", bundle);
    }

    /** Navigation keys that arrive within this many ms of the last key that got through are dropped. */
    private static final long KEY_INPUT_IGNORE_INTERVAL = 200;

    /**
     * Set through setSearchChannelNumberHelper; while null, dispatchKeyEvent lets digit keys
     * through to the views.
     */
    private SearchChannelNumberHelper searchChannelNumberHelper;

    /**
     * The screen in front, by its canonical class name (this screen while none is resumed). The
     * callers compare it with X.class.getCanonicalName().
     */
    public String getCurrentActivity() {
        // For HomeActivity in front this gives "com.welvetro.access.activities.HomeActivity"; with
        // no resumed screen it is this screen's name.
        Activity current = MyApplication.getCurrentActivity();
        return (current != null ? current : this).getClass().getCanonicalName();
    }

    /**
     * The header navigation of the style as the top-navigation row, the item with selectedId
     * marked. The logo entry (shown in the header's logo view, see loadLogoImage) is left out.
     */
    public void setHeaderMenuStyle(HorizontalGridView gridView, String selectedId) {
        if (gridView == null) {
            return;
        }
        // A new adapter is built on every call, from a freshly built action list.
        new ActionWidgetAdapter(this, gridView, selectedId).addActions(headerActions());
    }

    /** Moves focus to the header item with that id. */
    public void setHeaderSelection(HorizontalGridView gridView, String menuId) {
        if (gridView == null) {
            return;
        }
        // The list is rebuilt the same way as in setHeaderMenuStyle, so positions match the row as
        // long as the style has not changed between the two calls.
        ArrayList<ActionModel> actions = headerActions();
        for (int i = 0; i < actions.size(); i++) {
            // Ids are compared ignoring case; with no match the selection and focus are left
            // unchanged.
            if (actions.get(i).getStyleScreen().getId().equalsIgnoreCase(menuId)) {
                gridView.setSelectedPosition(i);
                gridView.requestFocus();
                return;
            }
        }
    }

    /**
     * Rebuilt from the style on every call, so it always reflects the current style; empty when
     * the style has no header navigation.
     */
    private ArrayList<ActionModel> headerActions() {
        ArrayList<ActionModel> actions = new ArrayList<>();
        List<StyleNavigation> navigation = null;
        if (style() != null && style().getGlobals() != null && style().getGlobals().getHeader() != null) {
            navigation = style().getGlobals().getHeader().getNavigation();
        }
        if (navigation == null) {
            return actions;
        }
        // Only the first entry with action "0" and an image is left out, the same one
        // loadLogoImage shows as the logo; later such entries stay in the row.
        boolean logoSkipped = false;
        for (StyleNavigation item : navigation) {
            if (!logoSkipped && "0".equals(item.getAction()) && !item.getImg().isEmpty()) {
                logoSkipped = true;
                continue;
            }
            actions.add(new ActionModel(item));
        }
        return actions;
    }

    /**
     * The header's menu button in the header's focus colour; its selector bar in the same colour,
     * shown while the button has focus.
     */
    public void setHeaderToasterStyle(ImageView menuButton, View menuSelector) {
        String color = Constants.DEF_COLOR.WHITE;
        try {
            // Any missing part of the header style throws and leaves the white default.
            color = checkValueIsNull(style().getGlobals().getHeader().getFocusColor(), Constants.DEF_COLOR.WHITE);
        } catch (Exception e) {
            Logger.d("No header style: " + e);
        }
        if (menuSelector != null) {
            menuSelector.setBackgroundColor(Color.parseColor(color));
            // The initial visibility follows the button's current focus; the focus listener keeps
            // it in sync afterwards.
            menuSelector.setVisibility(menuButton != null && menuButton.hasFocus() ? View.VISIBLE : View.INVISIBLE);
        }
        if (menuButton != null) {
            menuButton.setImageTintList(android.content.res.ColorStateList.valueOf(Color.parseColor(color)));
            // A View keeps only one focus listener, so this replaces any listener set on the
            // button before.
            menuButton.setOnFocusChangeListener((v, hasFocus) -> {
                if (menuSelector != null) {
                    menuSelector.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
                }
            });
        }
    }

    /** A style size (px on a 1080-line screen) as the sp value TextView.setTextSize takes here. */
    public float getMultiplierSize(float size) {
        float px = size * getResources().getDisplayMetrics().heightPixels / 1080f;
        // A size of 30 on a 720-line screen with scaledDensity 1.5 gives 30 * 720 / 1080 = 20 px,
        // then 20 / 1.5 = 13.33 sp, which setTextSize turns back into 20 px.
        return px / getResources().getDisplayMetrics().scaledDensity;
    }

    /** The times, title and description of a programme that has not started yet. */
    public void showUpcomingEventDialog(Date start, Date end, ChannelEvent event) {
        SimpleDateFormat time = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        SimpleDateFormat day = new SimpleDateFormat("EEE MM/dd", Locale.ENGLISH);
        // The weekday and month/day, then start and end in 12-hour time, then a blank line and the
        // description; a null description gives an empty body.
        String message = day.format(start) + "  " + time.format(start) + " - " + time.format(end)
                + "\n\n" + checkStringIsNull(event.getDescription());
        new AlertDialog.Builder(this).setTitle(getString(R.string.upcoming_program) + ": " + checkStringIsNull(event.getTitle()))
                .setMessage(message).setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss()).show();
    }

    /**
     * The stream's URL on the edge cache of the provision: the same path and query on the edge
     * cache's host. Without an edge cache, or for a URL that is not http(s), the URL as it is.
     */
    public String getEdgeCacheUrl(StreamDataModel stream) {
        // A null stream gives "".
        return stream == null ? "" : getEdgeCacheUrl(stream.getStream_url());
    }

    public String getEdgeCacheUrl(String streamUrl) {
        String url = checkStringIsNull(streamUrl);
        String edge = AppPreferences.getEdgeCache(this).trim();
        // Without an edge cache, or for a URL that is not http or https, nothing is rewritten.
        if (edge.isEmpty() || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return url;
        }
        android.net.Uri uri = android.net.Uri.parse(url);
        String path = checkStringIsNull(uri.getEncodedPath());
        String query = uri.getEncodedQuery() == null ? "" : "?" + uri.getEncodedQuery();
        // The stream's scheme, host, port and any fragment are dropped; one trailing slash of the
        // edge is removed so the path's own leading slash does not double.
        return (edge.endsWith("/") ? edge.substring(0, edge.length() - 1) : edge) + path + query;
    }

    /**
     * The channel's logo: from the "image_cdn" preference, else the middleware CDN, by the
     * channel's EPG map id; a channel without one keeps its icon URL (relative ones on the CDN).
     */
    public String getChannelLogoUrl(ChannelDataModel channel) {
        // Without an EPG map id, an absolute icon URL is kept, and a relative one is appended to
        // the CDN as it is, with no slash inserted.
        if (channel.getEpg_map_id().isEmpty()) {
            String icon = checkStringIsNull(channel.getIcon_url());
            if (icon.startsWith("http://") || icon.startsWith("https://")) {
                return icon;
            }
            return imageCdn() + icon;
        }
        return getChannelLogoUrl(channel.getEpg_map_id());
    }

    /** The logo of the channel with this EPG map id (an event's shortname). */
    public String getChannelLogoUrl(String epgMapId) {
        // A map id of "abc" gives the CDN followed by "/channel_logos/abc.png".
        return imageCdn() + "/channel_logos/" + epgMapId + ".png";
    }

    private String imageCdn() {
        // The image_cdn preference wins; only when it is empty is the middleware CDN used.
        String cdn = AppPreferences.getPrefs(this, Constants.KEY_IMAGE_CDN);
        if (cdn.isEmpty()) {
            cdn = AppPreferences.getMiddleWareCDN(this, "");
        }
        // One trailing slash is removed, so a CDN ending in "/" and one without give the same
        // joined URLs.
        return cdn.endsWith("/") ? cdn.substring(0, cdn.length() - 1) : cdn;
    }

    /** The channel's live stream of the active guide generation, or null. */
    public StreamDataModel getStreamData(int channelId) {
        return DbManager.getInstance().getLiveStream(channelId);
    }

    /** Tells the control server which channel plays in which player; the answer is not needed. */
    public void updateChannels(String channelId, String playbackUrl, String playerId, String channelName, String channelNumber) {
        APIInterface api = APIClient.getClient(AppPreferences.loadProvision(this).getControl()).create(APIInterface.class);
        // The call carries the device facts of getExtraParameters; its answer is only logged.
        Call<String> call = api.postSubscriptionChannel(loadToken(), channelId, playbackUrl, playerId, channelName, channelNumber, getExtraParameters());
        APIClient.callAPI(this, call, new APIClient.APICallback() {
            @Override
            public void onSuccess(String response) {
                Logger.d("Channel " + channelId + " posted for player " + playerId);
            }

            @Override
            public void onFailure(String error, int code, String url) {
                Logger.e("Channel post failed " + code + " " + error);
            }
        });
    }

    public boolean isNavigationKeyPressed(int keyCode) {
        // D-pad moves, centre, channel up and down and page up and down count as navigation;
        // digits and all other keys do not.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_CHANNEL_UP:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_PAGE_DOWN:
                return true;
            default:
                return false;
        }
    }

    /** True when a key comes sooner than KEY_INPUT_IGNORE_INTERVAL after the last one let through. */
    public boolean isInputIgnoreRequired(long now, long lastKeyDownTime) {
        // Strictly less: with the last key let through at 1000 ms, a key at 1150 is ignored, while
        // one at 1200 is not.
        return now - lastKeyDownTime < KEY_INPUT_IGNORE_INTERVAL;
    }

    /**
     * Digit keys of this screen go to the helper (null: none). The helper shows them in its own
     * channel-changer view; a view given here becomes that view.
     */
    public void setSearchChannelNumberHelper(SearchChannelNumberHelper helper, TextView channelChanger) {
        searchChannelNumberHelper = helper;
        if (helper != null && channelChanger != null) {
            helper.setmTxtChannelChanger(channelChanger);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Digit keys are taken before the view hierarchy sees them: both down and up events are
        // consumed, but only the down is forwarded, so each press counts once.
        if (searchChannelNumberHelper != null && SearchChannelNumberHelper.isChannelNumberInput(event.getKeyCode())) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                searchChannelNumberHelper.onDigitKey(event.getKeyCode());
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * The five-digit service codes: the decoder choice, a device reset back to provisioning, the
     * location (franchise) choice, the guide log upload and the device information. Any other
     * number is no channel.
     */
    public void handleSpecialCode(int code) {
        // Each code is compared against its constant; any code that matches none of them falls to
        // the default branch.
        switch (code) {
            case Constants.SHOW_DECODER_TOGGLE:
                String[] decoders = getResources().getStringArray(R.array.listDecoder);
                DecoderDialog.showDecoderChoiceDialog(this, new DecoderDialog.DecoderChoiceListener() {
                    @Override
                    public void onSoftwareDecoderSelected() {
                        // Software decoding stores entry 1 of listDecoder, hardware entry 0, and
                        // the default choice stores "".
                        AppPreferences.savePrefs(MasterActivity.this, Constants.MEDIA_DECODER, decoders[1]);
                    }

                    @Override
                    public void onHardwareDecoderSelected() {
                        AppPreferences.savePrefs(MasterActivity.this, Constants.MEDIA_DECODER, decoders[0]);
                    }

                    @Override
                    public void onDefaultDecoderSelected() {
                        AppPreferences.savePrefs(MasterActivity.this, Constants.MEDIA_DECODER, "");
                    }
                });
                break;
            case Constants.RESET_CODE:
                // Like moveToLogin, but it also clears the provision, runs at once on this screen
                // rather than posted, shows no toast, and opens InitialScreenActivity in a cleared
                // task.
                AppPreferences.savePrefs(this, Constants.LOGIN_PREF, 0);
                AppPreferences.savePrefs(this, Constants.LOGIN_TOKEN, "");
                AppPreferences.clearEPGExtraInfo(this);
                AppPreferences.clearProvision(this);
                cancelEPGDownloading(this);
                BackgroundServices.stopService();
                startActivity(new Intent(this, InitialScreenActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                break;
            case Constants.RESET_FRANCHISE:
                startActivity(new Intent(this, ResetFranchiseActivity.class));
                break;
            case Constants.CAPTURE_UPLOAD_LOG:
                uploadEPGuideLog();
                break;
            case Constants.SHOW_INFO:
                DeviceInfoDialog.showDeviceInfoDialog(this);
                break;
            default:
                // The code, as decimal text, fills the placeholder of the channel_not_found
                // string.
                showMessageToUser(String.format(Locale.ENGLISH, getString(R.string.channel_not_found), String.valueOf(code)));
                break;
        }
    }

    private String bodyBackground() {
        // Any missing part of the style gives the default body background.
        try {
            return checkValueIsNull(style().getGlobals().getBody().getBackgroundColor(), Constants.DEF_COLOR.BODY_BACKGROUND);
        } catch (Exception e) {
            return Constants.DEF_COLOR.BODY_BACKGROUND;
        }
    }

    /** A guide channel cell: the body colour framed in the guide's channel text colour. */
    public void getChannelStyle(LinearLayout container, StyleProgramguide style) {
        // A frame 1 unit wide on the 1080-line scale, against 2 units for channels with an app.
        container.setBackground(shape(bodyBackground(), getViewHeight(1),
                checkValueIsNull(style.getChannelTextColor(), Constants.DEF_COLOR.DARK_SILVER)));
    }

    /** The cell of a channel with an app: the body colour framed in the focus colour. */
    public void getChannelAppStyle(LinearLayout container, StyleProgramguide style) {
        String focus;
        try {
            // The focus colour comes from the body style, falling back to the accent colour.
            focus = checkValueIsNull(style().getGlobals().getBody().getFocusColor(), Constants.DEF_COLOR.ACCENT);
        } catch (Exception e) {
            focus = Constants.DEF_COLOR.ACCENT;
        }
        container.setBackground(shape(bodyBackground(), getViewHeight(2), focus));
    }

    /** The time bar row: the body colour, its texts in the guide's time bar font and colour. */
    public void getTimebarStyle(LinearLayout container, StyleProgramguide style) {
        container.setBackgroundColor(Color.parseColor(bodyBackground()));
        // Only direct TextView children are styled; views nested deeper keep their look.
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof TextView) {
                getCustomFont((TextView) container.getChildAt(i), style.getTimebarFontFamily());
                getCustomFontColor((TextView) container.getChildAt(i), style.getTimebarTextColor());
            }
        }
    }

    /** The app-channel dialog in the dialog style: background, text colours and sizes, buttons. */
    public void setAppChannelDialogStyle(View dialogView) {
        StyleDialog d = dialogStyle();
        View background = dialogView.findViewById(R.id.dialogBG);
        if (background != null) {
            // Fill and stroke share the background colour with a width of 0, so the panel gets
            // only the rounded corners.
            background.setBackground(shape(checkValueIsNull(d.getBgColor(), Constants.DEF_COLOR.LOGIN_BACKGROUND), 0,
                    checkValueIsNull(d.getBgColor(), Constants.DEF_COLOR.LOGIN_BACKGROUND)));
        }
        TextView info = dialogView.findViewById(R.id.channelInfo);
        TextView note = dialogView.findViewById(R.id.channelNote);
        if (info != null) {
            // The info text takes the message colour and size, the note the title colour and size;
            // unreadable colours are ignored by getCustomFontColor.
            getCustomFontColor(info, d.getMessageColor());
            getCustomFontSize(info, d.getMessageFontSize());
        }
        if (note != null) {
            getCustomFontColor(note, d.getTitleColor());
            getCustomFontSize(note, d.getTitleFontSize());
        }
        Button no = dialogView.findViewById(R.id.buttonNo);
        Button yes = dialogView.findViewById(R.id.buttonYes);
        if (no != null) {
            setNormalDialogButtonStyle(no);
        }
        if (yes != null) {
            setNormalDialogButtonStyle(yes);
        }
    }

    /** True when the guide holds at least one subscribed channel. */
    public boolean isChannelSubscribed() {
        // Reads the guide database on each call.
        return !DbManager.getInstance().getSubscribedChannels().isEmpty();
    }

    /** start <= now < end. */
    public static boolean isNowInBetween(Date start, Date end) {
        long now = System.currentTimeMillis();
        // Half-open: now equal to the start counts as inside, now equal to the end does not.
        return now >= start.getTime() && now < end.getTime();
    }

    /** The "no broadcasting" filler of a channel's guide row between startMs and endMs. */
    public static ChannelEvent generateNoBroadcastingEvent(Context context, long startMs, long endMs, int channelId) {
        // The same filler as the two-argument version, tagged with the channel id.
        ChannelEvent event = generateNoBroadcastingEvent(startMs, endMs);
        event.setChannelId(channelId);
        return event;
    }

    /** Shows text given with HTML markup or entities as plain text. */
    public void stringDecode(TextView view, String text) {
        // FROM_HTML_MODE_LEGACY on API 24 and above, the one-argument form before that.
        CharSequence html = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml(checkStringIsNull(text), Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(checkStringIsNull(text));
        // toString drops the spans, so only plain text remains: "Tom &amp; Jerry<br>" becomes "Tom
        // & Jerry" after the trim removes the break's newline.
        view.setText(html.toString().trim());
    }

    /** Colours the text; an empty or unreadable colour leaves it as it is. */
    public void getCustomFontColor(TextView view, String color) {
        if (color == null || color.trim().isEmpty()) {
            return;
        }
        try {
            // Unlike the style helpers, a parse error is caught here: "red" is accepted by
            // Color.parseColor, "#GG0000" is logged and the colour left as it was.
            view.setTextColor(Color.parseColor(color.trim()));
        } catch (IllegalArgumentException e) {
            Logger.e("Unreadable colour " + color);
        }
    }

    /** The bold face of the body font, for the information panels. */
    public Typeface getInfoFontBold() {
        return getFontBold();
    }

    /** A crash-report key, with the screen and the device it was set on. */
    public void setCustomeFieldCrashlytics(FirebaseCrashlytics crashlytics, String key, String value, Context context) {
        // Screen and DeviceId are overwritten on every call, so crash reports show the last values
        // set.
        crashlytics.setCustomKey(key, checkStringIsNull(value));
        crashlytics.setCustomKey("Screen", context.getClass().getSimpleName());
        crashlytics.setCustomKey("DeviceId", getDeviceID());
    }

    /**
     * Records the state of the guide data (location, versions, last download, time zone, app and
     * device) in the crash reports, where support reads it for a device.
     */
    public void uploadEPGuideLog() {
        FirebaseDBHelper log = new FirebaseDBHelper();
        log.userId = AppPreferences.getPrefs(this, Constants.LOGIN_USERNAME);
        log.init_id = AppPreferences.getInitId(this);
        log.middleWare = AppPreferences.loadProvision(this).getMiddleware();
        log.epgVersion = AppPreferences.getPrefs(this, Constants.EPG_VERSION_PREF);
        log.channelVersion = AppPreferences.getPrefs(this, Constants.CHANNEL_VERSION_PREF);
        // The start date that downloadEPGData stores, that day's local midnight, in milliseconds.
        log.lastEPGUpdatedTime = String.valueOf(AppPreferences.getLong(this, Constants.EPG_START_DATE));
        log.appVersion = BuildConfig.VERSION_NAME;
        log.deviceId = getDeviceID();
        log.currentTimeZone = TimeZone.getDefault().getID();
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        for (Map.Entry<String, String> entry : log.getValues().entrySet()) {
            // Every value is stored under an "EPG_" key; any "password" entry is skipped, and null
            // values become "".
            if (!"password".equals(entry.getKey())) {
                crashlytics.setCustomKey("EPG_" + entry.getKey(), checkStringIsNull(entry.getValue()));
            }
        }
        Logger.firebaseLog("EPG guide " + log.middleWare + " epg=" + log.epgVersion + " channels=" + log.channelVersion
                + " zone=" + log.currentTimeZone);
    }

    // ---- players ----

    /**
     * Track selector of one player (the number names the player in the log): captions follow the
     * saved closed-caption choice, caption-role tracks and undetermined languages first.
     */
    public DefaultTrackSelector getTrackSelector(int rendererIndex) {
        // A new selector per player, so each player has its own parameters.
        DefaultTrackSelector selector = new DefaultTrackSelector(this);
        boolean captions = AppPreferences.getBoolean(this, Constants.KEY_CLOSED_CAPTION_FLAG);
        selector.setParameters(selector.buildUponParameters()
                .setPreferredTextRoleFlags(C.ROLE_FLAG_CAPTION)
                .setSelectUndeterminedTextLanguage(true)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !captions));
        Logger.d("Track selector for player " + rendererIndex + " captions=" + captions);
        return selector;
    }

    /** User agent of the app's stream requests: application id, version and Android release. */
    public static String getUserAgent() {
        // Of the form "<application id>/<version name> (Linux; Android <release>)".
        return BuildConfig.APPLICATION_ID + "/" + BuildConfig.VERSION_NAME + " (Linux; Android " + Build.VERSION.RELEASE + ")";
    }

    /**
     * Fades the view in (VISIBLE) or out (INVISIBLE, GONE) over durationMs, sets the visibility,
     * then runs onEnd (may be null).
     */
    public void animateView(View view, int targetVisibility, int durationMs, Runnable onEnd) {
        // A cancelled animation does not run its end action, so a fade still under way cannot set
        // the visibility after this one has begun.
        view.animate().cancel();
        if (targetVisibility == View.VISIBLE) {
            // Fading in always starts from transparent, even when the view was already visible.
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
            view.animate().alpha(1f).setDuration(durationMs).withEndAction(() -> {
                if (onEnd != null) onEnd.run();
            }).start();
        } else {
            view.animate().alpha(0f).setDuration(durationMs).withEndAction(() -> {
                view.setVisibility(targetVisibility);
                // Alpha returns to 1 once the view is hidden, so a later plain
                // setVisibility(VISIBLE) shows it fully.
                view.setAlpha(1f);
                if (onEnd != null) onEnd.run();
            }).start();
        }
    }

    /** Remembers the channel last played, for the screens that start on it (LastPlayedChannelId). */
    public static void storeLastWatchedChannels(Context context, int channelId) {
        // Stored as a string in the preferences.
        AppPreferences.savePrefs(context, Constants.KEY_LAST_PLAYED_CHANNEL_ID, String.valueOf(channelId));
    }

    /** A catch-up URL put through the same edge-cache rule as the channel's live stream. */
    public String getEdgeCacheUrl(String url, StreamDataModel stream) {
        return getEdgeCacheUrl(url);
    }

    // ---- on-demand ----

    /**
     * The trailer preview of a free-access title: its trailer URL, absolute, or relative to the
     * provision's control server; "" when the title has no trailer.
     */
    public String generateVideoURLForYondooAccessLanding(com.welvetro.access.model.yondoo.YondooResultModel item) {
        // Relative trailers are joined to the control server with exactly one slash: "v/a.mp4" and
        // "/v/a.mp4" both give the server followed by "/v/a.mp4".
        String trailer = item.getTrailerURL().trim();
        if (trailer.isEmpty() || trailer.startsWith("http://") || trailer.startsWith("https://")) {
            return trailer;
        }
        String control = AppPreferences.loadProvision(this).getControl();
        return control + (trailer.startsWith("/") ? "" : "/") + trailer;
    }

    /** The large picture of a free-access title: its backdrop, else its poster, on its image CDN. */
    public String generateBackDropImageUrl(com.welvetro.access.model.yondoo.YondooResultModel item) {
        // An empty backdrop falls back to the poster; a relative path of either kind is put on the
        // poster CDN.
        String path = item.getBackdropPath().isEmpty() ? item.getPosterPath() : item.getBackdropPath();
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return item.getPosterCDN() + path;
    }

    /**
     * A genre filter button: body font colour, and the header's focus colour as a frame when
     * focused and as the fill when selected.
     */
    public void setGenreStyle(android.widget.RadioButton button) {
        String text = Constants.DEF_COLOR.WHITE;
        String focus = Constants.DEF_COLOR.ACCENT;
        try {
            focus = checkValueIsNull(style().getGlobals().getHeader().getFocusColor(), focus);
        } catch (Exception e) {
            Logger.e(e);
        }
        int focusColor = Color.parseColor(focus);
        android.graphics.drawable.StateListDrawable background = new android.graphics.drawable.StateListDrawable();
        GradientDrawable focused = new GradientDrawable();
        focused.setStroke(getViewHeight(3), focusColor);
        focused.setCornerRadius(getViewHeight(6));
        GradientDrawable selected = new GradientDrawable();
        selected.setColor(focusColor);
        selected.setCornerRadius(getViewHeight(6));
        // StateListDrawable takes the first state that matches, so a button both focused and
        // selected shows the frame rather than the fill; the empty state set, added last, matches
        // every other case.
        background.addState(new int[]{android.R.attr.state_focused}, focused);
        background.addState(new int[]{android.R.attr.state_selected}, selected);
        background.addState(new int[]{}, new GradientDrawable());
        button.setBackground(background);
        // A null button drawable removes the radio circle, leaving only the text and the
        // background.
        button.setButtonDrawable(null);
        button.setTextColor(Color.parseColor(text));
        button.setFocusable(true);
    }

    /** Loads the guide unless a load already runs in this session or the last one completed. */
    public void loadEPG() {
        if (AppPreferences.getBoolean(this, Constants.IS_EPG_DOWNLOAD_STARTED)) {
            return;
        }
        // "Complete" is compared ignoring case; any other stored value, "Fetching" included,
        // starts a download.
        if (!"Complete".equalsIgnoreCase(AppPreferences.getPrefs(this, Constants.IS_EPG_DOWNLOADED))) {
            downloadEPGData(this);
        }
    }

    /** An information dialog with OK only; onClose (may be null) runs after it closes. */
    public void showCommonDialog(String title, String message, View.OnClickListener onClose) {
        // The OK button gets a null listener here and its real handler in the show listener,
        // because getButton returns null before the dialog is shown.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setCancelable(true).setPositiveButton(android.R.string.ok, null).create();
        dialog.setOnShowListener(d -> {
            Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            ok.setOnClickListener(v -> {
                // The handler replaces the default click handling that closes the dialog, so it
                // dismisses the dialog itself before running onClose.
                dialog.dismiss();
                if (onClose != null) {
                    onClose.onClick(v);
                }
            });
        });
        dialog.show();
    }

    /** A message with OK (runs onOk) and Cancel. */
    public void showMessageDialog(String message, String title, View.OnClickListener onOk) {
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setCancelable(true).setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, (d, which) -> d.dismiss()).create();
        dialog.setOnShowListener(d -> {
            Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            ok.setOnClickListener(v -> {
                dialog.dismiss();
                if (onOk != null) {
                    onOk.onClick(v);
                }
            });
        });
        dialog.show();
    }

    /** Opens this app's page of the system settings, where a denied permission can be granted. */
    public void moveToPermission() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                android.net.Uri.fromParts("package", getPackageName(), null));
        // NEW_TASK opens the settings page in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    // ---- apps ----

    /**
     * Opens a partner app: on an Amazon device its Amazon package and link, elsewhere its Google
     * package and link. deepLink (a title's link) replaces the app's own link when given. An app
     * that is not installed opens its page in the device's store. fromGuide marks a launch from a
     * channel of the guide (reported under its own analytics category).
     */
    public void deepLinkingWinAppModel(com.welvetro.access.model.apps.ApplicationAppModel app, String deepLink, boolean fromGuide) {
        if (app == null) {
            showMessageToUser(R.string.application_not_found);
            return;
        }
        boolean amazon = checkAmazonDevice(this);
        String packageName = amazon ? app.getAmazonPackage() : app.getGooglePackage();
        // A non-blank deepLink wins; otherwise the app's link for this device's store is used.
        String link = deepLink != null && !deepLink.trim().isEmpty() ? deepLink : (amazon ? app.getDeepLinkAmazon() : app.getDeepLink());
        // The launch is logged before the outcome is known, so a missing app is counted as well.
        generateClickEvent("AppLaunch", fromGuide ? "EPG" : "App", app.getAppName());
        // An empty package means no message other than "not found"; an app not installed goes to
        // the store of the device, Amazon or Google.
        if (packageName.isEmpty()) {
            showMessageToUser(R.string.application_not_found);
        } else if (appInstalledOrNot(packageName)) {
            if (amazon) {
                startAppForAmazon(packageName, link, null);
            } else {
                startAppForPlayStore(packageName, link, null);
            }
        } else if (amazon) {
            moveToAmazonStore(packageName);
        } else {
            moveToPlayStore(packageName);
        }
    }

    /** Same as deepLinkingWinAppModel (the hospitality guide's name for it). */
    public void deepLinking(com.welvetro.access.model.apps.ApplicationAppModel app, String deepLink, boolean fromGuide) {
        deepLinkingWinAppModel(app, deepLink, fromGuide);
    }

    /** The cached app (YFActivity.mAppList) with this Google or Amazon package, else null. */
    public com.welvetro.access.model.apps.ApplicationAppModel fetchAppModelFromPackageName(String packageName) {
        // Null or empty gives null without looking at the cached list.
        if (packageName == null || packageName.isEmpty()) {
            return null;
        }
        for (com.welvetro.access.model.apps.ApplicationAppModel app : YFActivity.mAppList) {
            // Either package matches, ignoring case; the first app in the list wins.
            if (packageName.equalsIgnoreCase(app.getGooglePackage()) || packageName.equalsIgnoreCase(app.getAmazonPackage())) {
                return app;
            }
        }
        return null;
    }

    public boolean appInstalledOrNot(String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            return false;
        }
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed, and
            // that becomes false.
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Starts an installed app on a Fire TV: its deep link when it has one, else its launcher. */
    public void startAppForAmazon(String packageName, String deepLink, String extra) {
        // The same launch path as startAppForPlayStore; only the caller's choice of package
        // differs.
        startInstalledApp(packageName, deepLink, extra);
    }

    /** Starts an installed app on Android TV: its deep link when it has one, else its launcher. */
    public void startAppForPlayStore(String packageName, String deepLink, String extra) {
        startInstalledApp(packageName, deepLink, extra);
    }

    /**
     * The deep link goes to the package when the package answers it; otherwise the package's TV
     * launcher (or its plain launcher) opens. extra, when given, travels as the intent's text.
     */
    private void startInstalledApp(String packageName, String deepLink, String extra) {
        PackageManager pm = getPackageManager();
        Intent intent = null;
        if (deepLink != null && !deepLink.trim().isEmpty()) {
            Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(deepLink.trim())).setPackage(packageName);
            // setPackage limits the link to that package, so the deep link is used only when one
            // of its activities answers it; otherwise the launcher is used.
            if (view.resolveActivity(pm) != null) {
                intent = view;
            }
        }
        if (intent == null) {
            // The TV launcher is tried first, then the plain launcher, then the user is told.
            intent = pm.getLeanbackLaunchIntentForPackage(packageName);
        }
        if (intent == null) {
            intent = pm.getLaunchIntentForPackage(packageName);
        }
        if (intent == null) {
            showMessageToUser(R.string.application_not_found);
            return;
        }
        if (extra != null) {
            intent.putExtra(Intent.EXTRA_TEXT, extra);
        }
        // NEW_TASK so the other app opens in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void moveToAmazonStore(String packageName) {
        openStore(Constants.AMAZONE_URL + packageName);
    }

    public void moveToPlayStore(String packageName) {
        openStore(Constants.GOOGLE_MARKET_URL + packageName);
    }

    private void openStore(String url) {
        try {
            // A device with no app for the store URL throws ActivityNotFoundException, which ends
            // in the "not found" message.
            startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (android.content.ActivityNotFoundException e) {
            Logger.e(e);
            showMessageToUser(R.string.application_not_found);
        }
    }

    /** The style's normal button look, switched to the focused look while the button has focus. */
    public void setNewButtonStyle(Button button) {
        if (button == null) {
            return;
        }
        // The normal look is set first; the listener then swaps it on each focus change and
        // replaces any focus listener set before.
        setNormalButtonStyle(button);
        button.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                setFocusButtonStyle(button);
            } else {
                setNormalButtonStyle(button);
            }
        });
    }

    // ---- homes ----

    /** Delivers the subscription TV landing (its previews and their channels). */
    public interface SubscriptionTvLandingAPICallBack {
        void onSuccess(com.welvetro.access.model.subscription.SubscriptionModel model);

        void onFailure(String message, int code, String url);
    }

    /**
     * The account has a subscription when the last subscription answer (kept by
     * MyApplication.checkSubscription) lists at least one package.
     */
    public boolean isSubscribed() {
        String subscription = AppPreferences.getPrefs(this, MyApplication.SUBSCRIPTION);
        if (subscription.isEmpty()) {
            return false;
        }
        try {
            com.google.gson.JsonObject object = com.google.gson.JsonParser.parseString(subscription).getAsJsonObject();
            // For example {"response_object":[{}]} counts as subscribed, while an empty array, a
            // missing key or a non-array value does not; unparsable text gives false.
            return object.has("response_object") && object.get("response_object").isJsonArray()
                    && object.getAsJsonArray("response_object").size() > 0;
        } catch (Exception e) {
            Logger.e(e);
            return false;
        }
    }

    /** Tells the user the account has no subscription to the TV guide. */
    public void openNoSubscriptionScreen() {
        generateScreenOpen(Constants.SCREEN_VIEW_NAME.NO_SUBSCRIPTION, getClass().getSimpleName());
        View dialogView = View.inflate(this, R.layout.dialog_notification, null);
        setDialogBackgrounds(dialogView.findViewById(R.id.layDialogCard), dialogView.findViewById(R.id.layDialogImgTexture));
        TextView title = dialogView.findViewById(R.id.dialogTitle);
        TextView message = dialogView.findViewById(R.id.dialogMessage);
        Button ok = dialogView.findViewById(R.id.dialogOK);
        StyleDialog d = dialogStyle();
        title.setText(R.string.not_subscribed_title);
        title.setTextColor(Color.parseColor(checkValueIsNull(d.getTitleColor(), Constants.DEF_COLOR.WHITE)));
        message.setText(R.string.no_subcription);
        message.setTextColor(Color.parseColor(checkValueIsNull(d.getMessageColor(), Constants.DEF_COLOR.WHITE)));
        setLogoInPopup(dialogView.findViewById(R.id.logo));
        setNormalDialogButtonStyle(ok);
        ok.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                setFocusDialogButtonStyle(ok);
            } else {
                setNormalDialogButtonStyle(ok);
            }
        });
        // The dialog is built before the OK listener so the listener can dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(this).setView(dialogView).create();
        ok.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
        if (dialog.getWindow() != null) {
            // Set after show: the window's own background is made transparent, so only the card of
            // the layout is drawn.
            dialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
        }
        // Focus goes to OK so the remote's centre key closes the notice.
        ok.requestFocus();
    }

    /** Fetches the subscription TV landing from the control server. */
    public void apiCallForSubscriptionTvLanding(SubscriptionTvLandingAPICallBack callback) {
        APIInterface apiInterface = APIClient.getClient(AppPreferences.loadProvision(this).getControl()).create(APIInterface.class);
        APIClient.callAPI(this, apiInterface.getSubscriptionTvLanding(loadToken(), getExtraParameters()), new APIClient.APICallback() {
            @Override
            public void onSuccess(String response) {
                com.welvetro.access.model.subscription.SubscriptionModel model;
                try {
                    model = new Gson().fromJson(new StringReader(response), com.welvetro.access.model.subscription.SubscriptionModel.class);
                } catch (Exception e) {
                    Logger.e(e);
                    // String.valueOf turns a null exception message into "null"; code 0 and an
                    // empty URL mark a local parse failure.
                    callback.onFailure(String.valueOf(e.getMessage()), 0, "");
                    return;
                }
                // A parsed answer without defaults is also a failure, reported with the generic
                // message.
                if (model == null || model.getDefaults().isEmpty()) {
                    callback.onFailure(getString(R.string.something_went_wrong), 0, "");
                } else {
                    callback.onSuccess(model);
                }
            }

            @Override
            public void onFailure(String error, int code, String url) {
                callback.onFailure(error, code, url);
            }
        });
    }

    /**
     * Body focus colour, or the accent colour when the style has none.
     */
    private String focusColor() {
        try {
            return checkValueIsNull(style().getGlobals().getBody().getFocusColor(), Constants.DEF_COLOR.ACCENT);
        } catch (Exception e) {
            return Constants.DEF_COLOR.ACCENT;
        }
    }

    /** A preview not in focus: a thin frame in the buttons' border colour. */
    public void setPlayerNormalStyle(androidx.media3.ui.PlayerView view) {
        // A transparent fill, so only the frame is drawn over the preview.
        GradientDrawable frame = shape("#00000000", pixels(buttons().getBorderWidth()),
                checkValueIsNull(buttons().getBorderColor(), Constants.DEF_COLOR.DARK_SILVER));
        view.setForeground(frame);
    }

    /** The preview in focus: a thick frame in the style's focus colour. */
    public void setPlayerFocusStyle(androidx.media3.ui.PlayerView view) {
        // Three times the border width: a border of "2px" on a 1080-line screen gives a frame 6 px
        // wide.
        view.setForeground(shape("#00000000", pixels(buttons().getBorderWidth()) * 3, focusColor()));
    }

    /** A Live TV landing button not in focus: the buttons' colours. */
    public void setLiveTVNormalStyle(android.widget.LinearLayout button) {
        StyleButtons b = buttons();
        button.setBackground(shape(checkValueIsNull(b.getBackgroundColor(), Constants.DEF_COLOR.BUTTON_BACKGROUND),
                pixels(b.getBorderWidth()), checkValueIsNull(b.getBorderColor(), Constants.DEF_COLOR.DARK_SILVER)));
        button.setScaleX(1f);
        // Scale returns to 1, undoing the 1.05 enlargement of the focused look.
        button.setScaleY(1f);
    }

    /** The Live TV landing button in focus: a frame in the style's focus colour, slightly enlarged. */
    public void setLiveTVFocusStyle(android.widget.LinearLayout button) {
        StyleButtons b = buttons();
        button.setBackground(shape(checkValueIsNull(b.getBackgroundColor(), Constants.DEF_COLOR.BUTTON_BACKGROUND),
                pixels(b.getBorderWidth()) * 2, focusColor()));
        button.setScaleX(1.05f);
        // A 5 % enlargement on both axes while focused.
        button.setScaleY(1.05f);
    }

    // ---- hospitality ----

    /**
     * Opens a podcast in the service the button names: "youtube" takes the podcast's YouTube link,
     * anything else its Spotify link. The link opens in whichever installed app answers it; with
     * no link, or no app for it, the user is told.
     */
    public void deepLinkingPodcast(com.welvetro.access.model.podcast.PodcastResultModel podcast, String provider) {
        // "youtube" in any case picks the YouTube link; every other provider value picks Spotify.
        String link = "youtube".equalsIgnoreCase(provider) ? podcast.getYoutubeUrl() : podcast.getSpotifyUrl();
        if (link.trim().isEmpty()) {
            // mAppPause is set back to false on both early returns, where nothing is launched, and
            // left as it is when the link is started.
            MyApplication.mAppPause = false;
            showMessageToUser(R.string.deep_linking_blank_url);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link.trim())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // resolveActivity returns null when no installed app answers the link, which would make
        // startActivity throw.
        if (intent.resolveActivity(getPackageManager()) == null) {
            MyApplication.mAppPause = false;
            showMessageToUser(String.format(Locale.ENGLISH, getString(R.string.provider_not_found), provider));
            return;
        }
        startActivity(intent);
    }

    /** The style's body background colour on a dialog's root layout. */
    public void setBodyBackgroundStyle(android.widget.LinearLayout layout) {
        String color = Constants.DEF_COLOR.LOGIN_BACKGROUND;
        try {
            // Any missing part of the body style keeps the login background colour.
            color = checkValueIsNull(style().getGlobals().getBody().getBackgroundColor(), color);
        } catch (Exception e) {
            Logger.d("no body style: " + e);
        }
        layout.setBackgroundColor(Color.parseColor(color));
    }

    /** A guide dialog's card in the style's body focus colour, the colour of a focused guide cell. */
    public void setGuideFocusStyle(CardView card) {
        String color = Constants.DEF_COLOR.ACCENT;
        try {
            // Any missing part of the body style keeps the accent colour.
            color = checkValueIsNull(style().getGlobals().getBody().getFocusColor(), color);
        } catch (Exception e) {
            Logger.d("no body style: " + e);
        }
        card.setCardBackgroundColor(Color.parseColor(color));
    }

    // ---- side navigation ----
}
