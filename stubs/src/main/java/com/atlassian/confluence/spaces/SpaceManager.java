// Stand-in for Confluence's SpaceManager: spaces held in memory.
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.spring.container.ContainerManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SpaceManager {
    /**
     * Spaces live only in this map and vanish when the JVM exits; Confluence stores them in its
     * database.
     */
    private final Map<String, Space> spaces = new LinkedHashMap<String, Space>();

    /** A new space with its home page, "NAME Home", made by the given user. */
    public Space createSpace(String key, String name, String creatorName) {
        Space space = new Space(key, name, creatorName);
        Page home = new Page();
        home.setSpace(space);
        home.setTitle(name + " Home");
        home.setCreatorName(creatorName);
        ((PageManager) ContainerManager.getComponent("pageManager")).saveContentEntity(home);
        space.setHomePage(home);
        spaces.put(key, space);
        return space;
    }

    public Space getSpace(String key) {
        return key == null ? null : spaces.get(key);
    }

    public List<Space> getAllSpaces() {
        return new ArrayList<Space>(spaces.values());
    }
}
