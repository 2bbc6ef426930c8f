/*
 * Wraps one StyleNavigation in a holder that never changes. The reference is final and set once in
 * the constructor, and the getter returns that same object.
 */
package com.welvetro.access.model.style.navigation;

/**
 * One item of the top-navigation row: the style header's navigation entry it shows.
 */
public class ActionModel {

    private final StyleNavigation styleScreen;

    public ActionModel(StyleNavigation styleScreen) {
        this.styleScreen = styleScreen;
    }

    public StyleNavigation getStyleScreen() {
        return styleScreen;
    }
}
