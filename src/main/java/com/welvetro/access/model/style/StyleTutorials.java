/*
 * Holds seventeen text settings for the tutorials screen, plus the action's message and four
 * preview margins. The settings are a font family, size and colour for each of heading1, heading2,
 * body text and an action label. Gson fills the fields from the JSON keys named in
 * @SerializedName. The Parcel constructor and writeToParcel copy them in one fixed order, and
 * every getter returns its field through MasterActivity.checkStringIsNull. Sizes and margins stay
 * text, so any conversion to numbers happens in the caller.
 */
package com.welvetro.access.model.style;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welvetro.access.activities.MasterActivity;

/**
 * Tutorials screen styling, filled by Gson from the "tutorials" object of the style.
 */
public class StyleTutorials implements Parcelable
{

    /**
     * The four font groups share one pattern: family, size, colour. Each is a separate key, so a
     * JSON object that lacks one key leaves only that field null.
     */
    @SerializedName("heading1_font_family")
    @Expose
    private String heading1FontFamily;
    @SerializedName("heading1_font_size")
    @Expose
    private String heading1FontSize;
    @SerializedName("heading1_font_color")
    @Expose
    private String heading1FontColor;
    @SerializedName("heading2_font_family")
    @Expose
    private String heading2FontFamily;
    @SerializedName("heading2_font_size")
    @Expose
    private String heading2FontSize;
    @SerializedName("heading2_font_color")
    @Expose
    private String heading2FontColor;
    @SerializedName("text_font_family")
    @Expose
    private String textFontFamily;
    @SerializedName("text_font_size")
    @Expose
    private String textFontSize;
    @SerializedName("text_font_color")
    @Expose
    private String textFontColor;
    @SerializedName("action_font_family")
    @Expose
    private String actionFontFamily;
    @SerializedName("action_font_size")
    @Expose
    private String actionFontSize;
    @SerializedName("action_font_color")
    @Expose
    private String actionFontColor;
    /**
     * The text shown for the action, separate from the action's font settings above.
     */
    @SerializedName("action_text_message")
    @Expose
    private String actionTextMessage;
    /**
     * The margin fields keep the snake_case JSON names as Java names, unlike the camelCase fields
     * above. Their getters follow the same naming, so renaming a field means renaming its getter
     * too.
     */
    @SerializedName("preview_left_margin")
    @Expose
    private String preview_left_margin;
    @SerializedName("preview_right_margin")
    @Expose
    private String preview_right_margin;
    @SerializedName("preview_top_margin")
    @Expose
    private String preview_top_margin;
    @SerializedName("preview_bottom_margin")
    @Expose
    private String preview_bottom_margin;

    /**
     * Reads the fields in exactly the order writeToParcel writes them, because a parcel holds only
     * values, not names.
     */
    protected StyleTutorials(Parcel in) {
        // Seventeen reads, one per field, in the same order as the seventeen writes in
        // writeToParcel. Leaving a read out or adding one shifts every later field onto its
        // neighbour's value. For example, without the heading1FontSize read below,
        // heading1FontColor would receive the stored font size.
        heading1FontFamily = (String) in.readValue(String.class.getClassLoader());
        heading1FontSize = (String) in.readValue(String.class.getClassLoader());
        heading1FontColor = (String) in.readValue(String.class.getClassLoader());
        heading2FontFamily = (String) in.readValue(String.class.getClassLoader());
        heading2FontSize = (String) in.readValue(String.class.getClassLoader());
        heading2FontColor = (String) in.readValue(String.class.getClassLoader());
        textFontFamily = (String) in.readValue(String.class.getClassLoader());
        textFontSize = (String) in.readValue(String.class.getClassLoader());
        textFontColor = (String) in.readValue(String.class.getClassLoader());
        actionFontFamily = (String) in.readValue(String.class.getClassLoader());
        actionFontSize = (String) in.readValue(String.class.getClassLoader());
        actionFontColor = (String) in.readValue(String.class.getClassLoader());
        actionTextMessage = (String) in.readValue(String.class.getClassLoader());
        // The margins come last in both directions, so a new field appended after them must also
        // be appended at the end of writeToParcel.
        preview_left_margin = (String) in.readValue(String.class.getClassLoader());
        preview_right_margin = (String) in.readValue(String.class.getClassLoader());
        preview_top_margin = (String) in.readValue(String.class.getClassLoader());
        preview_bottom_margin = (String) in.readValue(String.class.getClassLoader());
    }

    public StyleTutorials() {
    }

    /**
     * Getters only read. No method sets a field after construction, so values come from Gson or
     * from the parcel alone.
     */
    public String getHeading1FontFamily() {
        return MasterActivity.checkStringIsNull(heading1FontFamily);
    }

    public String getHeading1FontSize() {
        return MasterActivity.checkStringIsNull(heading1FontSize);
    }

    public String getHeading1FontColor() {
        return MasterActivity.checkStringIsNull(heading1FontColor);
    }

    public String getHeading2FontFamily() {
        return MasterActivity.checkStringIsNull(heading2FontFamily);
    }

    public String getHeading2FontSize() {
        return MasterActivity.checkStringIsNull(heading2FontSize);
    }

    public String getHeading2FontColor() {
        return MasterActivity.checkStringIsNull(heading2FontColor);
    }

    public String getTextFontFamily() {
        return MasterActivity.checkStringIsNull(textFontFamily);
    }

    public String getTextFontSize() {
        return MasterActivity.checkStringIsNull(textFontSize);
    }

    public String getTextFontColor() {
        return MasterActivity.checkStringIsNull(textFontColor);
    }

    public String getActionFontFamily() {
        return MasterActivity.checkStringIsNull(actionFontFamily);
    }

    public String getActionFontSize() {
        return MasterActivity.checkStringIsNull(actionFontSize);
    }

    public String getActionFontColor() {
        return MasterActivity.checkStringIsNull(actionFontColor);
    }

    public String getActionTextMessage() {
        return MasterActivity.checkStringIsNull(actionTextMessage);
    }

    /**
     * The margin getters return the text as stored; no unit is parsed or removed.
     */
    public String getPreview_left_margin() {
        return MasterActivity.checkStringIsNull(preview_left_margin);
    }

    public String getPreview_right_margin() {
        return MasterActivity.checkStringIsNull(preview_right_margin);
    }

    public String getPreview_top_margin() {
        return MasterActivity.checkStringIsNull(preview_top_margin);
    }

    public String getPreview_bottom_margin() {
        return MasterActivity.checkStringIsNull(preview_bottom_margin);
    }


    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue stores a type tag before each string and accepts null, so fields that Gson
        // left null survive the round trip as null.
        dest.writeValue(heading1FontFamily);
        dest.writeValue(heading1FontSize);
        dest.writeValue(heading1FontColor);
        dest.writeValue(heading2FontFamily);
        dest.writeValue(heading2FontSize);
        dest.writeValue(heading2FontColor);
        dest.writeValue(textFontFamily);
        dest.writeValue(textFontSize);
        dest.writeValue(textFontColor);
        dest.writeValue(actionFontFamily);
        dest.writeValue(actionFontSize);
        dest.writeValue(actionFontColor);
        dest.writeValue(actionTextMessage);
        dest.writeValue(preview_left_margin);
        dest.writeValue(preview_right_margin);
        dest.writeValue(preview_top_margin);
        dest.writeValue(preview_bottom_margin);
    }

    public static final Parcelable.Creator<StyleTutorials> CREATOR = new Parcelable.Creator<StyleTutorials>() {
        @Override
        public StyleTutorials createFromParcel(Parcel in) {
            return new StyleTutorials(in);
        }

        @Override
        public StyleTutorials[] newArray(int size) {
            return new StyleTutorials[size];
        }
    };
}
