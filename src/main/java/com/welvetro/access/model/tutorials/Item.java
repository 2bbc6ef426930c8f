/*
 * Gson-filled tutorial card with five text fields and read-only getters, each passing its field
 * through MasterActivity.checkStringIsNull. Unlike the style classes it implements neither
 * Parcelable nor Serializable, so an Item cannot be put into an Intent as is.
 */
package com.welvetro.access.model.tutorials;

import com.google.gson.annotations.SerializedName;
import com.welvetro.access.activities.MasterActivity;

/** A tutorial card: poster, title, subtitle and the video played in the preview. */
public class Item {

    @SerializedName("title")
    private String title;
    @SerializedName("subtitle")
    private String subtitle;
    @SerializedName("poster")
    private String poster;
    /**
     * Held as text; nothing here checks or loads the video it names.
     */
    @SerializedName("video")
    private String video;
    /** Row the card is shown in. */
    @SerializedName("category")
    private String category;

    public String getTitle() {
        return MasterActivity.checkStringIsNull(title);
    }

    public String getSubtitle() {
        return MasterActivity.checkStringIsNull(subtitle);
    }

    public String getPoster() {
        return MasterActivity.checkStringIsNull(poster);
    }

    public String getVideo() {
        return MasterActivity.checkStringIsNull(video);
    }

    public String getCategory() {
        return MasterActivity.checkStringIsNull(category);
    }
}
