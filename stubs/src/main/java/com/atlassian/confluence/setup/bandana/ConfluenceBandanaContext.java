// Stand-in for Confluence's ConfluenceBandanaContext: a space's settings context.
package com.atlassian.confluence.setup.bandana;

import com.atlassian.confluence.spaces.Space;

public class ConfluenceBandanaContext {
    private final String spaceKey;

    public ConfluenceBandanaContext(Space space) {
        this.spaceKey = space.getKey();
    }

    public String getSpaceKey() {
        return spaceKey;
    }
}
