/*
 * Gson model of one selectable location, shown by name and address, with getters that never return
 * null.
 */
package com.welvetro.access.model.provisioning;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welvetro.access.activities.MasterActivity;

/**
 * One location of the "init_id" list in a provisioning reply. Its id is the initId sent back to
 * the server when the location is chosen.
 */
public class InitIdItem {

    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("address")
    @Expose
    private String address;

    /**
     * Passed on unchanged as the initId, so it must stay exactly the text the server sent.
     */
    public String getId() {
        return MasterActivity.checkStringIsNull(id);
    }

    public String getName() {
        return MasterActivity.checkStringIsNull(name);
    }

    public String getAddress() {
        return MasterActivity.checkStringIsNull(address);
    }

}
