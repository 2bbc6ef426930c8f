/*
 * Holds the exit logo string parsed by Gson and moves it through a Parcel as a single value. The
 * getter passes it through MasterActivity.checkStringIsNull.
 */
package com.welvetro.access.model.style;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welvetro.access.activities.MasterActivity;

/**
 * Exit/reset screen styling, filled by Gson from the "exit" object of the style.
 */
public class StyleExit implements Parcelable
{

    @SerializedName("logo_image")
    @Expose
    private String logoImage;

    /**
     * Reads the fields in exactly the order writeToParcel writes them, because a parcel holds only
     * values, not names.
     */
    protected StyleExit(Parcel in) {
        // The only value written, so the only one read. A null logo written by writeValue comes
        // back as null.
        logoImage = (String) in.readValue(String.class.getClassLoader());
    }

    public StyleExit() {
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
        // Any field added later must be written here and read in the constructor at the same
        // position.
        dest.writeValue(logoImage);
    }

    /**
     * Android finds this field by the name CREATOR; newArray returns an array of nulls for the
     * caller to fill.
     */
    public static final Parcelable.Creator<StyleExit> CREATOR = new Parcelable.Creator<StyleExit>() {
        @Override
        public StyleExit createFromParcel(Parcel in) {
            return new StyleExit(in);
        }

        @Override
        public StyleExit[] newArray(int size) {
            return new StyleExit[size];
        }
    };
}
