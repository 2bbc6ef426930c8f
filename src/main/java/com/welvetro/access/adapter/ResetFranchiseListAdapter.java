/*
 * Shows locations with the same rows and colours as LocationAdapter, but reads the provisioning
 * styles from stored preferences once, at construction, instead of taking them as a parameter.
 */
package com.welvetro.access.adapter;

import android.content.Context;

import com.welvetro.access.model.provisioning.InitIdItem;
import com.welvetro.access.preference.AppPreferences;

import java.util.List;

/** The location list of the reset-franchise screen: the zip screen's list, styled by the saved provision. */
public class ResetFranchiseListAdapter extends LocationAdapter {

    public ResetFranchiseListAdapter(Context context, List<InitIdItem> locations) {
        super(context, locations, AppPreferences.loadProvision(context));
    }
}
