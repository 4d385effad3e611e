/*
 * Keeps recent search queries for the suggestions list. The constructor hands AUTHORITY and MODE
 * to the base class, and the code that saves queries must use the same pair.
 */
package com.dalvolin.blueberry.providers;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Recent product searches, saved by ProductListingActivity through SearchRecentSuggestions.
 */
public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {

    public static final String AUTHORITY = "com.dalvolin.blueberry.providers.SearchSuggestionProvider";
    public static final int MODE = DATABASE_MODE_QUERIES;

    public SearchSuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
