// Stand-in for Confluence's v2 SearchQuery: here a query tests content held in memory.
package com.atlassian.confluence.search.v2;

import com.atlassian.confluence.core.ContentEntityObject;

public interface SearchQuery {
    boolean matches(ContentEntityObject content);
}
