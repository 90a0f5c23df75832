// Stand-in for Confluence's RichTextMacroBody: a macro body held in storage format.
package com.atlassian.confluence.content.render.xhtml.definition;

public class RichTextMacroBody {
    private final String body;

    public RichTextMacroBody(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }
}
