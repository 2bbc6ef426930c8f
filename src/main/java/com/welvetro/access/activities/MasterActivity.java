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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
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
import com.welvetro.access.comman.DeviceInfoHelper;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.comman.MyApplication;
import com.welvetro.access.database.DbManager;
import com.welvetro.access.model.device.MyDeviceModelData;
import com.welvetro.access.model.device.MyProfileModel;
import com.welvetro.access.model.epg.ChannelDataModel;
import com.welvetro.access.model.epg.ChannelEvent;
import com.welvetro.access.model.provisioning.ProvisioningModel;
import com.welvetro.access.model.style.StyleButtons;
import com.welvetro.access.model.style.StyleDialog;
import com.welvetro.access.model.style.StyleModel;
import com.welvetro.access.model.style.navigation.StyleNavigation;
import com.welvetro.access.network.APIClient;
import com.welvetro.access.network.APIInterface;
import com.welvetro.access.preference.AppPreferences;
import com.welvetro.access.workers.FetchChannelListWorker;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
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
    private static final String EPG_WORK = "EPG";
    private static final String CHANNEL_LIST_WORK = "ChannelList";

    public static List<MyDeviceModelData> myDeviceList = new ArrayList<>();

    public MasterActivity activity;
    public DeviceInfoHelper deviceInfoHelper;
    public boolean isActivityRunning;

    private final ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver(this::onInternetFound);

    /**
     * The session notices, acted on by the screen in front: a forced logout, the device limit
     * reached (message, then the device list), and an update prompt that replaces this screen.
     */
    private final BroadcastReceiver sessionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Constants.LOGOUT_ACTION.equals(intent.getAction())) {
                logout();
            } else if (Constants.MAX_DEVICE_ACTION.equals(intent.getAction())) {
                showMessageToUser(checkStringIsNull(intent.getStringExtra("msg")));
                startActivity(new Intent(MasterActivity.this, AllDeviceActivity.class)
                        .putExtra("userName", AppPreferences.getPrefs(MasterActivity.this, Constants.LOGIN_USERNAME))
                        .putExtra("password", AppPreferences.getPrefs(MasterActivity.this, Constants.LOGIN_PASSWORD)));
            } else if (Constants.ACTION_APP_UPDATE.equals(intent.getAction())) {
                finish();
            }
        }
    };

    public interface DEVICE_CALLBACK {
        void checkForDeviceLimit(int activeDeviceCount, boolean isCurrentDeviceFound);

        void onFailure();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        deviceInfoHelper = new DeviceInfoHelper(this);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                MasterActivity.this.handleOnBackPressed();
            }
        });
        registerBroadcastReceiver(this, connectivityReceiver, new IntentFilter(ConnectivityReceiver.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityRunning = true;
        IntentFilter filter = new IntentFilter(Constants.LOGOUT_ACTION);
        filter.addAction(Constants.MAX_DEVICE_ACTION);
        filter.addAction(Constants.ACTION_APP_UPDATE);
        registerBroadcastReceiver(this, sessionReceiver, filter);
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
        if (AppPreferences.loadPrefs(this) != 1 || this instanceof SplashActivity
                || this instanceof TimeZoneMismatchDialogActivity || this instanceof AppUpdateDialogActivity) {
            return;
        }
        BackgroundServices.startService(this);
        String zone = AppPreferences.getPrefs(this, Constants.EPG_LAST_SYNC_TIME_ZONE);
        if (!zone.isEmpty() && !zone.equals(TimeZone.getDefault().getID())) {
            startActivity(new Intent(this, TimeZoneMismatchDialogActivity.class));
        } else if (AppPreferences.getBoolean(this, Constants.KEY_CHECK_FOP_APP_UPDATE)) {
            new VersionCheckUtil(this).checkForUpdates();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(connectivityReceiver);
        destroy();
        super.onDestroy();
    }

    /** Teardown hook for screens, run from onDestroy. */
    public void destroy() {
    }

    /** Back key hook; screens override it. */
    public void handleOnBackPressed() {
        finish();
    }

    /** Called when the network comes back. */
    public void onInternetFound() {
        if (MyApplication.mNoInterNetDialog != null) {
            MyApplication.mNoInterNetDialog.dismiss();
        }
    }

    // ---------------------------------------------------------------- device

    public static String getDeviceID() {
        return new DeviceInfoHelper(MyApplication.getInstance()).getDeviceID();
    }

    public static boolean checkAmazonDevice(Context context) {
        return context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv")
                || "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public String getDeviceType() {
        return checkAmazonDevice(this) ? "amazon" : "androidtv";
    }

    public boolean isTVDevice() {
        PackageManager pm = getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) || pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
                || checkAmazonDevice(this);
    }

    /** True when this device's Android is older than the app supports. */
    public boolean isMinimumSDKReach() {
        return Build.VERSION.SDK_INT < MINIMUM_SDK;
    }

    /** Device and app facts sent with requests that take extra parameters. */
    public Map<String, String> getExtraParameters() {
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
        return new SimpleDateFormat("ZZZZZ", Locale.ENGLISH).format(Calendar.getInstance().getTime());
    }

    // ---------------------------------------------------------------- small statics

    public static String checkValueIsNull(String value, String def) {
        return value == null || value.trim().isEmpty() ? def : value;
    }

    public static String checkStringIsNull(String value) {
        return value == null ? "" : value;
    }

    public static void registerBroadcastReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public static void showToast(Context context, String message) {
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
        if (dbManager.getDownloadGeneration() == 0) {
            dbManager.updateDownloadGeneration(dbManager.getActiveGeneration() + 1);
        }
        long midnight = resetToMidnight(Calendar.getInstance());
        AppPreferences.savePrefs(context, Constants.IS_EPG_DOWNLOADED, "Fetching");
        AppPreferences.savePrefs(context, Constants.EPG_BASE_DATE, midnight);
        AppPreferences.savePrefs(context, Constants.EPG_START_DATE, midnight);
        AppPreferences.savePrefs(context, Constants.IS_EPG_DOWNLOAD_STARTED, true);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(FetchChannelListWorker.class).build();
        WorkManager.getInstance(context).enqueueUniqueWork(CHANNEL_LIST_WORK, androidx.work.ExistingWorkPolicy.REPLACE, request);
    }

    public static void cancelEPGDownloading(Context context) {
        WorkManager.getInstance(context).cancelUniqueWork(CHANNEL_LIST_WORK);
        WorkManager.getInstance(context).cancelUniqueWork(EPG_WORK);
    }

    public static int countSubscribedPackages() {
        int count = 0;
        for (ChannelDataModel channel : DbManager.getInstance().getChannels()) {
            if ("true".equalsIgnoreCase(channel.getSubscribed())) {
                count++;
            }
        }
        return count;
    }

    public static ChannelEvent generateNoBroadcastingEvent(long startMs, long endMs) {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.ENGLISH);
        ChannelEvent event = new ChannelEvent();
        event.setTitle(MyApplication.getInstance().getString(R.string.no_broadcasting));
        event.setDescription("");
        event.setId("");
        event.setEventId(0);
        event.setProgramstart(format.format(startMs));
        event.setProgramend(format.format(endMs));
        event.setEventStart(startMs);
        event.setEventEnd(endMs);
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
        bundle.putString("user", AppPreferences.getPrefs(context, Constants.LOGIN_USERNAME));
        bundle.putString("device_id", getDeviceID());
        bundle.putString("init_id", AppPreferences.getInitId(context));
        bundle.putString("app_version", BuildConfig.VERSION_NAME);
        FirebaseAnalytics.getInstance(context).logEvent("login", bundle);
        Logger.firebaseLog("Login " + bundle);
    }

    public void setUserId() {
        String user = AppPreferences.getPrefs(this, Constants.LOGIN_USERNAME);
        FirebaseCrashlytics.getInstance().setUserId(user);
        FirebaseAnalytics.getInstance(this).setUserId(user);
    }

    /** Clears the login and opens the login screen. */
    public static void logout() {
        moveToLogin(0);
    }

    public static void moveToLogin(int messageResId) {
        Context context = MyApplication.getInstance();
        new Handler(Looper.getMainLooper()).post(() -> {
            AppPreferences.savePrefs(context, Constants.LOGIN_PREF, 0);
            AppPreferences.savePrefs(context, Constants.LOGIN_TOKEN, "");
            AppPreferences.clearEPGExtraInfo(context);
            cancelEPGDownloading(context);
            BackgroundServices.stopService();
            if (messageResId != 0) {
                Toast.makeText(context, messageResId, Toast.LENGTH_LONG).show();
            }
            Intent intent = new Intent(context, ShortCodeLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        });
    }

    /**
     * Fetches the account's devices into myDeviceList and reports how many are active and
     * whether this device is among them.
     */
    public void getAllDevices(DEVICE_CALLBACK callback, boolean fromSettings) {
        APIInterface apiInterface = APIClient.getClient(AppPreferences.loadProvision(this).getMiddleware()).create(APIInterface.class);
        Call<String> call = apiInterface.getProfile(loadToken(), AppPreferences.getPrefs(this, Constants.LOGIN_USERNAME));
        APIClient.callAPI(this, call, new APIClient.APICallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    MyProfileModel model = new Gson().fromJson(new StringReader(response), MyProfileModel.class);
                    List<MyDeviceModelData> devices = new ArrayList<>();
                    for (MyProfileModel.ResponseObject object : model.getResponseObject()) {
                        devices.addAll(object.getDeviceData());
                    }
                    myDeviceList = devices;
                    int active = 0;
                    boolean found = false;
                    String deviceId = getDeviceID();
                    for (MyDeviceModelData device : devices) {
                        if (device.getDeviceActive()) {
                            active++;
                            found |= deviceId.equalsIgnoreCase(device.getDeviceId());
                        }
                    }
                    if (callback != null) {
                        callback.checkForDeviceLimit(active, found);
                    }
                } catch (Exception e) {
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
        APIInterface apiInterface = APIClient.getQuickHttpClient(MyApplication.API_SUPPORT_DOMAIN).create(APIInterface.class);
        Call<String> call = apiInterface.getProvisionWithId(deviceInfoHelper.getDeviceID(), "1", "1", BuildConfig.VERSION_NAME,
                deviceInfoHelper.getDeviceName().replaceAll("[^a-zA-Z0-9 ]", ""), deviceInfoHelper.getScreenSize(this),
                deviceInfoHelper.getFirmware(), "" + deviceInfoHelper.getMacAddr(), deviceInfoHelper.getLocale(), "Android",
                AppPreferences.getInitId(this), BuildConfig.APPLICATION_ID, getExtraParameters());
        APIClient.callAPI(this, call, new APIClient.APICallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    ProvisioningModel model = new Gson().fromJson(new StringReader(response), ProvisioningModel.class);
                    if ("success".equalsIgnoreCase(model.getInit_status())) {
                        AppPreferences.saveProvision(getApplicationContext(), model);
                    }
                } catch (Exception e) {
                    Logger.e(e);
                }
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
                callback.onFailure(error, code, url);
            }
        });
    }

    public void callStyleAPI(APIClient.StyleCallback callback) {
        APIClient.getStyle(this, callback);
    }

    /** A call whose answer could not be read: tell the user. */
    public void handleAPIFailure() {
        runOnUiThread(() -> showMessageToUser(R.string.something_went_wrong));
    }

    /** The genre list belongs to the free-access rows, which are not part of this build yet. */
    public void getGenre() {
    }

    // ---------------------------------------------------------------- messages and dialogs

    public void showMessageToUser(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void showMessageToUser(int messageResId) {
        Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
    }

    public void showExitAppDialog(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(R.string.exit, (dialog, which) -> finishAffinity()).show();
    }

    public void showNoInternetDialog() {
        if (MyApplication.mNoInterNetDialog != null) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.no_internet_title)
                .setMessage(R.string.no_internet_message).setCancelable(false)
                .setPositiveButton(R.string.retry, (d, which) -> {
                    if (ConnectivityReceiver.isConnected()) {
                        onInternetFound();
                    } else {
                        MyApplication.mNoInterNetDialog = null;
                        showNoInternetDialog();
                    }
                }).create();
        dialog.setOnDismissListener(d -> MyApplication.mNoInterNetDialog = null);
        MyApplication.mNoInterNetDialog = dialog;
        dialog.show();
    }

    // ---------------------------------------------------------------- analytics

    public void generateScreenOpen(String screenName, String className) {
        Bundle bundle = new Bundle();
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
        return SplashActivity.mStyleModel;
    }

    private String bodyFontFamily() {
        try {
            return style().getGlobals().getBody().getFontFamily();
        } catch (Exception e) {
            return "";
        }
    }

    public Typeface getFont() {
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
        return Math.round(px * getResources().getDisplayMetrics().heightPixels / 1080f);
    }

    private int pixels(String value) {
        try {
            return getViewHeight(Float.parseFloat(value.trim().split("px")[0].trim()));
        } catch (Exception e) {
            return getViewHeight(2);
        }
    }

    private GradientDrawable shape(String color, int borderWidth, String borderColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.parseColor(color));
        drawable.setStroke(borderWidth, Color.parseColor(borderColor));
        drawable.setCornerRadius(getViewHeight(6));
        return drawable;
    }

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
        button.setBackground(shape(checkValueIsNull(b.getBackgroundColor(), Constants.DEF_COLOR.BUTTON_BACKGROUND),
                pixels(b.getBorderWidth()), checkValueIsNull(b.getBorderColor(), Constants.DEF_COLOR.DARK_SILVER)));
        button.setTextColor(Color.parseColor(checkValueIsNull(b.getTextColor(), Constants.DEF_COLOR.WHITE)));
        setNormalButtonFontStyle(button);
    }

    public void setFocusButtonStyle(Button button) {
        StyleButtons b = buttons();
        button.setBackground(shape(checkValueIsNull(b.getBackgroundColor(), Constants.DEF_COLOR.BUTTON_BACKGROUND),
                pixels(b.getBorderWidth()) * 2, checkValueIsNull(b.getFocusBorderColor(), Constants.DEF_COLOR.ACCENT)));
        button.setTextColor(Color.parseColor(checkValueIsNull(b.getTextColor(), Constants.DEF_COLOR.WHITE)));
    }

    public void setNormalButtonFontStyle(TextView view) {
        view.setTypeface(getFont());
        if (!buttons().getLargefontSize().isEmpty()) {
            getCustomFontSize(view, buttons().getLargefontSize());
        }
    }

    private StyleDialog dialogStyle() {
        StyleDialog dialog = style() != null ? style().getStyleDialog() : null;
        return dialog != null ? dialog : new StyleDialog();
    }

    public void setNormalDialogButtonStyle(Button button) {
        StyleDialog d = dialogStyle();
        button.setBackground(shape(checkValueIsNull(d.getButtonNormalColor(), Constants.DEF_COLOR.BUTTON_BACKGROUND),
                pixels(d.getButtonBorderWidth()), checkValueIsNull(d.getBorderColor(), Constants.DEF_COLOR.DARK_SILVER)));
        button.setTextColor(Color.parseColor(checkValueIsNull(d.getButtonTextColor(), Constants.DEF_COLOR.WHITE)));
    }

    public void setFocusDialogButtonStyle(Button button) {
        StyleDialog d = dialogStyle();
        button.setBackground(shape(checkValueIsNull(d.getButtonFocusColor(), Constants.DEF_COLOR.BUTTON_BACKGROUND),
                pixels(d.getButtonBorderWidth()) * 2, checkValueIsNull(d.getFocusBorderColor(), Constants.DEF_COLOR.ACCENT)));
        button.setTextColor(Color.parseColor(checkValueIsNull(d.getButtonTextColor(), Constants.DEF_COLOR.WHITE)));
    }

    public void setDialogBackgrounds(CardView card, ImageView texture) {
        StyleDialog d = dialogStyle();
        card.setCardBackgroundColor(Color.parseColor(checkValueIsNull(d.getBgColor(), Constants.DEF_COLOR.LOGIN_BACKGROUND)));
        if (!d.getBgTexture().isEmpty()) {
            ImageLoader.loadImageBitmap(this, d.getBgTexture(), null, texture);
        }
    }

    public void setPopupBackground(View background) {
        background.setBackgroundColor(Color.parseColor(checkValueIsNull(dialogStyle().getBgColor(), Constants.DEF_COLOR.LOGIN_BACKGROUND)));
    }

    public void setLogoInPopup(ImageView logo) {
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
            if ("0".equals(item.getAction()) && !item.getImg().isEmpty()) {
                ImageLoader.loadImageBitmap(activity, item.getImg(), null, logo);
                return;
            }
        }
    }

    // ---- guide ----

    // ---- players ----

    // ---- on-demand ----

    // ---- apps ----

    // ---- homes ----

    // ---- hospitality ----

    // ---- side navigation ----
}
