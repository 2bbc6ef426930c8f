/*
 * Parcelable with nothing inside: the Parcel constructor reads nothing and writeToParcel writes
 * nothing, so parceling always restores an empty object. Gson uses the no-argument constructor
 * when the key appears in the JSON.
 */
package com.welvetro.access.model.style;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Styling for the "liveTV" object of the style.
 * No screen reads any of its values, so it has no fields: Gson skips the object's keys, and the
 * class exists so StyleModel/StyleGlobal can hold and parcel it.
 */
public class StyleLiveTV implements Parcelable
{

    /**
     * Nothing to read: writeToParcel writes nothing.
     */
    protected StyleLiveTV(Parcel in) {
    }

    public StyleLiveTV() {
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
     * Android locates this public static field by name. createFromParcel never reads from the
     * parcel, and newArray returns an array of nulls.
     */
    public static final Parcelable.Creator<StyleLiveTV> CREATOR = new Parcelable.Creator<StyleLiveTV>() {
        @Override
        public StyleLiveTV createFromParcel(Parcel in) {
            return new StyleLiveTV(in);
        }

        @Override
        public StyleLiveTV[] newArray(int size) {
            return new StyleLiveTV[size];
        }
    };
}
