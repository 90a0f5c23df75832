// Stand-in for Confluence's AbstractSpaceAction: an action on the space named by key.
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.spring.container.ContainerManager;

public class AbstractSpaceAction extends ConfluenceActionSupport {
    private String key;

    public void setKey(String key) {
        this.key = key;
    }

    public String getSpaceKey() {
        return key;
    }

    public Space getSpace() {
        return ((SpaceManager) ContainerManager.getComponent("spaceManager")).getSpace(key);
    }
}
