/*
 * Holds ten program guide style strings in three groups (channel, event and time bar) as Gson
 * parses them, and parcels them in one fixed order. The Parcel constructor and writeToParcel walk
 * the same ten fields in the same sequence. Each getter passes its field through
 * MasterActivity.checkStringIsNull, leaving sizes such as "24px" as text for callers to convert.
 */
package com.welvetro.access.model.style;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welvetro.access.activities.MasterActivity;

/**
 * Program guide styling (channel column, event cells, time bar), filled by Gson from the
 * "programguide" object of the style. Font sizes look like "24px".
 */
public class StyleProgramguide implements Parcelable
{

    @SerializedName("channel_font_family")
    @Expose
    private String channelFontFamily;
    @SerializedName("channel_font_size_small")
    @Expose
    private String channelFontSizeSmall;
    @SerializedName("channel_font_size_large")
    @Expose
    private String channelFontSizeLarge;
    @SerializedName("channel_text_color")
    @Expose
    private String channelTextColor;
    @SerializedName("event_font_family")
    @Expose
    private String eventFontFamily;
    @SerializedName("event_font_size_small")
    @Expose
    private String eventFontSizeSmall;
    @SerializedName("event_font_size_large")
    @Expose
    private String eventFontSizeLarge;
    @SerializedName("event_text_color")
    @Expose
    private String eventTextColor;
    @SerializedName("timebar_font_family")
    @Expose
    private String timebarFontFamily;
    @SerializedName("timebar_text_color")
    @Expose
    private String timebarTextColor;

    /**
     * Reads the fields in exactly the order writeToParcel writes them, because a parcel holds only
     * values, not names.
     */
    protected StyleProgramguide(Parcel in) {
        // Ten reads match ten writes one for one. If the eventFontFamily read were dropped, no
        // error would occur: eventFontSizeSmall would receive the family name, each later field
        // would get the value meant for the one before it, and timebarTextColor would end up
        // holding the time bar font family.
        channelFontFamily = (String) in.readValue(String.class.getClassLoader());
        channelFontSizeSmall = (String) in.readValue(String.class.getClassLoader());
        channelFontSizeLarge = (String) in.readValue(String.class.getClassLoader());
        channelTextColor = (String) in.readValue(String.class.getClassLoader());
        eventFontFamily = (String) in.readValue(String.class.getClassLoader());
        eventFontSizeSmall = (String) in.readValue(String.class.getClassLoader());
        eventFontSizeLarge = (String) in.readValue(String.class.getClassLoader());
        eventTextColor = (String) in.readValue(String.class.getClassLoader());
        timebarFontFamily = (String) in.readValue(String.class.getClassLoader());
        timebarTextColor = (String) in.readValue(String.class.getClassLoader());
    }

    public StyleProgramguide() {
    }

    public String getChannelFontFamily() {
        return MasterActivity.checkStringIsNull(channelFontFamily);
    }

    /**
     * Nothing here chooses between the small and large size; each getter returns its own string,
     * such as "24px", and callers pick one and convert it.
     */
    public String getChannelFontSizeSmall() {
        return MasterActivity.checkStringIsNull(channelFontSizeSmall);
    }

    public String getChannelFontSizeLarge() {
        return MasterActivity.checkStringIsNull(channelFontSizeLarge);
    }

    public String getChannelTextColor() {
        return MasterActivity.checkStringIsNull(channelTextColor);
    }

    public String getEventFontFamily() {
        return MasterActivity.checkStringIsNull(eventFontFamily);
    }

    public String getEventFontSizeSmall() {
        return MasterActivity.checkStringIsNull(eventFontSizeSmall);
    }

    public String getEventFontSizeLarge() {
        return MasterActivity.checkStringIsNull(eventFontSizeLarge);
    }

    public String getEventTextColor() {
        return MasterActivity.checkStringIsNull(eventTextColor);
    }

    /**
     * The time bar has only a font family and a text color; no size is parsed or parcelled for it.
     */
    public String getTimebarFontFamily() {
        return MasterActivity.checkStringIsNull(timebarFontFamily);
    }

    public String getTimebarTextColor() {
        return MasterActivity.checkStringIsNull(timebarTextColor);
    }


    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel layout is the channel fields, then the event fields, then the time bar
        // fields. New fields are best appended after timebarTextColor in both places so the
        // existing ten keep their positions.
        dest.writeValue(channelFontFamily);
        dest.writeValue(channelFontSizeSmall);
        dest.writeValue(channelFontSizeLarge);
        dest.writeValue(channelTextColor);
        dest.writeValue(eventFontFamily);
        dest.writeValue(eventFontSizeSmall);
        dest.writeValue(eventFontSizeLarge);
        dest.writeValue(eventTextColor);
        dest.writeValue(timebarFontFamily);
        dest.writeValue(timebarTextColor);
    }

    /**
     * Android looks up this public static CREATOR by name; newArray only allocates an array of
     * nulls.
     */
    public static final Parcelable.Creator<StyleProgramguide> CREATOR = new Parcelable.Creator<StyleProgramguide>() {
        @Override
        public StyleProgramguide createFromParcel(Parcel in) {
            return new StyleProgramguide(in);
        }

        @Override
        public StyleProgramguide[] newArray(int size) {
            return new StyleProgramguide[size];
        }
    };
}
