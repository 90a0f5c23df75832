// Stand-in for Confluence's ConfluenceActionSupport: xwork's ActionSupport with the current
// user's time zone.
package com.atlassian.confluence.core;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.spring.container.ContainerManager;
import com.opensymphony.xwork.ActionSupport;

import java.util.Arrays;

public class ConfluenceActionSupport extends ActionSupport {
    public TimeZone getTimeZone() {
        UserAccessor users = (UserAccessor) ContainerManager.getComponent("userAccessor");
        return users.getUserTimeZone(AuthenticatedUserThreadLocal.getUser());
    }

    /** The key is looked up in the i18n resources; the arguments fill its placeholders. */
    public void addActionError(String key, Object[] args) {
        addActionError(getText(key, Arrays.asList(args)));
    }
}
