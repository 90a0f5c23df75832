// Stand-in for Confluence's v2 SearchManager: runs a search over the indexed live content in memory.
package com.atlassian.confluence.search.v2;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.ConfluenceIndexManager;
import com.atlassian.confluence.search.v2.lucene.LuceneSearchResults;
import com.atlassian.spring.container.ContainerManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchManager {
    /**
     * Runs over the live content in memory rather than a Lucene index; content is found only after
     * ConfluenceIndexManager.flushQueue has moved it out of the queue.
     */
    public SearchResults search(Search search) throws InvalidSearchException {
        if (search.getQuery() == null) throw new InvalidSearchException("A search needs a query");
        List<AbstractPage> found = new ArrayList<AbstractPage>();
        ConfluenceIndexManager index = (ConfluenceIndexManager) ContainerManager.getComponent("indexManager");
        for (AbstractPage page : ((PageManager) ContainerManager.getComponent("pageManager")).getLiveContent()) {
            if (index.isIndexed(page) && search.getQuery().matches(page) && search.getSearchFilter().accepts(page)) found.add(page);
        }
        Collections.sort(found, search.getSort().getComparator());
        List<SearchResult> results = new ArrayList<SearchResult>();
        for (AbstractPage page : found) results.add(new SearchResult(page));
        return new LuceneSearchResults(search.getResultFilter().filter(results));
    }
}
