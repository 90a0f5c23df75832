// Stand-in for Confluence's InSpaceQuery: content of one space.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.search.v2.SearchQuery;

public class InSpaceQuery implements SearchQuery {
    private final String spaceKey;

    public InSpaceQuery(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    public boolean matches(ContentEntityObject content) {
        return content instanceof AbstractPage && ((AbstractPage) content).getSpaceKey().equals(spaceKey);
    }
}
