// Stand-in for Confluence's LabelSearchResult: a label and how often it is used.
package com.atlassian.confluence.labels.persistence.dao;

import com.atlassian.confluence.labels.Label;

public class LabelSearchResult {
    private final Label label;
    private final int count;

    public LabelSearchResult(Label label, int count) {
        this.label = label;
        this.count = count;
    }

    public Label getLabel() {
        return label;
    }

    public int getCount() {
        return count;
    }
}
