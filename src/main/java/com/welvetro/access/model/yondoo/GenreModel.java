/*
 * Gson-filled pair of a genre id and a genre name.
 */
package com.welvetro.access.model.yondoo;

import com.google.gson.annotations.SerializedName;
import com.welvetro.access.activities.MasterActivity;

/** A genre of the on-demand titles: its (TMDb) id and name. */
public class GenreModel {

    @SerializedName("id")
    private Integer id;
    @SerializedName("name")
    private String name;

    /**
     * Returns the boxed Integer as it is, so the result is null when the JSON has no id, and
     * unboxing it into an int would then throw.
     */
    public Integer getId() {
        return id;
    }

    public String getName() {
        return MasterActivity.checkStringIsNull(name);
    }
}
