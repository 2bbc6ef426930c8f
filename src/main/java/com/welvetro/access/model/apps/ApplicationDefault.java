/*
 * Holds the lists that one element of the apps answer may carry; the null-guarded getters let
 * callers loop over either list without checking which kind of element they hold.
 */
package com.welvetro.access.model.apps;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One element of ApplicationModel's "defaults": the answers carry the categories in one element
 * and the apps in another, so the list this element lacks is empty.
 */
public class ApplicationDefault {

    @SerializedName("categories")
    private List<ApplicationCategoryModel> categories;
    @SerializedName("apps")
    private List<ApplicationAppModel> apps;

    public List<ApplicationCategoryModel> getCategories() {
        // When the key was missing, each call returns a new empty list, so anything added to it is
        // lost.
        return categories != null ? categories : new ArrayList<>();
    }

    public List<ApplicationAppModel> getApps() {
        return apps != null ? apps : new ArrayList<>();
    }
}
