/*
 * A mutable menu entry whose getters turn null fields into "", so callers can compare ids and test
 * emptiness without null checks. The empty constructor leaves every field null until a setter
 * runs.
 */
package com.welvetro.access.model;

/**
 * One side-menu entry of the hospitality and side-navigation homes. strId names the screen it
 * opens: "0" home, "1" search, "2" free access, "3" live TV, "4" apps, "10" guide, "11" profile,
 * "12" podcasts, "Tutorial" tutorials.
 */
public class HeaderItem {

    private String strId;
    private String name;
    /** Icon of the entry (a URL from the style), may be empty. */
    private String icon;

    public HeaderItem() {
    }

    public HeaderItem(String strId, String name, String icon) {
        this.strId = strId;
        this.name = name;
        this.icon = icon;
    }

    public String getStrId() {
        return strId == null ? "" : strId;
    }

    public void setStrId(String strId) {
        this.strId = strId;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon == null ? "" : icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    @Override
    public String toString() {
        // Prints the raw fields, so an unset id or name shows as null; the icon is left out.
        return "HeaderItem{strId='" + strId + "', name='" + name + "'}";
    }
}
