// Stand-in for Confluence's SiteSearchPermissionsSearchFilter: content the current user may view.
package com.atlassian.confluence.search.v2.searchfilter;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.search.v2.SearchFilter;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.spring.container.ContainerManager;

public class SiteSearchPermissionsSearchFilter implements SearchFilter {
    private static final SiteSearchPermissionsSearchFilter INSTANCE = new SiteSearchPermissionsSearchFilter();

    public static SiteSearchPermissionsSearchFilter getInstance() {
        return INSTANCE;
    }

    /**
     * Checks view groups only; Confluence's filter also drops content in spaces the user can't
     * view.
     */
    public boolean accepts(ContentEntityObject content) {
        PermissionManager permissions = (PermissionManager) ContainerManager.getComponent("permissionManager");
        return permissions.canView(AuthenticatedUserThreadLocal.getUser(), content);
    }
}
