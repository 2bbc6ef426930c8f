/*
 * Gson wrapper between the login reply and the user records, holding only the "user_data" list.
 */
package com.welvetro.access.model.login;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One element of "response_object" in the login reply.
 */
public class LoginResponseObject {

    @SerializedName("user_data")
    @Expose
    private List<LoginUserDatum> userData;

    /**
     * Never null: an absent "user_data" gives an empty list.
     */
    public List<LoginUserDatum> getUserData() {
        // The new list is kept in the field, so repeated calls return the same instance.
        if (userData == null) {
            userData = new ArrayList<>();
        }
        return userData;
    }

}
