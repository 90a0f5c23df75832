// Stand-in for Confluence's v2 SearchSort: the order of the results.
package com.atlassian.confluence.search.v2;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.Comparator;

public interface SearchSort {
    enum Order { ASCENDING, DESCENDING }

    Comparator<ContentEntityObject> getComparator();
}
