/*
 * Gson fills these fields from the on-demand JSON, and most string getters pass their value
 * through MasterActivity.checkStringIsNull. Release date and genre ids come back raw, and genres
 * turns an empty string into null. The Parcel constructor and writeToParcel must handle the same
 * fields in the same order, and the genre id list is preceded by a presence byte so that a null
 * list stays null after the trip. parentSectionSize is transient and is not parcelled, so a title
 * rebuilt from an intent has it empty until setParentSectionSize is called again.
 */
package com.welvetro.access.model.yondoo;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.welvetro.access.activities.MasterActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * One free-access title: a card of the on-demand rows, a search or voice result, and the movie
 * details. Parcelable, as it travels in intents ("DATA", "searchedMovies").
 */
public class YondooResultModel implements Parcelable {

    @SerializedName("id")
    private String id;
    @SerializedName("provider")
    private String provider;
    @SerializedName("title")
    private String title;
    @SerializedName("service_title")
    private String serviceTitle;
    @SerializedName("overview")
    private String overview;
    @SerializedName("google_package")
    private String googlePackage;
    @SerializedName("amazon_package")
    private String amazonPackage;
    /** Deep link into the provider's app. */
    @SerializedName("video")
    private String video;
    @SerializedName("release_date")
    private String releaseDate;
    @SerializedName("trailer_url")
    private String trailerURL;
    @SerializedName("genre_ids")
    private List<Integer> genreIds;
    /** Genre names the provider gives besides the ids. */
    @SerializedName("genres")
    private String genres;
    @SerializedName("has_favorite")
    private boolean has_favorite;
    @SerializedName("poster_cdn")
    private String posterCDN;
    @SerializedName("poster_path")
    private String posterPath;
    @SerializedName("backdrop_path")
    private String backdropPath;
    @SerializedName("runtime")
    private int runtime;

    /** The whole section list this title was loaded with; set by the screen, not sent. */
    private transient List<YondooServiceModel> parentSectionSize;

    public YondooResultModel() {
    }

    /**
     * Reads in exactly the order writeToParcel writes. A new field must go at the same position in
     * both methods, or every later field is read from the wrong slot.
     */
    protected YondooResultModel(Parcel in) {
        id = in.readString();
        provider = in.readString();
        title = in.readString();
        serviceTitle = in.readString();
        overview = in.readString();
        googlePackage = in.readString();
        amazonPackage = in.readString();
        video = in.readString();
        releaseDate = in.readString();
        trailerURL = in.readString();
        // Presence byte: 1 means a list follows, and 0 leaves genreIds null rather than empty.
        if (in.readByte() == 1) {
            genreIds = new ArrayList<>();
            in.readList(genreIds, Integer.class.getClassLoader());
        }
        genres = in.readString();
        // The boolean travels as one byte, 1 for true.
        has_favorite = in.readByte() == 1;
        posterCDN = in.readString();
        posterPath = in.readString();
        backdropPath = in.readString();
        runtime = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // parentSectionSize is never written, so a copy made from the parcel starts without it.
        dest.writeString(id);
        dest.writeString(provider);
        dest.writeString(title);
        dest.writeString(serviceTitle);
        dest.writeString(overview);
        dest.writeString(googlePackage);
        dest.writeString(amazonPackage);
        dest.writeString(video);
        dest.writeString(releaseDate);
        dest.writeString(trailerURL);
        // A null list writes 0 and nothing else, so the reader sees null again. An empty list
        // writes 1 followed by an empty list, so the reader sees an empty list.
        dest.writeByte((byte) (genreIds == null ? 0 : 1));
        if (genreIds != null) {
            dest.writeList(genreIds);
        }
        dest.writeString(genres);
        dest.writeByte((byte) (has_favorite ? 1 : 0));
        dest.writeString(posterCDN);
        dest.writeString(posterPath);
        dest.writeString(backdropPath);
        dest.writeInt(runtime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The platform uses this to rebuild titles from intents, both one at a time and as arrays such
     * as a list of search results.
     */
    public static final Creator<YondooResultModel> CREATOR = new Creator<YondooResultModel>() {
        @Override
        public YondooResultModel createFromParcel(Parcel in) {
            return new YondooResultModel(in);
        }

        @Override
        public YondooResultModel[] newArray(int size) {
            return new YondooResultModel[size];
        }
    };

    public String getId() {
        return MasterActivity.checkStringIsNull(id);
    }

    public String getProvider() {
        return MasterActivity.checkStringIsNull(provider);
    }

    public String getTitle() {
        return MasterActivity.checkStringIsNull(title);
    }

    public String getServiceTitle() {
        return MasterActivity.checkStringIsNull(serviceTitle);
    }

    public String getOverview() {
        return MasterActivity.checkStringIsNull(overview);
    }

    public String getGooglePackage() {
        return MasterActivity.checkStringIsNull(googlePackage);
    }

    public String getAmazonPackage() {
        return MasterActivity.checkStringIsNull(amazonPackage);
    }

    public String getVideo() {
        return MasterActivity.checkStringIsNull(video);
    }

    /**
     * Unlike the other string getters, this returns the stored value unchanged and may be null.
     */
    public String getReleaseDate() {
        return releaseDate;
    }

    public String getTrailerURL() {
        return MasterActivity.checkStringIsNull(trailerURL);
    }

    /**
     * Null when the JSON had no genre_ids or the parcel carried none, so callers must check before
     * looping.
     */
    public List<Integer> getGenreIds() {
        return genreIds;
    }

    /**
     * Returns null for both a missing and an empty string, so callers only need to test for null.
     */
    public String getGenres() {
        return genres == null || genres.isEmpty() ? null : genres;
    }

    public boolean isHas_favorite() {
        return has_favorite;
    }

    public String getPosterCDN() {
        return MasterActivity.checkStringIsNull(posterCDN);
    }

    public String getPosterPath() {
        return MasterActivity.checkStringIsNull(posterPath);
    }

    public String getBackdropPath() {
        return MasterActivity.checkStringIsNull(backdropPath);
    }

    /** Minutes; 0 when unknown. */
    public int getRuntime() {
        return runtime;
    }

    /**
     * Never null: an unset value reads as a new empty list each time, and anything added to that
     * list is not kept.
     */
    public List<YondooServiceModel> getParentSectionSize() {
        return parentSectionSize == null ? new ArrayList<>() : parentSectionSize;
    }

    /**
     * The list is held by reference, not copied, so later changes to the caller's list show up
     * here.
     */
    public void setParentSectionSize(List<YondooServiceModel> parentSectionSize) {
        this.parentSectionSize = parentSectionSize;
    }
}
