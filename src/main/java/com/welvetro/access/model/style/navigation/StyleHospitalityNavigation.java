/*
 * Holds five text values of one side-menu entry as Gson reads them from JSON: id, action,
 * top_left_logo, title and img. The Parcel constructor and writeToParcel copy them in that same
 * order. Each getter returns its field through MasterActivity.checkStringIsNull. Nothing in the
 * class interprets the values, so any rule based on id or action is applied by the code that reads
 * them.
 */
package com.welvetro.access.model.style.navigation;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welvetro.access.activities.MasterActivity;

/**
 * One side-menu entry, filled by Gson from globals.header."hospitality_navigation".
 * The entry whose action contains "1" and whose id is "0" supplies the top-left logo.
 * id is the screen the entry opens (see model.HeaderItem); title and img are its label and icon;
 * an action of "0" keeps the entry out of the menu.
 */
public class StyleHospitalityNavigation implements Parcelable
{

    /**
     * Kept as text; nothing here converts it to a number.
     */
    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("action")
    @Expose
    private String action;
    /**
     * Text naming the logo; this class does not load it.
     */
    @SerializedName("top_left_logo")
    @Expose
    private String top_left_logo;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("img")
    @Expose
    private String img;

    /**
     * Reads the fields in exactly the order writeToParcel writes them, because a parcel holds only
     * values, not names.
     */
    protected StyleHospitalityNavigation(Parcel in) {
        // Five reads matching the five writes in writeToParcel. The order must stay id, action,
        // top_left_logo, title, img. The casts succeed for any string, so a reordering would not
        // fail; it would only mix the values.
        id = (String) in.readValue(String.class.getClassLoader());
        action = (String) in.readValue(String.class.getClassLoader());
        top_left_logo = (String) in.readValue(String.class.getClassLoader());
        title = (String) in.readValue(String.class.getClassLoader());
        img = (String) in.readValue(String.class.getClassLoader());
    }

    public StyleHospitalityNavigation() {
    }

    public String getId() {
        return MasterActivity.checkStringIsNull(id);
    }

    public String getAction() {
        return MasterActivity.checkStringIsNull(action);
    }

    public String getTop_left_logo() {
        return MasterActivity.checkStringIsNull(top_left_logo);
    }

    public String getTitle() {
        return MasterActivity.checkStringIsNull(title);
    }

    public String getImg() {
        return MasterActivity.checkStringIsNull(img);
    }


    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue accepts null, so a key missing from the JSON round-trips as null and is then
        // passed through checkStringIsNull by its getter.
        dest.writeValue(id);
        dest.writeValue(action);
        dest.writeValue(top_left_logo);
        dest.writeValue(title);
        dest.writeValue(img);
    }

    public static final Parcelable.Creator<StyleHospitalityNavigation> CREATOR = new Parcelable.Creator<StyleHospitalityNavigation>() {
        @Override
        public StyleHospitalityNavigation createFromParcel(Parcel in) {
            return new StyleHospitalityNavigation(in);
        }

        @Override
        public StyleHospitalityNavigation[] newArray(int size) {
            return new StyleHospitalityNavigation[size];
        }
    };
}
