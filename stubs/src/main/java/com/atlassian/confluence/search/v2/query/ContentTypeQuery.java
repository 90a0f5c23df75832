// Stand-in for Confluence's ContentTypeQuery: content of any of the given types.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.Collection;

public class ContentTypeQuery implements SearchQuery {
    private final Collection<ContentTypeEnum> types;

    public ContentTypeQuery(Collection<ContentTypeEnum> types) {
        this.types = types;
    }

    public boolean matches(ContentEntityObject content) {
        for (ContentTypeEnum type : types) {
            if (type.isTypeOf(content)) return true;
        }
        return false;
    }
}
