/*
 * Maps each home layout to two lookup keys and offers reverse lookups. Both lookups trim the
 * input, compare case-insensitively and return null when no constant matches.
 */
package com.welvetro.access.model;

/**
 * The three home layouts a franchise can run: the top-navigation home, the side-navigation home
 * and the hospitality home. name is the provisioning's "franchise" value; skinLayout is the
 * style skins' "skin_layout" value of that layout (also stamped as "DevSkinType" by the home).
 */
public enum Franchise {
    WELVETRO("welvetro", "1"),
    SNAVIGATION("snavigation", "2"),
    HOSPITALITY("hospitality", "3");

    public final String franchiseName;
    public final String skinLayout;

    Franchise(String franchiseName, String skinLayout) {
        this.franchiseName = franchiseName;
        this.skinLayout = skinLayout;
    }

    /** The layout with this skin_layout value, or null. */
    public static Franchise fromSkinLayout(String skinLayout) {
        for (Franchise franchise : values()) {
            // A null value is turned into "", which matches no constant, so the result is null; "
            // 3 " matches HOSPITALITY.
            if (franchise.skinLayout.equalsIgnoreCase(skinLayout == null ? "" : skinLayout.trim())) {
                return franchise;
            }
        }
        return null;
    }

    /** The layout of this provisioning franchise name, or null. */
    public static Franchise fromName(String franchiseName) {
        for (Franchise franchise : values()) {
            // The same rule applies to names: " Hospitality" matches HOSPITALITY, and null or an
            // unknown name gives null.
            if (franchise.franchiseName.equalsIgnoreCase(franchiseName == null ? "" : franchiseName.trim())) {
                return franchise;
            }
        }
        return null;
    }
}
