/*
 * Holds one banner image string parsed by Gson and carries it across a Parcel as a single tagged
 * value. getBannerImage returns the value through MasterActivity.checkStringIsNull.
 */
package com.welvetro.access.model.style;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welvetro.access.activities.MasterActivity;

/**
 * Full guide styling, filled by Gson from the "fullscreen" object of the style.
 */
public class StyleFullscreen implements Parcelable
{

    @SerializedName("banner_image")
    @Expose
    private String bannerImage;

    /**
     * Reads the fields in exactly the order writeToParcel writes them, because a parcel holds only
     * values, not names.
     */
    protected StyleFullscreen(Parcel in) {
        // Matches the one writeValue call; the cast is needed because readValue returns Object,
        // and a written null comes back as null.
        bannerImage = (String) in.readValue(String.class.getClassLoader());
    }

    public StyleFullscreen() {
    }

    public String getBannerImage() {
        return MasterActivity.checkStringIsNull(bannerImage);
    }


    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any new field must be written here and read in the constructor in the same order, or
        // later reads take the wrong value.
        dest.writeValue(bannerImage);
    }

    /**
     * Must stay public, static, final and named CREATOR so Android can rebuild the object from a
     * parcel.
     */
    public static final Parcelable.Creator<StyleFullscreen> CREATOR = new Parcelable.Creator<StyleFullscreen>() {
        @Override
        public StyleFullscreen createFromParcel(Parcel in) {
            return new StyleFullscreen(in);
        }

        @Override
        public StyleFullscreen[] newArray(int size) {
            return new StyleFullscreen[size];
        }
    };
}
