/*
 * Holds a Gson-parsed reply listing location entries for a device move. The message goes through
 * MasterActivity.checkStringIsNull, while the list is returned exactly as parsed.
 */
package com.welvetro.access.model.provisioning;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welvetro.access.activities.MasterActivity;

import java.util.List;

/** The locations this device may be moved to, with the message shown above them. */
public class ResetFranchiseModel {

    @SerializedName("message")
    @Expose
    private String message;
    @SerializedName("init_id")
    @Expose
    private List<InitIdItem> initId;

    public String getMessage() {
        return MasterActivity.checkStringIsNull(message);
    }

    /**
     * Null when the init_id key is absent, because Gson leaves unmatched fields unset.
     */
    public List<InitIdItem> getInitId() {
        return initId;
    }
}
