/*
 * Gson target for one content block; its results list reads as a new empty list when the JSON
 * omits it, so callers can loop without a null check.
 */
package com.welvetro.access.model.yondoo;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/** One block of titles inside a section. */
public class YondooContentModel {

    @SerializedName("results")
    private List<YondooResultModel> results;

    public List<YondooResultModel> getResults() {
        return results == null ? new ArrayList<>() : results;
    }
}
