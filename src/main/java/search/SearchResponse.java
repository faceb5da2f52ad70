/*
 * Plain holder whose entries list starts empty rather than null.
 */
package search;

import java.util.ArrayList;
import java.util.List;

/**
 * The feeds a feed search found, in the order the server ranked them.
 */
public class SearchResponse {
	public List<SearchEntry> entries = new ArrayList<SearchEntry>();
}
