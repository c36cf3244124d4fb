package com.bridato.syncdrive.android.ui.nab.provider;

import android.content.Context;
import android.content.SearchRecentSuggestionsProvider;
import android.provider.SearchRecentSuggestions;

/**
 * Recent contact searches, offered as suggestions by the contacts search.
 */
public class ContactsSearchSuggestionsProvider extends SearchRecentSuggestionsProvider {

    public static final String AUTHORITY = "com.vcast.mediamanager.nab.ContactsSearchSuggestionsProvider";
    public static final int MODE = DATABASE_MODE_QUERIES;

    public ContactsSearchSuggestionsProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }

    /** Remembers a search the user ran. */
    public static void save(Context context, String query) {
        new SearchRecentSuggestions(context, AUTHORITY, MODE).saveRecentQuery(query, null);
    }
}
