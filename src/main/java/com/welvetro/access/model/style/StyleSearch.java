/*
 * Stateless Parcelable: writeToParcel emits nothing, and the Parcel constructor consumes nothing,
 * so any restored copy is empty. Gson builds it with the no-argument constructor.
 */
package com.welvetro.access.model.style;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Styling for the "search" object of the style.
 * No screen reads any of its values, so it has no fields: Gson skips the object's keys, and the
 * class exists so StyleModel/StyleGlobal can hold and parcel it.
 */
public class StyleSearch implements Parcelable
{

    /**
     * Nothing to read: writeToParcel writes nothing.
     */
    protected StyleSearch(Parcel in) {
    }

    public StyleSearch() {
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
     * Android locates this public static field by name. createFromParcel never reads the parcel,
     * and newArray returns null-filled arrays.
     */
    public static final Parcelable.Creator<StyleSearch> CREATOR = new Parcelable.Creator<StyleSearch>() {
        @Override
        public StyleSearch createFromParcel(Parcel in) {
            return new StyleSearch(in);
        }

        @Override
        public StyleSearch[] newArray(int size) {
            return new StyleSearch[size];
        }
    };
}
