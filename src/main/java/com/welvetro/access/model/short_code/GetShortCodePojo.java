/*
 * Gson fills the five fields by their JSON keys. String getters pass each value through
 * MasterActivity.checkStringIsNull, and the int getter returns the raw number. toString builds a
 * log line that reports only whether a nonce is present, never its value.
 */
package com.welvetro.access.model.short_code;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welvetro.access.activities.MasterActivity;

/**
 * Reply of the short-code request (getShortCodeAuth, action "get_code"): the code to show, the
 * QR link, and the nonce that the poll requests must send back with the code.
 */
public class GetShortCodePojo {

    @SerializedName("heading_logo")
    @Expose
    private String headingLogo;
    @SerializedName("qr_url")
    @Expose
    private String qrUrl;
    @SerializedName("short_code")
    @Expose
    private String shortCode;
    @SerializedName("nonce")
    @Expose
    private String nonce;
    /**
     * Lifetime of the code in seconds.
     */
    @SerializedName("expires_in")
    @Expose
    private int expiresIn;

    /**
     * Reads the heading_logo key; the getter name keeps the key's underscore form.
     */
    public String getHeading_logo() {
        return MasterActivity.checkStringIsNull(headingLogo);
    }

    public String getQrUrl() {
        return MasterActivity.checkStringIsNull(qrUrl);
    }

    public String getShortCode() {
        return MasterActivity.checkStringIsNull(shortCode);
    }

    public String getNonce() {
        return MasterActivity.checkStringIsNull(nonce);
    }

    /**
     * Zero when expires_in is missing, because an absent key leaves the int at its default. A
     * reply of 300, for example, means a five-minute code.
     */
    public int getExpiresIn() {
        return expiresIn;
    }

    /**
     * For the log. The nonce is shown only as present or absent, since together with the code it
     * lets anyone poll for the login.
     */
    @Override
    public String toString() {
        return "GetShortCodePojo{shortCode='" + shortCode + '\''
                + ", expiresIn=" + expiresIn
                + ", qrUrl='" + qrUrl + '\''
                + ", headingLogo='" + headingLogo + '\''
                + ", nonce=" + (nonce == null || nonce.isEmpty() ? "<none>" : "<set>")
                + '}';
    }

}
