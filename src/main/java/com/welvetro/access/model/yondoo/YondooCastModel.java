/*
 * Gson-filled cast record: person fields kept as text, plus a list of YondooResultModel titles.
 * The text getters pass each field through MasterActivity.checkStringIsNull. The list getter
 * substitutes a new empty list when the key is absent.
 */
package com.welvetro.access.model.yondoo;

import com.google.gson.annotations.SerializedName;
import com.welvetro.access.activities.MasterActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * A cast member: in the movie details (name, character, picture) and, for the cast screen, the
 * person with biography and the titles they appear in.
 */
public class YondooCastModel {

    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("character")
    private String character;
    @SerializedName("profile_path")
    private String profilePath;
    @SerializedName("biography")
    private String biography;
    /**
     * Kept as the raw text from the JSON; no date parsing happens here.
     */
    @SerializedName("birthday")
    private String birthday;
    @SerializedName("place_of_birth")
    private String placeOfBirth;
    @SerializedName("known_for")
    private List<YondooResultModel> knownFor;

    public String getId() {
        return MasterActivity.checkStringIsNull(id);
    }

    public String getName() {
        return MasterActivity.checkStringIsNull(name);
    }

    public String getCharacter() {
        return MasterActivity.checkStringIsNull(character);
    }

    public String getProfilePath() {
        return MasterActivity.checkStringIsNull(profilePath);
    }

    public String getBiography() {
        return MasterActivity.checkStringIsNull(biography);
    }

    public String getBirthday() {
        return MasterActivity.checkStringIsNull(birthday);
    }

    public String getPlaceOfBirth() {
        return MasterActivity.checkStringIsNull(placeOfBirth);
    }

    /**
     * A null list gives a new empty ArrayList on each call, so adding to it changes nothing
     * stored. When the list exists, the stored list itself is returned, and changes made to it
     * persist.
     */
    public List<YondooResultModel> getKnownFor() {
        return knownFor == null ? new ArrayList<>() : knownFor;
    }
}
