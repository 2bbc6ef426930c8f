/*
 * Gson model of one podcast card. Unlike the other models, its fields carry no Expose annotation.
 * Every getter passes its value through MasterActivity.checkStringIsNull, so none returns null.
 */
package com.welvetro.access.model.podcast;

import com.google.gson.annotations.SerializedName;
import com.welvetro.access.activities.MasterActivity;

/**
 * One podcast card of the hospitality podcasts pane. provider1 and provider2 name the two
 * services it can be opened in ("spotify", "youtube"); their links are spotify_url and
 * youtube_url. The poster is posterCDN + backdropPath.
 */
public class PodcastResultModel {

    @SerializedName("id")
    private String id;
    @SerializedName("title")
    private String title;
    @SerializedName("overview")
    private String overview;
    @SerializedName("service_title")
    private String serviceTitle;
    @SerializedName("provider1")
    private String provider1;
    @SerializedName("provider2")
    private String provider2;
    @SerializedName("poster_cdn")
    private String posterCDN;
    @SerializedName("backdrop_path")
    private String backdropPath;
    @SerializedName("spotify_url")
    private String spotifyUrl;
    @SerializedName("youtube_url")
    private String youtubeUrl;

    public String getId() {
        return MasterActivity.checkStringIsNull(id);
    }

    public String getTitle() {
        return MasterActivity.checkStringIsNull(title);
    }

    public String getOverview() {
        return MasterActivity.checkStringIsNull(overview);
    }

    public String getServiceTitle() {
        return MasterActivity.checkStringIsNull(serviceTitle);
    }

    /**
     * A caller matches this value, or getProvider2, against the service names to choose between
     * getSpotifyUrl and getYoutubeUrl.
     */
    public String getProvider1() {
        return MasterActivity.checkStringIsNull(provider1);
    }

    public String getProvider2() {
        return MasterActivity.checkStringIsNull(provider2);
    }

    /**
     * Joined with getBackdropPath by plain concatenation, so one of the two must supply the
     * separating slash.
     */
    public String getPosterCDN() {
        return MasterActivity.checkStringIsNull(posterCDN);
    }

    public String getBackdropPath() {
        return MasterActivity.checkStringIsNull(backdropPath);
    }

    public String getSpotifyUrl() {
        return MasterActivity.checkStringIsNull(spotifyUrl);
    }

    public String getYoutubeUrl() {
        return MasterActivity.checkStringIsNull(youtubeUrl);
    }
}
