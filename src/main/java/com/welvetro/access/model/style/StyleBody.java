/*
 * Holds three body style strings parsed by Gson and lets them travel as a Parcelable. The Parcel
 * constructor and writeToParcel must handle the fields in the same order, and each getter passes
 * its stored value through MasterActivity.checkStringIsNull.
 */
package com.welvetro.access.model.style;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welvetro.access.activities.MasterActivity;

/**
 * Body styling shared across screens, filled by Gson from globals."body".
 */
public class StyleBody implements Parcelable
{

    @SerializedName("background_color")
    @Expose
    private String backgroundColor;
    @SerializedName("focus_color")
    @Expose
    private String focusColor;
    @SerializedName("font_family")
    @Expose
    private String fontFamily;

    /**
     * Reads the fields in exactly the order writeToParcel writes them, because a parcel holds only
     * values, not names.
     */
    protected StyleBody(Parcel in) {
        // readValue returns Object, so a cast is needed. A null written by writeValue reads back
        // as null, so an absent color stays absent after a round trip.
        backgroundColor = (String) in.readValue(String.class.getClassLoader());
        focusColor = (String) in.readValue(String.class.getClassLoader());
        fontFamily = (String) in.readValue(String.class.getClassLoader());
    }

    /**
     * Gson uses this no-argument constructor when building the object from JSON.
     */
    public StyleBody() {
    }

    public String getBackgroundColor() {
        return MasterActivity.checkStringIsNull(backgroundColor);
    }

    public String getFocusColor() {
        return MasterActivity.checkStringIsNull(focusColor);
    }

    public String getFontFamily() {
        return MasterActivity.checkStringIsNull(fontFamily);
    }


    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue tags each value with its type, so null fields are allowed here. If a field
        // were written first here but read last in the constructor, backgroundColor would receive
        // its value and each later field would shift one place.
        dest.writeValue(backgroundColor);
        dest.writeValue(focusColor);
        dest.writeValue(fontFamily);
    }

    /**
     * Must stay public, static, final and named CREATOR, because Android finds it by that name
     * when unparceling.
     */
    public static final Parcelable.Creator<StyleBody> CREATOR = new Parcelable.Creator<StyleBody>() {
        @Override
        public StyleBody createFromParcel(Parcel in) {
            return new StyleBody(in);
        }

        @Override
        public StyleBody[] newArray(int size) {
            return new StyleBody[size];
        }
    };
}
