/*
 * Parcelable with no state: the Parcel constructor reads nothing and writeToParcel writes nothing,
 * so a parcel round trip always yields an empty instance. Gson builds it through the no-argument
 * constructor.
 */
package com.welvetro.access.model.style;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Styling for the "apps" object of the style.
 * No screen reads any of its values, so it has no fields: Gson skips the object's keys, and the
 * class exists so StyleModel/StyleGlobal can hold and parcel it.
 */
public class StyleApps implements Parcelable
{

    /**
     * Nothing to read: writeToParcel writes nothing.
     */
    protected StyleApps(Parcel in) {
    }

    public StyleApps() {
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
     * Android looks up this public static CREATOR field by name when rebuilding the type.
     * createFromParcel ignores the parcel, and newArray returns an array filled with null.
     */
    public static final Parcelable.Creator<StyleApps> CREATOR = new Parcelable.Creator<StyleApps>() {
        @Override
        public StyleApps createFromParcel(Parcel in) {
            return new StyleApps(in);
        }

        @Override
        public StyleApps[] newArray(int size) {
            return new StyleApps[size];
        }
    };
}
