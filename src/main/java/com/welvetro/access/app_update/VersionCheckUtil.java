/*
 * Asks the deployment API whether this build needs an update, and decides between a forced and an
 * optional prompt by comparing version strings reduced to their digits. The request runs on a
 * background thread. Any prompt goes back to the main thread through a Handler, which starts
 * AppUpdateDialogActivity and fires the ACTION_APP_UPDATE broadcast. State carried across runs
 * lives in preferences shared with the dialog. KEY_CHECK_FOR_APP_UPDATE gates each check,
 * KEY_OPTIONAL_UPGRADE_VERSION and KEY_OPTIONAL_UPDATE_FOUND_DAY track the pending optional
 * version, and KEY_LAST_APP_UPDATE_SHOW limits optional prompts to one per day.
 */
package com.welvetro.access.app_update;

import static com.welvetro.access.preference.AppPreferences.getBoolean;
import static com.welvetro.access.preference.AppPreferences.getLong;
import static com.welvetro.access.preference.AppPreferences.getPrefs;
import static com.welvetro.access.preference.AppPreferences.loadToken;
import static com.welvetro.access.preference.AppPreferences.savePrefs;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.welvetro.access.BuildConfig;
import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.comman.Constants;
import com.welvetro.access.comman.ExceptionHandler;
import com.welvetro.access.comman.Logger;
import com.welvetro.access.model.AppDeployModel;
import com.welvetro.access.network.APIClient;
import com.welvetro.access.network.APIInterface;

import java.io.StringReader;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import retrofit2.Call;

public class VersionCheckUtil {
    /**
     * Serves as the context for preferences, request parameters and the dialog launch, so it must
     * be non-null before checkForUpdates is called.
     */
    private MasterActivity activity;
    private AppUpdateListener appUpdateListener;

    /**
     * Set on the background thread from the parsed response and read later inside runnables posted
     * to the main thread, and also passed to the dialog as an extra.
     */
    private AppDeployModel appDeployModel = null;


    public VersionCheckUtil(MasterActivity activity) {
        this.activity = activity;

        // Called after either kind of prompt is posted; it broadcasts ACTION_APP_UPDATE when an
        // activity is present.
        appUpdateListener = new AppUpdateListener() {
            @Override
            public void appUpdateRequired() {
                if (activity != null) {
                    activity.sendBroadcast(new Intent("ACTION_APP_UPDATE"));
                }
            }

            @Override
            public void appUpdateNotRequired() {
            }
        };

    }

    /**
     * Builds the request from the stored token and the activity's extra parameters, then runs it
     * off the main thread; all decisions happen in onSuccess.
     */
    private void callAppDeploymentApi() {
        APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
        Map<String, String> map = activity.getExtraParameters();
        Call<String> call = apiInterface.appDeployment(loadToken(activity), map);
        // Bound to the main looper, so showAppUpdateDialog and the listener always run on the main
        // thread, even though the response arrives on the executor.
        Handler handler = new Handler(Looper.getMainLooper());
        // Each call creates its own single-thread executor, and APIClient.callAPI runs there.
        Executor mExecutor = Executors.newSingleThreadExecutor();
        mExecutor.execute(() -> {
            APIClient.callAPI(null, call, new APIClient.APICallback() {
                @Override
                public void onSuccess(String response) {
                    try {
                        // Malformed JSON throws here, and the outer catch logs it and records it
                        // together with the raw response.
                        appDeployModel = new Gson().fromJson(new StringReader(response), AppDeployModel.class);
                        // Any status other than 1, or a null model, ends the check without
                        // touching the flag, so a later call can try again.
                        if (appDeployModel != null && appDeployModel.getStatus() == 1) {
                            boolean isCheckForAppUpdate = getBoolean(activity, "KEY_CHECK_FOR_APP_UPDATE");
                            Logger.e("appUpdate: isCheckForAppUpdate =" + isCheckForAppUpdate);
                            if (isCheckForAppUpdate) {
                                // The flag is cleared before any comparison, so one successful
                                // response acts at most once until the flag is set true again.
                                savePrefs(activity, "KEY_CHECK_FOR_APP_UPDATE", false);
                                // versions are compared as their digits only, e.g. "1.8.92" -> 1892
                                String current = BuildConfig.VERSION_NAME.replaceAll("[^0-9]", "");
                                String forceUpgradeVersion;
                                try {
                                    // A null forced version throws, is recorded by the catch
                                    // below, and control falls through to the optional check.
                                    forceUpgradeVersion = appDeployModel.getForceUpgradeVersion().replaceAll("[^0-9]", "");
                                    Logger.releaseLog("appUpdate: forceUpgradeVersion=" + forceUpgradeVersion + ", current=" + current);
                                    // Example: forced "1.9.0" becomes 190 and current "1.8.9"
                                    // becomes 189; since 190 > 189 the forced prompt is shown.
                                    if (Integer.parseInt(forceUpgradeVersion) > Integer.parseInt(current)) {
                                        // A forced prompt drops any pending optional version, so
                                        // optional tracking starts over afterwards.
                                        savePrefs(activity, "KEY_OPTIONAL_UPGRADE_VERSION", "");
                                        handler.post(() -> {
                                            showAppUpdateDialog(true, appDeployModel.getForceUpgradeTitle(), appDeployModel.getForceUpgradeMessage());
                                            if (appUpdateListener != null) {
                                                appUpdateListener.appUpdateRequired();
                                            }
                                        });
                                        // Returns from onSuccess, so the optional branch is never
                                        // evaluated once a forced prompt is queued.
                                        return;
                                    }
                                } catch (Exception ex) {
                                    ExceptionHandler.recordException(new Exception(response + "->" + ex));
                                }
                                try {
                                    int optionalUpgradePopupRepeatDays = appDeployModel.getOptionalUpgradePopupRepeatDays();
                                    String optionalUpgradeVersion = appDeployModel.getOptionalUpgradeVersion().replaceAll("[^0-9]", "");
                                    Logger.e("appUpdate: optionalUpgradeVersion=" + optionalUpgradeVersion + ", current=" + current);
                                    String optionalUpgradeVersionPref = getPrefs(activity, ("KEY_OPTIONAL_UPGRADE_VERSION")).replaceAll("[^0-9]", "");
                                    // Clears a stored optional version the installed build has
                                    // reached: stored "1.9.0" gives 190, and with current 190 the
                                    // entry is emptied.
                                    if (!optionalUpgradeVersionPref.isEmpty() && Integer.parseInt(optionalUpgradeVersionPref) <= Integer.parseInt(current)) {
                                        savePrefs(activity, "KEY_OPTIONAL_UPGRADE_VERSION", "");
                                    }

                                    // An optional version no newer than the current one ends the
                                    // check with no prompt.
                                    if (Integer.parseInt(optionalUpgradeVersion) <= Integer.parseInt(current)) {
                                        return;
                                    }
                                    // Empty means a newly seen optional version, either the first
                                    // one or one cleared above, so its discovery time and version
                                    // are recorded now.
                                    if (getPrefs(activity, "KEY_OPTIONAL_UPGRADE_VERSION").isEmpty()) {
                                        savePrefs(activity, "KEY_OPTIONAL_UPDATE_FOUND_DAY", Calendar.getInstance().getTimeInMillis());
                                        savePrefs(activity, "KEY_OPTIONAL_UPGRADE_VERSION", appDeployModel.getOptionalUpgradeVersion());
                                        Calendar calendar = Calendar.getInstance();
                                        // Moving the last-shown time two days back makes
                                        // isAppUpdateVisibleToday true on the discovery day, even
                                        // if a prompt was already shown earlier today.
                                        calendar.add(Calendar.DAY_OF_MONTH, -2);
                                        savePrefs(activity, "KEY_LAST_APP_UPDATE_SHOW", calendar.getTimeInMillis());
                                    }
                                    if (isAppUpdateVisibleToday()) {
                                        // The repeat window is measured from when the optional
                                        // version was first recorded, not from the last time it
                                        // was shown.
                                        long optionalVersionFoundDay = getLong(activity, "KEY_OPTIONAL_UPDATE_FOUND_DAY");
                                        long today = Calendar.getInstance().getTimeInMillis();
                                        // The prompt repeats only within the window that starts on
                                        // the day the version was found. For example, 3 days gives
                                        // 3 * 86,400,000 = 259,200,000 ms; after that it stops.
                                        if (today - optionalVersionFoundDay <= optionalUpgradePopupRepeatDays * Constants.ONE_DAY) {
                                            handler.post(() -> {
                                                showAppUpdateDialog(false, appDeployModel.getOptionalUpgradeTitle(), appDeployModel.getOptionalUpgradeMessage());
                                                if (appUpdateListener != null) {
                                                    appUpdateListener.appUpdateRequired();
                                                }
                                            });
                                        }
                                    }
                                } catch (Exception ex) {
                                    ExceptionHandler.recordException(new Exception(response + "->" + ex));
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Logger.e(ex);
                        ExceptionHandler.recordException(new Exception(ex + " Response:\n" + response));
                    }
                }

                @Override
                public void onFailure(String error, int errorCode, String failUrl) {

                }
            });
        });
    }

    public void checkForUpdates() {
        callAppDeploymentApi();
    }

    /**
     * Returns true only when today's date number is greater than that of the last prompt, and
     * false on any error.
     */
    private boolean isAppUpdateVisibleToday() {
        try {
            Calendar lastVisible = Calendar.getInstance();
            lastVisible.setTimeInMillis(getLong(activity, "KEY_LAST_APP_UPDATE_SHOW"));
            Calendar current = Calendar.getInstance();
            // yyyyMMdd-style numbers so that later days always compare greater
            String lastVisibleDate = String.format(Locale.US, "%d%02d%02d", lastVisible.get(Calendar.YEAR), lastVisible.get(Calendar.MONTH), lastVisible.get(Calendar.DATE));
            String currentDate = String.format(Locale.US, "%d%02d%02d", current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DATE));
            Logger.releaseLog("isAppUpdateVisibleToday: lastVisibleDate=" + lastVisibleDate + ", currentDate=" + currentDate);
            // Strictly greater, so a prompt already shown today returns false until the date
            // changes.
            return Integer.parseInt(currentDate) > Integer.parseInt(lastVisibleDate);
        } catch (Exception ex) {
            Logger.e(ex);
            // Any failure here suppresses the optional prompt rather than showing it.
            return false;
        }

    }


    public interface AppUpdateListener {
        void appUpdateRequired();

        void appUpdateNotRequired();
    }

    /**
     * Public, so it can also be called directly; AppUpdateDialogActivity reads isForceUpdate,
     * title and message from these extras.
     */
    public void showAppUpdateDialog(boolean isForceUpdate, String title, String message) {
        Intent intent = new Intent(activity, AppUpdateDialogActivity.class);
        intent.putExtra("isForceUpdate", isForceUpdate);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        // This putExtra overload exists only for Serializable or Parcelable values, so
        // AppDeployModel must be one of those.
        intent.putExtra("appDeployModel", appDeployModel);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }


}
