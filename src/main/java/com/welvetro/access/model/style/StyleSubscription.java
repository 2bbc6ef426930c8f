/*
 * A Parcelable with no state, so it can be nested in other parcelled style objects. Both parcel
 * directions are empty, and that match is what keeps a surrounding parcel aligned. If a field is
 * ever added, it must be written in writeToParcel and read in the Parcel constructor in the same
 * order.
 */
package com.welvetro.access.model.style;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Styling for the "subscription" object of the style.
 * No screen reads any of its values, so it has no fields: Gson skips the object's keys, and the
 * class exists so StyleModel/StyleGlobal can hold and parcel it.
 */
public class StyleSubscription implements Parcelable
{

    /**
     * Nothing to read: writeToParcel writes nothing.
     */
    protected StyleSubscription(Parcel in) {
    }

    public StyleSubscription() {
    }


    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags to report.
        return 0;
    }

    /**
     * Writes nothing, so any Parcelable holding this object spends no bytes on it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<StyleSubscription> CREATOR = new Parcelable.Creator<StyleSubscription>() {
        @Override
        public StyleSubscription createFromParcel(Parcel in) {
            return new StyleSubscription(in);
        }

        @Override
        public StyleSubscription[] newArray(int size) {
            return new StyleSubscription[size];
        }
    };
}
