/*
 * Gson record of the favourites answer: a list of entries whose only field, the app id, is read
 * through MasterActivity.checkStringIsNull.
 */
package com.welvetro.access.model.apps;

import com.google.gson.annotations.SerializedName;
import com.welvetro.access.activities.MasterActivity;

import java.util.List;

/** Answer of fetchFavoriteApps: the user's favourite apps, in the user's order; the list may be null. */
public class FavoriteAppsModel {

    @SerializedName("favorites")
    private List<Favorite> favorites;

    public List<Favorite> getFavorites() {
        // No null guard here, unlike the list getters of the other answers, so callers must check
        // for null before looping.
        return favorites;
    }

    public static class Favorite {
        @SerializedName("app_id")
        private String appId;

        public String getAppId() {
            return MasterActivity.checkStringIsNull(appId);
        }
    }
}
