/*
 * Carries five text settings of the video player overlay: an active flag, a display flag, and the
 * font family, text colour and font size. Gson fills them from JSON. The Parcel constructor and
 * writeToParcel copy them in the order active, display, fontFamily, textColor, fontSize. The
 * getters return each field through MasterActivity.checkStringIsNull.
 */
package com.welvetro.access.model.style;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welvetro.access.activities.MasterActivity;

/**
 * Player overlay styling, filled by Gson from the "video_player" object of the style.
 * active "1" turns the styled catch-up controller strip on; display is "true" or "false".
 */
public class StyleVideoPlayer implements Parcelable
{

    /**
     * Held as text even though it acts as a flag; nothing in this class turns it into a boolean,
     * so callers compare the string themselves.
     */
    @SerializedName("active")
    @Expose
    private String active;
    /**
     * Kept separate from active; this class enforces no link between the two flags.
     */
    @SerializedName("display")
    @Expose
    private String display;
    @SerializedName("font_family")
    @Expose
    private String fontFamily;
    @SerializedName("text_color")
    @Expose
    private String textColor;
    @SerializedName("font_size")
    @Expose
    private String fontSize;

    /**
     * Reads the fields in exactly the order writeToParcel writes them, because a parcel holds only
     * values, not names.
     */
    protected StyleVideoPlayer(Parcel in) {
        // Reads must follow the write order in writeToParcel exactly. All values are Strings, so a
        // misordered read fails no cast and only swaps values.
        active = (String) in.readValue(String.class.getClassLoader());
        display = (String) in.readValue(String.class.getClassLoader());
        fontFamily = (String) in.readValue(String.class.getClassLoader());
        textColor = (String) in.readValue(String.class.getClassLoader());
        fontSize = (String) in.readValue(String.class.getClassLoader());
    }

    public StyleVideoPlayer() {
    }

    public String getActive() {
        return MasterActivity.checkStringIsNull(active);
    }

    public String getDisplay() {
        return MasterActivity.checkStringIsNull(display);
    }

    public String getFontFamily() {
        return MasterActivity.checkStringIsNull(fontFamily);
    }

    public String getTextColor() {
        return MasterActivity.checkStringIsNull(textColor);
    }

    public String getFontSize() {
        return MasterActivity.checkStringIsNull(fontSize);
    }


    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the constructor. writeValue handles null entries, so keys missing from the
        // JSON need no special case.
        dest.writeValue(active);
        dest.writeValue(display);
        dest.writeValue(fontFamily);
        dest.writeValue(textColor);
        dest.writeValue(fontSize);
    }

    public static final Parcelable.Creator<StyleVideoPlayer> CREATOR = new Parcelable.Creator<StyleVideoPlayer>() {
        @Override
        public StyleVideoPlayer createFromParcel(Parcel in) {
            return new StyleVideoPlayer(in);
        }

        @Override
        public StyleVideoPlayer[] newArray(int size) {
            return new StyleVideoPlayer[size];
        }
    };
}
