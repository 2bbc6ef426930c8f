/*
 * Holds one channel's id, number, title and stream URI as Gson reads them, and carries them across
 * Android parcels. Unlike the style classes, it uses readString/writeString, which store a
 * length-prefixed string and still accept null. The constructor and writeToParcel must keep the
 * order channelId, channelNum, title, uri.
 */
package com.welvetro.access.model.subscription;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.welvetro.access.activities.MasterActivity;

/**
 * One preview channel of the subscription landing ("defaults[].channels[]"): its id and number as
 * text, its title and the stream it plays. Handed to the full-screen player as the Parcelable
 * extra "MOVIE" (mode 4).
 */
public class SubscriptionChannel implements Parcelable {

    @SerializedName("channel_id")
    @Expose
    private String channelId;
    @SerializedName("channel_num")
    @Expose
    private String channelNum;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("uri")
    @Expose
    private String uri;

    public SubscriptionChannel() {
    }

    /**
     * readString gives back null for a string written as null, so a JSON key that was missing
     * stays null after unparcelling. The getter then passes it through checkStringIsNull.
     */
    protected SubscriptionChannel(Parcel in) {
        channelId = in.readString();
        channelNum = in.readString();
        title = in.readString();
        uri = in.readString();
    }

    /** Numeric text (callers parse it as an int). */
    public String getChannel_id() {
        return MasterActivity.checkStringIsNull(channelId);
    }

    /**
     * Returned as text and not converted here, so a value such as "007" keeps its leading zeros.
     */
    public String getChannel_num() {
        return MasterActivity.checkStringIsNull(channelNum);
    }

    public String getTitle() {
        return MasterActivity.checkStringIsNull(title);
    }

    public String getUri() {
        return MasterActivity.checkStringIsNull(uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must mirror the four reads in the Parcel constructor. A parcel has no field names, so a
        // reordering here would swap, for example, title and uri on the receiving side.
        dest.writeString(channelId);
        dest.writeString(channelNum);
        dest.writeString(title);
        dest.writeString(uri);
    }

    public static final Creator<SubscriptionChannel> CREATOR = new Creator<SubscriptionChannel>() {
        @Override
        public SubscriptionChannel createFromParcel(Parcel in) {
            return new SubscriptionChannel(in);
        }

        @Override
        public SubscriptionChannel[] newArray(int size) {
            return new SubscriptionChannel[size];
        }
    };
}
