// Stand-in for Confluence's VelocityContextItemModuleDescriptor: an object that every Velocity
// context holds under its context-key.
package com.atlassian.confluence.plugin.descriptor;

import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;

public class VelocityContextItemModuleDescriptor extends AbstractModuleDescriptor<Object> {
    private Object module;

    public String getContextKey() {
        return getAttribute("context-key");
    }

    public Object getModule() {
        try {
            if (module == null) module = getModuleClass().newInstance();
            return module;
        } catch (Exception ex) {
            throw new IllegalStateException("Can't create velocity context item " + getKey(), ex);
        }
    }
}
