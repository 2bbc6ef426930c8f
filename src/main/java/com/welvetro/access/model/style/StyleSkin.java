/*
 * Holds the three text values of one skin entry as Gson reads them from JSON, and carries them
 * across Android parcels. The Parcel constructor and writeToParcel move the fields in one order,
 * id, then type, then layout. Each getter hands its field to MasterActivity.checkStringIsNull
 * instead of returning it bare.
 */
package com.welvetro.access.model.style;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welvetro.access.activities.MasterActivity;

/**
 * One entry of the "skins" list; StyleModel.default_skin selects one by skin_id.
 */
public class StyleSkin implements Parcelable
{

    /**
     * Null when the key is missing from the JSON, because Gson leaves fields with no matching key
     * untouched.
     */
    @SerializedName("skin_id")
    @Expose
    private String skin_id;
    @SerializedName("skin_type")
    @Expose
    private String skin_type;
    @SerializedName("skin_layout")
    @Expose
    private String skin_layout;

    /**
     * Reads the fields in exactly the order writeToParcel writes them, because a parcel holds only
     * values, not names.
     */
    protected StyleSkin(Parcel in) {
        skin_id = (String) in.readValue(String.class.getClassLoader());
        skin_type = (String) in.readValue(String.class.getClassLoader());
        skin_layout = (String) in.readValue(String.class.getClassLoader());
    }

    public StyleSkin() {
    }

    public String getSkin_id() {
        return MasterActivity.checkStringIsNull(skin_id);
    }

    public String getSkin_type() {
        return MasterActivity.checkStringIsNull(skin_type);
    }

    public String getSkin_layout() {
        return MasterActivity.checkStringIsNull(skin_layout);
    }


    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue tags each entry with its type and accepts null, which is why the constructor
        // reads back with readValue and a cast rather than readString.
        dest.writeValue(skin_id);
        dest.writeValue(skin_type);
        dest.writeValue(skin_layout);
    }

    public static final Parcelable.Creator<StyleSkin> CREATOR = new Parcelable.Creator<StyleSkin>() {
        @Override
        public StyleSkin createFromParcel(Parcel in) {
            return new StyleSkin(in);
        }

        @Override
        public StyleSkin[] newArray(int size) {
            return new StyleSkin[size];
        }
    };
}
