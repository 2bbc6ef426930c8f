package com.welvetro.access.model.npr;

/** A favourite title of the user, kept per provider in YFActivity.favoritesList. */
public class FavoriteMovies {
}
