// Stand-in for Atlassian's ContainerManager: the host's components by name, each an in-memory
// stand-in.
package com.atlassian.spring.container;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.ConfluenceIndexManager;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.plugin.PluginAccessor;

import java.util.HashMap;
import java.util.Map;

public class ContainerManager {
    /**
     * Each component is made once when this class loads and is shared by every caller, rather than
     * taken from Confluence's Spring context.
     */
    private static final Map<String, Object> COMPONENTS = new HashMap<String, Object>();

    static {
        COMPONENTS.put("pageManager", new PageManager());
        COMPONENTS.put("spaceManager", new SpaceManager());
        COMPONENTS.put("userAccessor", new UserAccessor());
        COMPONENTS.put("permissionManager", new PermissionManager());
        COMPONENTS.put("labelManager", new LabelManager());
        COMPONENTS.put("contentPropertyManager", new ContentPropertyManager());
        COMPONENTS.put("searchManager", new SearchManager());
        COMPONENTS.put("indexManager", new ConfluenceIndexManager());
        COMPONENTS.put("bandanaManager", new BandanaManager());
        COMPONENTS.put("xhtmlContent", new XhtmlContent());
        COMPONENTS.put("pluginAccessor", new PluginAccessor());
        COMPONENTS.put("mailServerManager", new MailServerManager());
        COMPONENTS.put("settingsManager", new SettingsManager());
        COMPONENTS.put("bootstrapManager", new BootstrapManager());
    }

    public static Object getComponent(String name) {
        return COMPONENTS.get(name);
    }
}
