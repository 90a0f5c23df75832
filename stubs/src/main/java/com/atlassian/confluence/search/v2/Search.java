// Stand-in for Confluence's v2 Search: a query with its sort and filters.
package com.atlassian.confluence.search.v2;

public class Search {
    private final SearchQuery query;
    private final SearchSort sort;
    private final SearchFilter searchFilter;
    private final ResultFilter resultFilter;

    public Search(SearchQuery query, SearchSort sort, SearchFilter searchFilter, ResultFilter resultFilter) {
        this.query = query;
        this.sort = sort;
        this.searchFilter = searchFilter;
        this.resultFilter = resultFilter;
    }

    public SearchQuery getQuery() { return query; }
    public SearchSort getSort() { return sort; }
    public SearchFilter getSearchFilter() { return searchFilter; }
    public ResultFilter getResultFilter() { return resultFilter; }
}
