// Stand-in for Confluence's LabelManager: labels on content held in memory.
package com.atlassian.confluence.labels;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.persistence.dao.LabelSearchResult;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.spring.container.ContainerManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LabelManager {
    public void addLabel(ContentEntityObject content, Label label) {
        if (!content.getLabels().contains(label)) content.getLabels().add(label);
    }

    public void removeLabel(ContentEntityObject content, Label label) {
        content.getLabels().remove(label);
    }

    /** Labels on the live content of the space, most used first, at most max of them. */
    public List<LabelSearchResult> getMostPopularLabelsInSpace(String spaceKey, int max) {
        Map<Label, Integer> counts = new LinkedHashMap<Label, Integer>();
        PageManager pages = (PageManager) ContainerManager.getComponent("pageManager");
        for (AbstractPage page : pages.getLiveContent()) {
            if (!page.getSpaceKey().equals(spaceKey)) continue;
            for (Label label : page.getLabels()) {
                Integer count = counts.get(label);
                counts.put(label, count == null ? 1 : count + 1);
            }
        }
        List<LabelSearchResult> results = new ArrayList<LabelSearchResult>();
        for (Map.Entry<Label, Integer> entry : counts.entrySet()) {
            results.add(new LabelSearchResult(entry.getKey(), entry.getValue()));
        }
        Collections.sort(results, new Comparator<LabelSearchResult>() {
            public int compare(LabelSearchResult a, LabelSearchResult b) {
                return b.getCount() - a.getCount();
            }
        });
        return results.size() > max ? results.subList(0, max) : results;
    }
}
