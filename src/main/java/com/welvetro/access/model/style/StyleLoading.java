/*
 * Empty Parcelable: nothing is written to or read from the parcel, so every round trip gives back
 * a blank instance. Gson builds the object through the no-argument constructor, whatever keys the
 * JSON holds.
 */
package com.welvetro.access.model.style;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Styling for the "loading" object of globals.
 * No screen reads any of its values, so it has no fields: Gson skips the object's keys, and the
 * class exists so StyleModel/StyleGlobal can hold and parcel it.
 */
public class StyleLoading implements Parcelable
{

    /**
     * Nothing to read: writeToParcel writes nothing.
     */
    protected StyleLoading(Parcel in) {
    }

    public StyleLoading() {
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
     * Android reads this public static field by the name CREATOR. createFromParcel ignores the
     * parcel, and newArray hands back null slots.
     */
    public static final Parcelable.Creator<StyleLoading> CREATOR = new Parcelable.Creator<StyleLoading>() {
        @Override
        public StyleLoading createFromParcel(Parcel in) {
            return new StyleLoading(in);
        }

        @Override
        public StyleLoading[] newArray(int size) {
            return new StyleLoading[size];
        }
    };
}
