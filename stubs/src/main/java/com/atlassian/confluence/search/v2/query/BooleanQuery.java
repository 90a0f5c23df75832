// Stand-in for Confluence's BooleanQuery: every (AND) or any (OR) of its queries.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.Set;

public class BooleanQuery implements SearchQuery {
    private final Set<SearchQuery> queries;
    private final boolean all;

    private BooleanQuery(Set<SearchQuery> queries, boolean all) {
        this.queries = queries;
        this.all = all;
    }

    public static BooleanQuery composeAndQuery(Set<SearchQuery> queries) {
        return new BooleanQuery(queries, true);
    }

    /** An OR of no queries matches nothing. */
    public static BooleanQuery composeOrQuery(Set<SearchQuery> queries) {
        return new BooleanQuery(queries, false);
    }

    public boolean matches(ContentEntityObject content) {
        for (SearchQuery query : queries) {
            if (query.matches(content) != all) return !all;
        }
        return all;
    }
}
