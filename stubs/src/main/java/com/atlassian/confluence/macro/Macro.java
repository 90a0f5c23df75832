// Stand-in for Confluence's Macro: a storage-format macro the renderer runs by name.
package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import java.util.Map;

public interface Macro {
    enum BodyType { NONE, PLAIN_TEXT, RICH_TEXT }

    String execute(Map parameters, String body, ConversionContext conversionContext) throws MacroExecutionException;

    /** A rich-text body is rendered to view before execute gets it. */
    BodyType getBodyType();
}
