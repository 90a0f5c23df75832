// Stand-in for Confluence's LabelQuery: content that carries a label.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.search.v2.SearchQuery;

public class LabelQuery implements SearchQuery {
    private final Label label;

    public LabelQuery(String labelName) {
        this.label = new Label(labelName);
    }

    public boolean matches(ContentEntityObject content) {
        return content.getLabels().contains(label);
    }
}
