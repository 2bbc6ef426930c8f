/*
 * Stand-in for androidx.leanback:leanback-preference's LeanbackPreferenceFragment, which no
 * registry serves. Written from its one caller here (fragment.AllDeviceFragment.PrefFragment):
 * the preference list itself comes from androidx.preference's PreferenceFragment.
 */
package androidx.leanback.preference;

import androidx.preference.PreferenceFragment;

/**
 * Adds nothing to PreferenceFragment, while the library's class lays the list out in its own
 * leanback-styled panel.
 */
@SuppressWarnings("deprecation")
public abstract class LeanbackPreferenceFragment extends PreferenceFragment {
}
