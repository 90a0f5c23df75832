// Stand-in for Confluence's WikiRenderException: wiki markup that can't be rendered.
package com.atlassian.confluence.renderer;

public class WikiRenderException extends Exception {
    public WikiRenderException(String message) {
        super(message);
    }
}
