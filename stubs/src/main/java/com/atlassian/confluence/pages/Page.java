// Stand-in for Confluence's Page: a page with its parent in the page tree.
package com.atlassian.confluence.pages;

public class Page extends AbstractPage {
    private Page parent;

    public Page getParent() { return parent; }
    public void setParent(Page parent) { this.parent = parent; }
}
