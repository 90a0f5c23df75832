// Stand-in for Atlassian's AbstractModuleDescriptor: one module of a plugin descriptor, with the
// attributes of its element.
package com.atlassian.plugin.descriptors;

import java.util.Map;

public abstract class AbstractModuleDescriptor<T> {
    private String key;
    private Map<String, String> attributes;

    public void init(String key, Map<String, String> attributes) {
        this.key = key;
        this.attributes = attributes;
    }

    public String getKey() {
        return key;
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public Class<?> getModuleClass() throws ClassNotFoundException {
        return Class.forName(getAttribute("class"), true, Thread.currentThread().getContextClassLoader());
    }

    public abstract T getModule();
}
