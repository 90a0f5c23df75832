// Stand-in for Confluence's ConfluenceIndexManager: saved content waits in a queue and reaches
// searches once the queue is flushed.
package com.atlassian.confluence.search;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class ConfluenceIndexManager {
    private final Set<ContentEntityObject> queue = new LinkedHashSet<ContentEntityObject>();
    private final Set<ContentEntityObject> indexed = new HashSet<ContentEntityObject>();

    public void queue(ContentEntityObject content) {
        queue.add(content);
    }

    public void flushQueue() {
        indexed.addAll(queue);
        queue.clear();
    }

    public boolean isIndexed(ContentEntityObject content) {
        return indexed.contains(content);
    }
}
