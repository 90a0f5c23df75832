// Stand-in for Confluence's v2 ResultFilter: cuts the sorted results.
package com.atlassian.confluence.search.v2;

import java.util.List;

public interface ResultFilter {
    List<SearchResult> filter(List<SearchResult> results);
}
