/*
 * Holds five login-screen strings parsed by Gson and parcels them in one fixed order. Each getter
 * passes its field through MasterActivity.checkStringIsNull and returns the text unsplit, so
 * splitting featured_text at its line break is left to callers.
 */
package com.welvetro.access.model.style;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welvetro.access.activities.MasterActivity;

/**
 * Login screen styling, filled by Gson from the "login" object of the style.
 * featured_text holds two lines separated by "\n": a title and an info line.
 */
public class StyleLogin implements Parcelable
{

    @SerializedName("featured_text")
    @Expose
    private String featuredText;
    @SerializedName("tag_line")
    @Expose
    private String tagLine;
    @SerializedName("background_color")
    @Expose
    private String backgroundColor;
    @SerializedName("featured_image")
    @Expose
    private String featuredImage;
    @SerializedName("logo_image")
    @Expose
    private String logoImage;

    /**
     * Reads the fields in exactly the order writeToParcel writes them, because a parcel holds only
     * values, not names.
     */
    protected StyleLogin(Parcel in) {
        // The order featuredText, tagLine, backgroundColor, featuredImage, logoImage must match
        // writeToParcel. All five are strings, so a mismatch fails silently with swapped values.
        featuredText = (String) in.readValue(String.class.getClassLoader());
        tagLine = (String) in.readValue(String.class.getClassLoader());
        backgroundColor = (String) in.readValue(String.class.getClassLoader());
        featuredImage = (String) in.readValue(String.class.getClassLoader());
        logoImage = (String) in.readValue(String.class.getClassLoader());
    }

    public StyleLogin() {
    }

    /**
     * Returns both lines in one string, for example "Welcome\nSign in to continue"; splitting on
     * "\n" gives the title at index 0 and the info line at index 1.
     */
    public String getFeaturedText() {
        return MasterActivity.checkStringIsNull(featuredText);
    }

    public String getTagLine() {
        return MasterActivity.checkStringIsNull(tagLine);
    }

    public String getBackgroundColor() {
        return MasterActivity.checkStringIsNull(backgroundColor);
    }

    public String getFeaturedImage() {
        return MasterActivity.checkStringIsNull(featuredImage);
    }

    public String getLogoImage() {
        return MasterActivity.checkStringIsNull(logoImage);
    }


    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Appending a new field at the end of both this method and the Parcel constructor keeps
        // the existing five in their slots.
        dest.writeValue(featuredText);
        dest.writeValue(tagLine);
        dest.writeValue(backgroundColor);
        dest.writeValue(featuredImage);
        dest.writeValue(logoImage);
    }

    /**
     * Must remain public, static, final and named CREATOR for Android to rebuild the object.
     */
    public static final Parcelable.Creator<StyleLogin> CREATOR = new Parcelable.Creator<StyleLogin>() {
        @Override
        public StyleLogin createFromParcel(Parcel in) {
            return new StyleLogin(in);
        }

        @Override
        public StyleLogin[] newArray(int size) {
            return new StyleLogin[size];
        }
    };
}
