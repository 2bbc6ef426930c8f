package com.welvetro.access.comman;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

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

    public static boolean mAppInBackground;
    public static boolean mAppPause;
    public static Dialog mNoInterNetDialog;

    private static MyApplication instance;
    private static Activity currentActivity;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        String domain = System.getProperty(API_SUPPORT_DOMAIN_KEY, AppPreferences.getPrefs(this, API_SUPPORT_DOMAIN_KEY));
        if (!domain.isEmpty()) {
            API_SUPPORT_DOMAIN = domain;
        }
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
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }
        });
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /** Takes "20" or "20px" in the style's 1080-line scale and sizes the text for this screen. */
    public static void getCustomFontSize(android.widget.TextView view, String size) {
        try {
            float px = Float.parseFloat(size.replace("px", "").trim());
            view.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                    Math.round(px * view.getResources().getDisplayMetrics().heightPixels / 1080f));
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    public static boolean isSkinTypeHospitality(android.content.Context context) {
        return Constants.HOSPITALITY_SKIN_TYPE.equalsIgnoreCase(AppPreferences.getPrefs(context, Constants.SKINType));
    }

    /**
     * The home screen of the franchise and skin: the hospitality home, the side-navigation home,
     * or the top-navigation home. The screens are named by class name, as their part of the
     * program joins the build with the home-screen routing.
     */
    public static Intent checkFranchiseSetIntent(Activity activity) {
        String franchise = AppPreferences.loadProvision(activity).getFranchise();
        String home;
        if (isSkinTypeHospitality(activity) || Constants.HOSPITALITY_SKIN_TYPE.equalsIgnoreCase(franchise)) {
            home = "com.welvetro.access.activities.HomeActivity";
        } else if ("snavigation".equalsIgnoreCase(franchise)) {
            home = "com.welvetro.access.snavigation.SNavigationActivity";
        } else {
            home = "com.welvetro.access.activities.SubscriptionActivity";
        }
        return new Intent().setClassName(activity, home);
    }

    public static void checkFranchiseLoadScreen(Activity activity) {
        activity.startActivity(checkFranchiseSetIntent(activity));
    }

    /** Fetches the account's subscription and keeps it for the screens that check it. */
    public void checkSubscription(APIClient.APICallback callback) {
        APIInterface apiInterface = APIClient.getClient(AppPreferences.loadProvision(this).getMiddleware()).create(APIInterface.class);
        APIClient.callAPI(this, apiInterface.getSubscription(AppPreferences.loadToken(this)), new APIClient.APICallback() {
            @Override
            public void onSuccess(String response) {
                AppPreferences.savePrefs(MyApplication.this, SUBSCRIPTION, response);
                callback.onSuccess(response);
            }

            @Override
            public void onFailure(String error, int code, String url) {
                callback.onFailure(error, code, url);
            }
        });
    }

    /** The partner-app rows belong to the apps screens, which are not part of this build yet. */
    public void getApps() {
    }

    // ---- guide ----

    // ---- players ----

    // ---- on-demand ----

    // ---- apps ----

    // ---- homes ----

    // ---- hospitality ----

    // ---- side navigation ----
}
