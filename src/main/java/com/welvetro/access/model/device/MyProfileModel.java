/*
 * Gson record of the profile answer: a status code, then the user list and the device list of each
 * response object. UserDatum adds the lock flag to the fields LoginUserDatum already maps, so one
 * JSON object fills both. Only getResponseObject guards against a missing key; the inner lists
 * come back exactly as read.
 */
package com.welvetro.access.model.device;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welvetro.access.model.login.LoginUserDatum;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of getProfile: {"status_code": 200, "response_object": [{"user_data": [user, ...],
 * "device_data": [device, ...]}]}. Status 703 means the account is locked.
 */
public class MyProfileModel {

    /**
     * Primitive, so a missing key reads as 0, which matches neither 200 nor 703.
     */
    @SerializedName("status_code")
    @Expose
    private int statusCode;
    @SerializedName("response_object")
    @Expose
    private List<ResponseObject> responseObject;

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Never null: a missing "response_object" gives an empty list.
     */
    public List<ResponseObject> getResponseObject() {
        // Stores the empty list, so later calls return the same instance and additions to it are
        // kept.
        if (responseObject == null) {
            responseObject = new ArrayList<>();
        }
        return responseObject;
    }

    /**
     * One element of "response_object". Either list may be null when its key is missing.
     */
    public static class ResponseObject {

        @SerializedName("user_data")
        @Expose
        private List<UserDatum> userData;
        @SerializedName("device_data")
        @Expose
        private List<MyDeviceModelData> deviceData;

        public List<UserDatum> getUserData() {
            return userData;
        }

        public List<MyDeviceModelData> getDeviceData() {
            return deviceData;
        }

    }

    /**
     * The user as the profile reply sends it: the login user's fields plus the lock flag. It is
     * saved with AppPreferences.setUserData and read back as a LoginUserDatum.
     */
    public static class UserDatum extends LoginUserDatum {

        @SerializedName("account_lock")
        @Expose
        private boolean accountLock;

        /**
         * A missing "account_lock" reads as false, that is, not locked.
         */
        public boolean getAccountLock() {
            return accountLock;
        }

    }

}
