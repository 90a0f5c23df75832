// Stand-in for Atlassian's PluginAccessor: the module descriptors the host has enabled.
package com.atlassian.plugin;

import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;

import java.util.ArrayList;
import java.util.List;

public class PluginAccessor {
    private final List<AbstractModuleDescriptor> descriptors = new ArrayList<AbstractModuleDescriptor>();

    public void addModuleDescriptor(AbstractModuleDescriptor descriptor) {
        descriptors.add(descriptor);
    }

    /**
     * Every added descriptor counts as enabled; nothing here disables one.
     */
    public <D> List<D> getEnabledModuleDescriptorsByClass(Class<D> type) {
        List<D> found = new ArrayList<D>();
        for (AbstractModuleDescriptor descriptor : descriptors) {
            if (type.isInstance(descriptor)) found.add(type.cast(descriptor));
        }
        return found;
    }
}
