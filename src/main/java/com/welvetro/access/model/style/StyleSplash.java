/*
 * Carries four text settings of the splash screen, font, text colour, background colour and logo,
 * from Gson-parsed JSON and across Android parcels. The Parcel constructor and writeToParcel must
 * list the fields in the same order: fontFamily, textColor, backgroundColor, logoImage. All four
 * are Strings, so swapping two lines on only one side would fail no cast; it would silently hand
 * one field's value to another.
 */
package com.welvetro.access.model.style;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welvetro.access.activities.MasterActivity;

/**
 * Splash screen styling, filled by Gson from the "splash" object of the style.
 */
public class StyleSplash implements Parcelable
{

    @SerializedName("font_family")
    @Expose
    private String fontFamily;
    @SerializedName("text_color")
    @Expose
    private String textColor;
    @SerializedName("background_color")
    @Expose
    private String backgroundColor;
    /**
     * Kept as plain text; nothing here loads or checks the image it names.
     */
    @SerializedName("logo_image")
    @Expose
    private String logoImage;

    /**
     * Reads the fields in exactly the order writeToParcel writes them, because a parcel holds only
     * values, not names.
     */
    protected StyleSplash(Parcel in) {
        fontFamily = (String) in.readValue(String.class.getClassLoader());
        textColor = (String) in.readValue(String.class.getClassLoader());
        backgroundColor = (String) in.readValue(String.class.getClassLoader());
        logoImage = (String) in.readValue(String.class.getClassLoader());
    }

    public StyleSplash() {
    }

    public String getFontFamily() {
        return MasterActivity.checkStringIsNull(fontFamily);
    }

    public String getTextColor() {
        return MasterActivity.checkStringIsNull(textColor);
    }

    /**
     * Like every getter here, returns the field through MasterActivity.checkStringIsNull, so a key
     * missing from the JSON reaches callers in whatever form that helper gives it.
     */
    public String getBackgroundColor() {
        return MasterActivity.checkStringIsNull(backgroundColor);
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
        dest.writeValue(fontFamily);
        dest.writeValue(textColor);
        dest.writeValue(backgroundColor);
        dest.writeValue(logoImage);
    }

    public static final Parcelable.Creator<StyleSplash> CREATOR = new Parcelable.Creator<StyleSplash>() {
        @Override
        public StyleSplash createFromParcel(Parcel in) {
            return new StyleSplash(in);
        }

        @Override
        public StyleSplash[] newArray(int size) {
            return new StyleSplash[size];
        }
    };
}
