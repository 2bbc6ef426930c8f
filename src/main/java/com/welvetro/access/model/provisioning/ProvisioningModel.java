/*
 * Captures everything the provisioning step returns: the status that decides the next screen,
 * styling strings for the setup screens, the location list when several are offered, and the base
 * URLs the rest of the app calls. Gson fills it once per reply and the whole object is kept, so
 * later screens read the same values. The styling values are raw CSS-like text that callers parse
 * themselves.
 */
package com.welvetro.access.model.provisioning;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welvetro.access.activities.MasterActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Provisioning reply (getProvisionWithZip / getProvisionWithId), filled by Gson and stored whole
 * by AppPreferences.saveProvision. The init_* values style the zip-code and location screens;
 * control and middleware are the base URLs of the later calls.
 * Every String getter passes through MasterActivity.checkStringIsNull, so it never returns null:
 * callers call trim(), contains() and equalsIgnoreCase() on the results.
 */
public class ProvisioningModel {

    /**
     * "success" (one location provisioned), "fail", or another value (e.g. "location") when a
     * list of locations is offered.
     */
    @SerializedName("init_status")
    @Expose
    private String initStatus;
    /**
     * A primitive boolean, so an absent key reads as false.
     */
    @SerializedName("init_startupsteps")
    @Expose
    private boolean initStartupsteps;
    @SerializedName("init_logo")
    @Expose
    private String initLogo;
    /**
     * "20%" of the screen width or a pixel width such as "300px".
     */
    @SerializedName("init_logo_width")
    @Expose
    private String initLogoWidth;
    @SerializedName("init_message")
    @Expose
    private String initMessage;
    @SerializedName("init_color")
    @Expose
    private String initColor;
    @SerializedName("init_focus_color")
    @Expose
    private String initFocusColor;
    @SerializedName("init_font_size")
    @Expose
    private String initFontSize;
    @SerializedName("init_font_family")
    @Expose
    private String initFontFamily;
    @SerializedName("init_button_focus_color")
    @Expose
    private String initButtonFocusColor;
    /**
     * Such as "2px solid"; callers use the first token with "px" stripped.
     */
    @SerializedName("init_border_width")
    @Expose
    private String initBorderWidth;
    @SerializedName("init_background_color")
    @Expose
    private String initBackgroundColor;
    @SerializedName("init_name")
    @Expose
    private String initName;
    @SerializedName("init_id")
    @Expose
    private List<InitIdItem> initId;
    /**
     * Control-panel base URL (apps, live TV, subscription channel).
     */
    @SerializedName("control")
    @Expose
    private String control;
    /**
     * API base URL (login, catch-up, EPG, profile). "NULL" or "" means unset.
     */
    @SerializedName("middleware")
    @Expose
    private String middleware;
    @SerializedName("middleware_cdn")
    @Expose
    private String middlewareCdn;
    @SerializedName("edge_cache")
    @Expose
    private String edgeCache;
    @SerializedName("region_id")
    @Expose
    private String regionId;
    @SerializedName("franchise")
    @Expose
    private String franchise;

    /**
     * Callers compare this with "success" and "fail". Any other value, including a missing key,
     * falls through to the location list.
     */
    public String getInit_status() {
        return MasterActivity.checkStringIsNull(initStatus);
    }

    public boolean isInit_startupsteps() {
        return initStartupsteps;
    }

    public String getInitLogo() {
        return MasterActivity.checkStringIsNull(initLogo);
    }

    /**
     * With "20%" the logo gets a fifth of the screen width; with "300px" it gets 300 pixels.
     */
    public String getInitLogoWidth() {
        return MasterActivity.checkStringIsNull(initLogoWidth);
    }

    public String getInitMessage() {
        return MasterActivity.checkStringIsNull(initMessage);
    }

    public String getInitColor() {
        return MasterActivity.checkStringIsNull(initColor);
    }

    public String getInitFocusColor() {
        return MasterActivity.checkStringIsNull(initFocusColor);
    }

    public String getInitFontSize() {
        return MasterActivity.checkStringIsNull(initFontSize);
    }

    public String getInitFontFamily() {
        return MasterActivity.checkStringIsNull(initFontFamily);
    }

    public String getInitButtonFocusColor() {
        return MasterActivity.checkStringIsNull(initButtonFocusColor);
    }

    /**
     * For "2px solid" the caller takes the first token "2px" and strips "px", leaving 2.
     */
    public String getInitBorderWidth() {
        return MasterActivity.checkStringIsNull(initBorderWidth);
    }

    public String getInitBackgroundColor() {
        return MasterActivity.checkStringIsNull(initBackgroundColor);
    }

    public String getInitName() {
        return MasterActivity.checkStringIsNull(initName);
    }

    /**
     * The offered or provisioned locations. Never null: an absent "init_id" gives an empty list.
     */
    public List<InitIdItem> getInitId() {
        // The empty list is kept in the field, so later calls share the same instance.
        if (initId == null) {
            initId = new ArrayList<>();
        }
        return initId;
    }

    public String getControl() {
        return MasterActivity.checkStringIsNull(control);
    }

    /**
     * Both "NULL" and empty mean unset, so callers must test for both before building a request
     * URL.
     */
    public String getMiddleware() {
        return MasterActivity.checkStringIsNull(middleware);
    }

    public String getMiddlewareCdn() {
        return MasterActivity.checkStringIsNull(middlewareCdn);
    }

    public String getEdgeCache() {
        return MasterActivity.checkStringIsNull(edgeCache);
    }

    public String getRegionId() {
        return MasterActivity.checkStringIsNull(regionId);
    }

    public String getFranchise() {
        return MasterActivity.checkStringIsNull(franchise);
    }

}
