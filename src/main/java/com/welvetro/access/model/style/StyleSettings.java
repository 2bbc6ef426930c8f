/*
 * Parcelable with no fields: nothing is written to or read from the parcel, so the same empty
 * object comes back whichever settings object it came from. Gson creates it through the
 * no-argument constructor.
 */
package com.welvetro.access.model.style;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Styling for the "settings" object (both at the style root and in globals).
 * No screen reads any of its values, so it has no fields: Gson skips the object's keys, and the
 * class exists so StyleModel/StyleGlobal can hold and parcel it.
 */
public class StyleSettings implements Parcelable
{

    /**
     * Nothing to read: writeToParcel writes nothing.
     */
    protected StyleSettings(Parcel in) {
    }

    public StyleSettings() {
    }


    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    /**
     * Android finds this public static field by the name CREATOR. createFromParcel ignores the
     * parcel's contents, and newArray returns an array of nulls.
     */
    public static final Parcelable.Creator<StyleSettings> CREATOR = new Parcelable.Creator<StyleSettings>() {
        @Override
        public StyleSettings createFromParcel(Parcel in) {
            return new StyleSettings(in);
        }

        @Override
        public StyleSettings[] newArray(int size) {
            return new StyleSettings[size];
        }
    };
}
