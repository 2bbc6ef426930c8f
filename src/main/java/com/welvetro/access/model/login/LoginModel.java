/*
 * Gson model of the login reply. A caller checks the status code and error description to pick a
 * failure path, and otherwise walks response_object down to user_data for the user. The string
 * getters never return null, and the list getter stores an empty list in place of a missing one.
 */
package com.welvetro.access.model.login;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welvetro.access.activities.MasterActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of postLoginRequest. On success response_object holds the user; on failure status_code
 * and error_description say why (705 / "DUAL_LOGIN_ATTEMPT", "ACCOUNT_LOCKED") and extra_data is
 * the message for the user.
 */
public class LoginModel {

    /**
     * A primitive, so a reply without "status_code" reads as 0.
     */
    @SerializedName("status_code")
    @Expose
    private int statusCode;
    @SerializedName("error_description")
    @Expose
    private String errorDescription;
    @SerializedName("extra_data")
    @Expose
    private String extraData;
    /**
     * The user is reached through this list and then each element's user_data. Both lists may be
     * empty, so check their sizes before indexing.
     */
    @SerializedName("response_object")
    @Expose
    private List<LoginResponseObject> loginResponseObject;

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Never null: callers call equals() on it.
     */
    public String getErrorDescription() {
        return MasterActivity.checkStringIsNull(errorDescription);
    }

    public String getExtraData() {
        return MasterActivity.checkStringIsNull(extraData);
    }

    /**
     * Never null: an absent "response_object" gives an empty list.
     */
    public List<LoginResponseObject> getLoginResponseObject() {
        if (loginResponseObject == null) {
            loginResponseObject = new ArrayList<>();
        }
        return loginResponseObject;
    }

}
