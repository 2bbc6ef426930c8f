/*
 * Parcelable without fields: writeToParcel writes nothing, and the Parcel constructor reads
 * nothing, so a restored instance is always empty. Gson creates it through the no-argument
 * constructor when the movieMoreInfo key is present.
 */
package com.welvetro.access.model.style;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Styling for the "movieMoreInfo" object of the style.
 * No screen reads any of its values, so it has no fields: Gson skips the object's keys, and the
 * class exists so StyleModel/StyleGlobal can hold and parcel it.
 */
public class StyleMovieMoreInfo implements Parcelable
{

    /**
     * Nothing to read: writeToParcel writes nothing.
     */
    protected StyleMovieMoreInfo(Parcel in) {
    }

    public StyleMovieMoreInfo() {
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
     * Android finds this field by its name when unparceling. createFromParcel does not touch the
     * parcel, and newArray returns an array of nulls.
     */
    public static final Parcelable.Creator<StyleMovieMoreInfo> CREATOR = new Parcelable.Creator<StyleMovieMoreInfo>() {
        @Override
        public StyleMovieMoreInfo createFromParcel(Parcel in) {
            return new StyleMovieMoreInfo(in);
        }

        @Override
        public StyleMovieMoreInfo[] newArray(int size) {
            return new StyleMovieMoreInfo[size];
        }
    };
}
