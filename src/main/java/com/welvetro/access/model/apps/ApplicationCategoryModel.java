/*
 * Plain Gson record for one app category; each getter hands its raw field to
 * MasterActivity.checkStringIsNull and returns that result, so every read of a missing key goes
 * through the same helper.
 */
package com.welvetro.access.model.apps;

import com.google.gson.annotations.SerializedName;
import com.welvetro.access.activities.MasterActivity;

/** A category of apps; the screens title its row with name and type joined. */
public class ApplicationCategoryModel {

    @SerializedName("cat_id")
    private String catId;
    @SerializedName("cat_name")
    private String catName;
    @SerializedName("cat_type")
    private String catType;

    public String getCatId() {
        return MasterActivity.checkStringIsNull(catId);
    }

    public String getCatName() {
        return MasterActivity.checkStringIsNull(catName);
    }

    public String getCatType() {
        return MasterActivity.checkStringIsNull(catType);
    }
}
