/*
 * Groups the style sections shared across screens (buttons, header, body, loading, settings,
 * welcome and dialog) into one object that Gson fills from JSON and Android can pass as a
 * Parcelable. writeToParcel writes the seven sections with Parcel.writeValue, and the Parcel
 * constructor, reached through CREATOR, reads them back with readValue. Parcel values are read by
 * position, so both sequences must keep the same order or a section gets cast to the wrong type.
 */
package com.welvetro.access.model.style;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StyleGlobal implements Parcelable
{

    @SerializedName("buttons")
    @Expose
    private StyleButtons buttons;
    @SerializedName("header")
    @Expose
    private StyleHeader header;
    @SerializedName("body")
    @Expose
    private StyleBody body;
    @SerializedName("loading")
    @Expose
    private StyleLoading loading;
    @SerializedName("settings")
    @Expose
    private StyleSettings settings;
    @SerializedName("welcome")
    @Expose
    private StyleWelcome welcome;

    /**
     * Filled from the JSON key "dialog" even though the Java name differs. Renaming the field
     * keeps parsing intact, but changing the annotation does not.
     */
    @SerializedName("dialog")
    @Expose
    private StyleDialog styleDialog;


    /**
     * Reads each section at the position writeToParcel wrote it. A section that was null when
     * written comes back as null.
     */
    protected StyleGlobal(Parcel in) {
        buttons = (StyleButtons) in.readValue(StyleButtons.class.getClassLoader());
        header = (StyleHeader) in.readValue(StyleHeader.class.getClassLoader());
        body = (StyleBody) in.readValue(StyleBody.class.getClassLoader());
        loading = (StyleLoading) in.readValue(StyleLoading.class.getClassLoader());
        settings = (StyleSettings) in.readValue(StyleSettings.class.getClassLoader());
        welcome = (StyleWelcome) in.readValue(StyleWelcome.class.getClassLoader());
        styleDialog = (StyleDialog) in.readValue(StyleWelcome.class.getClassLoader());
    }

    /**
     * No-argument constructor used by Gson or by hand, leaving every section null until it is set.
     */
    public StyleGlobal() {
    }

    public StyleButtons getButtons() {
        return buttons;
    }

    public void setButtons(StyleButtons buttons) {
        this.buttons = buttons;
    }

    public StyleHeader getHeader() {
        return header;
    }

    public void setHeader(StyleHeader header) {
        this.header = header;
    }

    public StyleBody getBody() {
        return body;
    }

    public void setBody(StyleBody body) {
        this.body = body;
    }

    public StyleLoading getLoading() {
        return loading;
    }

    public void setLoading(StyleLoading loading) {
        this.loading = loading;
    }

    public StyleSettings getSettings() {
        return settings;
    }

    public void setSettings(StyleSettings settings) {
        this.settings = settings;
    }

    public StyleWelcome getWelcome() {
        return welcome;
    }

    public void setWelcome(StyleWelcome welcome) {
        this.welcome = welcome;
    }

    public StyleDialog getStyleDialog() {
        return styleDialog;
    }

    public void setStyleDialog(StyleDialog styleDialog) {
        this.styleDialog = styleDialog;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A field added to the class must be written here and read in the Parcel constructor at the
     * same position. Otherwise it is lost, or it shifts every later read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(buttons);
        dest.writeValue(header);
        dest.writeValue(body);
        dest.writeValue(loading);
        dest.writeValue(settings);
        dest.writeValue(welcome);
        dest.writeValue(styleDialog);
    }
    /**
     * Android finds this static field by name to rebuild instances from a Parcel; newArray only
     * allocates the array.
     */
    public static final Parcelable.Creator<StyleGlobal> CREATOR = new Parcelable.Creator<StyleGlobal>() {
        @Override
        public StyleGlobal createFromParcel(Parcel in) {
            return new StyleGlobal(in);
        }

        @Override
        public StyleGlobal[] newArray(int size) {
            return new StyleGlobal[size];
        }
    };
}
