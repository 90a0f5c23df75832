// Stand-in for Confluence's MacroDefinition: a macro read from or written to storage format;
// equal by name, parameters and body.
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.definition.RichTextMacroBody;

import java.util.HashMap;
import java.util.Map;

public class MacroDefinition {
    private final String name;
    private final RichTextMacroBody body;
    private final String defaultParameterValue;
    private final Map<String, String> parameters;

    public MacroDefinition(String name, RichTextMacroBody body, String defaultParameterValue, Map<String, String> parameters) {
        this.name = name;
        this.body = body;
        this.defaultParameterValue = defaultParameterValue;
        this.parameters = parameters == null ? new HashMap<String, String>() : parameters;
    }

    public String getName() { return name; }
    public RichTextMacroBody getBody() { return body; }
    public String getDefaultParameterValue() { return defaultParameterValue; }
    public Map<String, String> getParameters() { return parameters; }

    public String getBodyText() {
        return body == null ? "" : body.getBody();
    }

    public boolean equals(Object other) {
        if (!(other instanceof MacroDefinition)) return false;
        MacroDefinition that = (MacroDefinition) other;
        return name.equals(that.name) && parameters.equals(that.parameters) && getBodyText().equals(that.getBodyText());
    }

    public int hashCode() {
        return name.hashCode() * 31 + parameters.hashCode();
    }
}
