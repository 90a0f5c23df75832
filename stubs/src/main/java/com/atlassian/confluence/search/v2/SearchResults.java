// Stand-in for Confluence's v2 SearchResults.
package com.atlassian.confluence.search.v2;

import java.util.List;

public interface SearchResults {
    List<SearchResult> getAll();
}
