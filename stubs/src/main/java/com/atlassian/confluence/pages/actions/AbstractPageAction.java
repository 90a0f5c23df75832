// Stand-in for Confluence's AbstractPageAction: an action on the page named by pageId.
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.spring.container.ContainerManager;

public class AbstractPageAction extends ConfluenceActionSupport {
    private AbstractPage page;

    public void setPageId(long pageId) {
        page = ((PageManager) ContainerManager.getComponent("pageManager")).getAbstractPage(pageId);
    }

    public AbstractPage getPage() {
        return page;
    }

    public void setPage(AbstractPage page) {
        this.page = page;
    }

    public Space getSpace() {
        return page == null ? null : page.getSpace();
    }
}
