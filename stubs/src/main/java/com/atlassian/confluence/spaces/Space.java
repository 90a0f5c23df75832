// Stand-in for Confluence's Space: a key, a name, a home page and the user who made it.
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.pages.Page;

public class Space {
    private final String key;
    private final String name;
    private final String creatorName;
    private Page homePage;

    public Space(String key, String name, String creatorName) {
        this.key = key;
        this.name = name;
        this.creatorName = creatorName;
    }

    public String getKey() { return key; }
    public String getName() { return name; }
    public String getCreatorName() { return creatorName; }
    public Page getHomePage() { return homePage; }
    public void setHomePage(Page homePage) { this.homePage = homePage; }

    public String toString() {
        return key;
    }
}
