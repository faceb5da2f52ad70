/*
 * Backs the recent-search suggestions that SearchActivity saves each query into.
 */
package com.valrebex;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestProvider extends SearchRecentSuggestionsProvider {

	public SearchSuggestProvider() {
		super();
		setupSuggestions("com.valrebex.SuggestionProvider", DATABASE_MODE_QUERIES);
	}

}
