// Stand-in for Confluence's v2 SearchResult: one piece of content that a search found.
package com.atlassian.confluence.search.v2;

import com.atlassian.confluence.pages.AbstractPage;

import java.util.Date;

public class SearchResult {
    private final AbstractPage page;

    public SearchResult(AbstractPage page) {
        this.page = page;
    }

    public Date getCreationDate() { return page.getCreationDate(); }
    public String getSpaceKey() { return page.getSpaceKey(); }
    public String getDisplayTitle() { return page.getTitle(); }
}
