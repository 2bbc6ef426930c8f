/*
 * Gson-filled root of the subscription reply: a logo string, a preview count and a list of default
 * entries.
 */
package com.welvetro.access.model.subscription;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welvetro.access.activities.MasterActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The subscription TV landing (and the reply of postSubscriptionChannel): the header logo, how
 * many previews the landing shows (2 or 5) and their channels.
 */
public class SubscriptionModel {

    @SerializedName("header_logo")
    @Expose
    private String header_logo;
    /**
     * A missing players key leaves the int at 0, since Gson does not touch absent fields, so 0
     * means the reply gave no count.
     */
    @SerializedName("players")
    @Expose
    private int players;
    @SerializedName("defaults")
    @Expose
    private List<SubscriptionDefault> defaults;

    public String getHeader_logo() {
        return MasterActivity.checkStringIsNull(header_logo);
    }

    public int getPlayers() {
        return players;
    }

    public List<SubscriptionDefault> getDefaults() {
        // As in SubscriptionDefault, a missing list yields a fresh empty list on each call, so a
        // caller's additions are lost when defaults is null.
        return defaults == null ? new ArrayList<>() : defaults;
    }
}
