/*
 * Parcelable that carries no data: writeToParcel adds nothing, and the Parcel constructor consumes
 * nothing, so every restored copy is a blank instance. Gson creates it through the public
 * no-argument constructor.
 */
package com.welvetro.access.model.style;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Styling for the "castMoreInfo" object of the style.
 * No screen reads any of its values, so it has no fields: Gson skips the object's keys, and the
 * class exists so StyleModel/StyleGlobal can hold and parcel it.
 */
public class StyleCastMoreInfo implements Parcelable
{

    /**
     * Nothing to read: writeToParcel writes nothing.
     */
    protected StyleCastMoreInfo(Parcel in) {
    }

    /**
     * Gson calls this constructor when the key is present in the JSON.
     */
    public StyleCastMoreInfo() {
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
     * Android reads this public static field by name when unparceling. createFromParcel ignores
     * the parcel's contents, and newArray gives an array of nulls.
     */
    public static final Parcelable.Creator<StyleCastMoreInfo> CREATOR = new Parcelable.Creator<StyleCastMoreInfo>() {
        @Override
        public StyleCastMoreInfo createFromParcel(Parcel in) {
            return new StyleCastMoreInfo(in);
        }

        @Override
        public StyleCastMoreInfo[] newArray(int size) {
            return new StyleCastMoreInfo[size];
        }
    };
}
