/*
 * Holds header style strings and two navigation lists parsed by Gson, and parcels them in a fixed
 * order: six strings via writeValue, then the two lists via writeList. The Parcel constructor
 * reads them back in the same sequence. String getters go through
 * MasterActivity.checkStringIsNull. The list getters treat null differently: callers of
 * getNavigation must check for null, while getHospitalityNavigation always returns a list.
 */
package com.welvetro.access.model.style;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welvetro.access.activities.MasterActivity;
import com.welvetro.access.model.style.navigation.StyleHospitalityNavigation;
import com.welvetro.access.model.style.navigation.StyleNavigation;

import java.util.ArrayList;
import java.util.List;

/**
 * Header styling shared across screens, filled by Gson from globals."header".
 * height looks like "92px 0px" and image_height like "60px"; callers use the first token with "px"
 * stripped.
 */
public class StyleHeader implements Parcelable
{

    @SerializedName("background_color")
    @Expose
    private String backgroundColor;
    @SerializedName("height")
    @Expose
    private String height;
    @SerializedName("image_height")
    @Expose
    private String imageHeight;
    @SerializedName("focus_color")
    @Expose
    private String focusColor;
    @SerializedName("font_size")
    @Expose
    private String fontSize;
    @SerializedName("font_family")
    @Expose
    private String fontFamily;

    /**
     * Top navigation entries (search, free access, live TV, apps).
     */
    @SerializedName("navigation")
    @Expose
    private List<StyleNavigation> navigation;

    /**
     * Side-menu entries of the hospitality and side-navigation skins.
     */
    @SerializedName("hospitality_navigation")
    @Expose
    private List<StyleHospitalityNavigation> hospitalityNavigation;

    /**
     * Reads the fields in exactly the order writeToParcel writes them, because a parcel holds only
     * values, not names.
     */
    protected StyleHeader(Parcel in) {
        // The six strings are read before the two lists, as writeToParcel writes them; reading a
        // list first would misread the parcel and every field after it.
        backgroundColor = (String) in.readValue(String.class.getClassLoader());
        height = (String) in.readValue(String.class.getClassLoader());
        imageHeight = (String) in.readValue(String.class.getClassLoader());
        focusColor = (String) in.readValue(String.class.getClassLoader());
        fontSize = (String) in.readValue(String.class.getClassLoader());
        fontFamily = (String) in.readValue(String.class.getClassLoader());
        // readList fills the list it is given, so a null list written by writeList comes back empty.
        navigation = new ArrayList<>();
        // Uses StyleNavigation's class loader so elements written by writeValue can be rebuilt.
        // Because this list is always created here, getNavigation can return null only on an
        // object Gson built, never on one restored from a parcel.
        in.readList(navigation, StyleNavigation.class.getClassLoader());
        hospitalityNavigation = new ArrayList<>();
        in.readList(hospitalityNavigation, StyleHospitalityNavigation.class.getClassLoader());
    }

    public StyleHeader() {
    }

    public String getBackgroundColor() {
        return MasterActivity.checkStringIsNull(backgroundColor);
    }

    /**
     * Returns the whole value, such as "92px 0px"; callers, not this getter, reduce it to 92.
     */
    public String getHeight() {
        return MasterActivity.checkStringIsNull(height);
    }

    public String getImageHeight() {
        return MasterActivity.checkStringIsNull(imageHeight);
    }

    public String getFocusColor() {
        return MasterActivity.checkStringIsNull(focusColor);
    }

    public String getFontSize() {
        return MasterActivity.checkStringIsNull(fontSize);
    }

    public String getFontFamily() {
        return MasterActivity.checkStringIsNull(fontFamily);
    }

    /**
     * May be null when the key is absent from the JSON; callers check for null.
     */
    public List<StyleNavigation> getNavigation() {
        return navigation;
    }

    /**
     * Never null: callers call size() on it without a check, so a missing key gives an empty list.
     */
    public List<StyleHospitalityNavigation> getHospitalityNavigation() {
        // When the field is null, a new empty list is made on each call, so anything added to the
        // result is not kept in this object.
        return hospitalityNavigation == null ? new ArrayList<>() : hospitalityNavigation;
    }


    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(backgroundColor);
        dest.writeValue(height);
        dest.writeValue(imageHeight);
        dest.writeValue(focusColor);
        dest.writeValue(fontSize);
        dest.writeValue(fontFamily);
        // writeList writes a length and then each element through writeValue, so every element
        // must be a type writeValue accepts. A null list is written as a length of -1.
        dest.writeList(navigation);
        dest.writeList(hospitalityNavigation);
    }

    /**
     * Android looks this field up by name when unparceling; createFromParcel delegates to the
     * Parcel constructor above.
     */
    public static final Parcelable.Creator<StyleHeader> CREATOR = new Parcelable.Creator<StyleHeader>() {
        @Override
        public StyleHeader createFromParcel(Parcel in) {
            return new StyleHeader(in);
        }

        @Override
        public StyleHeader[] newArray(int size) {
            return new StyleHeader[size];
        }
    };
}
