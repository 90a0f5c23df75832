// Stand-in for Confluence's ContentPropertyManager: text properties kept on the content itself.
package com.atlassian.confluence.core;

public class ContentPropertyManager {
    public String getTextProperty(ContentEntityObject content, String key) {
        return content.getProperties().get(key);
    }

    /** A null value removes the property. */
    public void setTextProperty(ContentEntityObject content, String key, String value) {
        if (value == null) content.getProperties().remove(key);
        else content.getProperties().put(key, value);
    }
}
