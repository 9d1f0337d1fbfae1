/*
 * Provides recent search suggestions by saving each query, plus an optional second line, under a
 * fixed content authority.
 */
package net.brivonor.dial.providers;

import android.content.SearchRecentSuggestionsProvider;

public class OiiSearchSuggestionProvider extends SearchRecentSuggestionsProvider {

    public final static String AUTHORITY = "net.brivonor.dial.providers.OiiSearchSuggestionProvider";
    public final static int MODE = DATABASE_MODE_QUERIES | DATABASE_MODE_2LINES;

    public OiiSearchSuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
