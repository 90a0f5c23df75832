// Stand-in for Confluence's MacroDefinitionReplacer: gives the text that takes a macro's place.
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;

public interface MacroDefinitionReplacer {
    String replace(MacroDefinition macroDefinition) throws XhtmlException;
}
