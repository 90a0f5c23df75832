// Stand-in for Confluence's LuceneSearchResults: a list of results.
package com.atlassian.confluence.search.v2.lucene;

import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.SearchResults;

import java.util.ArrayList;
import java.util.List;

public class LuceneSearchResults implements SearchResults {
    public static final LuceneSearchResults EMPTY_RESULTS = new LuceneSearchResults(new ArrayList<SearchResult>());

    private final List<SearchResult> results;

    public LuceneSearchResults(List<SearchResult> results) {
        this.results = results;
    }

    public List<SearchResult> getAll() {
        return results;
    }
}
