// Stand-in for Confluence's v2 InvalidSearchException: a search that can't be run.
package com.atlassian.confluence.search.v2;

public class InvalidSearchException extends Exception {
    public InvalidSearchException(String message) {
        super(message);
    }
}
