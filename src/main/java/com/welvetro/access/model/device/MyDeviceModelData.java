/*
 * Gson record of one device entry; the two strings go through MasterActivity.checkStringIsNull,
 * and toLog joins them with the active flag.
 */
package com.welvetro.access.model.device;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welvetro.access.activities.MasterActivity;

/**
 * One device of the account, an element of "device_data" in the profile reply. This app's own
 * devices have ids of the form "YONDOO.serial".
 */
public class MyDeviceModelData {

    @SerializedName("device_id")
    @Expose
    private String deviceId;
    /**
     * Primitive, so a missing key reads as false, the same as an inactive device.
     */
    @SerializedName("device_active")
    @Expose
    private boolean deviceActive;
    @SerializedName("device_brand")
    @Expose
    private String deviceBrand;

    public String getDeviceId() {
        return MasterActivity.checkStringIsNull(deviceId);
    }

    public boolean getDeviceActive() {
        return deviceActive;
    }

    public String getDeviceBrand() {
        return MasterActivity.checkStringIsNull(deviceBrand);
    }

    /**
     * Short text for logs: id, brand and whether the device is active.
     */
    public String toLog() {
        // For id "A1", brand "B" and the flag set, this gives "A1 (B, active)"; the strings pass
        // through the getters, while the flag is read as is.
        return getDeviceId() + " (" + getDeviceBrand() + (deviceActive ? ", active" : ", inactive") + ")";
    }

}
