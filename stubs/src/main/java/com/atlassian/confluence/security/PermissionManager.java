// Stand-in for Confluence's PermissionManager: members of confluence-administrators administer
// everything, a space's creator administers that space, any signed-in user may create content,
// and content with view restriction groups is seen by their members only.
package com.atlassian.confluence.security;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;

public class PermissionManager {
    public static final String ADMINISTRATORS_GROUP = "confluence-administrators";

    private UserAccessor users() {
        return (UserAccessor) ContainerManager.getComponent("userAccessor");
    }

    public boolean isConfluenceAdministrator(User user) {
        return user != null && users().hasMembership(ADMINISTRATORS_GROUP, user.getName());
    }

    public boolean canAdministerSpace(User user, Space space) {
        return isConfluenceAdministrator(user) || (user != null && user.getName().equals(space.getCreatorName()));
    }

    public boolean canCreate(User user, Space space) {
        return user != null && space != null;
    }

    public boolean canView(User user, ContentEntityObject content) {
        if (content.getViewGroups().isEmpty()) return true;
        for (String group : content.getViewGroups()) {
            if (user != null && users().hasMembership(group, user.getName())) return true;
        }
        return false;
    }
}
