/*
 * Starts before any screen. onCreate records the instance the static helpers read, resolves the
 * service base URL, seeds the decoder choice and tracks which activity is in front. The remaining
 * methods are shared work that screens call into. The subscription and apps-landing requests store
 * their results in preferences or in YFActivity's static lists. The franchise helpers combine the
 * provisioning, the stored skin choices and the splash style into the home screen to open, so they
 * assume onCreate has run and that the splash screen has loaded the style.
 */
package com.welvetro.access.comman;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.welvetro.access.BuildConfig;
import com.welvetro.access.network.APIClient;
import com.welvetro.access.network.APIInterface;
import com.welvetro.access.preference.AppPreferences;

/**
 * The application: process-wide flags, the provisioning base URL, the foreground activity and the
 * home screen the franchise opens. It configures WorkManager itself, since the libraries'
 * manifest initialisers are not merged into this app.
 */
public class MyApplication extends Application implements Configuration.Provider {

    /**
     * Base URL of the provisioning and short-code service. The build's BASEURL is the default;
     * the system property "welvetro.api" (or the same key in the app's default preferences) points
     * it elsewhere, e.g. at the local backend stand-in.
     */
    public static String API_SUPPORT_DOMAIN = BuildConfig.BASEURL;
    public static final String API_SUPPORT_DOMAIN_KEY = "welvetro.api";

    public static final String SUBSCRIPTION = "SUBSCRIPTION";

    /**
     * Both flags and the dialog are process-wide and shared with the screens; mAppInBackground is
     * kept up to date by the lifecycle callbacks below.
     */
    public static boolean mAppInBackground;
    public static boolean mAppPause;
    public static Dialog mNoInterNetDialog;

    /**
     * Set first in onCreate; until then getSelectedSkinId and getSelectedSkinLayout return "".
     */
    private static MyApplication instance;
    private static Activity currentActivity;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The system property wins, and the stored preference is only its fallback value; an empty
        // result keeps the build's URL.
        String domain = System.getProperty(API_SUPPORT_DOMAIN_KEY, AppPreferences.getPrefs(this, API_SUPPORT_DOMAIN_KEY));
        if (!domain.isEmpty()) {
            API_SUPPORT_DOMAIN = domain;
        }
        // The brand's default decoder is stored once; a stored choice ("" = the system's) is kept.
        if (!PreferenceManager.getDefaultSharedPreferences(this).contains(Constants.MEDIA_DECODER)) {
            DecoderDialog.setDefaultDecoder(this);
        }
        // When screen A opens screen B, B is resumed before A is stopped. A's stop then no longer
        // matches the current activity, so the app is not marked as in the background.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                currentActivity = activity;
                mAppInBackground = false;
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                if (currentActivity == activity) {
                    mAppInBackground = true;
                }
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                // Clearing only the matching activity keeps a newer front screen from being
                // dropped, and lets a destroyed one go rather than keeping a reference to it.
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }
        });
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // Providing this configuration is what lets WorkManager initialise on demand; the defaults
        // are used as they are.
        return new Configuration.Builder().build();
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /** Takes "20" or "20px" in the style's 1080-line scale and sizes the text for this screen. */
    public static void getCustomFontSize(android.widget.TextView view, String size) {
        try {
            // For example, "20px" on a screen 720 pixels tall gives 20 × 720 / 1080 = 13.3,
            // rounded to 13 px. Text that does not parse leaves the size as it was.
            float px = Float.parseFloat(size.replace("px", "").trim());
            view.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                    Math.round(px * view.getResources().getDisplayMetrics().heightPixels / 1080f));
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    public static boolean isSkinTypeHospitality(android.content.Context context) {
        // Calling equalsIgnoreCase on the constant makes a missing preference read simply as not
        // hospitality.
        return Constants.HOSPITALITY_SKIN_TYPE.equalsIgnoreCase(AppPreferences.getPrefs(context, Constants.SKINType));
    }

    /** Fetches the account's subscription and keeps it for the screens that check it. */
    public void checkSubscription(APIClient.APICallback callback) {
        APIInterface apiInterface = APIClient.getClient(AppPreferences.loadProvision(this).getMiddleware()).create(APIInterface.class);
        APIClient.callAPI(this, apiInterface.getSubscription(AppPreferences.loadToken(this)), new APIClient.APICallback() {
            @Override
            public void onSuccess(String response) {
                // The raw response is stored before the caller hears of it, so a screen opened
                // from the callback already finds it.
                AppPreferences.savePrefs(MyApplication.this, SUBSCRIPTION, response);
                callback.onSuccess(response);
            }

            @Override
            public void onFailure(String error, int code, String url) {
                callback.onFailure(error, code, url);
            }
        });
    }

    /** After login: caches the partner apps for the guide's app channels and deep links. */
    public void getApps() {
        apiCallForAppsLanding();
    }

    // ---- guide ----

    // ---- players ----

    // ---- on-demand ----

    private com.welvetro.access.alexa.reporter.DynamicCapabilityReporter dynamicCapabilityReporter;

    /** The one reporter of the app's voice capabilities to the on-device voice agent. */
    public synchronized com.welvetro.access.alexa.reporter.DynamicCapabilityReporter getDynamicCapabilityReporter() {
        // Synchronized so that concurrent first calls still share one reporter.
        if (dynamicCapabilityReporter == null) {
            dynamicCapabilityReporter = new com.welvetro.access.alexa.reporter.DynamicCapabilityReporter(this);
        }
        return dynamicCapabilityReporter;
    }

    // ---- apps ----

    /**
     * Fetches the apps landing (postApp) and fills YFActivity.mAppList with its apps (under the
     * hospitality skin only the hospitality ones, as the apps screen shows) and
     * YFActivity.mAppChannelID with the guide channels (epg_map_id) that stand for an app.
     */
    public void apiCallForAppsLanding() {
        com.welvetro.access.model.provisioning.ProvisioningModel provision = AppPreferences.loadProvision(this);
        // Without a control URL, no request is made and the previous lists stay in place.
        if (provision.getControl().isEmpty()) {
            return;
        }
        APIInterface apiInterface = APIClient.getClient(provision.getControl()).create(APIInterface.class);
        // The device type goes up with the request: "amazon" on Amazon devices and "androidtv"
        // otherwise.
        String deviceType = com.welvetro.access.activities.MasterActivity.checkAmazonDevice(this) ? "amazon" : "androidtv";
        APIClient.callAPI(this, apiInterface.postApp(AppPreferences.loadToken(this), AppPreferences.getUserData(this).getUserId(),
                com.welvetro.access.activities.MasterActivity.getDeviceID(), provision.getRegionId(), deviceType), new APIClient.APICallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    com.welvetro.access.model.apps.ApplicationModel model = new com.google.gson.Gson().fromJson(response,
                            com.welvetro.access.model.apps.ApplicationModel.class);
                    java.util.ArrayList<com.welvetro.access.model.apps.ApplicationAppModel> apps = new java.util.ArrayList<>();
                    java.util.ArrayList<String> channelIds = new java.util.ArrayList<>();
                    boolean hospitality = isSkinTypeHospitality(MyApplication.this);
                    // Apps come from one fixed entry of the defaults list. A response without that
                    // entry throws, the error is logged, and the earlier lists stay untouched.
                    for (com.welvetro.access.model.apps.ApplicationAppModel app : model.getDefaults().get(2).getApps()) {
                        if (hospitality && !app.isHospitality()) {
                            continue;
                        }
                        apps.add(app);
                        // Apps without a guide mapping add no channel, and two apps on one channel
                        // add it only once; for example, ids "12", "", "12" give ["12"].
                        if (!app.getEpgMapId().isEmpty() && !channelIds.contains(app.getEpgMapId())) {
                            channelIds.add(app.getEpgMapId());
                        }
                    }
                    // The static lists are replaced only after the whole response has been read,
                    // so readers never see a half-filled list.
                    com.welvetro.access.activities.YFActivity.mAppList = apps;
                    com.welvetro.access.activities.YFActivity.mAppChannelID = channelIds;
                } catch (Exception e) {
                    Logger.e(e);
                }
            }

            @Override
            public void onFailure(String error, int code, String url) {
                Logger.e("Apps landing failed " + code + " " + url);
            }
        });
    }

    // ---- homes ----

    /** Canonical class name of the screen in front, "" when none. */
    public static String getCurrentActivityName() {
        return currentActivity == null ? "" : currentActivity.getClass().getCanonicalName();
    }

    /** The skin the login selected (pref "SkinId": the style's default skin). */
    public static String getSelectedSkinId() {
        // Both getters return "" before onCreate has set the instance.
        return instance == null ? "" : AppPreferences.getPrefs(instance, Constants.SKINID);
    }

    /** The skin layout chosen on this device (pref "SkinLayout"); "" when none was chosen. */
    public static String getSelectedSkinLayout() {
        return instance == null ? "" : AppPreferences.getPrefs(instance, Constants.SKINLayout);
    }

    /**
     * The home layout of a franchise and skin: a chosen skin layout decides; else the layout of
     * the selected skin in the franchise's style; else the provisioning's franchise name; else the
     * top-navigation home.
     */
    private static com.welvetro.access.model.Franchise selectedFranchise(String franchise, String skinId, String skinLayout) {
        // For example, with no chosen layout, an empty style franchise and a skin whose id
        // matches, that skin's layout decides. Had nothing matched, the provisioning franchise
        // name would decide, and an unknown name falls to WELVETRO.
        com.welvetro.access.model.Franchise selected = com.welvetro.access.model.Franchise.fromSkinLayout(skinLayout);
        com.welvetro.access.model.style.StyleModel style = com.welvetro.access.activities.SplashActivity.mStyleModel;
        // A style without a franchise applies to every franchise; otherwise it must name this one,
        // ignoring case.
        if (selected == null && style != null && style.getSkins() != null
                && (style.getFranchise().isEmpty() || style.getFranchise().equalsIgnoreCase(franchise))) {
            for (com.welvetro.access.model.style.StyleSkin skin : style.getSkins()) {
                // The skin id is trimmed and null counts as "", so a stored " 3 " matches a style
                // skin "3".
                if (skin.getSkin_id().equalsIgnoreCase(skinId == null ? "" : skinId.trim())) {
                    selected = com.welvetro.access.model.Franchise.fromSkinLayout(skin.getSkin_layout());
                    break;
                }
            }
        }
        if (selected == null) {
            selected = com.welvetro.access.model.Franchise.fromName(franchise);
        }
        return selected == null ? com.welvetro.access.model.Franchise.WELVETRO : selected;
    }

    public static boolean isHospitalityFranchise(String franchise, String skinId, String skinLayout) {
        return selectedFranchise(franchise, skinId, skinLayout) == com.welvetro.access.model.Franchise.HOSPITALITY;
    }

    public static boolean isSNavigationFranchise(String franchise, String skinId, String skinLayout) {
        return selectedFranchise(franchise, skinId, skinLayout) == com.welvetro.access.model.Franchise.SNAVIGATION;
    }

    public static boolean isWelveTroFranchise(String franchise, String skinId, String skinLayout) {
        return selectedFranchise(franchise, skinId, skinLayout) == com.welvetro.access.model.Franchise.WELVETRO;
    }

    /**
     * The home screen of the franchise and skin: the hospitality home, the side-navigation home,
     * or the top-navigation home.
     */
    public static Intent checkFranchiseSetIntent(Activity activity) {
        String franchise = AppPreferences.loadProvision(activity).getFranchise();
        String skinId = getSelectedSkinId().trim();
        String skinLayout = getSelectedSkinLayout().trim();
        // Each check resolves the franchise again from the same inputs. Hospitality is tested
        // first, then side navigation, and anything else opens YFActivity.
        if (isHospitalityFranchise(franchise, skinId, skinLayout)) {
            return new Intent(activity, com.welvetro.access.activities.HomeActivity.class);
        } else if (isSNavigationFranchise(franchise, skinId, skinLayout)) {
            return new Intent(activity, com.welvetro.access.snavigation.SNavigationActivity.class);
        }
        return new Intent(activity, com.welvetro.access.activities.YFActivity.class);
    }

    public static void checkFranchiseLoadScreen(Activity activity) {
        // The calling activity is left running; the caller decides whether to finish it.
        activity.startActivity(checkFranchiseSetIntent(activity));
    }

    // ---- hospitality ----

    // ---- side navigation ----
}
