/*
 * Gson target for one section: its string getters pass values through
 * MasterActivity.checkStringIsNull, and its content list reads as a new empty list when absent. A
 * section without blocks therefore yields nothing to iterate. favorites arrives as a string, not a
 * number, so callers must parse it themselves.
 */
package com.welvetro.access.model.yondoo;

import com.google.gson.annotations.SerializedName;
import com.welvetro.access.activities.MasterActivity;

import java.util.ArrayList;
import java.util.List;

/** A section of the on-demand rows: the titles of one provider (service). */
public class YondooServiceModel {

    @SerializedName("title")
    private String title;
    @SerializedName("provider")
    private String provider;
    /** How many of the section's titles are the user's favourites. */
    @SerializedName("favorites")
    private String favorites;
    @SerializedName("shortcut_url")
    private String shortcutUrl;
    @SerializedName("content")
    private List<YondooContentModel> content;

    public String getTitle() {
        return MasterActivity.checkStringIsNull(title);
    }

    public String getProvider() {
        return MasterActivity.checkStringIsNull(provider);
    }

    public String getFavorites() {
        return MasterActivity.checkStringIsNull(favorites);
    }

    public String getShortcutUrl() {
        return MasterActivity.checkStringIsNull(shortcutUrl);
    }

    /**
     * When content is missing, the returned list is thrown away after use, so adding to it does
     * not change the section.
     */
    public List<YondooContentModel> getContent() {
        return content == null ? new ArrayList<>() : content;
    }
}
