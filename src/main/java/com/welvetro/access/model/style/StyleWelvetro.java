/*
 * A stateless Parcelable that can sit in a tree of parcelled style objects. Its Parcel constructor
 * reads nothing and writeToParcel writes nothing, so the two stay matched. A field added later
 * must be added to both, in the same order.
 */
package com.welvetro.access.model.style;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Styling for the "welveTro" object of the style.
 * No screen reads any of its values, so it has no fields: Gson skips the object's keys, and the
 * class exists so StyleModel/StyleGlobal can hold and parcel it.
 */
public class StyleWelvetro implements Parcelable
{

    /**
     * Nothing to read: writeToParcel writes nothing.
     */
    protected StyleWelvetro(Parcel in) {
    }

    public StyleWelvetro() {
    }


    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags to report.
        return 0;
    }

    /**
     * Writes zero bytes, so a parent parcel continues directly with its next value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<StyleWelvetro> CREATOR = new Parcelable.Creator<StyleWelvetro>() {
        @Override
        public StyleWelvetro createFromParcel(Parcel in) {
            return new StyleWelvetro(in);
        }

        @Override
        public StyleWelvetro[] newArray(int size) {
            return new StyleWelvetro[size];
        }
    };
}
