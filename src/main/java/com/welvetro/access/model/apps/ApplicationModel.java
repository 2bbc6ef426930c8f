/*
 * Gson root of the apps answers, wrapping the defaults list.
 */
package com.welvetro.access.model.apps;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of postApp and postMarketPlace, read by position: postApp has the categories in
 * defaults[1] and the apps in defaults[2]; postMarketPlace has them in defaults[0] and defaults[1].
 */
public class ApplicationModel {

    @SerializedName("defaults")
    private List<ApplicationDefault> defaults;

    public List<ApplicationDefault> getDefaults() {
        // Can be empty, so any read by position needs a size check first; a missing key yields a
        // new list on each call.
        return defaults != null ? defaults : new ArrayList<>();
    }
}
