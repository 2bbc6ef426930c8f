/*
 * Carries a single text setting, the welcome title's font size, from Gson-parsed JSON and across
 * Android parcels. The Parcel constructor and writeToParcel each move just this one value, and the
 * getter returns it through MasterActivity.checkStringIsNull.
 */
package com.welvetro.access.model.style;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welvetro.access.activities.MasterActivity;

/**
 * Welcome block styling, filled by Gson from globals."welcome". title_font_size looks like "32px".
 */
public class StyleWelcome implements Parcelable
{

    /**
     * Stored with any unit suffix intact. A caller that needs a number must strip the suffix
     * itself, since nothing here parses it.
     */
    @SerializedName("title_font_size")
    @Expose
    private String titleFontSize;

    /**
     * Reads the fields in exactly the order writeToParcel writes them, because a parcel holds only
     * values, not names.
     */
    protected StyleWelcome(Parcel in) {
        titleFontSize = (String) in.readValue(String.class.getClassLoader());
    }

    public StyleWelcome() {
    }

    public String getTitleFontSize() {
        return MasterActivity.checkStringIsNull(titleFontSize);
    }


    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The single write pairs with the single read in the Parcel constructor.
        dest.writeValue(titleFontSize);
    }

    public static final Parcelable.Creator<StyleWelcome> CREATOR = new Parcelable.Creator<StyleWelcome>() {
        @Override
        public StyleWelcome createFromParcel(Parcel in) {
            return new StyleWelcome(in);
        }

        @Override
        public StyleWelcome[] newArray(int size) {
            return new StyleWelcome[size];
        }
    };
}
