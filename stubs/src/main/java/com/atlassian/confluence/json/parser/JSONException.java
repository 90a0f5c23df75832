// Stand-in for Confluence's JSONException: JSON text that can't be read.
package com.atlassian.confluence.json.parser;

public class JSONException extends Exception {
    public JSONException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
