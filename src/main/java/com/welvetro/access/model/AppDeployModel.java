/*
 * Holds the app-deployment answer as Gson maps it from snake_case keys. The String getters route
 * through MasterActivity.checkStringIsNull, while status and the repeat-day count are plain ints
 * that stay 0 when their key is absent. Being Serializable, it can travel in an Intent extra or a
 * Bundle.
 */
package com.welvetro.access.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welvetro.access.activities.MasterActivity;

import java.io.Serializable;

/** The app-deployment answer: the forced and the optional upgrade, status 1 when valid. */
public class AppDeployModel implements Serializable {

    /**
     * Left at 0 when the key is missing, which is not the valid status 1.
     */
    @SerializedName("status")
    @Expose
    private int status;
    @SerializedName("force_upgrade_version")
    @Expose
    private String forceUpgradeVersion;
    @SerializedName("force_upgrade_title")
    @Expose
    private String forceUpgradeTitle;
    @SerializedName("force_upgrade_message")
    @Expose
    private String forceUpgradeMessage;
    @SerializedName("optional_upgrade_version")
    @Expose
    private String optionalUpgradeVersion;
    @SerializedName("optional_upgrade_title")
    @Expose
    private String optionalUpgradeTitle;
    @SerializedName("optional_upgrade_message")
    @Expose
    private String optionalUpgradeMessage;
    /**
     * Days between repeats of the optional-upgrade popup; 0 when absent.
     */
    @SerializedName("optional_upgrade_popup_repeat_days")
    @Expose
    private int optionalUpgradePopupRepeatDays;

    public int getStatus() {
        return status;
    }

    /**
     * All version, title and message getters pass through the same null check rather than
     * returning the raw field.
     */
    public String getForceUpgradeVersion() {
        return MasterActivity.checkStringIsNull(forceUpgradeVersion);
    }

    public String getForceUpgradeTitle() {
        return MasterActivity.checkStringIsNull(forceUpgradeTitle);
    }

    public String getForceUpgradeMessage() {
        return MasterActivity.checkStringIsNull(forceUpgradeMessage);
    }

    public String getOptionalUpgradeVersion() {
        return MasterActivity.checkStringIsNull(optionalUpgradeVersion);
    }

    public String getOptionalUpgradeTitle() {
        return MasterActivity.checkStringIsNull(optionalUpgradeTitle);
    }

    public String getOptionalUpgradeMessage() {
        return MasterActivity.checkStringIsNull(optionalUpgradeMessage);
    }

    public int getOptionalUpgradePopupRepeatDays() {
        return optionalUpgradePopupRepeatDays;
    }
}
