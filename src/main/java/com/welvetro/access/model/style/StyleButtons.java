/*
 * Holds six button style strings that Gson parses, and parcels them in one fixed order. The Parcel
 * constructor reads borderWidth first and textColor last, matching writeToParcel. Every getter
 * passes the raw string through MasterActivity.checkStringIsNull without parsing sizes or colors.
 */
package com.welvetro.access.model.style;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welvetro.access.activities.MasterActivity;

/**
 * Button styling shared across screens, filled by Gson from globals."buttons".
 * border_width looks like "2px solid"; callers use the first token with "px" stripped.
 */
public class StyleButtons implements Parcelable
{

    @SerializedName("border_width")
    @Expose
    private String borderWidth;
    @SerializedName("border_color")
    @Expose
    private String borderColor;
    @SerializedName("focus_border_color")
    @Expose
    private String focusBorderColor;
    @SerializedName("largefont_size")
    @Expose
    private String largefontSize;
    @SerializedName("background_color")
    @Expose
    private String backgroundColor;
    @SerializedName("text_color")
    @Expose
    private String textColor;

    /**
     * Reads the fields in exactly the order writeToParcel writes them, because a parcel holds only
     * values, not names.
     */
    protected StyleButtons(Parcel in) {
        // Six readValue calls pair with the six writeValue calls. A mismatch in count or order
        // raises no error; it leaves later fields holding values from the wrong slot.
        borderWidth = (String) in.readValue(String.class.getClassLoader());
        borderColor = (String) in.readValue(String.class.getClassLoader());
        focusBorderColor = (String) in.readValue(String.class.getClassLoader());
        largefontSize = (String) in.readValue(String.class.getClassLoader());
        backgroundColor = (String) in.readValue(String.class.getClassLoader());
        textColor = (String) in.readValue(String.class.getClassLoader());
    }

    public StyleButtons() {
    }

    /**
     * Returns the whole string, for example "2px solid". Callers take the first token "2px" and
     * drop "px" to get 2; none of that happens here.
     */
    public String getBorderWidth() {
        return MasterActivity.checkStringIsNull(borderWidth);
    }

    public String getBorderColor() {
        return MasterActivity.checkStringIsNull(borderColor);
    }

    public String getFocusBorderColor() {
        return MasterActivity.checkStringIsNull(focusBorderColor);
    }

    /**
     * Kept exactly as the JSON string, so any unit suffix stays in place and nothing here converts
     * it to a number.
     */
    public String getLargefontSize() {
        return MasterActivity.checkStringIsNull(largefontSize);
    }

    public String getBackgroundColor() {
        return MasterActivity.checkStringIsNull(backgroundColor);
    }

    public String getTextColor() {
        return MasterActivity.checkStringIsNull(textColor);
    }


    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order defines the parcel layout the constructor reads back. With six values of the
        // same type, swapping two lines here would not fail but would swap those two values on
        // restore, for example borderColor and textColor.
        dest.writeValue(borderWidth);
        dest.writeValue(borderColor);
        dest.writeValue(focusBorderColor);
        dest.writeValue(largefontSize);
        dest.writeValue(backgroundColor);
        dest.writeValue(textColor);
    }

    /**
     * Android finds this field by name to rebuild the object; newArray only allocates an array of
     * nulls.
     */
    public static final Parcelable.Creator<StyleButtons> CREATOR = new Parcelable.Creator<StyleButtons>() {
        @Override
        public StyleButtons createFromParcel(Parcel in) {
            return new StyleButtons(in);
        }

        @Override
        public StyleButtons[] newArray(int size) {
            return new StyleButtons[size];
        }
    };
}
