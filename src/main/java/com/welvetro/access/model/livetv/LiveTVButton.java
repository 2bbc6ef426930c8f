/*
 * Gson model of one landing button. Every getter passes through MasterActivity.checkStringIsNull,
 * so missing JSON keys never reach callers as null.
 */
package com.welvetro.access.model.livetv;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welvetro.access.activities.MasterActivity;

/**
 * One button of the Live TV landing: its image, and the partner app it opens on a Google or an
 * Amazon device (package and deep link), or the store page of that package.
 */
public class LiveTVButton {

    @SerializedName("img")
    @Expose
    private String img;
    @SerializedName("google_package")
    @Expose
    private String googlePackage;
    @SerializedName("amazon_package")
    @Expose
    private String amazonPackage;
    @SerializedName("deep_link")
    @Expose
    private String deepLink;
    @SerializedName("deep_link_amazon")
    @Expose
    private String deepLinkAmazon;

    public String getImg() {
        return MasterActivity.checkStringIsNull(img);
    }

    /**
     * Use this with getDeepLink, and getAmazonPackage with getDeepLinkAmazon. Mixing the pairs
     * would open one app with another's link.
     */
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

    /**
     * Prints the raw fields, so absent keys show as "null" here even though the getters never
     * return null.
     */
    @Override
    public String toString() {
        return "LiveTVButton{img=" + img + ", googlePackage=" + googlePackage + ", amazonPackage=" + amazonPackage
                + ", deepLink=" + deepLink + ", deepLinkAmazon=" + deepLinkAmazon + "}";
    }
}
