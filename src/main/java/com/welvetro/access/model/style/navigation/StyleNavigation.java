/*
 * Holds six text values of one top navigation entry as Gson reads them from JSON: id, title, img,
 * url, action and textMargin. The Parcel constructor and writeToParcel copy them in that order.
 * Each getter returns its field through MasterActivity.checkStringIsNull. ActionModel wraps one
 * instance for each item of the row.
 */
package com.welvetro.access.model.style.navigation;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welvetro.access.activities.MasterActivity;

/**
 * One top navigation entry, filled by Gson from globals.header."navigation".
 * id "1" search, "2" free access, "3" live TV, "4" apps; action "0" makes the entry unfocusable;
 * text_margin holds four values, top right bottom left, such as "10px 5px 10px 5px".
 */
public class StyleNavigation implements Parcelable
{

    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("img")
    @Expose
    private String img;
    /**
     * Stored exactly as the JSON gives it; nothing here checks that it is well formed.
     */
    @SerializedName("url")
    @Expose
    private String url;
    @SerializedName("action")
    @Expose
    private String action;
    /**
     * Stays one unsplit string here. Splitting it into four values and dropping units is left to
     * whoever reads it.
     */
    @SerializedName("text_margin")
    @Expose
    private String textMargin;

    /**
     * Reads the fields in exactly the order writeToParcel writes them, because a parcel holds only
     * values, not names.
     */
    protected StyleNavigation(Parcel in) {
        // Six reads in the same order as the six writes in writeToParcel. Every value is a String,
        // so a read out of place fails no cast and only puts one field's value into another.
        id = (String) in.readValue(String.class.getClassLoader());
        title = (String) in.readValue(String.class.getClassLoader());
        img = (String) in.readValue(String.class.getClassLoader());
        url = (String) in.readValue(String.class.getClassLoader());
        action = (String) in.readValue(String.class.getClassLoader());
        textMargin = (String) in.readValue(String.class.getClassLoader());
    }

    public StyleNavigation() {
    }

    public String getId() {
        return MasterActivity.checkStringIsNull(id);
    }

    public String getTitle() {
        return MasterActivity.checkStringIsNull(title);
    }

    public String getImg() {
        return MasterActivity.checkStringIsNull(img);
    }

    public String getUrl() {
        return MasterActivity.checkStringIsNull(url);
    }

    public String getAction() {
        return MasterActivity.checkStringIsNull(action);
    }

    public String getTextMargin() {
        return MasterActivity.checkStringIsNull(textMargin);
    }


    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue stores a type tag per entry and accepts null, matching the readValue calls in
        // the constructor.
        dest.writeValue(id);
        dest.writeValue(title);
        dest.writeValue(img);
        dest.writeValue(url);
        dest.writeValue(action);
        dest.writeValue(textMargin);
    }

    public static final Parcelable.Creator<StyleNavigation> CREATOR = new Parcelable.Creator<StyleNavigation>() {
        @Override
        public StyleNavigation createFromParcel(Parcel in) {
            return new StyleNavigation(in);
        }

        @Override
        public StyleNavigation[] newArray(int size) {
            return new StyleNavigation[size];
        }
    };
}
