/*
 * Reads and writes single values and Gson-serialised objects in the default SharedPreferences, all
 * through static methods taking a Context. Typed getters pass fixed defaults to the store, and the
 * object loaders build an empty model when nothing is stored, so the derived getters (user id,
 * provisioned location id and name, CDN, edge cache) can call straight through. Every write uses
 * apply(), which updates the in-memory store at once and writes to disk in the background. The
 * clear methods drop whole groups of keys in one edit.
 */
package com.welvetro.access.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.welvetro.access.comman.Constants;
import com.welvetro.access.model.login.LoginUserDatum;
import com.welvetro.access.model.provisioning.ProvisioningModel;

/**
 * Static access to the app's default SharedPreferences. The workers read the same store directly
 * through PreferenceManager, so every value lives there. Objects are kept as Gson JSON; getters
 * answer "" / 0 / false when a key is absent, and the object getters never answer null.
 */
public class AppPreferences {

    /**
     * Keys used only inside this class. The other keys come from Constants so that other classes
     * can use the same names.
     */
    private static final String USER_DATA = "USER_DATA";
    private static final String INIT_ZIP = "INIT_ZIP";
    private static final String PLAYER_PREF = "PLAYER_PREF";

    /**
     * Holds no state; every member is static.
     */
    public AppPreferences() {
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * An absent key reads as "", which the object loaders below rely on.
     */
    public static String getPrefs(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static int getIntPrefs(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    public static boolean getBoolean(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    /**
     * Absent keys read as 0. Use the three-argument form when 0 is a meaningful stored value.
     */
    public static long getLong(Context context, String key) {
        return getLong(context, key, 0);
    }

    public static long getLong(Context context, String key, long def) {
        return prefs(context).getLong(key, def);
    }

    public static void savePrefs(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void savePrefs(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void savePrefs(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static void savePrefs(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Another name for savePrefs with a long value. Pairs with getLong.
     */
    public static void setLong(Context context, String key, long value) {
        savePrefs(context, key, value);
    }

    /** Guide filter: 0 all, 1 subscribed, 2 favourites, 3 ascending, 4 descending. */
    public static void saveFilter(Context context, String key, int value) {
        // loadFilter reads only Constants.FILTER_PREF, so a filter round-trips only when it is
        // saved under that key.
        savePrefs(context, key, value);
    }

    public static int loadFilter(Context context) {
        return getIntPrefs(context, Constants.FILTER_PREF);
    }

    public static void savePlayer(Context context, String key, int player) {
        // loadPlayer reads only the PLAYER_PREF key, so the value comes back only when it is saved
        // under that key.
        savePrefs(context, key, player);
    }

    public static int loadPlayer(Context context) {
        return getIntPrefs(context, PLAYER_PREF);
    }

    /** 1 when a user is logged in. */
    public static int loadPrefs(Context context) {
        return getIntPrefs(context, Constants.LOGIN_PREF);
    }

    /** The stored token, "auth=&lt;token&gt;". */
    public static String loadToken(Context context) {
        return getPrefs(context, Constants.LOGIN_TOKEN);
    }

    public static LoginUserDatum getUserData(Context context) {
        // With nothing stored, getPrefs returns "" and Gson parses that to null. The fallback
        // below then hands back an empty LoginUserDatum instead of null.
        LoginUserDatum user = new Gson().fromJson(getPrefs(context, USER_DATA), LoginUserDatum.class);
        return user == null ? new LoginUserDatum() : user;
    }

    public static void setUserData(Context context, LoginUserDatum user) {
        savePrefs(context, USER_DATA, new Gson().toJson(user));
    }

    public static String getUserId(Context context) {
        return getUserData(context).getUserId();
    }

    public static ProvisioningModel loadProvision(Context context) {
        // Same empty-string-to-null fallback as getUserData, so callers always get a
        // ProvisioningModel to query.
        ProvisioningModel model = new Gson().fromJson(getPrefs(context, Constants.PROVISION), ProvisioningModel.class);
        return model == null ? new ProvisioningModel() : model;
    }

    public static void saveProvision(Context context, ProvisioningModel model) {
        savePrefs(context, Constants.PROVISION, new Gson().toJson(model));
    }

    /** Forgets the location this device was provisioned for, so the zip screen asks again. */
    public static void clearProvision(Context context) {
        // Both keys are removed in one edit, so readers never see a provision without its zip or a
        // zip without its provision.
        prefs(context).edit().remove(Constants.PROVISION).remove(INIT_ZIP).apply();
    }

    public static boolean isStartupStepsShow(Context context) {
        return loadProvision(context).isInit_startupsteps();
    }

    /** The id of the provisioned location, "" when the device is not provisioned. */
    public static String getInitId(Context context) {
        ProvisioningModel model = loadProvision(context);
        // Only the first entry of the list counts. With an empty list the answer is "" and nothing
        // is indexed.
        return model.getInitId().isEmpty() ? "" : model.getInitId().get(0).getId();
    }

    public static String getInitName(Context context) {
        return loadProvision(context).getInitName();
    }

    public static void setInitZip(Context context, String zip) {
        savePrefs(context, INIT_ZIP, zip);
    }

    /** Drops the versions and dates of the downloaded guide, so the next login downloads it anew. */
    public static void clearEPGExtraInfo(Context context) {
        prefs(context).edit().remove(Constants.EPG_VERSION_PREF).remove(Constants.LAST_EPG_VERSION_PREF)
                .remove(Constants.CHANNEL_VERSION_PREF).remove(Constants.LAST_CHECK_TIME_EPG_VERSION_PREF)
                .remove(Constants.EPG_BASE_DATE).remove(Constants.EPG_START_DATE)
                .remove(Constants.IS_EPG_DOWNLOADED).remove(Constants.IS_EPG_DOWNLOAD_STARTED)
                .remove(Constants.IS_SINGLE_DAY_DATA_DOWNLOADED).remove(Constants.EPG_LAST_SYNC_TIME_ZONE).apply();
    }

    public static String getMiddleWareCDN(Context context, String def) {
        String cdn = loadProvision(context).getMiddlewareCdn();
        // An empty CDN in the stored provision falls back to the caller's default, as it does when
        // no provision is stored.
        return cdn.isEmpty() ? def : cdn;
    }

    public static String getEdgeCache(Context context) {
        return loadProvision(context).getEdgeCache();
    }

    // ---- guide ----

    // ---- players ----

    /** Most multiview tiles this device may play at once, as text; the multiview screen has four. */
    private static final String MULTI_PLAYER_COUNT = "MULTI_PLAYER_COUNT";

    public static String getMultiPlayerCount(Context context) {
        // Stored as an int and handed out as text. When nothing is saved the answer is "4".
        return String.valueOf(prefs(context).getInt(MULTI_PLAYER_COUNT, 4));
    }

    // ---- on-demand ----

    // ---- apps ----

    // ---- homes ----

    // ---- hospitality ----

    // ---- side navigation ----
}
