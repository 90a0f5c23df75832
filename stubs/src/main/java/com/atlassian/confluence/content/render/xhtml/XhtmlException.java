// Stand-in for Confluence's XhtmlException: storage text that can't be read or converted.
package com.atlassian.confluence.content.render.xhtml;

public class XhtmlException extends Exception {
    public XhtmlException(String message) {
        super(message);
    }
}
