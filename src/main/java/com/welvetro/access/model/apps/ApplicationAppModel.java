/*
 * Gson fills the fields from the app answers by their SerializedName keys, except appCategoryName,
 * which has no key and is set afterward. getAppItem searches the shared YFActivity.mAppList for
 * the app bound to a guide channel. Parcelable support writes the eighteen fields in a fixed
 * order, and the Parcel constructor reads them back in that same order, with the boolean as one
 * byte.
 */
package com.welvetro.access.model.apps;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.activities.YFActivity;

/**
 * A partner app of the apps landing (postApp) or the marketplace (postMarketPlace). Every String
 * getter passes through MasterActivity.checkStringIsNull, so it never returns null. The category
 * name is not in the answer: the screens set it from the app's category.
 * Parcelable, as AppDetailActivity receives it in the "APP" extra.
 */
public class ApplicationAppModel implements Parcelable {

    @SerializedName("app_id")
    private String appId;
    @SerializedName("app_name")
    private String appName;
    /** Id of the app's category (matches ApplicationCategoryModel's cat_id). */
    @SerializedName("app_category")
    private String appCategory;
    /**
     * No SerializedName, so it stays null after parsing until setAppCategoryName is called.
     */
    private String appCategoryName;
    @SerializedName("app_description")
    private String appDescription;
    @SerializedName("app_poster")
    private String appPoster;
    @SerializedName("app_logo")
    private String appLogo;
    /** Icon shown in the guide's app-channel dialog: absolute, or a path on the control host. */
    @SerializedName("app_button")
    private String appButton;
    /**
     * Stays false when the key is absent from the answer.
     */
    @SerializedName("is_hospitality")
    private boolean hospitality;
    @SerializedName("trailer")
    private String trailer;
    /**
     * Prices arrive as text, and their getters keep the snake_case names of the fields.
     */
    @SerializedName("app_price")
    private String app_price;
    @SerializedName("app_price_text")
    private String app_price_text;
    @SerializedName("app_price_interval")
    private String app_price_interval;
    /** Package on Android TV / Google Play devices. */
    @SerializedName("google_package")
    private String googlePackage;
    /** Package on Amazon Fire TV devices. */
    @SerializedName("amazon_package")
    private String amazonPackage;
    /** Link opened in the app on Android TV (may be empty: then the app's launcher opens). */
    @SerializedName("deep_link")
    private String deepLink;
    @SerializedName("deep_link_amazon")
    private String deepLinkAmazon;
    /** The guide channel (epg_map_id) that stands for this app, empty when none. */
    @SerializedName("epg_map_id")
    private String epgMapId;

    public ApplicationAppModel() {
    }

    /** The app of the cached list (YFActivity.mAppList) whose guide channel is epgMapId, else null. */
    public static ApplicationAppModel getAppItem(String epgMapId) {
        // An empty query returns null without scanning. Otherwise it would match the first app
        // with no guide channel, since getEpgMapId gives "" for those.
        if (epgMapId == null || epgMapId.isEmpty()) {
            return null;
        }
        // Scans the static list as it stands at call time, so apps loaded later are not seen until
        // they are in it.
        for (ApplicationAppModel app : YFActivity.mAppList) {
            // Case-insensitive; the first app in list order wins when several share a channel.
            if (epgMapId.equalsIgnoreCase(app.getEpgMapId())) {
                return app;
            }
        }
        return null;
    }

    public String getAppId() {
        return MasterActivity.checkStringIsNull(appId);
    }

    public String getAppName() {
        return MasterActivity.checkStringIsNull(appName);
    }

    public String getAppCategory() {
        return MasterActivity.checkStringIsNull(appCategory);
    }

    public String getAppCategoryName() {
        return MasterActivity.checkStringIsNull(appCategoryName);
    }

    public void setAppCategoryName(String appCategoryName) {
        this.appCategoryName = appCategoryName;
    }

    public String getAppDescription() {
        return MasterActivity.checkStringIsNull(appDescription);
    }

    public String getAppPoster() {
        return MasterActivity.checkStringIsNull(appPoster);
    }

    public String getAppLogo() {
        return MasterActivity.checkStringIsNull(appLogo);
    }

    public String getAppButton() {
        return MasterActivity.checkStringIsNull(appButton);
    }

    public boolean isHospitality() {
        return hospitality;
    }

    public String getTrailer() {
        return MasterActivity.checkStringIsNull(trailer);
    }

    public String getApp_price() {
        return MasterActivity.checkStringIsNull(app_price);
    }

    public String getApp_price_text() {
        return MasterActivity.checkStringIsNull(app_price_text);
    }

    public String getApp_price_interval() {
        return MasterActivity.checkStringIsNull(app_price_interval);
    }

    public String getGooglePackage() {
        return MasterActivity.checkStringIsNull(googlePackage);
    }

    public String getAmazonPackage() {
        return MasterActivity.checkStringIsNull(amazonPackage);
    }

    public String getDeepLink() {
        return MasterActivity.checkStringIsNull(deepLink);
    }

    public String getDeepLinkAmazon() {
        return MasterActivity.checkStringIsNull(deepLinkAmazon);
    }

    public String getEpgMapId() {
        return MasterActivity.checkStringIsNull(epgMapId);
    }

    /**
     * Reads must follow writeToParcel's order exactly; a new field has to be added at the same
     * place in both, or every later field shifts.
     */
    protected ApplicationAppModel(Parcel in) {
        appId = in.readString();
        appName = in.readString();
        appCategory = in.readString();
        appCategoryName = in.readString();
        appDescription = in.readString();
        appPoster = in.readString();
        appLogo = in.readString();
        appButton = in.readString();
        // Any nonzero byte reads as true, mirroring the 1 or 0 written below.
        hospitality = in.readByte() != 0;
        trailer = in.readString();
        app_price = in.readString();
        app_price_text = in.readString();
        app_price_interval = in.readString();
        googlePackage = in.readString();
        amazonPackage = in.readString();
        deepLink = in.readString();
        deepLinkAmazon = in.readString();
        epgMapId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appId);
        dest.writeString(appName);
        dest.writeString(appCategory);
        dest.writeString(appCategoryName);
        dest.writeString(appDescription);
        dest.writeString(appPoster);
        dest.writeString(appLogo);
        dest.writeString(appButton);
        dest.writeByte((byte) (hospitality ? 1 : 0));
        dest.writeString(trailer);
        dest.writeString(app_price);
        dest.writeString(app_price_text);
        dest.writeString(app_price_interval);
        dest.writeString(googlePackage);
        dest.writeString(amazonPackage);
        dest.writeString(deepLink);
        dest.writeString(deepLinkAmazon);
        dest.writeString(epgMapId);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    /**
     * Required by Parcelable; Android uses it to rebuild the model from the "APP" extra.
     */
    public static final Creator<ApplicationAppModel> CREATOR = new Creator<ApplicationAppModel>() {
        @Override
        public ApplicationAppModel createFromParcel(Parcel in) {
            return new ApplicationAppModel(in);
        }

        @Override
        public ApplicationAppModel[] newArray(int size) {
            // Returns an array of nulls of the given size, as the Creator contract expects.
            return new ApplicationAppModel[size];
        }
    };
}
