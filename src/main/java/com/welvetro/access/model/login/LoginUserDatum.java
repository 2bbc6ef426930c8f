/*
 * Holds the logged-in user's identity, device id, login limit and PIN as read by Gson. Because the
 * string getters never return null, even an empty stored instance gives non-null values.
 */
package com.welvetro.access.model.login;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welvetro.access.activities.MasterActivity;

/**
 * The logged-in user, one element of "user_data" in the login reply. AppPreferences stores it as
 * Gson JSON and returns a new, empty instance when nothing is stored.
 */
public class LoginUserDatum {

    @SerializedName("email")
    @Expose
    private String email;
    @SerializedName("firstname")
    @Expose
    private String firstname;
    @SerializedName("lastname")
    @Expose
    private String lastname;
    /**
     * Kept as text; Gson reads a JSON number for this key into its decimal string.
     */
    @SerializedName("user_id")
    @Expose
    private String userId;
    @SerializedName("device_id")
    @Expose
    private String deviceId;
    /**
     * How many devices may be active at once.
     */
    @SerializedName("max_login_limit")
    @Expose
    private int maxLoginLimit;
    /**
     * Parental PIN, compared ignoring case with what the user types.
     */
    @SerializedName("pin")
    @Expose
    private String pin;

    /**
     * Explicit no-argument constructor, used to make the empty instance, and Gson can call it too.
     */
    public LoginUserDatum() {
    }

    public String getEmail() {
        return MasterActivity.checkStringIsNull(email);
    }

    public String getFirstname() {
        return MasterActivity.checkStringIsNull(firstname);
    }

    public String getLastname() {
        return MasterActivity.checkStringIsNull(lastname);
    }

    public String getUserId() {
        return MasterActivity.checkStringIsNull(userId);
    }

    public String getDeviceId() {
        return MasterActivity.checkStringIsNull(deviceId);
    }

    /**
     * A primitive, so a missing key reads as 0.
     */
    public int getMaxLoginLimit() {
        return maxLoginLimit;
    }

    public String getPin() {
        return MasterActivity.checkStringIsNull(pin);
    }

}
