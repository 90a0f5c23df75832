// Stand-in for Confluence's SubsetResultFilter: keeps the first results only.
package com.atlassian.confluence.search.v2.filter;

import com.atlassian.confluence.search.v2.ResultFilter;
import com.atlassian.confluence.search.v2.SearchResult;

import java.util.List;

public class SubsetResultFilter implements ResultFilter {
    private final int maxResults;

    public SubsetResultFilter(int maxResults) {
        this.maxResults = maxResults;
    }

    public List<SearchResult> filter(List<SearchResult> results) {
        return results.size() > maxResults ? results.subList(0, maxResults) : results;
    }
}
