// Stand-in for Confluence's ModifiedSort: by last modification date.
package com.atlassian.confluence.search.v2.sort;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.search.v2.SearchSort;

import java.util.Comparator;

public class ModifiedSort implements SearchSort {
    private final Order order;

    public ModifiedSort(Order order) {
        this.order = order;
    }

    public Comparator<ContentEntityObject> getComparator() {
        return new Comparator<ContentEntityObject>() {
            public int compare(ContentEntityObject a, ContentEntityObject b) {
                int result = a.getLastModificationDate().compareTo(b.getLastModificationDate());
                return order == Order.ASCENDING ? result : -result;
            }
        };
    }
}
