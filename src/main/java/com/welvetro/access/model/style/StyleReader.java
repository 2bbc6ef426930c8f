/*
 * Parcelable holding no data: the Parcel constructor and writeToParcel are both empty, so a parcel
 * round trip yields a blank instance. Gson makes it through the no-argument constructor.
 */
package com.welvetro.access.model.style;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Styling for the "reader" object of the style.
 * No screen reads any of its values, so it has no fields: Gson skips the object's keys, and the
 * class exists so StyleModel/StyleGlobal can hold and parcel it.
 */
public class StyleReader implements Parcelable
{

    /**
     * Nothing to read: writeToParcel writes nothing.
     */
    protected StyleReader(Parcel in) {
    }

    public StyleReader() {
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
     * Android reads this field by the name CREATOR. createFromParcel ignores the parcel, and
     * newArray returns an array whose slots are all null.
     */
    public static final Parcelable.Creator<StyleReader> CREATOR = new Parcelable.Creator<StyleReader>() {
        @Override
        public StyleReader createFromParcel(Parcel in) {
            return new StyleReader(in);
        }

        @Override
        public StyleReader[] newArray(int size) {
            return new StyleReader[size];
        }
    };
}
