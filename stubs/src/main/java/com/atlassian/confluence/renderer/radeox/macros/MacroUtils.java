// Stand-in for Confluence's MacroUtils: the default Velocity context, with each enabled
// velocity-context-item and, in a request, the request as "req".
package com.atlassian.confluence.renderer.radeox.macros;

import com.atlassian.confluence.plugin.descriptor.VelocityContextItemModuleDescriptor;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.spring.container.ContainerManager;

import java.util.HashMap;
import java.util.Map;

public class MacroUtils {
    /**
     * Holds only the enabled velocity-context-items and, in a request, the request; Confluence's
     * default context carries further objects.
     */
    public static Map defaultVelocityContext() {
        Map<String, Object> context = new HashMap<String, Object>();
        PluginAccessor plugins = (PluginAccessor) ContainerManager.getComponent("pluginAccessor");
        for (VelocityContextItemModuleDescriptor item : plugins.getEnabledModuleDescriptorsByClass(VelocityContextItemModuleDescriptor.class)) {
            context.put(item.getContextKey(), item.getModule());
        }
        if (ServletContextThreadLocal.getRequest() != null) context.put("req", ServletContextThreadLocal.getRequest());
        return context;
    }
}
