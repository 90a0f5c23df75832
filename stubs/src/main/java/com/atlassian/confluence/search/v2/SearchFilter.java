// Stand-in for Confluence's v2 SearchFilter: leaves out content a search may not return.
package com.atlassian.confluence.search.v2;

import com.atlassian.confluence.core.ContentEntityObject;

public interface SearchFilter {
    boolean accepts(ContentEntityObject content);
}
