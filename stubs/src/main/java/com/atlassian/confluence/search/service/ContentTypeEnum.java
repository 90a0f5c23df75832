// Stand-in for Confluence's ContentTypeEnum: the kinds of content a search can ask for.
package com.atlassian.confluence.search.service;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;

public enum ContentTypeEnum {
    PAGE(Page.class), BLOG(BlogPost.class);

    private final Class<? extends ContentEntityObject> type;

    ContentTypeEnum(Class<? extends ContentEntityObject> type) {
        this.type = type;
    }

    public boolean isTypeOf(ContentEntityObject content) {
        return type.isInstance(content);
    }
}
