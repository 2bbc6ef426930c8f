/*
 * Shows a TV settings screen that lists the signed-in user's active devices and, when one is
 * chosen, logs that device out and then logs in on this one. The outer settings fragment builds
 * PrefFragment instances from R.xml.alldevice, passing the resource id and an optional root key
 * through arguments. PrefFragment fills a category with one row per active device from
 * MasterActivity.myDeviceList; a click sends a logout request, and on success a login request is
 * sent with the saved token and with credentials and device details read from the host activity's
 * intent extras. A successful login resets several stored EPG flags, stores the user data, checks
 * the subscription and finishes the activity, while a dual-login reply reopens AllDeviceActivity
 * with the same extras.
 */
package com.welvetro.access.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.preference.LeanbackPreferenceFragment;
import androidx.leanback.preference.LeanbackSettingsFragment;
import androidx.preference.DialogPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragment;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;

import com.amazon.A3L.messaging.A3LMessaging;
import com.google.gson.Gson;
import com.welvetro.access.R;
import com.welvetro.access.activities.AllDeviceActivity;
import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.comman.MyApplication;
import com.welvetro.access.model.device.MyDeviceModelData;
import com.welvetro.access.model.login.LoginModel;
import com.welvetro.access.model.login.LoginUserDatum;
import com.welvetro.access.network.APIClient;
import com.welvetro.access.network.APIInterface;
import com.welvetro.access.preference.AppPreferences;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Executors;

import retrofit2.Call;

/**
 * Implements DialogPreference.TargetFragment so dialog preferences resolve their target through
 * findPreference, which is routed to the first screen shown.
 */
public class AllDeviceFragment extends LeanbackSettingsFragment
        implements DialogPreference.TargetFragment {
    private static final String PREFERENCE_ROOT = "root";
    private static final String PREFERENCE_RESOURCE_ID = "preferenceResource";

    /**
     * Static and shared across instances: set by onPreferenceStartInitialScreen, and until then
     * findPreference would dereference null.
     */
    private static PreferenceFragment mPreferenceFragment;

    @Override
    public void onPreferenceStartInitialScreen() {
        mPreferenceFragment = buildPreferenceFragment(R.xml.alldevice, null);
        startPreferenceFragment(mPreferenceFragment);
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragment preferenceFragment, Preference pref) {
        // Nested screens reuse the same XML resource, rooted at the key of the preference that was
        // opened.
        PreferenceFragment fragment = buildPreferenceFragment(R.xml.alldevice, pref.getKey());
        startPreferenceFragment(fragment);
        return true;
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragment preferenceFragment, PreferenceScreen preferenceScreen) {
        PreferenceFragment fragment = buildPreferenceFragment(R.xml.alldevice, preferenceScreen.getKey());
        startPreferenceFragment(fragment);
        return true;
    }

    @Override
    public Preference findPreference(CharSequence prefKey) {
        return mPreferenceFragment.findPreference(prefKey);
    }

    /**
     * Packs the resource id and root key into arguments that PrefFragment reads back in
     * onCreatePreferences.
     */
    private PreferenceFragment buildPreferenceFragment(int preferenceResId, String root) {
        PreferenceFragment fragment = new PrefFragment();
        Bundle args = new Bundle();
        args.putInt(PREFERENCE_RESOURCE_ID, preferenceResId);
        args.putString(PREFERENCE_ROOT, root);
        fragment.setArguments(args);
        return fragment;
    }

    public static class PrefFragment extends LeanbackPreferenceFragment {

        private AllDeviceActivity activity;
        private ImageView imgDelete, imgOK;
        private EditText mEditText;
        @Override
        public void onCreatePreferences(Bundle bundle, String rootKey) {
            // A null root inflates the whole resource; a key shows only the subtree under that
            // key.
            final String root = getArguments().getString(PREFERENCE_ROOT, null);
            final int prefResId = getArguments().getInt(PREFERENCE_RESOURCE_ID);
            if (root == null) {
                addPreferencesFromResource(prefResId);
            } else {
                setPreferencesFromResource(prefResId, root);
            }
            // The host must be an AllDeviceActivity; any other host fails this cast, and every
            // later step uses this reference.
            activity = (AllDeviceActivity) getActivity();
            getAllDevices();
        }


        public void getAllDevices() {
            PreferenceScreen keyMessage = (PreferenceScreen) findPreference("keyMessage");
            if (keyMessage != null) {
                keyMessage.setSummary("You are logged in on another device. "
                        + "Do you want to log out from other devices and login on this one?");
            }
            // The "pref" category is used without a null check, so it must exist in the XML
            // whenever at least one active device is listed.
            PreferenceCategory keyProfile = (PreferenceCategory) findPreference("pref");
            for (final MyDeviceModelData myDeviceModelData : MasterActivity.myDeviceList) {
                // Inactive devices are skipped, so only active ones get a row.
                if (myDeviceModelData.getDeviceActive()) {
                    // An anonymous Preference fills the custom layout each time its view is bound,
                    // closing over this loop's device.
                    Preference select = new Preference(activity) {
                        @Override
                        public void onBindViewHolder(PreferenceViewHolder holder) {
                            super.onBindViewHolder(holder);
                            TextView textViewBrand = (TextView) holder.findViewById(R.id.txtDeviceName);
                            textViewBrand.setText(myDeviceModelData.getDeviceBrand());
                            TextView textViewID = (TextView) holder.findViewById(R.id.txtDeviceId);
                            String deviceId = myDeviceModelData.getDeviceId();
                            // Only the part after the first dot is displayed, e.g. "ab.12.x"
                            // becomes "12.x"; ids without a dot are shown whole.
                            if (deviceId.contains(".")) {
                                deviceId = deviceId.substring(deviceId.indexOf(".") + 1);
                            }
                            textViewID.setText(deviceId);
                            // The device model rides on the view tag, so the click handler logs
                            // out the device bound to that row, using the full, unstripped id.
                            holder.itemView.setTag(myDeviceModelData);
                            holder.itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    MyDeviceModelData myDeviceModelData = (MyDeviceModelData) v.getTag();
                                    logout(myDeviceModelData.getDeviceId());
                                }
                            });
                        }
                    };
                    select.setLayoutResource(R.layout.preference_list);
                    keyProfile.addPreference(select);
                }
            }
        }

        /**
         * Reads a string extra from the intent that started the host activity; a missing key gives
         * null.
         */
        private String getExtra(final String key) {
            Intent intent;
            String extra;
            intent = activity.getIntent();
            extra = intent.getStringExtra(key);
            return extra;
        }


        private void logout(final String deviceId) {
            // The network callbacks are not assumed to run on the main thread, so error messages
            // are posted through a main-looper handler.
            final Handler handler = new Handler(Looper.getMainLooper());
            // Each logout creates its own single-thread executor to build the client and queue the
            // request off the main thread.
            Executors.newSingleThreadExecutor().execute(() -> {
                APIInterface apiInterface = APIClient.
                        getClient(AppPreferences.loadProvision(activity).getMiddleware()).
                        create(APIInterface.class);
                // The stored token and the selected device's id are sent as the logout request.
                Call<String> loginCall = apiInterface.postLogoutRequest(AppPreferences.loadToken(activity), deviceId);
                APIClient.callAPI(activity, loginCall, new APIClient.APICallback() {
                    @Override
                    public void onSuccess(String response) {
                        // The stored token carries an "auth=" prefix; it is removed here and added
                        // back in getLoginRequest, e.g. "auth=xyz" becomes "xyz" and is sent again
                        // as "auth=xyz".
                        getLoginRequest(AppPreferences.loadToken(activity).replace("auth=", ""),
                                getExtra("userName"),
                                getExtra("password"));

                    }

                    @Override
                    public void onFailure(String error, int code, String Method) {
                        handler.post(() -> activity.showMessageToUser(error));
                    }
                });
            });
        }

        private void getLoginRequest(final String token, final String u, final String p) {
            // The provider string sent with the login depends on whether the messaging platform
            // reports "ADM_PLATFORM".
            String tokenProvider = "ADM_PLATFORM".equals(A3LMessaging.getCurrentPlatform(getActivity()))
                    ? "amazon" : "google";
            String middleWare = AppPreferences.loadProvision(activity).getMiddleware();
            // A null or empty middleware address stops the login and shows the
            // contact-administrator message instead.
            if (middleWare == null) {
                activity.runOnUiThread(() -> activity.showMessageToUser(R.string.contact_to_administrator));
                return;
            }
            if (middleWare.length() == 0) {
                activity.runOnUiThread(() -> activity.showMessageToUser(R.string.contact_to_administrator));
                return;
            }
            Executors.newSingleThreadExecutor().execute(() -> {
                APIInterface apiInterface = APIClient.
                        getClient(middleWare).
                        create(APIInterface.class);
                // Device details come from the host activity's intent extras and may be null; the
                // locale is sent as its display name, such as "English (United States)".
                Call<String> loginCall = apiInterface.postLoginRequest("auth=" + token,
                        u, p,
                        getExtra("deviceId"),
                        "1", "1",
                        "1.8.92-debug",
                        getExtra("deviceName"),
                        getExtra("deviceSize"),
                        getExtra("firmware"),
                        getExtra("macAddress"), "" +
                                Locale.getDefault().getDisplayName(), "Android",
                        tokenProvider, getExtra("token"));
                APIClient.callAPI(activity, loginCall, new APIClient.APICallback() {
                    @Override
                    public void onSuccess(String response) {
                        Gson gson = new Gson();
                        Reader reader = new StringReader(response);
                        // The response body is parsed into a LoginModel by Gson before any outcome
                        // is checked.
                        LoginModel loginModel = gson.fromJson(reader, LoginModel.class);
                        // Username, password and token are stored before the response is
                        // inspected, so they are saved even when the login is refused.
                        AppPreferences.savePrefs(activity, "LOGIN_USERNAME", u);
                        AppPreferences.savePrefs(activity, "LOGIN_PASSWORD", p);
                        AppPreferences.savePrefs(activity, "LOGIN_TOKEN", "auth=" + token);

                        // A non-empty response object marks success; only the first user-data item
                        // of the first object is stored.
                        if (loginModel.getLoginResponseObject().size() > 0) {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                            // commit writes synchronously, so the channel-list flag is already
                            // false before the later steps run.
                            prefs.edit().putBoolean("IsChannelListUpdate182", false).commit();
                            LoginUserDatum obj = loginModel.getLoginResponseObject().get(0).getUserData().get(0);
                            AppPreferences.setUserData(activity, obj);
                            AppPreferences.savePrefs(activity, "LOGIN_PREF", 1);
                            try {
                                // A stored api_response.json in the app's files directory is
                                // deleted; any exception is printed and the login continues.
                                File cacheFile = new File(activity.getFilesDir(), "api_response.json");
                                if (cacheFile.exists()) {
                                    cacheFile.delete();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Sets the EPG start date to now and resets the download-state flags
                            // read elsewhere in the app.
                            AppPreferences.savePrefs(activity, "EPG_Start_Date", Calendar.getInstance().getTimeInMillis());
                            AppPreferences.savePrefs(activity, "isEPGDataRemoved", true);
                            AppPreferences.savePrefs(activity, "isSingleDayDataDownloaded", false);
                            AppPreferences.savePrefs(activity, "isNotifyEPGDownloadComplete", true);
                            AppPreferences.savePrefs(activity, "isEPGDownloaded", "");

                            AllDeviceActivity.createLoginLog(activity);
                            AppPreferences.saveFilter(activity, "FILTER_PREF", 1);
                            MyApplication myApplication = (MyApplication) activity.getApplication();
                            // Runs only after the stored login state is written; on success the
                            // app list is requested, and the message, franchise check, genre load
                            // and finish run on the UI thread.
                            myApplication.checkSubscription(new APIClient.APICallback() {
                                @Override
                                public void onSuccess(String response) {
                                    MyApplication myApplication = (MyApplication) activity.getApplication();
                                    myApplication.getApps();
                                    activity.runOnUiThread(() -> {
                                        activity.showMessageToUser(R.string.successful_logged_in);
                                        MyApplication.checkFranchiseLoadScreen(activity);
                                        activity.getGenre();
                                        activity.finish();
                                    });
                                }

                                @Override
                                public void onFailure(String error, int code, String Method) {
                                    activity.showMessageToUser(error);
                                }
                            });
                        } else {
                            activity.runOnUiThread(() -> {
                                // Status 705 or the error description "DUAL_LOGIN_ATTEMPT" reopens
                                // AllDeviceActivity with the same credentials and device extras so
                                // another device can be chosen.
                                if (loginModel.getStatusCode() == 705 || loginModel.getErrorDescription().equals("DUAL_LOGIN_ATTEMPT")) {
                                    AllDeviceActivity.createLoginLog(activity);

                                    startActivity(new Intent(activity,
                                            AllDeviceActivity.class).putExtra("userName", u).
                                            putExtra("password", p)
                                            .putExtra("deviceId", getExtra("deviceId"))
                                            .putExtra("deviceName", getExtra("deviceName"))
                                            .putExtra("deviceSize", getExtra("deviceSize"))
                                            .putExtra("firmware", getExtra("firmware"))
                                            .putExtra("macAddress", getExtra("macAddress"))
                                            .putExtra("token", getExtra("token"))
                                    );


                                } else {
                                    // Any other refusal shows the extra data from the response.
                                    activity.showMessageToUser(loginModel.getExtraData());
                                }

                            });
                        }
                    }

                    @Override
                    public void onFailure(String error, int code, String Method) {
                        // Transport or server failures show the error text on the UI thread.
                        activity.runOnUiThread(() -> activity.showMessageToUser(error));
                    }
                });
            });

        }


    }

}
