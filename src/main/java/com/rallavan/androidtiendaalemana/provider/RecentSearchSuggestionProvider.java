/*
 * Stores recent search queries for the search suggestion framework under its own authority;
 * DATABASE_MODE_QUERIES saves only the query text, with no second description line.
 */
package com.rallavan.androidtiendaalemana.provider;

import android.content.SearchRecentSuggestionsProvider;

public class RecentSearchSuggestionProvider extends SearchRecentSuggestionsProvider {
    public static final int MODE = DATABASE_MODE_QUERIES;

    public RecentSearchSuggestionProvider() {
        setupSuggestions("com.rallavan.androidtiendaalemana.provider.suggestion", MODE);
    }
}
